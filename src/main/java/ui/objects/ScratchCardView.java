/*
 * The constructor copies the given layer into a mutable bitmap with its own canvas. Touch moves
 * draw clearing strokes on that canvas, and onDraw stretches the bitmap over the view's own image.
 * Touch points are mapped from view space to bitmap space, so the layer's size can differ from the
 * view's. The uncovered share is measured only when the finger lifts, while revealAll clears
 * everything and reports a full reveal instead.
 */
package ui.objects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.widget.ImageView;

import devTools.ImageUtils;

/**
 * An ImageView covered by a scratch layer: a finger dragged over it wipes the layer away and
 * shows what lies under it. After each stroke the listener is told how much is uncovered.
 */
public class ScratchCardView extends ImageView {

    public interface RevealListener {
        void onPercentRevealed(ScratchCardView imageView, float percentRevealed);

        void onFullyRevealed(ScratchCardView imageView);
    }

    private final Bitmap scratchBitmap;
    private final Canvas scratchCanvas;
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
    private RevealListener revealListener;
    private float lastX;
    private float lastY;

    public ScratchCardView(Context context, Bitmap scratchLayer) {
        super(context);
        // The ARGB_8888 mutable copy lets the canvas erase into it even when the given layer is
        // immutable.
        scratchBitmap = scratchLayer.copy(Bitmap.Config.ARGB_8888, true);
        scratchCanvas = new Canvas(scratchBitmap);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width is an eighth of the layer's width in bitmap pixels, so a 400-pixel-wide
        // layer is wiped in 50-pixel strokes.
        erasePaint.setStrokeWidth(scratchBitmap.getWidth() / 8f);
    }

    public void setRevealListener(RevealListener revealListener) {
        this.revealListener = revealListener;
    }

    public void revealAll() {
        scratchBitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
        if (revealListener != null) {
            revealListener.onFullyRevealed(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Scaling by view size over bitmap size stretches the layer to fill the view: a 200-wide
        // layer in a 600-wide view is drawn three times wider.
        canvas.scale(getWidth() / (float) scratchBitmap.getWidth(), getHeight() / (float) scratchBitmap.getHeight());
        canvas.drawBitmap(scratchBitmap, 0, 0, bitmapPaint);
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Math.max avoids dividing by zero before layout. A touch at x 300 in a 600-wide view over
        // a 200-wide layer maps to 100.
        float x = event.getX() * scratchBitmap.getWidth() / Math.max(getWidth(), 1);
        float y = event.getY() * scratchBitmap.getHeight() / Math.max(getHeight(), 1);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                scratchCanvas.drawLine(lastX, lastY, x, y, erasePaint);
                lastX = x;
                lastY = y;
                invalidate();
                break;
            // The lift also draws its last segment, so the final movement is wiped before the
            // uncovered share is measured.
            case MotionEvent.ACTION_UP:
                scratchCanvas.drawLine(lastX, lastY, x, y, erasePaint);
                invalidate();
                if (revealListener != null) {
                    // Wiped pixels are fully transparent, so all their bytes are zero
                    revealListener.onPercentRevealed(this, ImageUtils.zeroByteRatio(scratchBitmap));
                }
                break;
        }
        return true;
    }
}
