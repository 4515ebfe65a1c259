/*
 * Text view that shrinks its text size until the text fits on one line within its width. The fit
 * is rechecked when the view is measured, when its text changes and when its width changes.
 * Measuring uses a separate Paint copied from the view's own. The chosen size is never larger than
 * the current text size.
 */
package devTools;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

public class FontFitTextView extends android.support.v7.widget.AppCompatTextView {

    private Paint measurePaint;

    public FontFitTextView(Context context) {
        super(context);
        initPaint();
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        measurePaint = new Paint();
        measurePaint.set(this.getPaint());
    }

    /**
     * An empty string or a zero width leaves the size unchanged. The width is reduced by the
     * horizontal padding before searching.
     */
    private void fitTextToWidth(String text, int availableWidth) {
        if (availableWidth <= 0 || text.equals(""))
            return;

        availableWidth -= getPaddingLeft();
        availableWidth -= getPaddingRight();

        // Binary search between 2 and 100 pixels, stopping once the bounds are within half a
        // pixel. The first try is 51. Any size whose measured width reaches availableWidth becomes
        // the new upper bound. textSize ends as the largest size found to fit.
        float trySize = 100;
        float textSize = 2;

        measurePaint.set(this.getPaint());

        // binary search for the largest text size that still fits
        while (trySize - textSize > 0.5f) {
            float currentSize = (textSize + trySize) / 2;
            measurePaint.setTextSize(currentSize);
            if (measurePaint.measureText(text) >= availableWidth)
                trySize = currentSize;
            else
                textSize = currentSize;
        }

        // The chosen size becomes getTextSize(), so later calls can shrink the text further but
        // never enlarge it again.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize > this.getTextSize() ? this.getTextSize() : textSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = this.getMeasuredHeight();
        fitTextToWidth(getText().toString(), availableWidth);
        // The width is taken from the spec size whatever its mode, and the height from the normal
        // measurement.
        this.setMeasuredDimension(availableWidth, availableHeight);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        fitTextToWidth(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            fitTextToWidth(getText().toString(), w);
        }
    }

}
