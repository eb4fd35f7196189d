// Stand-in for the app's own server, its messages (msg_url): /msg/check lists the messages of
// stubs/data/msg.json dated on or after chkdate (all when chkdate is empty), in the shape that
// ParseMsgData reads; /msg/page/<file> serves the message pages of stubs/data/msg/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MsgHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/busey.example.com/msg/page/")) {
            File page = StubServer.dataFile("msg/" + new File(path).getName());
            if (page.isFile()) StubServer.send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
            else StubServer.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        try {
            String chkdate = StubServer.query(ex).getOrDefault("chkdate", "").replace("/", "");
            JSONArray all = new JSONArray(StubServer.readData("msg.json"));
            JSONArray items = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject msg = all.getJSONObject(i);
                if (msg.getString("date").replace("/", "").compareTo(chkdate) >= 0) items.put(msg);
            }
            sendItems(ex, items);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The own server's list answer (the header ParseMsgData and ParseFaqData read, then Items). */
    static void sendItems(HttpExchange ex, JSONArray items) throws IOException, JSONException {
        JSONObject root = new JSONObject();
        root.put("count", items.length());
        root.put("hits", items.length());
        root.put("start", 1);
        root.put("Items", items);
        StubServer.sendJson(ex, 200, root.toString());
    }
}
