/*
 * Touch listener that records a drag's direction once it moves more than 100 pixels from where the
 * touch went down; callers read it with isSwiping and getDirection. Horizontal movement is checked
 * first, and vertical movement only counts when the horizontal distance is at most 100.
 */
package devTools;

import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {

    public static enum SwipeDirection {
        LR,
        RL,
        TB,
        BT,
        None
    }
    private float startX;
    private float startY;
    private SwipeDirection direction;

    public SwipeDetector() {
        direction = SwipeDirection.None;
    }

    public boolean isSwiping() {

        return (direction != SwipeDirection.None);

    }

    public SwipeDirection getDirection() {
        return direction;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                startX = event.getX();
                startY = event.getY();

                // Each gesture starts as None; returning false leaves the down event unconsumed.
                direction = SwipeDirection.None;
                return false;
            }
            case MotionEvent.ACTION_UP: {

                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                float endX = event.getX();
                float endY = event.getY();

                // Start minus end, so a drag from x=50 to x=200 gives deltaX = -150, which records
                // LR.
                float deltaX = startX - endX;
                float deltaY = startY - endY;

                if (Math.abs(deltaX) > 100) {
                    if (deltaX < 0) {
                        direction = SwipeDirection.LR;
                        return true;
                    } else if (deltaX > 0) {
                        direction = SwipeDirection.RL;
                        return true;
                    }
                } else if (Math.abs(deltaY) > 100) {
                    // Vertical swipes set a direction but return false, leaving the move event
                    // unconsumed.
                    if (deltaY < 0) {
                        direction = SwipeDirection.TB;
                        return false;
                    } else if (deltaY > 0) {
                        direction = SwipeDirection.BT;
                        return false;
                    }
                }
                // Moves under the threshold are consumed, and the last direction set stays until
                // the next ACTION_DOWN.
                return true;
            }
        }
        return false;
    }
}
