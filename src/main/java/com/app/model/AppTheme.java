package com.app.model;

public class AppTheme {

    private String appName = "";
    private String tags = "";

    public String getAppName() {
        return appName;
    }

    public String getTags() {
        return tags;
    }
}
