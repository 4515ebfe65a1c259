package com.app.model;

public class ContactAddress {

    private String bcity = "";
    private String fax = "";
    private String state = "";
    private String street = "";
    private String zip = "";

    public String getBcity() {
        return bcity;
    }

    public String getFax() {
        return fax;
    }

    public String getState() {
        return state;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }
}
