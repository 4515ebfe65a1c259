/*
 * Mutable holder of a title, a description and two integer ordering fields; unlike several other
 * models it is not Serializable.
 */
package com.app.model;

/**
 * @class   Friend of the customer
 *
 */
public class SortableItem {

    /**
     * Only setPriority writes it and no getter reads it here; like sortIndex it starts at 0.
     */
    private int priority;
    private String title = "";
    private String description = "";
    private int sortIndex;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }
}
