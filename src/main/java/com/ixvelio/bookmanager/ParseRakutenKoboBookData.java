/*
 * Turns a Rakuten Kobo search JSON response into a list of maps in the same layout as the Rakuten
 * books parser, with fewer fields: an item_number in place of isbn and no kana or size entries.
 * The constructor adds a "count" header at index 0, then one map per item, downloading each cover
 * when asked. getContent returns the list, or null when parsing failed. Cover downloads run
 * synchronously inside the constructor, one per item.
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
// 	Parse the data returned from the Rakuten Kobo / search function.
//
//--------------------------------------------------------------------------------------------------
public class ParseRakutenKoboBookData {
    /**
     * Values for isLoadImage; downloads happen only for INCLUCE_IMAGE.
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
    public ParseRakutenKoboBookData(String strJson, Boolean isLoadImage, String imageSize) {
        // Every failure, from unparsable JSON to one missing item field, ends in the catch below
        // and leaves getContent returning null.
        try {
            // Create JSONObject object with json data.
            JSONObject root = new JSONObject(strJson);

            // Retrieving the "Items" array from jsondata
            JSONArray jsonArray = root.getJSONArray("Items");
            Integer count = Integer.valueOf(root.getInt("count"));

            data = new LinkedHashMap<String, Object>();
            data.put("count", count);
            list.add(data);

            Integer hits = Integer.valueOf(root.getInt("hits"));
            // Reads exactly hits entries, so item i sits at list index i + 1 behind the header; a
            // hits above the Items array length throws and nulls the result.
            for (Integer i = 0; i < hits; i++) {
                // Get the object corresponding to the specified subscript in the array.
                JSONObject innerObj = jsonArray.getJSONObject(i).getJSONObject("Item");

                // Get the specified item (will be converted to string if it is a string or numeric).
                data = new LinkedHashMap<String, Object>();

                // Maps response field names to stored keys; the key order inside each item follows
                // this HashMap's iteration, not the put order.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", "title");
                map.put("subTitle", "subtitle");
                map.put("itemNumber", "item_number");
                map.put("author", "author");
                map.put("publisherName", "publisher");
                map.put("seriesName", "series");
                map.put("salesDate", "sales_date");
                map.put("itemPrice", "price");
                map.put("itemUrl", "url");
                map.put("affiliateUrl", "aff_url");
                map.put("itemCaption", "itemCaption");

                // "0" stores the small URL, "1" the medium one and anything else the large one,
                // all under img_url.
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
                        // large image
                        map.put("largeImageUrl", "img_url");
                        break;
                }

                for(Map.Entry<String, String> entry : map.entrySet()) {
                    // A missing field makes getString throw and aborts the whole parse; numbers
                    // such as itemPrice are returned as strings.
                    String value = innerObj.getString(entry.getKey());
                    data.put(entry.getValue(), value);

                    switch(entry.getValue()) {
                        case "img_url":
                            // Blank URLs are never fetched, so the item gets no "image" key; a
                            // fetch that fails stores "image" as null.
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
            // Clears everything parsed so far, header included.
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

            // The stream is closed by try-with-resources before finally disconnects the
            // connection.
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

        // Null whenever connecting, reading or decoding failed; decodeStream also returns null for
        // bytes it cannot decode.
        return bmp;
    }
}
