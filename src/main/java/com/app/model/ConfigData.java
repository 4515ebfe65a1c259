/*
 * Mutable configuration entry combining a set of text attributes, a nested ContentBlock, a list of
 * raw JSON objects and two boolean flags. Strings start empty, the flags false and the module as a
 * new empty ContentBlock, so getModule returns a non-null block unless setModule stores null. No
 * setter replaces the JSON list, so callers change it through the reference getJsonItems returns,
 * and such edits change this entry.
 */
package com.app.model;

import org.json.JSONObject;

import java.util.ArrayList;

public class ConfigData {

    private String category = "";
    private String code = "";
    private String description = "";
    private String footer = "";
    private String imageUrl = "";
    /**
     * Holds org.json JSONObject values as they were parsed, with no typed wrapper, so readers pull
     * keys from them directly.
     */
    private ArrayList<JSONObject> jsonItems = new ArrayList<>();
    private String label = "";
    private String link = "";
    /**
     * Each entry gets its own fresh ContentBlock, so two entries share a block only when setModule
     * hands both the same object.
     */
    private ContentBlock module = new ContentBlock();
    private String region = "";
    private String status = "";
    private String tag = "";
    private String time = "";
    private String type = "";
    /**
     * Both flags default to false, so isEnabled and isVisible return false for an entry built
     * without calling setEnabled and setVisible.
     */
    private boolean enabled;
    private boolean visible;

    public String getCategory() {
        return category;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getFooter() {
        return footer;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ArrayList<JSONObject> getJsonItems() {
        return jsonItems;
    }

    public String getLabel() {
        return label;
    }

    public String getLink() {
        return link;
    }

    public ContentBlock getModule() {
        return module;
    }

    public String getRegion() {
        return region;
    }

    public String getStatus() {
        return status;
    }

    public String getTag() {
        return tag;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setModule(ContentBlock module) {
        this.module = module;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }
}
