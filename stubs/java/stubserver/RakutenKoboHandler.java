// Stand-in for the Rakuten Kobo e-book search API (app.rakuten.co.jp/services/api/Kobo/EbookSearch):
// finds the e-books of stubs/data/rakuten_kobo.json (a catalogue in RakutenCatalogue's form) by title,
// author, publisherName, keyword, sort, hits and page, and answers in the API's JSON ("Items" of
// {"Item": ...}); no applicationId gets the API's error.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class RakutenKoboHandler implements HttpHandler {

    static final String FILE = "rakuten_kobo.json";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        if (RakutenCatalogue.refused(ex, q)) return;
        try {
            JSONObject answer = RakutenCatalogue.page(RakutenCatalogue.search(load(), "kobo", q),
                    q, "Items", "Item", RakutenKoboHandler::item);
            StubServer.sendJson(ex, 200, answer.toString());
        } catch (Exception e) {
            StubServer.sendJson(ex, 500, "{\"error\":\"system_error\",\"error_description\":\"" + e + "\"}");
        }
    }

    private static JSONObject load() throws Exception {
        return new JSONObject(StubServer.readData(FILE));
    }

    /** True if an e-book of the catalogue has that item number (its images are named by it). */
    static boolean sells(String itemNumber) throws Exception {
        JSONArray items = load().getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("itemNumber").equals(itemNumber)) return true;
        }
        return false;
    }

    /** The item as the API gives it: the catalogue's fields but "services" and "isbn". */
    private static JSONObject item(JSONObject it) {
        try {
            JSONObject ret = new JSONObject(it.toString());
            ret.remove("services");
            ret.remove("isbn");
            return ret;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
