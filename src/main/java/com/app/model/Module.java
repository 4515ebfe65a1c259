/*
 * Describes one module of a business: its key, name, icon path, row id, sort index, level number,
 * view type, mobile name, note and enabled flag. fromRows builds the module list from ProfileData
 * rows, reading each module field from a differently named row field and numbering the modules in
 * the order they are kept. hasLevelInfo then tells whether a level number is present.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Module implements Serializable {

    private String iconPath = "";
    private String key = "";
    private String levelNo = "";
    private String moduleName = "";
    private int rowId;
    private int sortIndex;
    private String viewType = "";
    private boolean enabledModule;
    private String mobileName = "";
    private String note = "";

    /**
     * The business's modules from its module rows (the rows of module 0), in their order.
     */
    public static ArrayList<Module> fromRows(ArrayList<ProfileData> rows) {
        ArrayList<Module> modules = new ArrayList<Module>();
        for (ProfileData row : rows) {
            // the home structure's elements come with the modules' rows
            if (row.getAvatar().equals("element")) continue;
            Module module = new Module();
            // y1 becomes the key as decimal text, so y1 of 12 gives "12" and an unset y1 gives
            // "0".
            module.setKey(String.valueOf(row.getY1()));
            module.setModuleName(row.getPhone());
            module.setIconPath(row.getEmail());
            module.setRowId(row.getLevel());
            // Taken before add, so kept modules number 0, 1, 2 with no gaps: rows module, element,
            // module give sort indexes 0 and 1.
            module.setSortIndex(modules.size());
            // String.valueOf of an int is never empty, so every module built here has hasLevelInfo
            // true, even with x2 of 0, which gives "0".
            module.setLevelNo(String.valueOf(row.getX2()));
            module.setViewType(row.getBanner());
            module.setEnabledModule(true);
            modules.add(module);
        }
        return modules;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLevelNo() {
        return levelNo;
    }

    public void setLevelNo(String levelNo) {
        this.levelNo = levelNo;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    /**
     * True for any non-empty level number; a levelNo set to null would throw here.
     */
    public boolean hasLevelInfo() {
        return !levelNo.isEmpty();
    }

    public boolean isEnabledModule() {
        return enabledModule;
    }

    public void setEnabledModule(boolean enabledModule) {
        this.enabledModule = enabledModule;
    }

    public String getMobileName() {
        return mobileName;
    }

    public void setMobileName(String mobileName) {
        this.mobileName = mobileName;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
