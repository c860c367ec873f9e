// Stand-in of the Kingdee Cosmic platform: a shared cache region; values expire after their timeout (seconds).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();

    public synchronized Object get(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key);
        }
        return values.get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
        expiries.remove(key);
    }

    public synchronized void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public synchronized void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }
}
