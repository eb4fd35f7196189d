/*
 * Feeds hand-built JSON to each response parser and checks the list that getContent returns. The
 * leading entries hold paging data such as count or hits (plus a user id for the new-book parser),
 * and each later entry is one item's map under the parser's own key names. getContent returns null
 * when any item lacks a required field or the body can't be parsed. The helpers set every string
 * field to "v_" plus its own name, so each assertion shows which source field ended up under which
 * output key.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParseDataTest {

    /**
     * Field names for one book item, split on spaces by obj. Dropping one name makes that field
     * missing from the item.
     */
    private static final String BOOK_FIELDS = "title titleKana subTitle subTitleKana isbn author authorKana publisherName size"
            + " seriesName seriesNameKana salesDate itemUrl affiliateUrl itemCaption smallImageUrl mediumImageUrl largeImageUrl";

    // An object whose fields hold "v_" + their own name, less the names in "drop".
    private static JSONObject obj(String fields, String drop) throws Exception {
        JSONObject o = new JSONObject();
        for (String f : fields.split(" ")) if (!f.equals(drop)) o.put(f, "v_" + f);
        return o;
    }

    // {"count":count,"hits":items.length,"start":start,"Items"/arrayName:[{wrap: item}...]}
    private static JSONObject root(String arrayName, String wrap, int count, int start, JSONObject... items) throws Exception {
        JSONArray arr = new JSONArray();
        // With a wrap name, each item is nested one level as {wrap: item}, the shape the book and
        // product parsers read. With null the items stay bare, as the message and FAQ parsers
        // expect.
        for (JSONObject item : items) arr.put(wrap == null ? item : new JSONObject().put(wrap, item));
        return new JSONObject().put("count", count).put("hits", items.length).put("start", start).put(arrayName, arr);
    }

    private static JSONObject bookItem(String drop) throws Exception {
        // itemPrice is put as a number; the parser hands it back as the string "1200".
        return obj(BOOK_FIELDS, drop).put("itemPrice", 1200);
    }

    @Test
    public void rakutenBookData() throws Exception {
        // Two complete items give three entries: the count entry first, then one map per item.
        List<LinkedHashMap<String, Object>> list = new ParseRakutenBookData(root("Items", "Item", 31, 1, bookItem(""), bookItem("")).toString(),
                ParseRakutenBookData.NOT_INCLUDE_IMAGE, "1").getContent();
        assertEquals(3, list.size());
        assertEquals(31, list.get(0).get("count"));
        LinkedHashMap<String, Object> item = list.get(1);
        assertEquals("v_title", item.get("title"));
        // Output keys differ from the source fields: publisherName becomes publisher, affiliateUrl
        // becomes aff_url, and img_url takes mediumImageUrl. With NOT_INCLUDE_IMAGE, no image key
        // is added.
        assertEquals("v_publisherName", item.get("publisher"));
        assertEquals("v_affiliateUrl", item.get("aff_url"));
        assertEquals("1200", item.get("price"));
        assertEquals("v_mediumImageUrl", item.get("img_url"));
        assertFalse(item.containsKey("image"));
        // A single item without isbn makes the whole parse return null, not a shorter list.
        assertNull(new ParseRakutenBookData(root("Items", "Item", 2, 1, bookItem(""), bookItem("isbn")).toString(),
                ParseRakutenBookData.NOT_INCLUDE_IMAGE, "1").getContent());
    }

    @Test
    public void simpleNewBookData() throws Exception {
        // The top-level userid becomes its own entry at index 1, so the one item moves to index 2.
        JSONObject json = root("Items", "Item", 1, 1, bookItem("")).put("userid", "u1");
        List<LinkedHashMap<String, Object>> list = new ParseSimpleNewBookData(json.toString(),
                ParseSimpleNewBookData.NOT_INCLUDE_IMAGE, "0").getContent();
        assertEquals(3, list.size());
        assertEquals("u1", list.get(1).get("user_id"));
        assertEquals("v_seriesNameKana", list.get(2).get("series_kana"));
        // This parser takes smallImageUrl as img_url, where the book parser took mediumImageUrl.
        assertEquals("v_smallImageUrl", list.get(2).get("img_url"));
        // Without userid, the parse fails as a whole.
        json.remove("userid");
        assertNull(new ParseSimpleNewBookData(json.toString(), ParseSimpleNewBookData.NOT_INCLUDE_IMAGE, "0").getContent());
    }

    @Test
    public void rakutenKoboBookData() throws Exception {
        // This parser needs itemNumber in place of isbn and reads it into item_number.
        String fields = "title subTitle itemNumber author publisherName seriesName salesDate itemPrice itemUrl affiliateUrl itemCaption largeImageUrl";
        JSONObject json = root("Items", "Item", 5, 1, obj(fields, ""));
        List<LinkedHashMap<String, Object>> list = new ParseRakutenKoboBookData(json.toString(),
                ParseRakutenKoboBookData.NOT_INCLUDE_IMAGE, "2").getContent();
        assertEquals(2, list.size());
        assertEquals("v_itemNumber", list.get(1).get("item_number"));
        assertEquals("v_largeImageUrl", list.get(1).get("img_url"));
        // "hits" larger than the array
        json.put("hits", 2);
        assertNull(new ParseRakutenKoboBookData(json.toString(), ParseRakutenKoboBookData.NOT_INCLUDE_IMAGE, "2").getContent());
    }

    @Test
    public void rakutenProduct() throws Exception {
        JSONObject product = obj("productName makerName releaseDate productUrlPC affiliateUrl productCaption mediumImageUrl", "");
        // Author and series come from the ProductDetails entries, matched by the name inside each
        // detail object, not from top-level fields.
        product.put("ProductDetails", new JSONArray()
                .put(new JSONObject().put("detail", new JSONObject().put("name", "著者名").put("value", "山田太郎")))
                .put(new JSONObject().put("detail", new JSONObject().put("name", "シリーズ名").put("value", "S"))));
        JSONObject json = root("Products", "Product", 1, 1, product);
        List<LinkedHashMap<String, Object>> list = new ParseRakutenProduct(json.toString(),
                ParseRakutenProduct.NOT_INCLUDE_IMAGE, "1", "9784000000001").getContent();
        assertEquals(2, list.size());
        LinkedHashMap<String, Object> item = list.get(1);
        assertEquals("v_productName", item.get("title"));
        assertEquals("山田太郎", item.get("author"));
        assertEquals("S", item.get("series"));
        // Fields the product lacks come back as empty strings, and the price comes back as "0".
        assertEquals("", item.get("author_kana"));
        assertEquals("", item.get("subtitle"));
        assertEquals("9784000000001", item.get("isbn"));
        assertEquals("0", item.get("price"));
        assertEquals("v_mediumImageUrl", item.get("img_url"));
        // json holds the product object by reference, so removing the details here makes the same
        // root fail to parse.
        product.remove("ProductDetails");
        assertNull(new ParseRakutenProduct(json.toString(), ParseRakutenProduct.NOT_INCLUDE_IMAGE, "1", "9784000000001").getContent());
    }

    @Test
    public void msgData() throws Exception {
        String fields = "id date url min";
        // count 41, start 31, 2 hits: not the last page
        List<LinkedHashMap<String, Object>> list = new ParseMsgData(root("Items", null, 41, 31, obj(fields, ""), obj(fields, "")).toString()).getContent();
        assertEquals(3, list.size());
        // Items 31 and 32 stop short of count 41, so hits reports 2. With count 32 below they
        // reach the end and hits is 0, which marks the last page.
        assertEquals(2, list.get(0).get("hits"));
        assertEquals("v_min", list.get(2).get("min"));
        // last page: count 32, start 31, 2 hits
        assertEquals(0, new ParseMsgData(root("Items", null, 32, 31, obj(fields, ""), obj(fields, "")).toString()).getContent().get(0).get("hits"));
        // An item without url fails the parse, and so does a body that isn't JSON at all.
        assertNull(new ParseMsgData(root("Items", null, 41, 31, obj(fields, "url")).toString()).getContent());
        assertNull(new ParseMsgData("<html>").getContent());
    }

    @Test
    public void faqData() throws Exception {
        // type 1 reads id, title, date; the last page still carries its items
        List<LinkedHashMap<String, Object>> list = new ParseFaqData(root("Items", null, 1, 1, obj("id title date", "")).toString(), 1).getContent();
        assertEquals(2, list.size());
        assertEquals(0, list.get(0).get("hits"));
        assertEquals("v_title", list.get(1).get("title"));
        // other types read id and html
        assertEquals("v_html", new ParseFaqData(root("Items", null, 9, 1, obj("id html", "")).toString(), 2).getContent().get(1).get("html"));
        // Type 2 requires html, so an item shaped for type 1 gives null.
        assertNull(new ParseFaqData(root("Items", null, 9, 1, obj("id title date", "")).toString(), 2).getContent());
    }
}
