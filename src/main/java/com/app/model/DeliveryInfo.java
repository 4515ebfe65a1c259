/*
 * Mutable record of a tracking number, recipient name, estimated days and package count, each with
 * a getter and setter.
 */
package com.app.model;

/**
 * @class   Points shop item
 *
 */
public class DeliveryInfo {

    private String trackingNumber = "";
    private String recipientName = "";
    /**
     * Both counts are plain ints with no bounds check, so zero or negative values are stored as
     * given; both default to 0.
     */
    private int estimatedDays;
    private int packageCount;

    public String getTrackingNumber() {
        return trackingNumber;
    }

    public void setTrackingNumber(String trackingNumber) {
        this.trackingNumber = trackingNumber;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public int getEstimatedDays() {
        return estimatedDays;
    }

    public void setEstimatedDays(int estimatedDays) {
        this.estimatedDays = estimatedDays;
    }

    public int getPackageCount() {
        return packageCount;
    }

    public void setPackageCount(int packageCount) {
        this.packageCount = packageCount;
    }
}
