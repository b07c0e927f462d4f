/*
 * Keeps a static, process-wide map from string keys, such as "icon:" plus an account key, to
 * bitmaps. Every access is synchronized on the map, and storing null deletes the entry.
 */
package com.pelroria.im.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/** The in-memory image cache (account and buddy icons, viewed images) and the house ad. */
public class ExternalImage {
    /**
     * Held through a soft reference, so the collector may clear it when memory is low; get() can
     * then return null.
     */
    public static SoftReference<Drawable> houseAd;

    private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public static void cache(String key, Bitmap bmp) {
        synchronized (cache) {
            if (bmp == null) cache.remove(key);
            else cache.put(key, bmp);
        }
    }

    public static Bitmap getBitmapForCacheKey(String key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    public static Bitmap remove(String key) {
        synchronized (cache) {
            return cache.remove(key);
        }
    }
}
