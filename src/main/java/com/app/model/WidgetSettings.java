/*
 * Serializable settings for a widget: greeting and title texts, a position, sound and avatar
 * flags, offset and delay numbers, an enabled flag, a list of StoreInfo operators, a theme colour
 * and working hours. Values flow in through setters and out through getters with no checks.
 * bubbleOffset, delay, enabled, operators and themeColor have setters but no getters in this
 * class.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class WidgetSettings implements Serializable {

    private String greeting = "";
    /**
     * position, bubbleOffset and delay start at 0 and accept any int, negatives included.
     */
    private int position;
    private String title = "";
    private boolean playSound;
    private boolean showAvatar;
    private int bubbleOffset;
    private int delay;
    private boolean enabled;
    /**
     * Starts empty; setOperators swaps in the caller's list by reference, and serializing an
     * instance also writes each StoreInfo, which must itself be serializable.
     */
    private ArrayList<StoreInfo> operators = new ArrayList<>();
    private String themeColor = "";
    private String workingHours = "";

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isPlaySound() {
        return playSound;
    }

    public boolean isShowAvatar() {
        return showAvatar;
    }

    public void setShowAvatar(boolean showAvatar) {
        this.showAvatar = showAvatar;
    }

    public void setBubbleOffset(int bubbleOffset) {
        this.bubbleOffset = bubbleOffset;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOperators(ArrayList<StoreInfo> operators) {
        this.operators = operators;
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public void setWorkingHours(String workingHours) {
        this.workingHours = workingHours;
    }

    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

    public String getWorkingHours() {
        return workingHours;
    }
}
