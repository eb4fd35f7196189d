// Stand-in for the app's own server, its new-release search (buseyUrl, /sinkan/search): a form POST
// of applicationId, hits, page, userId, rangeMode and data[] repeated ("author:size:count" of the
// user's books, the author's ":" written ";"). Answers the books of the Rakuten Books catalogue
// (RakutenCatalogue) by any of those authors, spaces ignored, newest first, paged by hits and page,
// with the userId sent or, when none was, a new one as "userid", in the shape ParseSimpleNewBookData
// reads; rangeMode changes nothing here. No applicationId gets the error answer.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SinkanHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String form = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        Map<String, String> q = StubServer.params(form);
        if (RakutenCatalogue.refused(ex, q)) return;
        Set<String> authors = new HashSet<>();
        for (String pair : form.split("&")) {
            String data = StubServer.params(pair).get("data[]");
            if (data != null) authors.add(name(data.split(":")[0]));
        }
        try {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject it : RakutenCatalogue.search(RakutenCatalogue.load(), "books", Map.of("sort", "-releaseDate"))) {
                for (String author : it.getString("author").split("/")) {
                    if (authors.contains(name(author))) {
                        found.add(it);
                        break;
                    }
                }
            }
            String user = q.getOrDefault("userId", "");
            JSONObject answer = RakutenCatalogue.page(found, q, "Items", "Item", RakutenBooksHandler::item)
                    .put("userid", user.isEmpty() ? UUID.randomUUID().toString() : user);
            StubServer.sendJson(ex, 200, answer.toString());
        } catch (Exception e) {
            StubServer.sendJson(ex, 500, "{\"error\":\"system_error\",\"error_description\":\"" + e + "\"}");
        }
    }

    private static String name(String author) {
        return author.replaceAll("[\\s\u3000]+", "");
    }
}
