package com.images;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The decoded bitmaps that the app keeps in memory, measured in bytes: the least recently used
 * ones are dropped once the maximum size is passed.
 */
public class ImageCache {
    /**
     * The limit is in bytes because sizeOf returns each bitmap's byte count. For example, 4 MB
     * holds four 512x512 ARGB_8888 bitmaps of 1 MB each (512*512*4).
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static void setMaxSize(int maxBytes) {
        // Shrinking the cache evicts the least recently used entries at once until the total fits.
        cache.resize(maxBytes);
    }

    public static Bitmap get(String key) {
        return cache.get(key);
    }

    public static void put(String key, Bitmap bitmap) {
        // LruCache rejects null values, so a failed decode is not cached and is tried again on the
        // next call.
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
