/*
 * Wraps the app's server API in blocking static calls, so callers run them off the main thread.
 * Each call builds a url through api, fetches it with get or posts a form with post, and turns the
 * reply text into the shape its caller reads: a JSONObject, maps of strings, rows, model objects,
 * or the raw text. IOException and JSONException go to the caller. sendLocation also sets
 * CurrentLocation, and fetchItems and fetchProducts store their results in AppState.Session.
 */
package devTools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.app.model.AppState;
import com.app.model.ContentBlock;
import com.app.model.ProfileData;
import com.biz.BizLoader;
import com.biz.CouponManager;

import location.CurrentLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * The server calls that the screens make on their own threads: each builds the url of
 * &lt;paptapUrl&gt;/api/&lt;name&gt;.php with the common parameters, calls the server and returns
 * its JSON reply in the form the caller reads.
 */
public class ApiClient {

    /**
     * The query is inserted as given, so callers URL-encode free text in it with enc first. The
     * common parameters come from RequestUtils.Params for bizId, which may be null. Example:
     * user_api with action=bizInfo gives <paptapUrl>/api/user_api.php?action=bizInfo&<common
     * params>.
     */
    private static String api(String name, String query, String bizId, Context context) {
        return String.format("%s/api/%s.php?%s&%s", AppUtils.getSetting("paptapUrl", context), name, query,
                RequestUtils.Params.buildParams(bizId, context));
    }

