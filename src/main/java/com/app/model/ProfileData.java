/*
 * Holds one row of business data in a wide, loosely typed form: contact and social fields, address
 * parts, paging and count values, scores, integer fields named x1 to x3 and y1 to y2, display
 * fields and price, currency and shipping fields, plus an optional JSON object of extra values.
 * Module.fromRows reads a fixed subset of these fields to build modules and skips rows whose
 * avatar marks them as elements. createDefaultJson gives a row a fresh extraJson with eleven empty
 * entries keyed "1" to "11". Most fields are strings defaulting to "" or ints defaulting to 0,
 * read and written through accessors without checks.
 */
package com.app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ProfileData implements Serializable {

    /**
     * Like every String field here, starts as "", so its getter returns "" until a setter stores
     * another value or null.
     */
    private String address = "";
    /**
     * Read by Module.fromRows as the module's view type.
     */
    private String banner = "";
    private String bio = "";
    private String categoryName = "";
    private String city = "";
    private String country = "";
    private String defaultValue = "";
    private String deviceId = "";
    /**
     * Read by Module.fromRows as the module's icon path, not as a mail address.
     */
    private String email = "";
    /**
     * Has no initializer, so it is null until setExtraJson or createDefaultJson stores an object;
     * getExtraJson can return null.
     */
    private JSONObject extraJson;
    private String facebook = "";
    /**
     * Read by Module.fromRows as the module's row id, so a level left at 0 gives row id 0.
     */
    private int level;
    private String mobile = "";
    private int modId;
    private String name = "";
    private String nickname = "";
    private int pageCount;
    private int pageCountAlt;
    private int pageIndex;
    /**
     * Read by Module.fromRows as the module's name.
     */
    private String phone = "";
    private String rawSecond = "";
    private int rowCount;
    private int scoreA;
    private int scoreB;
    private int scoreC;
    /**
     * Stored as given; Module.fromRows does not copy it and numbers modules by the order it keeps
     * them instead.
     */
    private int sortIndex;
    private String sortLabel = "";
    private int startIndex;
    private String status = "";
    private int totalCount;
    private String twitter = "";
    private String website = "";
    private int weight;
    /**
     * Read by Module.fromRows as the level number and turned into text, so x2 of 3 gives "3".
     */
    private int x2;
    /**
     * Read by Module.fromRows as the module key in decimal text; left at 0, it gives the key "0".
     */
    private int y1;
    private int y2;
    /**
     * Unlike y1 and y2 this one is a String, starting as "".
     */
    private String y3 = "";
    private String zip = "";
    private boolean hasAlerts;
    private boolean selected;
    private boolean active;
    /**
     * Module.fromRows skips any row whose avatar equals "element" exactly; the default "" keeps
     * the row, while null would make that comparison throw.
     */
    private String avatar = "";
    private int columnCount;
    private int externalItem;
    private int extraIndex;
    private String imageUrl = "";
    private int offset;
    private int parentId;
    private String pinterest = "";
    private int position;
    private String rawFourth = "";
    private String rawThird = "";
    private String section = "";
    private String type = "";
    private int x1;
    private int x3;
    private String youtube = "";
    private String currency = "";
    private String externalTypeTitle = "";
    /**
     * hasExtAction and needsShipping are ints, stored as given with no reduction to 0 or 1.
     */
    private int hasExtAction;
    private int id;
    private String image = "";
    private int needsShipping;
    /**
     * Prices stay text, so "19.99" keeps its exact digits.
     */
    private String originalPrice = "";
    private String price = "";
    private String reviewScore = "";
    private String subtitle = "";
    private String title = "";

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the stored object itself, so puts on the result change this row's extra values.
     */
    public JSONObject getExtraJson() {
        return extraJson;
    }

    /**
     * Stores the caller's object by reference; later changes to it show through getExtraJson.
     */
    public void setExtraJson(JSONObject extraJson) {
        this.extraJson = extraJson;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getModId() {
        return modId;
    }

    public void setModId(int modId) {
        this.modId = modId;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getPageCountAlt() {
        return pageCountAlt;
    }

    public void setPageCountAlt(int pageCountAlt) {
        this.pageCountAlt = pageCountAlt;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRawSecond() {
        return rawSecond;
    }

    public void setRawSecond(String rawSecond) {
        this.rawSecond = rawSecond;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getScoreA() {
        return scoreA;
    }

    public void setScoreA(int scoreA) {
        this.scoreA = scoreA;
    }

    public int getScoreB() {
        return scoreB;
    }

    public void setScoreB(int scoreB) {
        this.scoreB = scoreB;
    }

    public int getScoreC() {
        return scoreC;
    }

    public void setScoreC(int scoreC) {
        this.scoreC = scoreC;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getSortLabel() {
        return sortLabel;
    }

    public void setSortLabel(String sortLabel) {
        this.sortLabel = sortLabel;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public String getStatus() {
        return status;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getX2() {
        return x2;
    }

    public void setX2(int x2) {
        this.x2 = x2;
    }

    public int getY1() {
        return y1;
    }

    public void setY1(int y1) {
        this.y1 = y1;
    }

    public int getY2() {
        return y2;
    }

    public void setY2(int y2) {
        this.y2 = y2;
    }

    public String getY3() {
        return y3;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public boolean isHasAlerts() {
        return hasAlerts;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Setting "element" here removes the row from the modules Module.fromRows builds.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setExternalItem(int externalItem) {
        this.externalItem = externalItem;
    }

    public void setExtraIndex(int extraIndex) {
        this.extraIndex = extraIndex;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setPinterest(String pinterest) {
        this.pinterest = pinterest;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setRawFourth(String rawFourth) {
        this.rawFourth = rawFourth;
    }

    public void setRawThird(String rawThird) {
        this.rawThird = rawThird;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getX1() {
        return x1;
    }

    public void setX1(int x1) {
        this.x1 = x1;
    }

    public void setX3(int x3) {
        this.x3 = x3;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setExternalTypeTitle(String externalTypeTitle) {
        this.externalTypeTitle = externalTypeTitle;
    }

    public void setHasExtAction(int hasExtAction) {
        this.hasExtAction = hasExtAction;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setNeedsShipping(int needsShipping) {
        this.needsShipping = needsShipping;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setReviewScore(String reviewScore) {
        this.reviewScore = reviewScore;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Empty values for the element's fields, keyed "1" to "11" as the element editor reads them.
     */
    public void createDefaultJson() {
        // A new object each call, so any values stored in an earlier extraJson are dropped, not
        // merged.
        JSONObject json = new JSONObject();
        try {
            // Inclusive bound: i runs 1 to 11, giving eleven keys "1" through "11" as decimal
            // strings, each mapped to "".
            for (int i = 1; i <= 11; i++) {
                json.put(String.valueOf(i), "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after the try block, so extraJson is replaced even when the loop stopped early,
        // holding whatever keys were added before that.
        extraJson = json;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
