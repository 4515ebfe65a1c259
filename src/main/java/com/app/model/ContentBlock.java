/*
 * Serializable description of one content item, covering its layout, text, media, scheduling and
 * access settings, filled in through setters and read back through getters. Every string field
 * starts empty and every int and boolean starts at its zero value, so an untouched block reads as
 * blank, with display mode 0 and every flag false. Sizes, margins, colors and dates are kept as
 * raw strings, and no parsing, unit handling or range check happens in this class. ConfigData
 * holds one of these per entry and creates an empty one by default.
 */
package com.app.model;

import java.io.Serializable;

public class ContentBlock implements Serializable {

    private String alignment = "";
    private String borderStyle = "";
    private String category = "";
    private String color = "";
    private String dataSource = "";
    private String defaultValue = "";
    /**
     * A plain int with no range check; since 0 is also the default, an unset mode cannot be told
     * apart from an explicit 0.
     */
    private int displayMode;
    /**
     * End and start dates are independent strings: setting one leaves the other alone, and nothing
     * checks that the start comes before the end.
     */
    private String endDate = "";
    /**
     * Font size, margin and padding are stored as text, so a value such as "12" or "12px" passes
     * through unchanged and its unit is for the reader to interpret.
     */
    private String fontSize = "";
    private String format = "";
    private String hint = "";
    /**
     * Icon and iconName are separate strings with separate setters; filling one does not fill the
     * other.
     */
    private String icon = "";
    private String iconName = "";
    private String label = "";
    private String margin = "";
    private String padding = "";
    private String placeholder = "";
    /**
     * Recurrence and reminder, like timeZone, are raw strings, and no schedule is computed from
     * them here.
     */
    private String recurrence = "";
    private String reminder = "";
    /**
     * A string rather than a number, so "10" and "010" are different row ids.
     */
    private String rowId = "";
    private String startDate = "";
    private String subtitle = "";
    private String timeZone = "";
    private String title = "";
    private String unit = "";
    private String url = "";
    /**
     * Stored apart from url; neither value is derived from the other.
     */
    private String videoId = "";
    /**
     * A string kept apart from the boolean hidden field; setting one does not update the other.
     */
    private String visibility = "";
    private String altText = "";
    private String backgroundImage = "";
    private String caption = "";
    private String cssClass = "";
    /**
     * Of the access flags, only requiresLogin can be read back, through isRequiresLogin; hidden,
     * locked and readOnly are written through their setters alone.
     */
    private boolean hidden;
    /**
     * An int defaulting to 0, set independently of displayMode.
     */
    private int itemType;
    private String location = "";
    private boolean locked;
    private String notes = "";
    private String owner = "";
    private String priority = "";
    private boolean readOnly;
    private boolean requiresLogin;

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(String borderStyle) {
        this.borderStyle = borderStyle;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMargin() {
        return margin;
    }

    public void setMargin(String margin) {
        this.margin = margin;
    }

    public String getPadding() {
        return padding;
    }

    public void setPadding(String padding) {
        this.padding = padding;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    public String getReminder() {
        return reminder;
    }

    public void setReminder(String reminder) {
        this.reminder = reminder;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getCssClass() {
        return cssClass;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Defaults to false, so a block requires login only after setRequiresLogin(true).
     */
    public boolean isRequiresLogin() {
        return requiresLogin;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setRequiresLogin(boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
    }
}
