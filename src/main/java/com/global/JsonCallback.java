package com.global;

import ui.objects.ScrollViewExt;

/**
 * Reports a scroll change on a ScrollViewExt with the new and previous offsets.
 */
public interface JsonCallback {
    void onScrollChanged(ScrollViewExt source, int l, int t, int oldl, int oldt);
}
