/*
 * Holds an id and a type, both strings starting as "" and replaced through their setters without
 * checks.
 */
package com.app.model;

/**
 * @class   Benefit of the customer
 *
 */
public class Record {

    private String id = "";
    private String type = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
