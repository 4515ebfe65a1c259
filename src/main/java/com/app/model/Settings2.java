/*
 * Stores a card's stamp and reward counters and program details as strings. rewardCount,
 * currentStamps, stampsRequired and rewardThreshold default to "0", so they parse as numbers
 * before anything is set. The other fields default to empty. Setters store values unchecked, so an
 * empty or non-numeric value set later must be handled wherever it is parsed.
 */
package com.app.model;

import java.io.Serializable;

public class Settings2 implements Serializable {

    /**
     * Only these counters and the two on the later lines start at "0". maxStamps and bonusPoints
     * start empty, so Integer.parseInt on them throws NumberFormatException until they are set.
     */
    private String rewardCount = "0";
    private String currentStamps = "0";
    private String lastUpdate = "";
    private String stampType = "";
    private String programType = "";
    private String rewardType = "";
    /**
     * expiryDate and lastUpdate are kept as opaque text, and no date format is checked here.
     */
    private String expiryDate= "";
    private String maxStamps = "";
    private String cardNumber = "";
    private String stampsRequired = "0";
    private String rewardThreshold = "0";
    private String bonusPoints = "";
    private String status="";

    public String getRewardThreshold() {
        return rewardThreshold;
    }

    public void setRewardThreshold(String rewardThreshold) {
        this.rewardThreshold = rewardThreshold;
    }

    public String getBonusPoints() {
        return bonusPoints;
    }

    public void setBonusPoints(String bonusPoints) {
        this.bonusPoints = bonusPoints;
    }

    public String getStampsRequired() {
        return stampsRequired;
    }

    public void setStampsRequired(String stampsRequired) {
        this.stampsRequired = stampsRequired;
    }

    public String getProgramType() {
        return programType;
    }

    public void setProgramType(String programType) {
        this.programType = programType;
    }

    public String getRewardType() {
        return rewardType;
    }

    public void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getMaxStamps() {
        return maxStamps;
    }

    public void setMaxStamps(String maxStamps) {
        this.maxStamps = maxStamps;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCurrentStamps() {
        return currentStamps;
    }

    public void setCurrentStamps(String currentStamps) {
        this.currentStamps = currentStamps;
    }

    public String getRewardCount() {
        return rewardCount;
    }

    public void setRewardCount(String rewardCount) {
        this.rewardCount = rewardCount;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getStampType() {
        return stampType;
    }

    public void setStampType(String stampType) {
        this.stampType = stampType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }
}
