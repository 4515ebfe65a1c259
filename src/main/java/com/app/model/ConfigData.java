package com.app.model;

public class ConfigData {

    private String category = "";
    private String code = "";
    private String description = "";
    private String footer = "";
    private String imageUrl = "";
    private String jsonItems = "";
    private String label = "";
    private String link = "";
    private String module = "";
    private String region = "";
    private String status = "";
    private String tag = "";
    private String time = "";
    private String type = "";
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

    public String getJsonItems() {
        return jsonItems;
    }

    public String getLabel() {
        return label;
    }

    public String getLink() {
        return link;
    }

    public String getModule() {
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
}
