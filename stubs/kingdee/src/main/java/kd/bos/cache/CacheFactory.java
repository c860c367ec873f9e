// Stand-in of the Kingdee Cosmic platform: the cache factory; caches are in-memory maps by region.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final TempFileCache TEMP_FILES = new TempFileCache();

    private final Map<String, DistributeSessionlessCache> regions = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /** Drops every region (standin.Host.reset). */
    public synchronized void clear() {
        regions.clear();
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILES;
    }
}
