// Stand-in of the Kingdee Cosmic platform: posts JSON over real HTTP (java.net.HttpURLConnection), so the outside system at the url receives it.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public final class HttpClientUtils {

    private static final int TIMEOUT = 10000;

    private HttpClientUtils() {
    }

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        return postjson(url, header, json, TIMEOUT, TIMEOUT);
    }

    public static String postjson(String url, Map<String, String> header, String json, int connectionTimeout,
            int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(connectionTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (header != null) {
            header.forEach(conn::setRequestProperty);
        }
        conn.getOutputStream().write(json.getBytes(charset(conn.getRequestProperty("Content-Type"))));
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        String body = new String(out.toByteArray(), charset(conn.getContentType()));
        if (status >= 400) {
            throw new IOException("HTTP " + status + ": " + body);
        }
        return body;
    }

    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body)
            throws IOException {
        return postjson(url, header, JSON.toJSONString(body));
    }

    // the charset named in a Content-Type, UTF-8 if none
    private static Charset charset(String contentType) {
        int i = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        return i < 0 ? StandardCharsets.UTF_8 : Charset.forName(contentType.substring(i + 8).split(";")[0].trim());
    }
}
