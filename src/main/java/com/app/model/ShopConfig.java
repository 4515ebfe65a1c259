/*
 * Holds a store's settings as one mutable, serializable bean: texts, address, social and analytics
 * ids, merchant keys, shipping choices and a list of products, each in a private field with plain
 * accessors. Nothing is validated or derived: setters store their argument as given and getters
 * return the stored field. Each string starts as the empty string (sortOrder as "0") and the list
 * starts empty, so a fresh instance returns no nulls until a setter is passed null.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Writing an instance writes every field, including productList and its ProductItem elements,
 * which must themselves be serializable or writing fails with NotSerializableException.
 */
public class ShopConfig implements Serializable {

    /**
     * The "" defaults let callers compare or concatenate values, e.g. getCurrency().isEmpty(),
     * without a null check, as long as no setter has stored null.
     */
    private String analyticsId = "";
    private String contactPhone = "";
    private String couponCode = "";
    private String currency = "";
    private String description = "";
    private String facebookId = "";
    private String footerText = "";
    private String googlePlusId = "";
    private String headerText = "";
    /**
     * keyword and keywords are separate fields; setting one never touches the other.
     */
    private String keyword = "";
    private String keywords = "";
    private String language = "";
    private String logoUrl = "";
    private String merchantKey = "";
    private String merchantSecret = "";
    private String metaDescription = "";
    private String metaTitle = "";
    private String platform = "";
    /**
     * Starts as an empty list owned by this object, so products can be added through
     * getProductList without calling setProductList first.
     */
    private ArrayList<ProductItem> productList = new ArrayList<>();
    private String shippingMethod = "";
    private String shippingTypeId = "";
    private String siteUrl = "";
    /**
     * Held as text with "0" rather than "" as its default, so Integer.parseInt(getSortOrder()) on
     * a fresh instance yields 0 instead of throwing NumberFormatException.
     */
    private String sortOrder = "0";
    private String status = "";
    private String storeAddress = "";
    private String storeCity = "";
    private String storeCountry = "";
    private String storeName = "";
    private String storeState = "";
    private String storeZip = "";
    private String taxId = "";
    private String termsUrl = "";
    private String timeZone = "";
    private String twitterId = "";
    private String versionCode = "";
    private String youtubeId = "";
    /**
     * Only setStoreId writes this field, and this class has no getter that reads it back.
     */
    private String storeId = "";

    public String getAnalyticsId() {
        return analyticsId;
    }

    public void setAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFooterText() {
        return footerText;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public String getGooglePlusId() {
        return googlePlusId;
    }

    public void setGooglePlusId(String googlePlusId) {
        this.googlePlusId = googlePlusId;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getMerchantKey() {
        return merchantKey;
    }

    public void setMerchantKey(String merchantKey) {
        this.merchantKey = merchantKey;
    }

    public String getMerchantSecret() {
        return merchantSecret;
    }

    public void setMerchantSecret(String merchantSecret) {
        this.merchantSecret = merchantSecret;
    }

    public String getMetaDescription() {
        return metaDescription;
    }

    public void setMetaDescription(String metaDescription) {
        this.metaDescription = metaDescription;
    }

    public String getMetaTitle() {
        return metaTitle;
    }

    public void setMetaTitle(String metaTitle) {
        this.metaTitle = metaTitle;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Returns the live list, not a copy: sorting or clearing it changes the list this config holds
     * and serializes.
     */
    public ArrayList<ProductItem> getProductList() {
        return productList;
    }

    /**
     * Keeps the caller's list by reference, so later changes the caller makes show up here;
     * passing null makes getProductList return null.
     */
    public void setProductList(ArrayList<ProductItem> productList) {
        this.productList = productList;
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    public void setShippingMethod(String shippingMethod) {
        this.shippingMethod = shippingMethod;
    }

    public String getShippingTypeId() {
        return shippingTypeId;
    }

    public void setShippingTypeId(String shippingTypeId) {
        this.shippingTypeId = shippingTypeId;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    /**
     * No trimming or checking: setSiteUrl(" x ") keeps the spaces, and any text is accepted as a
     * url.
     */
    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * Any string is accepted, including non-numeric ones, which would make a later numeric parse
     * of sortOrder fail.
     */
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public void setStoreAddress(String storeAddress) {
        this.storeAddress = storeAddress;
    }

    public String getStoreCity() {
        return storeCity;
    }

    public void setStoreCity(String storeCity) {
        this.storeCity = storeCity;
    }

    public String getStoreCountry() {
        return storeCountry;
    }

    public void setStoreCountry(String storeCountry) {
        this.storeCountry = storeCountry;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreState() {
        return storeState;
    }

    public void setStoreState(String storeState) {
        this.storeState = storeState;
    }

    public String getStoreZip() {
        return storeZip;
    }

    public void setStoreZip(String storeZip) {
        this.storeZip = storeZip;
    }

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public void setTermsUrl(String termsUrl) {
        this.termsUrl = termsUrl;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public void setTwitterId(String twitterId) {
        this.twitterId = twitterId;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    /**
     * Stores the id as given; the value is still written out when the object is serialized.
     */
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

}
