package com.ixvelio.bookmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//--------------------------------------------------------------------------------------------------
//
// 	Parse the returned message data
//
//--------------------------------------------------------------------------------------------------
public class ParseMsgData {

    // Underlying variable and variable related to data retention
    private ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>(); // List data (Return value)
    private LinkedHashMap<String, Object> data = null; // Holding data about each item

    //----------------------------------------------------------------------------------------------
    //
    // Method: Constructor
    //
    //----------------------------------------------------------------------------------------------
    public ParseMsgData(String strJson) {
        // Result layout: index 0 is a header with "hits", then one entry per message. On any
        // exception the whole result becomes null, so getContent() must be null-checked.
        try {
            // Create JSONObject object with json data.
            JSONObject root = new JSONObject(strJson);

            // Retrieving the "Items" array from jsondata
            JSONArray jsonArray = root.getJSONArray("Items");
            Integer allHits = Integer.valueOf(root.getInt("count"));
            Integer hits = Integer.valueOf(root.getInt("hits"));
            Integer start = Integer.valueOf(root.getInt("start"));

            data = new LinkedHashMap<String, Object>();
            // Example: count 40, start 31, hits 10 gives 31 + 10 - 1 = 40, so the header is 0
            // (last page). With count 41 the header is 10.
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

                // All four fields must be present in every item. getString throws on a missing
                // one, and that discards the whole list.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", "id");
                map.put("date", "date");
                map.put("url", "url");
                map.put("min", "min");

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
    // Method: Get parsed data
    //
    //----------------------------------------------------------------------------------------------
    public ArrayList<LinkedHashMap<String, Object>> getContent() {
        return list;
    }
}
