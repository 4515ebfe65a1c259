/*
 * Container for a dashboard's five lists and a group id. Each list starts empty and has no setter,
 * so callers fill it by adding to the list its getter returns.
 */
package com.app.model;

import java.util.ArrayList;

public class DashboardData {

    private ArrayList<OptionInfo> benchmarks = new ArrayList<>();
    private ArrayList<StoreInfo> businesses = new ArrayList<>();
    private ArrayList<ConfigData> engagements = new ArrayList<>();
    /**
     * Functions and modules both hold MediaItem entries but are separate lists.
     */
    private ArrayList<MediaItem> functions = new ArrayList<>();
    private ArrayList<MediaItem> modules = new ArrayList<>();
    private int groupId;

    public ArrayList<OptionInfo> getBenchmarks() {
        return benchmarks;
    }

    public ArrayList<StoreInfo> getBusinesses() {
        return businesses;
    }

    public ArrayList<ConfigData> getEngagements() {
        return engagements;
    }

    public ArrayList<MediaItem> getFunctions() {
        return functions;
    }

    public ArrayList<MediaItem> getModules() {
        return modules;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
