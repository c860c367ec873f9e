// Replacement of the outside systems for tests and runs: the common part of their local HTTP servers.
package outside;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A server on 127.0.0.1 that keeps every request it receives and answers through {@link #handle}.
 * A replacement takes the same port again when restarted in the same JVM, since some project classes
 * read their settings once into static fields.
 */
public abstract class LocalServer implements AutoCloseable {

    private static final Map<Class<?>, Integer> PORTS = new ConcurrentHashMap<>();

    /** What the server received, in order. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<String> settings = new ArrayList<>();
    private final HttpServer server;

    protected LocalServer() {
        try {
            server = bind(PORTS.getOrDefault(getClass(), 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PORTS.put(getClass(), server.getAddress().getPort());
        server.createContext("/", this::exchange);
        server.start();
    }

    private static HttpServer bind(int port) throws IOException {
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
    }

    /** http://127.0.0.1:port (no trailing slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sets a System property the code reads; close() clears it. */
    protected void set(String key, String value) {
        System.setProperty(key, value);
        settings.add(key);
    }

    /** The requests received on a path. */
    public List<Request> received(String path) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.equalsIgnoreCase(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The answer to a request, or null for an unknown path (404). */
    protected abstract Reply handle(Request request);

    private void exchange(HttpExchange ex) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(",", v)));
        Request request = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                ex.getRequestURI().getRawQuery(), headers, read(ex.getRequestBody(), headers.get("Content-Type")));
        requests.add(request);
        Reply reply;
        synchronized (this) {
            try {
                reply = handle(request);
            } catch (RuntimeException e) {
                reply = new Reply(500, "{\"error\":" + JSON.toJSONString(String.valueOf(e)) + "}");
            }
        }
        if (reply == null) {
            reply = new Reply(404, "{\"error\":\"not found\"}");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String read(InputStream in, String contentType) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        int i = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        Charset charset = i < 0 ? StandardCharsets.UTF_8
                : Charset.forName(contentType.substring(i + 8).split(";")[0].trim());
        return new String(out.toByteArray(), charset);
    }

    /** A JSON object of the given keys and values, in that order. */
    protected static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    /** MD5 of the UTF-8 bytes, lower-case hex. */
    protected static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        settings.forEach(System::clearProperty);
    }

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** A query-string parameter, or null. */
        public String param(String name) {
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) {
                    try {
                        return kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
            return null;
        }

        /** The body as a JSON object (null if empty; an exception if not JSON). */
        public JSONObject json() {
            return JSON.parseObject(body);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    /** An answer: HTTP status and JSON body. */
    protected static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        static Reply ok(Object json) {
            return new Reply(200, JSON.toJSONString(json));
        }
    }
}
