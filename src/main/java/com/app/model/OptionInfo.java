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
}
