/*
 * Holds one offer or voucher as plain values, set and read through accessors with no logic between
 * them. ApiResponse.getBenefits gets its Voucher objects from ScheduleApi.parseMeeting, so what
 * each field holds depends on that parser. Unlike LoyaltyCard, it does not implement Serializable.
 */
package com.app.model;

/**
 * @class   Voucher object
 *
 */
public class Voucher {


    // Meta data
    private String offerId;
    /**
     * Only offerTitle, offerDescription, value, minSpend and maxUses start empty. The other
     * strings and discount start null, so their getters can return null until set.
     */
    private String offerTitle= "";
    private String offerDescription= "";

    // Validity
    private String startDate;
    private String endDate;

    // Conditions
    private String terms;
    private String code;
    private String barcode;
    private String imageUrl;

    // Misc
    private String category;
    private String status;

    // Offer prices
    private Float discount;
    private String value="";
    /**
     * minSpend and maxUses are kept as text, so callers parse any limit or amount.
     */
    private String minSpend = "";
    private String maxUses = "";

    public Voucher() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * discount is a boxed Float, so null means unset, and unboxing that null into a float throws
     * NullPointerException.
     */
    public Float getDiscount() {
        return discount;
    }

    public void setDiscount(Float discount) {
        this.discount = discount;
    }

    public void setOfferDescription(String offerDescription) {
        this.offerDescription= offerDescription;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMinSpend() {
        return minSpend;
    }

    public void setMinSpend(String minSpend) {
        this.minSpend = minSpend;
    }

    public String getMaxUses() {
        return maxUses;
    }

    public void setMaxUses(String maxUses) {
        this.maxUses = maxUses;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setOfferTitle(String offerTitle) {
        this.offerTitle = offerTitle;
    }

    public String getTerms() {
        return terms;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getCategory() {
        return category;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
