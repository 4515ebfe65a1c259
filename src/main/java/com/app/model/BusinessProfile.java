/*
 * Mutable profile of a business, holding contact details, location, social links and review data
 * that a parser builds up by calling the setters and parse methods. Every string field starts
 * empty rather than null and the three lists start empty, while the latest review starts as null.
 * Latitude and longitude stay strings, with no numeric check. The four parse methods each replace
 * their field wholesale with a fresh list or review built from a JSON array, so calling one again
 * discards the earlier result instead of adding to it.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

public class BusinessProfile implements Serializable {

    private String address = "";
    private String category = "";
    private String country = "";
    private String description = "";
    private String email = "";
    private String imageUrl = "";
    private String latitude = "";
    private String logoUrl = "";
    private String longitude = "";
    private String name = "";
    private String phone = "";
    private String smsNumber = "";
    private String state = "";
    private String website = "";
    private String zipCode = "";
    private String city = "";
    private String fax = "";
    private String instagram = "";
    private String linkedin = "";
    private String pinterest = "";
    private String reservationUrl = "";
    private String snapchat = "";
    private String tiktok = "";
    /**
     * Filled by parseFeatures with one string per array element, in array order.
     */
    private ArrayList<String> features = new ArrayList<>();
    /**
     * Kept as the strings read with getString, not as numbers, so callers convert each count
     * themselves.
     */
    private ArrayList<String> ratingCounts = new ArrayList<>();
    private ArrayList<Review> reviews = new ArrayList<>();
    /**
     * Null until parseLatestReview gets at least one review, and set back to null when a later
     * call receives an empty array.
     */
    private Review latestReview;
    private String youtube = "";

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCountry() {
        return country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public void setSmsNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getInstagram() {
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public void setLinkedin(String linkedin) {
        this.linkedin = linkedin;
    }

    public void setPinterest(String pinterest) {
        this.pinterest = pinterest;
    }

    public void setReservationUrl(String reservationUrl) {
        this.reservationUrl = reservationUrl;
    }

    public String getSnapchat() {
        return snapchat;
    }

    public void setSnapchat(String snapchat) {
        this.snapchat = snapchat;
    }

    public void setTiktok(String tiktok) {
        this.tiktok = tiktok;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * A fresh list replaces the old one before the loop runs, so an empty array leaves features
     * empty, and if getString fails partway the exception leaves through the throws clause with
     * the partly filled new list already in place.
     */
    public void parseFeatures(JSONArray array) throws Exception {
        features = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            features.add(array.getString(i));
        }
    }

    /**
     * One count per star, in the order the server sends them.
     */
    public void parseRatingCounts(JSONArray array) throws Exception {
        // As with features, the old counts are dropped first; for example an array of five entries
        // yields five strings at indexes 0 to 4.
        ratingCounts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ratingCounts.add(array.getString(i));
        }
    }

    public void parseReviews(JSONArray array) {
        // Parsing is left to ResponseParser.parseRatings, and the list it returns replaces the
        // previous reviews outright.
        reviews = com.biz.ResponseParser.parseRatings(array);
    }

    /**
     * The customer's own review, the first of the array; none when the array is empty.
     */
    public void parseLatestReview(JSONArray array) {
        // The whole array goes through parseRatings and index 0 of the result is kept, so an array
        // of three reviews stores the first and drops the other two.
        ArrayList<Review> list = com.biz.ResponseParser.parseRatings(array);
        latestReview = list.isEmpty() ? null : list.get(0);
    }
}
