// Stand-in for dm77's barcodescanner ViewFinderView: dims the camera picture outside a centred
// frame that the code is held in; the frame is square when asked for.
package me.dm7.barcodescanner.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class ViewFinderView extends View implements IViewFinder {

    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private boolean squareViewFinder;

    public ViewFinderView(Context context) {
        super(context);
        maskPaint.setColor(Color.argb(96, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6f);
    }

    @Override
    public void setSquareViewFinder(boolean isSquareViewFinder) {
        squareViewFinder = isSquareViewFinder;
        invalidate();
    }

    private Rect getFramingRect() {
        int width = getWidth() * 3 / 4;
        int height = squareViewFinder ? width : getHeight() * 3 / 8;
        if (squareViewFinder && height > getHeight() * 3 / 4) {
            width = height = getHeight() * 3 / 4;
        }
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = getFramingRect();
        canvas.drawRect(0, 0, getWidth(), frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), maskPaint);
        // This stub outlines the whole frame and draws no laser, while the library marks only the
        // frame's corners and draws a blinking laser line across it.
        canvas.drawRect(frame, borderPaint);
    }
}
