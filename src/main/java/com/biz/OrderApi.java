/*
 * Turns the server's order, payment-request, product and category data into model objects, and
 * keeps the matching local SQLite tables in step: orders, payment requests, shopping carts, a
 * booking cart and user payment settings. Static methods parse JSON or read cursors into
 * ShopConfig and ProductItem objects and build SQL strings, which a fresh DatabaseHelper runs on
 * each call. Instance methods start HttpRequestTask calls against the admin API, passing this
 * object as the callback, so every reply comes back through getJSON to the ResultCallback. The
 * ShopConfig and ProductItem setters serve as storage slots whose names do not describe the order
 * data they hold, so the parse, insert and load methods must keep the same field-to-column
 * pairing. Some values are shared through Session: the business id, the currency, the orders list
 * and the loyalty cards by product code.
 */
package com.biz;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.lormeDex.MyApp;
import com.app.model.AppState.Session;
import com.app.model.ContentBlock;
import com.app.model.LoyaltyCard;
import com.app.model.MenuItem2;
import com.app.model.ProductItem;
import com.app.model.ProfileData;
import com.app.model.ShopConfig;
import com.app.model.Voucher;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.AppGlobals;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HttpRequestTask.JsonCallback so that every request started by an instance method
 * reports back here. The static helpers need no instance and do not touch the listener or activity
 * fields.
 */
public class OrderApi implements HttpRequestTask.JsonCallback {
    /**
     * Receives every server reply through getJSON. saveProductCategories and saveAttributes also
     * use it to report having no network. It is null when the no-argument constructor is used.
     */
    private ResultCallback listener;
    /**
     * Used both as a MyApp, to read appSettings and show the progress dialog, and as an Activity,
     * to look up the toast layout. It is set only by the two-argument constructor, and every
     * method that dereferences it needs that constructor.
     */
    private Activity activity;

    /**
     * The first argument is the request type given to HttpRequestTask, or 0 for the no-network
     * case. The second is the raw response string or the no-internet message.
     */
    public interface ResultCallback {
        void onResult(int i, Object obj);
    }

