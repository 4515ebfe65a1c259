/*
 * Mutable, non-serializable holder for a points-and-level display: a name, colours, a balance, a
 * disclaimer, the current and next level, several point counters and a JSON array of details. Each
 * member is a plain field with a getter and a setter, and no field is computed from another.
 */
package com.app.model;

import org.json.JSONArray;

public class WidgetStyle {

    /**
     * balance is text, kept apart from the int point counters; nothing here converts between them.
     */
    private String balance = "";
    private String color = "";
    /**
     * Defaults to an empty org.json array, so getDetails().length() is 0 on a fresh instance;
     * setDetails keeps the caller's array itself, so later puts on it show here.
     */
    private JSONArray details = new JSONArray();
    private String disclaimer = "";
    private String levelName = "";
    private String name = "";
    /**
     * nextLevel and nextLevelName are independent strings; setting one leaves the other unchanged.
     */
    private String nextLevel = "";
    private String nextLevelName = "";
    private int nextPoints;
    private int points;
    /**
     * Stored, not derived: with points 120 and nextPoints 200 this field stays 0 until
     * setPointsToNextLevel(80) is called, so callers must keep the three values consistent.
     */
    private int pointsToNextLevel;
    private String textColor = "";
    private int totalPoints;

    public String getBalance() {
        return balance;
    }

    public String getColor() {
        return color;
    }

    public JSONArray getDetails() {
        return details;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public String getLevelName() {
        return levelName;
    }

    public String getName() {
        return name;
    }

    public String getNextLevel() {
        return nextLevel;
    }

    public String getNextLevelName() {
        return nextLevelName;
    }

    public int getNextPoints() {
        return nextPoints;
    }

    public int getPoints() {
        return points;
    }

    public int getPointsToNextLevel() {
        return pointsToNextLevel;
    }

    public String getTextColor() {
        return textColor;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDetails(JSONArray details) {
        this.details = details;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNextLevel(String nextLevel) {
        this.nextLevel = nextLevel;
    }

    public void setNextLevelName(String nextLevelName) {
        this.nextLevelName = nextLevelName;
    }

    public void setNextPoints(int nextPoints) {
        this.nextPoints = nextPoints;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setPointsToNextLevel(int pointsToNextLevel) {
        this.pointsToNextLevel = pointsToNextLevel;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }
}
