package com.app.model;

public class SortableItem {

    private String date = "";
    private String name = "";
    private String points = "";
    private String description = "";
    private int priority;
    private int sortIndex;
    private String title = "";

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getPoints() {
        return points;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
