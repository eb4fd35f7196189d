/*
 * Turns a Rakuten books search JSON response into a list of maps, optionally downloading each
 * cover while parsing. The constructor does all the work: it adds a header map holding "count" at
 * index 0, then one map per item whose keys are renamed to the app's own names. The cover URL is
 * stored as "img_url" according to imageSize. getContent returns that list, or null if any step
 * threw. Because getUrlBitmap runs inside the constructor, building with images enabled blocks on
 * one download per item.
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
// 	Parse the data returned from Rakuten books / search
//
//--------------------------------------------------------------------------------------------------
public class ParseRakutenBookData {
    /**
     * Pass one of these as isLoadImage; only INCLUCE_IMAGE leads to cover downloads.
     */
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
    public ParseRakutenBookData(String strJson, Boolean isLoadImage, String imageSize) {
        // Any failure, such as malformed JSON or a missing field, jumps to the catch below, so
        // callers see null rather than a partial list.
        try {
            // Create JSONObject object with json data.
            JSONObject root = new JSONObject(strJson);

            // Retrieving the "Items" array from jsondata
            JSONArray jsonArray = root.getJSONArray("Items");
            // count is kept separately from hits and placed in the header; item i ends up at list
            // index i + 1.
            Integer count = Integer.valueOf(root.getInt("count"));

            data = new LinkedHashMap<String, Object>();
            data.put("count", count);
            list.add(data);

            Integer hits = Integer.valueOf(root.getInt("hits"));
            // hits sets how many array entries are read: 0 leaves only the header, and a value
            // larger than the Items array makes getJSONObject throw, nulling the result.
            for (Integer i = 0; i < hits; i++) {
                // Get the object corresponding to the specified subscript in the array.
                JSONObject innerObj = jsonArray.getJSONObject(i).getJSONObject("Item");

                // Get the specified item (will be converted to string if it is a string or numeric).
                data = new LinkedHashMap<String, Object>();

                // Keys are response field names, values are the keys stored in each item. Because
                // this is a HashMap, its iteration order, not the order of these puts, decides the
                // key order in the item's LinkedHashMap.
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

                // imageSize "0" picks the small URL, "1" the medium one and any other value, e.g.
                // "2", the large one; a null imageSize throws here and nulls the result.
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
                    // getString throws when a field is absent, so every listed field is required;
                    // numeric fields such as itemPrice come back in string form.
                    String value = innerObj.getString(entry.getKey());
                    data.put(entry.getValue(), value);

                    switch(entry.getValue()) {
                        case "img_url":
                            // An empty URL skips the download and leaves no "image" key; a failed
                            // download still adds "image" with a null value.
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
            // Drops the header and any items already parsed.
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
}
