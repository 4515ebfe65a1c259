/*
 * Holds one image entry for display: its alt text, caption, image, link, tag, title and URL as
 * strings plus an integer sort order, each read and written through plain accessors with no
 * checks.
 */
package com.app.model;

public class ImageItem {

    /**
     * Each String field starts as "", so a getter returns "" rather than null until a setter
     * stores null.
     */
    private String alt = "";
    private String caption = "";
    private String image = "";
    private String link = "";
    /**
     * Defaults to 0, so items never given an order all share 0.
     */
    private int sortOrder;
    private String tag = "";
    private String title = "";
    private String url = "";

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
