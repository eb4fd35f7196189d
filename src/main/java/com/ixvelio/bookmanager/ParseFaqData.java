package com.ixvelio.bookmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------
//
// 	Parse the data returned from Help search.
//
//--------------------------------------------------------------------------------------------------
public class ParseFaqData {

    // Underlying variable and variable related to data retention
    private ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>(); // List data (Return value)
    private LinkedHashMap<String, Object> data = null; // Holding data about each item

    //----------------------------------------------------------------------------------------------
    //
    // Method: Constructor
    //
    //----------------------------------------------------------------------------------------------
    public ParseFaqData(String strJson, Integer type) {
        // Result layout: index 0 is a header whose "hits" is 0 on an empty or final page, followed
        // by one entry per item. Any parse error, missing key, or "Items" array shorter than
        // "hits" makes getContent() return null rather than a partial list.
        try {
            // Create JSONObject object with json data.
            JSONObject root = new JSONObject(strJson);

            // Retrieving the "Items" array from jsondata
            JSONArray jsonArray = root.getJSONArray("Items");
            Integer allHits = Integer.valueOf(root.getInt("count"));
            Integer hits = Integer.valueOf(root.getInt("hits"));
            Integer start = Integer.valueOf(root.getInt("start"));

            data = new LinkedHashMap<String, Object>();
            // Example: count 25, start 21, hits 5 gives 21 + 5 - 1 = 25, so this is the last page.
            // The header reports 0, but the five items are still added below.
            if(hits == 0 || (allHits > 0 && allHits <= start + hits -1)){
                // hit 0 or Last record
                data.put("hits", 0);
            } else {
                data.put("hits", hits);
            }
            list.add(data);

            for (Integer i = 0; i < hits; i++) {
                // Get the object corresponding to the specified subscript in the array.
                JSONObject innerObj = jsonArray.getJSONObject(i);

                // Get the specified item (will be converted to string if it is a string or numeric).
                data = new LinkedHashMap<String, Object>();

                // Values are stored under the same key names. HashMap iteration order is
                // unspecified, so the key order inside each item map does not follow the order
                // written here.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", "id");
                // Type 1 reads id, title and date. Any other type reads id and html.
                if(type == 1){
                    map.put("title", "title");
                    map.put("date", "date");
                } else {
                    map.put("html", "html");
                }

                for(Map.Entry<String, String> entry : map.entrySet()) {
                    String value = innerObj.getString(entry.getKey());
                    data.put(entry.getValue(), value);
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
    // Method: Get parse data
    //
    //----------------------------------------------------------------------------------------------
    public ArrayList<LinkedHashMap<String, Object>> getContent() {
        return list;
    }
}
