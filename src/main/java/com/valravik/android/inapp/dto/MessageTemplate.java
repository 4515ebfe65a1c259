/*
 * The colours, image url and buttons of a message's layout. buttons starts as an empty list rather
 * than null.
 */
package com.valravik.android.inapp.dto;

import java.io.Serializable;
import java.util.ArrayList;

public class MessageTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    public String titleColor;
    public String bodyColor;
    public String backgroundColor;
    public String imageUrl;
    public ArrayList<MessageButton> buttons = new ArrayList<>();
}
