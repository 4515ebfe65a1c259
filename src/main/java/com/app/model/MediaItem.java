/*
 * Serializable description of one media entry: its type, its media and thumbnail URLs, and a value
 * id and value label, all strings set and read through accessors.
 */
package com.app.model;

import java.io.Serializable;

public class MediaItem implements Serializable {

    /**
     * All five fields start as "", so a media or thumbnail URL that was never set reads as an
     * empty string, not null, until a setter stores null.
     */
    private String mediaType = "";
    private String mediaUrl = "";
    private String thumbnailUrl = "";
    private String valueId = "";
    private String valueLabel = "";

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getValueId() {
        return valueId;
    }

    public void setValueId(String valueId) {
        this.valueId = valueId;
    }

    public String getValueLabel() {
        return valueLabel;
    }

    public void setValueLabel(String valueLabel) {
        this.valueLabel = valueLabel;
    }
}
