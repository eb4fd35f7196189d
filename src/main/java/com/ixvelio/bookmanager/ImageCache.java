package com.ixvelio.bookmanager;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * In-memory cache of images by URL, shared by the search adapters and image loaders.
 */
public class ImageCache {
    private static final HashMap<String, Bitmap> cache = new HashMap<>();

    public static synchronized Bitmap getImage(String url) {
        return cache.get(url);
    }

    public static synchronized void setImage(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
