/*
 * Gives a view a rounded-rectangle outline with a fixed radius and alpha. The outline extends past
 * the view's left, top and right edges by offsets in dp.
 */
package devTools;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public class RoundRectOutlineProvider extends ViewOutlineProvider {

    private int cornerRadius;
    private float alpha;
    private int offsetLeft;
    private int offsetTop;
    private int offsetRight;

    public RoundRectOutlineProvider(int radius, float alpha, int left, int top, int right) {
        cornerRadius = radius;
        this.alpha = alpha;
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // The offsets go through dpToPx, but cornerRadius is used as given. The bottom edge stays
        // at the view's height.
        outline.setRoundRect((AppUtils.dpToPx(offsetLeft) * -1), (AppUtils.dpToPx(offsetTop) * -1), view.getWidth() + (AppUtils.dpToPx(offsetRight)), view.getHeight(), cornerRadius);
        outline.setAlpha(alpha);
    }

}
