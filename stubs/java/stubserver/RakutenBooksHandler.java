// Stand-in for the Rakuten Books book search API (app.rakuten.co.jp/services/api/BooksBook/Search):
// finds the items of the catalogue (RakutenCatalogue, stubs/data/rakuten_books.json) that Rakuten
// Books sells, by isbn, title, author, publisherName, size, keyword, sort, hits and page, and
// answers in the API's JSON ("Items" of {"Item": ...}); no applicationId gets the API's error.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class RakutenBooksHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        if (RakutenCatalogue.refused(ex, q)) return;
        try {
            JSONObject answer = RakutenCatalogue.page(RakutenCatalogue.search(RakutenCatalogue.load(), "books", q),
                    q, "Items", "Item", RakutenBooksHandler::item);
            StubServer.sendJson(ex, 200, answer.toString());
        } catch (Exception e) {
            StubServer.sendJson(ex, 500, "{\"error\":\"system_error\",\"error_description\":\"" + e + "\"}");
        }
    }

    /** The item as the API gives it: the catalogue's fields but "services". */
    static JSONObject item(JSONObject it) {
        try {
            JSONObject ret = new JSONObject(it.toString());
            ret.remove("services");
            return ret;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
