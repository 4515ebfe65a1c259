package com.valravik.android.inapp.dto;

import java.io.Serializable;

/**
 * How the app wants the message dialog drawn.
 */
public class CustomMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public String accentColor;
}
