package com.app.model;

public class KeyValue2 {

    private String key = "";
    private String label = "";

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }
}
