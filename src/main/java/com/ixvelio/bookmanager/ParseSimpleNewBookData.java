/*
 * Parses a Rakuten books JSON response into a list of maps that starts with two header maps: index
 * 0 holds "count" and index 1 holds "user_id", copied from the response's userid field. Items
 * follow from index 2 with the same keys as ParseRakutenBookData, including an optional "image"
 * bitmap downloaded inside the constructor. getContent returns the list, or null after any parse
 * failure.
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
// 	Parse the data returned from Rakuten books / new title notifications.
//
//--------------------------------------------------------------------------------------------------
public class ParseSimpleNewBookData {
    /**
     * Values for isLoadImage; only INCLUCE_IMAGE causes cover downloads.
     */
    public final static Boolean INCLUCE_IMAGE = true;
    public final static Boolean NOT_INCLUDE_IMAGE = false;

    // Underlying variable and variable related to data retention
    private ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>(); // Return value
    private LinkedHashMap<String, Object> data = null; // Hold data related to each line

    //----------------------------------------------------------------------------------------------
    //
    // Method: Constructor
    //
    //----------------------------------------------------------------------------------------------
    public ParseSimpleNewBookData(String strJson, Boolean isLoadImage, String imageSize) {
        // Any exception, including a missing userid or item field, goes to the catch below and
        // nulls the result rather than keeping a partial list.
        try {
            // Create JSONObject object with json data.
            JSONObject root = new JSONObject(strJson);

            // Retrieving the "Items" array from jsondata
            JSONArray jsonArray = root.getJSONArray("Items");
            Integer count = Integer.valueOf(root.getInt("count"));

            data = new LinkedHashMap<String, Object>();
            data.put("count", count);
            list.add(data);

            // userid is read with getString, so the response must carry it even when hits is 0.
            String strUserId = root.getString("userid");
            data = new LinkedHashMap<String, Object>();
            data.put("user_id", strUserId);
            list.add(data);

            Integer hits = Integer.valueOf(root.getInt("hits"));
            // With two headers ahead, item i ends up at list index i + 2; a hits larger than the
            // Items array throws and nulls the result.
            for (Integer i = 0; i < hits; i++) {
                // Get the object corresponding to the specified subscript in the array.
                JSONObject innerObj = jsonArray.getJSONObject(i).getJSONObject("Item");

                // Get the specified item (will be converted to string if it is a string or numeric).
                data = new LinkedHashMap<String, Object>();

                // Response field names mapped to stored keys; because this is a HashMap, its
                // iteration order sets the key order inside each item.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", "title");
                map.put("titleKana", "title_kana");
                map.put("subTitle", "subtitle");
                map.put("subTitleKana", "subtitle_kana");
                map.put("isbn", "isbn");
                map.put("author", "author");
                map.put("authorKana", "author_kana");
                map.put("publisherName", "publisher");
                map.put("size", "size");
                map.put("seriesName", "series");
                map.put("seriesNameKana", "series_kana");
                map.put("salesDate", "sales_date");
                map.put("itemPrice", "price");
                map.put("itemUrl", "url");
                map.put("affiliateUrl", "aff_url");
                map.put("itemCaption", "itemCaption");

                // "0" stores the small URL, "1" the medium one, and any other value the large one,
                // all under img_url; a null imageSize throws.
                switch(imageSize) {
                    case "0" :
                        // Small image
                        map.put("smallImageUrl", "img_url");
                        break;

                    case "1" :
                        // Medium image
                        map.put("mediumImageUrl", "img_url");
                        break;

                    default :
                        // Large image
                        map.put("largeImageUrl", "img_url");
                        break;
                }

                for(Map.Entry<String, String> entry : map.entrySet()) {
                    // Each listed field must exist or getString throws; numeric values such as
                    // itemPrice come back as strings.
                    String value = innerObj.getString(entry.getKey());
                    data.put(entry.getValue(), value);

                    switch(entry.getValue()) {
                        case "img_url":
                            // Empty URLs are not fetched and leave no "image" key; a download that
                            // fails stores "image" as null.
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
            // Both header maps are dropped along with any parsed items.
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
        // The connection is opened per image and closed in finally; errors are only logged and
        // leave a null bitmap.
        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.connect();

            try (InputStream is = conn.getInputStream()) {
                // decodeStream returns null for bytes it cannot decode, which also ends up as a
                // null "image".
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
}
