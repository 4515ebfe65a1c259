/*
 * AppBarLayout behavior that first runs the normal nested-scroll handling. It then ends a
 * non-touch nested scroll when the app bar is already fully expanded or fully collapsed in the
 * scroll direction. Both scroll callbacks pass their vertical delta to fixFlingAtEdge.
 * onNestedScroll uses the unconsumed part; onNestedPreScroll uses the full requested dy.
 */
package devTools;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

    public FixAppBarLayoutBehavior() {
    }

    /**
     * This constructor form is used when the behavior is named in a layout attribute.
     */
    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl,
                                  View target, int dxConsumed, int dyConsumed,
                                  int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, abl, target, dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, type);

        fixFlingAtEdge(dyUnconsumed, abl, target, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl,
                              View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed, type);

        fixFlingAtEdge(dy, abl, target, type);
    }

    private void fixFlingAtEdge(int dy, AppBarLayout abl, View target, int type) {
        // Type 1 is ViewCompat.TYPE_NON_TOUCH, the scroll produced by a fling. Touch scrolls are
        // left alone.
        if (type == 1) {
            // stop the nested scroll once the app bar has reached its top or bottom edge
            final int currOffset = getTopAndBottomOffset();
            // Offset 0 is fully expanded and -getTotalScrollRange() is fully collapsed. With a
            // range of 200, scrolling down (dy > 0) at offset -200 stops the fling.
            if ((dy < 0 && currOffset == 0) || (dy > 0 && currOffset == -abl.getTotalScrollRange())) {
                android.support.v4.view.ViewCompat.stopNestedScroll(target, 1);
            }
        }
    }

}
