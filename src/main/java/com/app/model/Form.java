/*
 * Serializable description of a form: its header, banner, captions and text, its list of FormField
 * entries, paging and scale settings, and lists of actions and employees. Strings start empty,
 * numbers at zero and lists empty. The list setters store the caller's list itself, so later
 * changes to that list are visible through the form.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Form implements Serializable {

    private String banner = "";
    private String caption = "";
    private String description = "";
    /**
     * getFields returns the live list, so adding to it changes this form; setFields swaps in
     * another list, and the fields keep whatever order that list has.
     */
    private ArrayList<FormField> fields = new ArrayList<>();
    private String header = "";
    /**
     * Defaults to 0 and is stored as given, with no lower bound.
     */
    private int itemsPerPage;
    private String label = "";
    private String parentId = "";
    /**
     * A boxed Float starting at 0f; setScale(null) is accepted, after which unboxing the getter's
     * result throws NullPointerException.
     */
    private Float scale = 0f;
    private String startTime = "";
    private String title = "";
    private boolean locked;
    /**
     * Actions holds WidgetSettings and employees holds StoreInfo entries; both start empty and are
     * replaced wholesale by their setters.
     */
    private ArrayList<WidgetSettings> actions = new ArrayList<>();
    private ArrayList<StoreInfo> employees = new ArrayList<>();
    private String footer = "";
    private String notes = "";
    private boolean visible;

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<FormField> getFields() {
        return fields;
    }

    public void setFields(ArrayList<FormField> fields) {
        this.fields = fields;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    public void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Float getScale() {
        return scale;
    }

    public void setScale(Float scale) {
        this.scale = scale;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setActions(ArrayList<WidgetSettings> actions) {
        this.actions = actions;
    }

    public void setEmployees(ArrayList<StoreInfo> employees) {
        this.employees = employees;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
