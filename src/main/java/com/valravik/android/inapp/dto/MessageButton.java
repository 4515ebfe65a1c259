/*
 * One button of a message: its label, its text and background colours, and its url.
 */
package com.valravik.android.inapp.dto;

import java.io.Serializable;

public class MessageButton implements Serializable {
    private static final long serialVersionUID = 1L;

    public String label;
    public String textColor;
    public String backgroundColor;
    public String url;
}
