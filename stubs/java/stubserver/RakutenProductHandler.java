// Stand-in for the Rakuten Product search API (app.rakuten.co.jp/services/api/Product/Search):
// finds the items of the catalogue (RakutenCatalogue, stubs/data/rakuten_books.json) sold as
// products, by keyword (the JAN/ISBN among the words searched) and the other catalogue filters,
// pages by hits and page, and answers in the API's JSON ("Products" of {"Product": ...}, with
// "ProductDetails" named as the catalogue's productDetails say); no applicationId gets the error.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class RakutenProductHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        if (RakutenCatalogue.refused(ex, q)) return;
        try {
            JSONObject catalogue = RakutenCatalogue.load();
            JSONObject details = catalogue.getJSONObject("productDetails");
            JSONObject answer = RakutenCatalogue.page(RakutenCatalogue.search(catalogue, "product", q),
                    q, "Products", "Product", it -> product(it, details));
            StubServer.sendJson(ex, 200, answer.toString());
        } catch (Exception e) {
            StubServer.sendJson(ex, 500, "{\"error\":\"system_error\",\"error_description\":\"" + e + "\"}");
        }
    }

    private static JSONObject product(JSONObject it, JSONObject detailNames) {
        try {
            String sub = it.getString("subTitle");
            JSONArray details = new JSONArray();
            for (Iterator<String> names = detailNames.keys(); names.hasNext(); ) {
                String name = names.next();
                String value = it.getString(detailNames.getString(name));
                if (!value.isEmpty()) {
                    details.put(new JSONObject().put("detail", new JSONObject().put("name", name).put("value", value)));
                }
            }
            return new JSONObject()
                    .put("productId", it.getString("isbn"))
                    .put("productName", sub.isEmpty() ? it.getString("title") : it.getString("title") + " " + sub)
                    .put("productCaption", it.getString("itemCaption"))
                    .put("makerName", it.getString("publisherName"))
                    .put("releaseDate", it.getString("salesDate"))
                    .put("productUrlPC", it.getString("itemUrl"))
                    .put("affiliateUrl", it.getString("affiliateUrl"))
                    .put("smallImageUrl", it.getString("smallImageUrl"))
                    .put("mediumImageUrl", it.getString("mediumImageUrl"))
                    .put("minPrice", it.getInt("itemPrice"))
                    .put("ProductDetails", details);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
