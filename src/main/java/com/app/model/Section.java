/*
 * Groups values under one section: an id, a kind, a title, and a list of StyleSettings items.
 * parseItems appends one item per readable JSON entry, and clearItems starts a fresh list, so
 * calling clearItems first keeps a re-parse from doubling the items.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @class   Product attribute with its values
 *
 */
public class Section implements Serializable {

    private int sectionId;
    private String kind = "";
    private String title = "";
    private ArrayList<StyleSettings> items = new ArrayList<>();

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<StyleSettings> getItems() {
        return items;
    }

    public void clearItems() {
        // Assigns a new list rather than emptying the old one, so a list obtained earlier from
        // getItems keeps its entries.
        items = new ArrayList<>();
    }

    /**
     * One value per entry: its id, colour and name. An entry that fails is left out.
     */
    public void parseItems(JSONArray values) {
        for (int i = 0; i < values.length(); i++) {
            try {
                JSONObject object = values.getJSONObject(i);
                StyleSettings model = new StyleSettings();
                // property_id goes through setAlpha; a missing key or wrong type throws into the
                // catch before add, so no half-filled item is kept.
                model.setAlpha(object.getInt("property_id"));
                model.setBackgroundColor(object.getString("property_color"));
                model.setName(object.getString("property_name"));
                items.add(model);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
