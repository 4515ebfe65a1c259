package ui.objects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A vertical list whose items can be put in another order: an item is dragged by its handle
 * and takes the place of the item it is moved over. Child 0 is a header that stays first.
 * While an item is dragged it shows lightColor, after that backgroundColor again, and the
 * container's scroll view follows it when it reaches an edge.
 */
public class dragLayoutView extends LinearLayout {
    /**
     * These are parsed with Color.parseColor. Null or empty leaves the background unchanged.
     */
    public String backgroundColor;
    public String lightColor;
    private ScrollView containerScrollView;

    public dragLayoutView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public dragLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setContainerScrollView(ScrollView scrollView) {
        this.containerScrollView = scrollView;
    }

    public void addDraggable(View child, View dragHandle) {
        addDraggable(child, dragHandle, getChildCount());
    }

    @SuppressLint("ClickableViewAccessibility")
    public void addDraggable(final View child, View dragHandle, int position) {
        addView(child, position);
        dragHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setColor(child, lightColor);
                        // Stops parents, such as an enclosing ScrollView, from taking over the
                        // gesture, so moves keep reaching the handle.
                        requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Finger y in this layout's coordinates. Child top 300 plus handle top 10
                        // plus touch y 5 gives 315.
                        moveTo(child, child.getTop() + v.getTop() + event.getY());
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setColor(child, backgroundColor);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Puts the child where the item at y (in this layout) stands, never before the header.
     */
    private void moveTo(View child, float y) {
        int from = indexOfChild(child);
        int to = from;
        // Starts at 1, so the header at index 0 is never a target. If y is over no item, the child
        // stays where it is.
        for (int i = 1; i < getChildCount(); i++) {
            View other = getChildAt(i);
            if (y >= other.getTop() && y < other.getBottom()) {
                to = i;
                break;
            }
        }
        if (to != from) {
            // Moves one neighbour at a time. The view after the child is put in front of it until
            // the child reaches 'to'.
            while (indexOfChild(child) < to) {
                int at = indexOfChild(child);
                View other = getChildAt(at + 1);
                removeViewAt(at + 1);
                addView(other, at);
            }
            // When moving up, the view before the child is put after it until the child reaches
            // 'to'.
            while (indexOfChild(child) > to) {
                int at = indexOfChild(child);
                View other = getChildAt(at - 1);
                removeViewAt(at - 1);
                addView(other, at);
            }
        }
        if (containerScrollView != null) {
            int visibleTop = containerScrollView.getScrollY();
            int visibleBottom = visibleTop + containerScrollView.getHeight();
            // Within one item's height of the visible top or bottom, the scroll view moves one
            // item height that way. With scrollY 0, height 1000 and item 100, y above 900 scrolls
            // down.
            if (y < visibleTop + child.getHeight()) {
                containerScrollView.smoothScrollBy(0, -child.getHeight());
            } else if (y > visibleBottom - child.getHeight()) {
                containerScrollView.smoothScrollBy(0, child.getHeight());
            }
        }
    }

    private static void setColor(View view, String color) {
        if (color != null && !color.isEmpty()) {
            view.setBackgroundColor(Color.parseColor(color));
        }
    }
}
