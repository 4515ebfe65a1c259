package ui.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * A Picasso transformation that rounds an image's corners. The radius is given as a share of
 * the image's shorter side: 0.25 rounds a quarter of it.
 */
public class CornerRadiusTransform implements Transformation {
    private final float radiusRatio;

    public CornerRadiusTransform(float radiusRatio) {
        this.radiusRatio = radiusRatio;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader is the same size as the output, so the CLAMP edges never show.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // For example, 200x100 with 0.25 gives a radius of 25 px.
        float radius = Math.min(source.getWidth(), source.getHeight()) * radiusRatio;
        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        // Picasso requires the source to be recycled when a new bitmap is returned. It must not be
        // used after this.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // The ratio is in the key, so Picasso caches each rounding separately.
        return "cornerRadius" + radiusRatio;
    }
}
