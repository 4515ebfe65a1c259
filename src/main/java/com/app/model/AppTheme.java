/*
 * Holds an app name that starts empty and a mutable tag list that its getter hands out by
 * reference.
 */
package com.app.model;

import java.util.ArrayList;

public class AppTheme {

    private String appName = "";
    private ArrayList<Object> tags = new ArrayList<>();

    public String getAppName() {
        return appName;
    }

    public ArrayList<Object> getTags() {
        return tags;
    }
}
