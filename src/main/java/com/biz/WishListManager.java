/*
 * Keeps a local SQLite wish-list table and mirrors changes to the server user API. Adding or
 * removing updates the local table first, then, when the network is up, sends the change on a new
 * background thread; for an add, the server's JSON reply is stored through saveWishListItem so the
 * local row gets its display fields. saveWishListItems stores a batch of server items, getWishList
 * reads one business's rows newest first into Profile2 objects, and toShopProduct and
 * toDisplayItem turn those into ProfileData for two kinds of screens. Each call opens its own
 * DatabaseHelper, and the getJSON callback does nothing.
 */
package com.biz;

import android.database.Cursor;

import com.app.model.Profile2;
import com.app.model.ProfileData;
import com.global.PaptapApplication;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishListManager implements HttpRequestTask.JsonCallback {


    /**
     * Counts matching rows instead of fetching them; a single quote in bizId is doubled to stay
     * inside the literal, so a'b is written as 'a''b'.
     */
    public static boolean isWishListed(String bizId, int modId, int rowId) {
        int res = new DatabaseHelper(PaptapApplication.getAppContext()).queryInt(
                String.format("select count(wl_biz_id) from tbl_wish_list where wl_biz_id='%s' AND wl_mod_id=%s AND wl_row_id=%s",
                        bizId.replace("'", "''"), modId, rowId));
        return res > 0;


    }

    /**
     * The local insert runs whatever the network state, so an offline add stays local only; when
     * online, the status=1 call runs on its own thread and this method returns without waiting.
     */
    public static void addToWishList(final String bizId, final int modId, final int rowId, final int levelId) {
        new DatabaseHelper(PaptapApplication.getAppContext()).executeSql(
                String.format("insert into tbl_wish_list (wl_biz_id,wl_mod_id,wl_row_id,wl_level_id) values ('%s',%s,%s,%s)",
                        bizId.replace("'", "''"), modId, rowId, levelId));

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            Thread addWish = new Thread(new Runnable() {
                @Override
                public void run() {

                    // A reply that is not a JSON object raises JSONException, which is printed and
                    // leaves the locally inserted row without its display fields.
                    String res = new HttpRequestTask(PaptapApplication.getAppContext()).queryApi("user_api", "setWishList",
                            String.format("bizid=%s&mod_id=%s&row_id=%s&level=%s&status=1", bizId, modId, rowId, levelId));
                    try {
                        JSONObject obj = new JSONObject(res);
                        // Stores the server's copy of the item, with title, image and price,
                        // through an insert-or-replace.
                        saveWishListItem(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            addWish.start();
        }


    }

    /**
     * Deletes locally first; when online, status=0 is sent on a background thread and its reply is
     * ignored.
     */
    public static void removeFromWishList(final String bizId, final int modId, final int rowId) {
        new DatabaseHelper(PaptapApplication.getAppContext()).executeSql(
                String.format("delete from tbl_wish_list where wl_biz_id='%s' AND wl_mod_id=%s AND wl_row_id=%s",
                        bizId.replace("'", "''"), modId, rowId));

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            Thread deleteWish = new Thread(new Runnable() {
                @Override
                public void run() {
                    new HttpRequestTask(PaptapApplication.getAppContext()).queryApi("user_api", "setWishList",
                            String.format("bizid=%s&mod_id=%s&row_id=%s&status=0", bizId, modId, rowId));

                }
            });
            deleteWish.start();

        }
    }

    /**
     * Left empty because the server calls here go through queryApi directly rather than a callback
     * task.
     */
    @Override
    public void getJSON(int taskId, String jsonArray) {


    }

    /**
     * A JSONException reading an element stops the loop, so earlier items stay saved and later
     * ones are skipped.
     */
    public static void saveWishListItems(JSONArray arr) {
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                saveWishListItem(obj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Required keys are the four ids, title, img and label, and a missing one throws, is printed,
     * and inserts nothing. Optional text keys default to "", except allow_reviews and ext_id,
     * which default to "0". needs_shipping and has_ext_action are parsed to integers for %d, and a
     * non-numeric value there throws NumberFormatException, which this catch does not handle.
     */
    private static void saveWishListItem(JSONObject obj) {
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
        try {
            // single quotes are doubled so the values stay inside their SQL string literals
            db.executeSql(String.format("insert or replace into tbl_wish_list "
                            + "(wl_biz_id,wl_mod_id,wl_row_id,wl_level_id,wl_title,wl_img,wl_label,wl_md_review_score,wl_product_price,wl_product_currency,wl_mod_allow_review,wl_product_original_price,wl_product_needs_shipping,wl_external_type,wl_external_id,has_ext_action,wl_external_action_title)" +
                            " values"
                            + " ('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%d','%s','%s','%d','%s')",
                    obj.getString("wl_biz_id").replace("'", "''"),
                    obj.getString("wl_mod_id").replace("'", "''"),
                    obj.getString("wl_row_id").replace("'", "''"),
                    obj.getString("wl_level_id").replace("'", "''"),
                    obj.getString("title").replace("'", "''"),
                    obj.getString("img").replace("'", "''"),
                    obj.getString("label").replace("'", "''"),
                    (obj.has("md_review_score") ? obj.getString("md_review_score") : "").replace("'", "''"),
                    (obj.has("price") ? obj.getString("price") : "").replace("'", "''"),
                    (obj.has("currency") ? obj.getString("currency") : "").replace("'", "''"),
                    (obj.has("allow_reviews") ? obj.getString("allow_reviews") : "0").replace("'", "''"),
                    (obj.has("orig_price") ? obj.getString("orig_price") : "").replace("'", "''"),
                    obj.has("needs_shipping") ? Integer.valueOf(obj.getString("needs_shipping")) : 0,
                    (obj.has("ext_type") ? obj.getString("ext_type") : "").replace("'", "''"),
                    (obj.has("ext_id") ? obj.getString("ext_id") : "0").replace("'", "''"),
                    obj.has("has_ext_action") ? Integer.valueOf(obj.getString("has_ext_action")) : 0,
                    (obj.has("ext_action_title") ? obj.getString("ext_action_title") : "").replace("'", "''")));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rows come newest first by descending wl_id. Id columns are read as strings and parsed, so a
     * non-numeric or null value throws NumberFormatException before the cursor is closed.
     */
    public static ArrayList<Profile2> getWishList(String bizId) {
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
        ArrayList<Profile2> list = new ArrayList<Profile2>();
        Cursor cr = db.rawQuery(String.format("select * from tbl_wish_list where wl_biz_id='%s' order by wl_id DESC"
                , bizId.replace("'", "''")));
        // An empty result skips the do-while, which would otherwise read from a cursor with no
        // rows.
        if (cr.getCount() > 0) {
            cr.moveToFirst();
            do {
                Profile2 item = new Profile2();
                item.setId(Integer.parseInt(cr.getString(cr.getColumnIndex("wl_id"))));
                item.setBizId(Integer.parseInt(cr.getString(cr.getColumnIndex("wl_biz_id"))));
                item.setModId(Integer.parseInt(cr.getString(cr.getColumnIndex("wl_mod_id"))));
                item.setRowId(Integer.parseInt(cr.getString(cr.getColumnIndex("wl_row_id"))));
                item.setLevelId(Integer.parseInt(cr.getString(cr.getColumnIndex("wl_level_id"))));
                item.setTitle(cr.getString(cr.getColumnIndex("wl_title")));
                item.setImage(cr.getString(cr.getColumnIndex("wl_img")));
                item.setLabel(cr.getString(cr.getColumnIndex("wl_label")));
                item.setReviewScore(cr.getString(cr.getColumnIndex("wl_md_review_score")));
                item.setPrice(cr.getString(cr.getColumnIndex("wl_product_price")));
                item.setCurrency(cr.getString(cr.getColumnIndex("wl_product_currency")));
                // Parsed as an integer, which works with the "0" default written by
                // saveWishListItem.
                item.setAllowReviews(Integer.valueOf(cr.getString(cr.getColumnIndex("wl_mod_allow_review"))));
                item.setOriginalPrice(cr.getString(cr.getColumnIndex("wl_product_original_price")));
                item.setNeedsShipping(cr.getInt(cr.getColumnIndex("wl_product_needs_shipping")));
                item.setExternalId(cr.getString(cr.getColumnIndex("wl_external_id")));
                item.setExternalType(cr.getString(cr.getColumnIndex("wl_external_type")));
                item.setHasExtAction(cr.getInt(cr.getColumnIndex("has_ext_action")));
                item.setExternalActionTitle(cr.getString(cr.getColumnIndex("wl_external_action_title")));


                list.add(item);
            } while (cr.moveToNext());
        }
        cr.close();
        return list;

    }

    /**
     * Builds a level-2 "shop_product" item in the "info" section from a wish-list entry, copying
     * its label as subtitle and its price fields as given.
     */
    public static ProfileData toShopProduct(Profile2 item) {
        ProfileData product = new ProfileData();
        product.setId(item.getId());
        product.setSubtitle(item.getLabel());
        product.setOriginalPrice(item.getOriginalPrice());
        product.setCurrency(item.getCurrency());
        product.setModId(item.getModId());
        product.setModId(item.getRowId());
        product.setNeedsShipping(item.getNeedsShipping());
        product.setType("shop_product");
        product.setSection("info");
        product.setLevel(2);
        product.setImage(item.getImage());
        product.setTitle(item.getTitle());
        product.setPrice(item.getPrice());
        product.setReviewScore(item.getReviewScore());
        return product;

    }
    /**
     * An empty external id becomes 0, and any other value must parse as an integer, so the stored
     * default "0" also gives 0. The external type is carried as the subtitle.
     */
    public static ProfileData toDisplayItem(Profile2 item) {
        ProfileData displayItem = new ProfileData();
        displayItem.setTitle(item.getTitle());
        displayItem.setHasExtAction(item.getHasExtAction());
        if (!item.getExternalId().equals(""))
            displayItem.setExternalItem(Integer.valueOf(item.getExternalId()));
        else
            displayItem.setExternalItem(0);

        displayItem.setModId(item.getModId());
        displayItem.setId(item.getId());
        displayItem.setSubtitle(item.getExternalType());
        displayItem.setExternalTypeTitle(item.getExternalActionTitle());

        return displayItem;
    }
}