    /**
     * Enough for saveProductCategories, saveAttributes and the status setters when the network is
     * available. Any method that casts or dereferences activity will throw with this constructor.
     */
    public OrderApi(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * Required by every method that reads ((MyApp) activity).appSettings, shows a progress dialog
     * or shows the no-internet toast. The activity passed in must be a MyApp instance, or the cast
     * fails.
     */
    public OrderApi(Activity activity, ResultCallback listener) {
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Leaves listener null, so an instance made here must not start a request, because getJSON
     * calls listener.onResult without a null check.
     */
    public OrderApi() {
    }

    /**
     * Stores each server order in tbl_orders and also collects it in a list that replaces
     * Session.orders. The replacement happens even when the server sends the empty marker, which
     * leaves Session.orders as an empty list. An empty array makes getJSONObject(0) throw; that
     * exception is caught, and Session.orders then keeps its previous value.
     */
    public static void saveOrders(JSONArray errors) {
        try {
            ShopConfig _order;
            ArrayList<ShopConfig> orders = new ArrayList<>();
            // The server signals "no records" with a single element whose recordID is "0", so the
            // loop runs only when the first element carries a real id.
            if (!errors.getJSONObject(0).getString("recordID").equals("0")) {
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject res = errors.getJSONObject(i);
                    // parseOrder catches its own JSON errors and returns a partly filled
                    // ShopConfig, so a malformed element is still inserted and listed. Only the
                    // fields read before the failure are set.
                    _order = parseOrder(res);
                    insertOrder(_order);
                    orders.add(_order);
                }
            }
            // the personal zone's orders tab reads the session's copy
            Session.orders = orders;
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sync mode deletes local payment requests that the server no longer lists.
     * savePaymentRequests with false only inserts or replaces rows.
     */
    public static void syncPaymentRequests(JSONArray requests) {
        savePaymentRequests(requests, true);
    }

    /**
     * With syncFlag false, sql stays empty and nothing is executed after the loop. With syncFlag
     * true, exactly one DELETE runs after all inserts, so the new rows are in place before stale
     * ones are removed.
     */
    public static void savePaymentRequests(JSONArray requests, boolean syncFlag) {
        try {
            ShopConfig _order;
            String sql = "";
            // Same recordID "0" marker as in saveOrders. Here the else branch treats it as "the
            // server has no requests" and, in sync mode, clears every request for this business.
            if (!requests.getJSONObject(0).getString("recordID").equals("0")) {
                ArrayList<String> tempIds = new ArrayList<>();
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject res = requests.getJSONObject(i);
                    _order = parseOrder(res);
                    insertPaymentRequest(_order);
                    // The server id is stored through sqlValue, quoted and escaped, so the ids
                    // joined below form a valid SQL list of string literals.
                    tempIds.add(sqlValue(_order.getStoreName()));
                }
                if (syncFlag) {
                    // drop local requests that the server no longer lists
                    String sDiff = TextUtils.join(",", tempIds);
                    // Example: server ids 12 and 15 give tempIds ['12', '15'], and the statement
                    // becomes "delete ... where ord_biz_id=<biz> and ord_server_id not in
                    // ('12','15')". Any local row for this business with another id is dropped.
                    sql = String.format("delete from tbl_pay_request where ord_biz_id=%s and ord_server_id not in (%s)", Session.appSettings.getBizId(), sDiff);
                }
            } else if (syncFlag) {
                // Reached only for the "0" marker in sync mode. It removes all local payment
                // requests of the current business.
                sql = String.format("delete from tbl_pay_request where ord_biz_id=%s", Session.appSettings.getBizId());
            }
            // Runs whichever DELETE was built above. In sync mode sql is never empty here, because
            // one of the two branches always assigns it.
            if (syncFlag) {
                DatabaseHelper databaseHelper = new DatabaseHelper(PaptapApplication.getAppContext());
                databaseHelper.executeSql(sql);
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Parses every element into a ShopConfig without touching the database or Session. An element
     * that is not a JSONObject throws ClassCastException inside the per-element try, so it is
     * skipped while the rest are still parsed.
     */
    public static ArrayList<ShopConfig> parseOrders(JSONArray responseArray) {
        ArrayList<ShopConfig> orders = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++) {
            try {
                // The cast is checked per element. Errors inside parseOrder never reach this
                // catch, because parseOrder catches them itself.
                JSONObject res = (JSONObject) responseArray.get(i);
                ShopConfig appOrder = parseOrder(res);
                orders.add(appOrder);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return orders;
    }

    /**
     * Copies one server order into ShopConfig slots whose names do not match their content. For
     * example, storeName holds recordID, logoUrl the total and merchantKey the amount without VAT.
     * insertOrder, insertPaymentRequest and loadPaymentRequests rely on this exact pairing.
     */
    public static ShopConfig parseOrder(JSONObject res) {
        ShopConfig config = new ShopConfig();
        try {
            // recordID, cto_order_tyme, cto_amount, cto_without_vat, cto_vat, cto_long_order_id,
            // cto_currency, tr_paymentMethodType, items and cto_membership_discount are read
            // without has() checks. A missing one throws, and every field after it stays unset.
            config.setStoreName(res.getString("recordID"));
            config.setStoreState(res.getString("cto_order_tyme"));
            if (res.has("cto_due_date")) {
                config.setStoreCountry(res.getString("cto_due_date"));
            }
            if (res.has("cto_title")) {
                config.setCurrency(res.getString("cto_title"));
            }
            if (res.has("status_id")) {
                config.setStoreZip(res.getString("status_id"));
            }
            if (res.has("status_name")) {
                config.setStoreAddress(res.getString("status_name"));
            }
            if (res.has("status_date")) {
                config.setTaxId(res.getString("status_date"));
            }
            // The three money fields are kept as strings exactly as the server sent them. No
            // number parsing happens here, so formatting is preserved for display and storage.
            config.setLogoUrl(res.getString("cto_amount"));
            config.setMerchantKey(res.getString("cto_without_vat"));
            config.setMerchantSecret(res.getString("cto_vat"));
            if (res.has("cto_addr_country")) {
                config.setTwitterId(res.getString("cto_addr_country"));
            }
            if (res.has("cto_addr_state")) {
                config.setFacebookId(res.getString("cto_addr_state"));
            }
            if (res.has("cto_addr_city")) {
                config.setMetaDescription(res.getString("cto_addr_city"));
            }
            if (res.has("cto_addr_line1")) {
                config.setHeaderText(res.getString("cto_addr_line1"));
            }
            if (res.has("cto_addr_line2")) {
                config.setMetaTitle(res.getString("cto_addr_line2"));
            }
            if (res.has("cto_addr_postcode")) {
                config.setAnalyticsId(res.getString("cto_addr_postcode"));
            }
            if (res.has("cto_addr_name")) {
                config.setFooterText(res.getString("cto_addr_name"));
            }
            if (res.has("cto_addr_phone")) {
                config.setGooglePlusId(res.getString("cto_addr_phone"));
            }
            if (res.has("cto_note")) {
                config.setYoutubeId(res.getString("cto_note"));
            }
            if (res.has("cto_buyer_email")) {
                config.setDescription(res.getString("cto_buyer_email"));
            }
            if (res.has("cto_sipping")) {
                config.setSortOrder(res.getString("cto_sipping"));
            }
            if (res.has("cto_shipping_type_id")) {
                config.setShippingTypeId(res.getString("cto_shipping_type_id"));
            }
            if (res.has("ship_method_name")) {
                config.setShippingMethod(res.getString("ship_method_name"));
            }
            if (res.has("ship_method_time")) {
                config.setCouponCode(res.getString("ship_method_time"));
            }
            // Another required key: storeCity holds the long order id, and status holds the
            // currency code, which insertOrder writes to ord_currency.
            config.setStoreCity(res.getString("cto_long_order_id"));
            config.setStatus(res.getString("cto_currency"));
            config.setSiteUrl(res.getString("tr_paymentMethodType"));
            String mstr;
            // A payment status of "1" gets the menu_label_404 string resource as its display text,
            // and any other value gets the not_paid resource. The text goes into timeZone, which
            // insertOrder stores as ord_paymentStatus.
            if (res.has("tr_paymentMethodStatus")) {
                mstr = res.getString("tr_paymentMethodStatus");
                config.setTimeZone(mstr.equals("1") ? PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_404) : PaptapApplication.getAppContext().getResources().getString(R.string.not_paid));
            }
            // Keeps a normalised numeric flag beside the display text: "1" stays "1" and every
            // other value becomes "0". insertPaymentRequest stores this flag, and
            // updatePaymentRequest writes it unquoted into SQL.
            if (res.has("tr_paymentMethodStatus")) {
                mstr = res.getString("tr_paymentMethodStatus");
                config.setVersionCode(mstr.equals("1") ? "1" : "0");
            }
            // The raw items JSON string is kept in termsUrl, so the insert methods can store it
            // unchanged in ord_products and loadPaymentRequests can parse it again later.
            config.setTermsUrl(res.getString("items"));
            config.setKeyword(res.getString("cto_membership_discount"));

            ArrayList<ProductItem> products = new ArrayList<>();
            // This inner try isolates the product list: a malformed items string leaves an empty
            // product list while the order fields already read are kept.
            try {
                // Each entry needs tri_name, tri_quantity, tri_price and tri_orig_price. A missing
                // one stops the loop at that entry, and the items added before it are kept.
                JSONArray productList = new JSONArray(res.getString("items"));
                for (int j = 0; j < productList.length(); j++) {
                    JSONObject object;
                    object = productList.getJSONObject(j);
                    ProductItem item = new ProductItem();
                    item.setDescription(object.getString("tri_name"));
                    item.setShortDescription(object.getString("tri_quantity"));
                    item.setModel(object.getString("tri_price"));
                    item.setUnit(object.getString("tri_orig_price"));
                    if (object.has("tri_variation_values")) {
                        item.setSubcategory(object.getString("tri_variation_values"));
                    }
                    if (object.has("md_icon")) {
                        item.setVolume(object.getString("md_icon"));
                    }
                    products.add(item);
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            // Only reached when every required order key was present. If an outer getString failed
            // first, productList is never set on the returned object.
            config.setProductList(products);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        // Never returns null. On failure the caller receives an object holding whatever fields
        // were read before the exception.
        return config;
    }

    /**
     * Rebuilds ShopConfig objects from tbl_pay_request for the current business, newest ord_date
     * first, using the same slot pairing as parseOrder. orderId must not be null, since equals is
     * called on it; an empty string means no id filter.
     */
    public static ArrayList<ShopConfig> loadPaymentRequests(String orderId) {
        ArrayList<ShopConfig> orders = new ArrayList<>();
        DatabaseHelper databaseHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        String cond = "";
        // Example: orderId "77" adds " and ord_server_id = '77' ". The value goes through
        // sqlValue, so quotes inside it are doubled rather than ending the literal.
        if (!orderId.equals("")) {
            cond = String.format(" and ord_server_id = %s ", sqlValue(orderId));
        }
        // The biz id is inserted unquoted, so it must be a plain numeric value for the WHERE
        // clause to parse.
        Cursor cursor = databaseHelper.rawQuery(String.format("select * from tbl_pay_request where ord_biz_id=%s %s order by ord_date desc", Session.appSettings.getBizId(), cond));
        int count = cursor.getCount();
        // The count check keeps moveToFirst and the do-while from running on an empty result, in
        // which case an empty list is returned.
        if (count > 0) {
            cursor.moveToFirst();
            do {
                ShopConfig order = new ShopConfig();
                order.setStoreId(cursor.getString(cursor.getColumnIndex("ord_id")));
                order.setStoreName(cursor.getString(cursor.getColumnIndex("ord_server_id")));
                order.setStoreState(cursor.getString(cursor.getColumnIndex("ord_date")));
                order.setStoreCountry(cursor.getString(cursor.getColumnIndex("ord_due_date")));
                order.setCurrency(cursor.getString(cursor.getColumnIndex("ord_title")));
                order.setStatus(cursor.getString(cursor.getColumnIndex("ord_currency")));
                order.setLogoUrl(cursor.getString(cursor.getColumnIndex("ord_total")));
                order.setMerchantKey(cursor.getString(cursor.getColumnIndex("ord_sub_total")));
                order.setMerchantSecret(cursor.getString(cursor.getColumnIndex("ord_vat")));
                order.setStoreCity(cursor.getString(cursor.getColumnIndex("ord_long_id")));
                order.setSiteUrl(cursor.getString(cursor.getColumnIndex("ord_paymentMethodType")));
                // Only the stored "1"/"0" flag is saved for payment requests, so the display text
                // is rebuilt here from the same two string resources that parseOrder uses.
                Resources resources =PaptapApplication.getAppContext().getResources();
                order.setTimeZone(cursor.getString(cursor.getColumnIndex("ord_paymentStatus")).equals("1") ? resources.getString(R.string.menu_label_404) : resources.getString(R.string.not_paid));
                // Unlike parseOrder, the stored status is passed through unchanged, so versionCode
                // holds whatever tbl_pay_request contains for ord_paymentStatus.
                order.setVersionCode(cursor.getString(cursor.getColumnIndex("ord_paymentStatus")));
                // Marks rows loaded from tbl_pay_request. Server orders parsed by parseOrder leave
                // platform unset, so this value tells the two kinds apart.
                order.setPlatform("request");
                ArrayList<ProductItem> products = new ArrayList<>();
                try {
                    // ord_products holds the raw items JSON saved by insertPaymentRequest and is
                    // parsed exactly like the items array in parseOrder. Bad JSON leaves an empty
                    // product list for that row only.
                    JSONArray productList = new JSONArray(cursor.getString(cursor.getColumnIndex("ord_products")));
                    for (int j = 0; j < productList.length(); j++) {
                        JSONObject object;
                        object = productList.getJSONObject(j);
                        ProductItem item = new ProductItem();
                        item.setDescription(object.getString("tri_name"));
                        item.setShortDescription(object.getString("tri_quantity"));
                        item.setModel(object.getString("tri_price"));
                        item.setUnit(object.getString("tri_orig_price"));
                        if (object.has("tri_variation_values")) {
                            item.setSubcategory(object.getString("tri_variation_values"));
                        }
                        if (object.has("md_icon")) {
                            item.setVolume(object.getString("md_icon"));
                        }
                        products.add(item);
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                order.setProductList(products);
                orders.add(order);
            } while (cursor.moveToNext());
        }
        return orders;
    }

    /**
     * Writes one parsed server order to tbl_orders. With "insert or replace", SQLite replaces an
     * existing row when a uniqueness constraint on the table is hit, instead of failing.
     */
    private static void insertOrder(ShopConfig order) {
        DatabaseHelper databaseHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        // The biz id and the sqlValue result are the only unquoted placeholders, because sqlValue
        // already adds quotes. Every other value is wrapped in '%s' and passed through
        // AppUtils.escapeSql. ord_status takes storeZip (status_id), ord_status_date takes taxId
        // and ord_paymentStatus takes the display text in timeZone.
        String sql = String.format("insert or replace INTO tbl_orders (ord_biz_id,ord_server_id,ord_date,ord_sub_total,ord_vat,ord_total,ord_status,ord_status_date,ord_paymentMethodType,ord_paymentMethodLast4Digits,ord_paymentStatus,ord_sip_name,ord_sip_country,ord_sip_state,ord_sip_city,ord_sip_address1,ord_sip_address2,ord_sip_zip,ord_sip_phone,ord_comments,ord_SippingPrice,ord_ShippingTypeID,ord_ShippingTypeName,ord_ShippingTypeDays,ord_long_id,ord_status_name,ord_currency,ord_products,membership_discount) VALUES ( %s,%s,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                Session.appSettings.getBizId(), sqlValue(order.getStoreName()), AppUtils.escapeSql(order.getStoreState()), AppUtils.escapeSql(order.getMerchantKey()), AppUtils.escapeSql(order.getMerchantSecret()), AppUtils.escapeSql(order.getLogoUrl()), AppUtils.escapeSql(order.getStoreZip()), AppUtils.escapeSql(order.getTaxId()), AppUtils.escapeSql(order.getSiteUrl()), AppUtils.escapeSql(order.getContactPhone()), AppUtils.escapeSql(order.getTimeZone()), AppUtils.escapeSql(order.getFooterText()), AppUtils.escapeSql(order.getTwitterId()), AppUtils.escapeSql(order.getFacebookId()), AppUtils.escapeSql(order.getMetaDescription()), AppUtils.escapeSql(order.getHeaderText()), AppUtils.escapeSql(order.getMetaTitle()), AppUtils.escapeSql(order.getAnalyticsId()), AppUtils.escapeSql(order.getGooglePlusId()), AppUtils.escapeSql(order.getYoutubeId()), AppUtils.escapeSql(String.valueOf(order.getSortOrder())), AppUtils.escapeSql(order.getShippingTypeId()), AppUtils.escapeSql(order.getShippingMethod()), AppUtils.escapeSql(order.getCouponCode()), AppUtils.escapeSql(order.getStoreCity()), AppUtils.escapeSql(order.getStoreAddress()), AppUtils.escapeSql(order.getStatus()), AppUtils.escapeSql(order.getTermsUrl()), AppUtils.escapeSql(order.getKeyword()));
        databaseHelper.executeSql(sql);
    }

    /**
     * Returns a complete SQL literal: the word null for a null value, otherwise the value wrapped
     * in single quotes with embedded quotes doubled. For example, O'Neil becomes 'O''Neil'.
     */
    private static String sqlValue(String value) {
        return value == null ? "null" : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Stores one payment request under the current device id. Unlike insertOrder, it saves the
     * "1"/"0" flag from versionCode as ord_paymentStatus, plus the due date (storeCountry) and
     * title (currency) that only requests use.
     */
    private static void insertPaymentRequest(ShopConfig order) {
        DatabaseHelper databaseHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        // The device id is quoted but not escaped, and the biz id and server id stay unquoted
        // because the server id comes from sqlValue. Columns and values pair by position, so
        // adding a column means adding a placeholder and an argument at the same place.
        String sql = String.format("insert or replace INTO tbl_pay_request (ord_cust_id,ord_biz_id,ord_server_id,ord_date,ord_sub_total,ord_vat,ord_total,ord_paymentMethodType,ord_paymentMethodLast4Digits,ord_paymentStatus,ord_long_id,ord_currency,ord_products,ord_due_date,ord_title) VALUES ('%s', %s,%s,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                AppGlobals.Device.deviceId, Session.appSettings.getBizId(), sqlValue(order.getStoreName()), AppUtils.escapeSql(order.getStoreState()), AppUtils.escapeSql(order.getMerchantKey()), AppUtils.escapeSql(order.getMerchantSecret()), AppUtils.escapeSql(order.getLogoUrl()), AppUtils.escapeSql(order.getSiteUrl()), AppUtils.escapeSql(order.getContactPhone()), AppUtils.escapeSql(order.getVersionCode()), AppUtils.escapeSql(order.getStoreCity()), AppUtils.escapeSql(order.getStatus()), AppUtils.escapeSql(order.getTermsUrl()),AppUtils.escapeSql(order.getStoreCountry()),AppUtils.escapeSql(order.getCurrency()));
        databaseHelper.executeSql(sql);
    }

    /**
     * Changes only the payment method and payment flag of requests matching the server id in
     * storeName. Other stored fields keep their values.
     */
    public static void updatePaymentRequest(ShopConfig order) {
        DatabaseHelper databaseHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        // versionCode is placed unquoted, so it must be a numeric literal such as "1" or "0", as
        // produced by parseOrder. A null value becomes the text null, which stores SQL NULL.
        String sql = String.format("update tbl_pay_request set ord_paymentMethodType='%s',ord_paymentStatus = %s where ord_server_id = %s", AppUtils.escapeSql(order.getSiteUrl()), order.getVersionCode(), sqlValue(order.getStoreName()));
        databaseHelper.executeSql(sql);
    }

    /**
     * Sends the new status to the admin API as request type 24, which getJSON hands back to the
     * listener. The query values are formatted in without URL encoding, so they should be plain
     * ids and codes.
     */
    public void setOrderStatus(String bizId, String orderId, String status) {
        new HttpRequestTask(24, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&orderId=%s&status=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "setOrderStatus", bizId, orderId, status), null});
    }

    /**
     * Same call pattern as setOrderStatus but with the setOrderPaymentStatus action and request
     * type 25.
     */
    public void setOrderPaymentStatus(String bizId, String orderId, String status) {
        new HttpRequestTask(25, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&orderId=%s&status=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "setOrderPaymentStatus", bizId, orderId, status), null});
    }

    /**
     * Fixes the request type at 1, so the listener receives product pages under that type. Use
     * loadProductsPage when the caller must tell several product requests apart.
     */
    public void loadProducts(int existingItems, String variables, String categoryId) {
        loadProductsPage(existingItems, variables, 1, categoryId);
    }

    /**
     * The caller-chosen requestType is echoed to the listener, which lets several product lists
     * share one OrderApi. existingItems is sent as the server-side offset for paging.
     */
    public void loadProductsPage(int existingItems, String filter, int requestType, String categoryId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            // Reads the biz id from the MyApp activity rather than from Session, so this needs the
            // two-argument constructor.
            new HttpRequestTask(requestType, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&existingItems=%s&filter=%s&category=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "getProductsList", ((MyApp) activity).appSettings.getBizId(), Integer.valueOf(existingItems), filter, categoryId), null});
        } else {
            // The offline branch only shows a toast, and the listener is not called, so a caller
            // waiting for onResult gets no reply.
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Shortcut that fixes the request type at 13 for the orders list.
     */
    public void loadOrders(int existingItems) {
        loadOrdersList(existingItems, 13);
    }

    /**
     * existingItems tells the server how many orders are already loaded, so it can return the next
     * page. The reply reaches the listener under requestType.
     */
    public void loadOrdersList(int existingItems, int requestType) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            new HttpRequestTask(requestType, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&existingItems=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "getOrdersList", ((MyApp) activity).appSettings.getBizId(), Integer.valueOf(existingItems)), null});
        } else {
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Maps the product list reply into ProductItem objects. Each key is optional, and the "1"/"0"
     * flags become booleans. Setter names do not describe the content: setModel stores price,
     * setStock the original price and setCategory the SKU.
     */
    public static ArrayList<ProductItem> parseProducts(JSONArray responseArray) {
        ArrayList<ProductItem> products = new ArrayList<>();
        int i = 0;
        // The loop ends either at the end of the array or at the first JSONException. In both
        // cases the products parsed so far are returned, so one bad entry drops that entry and
        // everything after it.
        while (true) {
            try {
                // The index is incremented only after a full successful parse, so each element is
                // visited once.
                if (i < responseArray.length()) {
                    JSONObject object = responseArray.getJSONObject(i);
                    ProductItem item = new ProductItem();
                    if (object.has("id")) {
                        item.setCode(object.getString("id"));
                    }
                    if (object.has("name")) {
                        item.setDescription(object.getString("name"));
                    }
                    if (object.has("price")) {
                        item.setModel(object.getString("price"));
                    }
                    if (object.has("original_price")) {
                        item.setStock(object.getString("original_price"));
                    }
                    if (object.has("description")) {
                        item.setTaxRate(object.getString("description"));
                    }
                    if (object.has("pic")) {
                        item.setVolume(object.getString("pic"));
                    }
                    if (object.has("is_featured")) {
                        // Only the exact string "1" counts as true. Values such as "true" or "2"
                        // give false, and is_visible, has_discount and connected_to_cat follow the
                        // same rule.
                        item.setFeatured(object.getString("is_featured").equals("1"));
                    }
                    if (object.has("is_visible")) {
                        item.setNewProduct(object.getString("is_visible").equals("1"));
                    }
                    if (object.has("discount_type")) {
                        item.setWeight(object.getString("discount_type"));
                    }
                    if (object.has("discount_amount")) {
                        item.setWidth(object.getString("discount_amount"));
                    }
                    if (object.has("has_discount")) {
                        item.setDiscounted(object.getString("has_discount").equals("1"));
                    }
                    if (object.has("sku")) {
                        item.setCategory(object.getString("sku"));
                    }
                    if (object.has("weight")) {
                        item.setHeight(object.getString("weight"));
                    }
                    if (object.has("variants")) {
                        item.setDepth(object.getString("variants"));
                    }
                    if (object.has("categories_count")) {
                        item.setMinQuantity(object.getString("categories_count"));
                    }
                    if (object.has("connected_to_cat")) {
                        item.setAvailable(object.getString("connected_to_cat").equals("1"));
                    }
                    if (object.has("currency")) {
                        item.setPackaging(object.getString("currency"));
                    }
                    if (object.has("weight_units")) {
                        item.setLargeImageUrl(object.getString("weight_units"));
                    }
                    if (object.has("currency_symbol")) {
                        item.setSize(object.getString("currency_symbol"));
                    }
                    if (object.has("tax_rate")) {
                        item.setColour(object.getString("tax_rate"));
                    }
                    // getJSONArray throws if "categories" is present but not an array, which ends
                    // the whole parse through the outer catch. Inside the array, parseCategories
                    // skips bad entries one at a time.
                    if (object.has("categories")) {
                        JSONArray categories = object.getJSONArray("categories");
                        item.setCategories(parseCategories(categories));
                    }
                    if (object.has("attributes")) {
                        JSONArray attributes = object.getJSONArray("attributes");
                        item.setAttributesFromJson(attributes);
                    }
                    products.add(item);
                    i++;
                } else {
                    return products;
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
                return products;
            }
        }
    }

    public void hideProduct(String productId, String tostate) {
        // When online, a progress dialog is shown before the request as type 2. Nothing in this
        // class closes it, so the listener's handling of the reply is where that must happen.
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgressDialog("");
            new HttpRequestTask(2, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&productid=%s&tostate=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "hideProduct", ((MyApp) activity).appSettings.getBizId(), productId, tostate), null});
        } else {
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Flags one product as featured using request type 3. Like hideProduct, it shows the progress
     * dialog first and shows the no-internet toast when offline.
     */
    public void setProductFeatured(String productId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgressDialog("");
            new HttpRequestTask(3, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&productid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "setProductFeatured", ((MyApp) activity).appSettings.getBizId(), productId), null});
        } else {
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Deletes one product on the server as request type 4. It follows the same dialog-then-request
     * pattern, and no local table is changed here.
     */
    public void deleteProduct(String productId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgressDialog("");
            new HttpRequestTask(4, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&productid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "deleteProduct", ((MyApp) activity).appSettings.getBizId(), productId), null});
        } else {
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Posts the category ticks of one product as JSON. Each MenuItem2 carries the category id in
     * position and the ticked state in expanded, matching how parseCategories fills them.
     */
    public void saveProductCategories(String bizId, String productId, ArrayList<MenuItem2> allCategories) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            JSONArray array = new JSONArray();
            // An empty list still sends "data=[]", which the server receives as "no categories
            // ticked".
            if (allCategories.size() > 0) {
                for (int i = 0; i < allCategories.size(); i++) {
                    MenuItem2 mi = allCategories.get(i);
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("category_id", mi.getPosition());
                        // Example: a category with position 3 and expanded true adds
                        // {"category_id":3,"checked":true} to the array.
                        jo.put("checked", mi.getExpanded());
                        array.put(jo);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            // Sent as the request body together with bizId, in the three-element form url, bizId,
            // body that HttpRequestTask receives here. GET-style calls pass only a url and null
            // instead.
            String json = String.format("data=%s", array.toString());
            new HttpRequestTask(5, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&productid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "saveProductCategory", bizId, productId), bizId, json});
            return;
        }
        // Offline failure goes to the listener as type 0 with the no-internet message instead of a
        // toast. This path works without an activity, but it is silent if the listener is null.
        if (this.listener != null) {
            this.listener.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));
        }
    }

