/*
 * Keeps decoded bitmaps in memory under string keys. It evicts least recently used entries once
 * their total size in kilobytes passes one eighth of the heap limit.
 */
package com.valravik.android.inapp.images;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {

    private LruCache<String, Bitmap> cache;

    public ImageCache() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // For example, a 256 MB heap limit is 262144 KB, which gives a budget of 32768 KB.
        final int cacheSize = maxMemory / 8;
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return value.getByteCount() / 1024;
            }
        };
    }

    public void cacheBitmap(String key, Bitmap bitmap) {
        // If the key already has an entry, that entry is kept and the new bitmap is dropped.
        if (getBitmap(key) == null) {
            cache.put(key, bitmap);
        }
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }
}
