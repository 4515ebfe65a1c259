// Stand-in for Agimind's SlideHolder widget: its first child is a menu behind the second child,
// the content, which slides aside to show the menu and back to hide it.
package com.agimind.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlideHolder extends FrameLayout {

    public interface OnSlideListener {
        void onSlideCompleted(boolean opened);
    }

    private OnSlideListener listener;
    private boolean opened;

    public SlideHolder(Context context) {
        super(context);
    }

    public SlideHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSlideListener(OnSlideListener listener) {
        this.listener = listener;
    }

    public void toggle() {
        if (opened) {
            close();
        } else {
            open();
        }
    }

    public void open() {
        slide(true);
    }

    public void close() {
        slide(false);
    }

    /**
     * Moves at once and tells the listener at once; Agimind's SlideHolder animates the slide
     * first.
     */
    private void slide(boolean open) {
        if (getChildCount() < 2) {
            return;
        }
        View menu = getChildAt(0);
        View content = getChildAt(1);
        menu.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        content.setTranslationX(open ? menu.getWidth() : 0);
        opened = open;
        if (listener != null) {
            listener.onSlideCompleted(open);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() >= 2) {
            getChildAt(0).setVisibility(opened ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
