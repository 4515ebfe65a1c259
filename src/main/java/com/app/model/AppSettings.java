/*
 * Serializable bean holding one business's settings: ids, names, contact numbers, colours, menu
 * entries, display texts and the business's list of modules, all read and written through simple
 * accessors. Every String field starts as an empty string, except membershipDiscount, which starts
 * as "0"; ints and booleans start at the Java defaults. An unset value therefore reads back as
 * empty text rather than null. AppState.load builds a fresh instance that holds only the business
 * id and short name, and publishes it as AppState.Session.appSettings. findModule searches this
 * instance's own modules list by key.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable lets an instance be written out whole. Each field must stay serializable for that
 * to work, so a non-empty modules list can only be written if Module is serializable as well.
 */
public class AppSettings implements Serializable {

    /**
     * Public, and it has no accessor pair here, so callers read and write it directly.
     */
    public String dateFormat = "";
    private String androidVersion = "";
    private String authToken = "";
    private String backgroundColor = "";
    private String baseUrl = "";
    private String bizCode = "";
    private String bizId = "";
    private String bizName = "";
    private String cacheFolder = "";
    private String customerPhone = "";
    private String email = "";
    private String folderName = "";
    private String iconName = "";
    private String imageFolder = "";
    private String imageName = "";
    private String language = "";
    private String lightColor = "";
    private String logoName = "";
    /**
     * Held as text like the other strings, but its default is "0" rather than empty.
     */
    private String membershipDiscount = "0";
    private String menuIcon = "";
    private String menuLink = "";
    private String menuTitle = "";
    private String phone = "";
    /**
     * Defaults to 0 until setPosition is called.
     */
    private int position;
    private String primaryColor = "";
    private String smsNumber = "";
    private String textColor = "";
    private String userId = "";
    private boolean enabled;
    private String apiBase = "";
    private String apiKey = "";
    private String appSubtitle = "";
    private String appTitle = "";
    private int displayMode;
    private boolean loggedIn;
    private int padding;
    private String syncDate = "";
    private boolean syncEnabled;
    private String value = "";
    private String version = "";
    private String accentText = "";
    private String backgroundImage = "";
    private String footerLink = "";
    private String footerText = "";
    private String headerSubtitle = "";
    private String headerTitle = "";
    private String menuSubtitle = "";
    private String menuTitleAlt = "";
    private String message = "";
    private String shareText = "";
    private String splashImage = "";
    private String viewType = "";
    private String accountId = "";
    private String bizNumMod = "";
    private String defaultCssClass = "";
    private String defaultNotes = "";
    private String folderId = "";
    /**
     * Starts as an empty list, not null, so findModule can loop over it without a null check on a
     * fresh instance.
     */
    private ArrayList<Module> modules = new ArrayList<>();
    private String planId = "";
    private boolean editable;
    private String structure = "";

    public String getAndroidVersion() {
        return androidVersion;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Setters store whatever they are given. Passing null replaces the empty-string default, and
     * the getter then returns null.
     */
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getBizCode() {
        return bizCode;
    }

    public String getBizId() {
        return bizId;
    }

    public String getBizName() {
        return bizName;
    }

    public String getCacheFolder() {
        return cacheFolder;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getImageFolder() {
        return imageFolder;
    }

    public String getImageName() {
        return imageName;
    }

    public String getLanguage() {
        return language;
    }

    public String getLightColor() {
        return lightColor;
    }

    public void setLightColor(String lightColor) {
        this.lightColor = lightColor;
    }

    public String getLogoName() {
        return logoName;
    }

    public void setLogoName(String logoName) {
        this.logoName = logoName;
    }

    public String getMembershipDiscount() {
        return membershipDiscount;
    }

    /**
     * The discount stays a String. Any number format the caller passes is kept as is.
     */
    public void setMembershipDiscount(String membershipDiscount) {
        this.membershipDiscount = membershipDiscount;
    }

    public String getMenuIcon() {
        return menuIcon;
    }

    public String getMenuLink() {
        return menuLink;
    }

    public String getMenuTitle() {
        return menuTitle;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public void setSmsNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The fields from apiBase down to value have setters here but no getters in this class.
     */
    public void setApiBase(String apiBase) {
        this.apiBase = apiBase;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAppSubtitle(String appSubtitle) {
        this.appSubtitle = appSubtitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setSyncDate(String syncDate) {
        this.syncDate = syncDate;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getVersion() {
        return version;
    }

    public void setAccentText(String accentText) {
        this.accentText = accentText;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public void setFooterLink(String footerLink) {
        this.footerLink = footerLink;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public void setHeaderSubtitle(String headerSubtitle) {
        this.headerSubtitle = headerSubtitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public void setMenuIcon(String menuIcon) {
        this.menuIcon = menuIcon;
    }

    public void setMenuLink(String menuLink) {
        this.menuLink = menuLink;
    }

    public void setMenuSubtitle(String menuSubtitle) {
        this.menuSubtitle = menuSubtitle;
    }

    public void setMenuTitle(String menuTitle) {
        this.menuTitle = menuTitle;
    }

    public void setMenuTitleAlt(String menuTitleAlt) {
        this.menuTitleAlt = menuTitleAlt;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public void setSplashImage(String splashImage) {
        this.splashImage = splashImage;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAppSubtitle() {
        return appSubtitle;
    }

    public String getBizNumMod() {
        return bizNumMod;
    }

    public String getDefaultCssClass() {
        return defaultCssClass;
    }

    public String getDefaultNotes() {
        return defaultNotes;
    }

    public String getFolderId() {
        return folderId;
    }

    /**
     * Returns the live list rather than a copy, so adding or removing modules through it changes
     * this object and what findModule sees.
     */
    public ArrayList<Module> getModules() {
        return modules;
    }

    public String getPlanId() {
        return planId;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Keeps the caller's list reference. Later changes the caller makes to that list show up here,
     * and a null list makes findModule throw NullPointerException.
     */
    public void setModules(ArrayList<Module> modules) {
        this.modules = modules;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHeaderSubtitle() {
        return headerSubtitle;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    /**
     * The app's module with this key, or null.
     */
    public Module findModule(String key) {
        // Linear scan in list order, so with duplicate keys the first match wins. For example,
        // with keys "news" and "shop", findModule("shop") returns the second module. A null key
        // never matches, because equals(null) is false.
        for (Module module : modules) {
            if (module.getKey().equals(key)) return module;
        }
        // Reached when the list is empty or no key matched.
        return null;
    }
}
