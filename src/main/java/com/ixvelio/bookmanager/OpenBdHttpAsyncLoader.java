/*
 * Fetches the cover image for one ISBN from the openBD cover host on the loader's worker thread
 * and returns it as a list of maps, the same shape the parsers produce. loadInBackground builds
 * the cover URL and downloads and decodes it with getUrlBitmap. It then asks clsImage for the
 * bitmap's bytes, used only to test their length. The result is an empty list when no usable image
 * was obtained, otherwise one map whose "image" key holds the bitmap.
 */
package com.ixvelio.bookmanager;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

//--------------------------------------------------------------------------------------------------
//
// 	Openbd asynchronous loader class
//
//--------------------------------------------------------------------------------------------------
public class OpenBdHttpAsyncLoader extends AsyncTaskLoader<ArrayList<LinkedHashMap<String, Object>>> {

    // Underlying variable and variable related to operation
    private String isbn = null; // Keyword for searching

    // Underlying variable and variable related to data retention
    private ArrayList<LinkedHashMap<String, Object>> list = null; // List data (Return value)
    private LinkedHashMap<String, Object> data = null; // Holding data about each item
    private clsImage cImage = null;

    //----------------------------------------------------------------------------------------------
    //
    // Method: Constructor
    //
    //----------------------------------------------------------------------------------------------
    public OpenBdHttpAsyncLoader(Context context, String isbn) {
        super(context);

        this.isbn = isbn;
        cImage = new clsImage();
    }

    //----------------------------------------------------------------------------------------------
    //
    // Method: Post-operation data acquisition
    //
    //----------------------------------------------------------------------------------------------
    @Override
    public ArrayList<LinkedHashMap<String, Object>> loadInBackground() {
        Bitmap bmp = null;
        byte[] imageArry = null;
        // A null isbn is concatenated as the text "null", giving a request for null.jpg.
        String url = "https://cover.openbd.jp/" + this.isbn + ".jpg";

        bmp = getUrlBitmap(url);
        if (bmp != null) {
            imageArry = cImage.getByteArrayFromBitmap(bmp);
            // The range is exclusive below and inclusive above: a 13500-byte array drops the
            // image, while 13100 or 14001 bytes keep it.
            if (13100 < imageArry.length && imageArry.length <= 14000) {
                // An image whose size falls in this range is treated as not existing.
                bmp = null;
            }
        }

        // Created on every load, so callers receive an empty list rather than null when nothing
        // survives.
        list = new ArrayList<LinkedHashMap<String, Object>>();

        if (bmp != null) {
            data = new LinkedHashMap<String, Object>();
            data.put("image", bmp);
            list.add(data);
        }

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
            // OutOfMemoryError is not an Exception, so it needs its own catch to keep a huge image
            // from escaping the loader; bmp stays null.
            oom.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // conn is set before connect is called, so a failed connect still gets disconnected
            // here.
            if (conn != null) conn.disconnect();
        }

        return bmp;
    }
}