    /**
     * Deletes one product attribute as request type 6. The int id is boxed only so that it can be
     * formatted into the URL.
     */
    public void deleteAttribute(int tagId) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgressDialog("");
            new HttpRequestTask(6, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&attributeid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "deleteAttribute", ((MyApp) activity).appSettings.getBizId(), Integer.valueOf(tagId)), null});
        } else {
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * The caller supplies the full request body in json. Offline, the listener gets the same
     * type-0 message as in saveProductCategories.
     */
    public void saveAttributes(String bizId, String json) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            new HttpRequestTask(7, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "saveAttributes", bizId), bizId, json});
            return;
        }
        if (this.listener != null) {
            this.listener.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));
        }
    }

    /**
     * Fetches the category list as request type 8. parseCategories is the matching parser for the
     * reply's array.
     */
    public void loadCategories() {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            new HttpRequestTask(8, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "getCategoriesList", ((MyApp) activity).appSettings.getBizId()), null});
        } else {
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Each category needs an int id plus name and active. A missing key or wrong type skips that
     * entry, and the remaining entries are still parsed.
     */
    public static ArrayList<MenuItem2> parseCategories(JSONArray responseArray) {
        ArrayList<MenuItem2> result = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++) {
            try {
                // get(i) plus a cast throws ClassCastException for non-object elements, which the
                // broad Exception catch also turns into a skip.
                JSONObject object = (JSONObject) responseArray.get(i);
                MenuItem2 cat = new MenuItem2();
                cat.setPosition(object.getInt("id"));
                cat.setLabel(AppUtils.decodeText(object.getString("name")));
                // active is decoded first and then compared with "1", so only a decoded value of
                // exactly "1" marks the category as active.
                cat.setExpanded(AppUtils.decodeText(object.getString("active")).equals("1"));
                // connected_products is optional and read as an int. When it is absent, level
                // keeps the default from MenuItem2.
                if (object.has("connected_products")) {
                    cat.setLevel(object.getInt("connected_products"));
                }
                result.add(cat);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sends the new active state for one category as request type 9. status is passed through as
     * given, so the caller chooses its format.
     */
    public void setCategoryStatus(int id, String status) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            new HttpRequestTask(9, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&categoryid=%s&active=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "categoryStatus", ((MyApp) activity).appSettings.getBizId(), Integer.valueOf(id), status), null});
        } else {
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Deletes one category on the server as request type 10, after showing the progress dialog.
     */
    public void deleteCategory(int id) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgressDialog("");
            new HttpRequestTask(10, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&categoryid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "deleteCategory", ((MyApp) activity).appSettings.getBizId(), Integer.valueOf(id)), null});
        } else {
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Reuses the getProductsList action with a categoryid parameter as request type 11, so the
     * listener can tell this list apart from the paged lists of loadProductsPage.
     */
    public void loadCategoryProducts(int id) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            new HttpRequestTask(11, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&categoryid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "getProductsList", ((MyApp) activity).appSettings.getBizId(), Integer.valueOf(id)), null});
        } else {
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Posts which products belong to one category. Each ProductItem's code is the product id, and
     * isAvailable is the ticked state, matching how parseProducts fills connected_to_cat.
     */
    public void saveCategoryProducts(String bizId, int categoryId, ArrayList<ProductItem> allProducts) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            JSONArray array = new JSONArray();
            if (allProducts.size() > 0) {
                for (int i = 0; i < allProducts.size(); i++) {
                    ProductItem p = allProducts.get(i);
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("id", p.getCode());
                        jo.put("checked", p.isAvailable());
                        array.put(jo);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            String json = String.format("data=%s", array.toString());
            new HttpRequestTask(12, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&categoryid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "saveCategoryProduct", bizId, Integer.valueOf(categoryId)), bizId, json});
            return;
        }
        // Unlike saveProductCategories, the offline case here shows a toast, so this method needs
        // an activity and never calls the listener when offline.
        AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
    }

    /**
     * Every HttpRequestTask started with this as the callback ends here. The request type and raw
     * output are passed on unchanged, and listener must be non-null by then.
     */
    @Override
    public void getJSON(int requestType, String output) {
        this.listener.onResult(requestType, output);
    }

    /**
     * The where argument is used as the table name. A null or empty item_id leaves the statement
     * with no WHERE clause, so every row of that table is deleted. Otherwise only the row with
     * that cart_id goes. The result is whatever executeSql returns.
     */
    public static String deleteCartItem(String where, String item_id) {
        String resp = "";
        // Example: ("tbl_cart", "5") gives "DELETE FROM tbl_cart WHERE cart_id=5", while
        // ("tbl_cart", "") gives "DELETE FROM tbl_cart ", which empties the table.
        if (item_id == null || item_id.equals("")) {
            resp = String.format("DELETE FROM %s %s", where, "");
        } else {
            resp = String.format("DELETE FROM %s %s", where, "WHERE cart_id=" + item_id);
        }
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        return dbHelper.executeSql(resp);
    }

    /**
     * Adds a voucher as a single booking line with quantity "1" and item type "3". It uses the
     * inline column comments to map voucher getters to cart columns, and "INSERT OR REPLACE" so
     * that a clash on a unique column overwrites the row.
     */
    public static void insertBookingCartItem(Voucher voucheritem) {
        // Only the start date goes through escapeSql. The other strings, including the text from
        // buildBookingItemText, are placed inside quotes unchanged, and the biz id and product id
        // are unquoted.
        String sql = String.format("INSERT OR REPLACE INTO tbl_cart_booking (cart_biz_id,cart_product_id,cart_sku,cart_description,cart_price,cart_currency,cart_quantity,cart_variant_text,cart_variant_full_text,cart_variant_id,cart_picture,cart_item_type,cart_product_name,cart_discount,cart_item_id,cart_to_ship,cart_cuponClaimed,cart_cuponType,cart_timeLeft,cart_hours,cart_disclaimer,cart_full_description,cart_terms,cart_enddate,old_price,item_original_price) values (%s,%s,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                Session.appSettings.getBizId(), //cart_biz_id
                voucheritem.getImageUrl(), //cart_product_id
                "", //cart_sku
                "", //cart_description
                voucheritem.getDiscount(), //cart_price
                Session.getCurrency(), //cart_currency
                "1", //cart_quantity
                buildBookingItemText(voucheritem), //cart_variant_text
                "", //cart_variant_full_text
                "", //cart_variant_id
                voucheritem.getCode(), //cart_picture
                "3", //cart_item_type
                voucheritem.getBarcode(), //cart_product_name
                "0", //cart_discount
                "0", //cart_item_id
                "1", //cart_to_ship
                "", //cart_cuponClaimed
                AppUtils.escapeSql(voucheritem.getStartDate()), //cart_cuponType
                "", //cart_timeLeft
                "", //cart_hours
                "", //cart_disclaimer
                "", //cart_full_description
                "", //cart_terms
                "", //cart_enddate
                voucheritem.getDiscount(), //old_price
                ""); //item_original_price
        DatabaseHelper databaseHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        databaseHelper.executeSql(sql);
    }

    /**
     * Builds the line "<label>: <trimmed terms>, <label>: <date> (<time>)" from two string
     * resources. getCategory must be a whole-number string, or Long.valueOf throws
     * NumberFormatException before any text is built.
     */
    public static String buildBookingItemText(Voucher voucheritem) {
        // The same numeric value feeds both the time and the date formatter, so both describe one
        // moment.
        String timeStr = AppUtils.formatTime(Long.valueOf(voucheritem.getCategory()));
        String dateStr = AppUtils.formatDate(Long.valueOf(voucheritem.getCategory()));
        return String.format("%s: %s, %s: %s (%s)", PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_209), voucheritem.getTerms().trim(), PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_398), dateStr, timeStr);
    }

    /**
     * Returns the open cart lines of a business from the given table. cart_order_id=0 marks lines
     * not yet attached to an order, which linkCartToOrder later changes.
     */
    public static ArrayList<ProductItem> loadCartItems(String bizId, String table) {
        ArrayList<ProductItem> localCartItems = new ArrayList<>();
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        // The table name and bizId are inserted unquoted, so bizId must be numeric and the table
        // name must come from code, not user input.
        String sql = String.format("SELECT * FROM %s where cart_order_id=0 and cart_biz_id=%s", table, bizId);
        Cursor cursor = dbHelper.rawQuery(sql);
        // moveToFirst returns false on an empty result, which skips the loop and returns an empty
        // list.
        if (cursor.moveToFirst()) {
            do {
                localCartItems.add(cursorToCartItem(cursor, bizId));
            } while (cursor.moveToNext());
        }
        return localCartItems;
    }

    /**
     * qty and itemId are unquoted, so both must be plain numbers for the statement to parse.
     */
    public static void updateCartQuantity(String table, String itemId, String qty) {
        String sql = String.format("UPDATE %s set cart_quantity=%s where cart_id=%s", table, qty, itemId);
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        dbHelper.executeSql(sql);
    }

    /**
     * Posts to the shipping calculator as request type 628, with the caller receiving the reply.
     * The business id sent comes from Session, and shipturl is passed as the request body.
     */
    public static void calculateShipping(HttpRequestTask.JsonCallback caller, String bizId, String shipturl) {
        new HttpRequestTask(628, caller, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/calculate_shipping.php", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext())), Session.appSettings.getBizId(), shipturl});
    }

    /**
     * Same posting pattern as calculateShipping, with the order id as the body and request type
     * 633 going back to the given caller.
     */
    public static void setCustomerOrder(HttpRequestTask.JsonCallback caller, String orderId) {
        new HttpRequestTask(633, caller, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/set_customer_order.php", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext())), Session.appSettings.getBizId(), orderId});
    }

    /**
     * Sends the user id with the Session business id as request type 634, and the reply goes to
     * the given caller.
     */
    public static void getCustomerNumber(HttpRequestTask.JsonCallback caller, String userId) {
        new HttpRequestTask(634, caller, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/get_customer_number.php", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext())), Session.appSettings.getBizId(), userId});
    }

    /**
     * Saves a locally placed order in tbl_orders with status "1" and the current time.
     * linkCartToOrder should be called right after it, because that method takes the newest ord_id
     * to be this order.
     */
    public static void insertOrderRecord(ShopConfig order, String serverId, String json) {
        // The two datetime('now') placeholders are unquoted so SQLite evaluates the function and
        // stores the current UTC time. serverId is unquoted, so it must be a numeric or NULL
        // literal. ord_total and membership_discount are quoted but not escaped.
        String sql = String.format("INSERT INTO tbl_orders (ord_biz_id,ord_server_id,ord_date,ord_sub_total,ord_vat,ord_total,ord_status,ord_status_date,ord_paymentMethodType,ord_paymentMethodLast4Digits,ord_paymentStatus,ord_sip_name,ord_sip_country,ord_sip_state,ord_sip_city,ord_sip_address1,ord_sip_address2,ord_sip_zip,ord_sip_phone,ord_comments,ord_SippingPrice,ord_ShippingTypeID,ord_ShippingTypeName,ord_ShippingTypeDays,membership_discount,ord_currency,ord_products) VALUES ( %s,%s,%s,'%s','%s','%s','%s',%s,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                Session.appSettings.getBizId(), //ord_biz_id
                serverId, //ord_server_id
                "datetime('now')", //ord_date
                AppUtils.escapeSql(order.getMerchantKey()), //ord_sub_total
                AppUtils.escapeSql(order.getMerchantSecret()), //ord_vat
                order.getLogoUrl(), //ord_total
                "1", //ord_status
                "datetime('now')", //ord_status_date
                AppUtils.escapeSql(order.getSiteUrl()), //ord_paymentMethodType
                AppUtils.escapeSql(order.getContactPhone()), //ord_paymentMethodLast4Digits
                AppUtils.escapeSql(order.getTimeZone()), //ord_paymentStatus
                AppUtils.escapeSql(order.getFooterText()), //ord_sip_name
                AppUtils.escapeSql(order.getTwitterId()), //ord_sip_country
                AppUtils.escapeSql(order.getFacebookId()), //ord_sip_state
                AppUtils.escapeSql(order.getMetaDescription()), //ord_sip_city
                AppUtils.escapeSql(order.getHeaderText()), //ord_sip_address1
                AppUtils.escapeSql(order.getMetaTitle()), //ord_sip_address2
                AppUtils.escapeSql(order.getAnalyticsId()), //ord_sip_zip
                AppUtils.escapeSql(order.getGooglePlusId()), //ord_sip_phone
                AppUtils.escapeSql(order.getYoutubeId()), //ord_comments
                AppUtils.escapeSql(order.getSortOrder()), //ord_SippingPrice
                AppUtils.escapeSql(order.getShippingTypeId()), //ord_ShippingTypeID
                AppUtils.escapeSql(order.getShippingMethod()), //ord_ShippingTypeName
                AppUtils.escapeSql(order.getCouponCode()), //ord_ShippingTypeDays
                order.getKeyword(), //membership_discount
                AppUtils.escapeSql(order.getStatus()), //ord_currency
                json); //ord_products
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        dbHelper.executeSql(sql);
    }

    /**
     * Returns the highest ord_id, which after insertOrderRecord is the row just added.
     */
    public static String getLastOrderId() {
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        return dbHelper.querySingleValue("select max(ord_id) from tbl_orders");
    }

    /**
     * Attaches every open cart line (cart_order_id=0) of the current business in the given table
     * to the newest order. Lines added later stay open, because only rows that are still 0 are
     * matched.
     */
    public static void linkCartToOrder(String table) {
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        // The id is read before the update, so an order inserted by another path between the two
        // calls would receive these cart lines instead.
        String last_order_id = OrderApi.getLastOrderId();
        String sql = String.format("update %s set cart_order_id=%s where cart_biz_id=%s and cart_order_id=0", table, last_order_id, Session.appSettings.getBizId());
        dbHelper.executeSql(sql);
    }

    /**
     * Stores the card value and payment type in tbl_settings for reuse.
     */
    public static void saveUserPaymentSettings(String cardNo, String paytype) {
        // There is no WHERE clause, so every row of tbl_settings is updated. The values are quoted
        // but not escaped, so an apostrophe in either breaks the statement.
        String sql = String.format("update tbl_settings set USR_CC='%s',USR_PAYMENT_TYPE='%s'", cardNo, paytype);
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        dbHelper.executeSql(sql);
    }

    /**
     * Builds an in-memory cart line from a ProfileData row, ready for insertCartItem. The line has
     * quantity "1", the session currency, the given variant text in subcategory and the given
     * price.
     */
    public static ProductItem createCartItemFromProduct(ProfileData object, String text, float price) {
        ProductItem item = new ProductItem();
        // A missing or empty picture (kept in email) falls back to a no-image path under the base
        // URL setting, so cart_picture is never empty.
        if (AppUtils.isNullOrEmpty(object.getEmail())) {
            item.setVolume(String.format("%s/images/fresh-layout/noimage.png", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext())));
        } else {
            item.setVolume(object.getEmail());
        }
        item.setWarranty(object.getCategoryName());
        item.setDescription(object.getPhone());
        item.setDiscount("");
        // price + "" uses Float's decimal form. For example, 12.5f becomes "12.5" and 10f becomes
        // "10.0", and that string is stored in cart_price.
        item.setModel(price + "");
        item.setStock(object.getRawSecond());
        item.setBarcode("");
        item.setCode(object.getLevel() + "");
        item.setEan("");
        item.setImageUrl(object.getY3() + "");
        item.setSupplier("");
        item.setMaterial("");
        item.setMaxOrder("");
        item.setPackSize("");
        item.setWarehouse("");
        item.setTaxRate("");
        item.setCountryOfOrigin("");
        // Fields the cart insert reads are set to "" instead of being left null, because
        // String.format would write the text "null" into the quoted columns.
        item.setShortDescription("1");
        item.setPackaging(Session.getCurrency());
        item.setCategory(object.getName());
        item.setWidth("");
        item.setSubcategory(text);
        // Locale.ENGLISH keeps the digits ASCII on devices whose default locale uses other
        // numerals. This value is what insertCartItem stores in cart_to_ship.
        item.setCost(String.format(Locale.ENGLISH, "%d", object.getTotalCount()));
        return item;
    }

    /**
     * Adds one ProductItem as a new tbl_cart row, using the same slot pairing that
     * cursorToCartItem reads back. For example, code goes to cart_product_id, model to cart_price
     * and shortDescription to cart_quantity.
     */
    public static void insertCartItem(ProductItem item) {
        // Plain INSERT, unlike the booking insert, so every call adds a separate line even for the
        // same product. The biz id and product id are unquoted, and the values escaped are only
        // those that carry free text.
        String sql = String.format("INSERT INTO tbl_cart (cart_biz_id,cart_product_id,cart_sku,cart_description,cart_price,cart_currency,cart_quantity,cart_variant_text,cart_variant_full_text,cart_variant_id,cart_picture,cart_item_type,cart_product_name,cart_discount,cart_item_id,cart_to_ship,cart_cuponClaimed,cart_cuponType,cart_timeLeft,cart_hours,cart_disclaimer,cart_full_description,cart_terms,cart_enddate,old_price,parent_id,item_original_price) values (%s,%s,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                Session.appSettings.getBizId(), //cart_biz_id
                item.getCode(), //cart_product_id
                item.getCategory(), //cart_sku
                AppUtils.escapeSql(item.getDiscount()), //cart_description
                item.getModel(), //cart_price
                Session.getCurrency(), //cart_currency
                item.getShortDescription(), //cart_quantity
                AppUtils.escapeSql(item.getSubcategory()), //cart_variant_text
                AppUtils.escapeSql(item.getDepth()), //cart_variant_full_text
                "", //cart_variant_id
                item.getVolume(), //cart_picture
                item.getImageUrl(), //cart_item_type
                AppUtils.escapeSql(item.getDescription()), //cart_product_name
                item.getWidth(), //cart_discount
                "0", //cart_item_id
                item.getCost(), //cart_to_ship
                AppUtils.escapeSql(item.getMaterial()), //cart_cuponClaimed
                AppUtils.escapeSql(item.getWarranty()), //cart_cuponType
                AppUtils.escapeSql(item.getMaxOrder()), //cart_timeLeft
                AppUtils.escapeSql(item.getPackSize()), //cart_hours
                AppUtils.escapeSql(item.getWarehouse()), //cart_disclaimer
                AppUtils.escapeSql(item.getBarcode()), //cart_full_description
                AppUtils.escapeSql(item.getTerms()), //cart_terms
                AppUtils.escapeSql(item.getCountryOfOrigin()), //cart_enddate
                item.getStock(), //old_price
                item.getOriginalCartId(), //parent_id
                item.getUnit()); //item_original_price
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        dbHelper.executeSql(sql);
    }

    /**
     * Stores the loyalty card id used on a cart line. cursorToCartItem reads it back into
     * productName, and refreshCartDiscounts then turns it into a LoyaltyCard.
     */
    public static void setCartReward(String table, String id, String reward_id) {
        String sql = String.format("UPDATE %s SET reward_id = '%s' WHERE cart_id = %s", table, reward_id, id);
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        dbHelper.executeSql(sql);
    }

    /**
     * Returns the highest cart_id in the table, or -1 when the table is empty, for example to find
     * the row insertCartItem just added.
     */
    public static int getLastCartId(String table) {
        String sql = String.format("SELECT cart_id FROM %s ORDER BY cart_id DESC LIMIT 1;", table);
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        Cursor cursor = dbHelper.rawQuery(sql);
        int res = -1;
        if (cursor != null && cursor.moveToFirst()) {
            // cart_id is read as a string and parsed, so a non-numeric value would throw
            // NumberFormatException.
            res = Integer.valueOf(cursor.getString(0));
        }
        return res;
    }

    /**
     * The price is stored quoted as given, so the caller decides its format.
     */
    public static void updateCartPrice(String table, String itemId, String price) {
        String sql = String.format("UPDATE %s set cart_price = '%s' WHERE cart_id = %s", table, price, itemId);
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        dbHelper.executeSql(sql);
    }

    /**
     * Returns null when no card matches. Otherwise the first matching row is converted by
     * LoyaltyRepository.readLoyaltyCard. cardNumber is unquoted, so it must be numeric.
     */
    public static LoyaltyCard loadLoyaltyCard(String cardNumber) {
        LoyaltyCard res = null;
        String sql = String.format("SELECT * FROM tbl_loyalty WHERE lo_card_id = %s", cardNumber);
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        Cursor cursor = dbHelper.rawQuery(sql);
        // The null check covers a helper that returns no cursor, and moveToFirst covers an empty
        // result.
        if (cursor != null && cursor.moveToFirst()) {
            res = LoyaltyRepository.readLoyaltyCard(cursor);
        }
        return res;
    }

    /**
     * Reads one cart row into a ProductItem using the pairing written by insertCartItem. The row
     * id goes into length, reward_id into productName and parent_id into originalCartId. cart_vat,
     * parent_id, item_original_price and reward_id must exist in the queried table, or
     * getColumnIndex returns -1 and getString fails.
     */
    public static ProductItem cursorToCartItem(Cursor cursor, String bizId) {
        ProductItem appCartItem = new ProductItem();
        appCartItem.setLength(cursor.getString(cursor.getColumnIndex("cart_id")));
        appCartItem.setVolume(cursor.getString(cursor.getColumnIndex("cart_picture")));
        appCartItem.setCode(cursor.getString(cursor.getColumnIndex("cart_product_id")));
        appCartItem.setCategory(cursor.getString(cursor.getColumnIndex("cart_sku")));
        appCartItem.setDescription(cursor.getString(cursor.getColumnIndex("cart_product_name")));
        appCartItem.setDiscount(cursor.getString(cursor.getColumnIndex("cart_description")));
        appCartItem.setModel(cursor.getString(cursor.getColumnIndex("cart_price")));
        appCartItem.setPackaging(cursor.getString(cursor.getColumnIndex("cart_currency")));
        appCartItem.setShortDescription(cursor.getString(cursor.getColumnIndex("cart_quantity")));
        appCartItem.setSubcategory(cursor.getString(cursor.getColumnIndex("cart_variant_text")));
        appCartItem.setDepth(cursor.getString(cursor.getColumnIndex("cart_variant_full_text")));
        appCartItem.setImageUrl(cursor.getString(cursor.getColumnIndex("cart_item_type")));
        appCartItem.setWidth(cursor.getString(cursor.getColumnIndex("cart_discount")));
        appCartItem.setTags(cursor.getString(cursor.getColumnIndex("cart_vat")));
        appCartItem.setEan(cursor.getString(cursor.getColumnIndex("cart_item_id")));
        appCartItem.setCost(cursor.getString(cursor.getColumnIndex("cart_to_ship")));
        appCartItem.setMaterial(cursor.getString(cursor.getColumnIndex("cart_cuponClaimed")));
        appCartItem.setWarranty(cursor.getString(cursor.getColumnIndex("cart_cuponType")));
        appCartItem.setMaxOrder(cursor.getString(cursor.getColumnIndex("cart_timeLeft")));
        appCartItem.setPackSize(cursor.getString(cursor.getColumnIndex("cart_hours")));
        appCartItem.setWarehouse(cursor.getString(cursor.getColumnIndex("cart_disclaimer")));
        appCartItem.setTaxRate(cursor.getString(cursor.getColumnIndex("cart_full_description")));
        appCartItem.setBarcode(cursor.getString(cursor.getColumnIndex("cart_terms")));
        appCartItem.setCountryOfOrigin(cursor.getString(cursor.getColumnIndex("cart_enddate")));
        appCartItem.setStock(cursor.getString(cursor.getColumnIndex("old_price")));
        // The business id comes from the caller, not from the row, so items read with a wrong
        // bizId carry that value.
        appCartItem.setRating(bizId + "");
        // cart_currency fills both packaging and currency, which keeps the two in step.
        appCartItem.setCurrency(cursor.getString(cursor.getColumnIndex("cart_currency")));
        appCartItem.setOriginalCartId(cursor.getString(cursor.getColumnIndex("parent_id")));
        appCartItem.setUnit(cursor.getString(cursor.getColumnIndex("item_original_price")));
        appCartItem.setProductName(cursor.getString(cursor.getColumnIndex("reward_id")));
        // product id followed by the last 8 digits of the current time in seconds
        Long tsLong = System.currentTimeMillis() / 1000;
        // Example: product id "42" with epoch seconds ending in "55501234" gives "4255501234". The
        // time string must have at least 8 digits, which holds for current epoch seconds.
        appCartItem.setSupplier(String.format("%s%s", cursor.getString(cursor.getColumnIndex("cart_product_id")), tsLong.toString().substring(tsLong.toString().length() - 8)));
        return appCartItem;
    }

    /**
     * Links a cart line to a parent line. The value is stored quoted, and insertCartItem writes
     * originalCartId to the same column.
     */
    public static void setCartParentId(String table, String id, String parent_id) {
        String sql = String.format("UPDATE %s set parent_id = '%s' WHERE cart_id = %s", table, parent_id, id);
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        dbHelper.executeSql(sql);
    }

    /**
     * Writes the original price that cursorToCartItem reads back into unit.
     */
    public static void setCartOriginalPrice(String table, String id, String price) {
        String sql = String.format("UPDATE %s SET item_original_price = '%s' WHERE cart_id = %s", table, price, id);
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        dbHelper.executeSql(sql);
    }

    /**
     * Returns the stored quantity of one line, or -1 when no row has that cart_id. A non-numeric
     * quantity makes Integer.valueOf throw.
     */
    public static int getCartQuantity(String table, String id) {
        String sql = String.format("SELECT * FROM %s WHERE cart_id = %s", table, id);
        DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        Cursor cursor = dbHelper.rawQuery(sql);
        int res = -1;
        if (cursor != null && cursor.moveToFirst()) {
            res = Integer.valueOf(cursor.getString(cursor.getColumnIndex("cart_quantity")));
        }
        return res;
    }

    /**
     * For each cart line with a reward id, attaches the matching LoyaltyCard from tbl_loyalty. It
     * also marks the card with that id as expired in Session.loyaltyCardsByCode for the item's
     * product code, so the same card is not offered again.
     */
    public static void refreshCartDiscounts(ArrayList<ProductItem> cartItems) {
        int count = cartItems.size();
        for (int i = 0; i < count; i++) {
            ProductItem item = cartItems.get(i);
            String reward_id = item.getProductName();
            // Null and empty reward ids are both skipped, so lines without a reward get no card
            // and change no session state.
            if (!(reward_id == null || reward_id.equals(""))) {
                item.setShipping(OrderApi.loadLoyaltyCard(reward_id));
                // Cards are grouped by product code. A code with no entry returns null, and then
                // only the attached card is set.
                ArrayList<LoyaltyCard> cards = Session.loyaltyCardsByCode.get(item.getCode());
                if (cards != null) {
                    int cardCount = cards.size();
                    for (int j = 0; j < cardCount; j++) {
                        LoyaltyCard lc = cards.get(j);
                        // Stops at the first card whose id matches, so at most one card per cart
                        // line is marked as expired.
                        if (lc.getCardId().equals(reward_id)) {
                            lc.setExpired(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a ContentBlock as a tbl_cart line with quantity "1", discount "0" and cart_to_ship "0",
     * using the given bizId instead of the Session value. The inline comments pair each getter
     * with its column.
     */
    public static void insertCartFromProduct(ContentBlock product, String bizId) {

        // padding and bizId go unquoted into the numeric columns. subtitle, format, rowId and
        // displayMode are quoted but not escaped, while the remaining text columns go through
        // escapeSql.
        String sql = String.format("INSERT INTO tbl_cart (cart_biz_id,cart_product_id,cart_sku,cart_description,cart_price,cart_currency,cart_quantity,cart_variant_text,cart_variant_full_text,cart_variant_id,cart_picture,cart_item_type,cart_product_name,cart_discount,cart_item_id,cart_to_ship,cart_cuponClaimed,cart_cuponType,cart_timeLeft,cart_hours,cart_disclaimer,cart_full_description,cart_terms,cart_enddate,old_price,parent_id,item_original_price) values (%s,%s,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                bizId, //cart_biz_id
                product.getPadding(), //cart_product_id
                "", //cart_sku
                product.getSubtitle(), //cart_description
                product.getFormat(), //cart_price
                Session.getCurrency(), //cart_currency
                "1", //cart_quantity
                "", //cart_variant_text
                "", //cart_variant_full_text
                "", //cart_variant_id
                product.getRowId(), //cart_picture
                product.getDisplayMode(), //cart_item_type
                AppUtils.escapeSql(product.getPlaceholder()), //cart_product_name
                "0", //cart_discount
                "0", //cart_item_id
                "0", //cart_to_ship
                AppUtils.escapeSql(product.getHint()), //cart_cuponClaimed
                AppUtils.escapeSql(product.getDefaultValue()), //cart_cuponType
                AppUtils.escapeSql(product.getIcon()), //cart_timeLeft
                AppUtils.escapeSql(product.getColor()), //cart_hours
                AppUtils.escapeSql(product.getFontSize()), //cart_disclaimer
                AppUtils.escapeSql(product.getAlignment()), //cart_full_description
                AppUtils.escapeSql(product.getMargin()), //cart_terms
                AppUtils.escapeSql(product.getBorderStyle()), //cart_enddate
                "", //old_price
                "", //parent_id
                ""); //item_original_price
        DatabaseHelper databaseHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        databaseHelper.executeSql(sql);
    }

    /**
     * Returns an open cursor over saved orders that have a shipping name, newest ord_id first. The
     * caller owns the cursor and must close it.
     */
    public static Cursor loadOrdersWithShipName() {
        DatabaseHelper databaseHelper = new DatabaseHelper(PaptapApplication.getAppContext());
        // Rows with an empty ord_sip_name are excluded. So are rows where it is NULL, because
        // NULL<>'' is not true in SQLite.
        String sql = "SELECT * FROM tbl_orders where ord_sip_name<>'' order by ord_id desc";
        Cursor cursor = databaseHelper.rawQuery(sql);
        return cursor;
    }
}
