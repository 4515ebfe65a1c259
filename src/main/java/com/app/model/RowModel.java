/*
 * Describes one row of a list view: display text, layout state such as level, position and view
 * type, and data the row carries, such as child items, combo values and a ConfigSnapshot. It runs
 * no logic of its own. The two lists start empty. Their setters store the given list reference
 * without copying, so later edits to a list passed in also change the row.
 */
package com.app.model;

import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @class   Data container for list rows
 *
 */

public class RowModel implements Serializable {

    /**
     * rowId starts as "0", and extra, id, type and value start empty. label, icon, subtitle,
     * secondary and detail start null and need a null check before they are set.
     */
    private String rowId = "0";
    // Label for rows
    private String label;

    private String icon;
    private String subtitle;
    private String extra = "";
    private String secondary;
    private String detail;

    // View styles
    private int level = 0;
    private int position;
    private int count;
    private int viewType;
    private boolean selected;
    private boolean expanded;
    /**
     * Rows read as disabled until setEnabled(true) is called.
     */
    private boolean enabled = false;
    private ImageView imageView;

    /**
     * scale and rating default to 0.0, and no range is enforced here.
     */
    private float scale;
    private float rating;

    // Related data
    private ArrayList<MediaItem> children = new ArrayList<>();
    /**
     * Like children, this list starts empty rather than null.
     */
    private ArrayList<MediaItem> comboValues = new ArrayList<>();
    private String id = "";
    private String type = "";
    private String value = "";
    /**
     * fixed has a getter but no setter here, so it reads false unless a deserialized row restores
     * it.
     */
    private boolean fixed;
    private boolean required;
    /**
     * Stays null until setDayHour is called.
     */
    private ConfigSnapshot dayHour;


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public ArrayList<MediaItem> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<MediaItem> children) {
        this.children = children;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public ConfigSnapshot getDayHour() {
        return dayHour;
    }

    public void setDayHour(ConfigSnapshot dayHour) {
        this.dayHour = dayHour;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public ArrayList<MediaItem> getComboValues() {
        return comboValues;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isRequired() {
        return required;
    }

    public void setComboValues(ArrayList<MediaItem> comboValues) {
        this.comboValues = comboValues;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
