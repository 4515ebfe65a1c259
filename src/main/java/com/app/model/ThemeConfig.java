/*
 * Serializable theme entry holding accent and text colour strings, a title and two flags, all kept
 * exactly as set.
 */
package com.app.model;

import java.io.Serializable;

public class ThemeConfig implements Serializable {

    private String accentColor = "";
    private String textColor = "";
    private String title = "";
    /**
     * This class has no setter for it, so a newly constructed instance reports false from
     * isNoInternetEnabled.
     */
    private boolean noInternetEnabled;
    /**
     * Defaults to false, so an entry stays not visible until setVisible(true) is called.
     */
    private boolean visible;

    public String getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTitle() {
        return title;
    }

    public boolean isNoInternetEnabled() {
        return noInternetEnabled;
    }

    public boolean isVisible() {
        return visible;
    }
}
