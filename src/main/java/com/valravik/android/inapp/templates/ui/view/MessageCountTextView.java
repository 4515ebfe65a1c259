package com.valravik.android.inapp.templates.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows which message of how many is on screen, e.g. "2/5".
 */
public class MessageCountTextView extends TextView {

    public MessageCountTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int current, int total) {
        setText(String.format("%d/%d", current, total));
    }
}
