/*
 * Handles incoming push messages. It checks the chat customer and user settings, reports reads and
 * opens to the server, builds the notification icon, caches server push lists in the local
 * tbl_push table and reads them back. It also turns a push's JSON into the Bundle of navigation
 * keys that a screen opens with. No state is kept between calls: each database call opens a new
 * DatabaseHelper, and getJSON does nothing with the replies.
 */
package com.biz;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.app.model.Receipt;
import com.app.model.AppState.Session;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifications implements HttpRequestTask.JsonCallback {
    /**
     * True only when the chat_cust_id setting exists and equals the push's CustDeviceId extra; an
     * unset setting gives false.
     */
    public static boolean isChatCustomer(Bundle extras) {
        return AppUtils.getSetting("chat_cust_id", PaptapApplication.getAppContext()) != null && AppUtils.getSetting("chat_cust_id", PaptapApplication.getAppContext()).equals(extras.getString("CustDeviceId"));
    }

    /**
     * The report runs on a new thread so the caller never waits on the network; with no network
     * nothing is sent and nothing is queued, and any failure inside the thread is swallowed.
     */
    public static void reportPushRead(final Bundle extras) {
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ApiClient.setPushRead(extras.getString("biz_id"), extras.getString("push_id"), PaptapApplication.getAppContext());
                    } catch (Exception e) {

                    }
                }
            }).start();
        }
    }

    public static void markPushOpened(String push_unique_id) {
        // The request is fire-and-forget: its callback is null, so the reply is never read, and
        // the session's business id goes both into the query and to the task.
        new HttpRequestTask(641, null, PaptapApplication.getAppContext()).execute(String.format("%s/api/get_push.php?action=%s&push_id=%s&bizid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "setOpen", push_unique_id, Session.appSettings.getBizId()), Session.appSettings.getBizId());
    }

    public static boolean isSpecialUser() {
        // The user_id setting defaults to 0, so an unset id gives "0" and false; only a stored
        // value whose text is exactly "2" gives true.
        return AppUtils.getSetting("user_id", Integer.valueOf(0), PaptapApplication.getAppContext()).toString().equals("2");
    }

    /**
     * The business icon name comes from tbl_favorites when a row exists, otherwise from the
     * biz_icon extra. It is loaded at 50x50 and then rescaled for the screen density. Any load
     * exception or null result falls back to the bundled app icon.
     */
    public static Bitmap loadBizIcon(Bundle extras) {
        Resources resources = PaptapApplication.getAppContext().getResources();
        Bitmap prof_pic;
        String icon = new DatabaseHelper(PaptapApplication.getAppContext()).querySingleValue(String.format("SELECT biz_icon FROM tbl_favorites WHERE biz_id = %s", new Object[]{DatabaseUtils.sqlEscapeString(String.valueOf(extras.getString("biz_id")))}));
        // The favorites lookup counts as empty when its text contains "Index 0 requested" or is
        // the empty string.
        if (icon.contains("Index 0 requested") || icon.equals("")) {
            icon = extras.getString("biz_icon");
        }
        ImageLoader imageLoader = new ImageLoader(PaptapApplication.getAppContext());
        try {
            // A biz_icon extra containing "user_" is a customer picture, loaded from
            // cust_pic/<biz_id>/ and cached under customers/. Anything else, including a missing
            // extra, loads the looked-up name from the server root and caches it under icon/.
            if (extras.getString("biz_icon") == null || !extras.getString("biz_icon").contains("user_")) {
                prof_pic = imageLoader.loadBitmap(AppUtils.resolveImageUrl(String.format("%s/%s", new Object[]{AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), icon}), icon), String.format("icon/%s", new Object[]{extras.getString("biz_id")}), 50, 50);
            } else {
                prof_pic = imageLoader.loadBitmap(AppUtils.resolveImageUrl(String.format("%s/cust_pic/%s/%s", new Object[]{AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), extras.getString("biz_id"), extras.getString("biz_icon")}), extras.getString("biz_icon")), String.format("customers/%s", new Object[]{extras.getString("biz_id")}), 50, 50);
            }
        } catch (Exception e) {
            prof_pic = BitmapFactory.decodeResource(resources, R.drawable.icon);
        }
        // Icon size in pixels depends on the screen density
        int small_svg_size = 72;
        if (prof_pic != null) {
            DisplayMetrics dm = PaptapApplication.getAppContext().getResources().getDisplayMetrics();
            // At 160 dpi (mdpi), a screen under 800 px wide gets 48 and a wider one keeps 72. 213
            // and 240 keep 72, 320 gets 96, and every other density, such as 120 or 480, gets 144.
            // For example, 320 dpi turns the 50x50 bitmap into 96x96.
            switch (dm.densityDpi) {
                case 160:
                    if (dm.widthPixels < 800) {
                        small_svg_size = 48;
                        break;
                    }
                    break;
                case 213:
                case 240:
                    break;
                case 320:
                    small_svg_size = 96;
                    break;
                default:
                    small_svg_size = 144;
                    break;
            }
            prof_pic = Bitmap.createScaledBitmap(prof_pic, small_svg_size, small_svg_size, true);
        } else {
            prof_pic = BitmapFactory.decodeResource(resources, R.drawable.icon);
        }
        return prof_pic;
    }

    public static String getLatestPushId(String biz_id) {
        String push_id = new DatabaseHelper(PaptapApplication.getAppContext()).querySingleValue(String.format("select max(push_id) from tbl_push where push_biz_id = %s and push_source='push'", new Object[]{DatabaseUtils.sqlEscapeString(String.valueOf(biz_id))}));
        // Callers always get an id: a null or empty max becomes "0". Only rows whose push_source
        // is 'push' count, so reminders keep a separate maximum.
        return AppUtils.isNullOrEmpty(push_id) ? "0" : push_id;

    }

    public static String getLatestReminderId(String biz_id) {
        // Same query as getLatestPushId, but restricted to push_source 'reminder'.
        String push_id = new DatabaseHelper(PaptapApplication.getAppContext()).querySingleValue(String.format("select max(push_id) from tbl_push where push_biz_id = %s and push_source='reminder'", new Object[]{DatabaseUtils.sqlEscapeString(String.valueOf(biz_id))}));
        return AppUtils.isNullOrEmpty(push_id) ? "0" : push_id;

    }

    /**
     * Rows come newest push_sent_time first, capped at limit. The columns map to setters in this
     * order: push_id→setIndex, push_biz_id→setTotal, push_html→setLastFour,
     * push_message→setAmount, push_open_time→setBank, push_sent_time→setReference,
     * push_in_server→setVoided, push_header→setSubtotal, push_type→setDate,
     * push_external_id→setStore, push_level→setCashier, push_mod_id→setTime,
     * push_view_android→setTerminal.
     */
    public static ArrayList<Receipt> loadPushList(String biz_id, int limit) {
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
        ArrayList<Receipt> receipts = new ArrayList();
        Cursor rs = db.rawQuery(String.format("select * from tbl_push where push_biz_id=%s order by push_sent_time desc limit %s", new Object[]{DatabaseUtils.sqlEscapeString(String.valueOf(biz_id)), Integer.valueOf(limit)}));
        if (rs.getCount() > 0) {
            rs.moveToFirst();
            while (true) {
                Receipt receipt = new Receipt();
                // Integer.parseInt throws on non-numeric push_id or push_biz_id, and that aborts
                // the whole read.
                receipt.setIndex(Integer.parseInt(rs.getString(rs.getColumnIndex("push_id"))));
                receipt.setTotal(Integer.parseInt(rs.getString(rs.getColumnIndex("push_biz_id"))));
                receipt.setLastFour(rs.getString(rs.getColumnIndex("push_html")));
                receipt.setAmount(rs.getString(rs.getColumnIndex("push_message")));
                receipt.setBank(rs.getString(rs.getColumnIndex("push_open_time")));
                receipt.setReference(rs.getString(rs.getColumnIndex("push_sent_time")));
                // Boolean.valueOf is true only for the text "true" in any case, so "1" becomes
                // false.
                receipt.setVoided(Boolean.valueOf(rs.getString(rs.getColumnIndex("push_in_server"))).booleanValue());
                receipt.setSubtotal(rs.getString(rs.getColumnIndex("push_header")));
                receipt.setDate(rs.getString(rs.getColumnIndex("push_type")));
                receipt.setStore(rs.getString(rs.getColumnIndex("push_external_id")));
                receipt.setCashier(rs.getString(rs.getColumnIndex("push_level")));
                receipt.setTime(rs.getString(rs.getColumnIndex("push_mod_id")));
                receipt.setTerminal(rs.getString(rs.getColumnIndex("push_view_android")));
                receipts.add(receipt);
                if (!rs.moveToNext()) {
                    break;
                }
            }
        }
        rs.close();
        return receipts;
    }

    /**
     * Each item is upserted under the biz_id argument, not any business id inside the item. Every
     * value is bound as an escaped SQL string literal, and insert or replace overwrites a row that
     * clashes on a unique key instead of failing.
     */
    public static void savePushList(String biz_id, JSONArray push_list_data) {
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
        int i = 0;
        while (i < push_list_data.length()) {
            try {
                JSONObject item = push_list_data.getJSONObject(i);
                // Module id 1 is stored locally as 29
                String push_mod_id = item.getString("push_mod_id").equals("1") ? "29" : item.getString("push_mod_id");
                db.executeSql(String.format("insert or replace into tbl_push (push_id,push_biz_id,push_html,push_message,push_open_time,push_sent_time,push_in_server,push_header,push_type,push_external_id,push_level,push_mod_id,push_view_android,push_source) values (%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)",
                        new Object[]{DatabaseUtils.sqlEscapeString(item.getString("push_id")), DatabaseUtils.sqlEscapeString(String.valueOf(biz_id)), DatabaseUtils.sqlEscapeString(item.getString("push_html")), DatabaseUtils.sqlEscapeString(item.getString("push_message")), DatabaseUtils.sqlEscapeString(item.getString("push_open_time")), DatabaseUtils.sqlEscapeString(item.getString("push_sent_time")), DatabaseUtils.sqlEscapeString(item.getString("push_in_server")), DatabaseUtils.sqlEscapeString(item.getString("push_header")), DatabaseUtils.sqlEscapeString(item.getString("push_type")), DatabaseUtils.sqlEscapeString(item.getString("push_external_id")), DatabaseUtils.sqlEscapeString(item.getString("push_level")), DatabaseUtils.sqlEscapeString(push_mod_id), DatabaseUtils.sqlEscapeString(item.getString("push_view_android")), DatabaseUtils.sqlEscapeString(item.getString("push_source"))}));
                i++;
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Unlike the other push builders, this one does not mark the push opened. A missing JSON key
     * keeps only the keys put before it: with no "level", the bundle holds just Layout,
     * ms_view_type and modID.
     */
    public static Bundle buildPushTabBundle(JSONObject push_data, String ms_tab_data) {
        Bundle bundle = new Bundle();
        try {
            bundle.putString("Layout", "push");
            bundle.putString("ms_view_type", push_data.getString("fragment_to_open"));
            bundle.putString("modID", push_data.getString("mod_id"));
            bundle.putString("ms_level_no", push_data.getString("level"));
            bundle.putString("biz_id", push_data.getString("biz_id"));
            bundle.putString("md_parent", "0");
            bundle.putString("biz_mod_mod_name", "Personal Zone");
            bundle.putString("fromMenu", "1");
            bundle.putString("frompush", "1");
            bundle.putString("tabToOpen", ms_tab_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Same as buildPushBundle, plus push_type as decimal text (3 becomes "3").
     */
    public static Bundle buildPushTypeBundle(JSONObject push_data, int push_type) {
        Bundle bundle = new Bundle();
        try {
            // markPushOpened runs before any key is put. A missing push_id therefore gives an
            // empty bundle and no report, while a key missing later still leaves the push reported
            // as opened.
            markPushOpened(push_data.getString("push_id"));
            bundle.putString("Layout", "push");
            bundle.putString("ms_view_type", push_data.getString("fragment_to_open"));
            bundle.putString("modID", push_data.getString("mod_id"));
            bundle.putString("ms_level_no", push_data.getString("level"));
            bundle.putString("biz_id", push_data.getString("biz_id"));
            bundle.putString("md_parent", push_data.getString("external_id"));
            bundle.putString("biz_mod_mod_name", "");
            bundle.putString("push_type", "" + push_type);
            bundle.putString("fromMenu", "1");
            bundle.putString("frompush", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    public static Bundle buildPushBundle(JSONObject push_data) {
        Bundle bundle = new Bundle();
        try {
            markPushOpened(push_data.getString("push_id"));
            bundle.putString("Layout", "push");
            bundle.putString("ms_view_type", push_data.getString("fragment_to_open"));
            bundle.putString("modID", push_data.getString("mod_id"));
            bundle.putString("ms_level_no", push_data.getString("level"));
            bundle.putString("biz_id", push_data.getString("biz_id"));
            bundle.putString("md_parent", push_data.getString("external_id"));
            bundle.putString("biz_mod_mod_name", "");
            bundle.putString("fromMenu", "1");
            bundle.putString("frompush", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Opens module 7 as the Chat view at level 1, using the module name stored in tbl_biz_module
     * for this business. Only reading biz_id can throw, and then the bundle stays empty.
     */
    public static Bundle buildChatBundle(JSONObject push_data) {
        Bundle bundle = new Bundle();
        String biz_mod_mod_name = "";
        try {
            String biz_id = push_data.getString("biz_id");
            biz_mod_mod_name = new DatabaseHelper(PaptapApplication.getAppContext()).querySingleValue(String.format("SELECT bm_biz_mod_mod_name FROM tbl_biz_module where bm_biz_id=%s and bm_biz_mod_mod_id=%s", new Object[]{DatabaseUtils.sqlEscapeString(biz_id), "7"}));
            bundle.putString("biz_id", biz_id);
            bundle.putString("biz_num_mod", "2");
            bundle.putString("modID", "7");
            bundle.putString("biz_mod_mod_name", biz_mod_mod_name);
            bundle.putString("ms_level_no", "1");
            bundle.putString("md_parent", "0");
            bundle.putString("ms_view_type", "Chat");
            bundle.putString("fromMenu", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Required by JsonCallback; replies are ignored.
     */
    @Override
    public void getJSON(int task_id, String output) {
    }
}
