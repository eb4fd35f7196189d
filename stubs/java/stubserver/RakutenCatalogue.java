// Part of the stand-in for the Rakuten web APIs (see StubServer): the book catalogue of
// stubs/data/rakuten_books.json, which the Rakuten search stand-ins filter, sort and page by the
// query parameters the real APIs take, and their error answer for a missing applicationId.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class RakutenCatalogue {

    static final String FILE = "rakuten_books.json";

    private RakutenCatalogue() {
    }

    static JSONObject load() throws IOException, JSONException {
        return new JSONObject(StubServer.readData(FILE));
    }

    /** Answers Rakuten's error for a missing or empty applicationId; true if it did. */
    static boolean refused(HttpExchange ex, Map<String, String> q) throws IOException {
        String id = q.get("applicationId");
        if (id != null && !id.isEmpty()) return false;
        StubServer.sendJson(ex, 400, "{\"error\":\"wrong_parameter\",\"error_description\":\"specify valid applicationId\"}");
        return true;
    }

    /**
     * The items that the service ("books", "product" or "kobo") finds: isbn exact; title, author,
     * publisherName and keyword (over title, subtitle, author, publisher, series and isbn) hold
     * every word of the value, spaces in the field ignored; size is a code, a position in "sizes"
     * (0 all). sort +/-releaseDate or +/-itemPrice; anything else keeps the catalogue's order.
     */
    static List<JSONObject> search(JSONObject catalogue, String service, Map<String, String> q) throws JSONException {
        JSONArray items = catalogue.getJSONArray("items");
        JSONArray sizes = catalogue.getJSONArray("sizes");
        int size = number(q.get("size"), 0);
        List<JSONObject> ret = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            if (!it.getJSONArray("services").toString().contains("\"" + service + "\"")) continue;
            String isbn = q.get("isbn");
            if (isbn != null && !isbn.isEmpty() && !it.getString("isbn").equals(isbn.replace("-", ""))) continue;
            if (!words(q.get("title"), it.getString("title"))
                    || !words(q.get("author"), it.getString("author"))
                    || !words(q.get("publisherName"), it.getString("publisherName"))
                    || !words(q.get("keyword"), String.join(" ", it.getString("title"), it.getString("subTitle"),
                    it.getString("author"), it.getString("publisherName"), it.getString("seriesName"), it.getString("isbn")))) continue;
            if (size > 0 && (size >= sizes.length() || !sizes.getString(size).equals(it.getString("size")))) continue;
            ret.add(it);
        }
        String sort = q.getOrDefault("sort", "standard");
        Comparator<JSONObject> order = null;
        if (sort.endsWith("releaseDate")) order = Comparator.comparing(RakutenCatalogue::releaseKey);
        if (sort.endsWith("itemPrice")) order = Comparator.comparingInt(it -> it.optInt("itemPrice"));
        if (order != null) ret.sort(sort.startsWith("-") ? order.reversed() : order);
        return ret;
    }

    /** The page asked by hits (1..30, default 30) and page, in the search APIs' answer shape. */
    static JSONObject page(List<JSONObject> found, Map<String, String> q, String arrayName, String itemName,
                           Function<JSONObject, JSONObject> shape) throws JSONException {
        int hits = Math.min(Math.max(number(q.get("hits"), 30), 1), 30);
        int page = Math.max(number(q.get("page"), 1), 1);
        int count = found.size();
        int first = Math.min((page - 1) * hits, count);
        int last = Math.min(first + hits, count);
        JSONArray list = new JSONArray();
        for (int i = first; i < last; i++) {
            list.put(new JSONObject().put(itemName, shape.apply(found.get(i))));
        }
        return new JSONObject().put("count", count).put("page", page)
                .put("first", last > first ? first + 1 : 0).put("last", last).put("hits", list.length())
                .put("carrier", 0).put("pageCount", (count + hits - 1) / hits)
                .put(arrayName, list).put("GenreInformation", new JSONArray());
    }

    /** The catalogue item of that ISBN (whatever service finds it), or null. */
    static JSONObject find(JSONObject catalogue, String isbn) throws JSONException {
        JSONArray items = catalogue.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("isbn").equals(isbn)) return items.getJSONObject(i);
        }
        return null;
    }

    /** salesDate ("2004年03月", "2017年10月24日") as yyyymmdd digits, a missing day as 00. */
    static String releaseKey(JSONObject it) {
        String[] parts = it.optString("salesDate").split("\\D+");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            String p = i < parts.length ? parts[i] : "";
            sb.append(i == 0 ? String.format("%4s", p) : String.format("%2s", p));
        }
        return sb.toString().replace(' ', '0');
    }

    private static boolean words(String value, String field) {
        if (value == null) return true;
        String f = normal(field).replaceAll("\\s+", "");
        for (String w : normal(value).split("\\s+")) {
            if (!w.isEmpty() && !f.contains(w)) return false;
        }
        return true;
    }

    private static String normal(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase();
    }

    private static int number(String s, int def) {
        try {
            return s == null || s.isEmpty() ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