    /**
     * Reads the whole reply as UTF-8 text through AppUtils.readStream, then closes the stream and
     * disconnects even when reading throws. A status of 400 or above makes getInputStream throw an
     * IOException, which reaches the caller.
     */
    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return AppUtils.readStream(in);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Joins the entries as key=value pairs separated by &, encoding only the values. A null value
     * becomes the text "null" through String.valueOf. Example: {a="x y"} gives a=x+y. The pair
     * order is the map's iteration order.
     */
    private static String post(String url, Map<String, String> data) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (body.length() > 0) {
                body.append("&");
            }
            body.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "utf-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The body is written and the writer closed before the reply is read.
        try (OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8")) {
            out.write(body.toString());
        }
        try (InputStream in = connection.getInputStream()) {
            return AppUtils.readStream(in);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Encodes one value as UTF-8 form text, so a space becomes "+"; a null value throws.
     */
    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "utf-8");
    }

    /**
     * Keeps each top-level key with its value's toString, so numbers, booleans, objects and arrays
     * all become text. Example: {"id":5} gives id -> "5", and a JSON null gives "null".
     */
    private static HashMap<String, String> toMap(JSONObject object) throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.get(key).toString());
        }
        return map;
    }

    /**
     * Makes one map per array element: flat values as text from toMap, then any value that is
     * itself a JSONObject put back over its text so callers can read it as an object. Arrays
     * inside an element stay text. Example: [{"id":1,"event_data":{...}}] gives id -> "1" and
     * event_data -> a JSONObject.
     */
    private static ArrayList<HashMap<String, Object>> toList(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < array.length(); i++) {
            HashMap<String, Object> row = new HashMap<String, Object>(toMap(array.getJSONObject(i)));
            // a nested object (an event's event_data) stays an object
            for (Iterator<String> keys = array.getJSONObject(i).keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (array.getJSONObject(i).get(key) instanceof JSONObject) row.put(key, array.getJSONObject(i).get(key));
            }
            list.add(row);
        }
        return list;
    }

    // ---- start, device and location ----

    /**
     * "0" when the business is closed, else its status.
     */
    public static String getBizStatus(int bizId, Context context) throws IOException, JSONException {
        // A reply without a status field throws JSONException.
        return new JSONObject(get(api("user_api", "action=getBizStatus", String.valueOf(bizId), context))).getString("status");
    }

    public static void updateLanguage(String language, Context context) throws IOException {
        get(api("user_api", "action=updateLanguage&language=" + enc(language), null, context));
    }

    /**
     * Where the device is, as the server sees it: "status" ("success"), "countryCode", "region".
     */
    public static HashMap<String, String> getLocationInfo() throws IOException, JSONException {
        // Takes no context and builds the url through AppUtils.appContext().
        return toMap(new JSONObject(get(api("user_api", "action=getLocationInfo", null, AppUtils.appContext()))));
    }

    public static void registerDevice(String token, String deviceId, Context context) throws IOException {
        get(api("gsm_reg", String.format("action=register&token=%s&device_id=%s", enc(token), enc(deviceId)), null, context));
    }

    public static void unregisterDevice(String token, String deviceId, Context context) throws IOException {
        get(api("gsm_reg", String.format("action=unregister&token=%s&device_id=%s", enc(token), enc(deviceId)), null, context));
    }

    /**
     * Keeps the position as the current location and sends it.
     */
    public static void sendLocation(double latitude, double longitude, Context context) throws IOException {
        // The position is stored before the request, so CurrentLocation is updated even when the
        // send fails.
        CurrentLocation.latitude = latitude;
        CurrentLocation.longitude = longitude;
        get(api("user_api", String.format("action=setLocation&lat=%s&lng=%s", latitude, longitude), null, context));
    }

    // ---- business ----

    public static ArrayList<HashMap<String, Object>> getBizInfo(String bizId, Context context) throws IOException, JSONException {
        return toList(get(api("user_api", "action=bizInfo", bizId, context)));
    }

    /**
     * Tells the business that a customer opened a module it does not offer.
     */
    public static void notifyMissingModule(String bizId, String moduleId, String name, Context context) throws IOException {
        get(api("user_api", String.format("action=missingModule&mod_id=%s&name=%s", enc(moduleId), enc(name)), bizId, context));
    }

    /**
     * The level rows (modules, items, categories) under the parent.
     */
    public static ArrayList<ProfileData> fetchItems(String bizId, String moduleId, String levelNo, String parentId,
                                                    String categoryId, String subCategoryId, Context context) throws IOException, JSONException {
        // Reads the rows array of the reply object; a reply without it throws before anything is
        // cached.
        ArrayList<ProfileData> items = BizLoader.parseModules(new JSONObject(get(api("user_api", String.format("action=getLevel&mod_id=%s&level_no=%s&parent=%s&cat_id=%s&sub_cat_id=%s",
                moduleId, levelNo, parentId, categoryId, subCategoryId), bizId, context))).getJSONArray("rows"));
        // The level's screens read the rows back from the session
        AppState.Session.cacheItems(moduleId, levelNo, parentId, items);
        return items;
    }

    public static ArrayList<ProfileData> fetchList(String moduleId, String levelNo, String parentId, String itemId,
                                                   String index, Context context) throws IOException, JSONException {
        // The same getLevel action, selected by item id and index, with no business id, and its
        // rows are not cached.
        return BizLoader.parseModules(new JSONObject(get(api("user_api", String.format("action=getLevel&mod_id=%s&level_no=%s&parent=%s&item_id=%s&index=%s",
                moduleId, levelNo, parentId, itemId, index), null, context))).getJSONArray("rows"));
    }

    /**
     * The categories under the parent; withAll adds the "all" entry first.
     */
    public static ArrayList<ProfileData> fetchCategories(String bizId, String moduleId, String levelNo, String parentId,
                                                         boolean withAll, Context context) throws IOException, JSONException {
        // Unlike fetchItems, these rows are not stored in the session.
        return BizLoader.parseModules(new JSONObject(get(api("user_api", String.format("action=getLevel&mod_id=%s&level_no=%s&parent=%s",
                moduleId, levelNo, parentId), bizId, context))).getJSONArray("rows"), withAll);
    }

    public static ArrayList<ProfileData> fetchProducts(String bizId, String categoryId, String subCategoryId, String itemId,
                                                       String levelNo, String page, String search, Context context) throws IOException, JSONException {
        // Here the reply is a bare JSON array rather than an object with rows, and only search is
        // encoded. The session key slots take the category, sub-category and item ids, where
        // fetchItems puts module, level and parent.
        ArrayList<ProfileData> products = BizLoader.parseModules(new JSONArray(get(api("user_api", String.format("action=getProducts&cat_id=%s&sub_cat_id=%s&item_id=%s&level_no=%s&page=%s&search=%s",
                categoryId, subCategoryId, itemId, levelNo, page, enc(search)), bizId, context))));
        // The shop's screens read the products back from the session
        AppState.Session.cacheItems(categoryId, subCategoryId, itemId, products);
        return products;
    }

    public static ArrayList<ContentBlock> fetchCoupons(String bizId, String type, String filter, String itemId, Context context) throws IOException, JSONException {
        // Each element is parsed in order by CouponManager.parseCoupon; an empty array gives an
        // empty list.
        JSONArray array = new JSONArray(get(api("user_api", String.format("action=getCoupons&type=%s&filter=%s&item_id=%s",
                type, enc(filter), itemId), bizId, context)));
        ArrayList<ContentBlock> coupons = new ArrayList<ContentBlock>();
        for (int i = 0; i < array.length(); i++) {
            coupons.add(CouponManager.parseCoupon(array.getJSONObject(i)));
        }
        return coupons;
    }

    /**
     * The date the coupon code was redeemed, "" when it was not.
     */
    public static String getRedeemDate(String code, Context context) throws IOException {
        // The reply text is returned as it is, without parsing.
        return get(api("user_api", "action=getRedeemDate&code=" + enc(code), null, context));
    }

    public static ArrayList<HashMap<String, Object>> getEvents(String bizId, String mode, Context context) throws IOException, JSONException {
        return toList(get(api("user_api", "action=getEvents&mode=" + mode, bizId, context)));
    }

    /**
     * A page of news after the last record.
     */
    public static LinkedList<HashMap<String, String>> getNews(String bizId, String filter, String lastId, Context context) throws IOException, JSONException {
        // Each element becomes a flat map of strings, so nested values arrive as JSON text.
        JSONArray array = new JSONArray(get(api("user_api", String.format("action=getNews&filter=%s&last_id=%s", enc(filter), lastId), bizId, context)));
        LinkedList<HashMap<String, String>> news = new LinkedList<HashMap<String, String>>();
        for (int i = 0; i < array.length(); i++) {
            news.add(toMap(array.getJSONObject(i)));
        }
        return news;
    }

    public static JSONObject getPersonalZone(String bizId, String filter, String chatLastId, String pushLastId, String pushRemLastId,
                                             String lastLatLng, Context context) throws IOException, JSONException {
        // Calls get_personal_zone rather than user_api with the caller's last chat, push and
        // push-reminder ids, and returns the whole reply object.
        return new JSONObject(get(api("get_personal_zone", String.format("chat_last_id=%s&push_last_id=%s&push_rem_last_id=%s&last_latlng=%s&filter=%s",
                chatLastId, pushLastId, pushRemLastId, enc(lastLatLng), enc(filter)), bizId, context)));
    }

    public static void setPushRead(String bizId, String pushId, Context context) throws IOException {
        get(api("get_push", "action=setOpen&push_id=" + pushId, bizId, context));
    }

    // ---- customer ----

    /**
     * Sends the customer's fields; the reply is the server's answer.
     */
    public static String post(HttpRequestTask.JsonCallback callback, String bizId, String deviceId, HashMap<String, String> data,
                              Context context) throws IOException {
        // Resolves to the private post(String, Map) by its argument types. When a callback is
        // given, it gets the reply with request code 0 on this same thread before the reply is
        // returned.
        String result = post(api("user_api", "action=setCustomer&cust_id=" + enc(deviceId), bizId, context), data);
        if (callback != null) {
            callback.getJSON(0, result);
        }
        return result;
    }

    /**
     * Sends the customer's form and picture (PNG in base64).
     */
    public static String sendCustomer(Bitmap photo, String bizId, String customerId, HashMap<String, String> values, Context context) throws IOException {
        // Copies values, so the caller's map gains no cust_pic. PNG ignores the quality 100, and
        // NO_WRAP keeps the base64 on one line before post encodes it.
        HashMap<String, String> data = new HashMap<String, String>(values);
        if (photo != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            data.put("cust_pic", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        }
        return post(api("user_api", "action=setCustomer&cust_id=" + enc(customerId), bizId, context), data);
    }

    /**
     * The login's answer: the number the server gives for the user.
     */
    public static String verifyUser(String email, String password, String type, Context context, String name) throws IOException {
        // The four fields go in the form body, not the url, and the reply text is returned
        // unparsed.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("email", email);
        data.put("password", password);
        data.put("type", type);
        data.put("name", name);
        return post(api("user_api", "action=verifyUser", null, context), data);
    }

    /**
     * Places the order; the reply is "ok" or the reason it failed.
     */
    public static String sendOrder(String bizId, String tag, HashMap<String, String> items, String shipping, String currency,
                                   String redeemCode, Context context) throws IOException {
        // Starts from a copy of items, so the four fixed fields replace any item entry with the
        // same key.
        HashMap<String, String> data = new HashMap<String, String>(items);
        data.put("tag", tag);
        data.put("shipping", shipping);
        data.put("currency", currency);
        data.put("redeem_code", redeemCode);
        return post(api("set_customer_order", "action=sendOrder", bizId, context), data);
    }

    // ---- market and pack ----

    public static String uninstallApp(String bizId, Context context) throws IOException {
        return get(api("app_market", "action=uninstallApp", bizId, context));
    }

    public static String submitRating(String bizId, float rating, Context context) throws IOException {
        // The float goes into the url in Java's text form, e.g. 4.5 or 4.0.
        return get(api("app_market", "action=setRating&rating=" + rating, bizId, context));
    }

    public static ArrayList<HashMap<String, Object>> getPackDetails(String packId, Context context) throws IOException, JSONException {
        // A pack call without a business id; nested objects stay JSONObjects as toList keeps them.
        return toList(get(api("get_pack", "action=getPackDetails&pack_id=" + packId, null, context)));
    }

    public static ArrayList<HashMap<String, String>> getPackApps(String packId, Context context) throws IOException, JSONException {
        // Each app becomes a flat map of strings.
        JSONArray array = new JSONArray(get(api("get_pack", "action=getPackApps&pack_id=" + packId, null, context)));
        ArrayList<HashMap<String, String>> apps = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < array.length(); i++) {
            apps.add(toMap(array.getJSONObject(i)));
        }
        return apps;
    }
}
