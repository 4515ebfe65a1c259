package ui.objects;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fills its whole frame with its image, scaled to cover it, and crops what
 * is left over. The crop offset chooses the part kept: 0 keeps the left or top edge, 1 the
 * right or bottom edge, 0.5 the middle.
 */
public class CropImageView extends ImageView {
    private float offsetX = 0.5f;
    private float offsetY = 0.5f;

    public CropImageView(Context context) {
        super(context);
        // Without MATRIX the view ignores setImageMatrix.
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setCropOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        updateMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // setFrame runs whenever layout places the view, so the matrix follows every size change.
        updateMatrix();
        return changed;
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        // Before the first layout, or with no image, there is nothing to fit yet.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // The larger scale covers the frame. For example, a 100x100 image in a 400x200 view scales
        // by 4 to 400x400, overflowing 200 px vertically.
        float scale = Math.max(getWidth() / (float) width, getHeight() / (float) height);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The overflow is negative, so the shift is too. With offsetY 0.5 the 400x400 example
        // moves up 100 px, keeping the middle.
        matrix.postTranslate((getWidth() - width * scale) * offsetX, (getHeight() - height * scale) * offsetY);
        setImageMatrix(matrix);
    }
}
