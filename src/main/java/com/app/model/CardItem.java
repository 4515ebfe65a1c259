package com.app.model;

public class CardItem {

    private String code = "";
    private String color = "";
    private String imageUrl = "";
    private String label = "";
    private String link = "";
    private String summary = "";

    public String getCode() {
        return code;
    }

    public String getColor() {
        return color;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLabel() {
        return label;
    }

    public String getLink() {
        return link;
    }

    public String getSummary() {
        return summary;
    }
}
