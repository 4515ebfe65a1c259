/*
 * Pairs a key with a label, both given to the constructor; with no setters, neither changes
 * afterwards.
 */
package com.app.model;

public class KeyValue2 {

    private String key = "";
    private String label = "";

    public KeyValue2(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }
}
