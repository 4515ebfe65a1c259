package ui.objects;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a map's view and tells its listener of each touch before the map gets it.
 */
class TouchableWrapper extends FrameLayout {
    private final Runnable onTouch;

    TouchableWrapper(Context context, View mapView, Runnable onTouch) {
        super(context);
        this.onTouch = onTouch;
        if (mapView != null) {
            addView(mapView);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only DOWN and MOVE run the callback, so it fires again and again during a drag but not
        // on UP or CANCEL.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            onTouch.run();
        }
        // The event still goes on to the map as usual.
        return super.dispatchTouchEvent(event);
    }
}
