/*
 * Returns a resource's bitmap from the shared ImageCache, decoding and caching it on a miss.
 */
package com.images;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes drawable resources once and keeps them in the ImageCache.
 */
public class ResourceBitmaps {

    public static Bitmap loadBitmap(Resources resources, int resId) {
        String key = "res:" + resId;
        Bitmap bitmap = ImageCache.get(key);
        // A failed decode gives null, which ImageCache.put skips, so the next call decodes again.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(resources, resId);
            ImageCache.put(key, bitmap);
        }
        return bitmap;
    }
}
