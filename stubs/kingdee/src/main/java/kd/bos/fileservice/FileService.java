// Stand-in of the Kingdee Cosmic platform: the file server; files are kept in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import org.apache.commons.io.IOUtils;

public class FileService {

    private final Map<String, byte[]> files = new HashMap<>();

    /** Stores the item's content under its path and returns the path. */
    public synchronized String upload(FileItem item) {
        try {
            files.put(item.getPath(), IOUtils.toByteArray(item.getInputStream()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public synchronized void download(String path, OutputStream out, String userAgent) {
        try {
            out.write(bytes(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized InputStream getInputStream(String path) {
        return new ByteArrayInputStream(bytes(path));
    }

    private byte[] bytes(String path) {
        byte[] bytes = files.get(path);
        if (bytes == null) {
            throw new KDException("file not found: " + path);
        }
        return bytes;
    }
}
