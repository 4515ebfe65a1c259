/*
 * Holds a link's icon, text and URL, each a string that starts as "" and changes only through its
 * setter.
 */
package com.app.model;

public class LinkInfo {
    private String icon = "";
    private String text = "";
    private String url = "";

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
