/*
 * Sends loyalty-reward admin requests to the server API and parses loyalty card JSON into
 * LoyaltyCard models. Each request method checks the network, shows a no-internet error toast when
 * it is down, and otherwise starts an HttpRequestTask with a fixed task id (1 load, 2 hide, 3
 * delete, 4 save stamps, 5 save rewards) and this object as callback. getJSON hands the raw
 * response and that id to the ResultCallback, so the caller tells responses apart by id. The
 * activity must be a MyApp, whose settings supply the business id and whose progress dialog tasks
 * 2 to 5 show. The static parsers need no instance.
 */
package com.biz;

import android.app.Activity;
import android.view.ViewGroup;

import com.app.model.LoyaltyCard;
import com.lormeDex.MyApp;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsManager implements HttpRequestTask.JsonCallback {

    /**
     * Receives the id of the finished task and its response as the unparsed string passed to
     * getJSON.
     */
    public interface ResultCallback {
        void onResult(int taskId, Object result);
    }

    private ResultCallback callback;
    private Activity activity;
    /**
     * With this constructor activity and callback stay null, so only the static parsers work; the
     * request methods and getJSON would throw NullPointerException.
     */
    public RewardsManager() {}
    public RewardsManager(Activity activity, ResultCallback callback) {
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * Task id 1: a GET built from the base URL setting, the action name and the business id.
     * Unlike the other requests, it shows no progress dialog.
     */
    public void loadRewards() {
            if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
                new HttpRequestTask(1, this, PaptapApplication.getAppContext())
                        .execute(String.format("%s/api/app_admin.php?action=%s&bizid=%s",
                                AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                                "getRewardsList", ((MyApp) activity).appSettings.getBizId()), null);
            } else {
                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                        activity.getResources().getString(R.string.no_internet), "error");
            }
    }

    /**
     * Parses elements in order; a JSONException ends the loop and returns the cards parsed so far,
     * so a failure at index 2 of 5 returns two cards.
     */
    public static ArrayList<LoyaltyCard> parseCardList(JSONArray array) {
        ArrayList<LoyaltyCard> itemList = new ArrayList<LoyaltyCard>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                itemList.add(parseCard(obj));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemList;
    }

    /**
     * The twelve fields read first are required: a missing one throws, is printed, and the card is
     * returned with only the fields set before it. Each later field is read only when its key is
     * present.
     */
    public static LoyaltyCard parseCard(JSONObject obj) {

        LoyaltyCard item = new LoyaltyCard();
        try {
            item.setCardId(obj.getString("card_id"));
            item.setImageUrl(obj.getString("image"));
            item.setHeader(obj.getString("header"));
            item.setDescription(obj.getString("description"));
            item.setProgramType(obj.getString("program_type"));
            item.setStampType(obj.getString("stamp_type"));
            item.setStampNumber(obj.getString("stamp_number"));
            item.setRewardType(obj.getString("reward_type"));
            item.setRewardNumber(obj.getString("reward_number"));
            item.setValidFrom(obj.getString("valid_from"));
            item.setValidTo(obj.getString("valid_to"));
            item.setDisclaimer(obj.getString("disclaimer"));
            if (obj.has("customer_card_id"))
                item.setCustomerCardId(obj.getString("customer_card_id"));
            if (obj.has("stamps"))
                item.setStamps(obj.getString("stamps"));
            if (obj.has("customer_card_redeemed"))
                item.setCustomerCardRedeemed(obj.getString("customer_card_redeemed"));
            if (obj.has("customer_card_code"))
                item.setCustomerCardCode(obj.getString("customer_card_code"));
            // Flags arrive as strings and only "1" counts as true, so "true" and "0" both give
            // false.
            if (obj.has("visible"))
                item.setVisible((obj.getString("visible").equals("1")));
            if (obj.has("expire"))
                item.setExpired((obj.getString("expire").equals("1")));
            if (obj.has("active_customers"))
                item.setActiveCustomers(obj.getInt("active_customers"));
            // The item type is set after the optional customer fields, so a failure among them,
            // such as a non-integer active_customers, leaves it unset.
            item.setItemType("loyaltyCard");
            if (obj.has("stamp_entry"))
                item.setStampEntry(obj.getString("stamp_entry"));
            if (obj.has("reward_entry"))
                item.setRewardEntry(obj.getString("reward_entry"));
            // Service types go to parseStampItems or parseRewardItems and product types to
            // parseBonusItems or parseExtraItems; other types keep only the raw entry. The
            // matching labels key must be present whenever the entry is, or the lookup throws into
            // the catch after the raw entry was stored.
            if (obj.has("stamp_entry") && item.getStampType().equals("service"))
                item.parseStampItems(obj.getString("stamp_entry"), obj.getString("stamp_labels"));
            if (obj.has("stamp_entry") && item.getStampType().equals("product"))
                item.parseBonusItems(obj.getString("stamp_entry"), obj.getString("stamp_labels"));
            if (obj.has("reward_entry") && item.getRewardType().equals("service"))
                item.parseRewardItems(obj.getString("reward_entry"), obj.getString("reward_labels"));
            if (obj.has("reward_entry") && item.getRewardType().equals("product"))
                item.parseExtraItems(obj.getString("reward_entry"), obj.getString("reward_labels"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Task id 2: cardId and newState go into the query string as given, with no encoding; newState
     * becomes the tostate value.
     */
    public void hideReward(String cardId, String newState) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgressDialog("");
            new HttpRequestTask(2, this, PaptapApplication.getAppContext())
                    .execute(String.format("%s/api/app_admin.php?action=%s&bizid=%s&rewardid=%s&tostate=%s",
                            AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                            "hideReward", ((MyApp) activity).appSettings.getBizId(), cardId, newState), null);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Task id 3: like hideReward, but without a target state.
     */
    public void deleteReward(String cardId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgressDialog("");
            new HttpRequestTask(3, this, PaptapApplication.getAppContext())
                    .execute(String.format("%s/api/app_admin.php?action=%s&bizid=%s&rewardid=%s",
                            AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                            "deleteReward", ((MyApp) activity).appSettings.getBizId(), cardId), null);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Task id 4: data is converted into a form body and posted, and the action name goes in the
     * query string.
     */
    public void saveLoyaltyStamps(JSONObject data) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgressDialog("");
            String postBody = AppUtils.jsonToParams(data, true);
            new HttpRequestTask(4, this, PaptapApplication.getAppContext())
                    .execute(String.format("%s/api/app_admin.php?action=%s",
                            AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                            "saveLoyaltyStamps"), null, postBody);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Task id 5: posted like saveLoyaltyStamps, under the saveLoyaltyRewards action.
     */
    public void saveLoyaltyRewards(JSONObject data) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgressDialog("");
            String postBody = AppUtils.jsonToParams(data, true);
            new HttpRequestTask(5, this, PaptapApplication.getAppContext())
                    .execute(String.format("%s/api/app_admin.php?action=%s",
                            AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                            "saveLoyaltyRewards"), null, postBody);
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Forwards every task id and response unchanged to the stored callback, which throws if none
     * was given.
     */
    @Override
    public void getJSON(int taskId, String jsonArray) {
        callback.onResult(taskId, jsonArray);

    }
}
