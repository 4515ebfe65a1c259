package com.torlaro;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Size helpers for Bitmap caching and for deciding whether an existing Bitmap can be passed as
 * inBitmap to a decode.
 */
public class BitmapUtil {
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static int getBitmapSize (Bitmap value) {
    // A recycled Bitmap has no pixel buffer to measure, so this fails fast rather than returning a
    // size.
    if (value.isRecycled()) {
      throw new IllegalStateException(
          "Cannot obtain size for recycled Bitmap: " + value + "[" + value.getWidth() + "x" + value.getHeight() + "] "
              + value.getConfig());
    }

    // Bitmap#getAllocationByteCount() is available only in API19+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        // On API 19+ a reused Bitmap's buffer can be larger than its current pixels need, so the
        // allocation size is reported instead of the row-bytes size.
        return value.getAllocationByteCount();
      } catch (NullPointerException e) {
        // Fall back to the row-bytes size below.
      }
    }

    // Row bytes already include any padding per row, so 100 rows of 400 bytes gives 40000.
    return value.getHeight() * value.getRowBytes();
  }

  public static int estimateBitmapSize (int width, int height, Bitmap.Config config) {
    // Estimate for a bitmap not yet created, e.g. 100x50 in RGB_565 is 100*50*2 = 10000 bytes.
    return width * height * getBytesPerPixel(config);
  }

  private static int getBytesPerPixel (Bitmap.Config config) {
    // A missing config is treated as ARGB_8888, so the size is 4 bytes.
    if (config == null) {
      config = Bitmap.Config.ARGB_8888;
    }

    // Any config not listed, including ARGB_8888, counts as 4 bytes per pixel.
    switch (config) {
      case ALPHA_8:
        return 1;
      case RGB_565:
      case ARGB_4444:
        return 2;
      default:
        return 4;
    }
  }

  public static <T> Queue<T> newQueue (int capacity) {
    return new ArrayDeque<T>(capacity);
  }

  public static boolean areEqual (Object a, Object b) {
    return (a == null) ? (b == null) : a.equals(b);
  }

  /**
   * A helper method to determine if the specified bitmap can be used for decoding with inBitmap.
   */
  public static boolean canReuseForDecode (Bitmap inBitmap, BitmapFactory.Options decodeOpts) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      int bytesPerPixel = BitmapUtil.getBytesPerPixel(inBitmap.getConfig());
      // Decoded dimensions are divided by the sample size before multiplying, e.g. 1000x800 at
      // inSampleSize 2 and 4 bytes per pixel needs 500*400*4 = 800000 bytes.
      int requiredSize =
          (decodeOpts.outWidth / decodeOpts.inSampleSize) * (decodeOpts.outHeight / decodeOpts.inSampleSize) * bytesPerPixel;
      try {
        return requiredSize <= inBitmap.getAllocationByteCount();
      } catch (NullPointerException e) {
        // Fall back to the row-bytes size.
        return requiredSize <= inBitmap.getHeight() * inBitmap.getRowBytes();
      }
    } else {
      // Before API 19 reuse needs an exact size match and no subsampling, so only an equal-sized,
      // unsampled decode qualifies.
      return inBitmap.getWidth() == decodeOpts.outWidth
          && inBitmap.getHeight() == decodeOpts.outHeight
          && decodeOpts.inSampleSize == 1;
    }
  }
}
