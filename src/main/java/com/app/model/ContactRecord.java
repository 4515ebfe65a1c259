/*
 * Holds a name, note and phone number that are set through setters; all three start as empty
 * strings.
 */
package com.app.model;

public class ContactRecord {

    private String name = "";
    private String note = "";
    private String phone = "";

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
