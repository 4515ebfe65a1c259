/*
 * Serializable description of one input field: its key and name, titles and help texts, input type
 * and format, validation settings such as pattern and maximum length, ordering, weighting and a
 * list of Merchant options. Strings start empty, numbers at zero, enabled at false and options
 * empty. The weight can be set from either a primitive float or a boxed Float, and both overloads
 * write the same primitive field.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class FormField implements Serializable {

    private String defaultValue = "";
    private String format = "";
    private String helpText = "";
    private String hint = "";
    private String inputType = "";
    private String key = "";
    /**
     * Defaults to 0 and is stored as given; nothing here checks any value against it.
     */
    private int maxLength;
    private String name = "";
    /**
     * setOptions stores the caller's list itself and getOptions returns the live list, so edits
     * through either reference change this field's options.
     */
    private ArrayList<Merchant> options = new ArrayList<>();
    /**
     * Kept as text and neither compiled nor checked here, so a malformed pattern is stored without
     * error.
     */
    private String pattern = "";
    /**
     * Starts at 0, so fields whose order was never set all share 0 and tie.
     */
    private int sortOrder;
    private String source = "";
    private String subtitle = "";
    private String title = "";
    private String type = "";
    private String unit = "";
    /**
     * A primitive float, so unlike Form's scale it cannot hold null.
     */
    private float weight;
    private boolean enabled;
    private String imageUrl = "";
    private String tooltip = "";
    private String level = "";
    private String zip = "";

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getFormat() {
        return format;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public String getHint() {
        return hint;
    }

    public String getInputType() {
        return inputType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Merchant> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<Merchant> options) {
        this.options = options;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getSource() {
        return source;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public float getWeight() {
        return weight;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Unboxes the argument, so setWeight((Float) null) throws NullPointerException and keeps the
     * old weight; a call with a float literal such as 1.5f picks the primitive overload below
     * instead.
     */
    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
