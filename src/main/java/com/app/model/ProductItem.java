/*
 * Holds one catalogue product as a serializable bean. Most attributes are Strings that start as
 * empty strings, four flags are booleans that start false, and two LoyaltyCard references start
 * null. Two lists start empty. Values arrive through the setters, or, for the attribute list,
 * through setAttributesFromJson, which turns a JSON array into Section objects and swaps the whole
 * list in at the end. Getters hand back the stored references themselves, so a list taken from
 * getAttributes or getCategories is the item's own list, and edits to it change the item.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * There are no custom serialization hooks, so Java serialization writes every field, including the
 * two LoyaltyCard references and both lists with their elements.
 */
public class ProductItem implements Serializable {

    /**
     * String fields start as "" rather than null, so a getter returns "" for anything never set. A
     * setter still stores whatever it is given, null included.
     */
    private String barcode = "";
    private String category = "";
    private String code = "";
    private String cost = "";
    private String countryOfOrigin = "";
    private String currency = "";
    private String depth = "";
    private String description = "";
    private String discount = "";
    private String ean = "";
    private String imageUrl = "";
    private String material = "";
    private String maxOrder = "";
    private String model = "";
    private String originalCartId = "";
    private String packSize = "";
    private String productName = "";
    private String redeemCode = "";
    /**
     * This field has no initial value, so getReward returns null until setReward runs; shipping
     * below behaves the same way.
     */
    private LoyaltyCard reward;
    private String salePrice = "";
    private String shortDescription = "";
    private String stock = "";
    private String subcategory = "";
    private String supplier = "";
    private String taxRate = "";
    private String terms = "";
    private String totalPrice = "";
    private String unit = "";
    private String volume = "";
    private String warehouse = "";
    private String warranty = "";
    private String width = "";
    /**
     * Primitive flags default to false until their setters run.
     */
    private boolean available;
    private String colour = "";
    private boolean discounted;
    private boolean featured;
    private String height = "";
    private String largeImageUrl = "";
    private String length = "";
    private String minQuantity = "";
    private boolean newProduct;
    private String packaging = "";
    private String rating = "";
    private LoyaltyCard shipping;
    private String size = "";
    private String tags = "";
    private String weight = "";
    /**
     * Starts as an empty list. setAttributesFromJson replaces it with a new list rather than
     * adding to this one.
     */
    private ArrayList<Section> attributes = new ArrayList<>();
    /**
     * Starts empty, so getCategories returns a list rather than null unless setCategories was
     * given null.
     */
    private ArrayList<MenuItem2> categories = new ArrayList<>();

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getCountryOfOrigin() {
        return countryOfOrigin;
    }

    public void setCountryOfOrigin(String countryOfOrigin) {
        this.countryOfOrigin = countryOfOrigin;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDepth() {
        return depth;
    }

    public void setDepth(String depth) {
        this.depth = depth;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getMaxOrder() {
        return maxOrder;
    }

    public void setMaxOrder(String maxOrder) {
        this.maxOrder = maxOrder;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOriginalCartId() {
        return originalCartId;
    }

    public void setOriginalCartId(String originalCartId) {
        this.originalCartId = originalCartId;
    }

    public String getPackSize() {
        return packSize;
    }

    public void setPackSize(String packSize) {
        this.packSize = packSize;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getRedeemCode() {
        return redeemCode;
    }

    public LoyaltyCard getReward() {
        return reward;
    }

    public void setReward(LoyaltyCard reward) {
        this.reward = reward;
    }

    public String getSalePrice() {
        return salePrice;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getTerms() {
        return terms;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(String warehouse) {
        this.warehouse = warehouse;
    }

    public String getWarranty() {
        return warranty;
    }

    public void setWarranty(String warranty) {
        this.warranty = warranty;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public void setDiscounted(boolean discounted) {
        this.discounted = discounted;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setLargeImageUrl(String largeImageUrl) {
        this.largeImageUrl = largeImageUrl;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void setMinQuantity(String minQuantity) {
        this.minQuantity = minQuantity;
    }

    public void setNewProduct(boolean newProduct) {
        this.newProduct = newProduct;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setShipping(LoyaltyCard shipping) {
        this.shipping = shipping;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    /**
     * Returns the live list, so adding or removing entries through it changes this item.
     */
    public ArrayList<Section> getAttributes() {
        return attributes;
    }

    /**
     * One attribute per entry with its values. An entry that fails is left out.
     */
    public void setAttributesFromJson(JSONArray array) {
        // The list is built locally and assigned only after the loop, so the field changes in one
        // step and never holds a half-built result.
        ArrayList<Section> list = new ArrayList<>();
        // A null array throws NullPointerException here, outside the try, and attributes keeps its
        // old list. An empty array leaves attributes as a new empty list.
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                Section attribute = new Section();
                // Each getter throws JSONException when its key is missing or has the wrong type,
                // which lands in the catch and skips only this entry. For example, in a
                // three-entry array whose middle entry has no "values" array, the first and third
                // become Sections and the list ends with two.
                attribute.setSectionId(object.getInt("id"));
                // The entry's "name" goes to kind and its "type" goes to title.
                attribute.setKind(object.getString("name"));
                attribute.setTitle(object.getString("type"));
                // parseItems runs after the three setters, so if it throws, an attribute whose id,
                // kind and title were already set is still dropped, because the add below is never
                // reached.
                attribute.parseItems(object.getJSONArray("values"));
                list.add(attribute);
            } catch (Exception ex) {
                // The failure is only printed, and callers get no signal of it, so the list can be
                // shorter than the array.
                ex.printStackTrace();
            }
        }
        attributes = list;
    }

    public ArrayList<MenuItem2> getCategories() {
        return categories;
    }

    /**
     * Keeps the caller's list, so later changes the caller makes to it show through getCategories.
     */
    public void setCategories(ArrayList<MenuItem2> categories) {
        this.categories = categories;
    }
}
