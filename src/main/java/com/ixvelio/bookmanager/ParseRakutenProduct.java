/*
 * Maps a Rakuten product search JSON response onto the same item keys as ParseRakutenBookData. For
 * each product, the constructor reads every field from one of three sources, chosen by a prefix on
 * the source key: the product object itself, a named entry in its ProductDetails array found by
 * getDetail, or a literal written after the prefix. Index 0 holds a "count" header, and covers are
 * optionally downloaded during construction. getContent yields null if parsing threw.
 */
package com.ixvelio.bookmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------
//
// 	Parse the data returned from the Rakuten product / search function.
//
//--------------------------------------------------------------------------------------------------
public class ParseRakutenProduct {
    public final static Boolean INCLUCE_IMAGE = true;
    public final static Boolean NOT_INCLUDE_IMAGE = false;

    // Underlying variable and variable related to data retention
    private ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>(); // Return value
    private LinkedHashMap<String, Object> data = null; // Holding data about each item

    //----------------------------------------------------------------------------------------------
    //
    // Method: Constructor
    //
    //----------------------------------------------------------------------------------------------
    public ParseRakutenProduct(String strJson, Boolean isLoadImage, String imageSize, String isbn) {
        // Malformed JSON, a missing Products array or a product lacking ProductDetails ends in the
        // catch below; missing ordinary fields do not.
        try {
            // Create JSONObject object with json data.
            JSONObject root = new JSONObject(strJson);

            // Retrieving the "Products" array from jsondata
            JSONArray jsonArray = root.getJSONArray("Products");
            Integer count = Integer.valueOf(root.getInt("count"));

            data = new LinkedHashMap<String, Object>();
            data.put("count", count);
            list.add(data);

            Integer hits = Integer.valueOf(root.getInt("hits"));
            // Reads exactly hits products; product i lands at list index i + 1, and a hits above
            // the array length throws and nulls the result.
            for (Integer i = 0; i < hits; i++) {
                // Get the object corresponding to the specified subscript in the array.
                JSONObject innerObj = jsonArray.getJSONObject(i).getJSONObject("Product");
                // Required: without it the product throws, unlike the fields below that fall back
                // to empty strings.
                JSONArray jsonArrayDetail = innerObj.getJSONArray("ProductDetails");

                // Get the specified item (will be converted to string if it is a string or numeric).
                data = new LinkedHashMap<String, Object>();
                // Products carry no size; readers of "size" take an empty one as the first item.
                data.put("size", "");

                // Key prefix "/": looked up in the product details, "#": literal value
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("productName", "title");
                map.put("/\u66f8\u540d\u30ab\u30ca", "title_kana");
                // These keys have no prefix, so they are looked up directly on the product object;
                // unless it has fields literally named "*1" and "*2", subtitle and subtitle_kana
                // stay empty.
                map.put("*1", "subtitle");
                map.put("*2", "subtitle_kana");
                // The caller's isbn is stored through the literal prefix, e.g. an isbn of "123"
                // gives the key "#123" and the value "123"; a null isbn yields "null".
                map.put("#" + isbn, "isbn");
                map.put("/\u8457\u8005\u540d", "author");
                map.put("/\u8457\u8005\u540d\u30ab\u30ca", "author_kana");
                map.put("makerName", "publisher");
                map.put("/\u30b7\u30ea\u30fc\u30ba\u540d", "series");
                map.put("/\u30b7\u30ea\u30fc\u30ba\u540d\u30ab\u30ca", "series_kana");
                map.put("releaseDate", "sales_date");
                // The same literal mechanism fixes price at "0" for every product.
                map.put("#0", "price");
                map.put("productUrlPC", "url");
                map.put("affiliateUrl", "aff_url");
                map.put("productCaption", "itemCaption");

                // Only small and medium URLs are chosen here: "0" gives small, and any other
                // value, including "2", gives medium.
                switch(imageSize) {
                    case "0" :
                        // Small image
                        map.put("smallImageUrl", "img_url");
                        break;

                    default :
                        // Medium image
                        map.put("mediumImageUrl", "img_url");
                        break;
                }

                for(Map.Entry<String, String> entry : map.entrySet()) {
                    String strKey = entry.getKey();
                    // Defaults to empty, so an absent plain field or an unmatched detail name
                    // stores "" instead of failing.
                    String value = "";

                    if(strKey.startsWith("/")) {
                        // substring(1) strips the prefix, leaving the detail name that getDetail
                        // compares against.
                        value = getDetail(jsonArrayDetail, strKey.substring(1));
                    } else if (strKey.startsWith("#")) {
                        value = strKey.substring(1);
                    } else {
                        // has guards the lookup, so a missing plain field does not abort the parse
                        // as it does in the book parsers.
                        if(innerObj.has(strKey)) {
                            value = innerObj.getString(strKey);
                        }
                    }

                    data.put(entry.getValue(), value);

                    switch(entry.getValue()) {
                        case "img_url":
                            // Only a non-empty URL is fetched; a failed fetch still stores "image"
                            // as null.
                            if(isLoadImage == INCLUCE_IMAGE && !value.isEmpty()){
                                data.put("image", getUrlBitmap(value));
                            }

                            break;
                    }
                }

                list.add(data);
            }
        }
        catch (Exception e) {
            list = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    //
    // Method: Get parsed data
    //
    //----------------------------------------------------------------------------------------------
    public ArrayList<LinkedHashMap<String, Object>> getContent() {
        return list;
    }

    //----------------------------------------------------------------------------------------------
    //
    // Method: Download images
    //
    //----------------------------------------------------------------------------------------------
    private Bitmap getUrlBitmap(String strUrl)
    {
        Bitmap bmp = null; // Image data

        HttpURLConnection conn = null;
        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.connect();

            try (InputStream is = conn.getInputStream()) {
                bmp = BitmapFactory.decodeStream(is);
            }
        } catch(OutOfMemoryError oom) {
            oom.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }

        return bmp;
    }

    //----------------------------------------------------------------------------------------------
    //
    // Method: Get the value of the named product detail
    //
    //----------------------------------------------------------------------------------------------
    private String getDetail(JSONArray jArry, String strName) {
        // Linear search returning the value of the first entry whose detail.name equals strName,
        // or "" if none matches. An entry lacking detail, name or value throws into the empty
        // catch, which ends the search with "" even if a later entry would have matched.
        String strReturn = "";

        try {
            for(int i = 0; i < jArry.length(); i++) {
                JSONObject obj = jArry.getJSONObject(i).getJSONObject("detail");
                String name = obj.getString("name");
                if (name.equals(strName)) {
                    strReturn = obj.getString("value");
                    // Stops at the first match, so a name that appears twice resolves to its
                    // earliest entry.
                    break;
                }
            }
        } catch (Exception e) {
        }

        return strReturn;
    }
}
