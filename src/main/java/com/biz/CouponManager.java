/*
 * Fetches, hides and deletes coupons for the current business through admin API requests, turns
 * coupon JSON into ContentBlock objects, and writes a coupon row into a local table. The network
 * methods need the two-argument constructor: they cast the stored Activity to MyApp for the
 * business id and progress dialog, and pass this object to HttpRequestTask as its callback. Every
 * response arrives in getJSON, which forwards the request id (71 list, 2 hide, 3 delete) and the
 * raw string to the ResultListener, so the listener tells replies apart by that id. Parsing and
 * inserting are static and need no instance.
 */
package com.biz;

import android.app.Activity;
import android.view.ViewGroup;

import com.lormeDex.MyApp;
import com.app.model.AppState;
import com.app.model.ContentBlock;
import com.app.model.ProductItem;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponManager implements HttpRequestTask.JsonCallback {

    /**
     * Receives every server response; it is set only by the two-argument constructor, and getJSON
     * calls it without a null check.
     */
    private ResultListener callback;
    /**
     * Must be a MyApp instance, because the network methods cast it to reach the business id and
     * the progress dialog.
     */
    private Activity activity;

    /**
     * Leaves both fields null, so loadCoupons, hideCoupon and deleteCoupon cannot be used on an
     * instance built this way.
     */
    public CouponManager() {
    }

    public CouponManager(Activity _activity, ResultListener listener) {
        this.callback = listener;
        this.activity = _activity;
    }

    /**
     * Passes false, so the request carries active=0.
     */
    public void loadCoupons() {
        loadCoupons(false);
    }

    /**
     * The flag maps straight to the query: true sends active=1, false sends active=0; when offline
     * only a toast is shown and the listener is never called.
     */
    public void loadCoupons(boolean deleted) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext()) == true) {
            String getUrl = String
                    .format("%s/api/app_admin.php?action=%s&bizid=%s&active=%s",
                            AppUtils.getSetting("paptapUrl",
                                    PaptapApplication.getAppContext()),
                            "getCouponsList",
                            ((MyApp) activity).appSettings.getBizId(), deleted?"1":"0");
            // Id 71 is what the listener receives with the coupon list response.
            new HttpRequestTask(71,
                    this, PaptapApplication.getAppContext()).execute(getUrl,
                            null);
        } else {
            // Offline branch: the message is shown in the activity's custom toast layout and no
            // request is made.
            AppUtils.showToast(
                    activity,
                    (ViewGroup) activity
                            .findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(
                            R.string.no_internet), "error");
        }
    }

    /**
     * Builds one ContentBlock per array element, in order; if an element is not an object, the
     * loop stops and the blocks parsed so far are returned.
     */
    public static ArrayList<ContentBlock> parseCoupons(JSONArray coupons) {
        ArrayList<ContentBlock> nodeArray = new ArrayList<ContentBlock>();
        try {

            for (int cnt = 0; cnt < coupons.length(); cnt++) {
                JSONObject obj = coupons.getJSONObject(cnt);
                nodeArray.add(parseCoupon(obj));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return nodeArray;

    }

    /**
     * Copies server keys into ContentBlock setters whose names do not match the keys, so readers
     * of the block must use this mapping. Keys read without a has() check are required: a missing
     * one throws, the catch below swallows it, and the block keeps only the fields set before that
     * key.
     */
    public static ContentBlock parseCoupon(JSONObject coupon) {
        ContentBlock result = new ContentBlock();
        try {
            result.setPadding(coupon.getString("recordID"));
            result.setLabel(coupon.getString("bizID"));
            result.setDefaultValue(coupon.getString("cuponType"));
            result.setHint(coupon.getString("cuponClaimed"));
            result.setPlaceholder(coupon.getString("cuponHeader"));
            result.setRowId(coupon.getString("cuponImage"));
            result.setSubtitle(coupon.getString("shortDescription"));
            result.setIcon(coupon.getString("timeLeft"));
            result.setColor(coupon.getString("hours"));
            result.setFontSize(coupon.getString("disclaimer"));
            result.setAlignment(coupon.getString("full_description"));
            result.setMargin(coupon.getString("terms"));
            if(coupon.has("enddate")){
                result.setBorderStyle(coupon.getString("enddate"));
            }
            if(coupon.has("date")){
                result.setBackgroundImage(coupon.getString("date"));
            }
            result.setDataSource(coupon.getString("bizIcon"));
            result.setUrl(coupon.getString("cat_name"));
            result.setFormat(coupon.getString("price"));
            result.setUnit(coupon.getString("vat"));
            result.setVisibility(coupon.getString("item_id"));
            // item_type must hold an integer string; a value such as "abc" throws
            // NumberFormatException, which the catch-all also absorbs, leaving every later field
            // unset.
            result.setDisplayMode(Integer.parseInt(coupon.getString("item_type")));
            result.setStartDate(coupon.getString("long"));
            result.setEndDate(coupon.getString("lati"));
            result.setTimeZone(coupon.getString("sms"));
            result.setRecurrence(coupon.getString("call"));
            result.setReminder(coupon.getString("email"));
            result.setIconName(coupon.getString("redeem_code"));
            result.setVideoId(coupon.getString("cou_redeem_date"));
            // These three flags are true only for the exact string "1"; "0", "true" or "yes" all
            // give false.
            result.setHidden(coupon.getString("active").equals("1"));
            result.setReadOnly(coupon.getString("expire").equals("1"));
            result.setLocked(coupon.getString("visible").equals("1"));
            // Any value other than "0" counts as true, so "3" gives true; when the key is absent
            // the block's default stays.
            if(coupon.has("haveOrders")){
                result.setRequiresLogin(!coupon.getString("haveOrders").equals("0"));
            }
            if(coupon.has("cuponTypeId")){
                result.setTitle(coupon.getString("cuponTypeId"));
            }
            if(coupon.has("buy")){
                result.setPriority(coupon.getString("buy"));
            }
            if(coupon.has("get")){
                result.setOwner(coupon.getString("get"));
            }
            if(coupon.has("value")){
                result.setLocation(coupon.getString("value"));
            }
            if(coupon.has("symbol")){
                result.setNotes(coupon.getString("symbol"));
            }
            if(coupon.has("symbol_id")){
                result.setCssClass(coupon.getString("symbol_id"));
            }
            if(coupon.has("discountId")){
                result.setCategory(coupon.getString("discountId"));
            }
            if(coupon.has("from_time")){
                result.setCaption(coupon.getString("from_time"));
            }
            if(coupon.has("to_time")){
                result.setAltText(coupon.getString("to_time"));

            }

        } catch (Exception e) {
            // Catches Exception rather than JSONException, so parse failures from Integer.parseInt
            // also end here instead of reaching the caller.
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Shows a progress dialog before the request, then sends the coupon id and the target state as
     * given; the listener receives the reply under id 2.
     */
    public void hideCoupon(String couponId,String toActive) {

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext()) == true) {
            ((MyApp) activity).showProgressDialog("");

            String getBusUrl = String
                    .format("%s/api/app_admin.php?action=%s&bizid=%s&couponid=%s&tostate=%s",
                            AppUtils.getSetting("paptapUrl",
                                    PaptapApplication.getAppContext()),
                            "hideCoupon",
                            ((MyApp) activity).appSettings.getBizId(), couponId,toActive);
            new HttpRequestTask(2,
                    this, PaptapApplication.getAppContext()).execute(getBusUrl,
                    null);
        } else {
            AppUtils.showToast(
                    activity,
                    (ViewGroup) activity
                            .findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(
                            R.string.no_internet), "error");
        }

    }

    /**
     * Same flow as hideCoupon without a state parameter; the listener receives the reply under id
     * 3.
     */
    public void deleteCoupon(String couponId) {

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext()) == true) {
            ((MyApp) activity).showProgressDialog("");

            String getBusUrl = String
                    .format("%s/api/app_admin.php?action=%s&bizid=%s&couponid=%s",
                            AppUtils.getSetting("paptapUrl",
                                    PaptapApplication.getAppContext()),
                            "deleteCoupon",
                            ((MyApp) activity).appSettings.getBizId(), couponId);
            new HttpRequestTask(3,
                    this, PaptapApplication.getAppContext()).execute(getBusUrl,
                    null);
        } else {
            AppUtils.showToast(
                    activity,
                    (ViewGroup) activity
                            .findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(
                            R.string.no_internet), "error");
        }

    }

    /**
     * Does no parsing: the listener gets the raw response string as an Object, together with the
     * request id that started it.
     */
    @Override
    public void getJSON(int callbackid, String result) {
        callback.onResult(callbackid, result);
    }

    /**
     * Implemented by the caller to get results of all three request types through one method.
     */
    public interface ResultListener {
        void onResult(int callbackid, Object result);
    }

    /**
     * Builds a single INSERT with String.format: text values are quoted and passed through
     * escapeSql, while price, vat and item_id go through numericLiteral unquoted. The value named
     * cou_id is written into the fourth column, cou_laimed, not cou_id; material "4" stores 5. A
     * non-numeric material throws NumberFormatException before any database work. cou_cat_name is
     * always empty, and cou_long and cou_lati are always "0".
     */
    public static void insertCoupon(ProductItem listItem)
    {
        int cou_id = Integer.parseInt(listItem.getMaterial())+1;
        String insert_products = String.format("INSERT INTO tbl_coupons (cou_id,cou_biz_id,cou_type,cou_laimed,cou_header,cou_image,cou_description,cou_timeLeft,cou_hours,cou_disclaimer,cou_fulldescription,cou_terms,cou_enddate,cou_bizIcon,cou_cat_name,cou_long,cou_lati,cou_call,cou_sms,cou_email,cou_bizShortName,price,vat,item_id,redeem_code )" +
                " VALUES ( '%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%s,%s,%s,'%s')",
                AppUtils.escapeSql(listItem.getCode()),
                AppUtils.escapeSql(String.valueOf(AppState.Session.appSettings.getBizId())),
                AppUtils.escapeSql(listItem.getWarranty()),
                cou_id ,
                AppUtils.escapeSql(listItem.getDescription()),
                AppUtils.escapeSql(listItem.getVolume()),
                AppUtils.escapeSql(listItem.getDiscount()),
                AppUtils.escapeSql(listItem.getMaxOrder()),
                AppUtils.escapeSql(listItem.getPackSize()),
                AppUtils.escapeSql(listItem.getWarehouse()),
                AppUtils.escapeSql(listItem.getTaxRate()),
                AppUtils.escapeSql(listItem.getBarcode()),
                AppUtils.escapeSql(listItem.getCountryOfOrigin()),
                AppUtils.escapeSql(String.valueOf(AppState.Session.appSettings.getIconName())),
                "",
                "0",
                "0",
                AppUtils.escapeSql(AppState.Session.appSettings.getPhone()),
                AppUtils.escapeSql(AppState.Session.appSettings.getSmsNumber()),
                AppUtils.escapeSql(String.valueOf(AppState.Session.appSettings.getEmail())),
                AppUtils.escapeSql(AppState.Session.appSettings.getBizName()),
                numericLiteral(listItem.getModel()),
                numericLiteral(AppState.Session.getTaxRate()),
                numericLiteral(listItem.getEan()),
                AppUtils.escapeSql(String.valueOf(listItem.getSupplier())));

        // A new helper is created for each insert, and the statement runs right away.
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        dbHelper.executeSql(insert_products);
    }

    /**
     * Returns a SQL literal for a numeric column: null gives NULL, text that Double.parseDouble
     * accepts is kept as is (12.5 stays 12.5), and anything else is quoted and escaped ("abc"
     * becomes 'abc').
     */
    private static String numericLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        String text = String.valueOf(value);
        try {
            Double.parseDouble(text);
            return text;
        } catch (NumberFormatException e) {
            return "'" + AppUtils.escapeSql(text) + "'";
        }
    }
}
