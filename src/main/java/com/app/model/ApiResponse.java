/*
 * Holds the raw JSON arrays of a batched server reply and turns each one into a typed model list
 * when its getter is called. Setters only store the array. getHistory and getCards parse fields
 * inline and build a new list on every call. getDetails, getBenefits and getCardList hand each
 * element to a parser in com.biz, while shops and products hand their whole array over. Entries
 * that throw are printed and left out, so a list can be shorter than its array.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @class   Batch response
 *
 */
public class ApiResponse implements Serializable {

    private JSONObject config;
    /**
     * Each array stays null until its setter runs. The getters that loop here read length() first,
     * so they need a non-null array.
     */
    private JSONArray shops;
    private JSONArray cards;
    private JSONArray history;
    private JSONArray details;
    private JSONArray benefits;
    private JSONArray products;
    private JSONArray cardList;

    public ApiResponse() {
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * Builds one ContactRecord per entry and reuses its fields: name carries the display date,
     * note the ch_status value and phone the ch_short_mess text. A missing key or a non-object
     * element throws inside the try, so only that entry is dropped.
     */
    public ArrayList<ContactRecord> getHistory() {
        ArrayList<ContactRecord> list = new ArrayList<>();
        for (int i=0; i<history.length(); i++) {
            try {
                JSONObject object = (JSONObject) history.get(i);
                ContactRecord model = new ContactRecord();
                String date = object.getString("ch_created");
                // Keeps only the text before the first space and splits it on dashes, so a value
                // shaped yyyy-MM-dd HH:mm:ss yields arr = {yyyy, MM, dd}. The next line only
                // reorders those three parts, and fewer than three parts throws.
                String[] arr = date.split(" ")[0].split("-");
                // MM/dd/yyyy for date format "1", dd/MM/yyyy otherwise
                date = AppState.Session.appSettings.dateFormat.equals("1") ? String.format("%s/%s/%s", arr[1], arr[2], arr[0]) : String.format("%s/%s/%s", arr[2], arr[1], arr[0]);
                model.setName(date);
                model.setNote(object.getString("ch_status"));
                model.setPhone(object.getString("ch_short_mess"));
                list.add(model);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    public void setHistory(JSONArray history) {
        this.history = history;
    }

    /**
     * Parsing and its handling of a null array belong to GroupManager.parseGroups.
     */
    public ArrayList<CustomerList> getShops() {
        return com.biz.GroupManager.parseGroups(shops);
    }

    public void setShops(JSONArray shops) {
        this.shops = shops;
    }

    /**
     * The data field of each element is itself a JSON-encoded string, parsed into an inner object.
     * Most card fields come from that inner object, while recordID, benefit_date and benefit_type
     * come from the outer element. One absent key discards the whole card, and rewardName,
     * rewardKind and the flags keep their defaults.
     */
    public ArrayList<LoyaltyCard> getCards() {
        ArrayList<LoyaltyCard> list = new ArrayList<>();
        for (int i=0; i<cards.length(); i++) {
            try {
                JSONObject object = (JSONObject) cards.get(i);
                JSONObject data = new JSONObject(object.getString("data"));
                LoyaltyCard model = new LoyaltyCard();
                model.setCardId(data.getString("card_id"));
                model.setImageUrl(data.getString("image"));
                model.setHeader(data.getString("header"));
                model.setDescription(data.getString("description"));
                model.setProgramType(data.getString("program_type"));
                model.setStampType(data.getString("stamp_type"));
                model.setStampNumber(data.getString("stamp_number"));
                model.setRewardType(data.getString("reward_type"));
                model.setRewardNumber(data.getString("reward_number"));
                model.setValidFrom(data.getString("valid_from"));
                model.setValidTo(data.getString("valid_to"));
                model.setDisclaimer(data.getString("disclaimer"));
                model.setCustomerCardId(data.getString("customer_card_id"));
                model.setStamps(data.getString("stamps"));
                model.setRecordId(object.getString("recordID"));
                model.setBenefitDate(object.getString("benefit_date"));
                model.setCustomerCardRedeemed(data.getString("customer_card_redeemed"));
                model.setCustomerCardCode(data.getString("customer_card_code"));
                model.setBenefitType(object.getString("benefit_type"));
                list.add(model);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    public void setCards(JSONArray cards) {
        this.cards = cards;
    }

    /**
     * Like getCards, each entry's data string is parsed first, and the inner object goes to
     * CouponManager.parseCoupon. A throw from either step skips only that entry.
     */
    public ArrayList<ContentBlock> getDetails() {
        ArrayList<ContentBlock> list = new ArrayList<>();
        for (int i=0; i<details.length(); i++) {
            try {
                JSONObject object = (JSONObject) details.get(i);
                list.add(com.biz.CouponManager.parseCoupon(new JSONObject(object.getString("data"))));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    public void setDetails(JSONArray details) {
        this.details = details;
    }

    /**
     * Benefit elements go to ScheduleApi.parseMeeting as they are, without unwrapping a data
     * string.
     */
    public ArrayList<Voucher> getBenefits() {
        ArrayList<Voucher> list = new ArrayList<>();
        for (int i=0; i<benefits.length(); i++) {
            try {
                list.add(com.biz.ScheduleApi.parseMeeting((JSONObject) benefits.get(i)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    public void setBenefits(JSONArray benefits) {
        this.benefits = benefits;
    }

    /**
     * The products array is passed on as is, even when null. The list comes straight from
     * OrderApi.parseOrders.
     */
    public ArrayList<ShopConfig> getProducts() {
        return com.biz.OrderApi.parseOrders(products);
    }

    public void setProducts(JSONArray products) {
        this.products = products;
    }

    /**
     * These elements go whole to RewardsManager.parseCard, whereas getCards expects a nested data
     * string, so the two card lists read different JSON shapes.
     */
    public ArrayList<LoyaltyCard> getCardList() {
        ArrayList<LoyaltyCard> list = new ArrayList<>();
        for (int i=0; i<cardList.length(); i++) {
            try {
                JSONObject object = (JSONObject) cardList.get(i);
                list.add(com.biz.RewardsManager.parseCard(object));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    public void setCardList(JSONArray cardList) {
        this.cardList = cardList;
    }
}
