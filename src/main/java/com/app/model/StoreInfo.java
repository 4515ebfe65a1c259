/*
 * Describes a store location and turns two JSON arrays into its opening hours and its booking
 * types. Each parse method builds a new list and then replaces the stored one. getDayHours returns
 * null until parseDayHours or setDayHours runs, and getBookingTypes returns null until
 * parseBookingTypes runs. How hours are shown follows the shared
 * AppState.Session.appSettings.dateFormat value, which is read once per entry.
 */
package com.app.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import devTools.AppUtils;

/**
 * @class   Store information
 */
public class StoreInfo implements Serializable {

    private String title = "";
    private String capacity = "0";
    private String address = "";
    private String city = "";
    private String postcode = "";
    private String country = "";
    private boolean allDay;
    private boolean enabled;
    /**
     * Both lists start null, unlike the string fields, which default to empty or "0".
     */
    private ArrayList<ConfigSnapshot> dayHours;
    private ArrayList<WidgetSettings> bookingTypes;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public ArrayList<ConfigSnapshot> getDayHours() {
        return dayHours;
    }

    /**
     * Builds one ConfigSnapshot per day and reuses its fields: username holds the start hour,
     * password the end hour, port the day name, host the day number and database the active flag.
     * All five values pass through AppUtils.decodeText. An entry that throws, for example on a
     * missing key or an hour not in HH:mm form, is printed and skipped. A null array throws before
     * any entry is read.
     */
    public void parseDayHours(JSONArray dayHours) {
        ArrayList<ConfigSnapshot> list = new ArrayList<>();
        for (int i=0; i<dayHours.length(); i++) {
            ConfigSnapshot model = new ConfigSnapshot();
            try {
                JSONObject object = (JSONObject) dayHours.get(i);
                String start = AppUtils.decodeText(object.getString("day_start_hour"));
                String end = AppUtils.decodeText(object.getString("day_end_hour"));
                // The same value "1" that makes ApiResponse.getHistory show month-first dates
                // selects the 12-hour clock here. Any other value keeps the decoded hours
                // unchanged.
                if (AppState.Session.appSettings.dateFormat.equals("1")) {
                    // Format AM/PM hours
                    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                    // Parses the 24-hour text and rewrites it with the English AM/PM pattern, so
                    // "14:30" becomes "02:30 PM" and "09:05" becomes "09:05 AM".
                    SimpleDateFormat tempFormat = new SimpleDateFormat("HH:mm");
                    Date date = tempFormat.parse(start);
                    start = dateFormat.format(date);
                    date = tempFormat.parse(end);
                    end = dateFormat.format(date);
                }
                model.setUsername(start);
                model.setPassword(end);
                model.setPort(AppUtils.decodeText(object.getString("day_name")));
                model.setHost(AppUtils.decodeText(object.getString("day_no")));
                model.setDatabase(AppUtils.decodeText(object.getString("day_is_active")));
                list.add(model);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.dayHours = list;
    }

    public void setDayHours(ArrayList<ConfigSnapshot> dayHours) {
        this.dayHours = dayHours;
    }

    public ArrayList<WidgetSettings> getBookingTypes() {
        return bookingTypes;
    }

    /**
     * Maps each booking type onto a WidgetSettings and reuses its fields: position holds bmt_id,
     * greeting the description, delay the size, workingHours the duration, bubbleOffset the
     * capacity and themeColor the colour. enabled and playSound are true only when their source
     * value equals "1". The getInt keys must hold numbers, or that entry throws.
     */
    public void parseBookingTypes(JSONArray bookingTypes) {
        ArrayList<WidgetSettings> list = new ArrayList<>();
        for (int i=0; i<bookingTypes.length(); i++) {
            WidgetSettings model = new WidgetSettings();
            try {
                JSONObject object = (JSONObject) bookingTypes.get(i);
                model.setPosition(object.getInt("bmt_id"));
                model.setTitle(AppUtils.decodeText(object.getString("bmt_name")));
                model.setGreeting(AppUtils.decodeText(object.getString("bmt_desc")));
                model.setDelay(object.getInt("bmt_size"));
                model.setWorkingHours(AppUtils.decodeText(object.getString("bmt_duration")));
                model.setEnabled(object.getString("bmt_mobile_active").equals("1"));
                model.setBubbleOffset(object.getInt("bmt_capacity"));
                model.setThemeColor(AppUtils.decodeText(object.getString("bmt_color")));
                model.setPlaySound(AppUtils.decodeText(object.getString("active")).equals("1"));
                list.add(model);
            } catch ( JSONException ex) {
                ex.printStackTrace();
            }
        }
        this.bookingTypes = list;
    }
}
