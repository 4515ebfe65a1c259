/*
 * Carries a merchant's contact, address and display data as strings, all defaulting to empty. Two
 * shared static comparators sort merchant lists by title or by name, and both sort in descending
 * order. The class is Serializable, so every field travels with the object.
 */
package com.app.model;

import java.io.Serializable;
import java.util.Comparator;

/**
 *  Merchant object
 *
 */
public class Merchant implements Serializable {


    /**
     * Compares b's upper-cased title against a's, using the default locale, so sorting is
     * descending and ignores case. For example, "apple" and "Banana" sort as Banana first.
     * compareByTitle is only reachable through compare. The comparator keeps no state, so the one
     * static instance serves every sort.
     */
    public static Comparator<Merchant> sortByTitle = new Comparator<Merchant>() {
        public int compare(Merchant a, Merchant b) {
            return compareByTitle(a, b);
        }
        public int compareByTitle(Merchant a, Merchant b) {
            String title = a.getTitle().toUpperCase();
            return b.getTitle().toUpperCase().compareTo(title);
        }
    };
    /**
     * Also descending, but case-sensitive. "alpha" sorts ahead of "Beta" because 'a' has a higher
     * char value than 'B', whereas sortByTitle would put Beta first.
     */
    public static Comparator<Merchant> sortByName = new Comparator<Merchant>() {
        public int compare(Merchant a, Merchant b) {
            return compareByName(a, b);
        }
        public int compareByName(Merchant a, Merchant b) {
            String name = a.getName();
            return b.getName().compareTo(name);
        }
    };

    /**
     * Empty defaults let the comparators and getters run without null checks, unless a setter is
     * handed null.
     */
    private String code = "";
    private String description = "";
    private String email = "";
    private String phone = "";
    private String fax = "";
    private String website= "";

    private String address = "";
    private String postcode = "";
    private String state = "";
    private String country = "";
    private String region = "";
    private String district = "";
    private String street = "";
    private String building = "";

    private boolean active;
    private boolean visible;

    private String label="";
    private String notes="";

    private String town="";
    private String name = "";
    private String title = "";
    private String zone="";
    private String regionCode="";

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
