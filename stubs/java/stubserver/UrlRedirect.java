// Part of the stand-in for the web services (see StubServer): a URL stream handler factory,
// installed once per JVM, that sends every http and https request to the local stand-in server,
// so that the app's real service URLs (strings.xml) and the Dropbox SDK reach it unchanged and no
// real host is called.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes http and https URLs to a local server: install sets a handler factory whose Handler maps
 * each URL through target to the address held in a system property, and LocalConnection buffers
 * any request body and sends the request once, through one shared HttpClient, on the first call
 * that needs the response.
 */
public final class UrlRedirect {

    private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");
    private static HttpClient client;

    private UrlRedirect() {
    }

    public static synchronized void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol ->
                    "http".equals(protocol) || "https".equals(protocol) ? new Handler() : null);
        } catch (Error alreadySet) {
            // set by an earlier call in this JVM (possibly from another class loader)
        }
    }

    static synchronized HttpClient client() {
        if (client == null) {
            client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        }
        return client;
    }

    /** The local server's URI for a request to url: http://127.0.0.1:port/<host><path>?<query>. */
    static URI target(URL url) throws IOException {
        String address = System.getProperty(StubServer.ADDRESS);
        if (address == null) throw new IOException("stand-in server not started: " + url);
        String file = url.getFile().isEmpty() ? "/" : url.getFile();
        StringBuilder sb = new StringBuilder("http://" + address + "/" + url.getHost());
        for (byte b : file.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return URI.create(sb.toString());
    }

    static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return new LocalConnection(u, target(u));
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return openConnection(u);
        }
    }

    /** An HttpURLConnection answered by the local server (through java.net.http). */
    static final class LocalConnection extends HttpURLConnection {
        private final URI target;
        private ByteArrayOutputStream out;
        private HttpResponse<byte[]> response;

        LocalConnection(URL url, URI target) {
            super(url);
            this.target = target;
        }

        /**
         * Unlike HttpURLConnection, connect opens nothing here, and disconnect closes nothing; the
         * request goes out only when response() is first called.
         */
        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public OutputStream getOutputStream() {
            if (out == null) out = new ByteArrayOutputStream();
            return out;
        }

        private HttpResponse<byte[]> response() throws IOException {
            if (response == null) {
                HttpRequest.Builder b = HttpRequest.newBuilder(target);
                // Unlike HttpURLConnection, which applies the connect and read timeouts
                // separately, this sets one timeout for the whole exchange, equal to their sum,
                // and only when a read timeout is set.
                if (getReadTimeout() > 0) b.timeout(Duration.ofMillis(getReadTimeout() + getConnectTimeout()));
                for (Map.Entry<String, List<String>> h : getRequestProperties().entrySet()) {
                    // These headers are dropped before sending, since java.net.http will not
                    // accept them, so the server never receives values the caller set for them.
                    if (h.getKey() == null || RESTRICTED.contains(h.getKey().toLowerCase())) continue;
                    for (String v : h.getValue()) b.header(h.getKey(), v);
                }
                String m = out != null && "GET".equals(method) ? "POST" : method;
                b.method(m, out == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()));
                try {
                    response = client().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                responseCode = response.statusCode();
                connected = true;
            }
            return response;
        }

        @Override
        public int getResponseCode() throws IOException {
            return response().statusCode();
        }

        /**
         * Unlike HttpURLConnection, which returns the server's reason phrase, this gives only "OK"
         * for codes below 400 and "Error" otherwise.
         */
        @Override
        public String getResponseMessage() throws IOException {
            return getResponseCode() < 400 ? "OK" : "Error";
        }

        @Override
        public InputStream getInputStream() throws IOException {
            HttpResponse<byte[]> r = response();
            if (r.statusCode() == 404) throw new FileNotFoundException(url.toString());
            if (r.statusCode() >= 400) throw new IOException("Server returned HTTP response code: " + r.statusCode() + " for URL: " + url);
            return new ByteArrayInputStream(r.body());
        }

        @Override
        public InputStream getErrorStream() {
            return response != null && response.statusCode() >= 400 ? new ByteArrayInputStream(response.body()) : null;
        }

        @Override
        public String getHeaderField(String name) {
            try {
                return response().headers().firstValue(name).orElse(null);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            try {
                Map<String, List<String>> ret = new LinkedHashMap<>();
                ret.put(null, List.of("HTTP/1.1 " + response().statusCode() + " " + getResponseMessage()));
                ret.putAll(response().headers().map());
                return ret;
            } catch (IOException e) {
                return Map.of();
            }
        }

        @Override
        public String getHeaderFieldKey(int n) {
            List<String> keys = new ArrayList<>(getHeaderFields().keySet());
            return n < keys.size() ? keys.get(n) : null;
        }

        @Override
        public String getHeaderField(int n) {
            List<List<String>> values = new ArrayList<>(getHeaderFields().values());
            return n < values.size() ? values.get(n).get(0) : null;
        }
    }
}
