// Stand-in for the app's own server, its FAQ (faq_url): type=1 lists the questions of
// stubs/data/faq.json (id, title, date), any other type gives the answer of the question "id"
// (id, html), in the shape that ParseFaqData reads.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class FaqHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = StubServer.query(ex);
            boolean list = "1".equals(q.get("type"));
            JSONArray all = new JSONArray(StubServer.readData("faq.json"));
            JSONArray items = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject faq = all.getJSONObject(i);
                JSONObject item = new JSONObject();
                item.put("id", faq.getString("id"));
                if (list) {
                    item.put("title", faq.getString("title"));
                    item.put("date", faq.getString("date"));
                } else if (faq.getString("id").equals(q.get("id"))) {
                    item.put("html", faq.getString("html"));
                } else {
                    continue;
                }
                items.put(item);
            }
            MsgHandler.sendItems(ex, items);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
