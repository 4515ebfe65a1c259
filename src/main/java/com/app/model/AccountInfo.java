/*
 * Plain holder for one account's address, city and subscription flag. Address and city start as
 * empty strings and subscribed starts false until a setter changes them.
 */
package com.app.model;

public class AccountInfo {

    private String address = "";
    private String city = "";
    private boolean subscribed;

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
