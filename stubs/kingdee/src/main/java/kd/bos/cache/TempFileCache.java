// Stand-in of the Kingdee Cosmic platform: temporary files kept in memory, reached by a relative url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class TempFileCache {

    private final Map<String, byte[]> files = new HashMap<>();

    /** Keeps the stream's bytes; the timeout is not enforced by the stand-in. */
    public synchronized String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID();
        try {
            files.put(id, IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "tempfile/download.do?configKey=redis.serverUrl&id=" + id;
    }

    /** The file of a url saveAsUrl gave (with or without the context path before it). */
    public synchronized InputStream getInputStream(String url) {
        byte[] bytes = files.get(url.substring(url.lastIndexOf("id=") + 3));
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
