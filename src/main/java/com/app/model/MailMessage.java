/*
 * Carries three strings, a business number, a level number and a view type, each read and replaced
 * through accessors.
 */
package com.app.model;

/**
 * @class   Level and view of a module
 *
 */
public class MailMessage {

    /**
     * Starts as "0" rather than "", so an unset business number reads as zero.
     */
    private String bizNum = "0";
    private String levelNo = "";
    private String viewType = "";

    public String getBizNum() {
        return bizNum;
    }

    public void setBizNum(String bizNum) {
        this.bizNum = bizNum;
    }

    public String getLevelNo() {
        return levelNo;
    }

    public void setLevelNo(String levelNo) {
        this.levelNo = levelNo;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
