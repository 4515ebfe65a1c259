/*
 * GridView that raises two scroll callbacks: onReachEnd on every scroll change while the adapter's
 * last item is visible, and onEnd once while endPending is set.
 */
package devTools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

public class myGridView extends GridView {

    public myGridView(Context context) {
        super(context);

    }


    public myGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With endPending set, fires when the step is under 2 px, the offset is 0, or the offset
        // reaches the measured height; clearing the flag keeps it to one call.
        if (endPending
                && (Math.abs(t - oldt) < 2 || t >= getMeasuredHeight() || t == 0)) {

            if (onEndScrollListener != null) {
                onEndScrollListener.onEnd();
            }
            endPending = false;
        }

        // Grab the last child placed in the grid
        View view = getChildAt(getChildCount() - 1);
        // With no children the adapter is not consulted; once children exist, an adapter must be
        // set.
        if (view != null) {
            ListAdapter adapter = getAdapter();
            int count = adapter.getCount();
            // Example: with 30 items, last visible position 29 triggers onReachEnd, and it repeats
            // on every scroll change while that stays true.
            if (getLastVisiblePosition() == count - 1) {
                if (onReachEndScrollListener != null) {
                    onReachEndScrollListener.onReachEnd();
                }

             }

        }
    }

    public interface OnReachEndListener {
        public void onReachEnd();
    }

    public interface OnEndListener {
        public void onEnd();
    }

    private OnEndListener onEndScrollListener;
    public OnEndListener getOnEndScrollListener() {
        return onEndScrollListener;
    }
    public void setOnEndScrollListener(final OnEndListener onEndScrollListener) {
        this.onEndScrollListener = onEndScrollListener;
    }

    private OnReachEndListener onReachEndScrollListener;
    public OnReachEndListener getOnReachEndScrollListener() {
        return onReachEndScrollListener;
    }
    public void setOnReachEndScrollListener(final OnReachEndListener onReachEndScrollListener) {
        this.onReachEndScrollListener = onReachEndScrollListener;
    }

    private boolean endPending;

    public myGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }


}
