/*
 * Pairs one string key with one string value; both stay null until set, and nothing here checks or
 * links them.
 */
package com.app.model;

/**
 * @class   Custom dictionary for two string objects.
 *
 */
public class KeyValue {

    private String key;
    private String value;

    public KeyValue() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
