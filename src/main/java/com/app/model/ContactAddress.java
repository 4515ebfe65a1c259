package com.app.model;

public class ContactAddress {

    private String bcity = "";
    private String fax = "";
    private String state = "";
    private String street = "";
    private String zip = "";

    /**
     * Leaves every field as an empty string.
     */
    public ContactAddress() {
    }

    /**
     * A field of the business's customer form: its category id, type, label, column and whether it is required ("1").
     */
    public ContactAddress(String bcity, String fax, String state, String street, String zip) {
        // All five arguments are Strings, so swapped arguments still compile. Values, null
        // included, are stored exactly as given.
        this.bcity = bcity;
        this.fax = fax;
        this.state = state;
        this.street = street;
        this.zip = zip;
    }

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
