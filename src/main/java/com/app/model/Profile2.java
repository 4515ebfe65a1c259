/*
 * Holds one entry's data: business, module, row, level and entry ids, title, label, image, prices,
 * currency, review score, shipping and external-action flags, and an external id, type and action
 * title. Each value is set and read through its own accessor with no checks or conversions.
 */
package com.app.model;

public class Profile2 {

    /**
     * Every int id starts at 0, so an entry whose ids were never set reports 0 for business,
     * module, row, level and id alike.
     */
    private int bizId;
    private String currency = "";
    private String externalActionTitle = "";
    private String externalId = "";
    private String externalType = "";
    /**
     * An int rather than a boolean, so whatever number is stored comes back unchanged; the getter
     * does not reduce it to 0 or 1.
     */
    private int hasExtAction;
    private int id;
    private String image = "";
    private String label = "";
    private int modId;
    /**
     * Same int form as hasExtAction, and 0 until set.
     */
    private int needsShipping;
    /**
     * Prices stay text, so "19.99" keeps its exact digits, and the currency is held apart in its
     * own field.
     */
    private String originalPrice = "";
    private String price = "";
    /**
     * Also text, so a score such as "4.5" is never rounded here.
     */
    private String reviewScore = "";
    private int rowId;
    private String title = "";
    /**
     * Boxed Integer, so it is null until setAllowReviews runs and can be set back to null;
     * unboxing it to int while null would throw NullPointerException.
     */
    private Integer allowReviews;
    private int levelId;

    public int getBizId() {
        return bizId;
    }

    public void setBizId(int bizId) {
        this.bizId = bizId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getExternalActionTitle() {
        return externalActionTitle;
    }

    public void setExternalActionTitle(String externalActionTitle) {
        this.externalActionTitle = externalActionTitle;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getExternalType() {
        return externalType;
    }

    public void setExternalType(String externalType) {
        this.externalType = externalType;
    }

    public int getHasExtAction() {
        return hasExtAction;
    }

    public void setHasExtAction(int hasExtAction) {
        this.hasExtAction = hasExtAction;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getModId() {
        return modId;
    }

    public void setModId(int modId) {
        this.modId = modId;
    }

    public int getNeedsShipping() {
        return needsShipping;
    }

    public void setNeedsShipping(int needsShipping) {
        this.needsShipping = needsShipping;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getReviewScore() {
        return reviewScore;
    }

    public void setReviewScore(String reviewScore) {
        this.reviewScore = reviewScore;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAllowReviews(Integer allowReviews) {
        this.allowReviews = allowReviews;
    }

    public int getLevelId() {
        return levelId;
    }

    public void setLevelId(int levelId) {
        this.levelId = levelId;
    }
}
