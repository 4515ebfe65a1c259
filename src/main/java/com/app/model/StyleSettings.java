/*
 * Serializable trio of an alpha value, a background colour string and a name.
 */
package com.app.model;

import java.io.Serializable;

public class StyleSettings implements Serializable {

    private int alpha;
    /**
     * Starts as "#000000" rather than empty, so a fresh instance already carries a colour string.
     */
    private String backgroundColor = "#000000";
    private String name = "";

    public int getAlpha() {
        return alpha;
    }

    /**
     * Any int is stored; no range is enforced.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
