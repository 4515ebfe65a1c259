/*
 * Plain mutable holder for one booking: text fields start as empty strings, the order number at 0
 * and the active flag at false, and each is changed only through its own setter.
 */
package com.app.model;

public class Booking {

    private String description = "";
    /**
     * End and start dates are raw strings, so no parsing or ordering check happens here and an end
     * date before the start date is stored exactly as given.
     */
    private String endDate = "";
    private int orderNumber;
    private String reason = "";
    private String startDate = "";
    private String title = "";
    private boolean active;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
