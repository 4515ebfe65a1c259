package com.global;

import ui.objects.ScrollViewExt;

/**
 * Told by a ScrollViewExt each time it scrolls.
 */
public interface ScrollViewListener {
    /**
     * This is called on every scroll change with the new offsets and the previous ones.
     */
    void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);
}
