/*
 * Serializable record of an item's integer id, label, note and two flags, enabled and visible, set
 * and read through accessors.
 */
package com.app.model;

import java.io.Serializable;

public class ItemInfo implements Serializable {

    /**
     * The id and both flags start at 0 and false, and label and note start as "", so reads before
     * any set never return null.
     */
    private int id;
    private String label = "";
    private String note = "";
    private boolean enabled;
    private boolean visible;

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getNote() {
        return note;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
