/*
 * Holds an option's title and position, the position kept as a string, both starting as "" and set
 * through setters.
 */
package com.app.model;

public class OptionInfo {

    private String position = "";
    private String title = "";

    public String getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
