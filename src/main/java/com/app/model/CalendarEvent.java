/*
 * Serializable record of one calendar event, covering its identity, title and type, date and time,
 * venue and postal address, phone, image, link and notes. All sixteen fields are strings that
 * start empty, so a new event holds no nulls until a setter is given one. Each setter overwrites
 * one field and touches no other.
 */
package com.app.model;

import java.io.Serializable;

public class CalendarEvent implements Serializable {

    private String address = "";
    private String city = "";
    private String country = "";
    /**
     * Date and time are held apart, eventDate here and eventTime further down, both as unparsed
     * strings, so combining them into one moment is left to the caller.
     */
    private String eventDate = "";
    /**
     * The id is kept as a string with no uniqueness or format check, so two events may carry the
     * same id.
     */
    private String eventId = "";
    private String eventTitle = "";
    private String eventType = "";
    private String imageUrl = "";
    /**
     * Location is a free string beside the postal parts (address, city, state, zip code, country);
     * setting it does not change them, and setting them does not change it.
     */
    private String location = "";
    private String notes = "";
    private String state = "";
    private String url = "";
    private String venue = "";
    private String eventTime = "";
    private String phone = "";
    private String zipCode = "";

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
