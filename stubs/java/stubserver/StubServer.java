// Stand-in for the web services this app talks to (Rakuten web APIs, openBD covers, Dropbox API v2,
// the app's own server), which can't be reached here: one small HTTP server on 127.0.0.1, on a free
// port, that answers from the data files in stubs/data. UrlRedirect sends the app's requests for
// those services' hosts to it; the request path here is "/<host><path>".
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

    /** System property holding "127.0.0.1:port" once the server runs. */
    public static final String ADDRESS = "stubserver.address";
    /** System property naming the folder of the data files (default stubs/data). */
    public static final String DATA = "stubserver.data";

    private StubServer() {
    }

    /** Starts the server once per JVM and installs the URL redirect; returns its address. */
    public static synchronized String start() throws IOException {
        String address = System.getProperty(ADDRESS);
        if (address == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            // One context per service, by "/<host><path prefix>".
            server.createContext("/busey.example.com/msg", new MsgHandler());
            server.createContext("/busey.example.com/purchase", new PurchaseKeyHandler());
            server.createContext("/busey.example.com/faq", new FaqHandler());
            server.createContext("/api.dropboxapi.com/", new DropboxHandler());
            server.createContext("/content.dropboxapi.com/", new DropboxHandler());
            server.createContext("/app.rakuten.co.jp/services/api/BooksBook/Search", new RakutenBooksHandler());
            server.createContext("/app.rakuten.co.jp/services/api/Product/Search", new RakutenProductHandler());
            server.createContext("/app.rakuten.co.jp/services/api/Kobo/EbookSearch", new RakutenKoboHandler());
            server.createContext("/busey.example.com/sinkan", new SinkanHandler());
            server.createContext("/cover.openbd.jp", new CoverImageHandler());
            server.createContext("/thumbnail.image.rakuten.co.jp", new CoverImageHandler());
            server.start();
            address = "127.0.0.1:" + server.getAddress().getPort();
            System.setProperty(ADDRESS, address);
        }
        UrlRedirect.install();
        return address;
    }

    /** A data file of stubs/data. */
    public static File dataFile(String name) {
        return new File(System.getProperty(DATA, "stubs/data"), name);
    }

    public static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
    }

    /** The query parameters (or a form body's fields), decoded as UTF-8; the last value wins. */
    public static Map<String, String> params(String query) {
        Map<String, String> ret = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return ret;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            ret.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return ret;
    }

    public static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    public static void send(HttpExchange ex, int code, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
