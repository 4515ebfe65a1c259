/*
 * Static bitmap helpers. One measures the share of zero bytes in a bitmap's pixel data. The other
 * draws one bitmap over another at a fixed size.
 */
package devTools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.ByteBuffer;

public class ImageUtils {
	
	public static float zeroByteRatio(Bitmap bitmap) {
		if (bitmap == null) return 0f;
		final ByteBuffer buf = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getRowBytes());
		bitmap.copyPixelsToBuffer(buf);
		byte[] bytes = buf.array();
		int zeroes = 0;
		for (byte b : bytes)
			if (b == 0) ++zeroes;
		// For example, 250 zero bytes out of 1000 gives 0.25. A null bitmap gives 0.
		return (zeroes / (float)bytes.length);
	}
	
	public static Bitmap overlayBitmaps(Bitmap baseBitmap, Bitmap overlayBitmap, Paint paint)
	{
		// Both inputs are rescaled to 388 by 501 without filtering. The overlay drawn at 0,0
		// therefore covers the base exactly, whatever their original sizes.
		baseBitmap = Bitmap.createScaledBitmap(baseBitmap, 388, 501, false);
		overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, 388, 501, false);
		
	    Bitmap resultBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), baseBitmap.getConfig());
	    Canvas canvas = new Canvas(resultBitmap);
	    canvas.drawBitmap(baseBitmap, new Matrix(), null);
	    canvas.drawBitmap(overlayBitmap, 0, 0, paint);

	    return resultBitmap;
	}

}
