/*
 * Pads the bottom of a content view by the height of the screen that lies below the window's
 * visible frame, and restores the original padding when that gap is zero. The layout listener is
 * attached to the decor view's tree observer in the constructor on API 17 and later, and register
 * and unregister add and remove it.
 */
package devTools;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardInsetHelper {
    private View decorView;
    private View contentView;
    /**
     * Captured once at construction; this is the value restored when the gap closes.
     */
    private int originalBottomPadding = 0;
    public KeyboardInsetHelper(Activity context, View view){
        decorView = context.getWindow().getDecorView();
        contentView = view;
        originalBottomPadding = view.getPaddingBottom();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public void register(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public void unregister(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);

            int screenHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
            // Example: a screen height of 1920 px with a visible frame ending at 1200 gives 720,
            // so the view's bottom padding becomes 720.
            int heightDifference = screenHeight - r.bottom;

            if (heightDifference != 0) {
                // Only the bottom padding changes; left, top and right padding are kept.
                if (contentView.getPaddingBottom() != heightDifference)
                    contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                            contentView.getPaddingRight(), heightDifference);

            } else {
                // Restores the padding only when the current bottom padding is non-zero, and
                // leaves the other sides unchanged.
                if (contentView.getPaddingBottom() != 0)
                    contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                            contentView.getPaddingRight(), originalBottomPadding);
            }
        }
    };
}
