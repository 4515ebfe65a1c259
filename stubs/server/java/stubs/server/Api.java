/*
 * Part of stubs/server (stands in for the app's backend): answers api/<name>.php?action=... by reading and
 * changing the in-memory data seeded from demo.json. The list of endpoints stands at the top of DemoServer.
 * Records keep the field names that the app's parsers read (md_*, cto_*, cust_*, be_*, bmt_* ...).
 */
package stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each request by its endpoint name and "action" parameter from the JSON tree passed to
 * the constructor. It reads and changes that tree in place, including its "biz", "market",
 * "admin", "inapp" and "pack" parts, so every booking, claim, order, rating or message lasts only
 * as long as that object does. The caller is found by me(): first by custid, cust_id or
 * custDeviceId, then by deviceID. If none of these match, it falls back to the customer named by
 * biz's "me" field. list() creates a missing list under biz as an empty array on first use, and
 * nextId() gives new records the highest existing id, or a floor if that is higher, plus one.
 * Replies are strings of several kinds: JSON objects or arrays, a {"rows": ...} wrapper, error()
 * objects with code "0", or plain words such as "ok". App market replies that are JSON have their
 * image names rewritten by withImageUrls() as addresses on DemoServer.url().
 */
class Api {
    final JSONObject data;
    private final JSONObject biz;
    private final JSONObject market;

    Api(JSONObject data) throws JSONException {
        this.data = data;
        this.biz = data.getJSONObject("biz");
        this.market = data.getJSONObject("market");
    }

    String answer(String endpoint, Map<String, String> p) throws JSONException {
        switch (endpoint) {
            case "user_api": return userApi(p.getOrDefault("action", ""), p);
            case "user_class": return userClass(p.getOrDefault("action", ""), p);
            case "app_market": {
                // JSON answers carry their images as addresses; a plain answer (an uninstall's "ok" or its error) goes whole
                String answer = market(p.getOrDefault("action", ""), p);
                Object json = new org.json.JSONTokener(answer).nextValue();
                return json instanceof String ? answer : withImageUrls(json).toString();
            }
            case "app_admin": return Admin.answer(this, p.getOrDefault("action", ""), p);
            case "get_employees": return rows(employeesFor(p.get("meet_type")));
            case "get_meet_types": return rows(meetTypesOf(p.get("emp_id")));
            case "get_meetings_list": return freeSlots(p);
            case "set_meeting": return setMeeting(p);
            case "get_loyalty": return loyalty(p.get("cardId"), me(p)).toString();
            case "get_personal_zone": return personalZone(p);
            case "get_push": return push(p.getOrDefault("action", ""), p);
            case "get_chat": return chat(p);
            case "user_forms": return forms(p.getOrDefault("action", ""), p);
            case "user_documents": return addDocument(p);
            case "set_customer_order": return placeOrder(p);
            case "calculate_shipping": return shipping(p);
            case "get_customer_number": return me(p).getString("cust_number");
            case "get_customers": if (!Admin.accountOf(this).equals(p.get("bizid"))) return error("no such account");
                return rows(new JSONArray().put(new JSONObject().put("customer_data", list("customers"))));
            case "validate_full_phone_number": return phoneCode(p);
            case "validate_phone_code": return checkPhoneCode(p);
            case "gsm_reg": return registerToken(p);
            case "get_subs": return rows(subCategoryRows());
            case "forgot_password": return forgotPassword(p.get("username"));
            case "get_pack": return pack(p.getOrDefault("action", ""), p.getOrDefault("pack_id", ""));
            case "pyze_inapp": return inAppMessages();
            case "pyze_event":
                data.getJSONObject("inapp").getJSONArray("events").put(new JSONObject(p.getOrDefault("data", "{}")).put("channel", p.getOrDefault("channel", "")));
                return new JSONObject().put("result", "OK").put("events", data.getJSONObject("inapp").getJSONArray("events").length()).toString();
            default: return error("unknown endpoint " + endpoint);
        }
    }

    // ------------------------------------------------------------------ helpers

    JSONArray list(String name) throws JSONException {
        if (!biz.has(name)) biz.put(name, new JSONArray());
        return biz.getJSONArray(name);
    }

    static JSONObject find(JSONArray a, String key, Object id) throws JSONException {
        for (int i = 0; i < a.length(); i++)
            if (String.valueOf(a.getJSONObject(i).opt(key)).equals(String.valueOf(id))) return a.getJSONObject(i);
        return null;
    }

    static JSONArray filter(JSONArray a, String key, Object value) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length(); i++)
            if (value == null || String.valueOf(a.getJSONObject(i).opt(key)).equals(String.valueOf(value))) out.put(a.getJSONObject(i));
        return out;
    }

    static boolean remove(JSONArray a, String key, Object id) {
        for (int i = 0; i < a.length(); i++)
            if (String.valueOf(a.optJSONObject(i).opt(key)).equals(String.valueOf(id))) {
                a.remove(i);
                return true;
            }
        return false;
    }

    static int nextId(JSONArray a, String key, int floor) {
        int max = floor;
        for (int i = 0; i < a.length(); i++) max = Math.max(max, a.optJSONObject(i).optInt(key));
        return max + 1;
    }

    static boolean contains(JSONArray a, Object v) {
        for (int i = 0; i < a.length(); i++) if (String.valueOf(a.opt(i)).equals(String.valueOf(v))) return true;
        return false;
    }

    static String rows(JSONArray a) throws JSONException {
        return new JSONObject().put("rows", a).toString();
    }

    static String error(String message) throws JSONException {
        return new JSONObject().put("code", "0").put("response", "0").put("error", message).put("responseMessage", message).toString();
    }

    static JSONObject done(String id) throws JSONException {
        return new JSONObject().put("code", "1").put("response", "1").put("id", id);
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** The customer of the request: custid / cust_id / deviceID when given and known, else the demo's own customer. */
    JSONObject me(Map<String, String> p) throws JSONException {
        JSONArray customers = list("customers");
        for (String key : new String[]{"custid", "cust_id", "custDeviceId"}) {
            JSONObject c = p.containsKey(key) ? find(customers, "cust_id", p.get(key)) : null;
            if (c != null) return c;
        }
        JSONObject byDevice = p.containsKey("deviceID") && !p.get("deviceID").isEmpty() ? find(customers, "device_id", p.get("deviceID")) : null;
        return byDevice != null ? byDevice : find(customers, "cust_id", biz.getString("me"));
    }

    /** The business of the request's bizid: one of "businesses" (layouts 2-4), else the demo business (3901, "biz"). */
    JSONObject business(Map<String, String> p) throws JSONException {
        JSONObject other = data.optJSONObject("businesses") == null ? null : data.getJSONObject("businesses").optJSONObject(p.getOrDefault("bizid", ""));
        return other != null ? other : biz;
    }

    // ------------------------------------------------------------------ user_api

    private String userApi(String action, Map<String, String> p) throws JSONException {
        JSONObject me = me(p);
        switch (action) {
            case "initialBizCall": {
                JSONObject info = business(p).getJSONObject("info");
                JSONObject out = new JSONObject(info.toString());
                out.put("server_customer_id", me.getString("cust_id"));
                out.put("points_balance", String.valueOf(me.getInt("points")));
                out.put("cust_data", new JSONObject().put("badges", me.getJSONObject("badges")).put("cust_first_name", me.getString("cust_first_name")));
                // the home buttons are the ones the admin's main page edits (the demo business's); the others have none
                out.put("personal_zone_tabs", biz.getJSONArray("personal_zone_tabs"))
                        .put("config_items", business(p) == biz ? data.getJSONObject("admin").getJSONObject("dashboard").getJSONArray("engagements") : new JSONArray())
                        .put("feature_units", business(p).optJSONObject("feature_units"))
                        .put("customer_fields", list("customer_fields"));
                return out.toString();
            }
            case "bizInfo": {
                JSONObject info = new JSONObject(business(p).getJSONObject("info").toString());
                info.put("biz_num_mod", String.valueOf(business(p).getJSONArray("modules").length()));
                return new JSONArray().put(info).toString();
            }
            case "getLevel": {
                String mod = p.getOrDefault("mod_id", "0");
                if (mod.equals("0")) {
                    // the home structure's elements (46 cards, 47 the main button, 48 the second one), then the modules,
                    // the customer's membership and the staff of the booking button
                    JSONArray out = new JSONArray();
                    for (int i = 0; business(p) == biz && i < list("structure_elements").length(); i++) {
                        // the elements' pictures go out as addresses on this server
                        JSONObject element = new JSONObject(list("structure_elements").getJSONObject(i).toString()), pictures = element.getJSONObject("biz_level_img");
                        for (java.util.Iterator<String> keys = pictures.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            pictures.put(key, DemoServer.url() + "/" + pictures.getString(key));
                        }
                        if (!element.getString("md_icon").isEmpty()) element.put("md_icon", DemoServer.url() + "/" + element.getString("md_icon"));
                        out.put(element);
                    }
                    for (int i = 0; i < business(p).getJSONArray("modules").length(); i++) out.put(business(p).getJSONArray("modules").get(i));
                    JSONObject staff = list("employees").getJSONObject(0), service = list("services").getJSONObject(0);
                    return new JSONObject().put("rows", out).put("membership", membership(me)).put("extra_data", new JSONObject()
                            .put("be_name", staff.getString("be_name")).put("be_pic", staff.getString("be_pic")).put("bmt_name", service.getString("bmt_name"))).toString();
                }
                JSONObject asked = find(list("modules"), "md_mod_id", mod), product = find(list("products"), "id", p.getOrDefault("parent", "0"));
                // a product opened from a shop's module: its own row, its description as the info
                if (asked != null && asked.getString("md_next_view").matches("MobileShop|Products") && product != null)
                    return rows(new JSONArray().put(productRow(product).put("md_info", product.getString("description"))));
                JSONArray out = new JSONArray();
                JSONArray items = list("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject row = items.getJSONObject(i);
                    if (row.getString("md_mod_id").equals(mod) && row.getString("md_level_no").equals(p.getOrDefault("level_no", "2"))
                            && row.getString("md_parent").equals(p.getOrDefault("parent", "0"))) out.put(row);
                }
                return rows(out);
            }
            case "getPointsShop": {
                JSONArray out = new JSONArray();
                JSONArray shop = list("points_shop");
                // the items as the app's list reads them: id, name, description, points
                for (int i = 0; i < shop.length(); i++) out.put(new JSONObject(shop.getJSONObject(i).toString()).put("name", shop.getJSONObject(i).getString("title")));
                return out.toString();
            }
            case "claimFromPointsShop": {
                JSONObject item = find(list("points_shop"), "id", p.get("id"));
                if (item == null) return error("no such item");
                int cost = item.getInt("points");
                if (me.getInt("points") < cost) return error("not enough points");
                list("points_history").put(new JSONObject().put("id", String.valueOf(nextId(list("points_history"), "id", 0)))
                        .put("cust_id", me.getString("cust_id")).put("date", now()).put("points", String.valueOf(-cost))
                        .put("reason", item.getString("title")).put("item_id", item.getString("id")));
                me.put("points", me.getInt("points") - cost);
                return done(item.getString("id")).put("points_balance", String.valueOf(me.getInt("points"))).toString();
            }
            case "unclaimFromPointsShop": {
                JSONArray history = list("points_history");
                for (int i = history.length() - 1; i >= 0; i--) {
                    JSONObject h = history.getJSONObject(i);
                    if (h.optString("item_id").equals(p.get("id")) && h.getString("cust_id").equals(me.getString("cust_id"))) {
                        int points = -Integer.parseInt(h.getString("points"));
                        me.put("points", me.getInt("points") + points);
                        history.remove(i);
                        return done(p.get("id")).put("points", points).toString();
                    }
                }
                return error("not claimed");
            }
            case "getPointsHistory": {
                // the rows as the pop-up reads them: name (the reason), description (the date), points, id
                JSONArray history = filter(list("points_history"), "cust_id", me.getString("cust_id")), out = new JSONArray();
                for (int i = 0; i < history.length(); i++) {
                    JSONObject h = history.getJSONObject(i);
                    out.put(new JSONObject().put("name", h.getString("reason")).put("description", h.getString("date")).put("points", h.getString("points")).put("id", h.getString("id")));
                }
                return out.toString();
            }
            case "zeroCustomerBadge":
            case "subtractBadge": {
                JSONObject badges = me.getJSONObject("badges");
                String badge = p.getOrDefault("badge", "");
                int count = action.equals("zeroCustomerBadge") ? 0 : Math.max(0, Integer.parseInt(badges.optString(badge, "0")) - 1);
                badges.put(badge, String.valueOf(count));
                return done(badge).put("count", String.valueOf(count)).toString();
            }
            case "getCustomerScratchCard": {
                JSONObject card = find(list("scratch_cards"), "cscard_id", p.get("cscard_id"));
                return card == null ? error("no such card") : card.toString();
            }
            case "claimScratchReward": {
                JSONObject card = find(list("scratch_cards"), "cscard_id", p.get("cscard_id"));
                if (card == null || card.getString("claimed").equals("1")) return error("already claimed");
                card.put("claimed", "1");
                JSONObject owner = find(list("customers"), "cust_id", card.getString("cust_id"));
                if (card.getString("prize_type").equals("points"))
                    owner.put("points", owner.getInt("points") + Integer.parseInt(card.getString("prize_value")));
                return done(card.getString("cscard_id")).put("points_balance", String.valueOf(owner.getInt("points"))).toString();
            }
            case "setWishList": {
                JSONArray wishes = me.getJSONArray("wish_list");
                remove(wishes, "wl_row_id", p.get("row_id"));
                if (!"1".equals(p.get("status"))) return done(p.get("row_id")).put("status", "0").toString();
                JSONObject item = find(list("items"), "md_row_id", p.get("row_id"));
                // a home element's card asks with its category and the id of what it shows
                if (item == null) item = find(list("structure_elements"), "md_external_id", p.get("row_id"));
                if (item == null) return error("no such item");
                JSONObject wish = new JSONObject().put("wl_biz_id", item.getString("md_biz_id")).put("wl_mod_id", p.get("mod_id"))
                        .put("wl_row_id", p.get("row_id")).put("wl_level_id", item.getString("md_level_no"))
                        .put("title", item.getString("md_head")).put("img", item.getString("md_icon")).put("label", item.getString("md_desc"))
                        .put("price", item.getString("md_price")).put("currency", biz.getJSONObject("info").getString("currency"));
                wishes.put(wish);
                return wish.toString();
            }
            case "setCustomerHistory":
                me.put("cust_status", p.getOrDefault("status", "1"));
                return done(me.getString("cust_id")).put("status", me.getString("cust_status")).toString();
            case "getCoupons": {
                JSONArray out = new JSONArray();
                JSONArray coupons = list("coupons");
                for (int i = 0; i < coupons.length(); i++) {
                    JSONObject c = new JSONObject(coupons.getJSONObject(i).toString());
                    boolean asked = p.getOrDefault("item_id", "").isEmpty() || p.get("item_id").equals(c.getString("recordID"));
                    if (asked && c.getString("active").equals("1") && c.getString("visible").equals("1")) out.put(withClaim(c, me));
                }
                return out.toString();
            }
            case "claimCoupon": {
                JSONObject c = find(list("coupons"), "recordID", p.get("coupon_id"));
                if (c == null || !c.getString("active").equals("1")) return error("no such coupon");
                if (claimOf(c.getString("recordID"), me) != null) return error("already claimed");
                String code = "CP" + c.getString("recordID") + me.getString("cust_id");
                list("claimed_coupons").put(new JSONObject().put("coupon_id", c.getString("recordID")).put("cust_id", me.getString("cust_id"))
                        .put("code", code).put("date", now()).put("redeemed", "0"));
                bump(me, "coupons");
                return withClaim(new JSONObject(c.toString()), me).put("code", "1").toString();
            }
            case "getNews": {
                long after = p.getOrDefault("last_id", "").matches("\\d+") ? Long.parseLong(p.get("last_id")) : 0;
                JSONArray out = new JSONArray(), news = filter(business(p).getJSONArray("items"), "md_type", "news");
                for (int i = 0; i < news.length(); i++) {
                    JSONObject n = news.getJSONObject(i);
                    if (Long.parseLong(n.getString("md_row_id")) > after)
                        out.put(new JSONObject(n.toString()).put("recordID", n.getString("md_row_id")).put("headLine", n.getString("md_head"))
                                .put("ms_view_type", n.getString("md_next_view")).put("md_external_type", "").put("md_external_id", "0").put("md_review_score", "0"));
                }
                return (out.length() == 0 ? out.put(new JSONObject().put("recordID", "error")) : out).toString();
            }
            case "getProducts": {
                JSONArray out = new JSONArray(), all = list("products");
                String cat = p.getOrDefault("cat_id", "0"), search = p.getOrDefault("search", "").toLowerCase();
                JSONObject asked = find(list("modules"), "md_mod_id", cat);
                // the shop's screens ask with their module's id: all its products
                if (asked != null && asked.getString("md_next_view").matches("MobileShop|Products")) cat = "0";
                for (int i = 0; i < all.length(); i++) {
                    JSONObject prod = all.getJSONObject(i);
                    if (!prod.getString("is_visible").equals("1") || !prod.getString("name").toLowerCase().contains(search)) continue;
                    if (!cat.isEmpty() && !cat.equals("0") && !contains(prod.getJSONArray("categories"), cat)) continue;
                    out.put(productRow(prod));
                }
                return out.toString();
            }
            case "getLocationInfo":
                return new JSONObject().put("status", "success").put("countryCode", me.getString("cust_country")).put("region", me.getString("cust_state")).toString();
            case "getStorageKey": return data.getJSONObject("admin").getJSONObject("storage_keys").toString();
            case "getBizStatus": return new JSONObject().put("status", biz.getJSONObject("info").getString("biz_status")).toString();
            case "updateLanguage":
                me.put("lang", p.getOrDefault("language", ""));
                return done(me.getString("cust_id")).put("lang", me.getString("lang")).toString();
            case "setLocation":
                me.put("lat", p.getOrDefault("lat", "")).put("lng", p.getOrDefault("lng", ""));
                return done(me.getString("cust_id")).toString();
            case "missingModule":
                list("module_requests").put(new JSONObject().put("mod_id", p.getOrDefault("mod_id", "")).put("name", p.getOrDefault("name", "")).put("date", now()));
                return done(p.getOrDefault("mod_id", "")).put("requests", list("module_requests").length()).toString();
            case "getRedeemDate": {
                JSONObject claim = find(list("claimed_coupons"), "code", p.getOrDefault("code", ""));
                return claim == null || claim.getString("redeemed").equals("0") ? "" : claim.getString("redeemed");
            }
            case "getEvents": {
                JSONArray out = new JSONArray(), meetings = meetingsOf(me.getString("cust_id"));
                for (int i = 0; i < meetings.length(); i++) out.put(new JSONObject().put("event_data", meetings.getJSONObject(i)));
                return (out.length() == 0 ? out.put(new JSONObject().put("recordID", "0")) : out).toString();
            }
            case "setCustomer": {
                // the app names its customer by the device's id (cust_id and deviceID): a device that no customer has yet signs a new one up
                JSONObject c = find(list("customers"), "cust_id", p.getOrDefault("cust_id", ""));
                if (c == null && !p.getOrDefault("deviceID", "").isEmpty()) c = find(list("customers"), "device_id", p.get("deviceID"));
                if (c == null && p.getOrDefault("deviceID", "").isEmpty()) return "no such customer";
                if (c == null) c = newCustomer(p.get("deviceID"));
                for (Map.Entry<String, String> e : p.entrySet())
                    if (e.getKey().startsWith("cust_") && !e.getKey().equals("cust_id") && !e.getKey().equals("cust_pic")) c.put(e.getKey(), e.getValue());
                if (p.containsKey("cust_pic")) c.put("cust_pic", "cust" + c.getString("cust_id") + ".png");
                return "ok";
            }
            case "verifyUser": {
                // The customer's number; 0: no such user (register), -1: wrong password.
                JSONObject c = find(list("customers"), "cust_email", p.getOrDefault("email", ""));
                if (c == null) return "0";
                return c.optString("password").equals(p.get("password")) ? c.getString("cust_number") : "-1";
            }
            default: return error("unknown action " + action);
        }
    }

    private JSONObject claimOf(String couponId, JSONObject me) throws JSONException {
        JSONArray claims = list("claimed_coupons");
        for (int i = 0; i < claims.length(); i++) {
            JSONObject c = claims.getJSONObject(i);
            if (c.getString("coupon_id").equals(couponId) && c.getString("cust_id").equals(me.getString("cust_id"))) return c;
        }
        return null;
    }

    JSONObject withClaim(JSONObject coupon, JSONObject me) throws JSONException {
        JSONObject claim = claimOf(coupon.getString("recordID"), me);
        coupon.put("cuponClaimed", claim == null ? "0" : "1");
        coupon.put("redeem_code", claim == null ? "" : claim.getString("code"));
        coupon.put("cou_redeem_date", claim == null || claim.getString("redeemed").equals("0") ? "" : claim.getString("redeemed"));
        return coupon;
    }

    static void bump(JSONObject customer, String badge) throws JSONException {
        JSONObject badges = customer.getJSONObject("badges");
        badges.put(badge, String.valueOf(Integer.parseInt(badges.optString(badge, "0")) + 1));
    }

    /** A benefit row as LoyaltyRepository reads it: recordID, benefit_*, and its data object. */
    JSONObject benefit(JSONObject dataObj, String type, String id) throws JSONException {
        return new JSONObject().put("recordID", id).put("benefit_bizID", biz.getJSONObject("info").getString("biz_id"))
                .put("benefit_type", type).put("benefit_date", now().substring(0, 10)).put("data", dataObj);
    }

    /** A loyalty card with this customer's card on it (stamps, code); cardId null gives all cards as benefit rows, a cardId that card flat. */
    JSONArray loyalty(String cardId, JSONObject me) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray cards = list("loyalty");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = new JSONObject(cards.getJSONObject(i).toString());
            if (cardId != null && !card.getString("card_id").equals(cardId)) continue;
            JSONArray mine = filter(filter(list("customer_cards"), "card_id", card.getString("card_id")), "cust_id", me.getString("cust_id"));
            JSONObject cc = mine.length() > 0 ? mine.getJSONObject(0) : null;
            card.put("customer_card_id", cc == null ? "0" : cc.getString("customer_card_id"));
            card.put("stamps", cc == null ? "0" : cc.getString("stamps"));
            card.put("customer_card_redeemed", cc == null ? "0" : cc.getString("customer_card_redeemed"));
            card.put("customer_card_code", cc == null ? "" : cc.getString("customer_card_code"));
            out.put(cardId == null ? benefit(card, "loyalty", card.getString("card_id")) : card);
        }
        return out;
    }

    // ------------------------------------------------------------------ classes and appointments

    private String userClass(String action, Map<String, String> p) throws JSONException {
        JSONObject me = me(p);
        JSONObject cls = find(list("classes"), "recordID", p.getOrDefault("classId", ""));
        JSONObject date = cls == null ? null : find(cls.getJSONArray("dates"), "ccd_id", p.getOrDefault("dateId", ""));
        // a class card names no date: the class's first date with a free seat
        for (int i = 0; date == null && cls != null && p.getOrDefault("dateId", "").isEmpty() && i < cls.getJSONArray("dates").length(); i++)
            if (cls.getJSONArray("dates").getJSONObject(i).getInt("taken_slots") < cls.getInt("class_total_positions")) date = cls.getJSONArray("dates").getJSONObject(i);
        switch (action) {
            case "getClasses": {
                JSONArray out = new JSONArray();
                JSONArray classes = list("classes");
                for (int i = 0; i < classes.length(); i++)
                    if (classes.getJSONObject(i).getString("class_visible").equals("1")) out.put(publicClass(classes.getJSONObject(i)));
                return out.toString();
            }
            case "getClassesDates":
                return cls == null ? error("no such class") : publicClass(cls).getJSONArray("dates").toString();
            case "checkClassDates":
                if (date == null) return error("no such date");
                if (contains(date.getJSONArray("customers"), me.getString("cust_id"))) return error("already_exist");
                if (date.getInt("taken_slots") >= cls.getInt("class_total_positions")) return error("no_place");
                return done(date.getString("ccd_id")).put("free_slots", cls.getInt("class_total_positions") - date.getInt("taken_slots")).toString();
            case "setClassesDates":
                if (date == null) return error("no such date");
                if (contains(date.getJSONArray("customers"), me.getString("cust_id"))) return error("already_exist");
                if (date.getInt("taken_slots") >= cls.getInt("class_total_positions")) return error("no_place");
                date.getJSONArray("customers").put(me.getString("cust_id"));
                date.put("taken_slots", date.getInt("taken_slots") + 1);
                return done(date.getString("ccd_id")).put("taken_slots", date.getInt("taken_slots")).toString();
            default: return error("unknown action " + action);
        }
    }

    JSONObject publicClass(JSONObject cls) throws JSONException {
        JSONObject out = new JSONObject(cls.toString());
        JSONArray dates = out.getJSONArray("dates");
        for (int i = 0; i < dates.length(); i++) {
            JSONObject d = dates.getJSONObject(i);
            JSONArray pics = new JSONArray();
            JSONArray ids = d.getJSONArray("customers");
            for (int j = 0; j < ids.length(); j++) {
                JSONObject c = find(list("customers"), "cust_id", ids.get(j));
                pics.put(new JSONObject().put("pic", c == null ? "" : c.getString("cust_pic")));
            }
            d.put("customersPics", pics);
            d.remove("customers");
        }
        return out;
    }

    /** A product as the shop's level row (the shop module's row with the product's values). */
    private JSONObject productRow(JSONObject prod) throws JSONException {
        return new JSONObject(find(list("modules"), "md_next_view", "MobileShop").toString()).put("md_row_id", prod.getString("id")).put("md_level_no", "2")
                .put("md_head", prod.getString("name")).put("md_desc", prod.getString("description")).put("md_icon", prod.getString("pic"))
                .put("md_price", prod.getString("price")).put("md_original_price", prod.getString("original_price")).put("md_type", "product")
                .put("md_next_view", "Info").put("currency", biz.getJSONObject("info").getString("currency"));
    }

    private JSONArray employeesFor(String meetType) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray emps = list("employees");
        for (int i = 0; i < emps.length(); i++) {
            JSONObject e = emps.getJSONObject(i);
            if (e.getString("be_active").equals("1") && (meetType == null || meetType.isEmpty() || meetType.equals("0") || contains(e.getJSONArray("services"), meetType)))
                out.put(new JSONObject().put("emp_id", e.getString("be_id")).put("emp_name", e.getString("be_name")).put("emp_pic", e.getString("be_pic")));
        }
        return out;
    }

    private JSONArray meetTypesOf(String empId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject emp = find(list("employees"), "be_id", empId);
        JSONArray services = list("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject s = services.getJSONObject(i);
            if (s.getString("bmt_active").equals("1") && (emp == null || contains(emp.getJSONArray("services"), s.get("bmt_id"))))
                out.put(new JSONObject().put("type_id", String.valueOf(s.get("bmt_id"))).put("type_name", s.getString("bmt_name")));
        }
        return out;
    }

    /**
     * Free slots of an employee and a service (an employee alone: over the services that employee gives; a service alone: over
     * the employees who give it): on each of the 3 days from date_from, 09:00-17:00 steps of the service's length, booked ones left out.
     */
    private String freeSlots(Map<String, String> p) throws JSONException {
        JSONObject emp = find(list("employees"), "be_id", p.get("emp_id"));
        JSONObject service = find(list("services"), "bmt_id", p.get("meet_type"));
        if (emp == null && service == null) return "0";
        long from;
        try {
            from = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(p.getOrDefault("date_from", "")).getTime() / 1000;
        } catch (Exception e) {
            from = System.currentTimeMillis() / 1000 / 86400 * 86400;
        }
        JSONArray out = new JSONArray(), employees = list("employees"), services = list("services");
        for (int i = 0; i < employees.length(); i++)
            for (int j = 0; j < services.length(); j++) {
                JSONObject staff = employees.getJSONObject(i), kind = services.getJSONObject(j);
                boolean pair = emp != null && service != null ? staff == emp && kind == service
                        : (emp == null ? staff.getString("be_active").equals("1") : staff == emp)
                                && (service == null ? kind.getString("bmt_active").equals("1") : kind == service)
                                && contains(staff.getJSONArray("services"), kind.get("bmt_id"));
                if (!pair) continue;
                int minutes = Integer.parseInt(kind.getString("bmt_duration"));
                for (int day = 0; day < 3; day++)
                    for (long t = from + day * 86400L + 9 * 3600; t + minutes * 60L <= from + day * 86400L + 17 * 3600; t += minutes * 60L)
                        if (!booked(staff.getString("be_id"), t, t + minutes * 60L))
                            out.put(new JSONObject().put("meet_emp_id", staff.getString("be_id")).put("meet_emp_name", staff.getString("be_name"))
                                    .put("meet_type_id", String.valueOf(kind.get("bmt_id"))).put("meet_type_name", kind.getString("bmt_name"))
                                    .put("meet_start_timestamp", String.valueOf(t)).put("meet_end_timestamp", String.valueOf(t + minutes * 60L))
                                    .put("meet_emp_pic", staff.getString("be_pic")).put("meet_price", kind.optString("bmt_price", "0")));
            }
        return rows(out);
    }

    private boolean booked(String empId, long start, long end) throws JSONException {
        JSONArray meetings = list("meetings");
        for (int i = 0; i < meetings.length(); i++) {
            JSONObject m = meetings.getJSONObject(i);
            if (m.getString("meet_emp_id").equals(empId) && Long.parseLong(m.getString("meet_start_timestamp")) < end
                    && Long.parseLong(m.getString("meet_end_timestamp")) > start) return true;
        }
        return false;
    }

    private String setMeeting(Map<String, String> p) throws JSONException {
        if (find(list("employees"), "be_id", p.get("emp_id")) == null || find(list("services"), "bmt_id", p.get("meet_type")) == null)
            return error("no such employee or service");
        long start = Long.parseLong(p.getOrDefault("start_time", "0")), end = Long.parseLong(p.getOrDefault("end_time", "0"));
        if (end <= start || booked(p.get("emp_id"), start, end)) return booking("1", "", "454");
        String id = String.valueOf(nextId(list("meetings"), "meet_id", 700));
        list("meetings").put(new JSONObject().put("meet_id", id).put("meet_emp_id", p.get("emp_id")).put("meet_type_id", p.get("meet_type"))
                .put("meet_start_timestamp", String.valueOf(start)).put("meet_end_timestamp", String.valueOf(end))
                .put("cust_id", me(p).getString("cust_id")).put("meet_custom_text", p.getOrDefault("custom_text", "")));
        return booking("0", id, "");
    }

    /** set_meeting's answer as the booking screen reads it: code "0" booked (meeting_id), else refused (localized_no, its menu_label_<n> text). */
    private static String booking(String code, String meetingId, String localizedNo) throws JSONException {
        return new JSONObject().put("result", new JSONObject().put("code", code).put("meeting_id", meetingId).put("localized_no", localizedNo)).toString();
    }

    /** This customer's meetings in the parser's shape. */
    JSONArray meetingsOf(String custId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray meetings = list("meetings");
        for (int i = 0; i < meetings.length(); i++) {
            JSONObject m = meetings.getJSONObject(i);
            if (custId != null && !m.getString("cust_id").equals(custId)) continue;
            JSONObject emp = find(list("employees"), "be_id", m.getString("meet_emp_id"));
            JSONObject service = find(list("services"), "bmt_id", m.getString("meet_type_id"));
            JSONObject cust = find(list("customers"), "cust_id", m.getString("cust_id"));
            out.put(new JSONObject(m.toString()).put("meet_emp_name", emp.getString("be_name")).put("meet_emp_pic", emp.getString("be_pic"))
                    .put("meet_type_name", service.getString("bmt_name")).put("meet_price", service.optString("bmt_price", "0"))
                    .put("meet_cust_name", cust == null ? "" : cust.getString("cust_first_name")));
        }
        return out;
    }

    // ------------------------------------------------------------------ personal zone, pushes, chat

    /** The business's membership levels with this customer's points, as the home's pagers and the personal zone read them. */
    private JSONObject membership(JSONObject me) throws JSONException {
        JSONObject levels = biz.getJSONObject("membership_levels");
        return new JSONObject(levels.toString()).put("points", me.getInt("points")).put("total_points", me.getInt("points"))
                .put("balance", String.valueOf(me.getInt("points"))).put("points_to_next_level", Math.max(0, levels.getInt("next_points") - me.getInt("points")));
    }

    private String personalZone(Map<String, String> p) throws JSONException {
        JSONObject me = me(p);
        JSONArray benefits = loyalty(null, me), coupons = new JSONArray();
        JSONArray claims = filter(list("claimed_coupons"), "cust_id", me.getString("cust_id"));
        for (int i = 0; i < claims.length(); i++) {
            JSONObject c = find(list("coupons"), "recordID", claims.getJSONObject(i).getString("coupon_id"));
            if (c == null) continue;
            JSONObject claimed = withClaim(new JSONObject(c.toString()), me);
            benefits.put(benefit(claimed.put("rewards_list", new JSONArray()), "coupon", c.getString("recordID")));
            // the coupons tab's rows: the claimed coupon as the one row of its data, its code and redeem date beside it
            coupons.put(new JSONObject().put("recordID", c.getString("recordID")).put("data", rows(new JSONArray().put(claimed)))
                    .put("redeem_code", claimed.getString("redeem_code")).put("redeem_date", claimed.getString("cou_redeem_date")));
        }
        if (coupons.length() == 0) coupons.put(new JSONObject().put("recordID", "0"));
        JSONArray history = filter(list("points_history"), "cust_id", me.getString("cust_id"));
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = find(list("points_shop"), "id", history.getJSONObject(i).optString("item_id"));
            if (item != null) benefits.put(benefit(new JSONObject(item.toString()).put("card_id", item.getString("id"))
                    .put("header", item.getString("title")), "points_shop", item.getString("id")));
        }
        if (benefits.length() == 0) benefits.put(new JSONObject().put("recordID", "0"));
        JSONArray orders = filter(list("orders"), "cust_id", me.getString("cust_id"));
        if (orders.length() == 0) orders.put(new JSONObject().put("recordID", "0"));
        JSONArray docs = filter(list("documents"), "cust_id", me.getString("cust_id"));
        if (docs.length() == 0) docs.put(new JSONObject().put("recordID", "0"));
        JSONArray requests = filter(list("requests"), "cust_id", me.getString("cust_id"));
        if (requests.length() == 0) requests.put(new JSONObject().put("recordID", "0"));
        return new JSONObject().put("membershipDiscount", biz.getJSONObject("info").getString("membership_percent_discount")).put("membership", membership(me))
                .put("points_balance", String.valueOf(me.getInt("points"))).put("benefits", benefits).put("coupons", coupons).put("orders", orders)
                .put("requests", requests).put("documents", docs).put("meetings", new JSONObject().put("featured", meetingsOf(me.getString("cust_id"))))
                .put("chat", filter(list("chat"), "cust_id", me.getString("cust_id"))).put("push", new JSONObject().put("featured", list("pushes")))
                .put("badges", me.getJSONObject("badges")).put("customer", deviceCustomer(me, p.getOrDefault("deviceID", ""))).toString();
    }

    /** The customer as the device keeps it (its own id, the server's id beside it), once the device is tied to the customer; else "". */
    private Object deviceCustomer(JSONObject me, String device) throws JSONException {
        if (device.isEmpty() || !device.equals(me.optString("device_id"))) return "";
        return new JSONObject(me.toString()).put("cust_id", device).put("customer_server_id", me.getString("cust_id"))
                .put("new_messages", me.getJSONObject("badges").optString("chat", "0")).put("valid_phone", "1");
    }

    private String push(String action, Map<String, String> p) throws JSONException {
        JSONArray pushes = list("pushes");
        switch (action) {
            case "getGreeting": {
                JSONObject push = find(pushes, "push_id", p.get("push_id"));
                if (push == null || !push.has("greeting")) return error("no such greeting");
                return new JSONObject(push.toString()).put("background", DemoServer.url() + "/" + push.getString("background")).toString();
            }
            case "setOpen":
            case "setRead": {
                JSONObject push = find(pushes, "push_id", p.get("push_id"));
                if (push == null) return error("no such push");
                push.put("push_open_time", now());
                return done(push.getString("push_id")).put("push_open_time", push.getString("push_open_time")).toString();
            }
            default: return error("unknown action " + action);
        }
    }

    /** A sent message (message not empty, URL-encoded by the app) is stored; the reply lists this customer's messages after lastid, under the asked custid. */
    private String chat(Map<String, String> p) throws JSONException {
        JSONObject me = me(p);
        JSONArray chat = list("chat");
        String message = URLDecoder.decode(p.getOrDefault("message", ""), StandardCharsets.UTF_8);
        if (!message.isEmpty())
            chat.put(new JSONObject().put("ch_id", String.valueOf(nextId(chat, "ch_id", 0))).put("cust_id", me.getString("cust_id"))
                    .put("ch_time", now()).put("ch_message", message).put("ch_dir", p.getOrDefault("direction", "0"))
                    .put("cust_pic", me.getString("cust_pic")));
        long last = p.getOrDefault("lastid", "0").matches("\\d+") ? Long.parseLong(p.get("lastid")) : 0;
        JSONArray out = new JSONArray();
        for (int i = 0; i < chat.length(); i++) {
            JSONObject m = chat.getJSONObject(i);
            // under the id the app asked with (a customer's device asks with its own id)
            if (m.getString("cust_id").equals(me.getString("cust_id")) && Long.parseLong(m.getString("ch_id")) > last)
                out.put(new JSONObject(m.toString()).put("cust_id", p.getOrDefault("custid", me.getString("cust_id"))));
        }
        return rows(new JSONArray().put(new JSONObject().put("cust_id", p.getOrDefault("custid", me.getString("cust_id"))).put("chat_data", out)));
    }

    // ------------------------------------------------------------------ forms, documents, orders, phone sign-up

    private String forms(String action, Map<String, String> p) throws JSONException {
        JSONObject form = find(list("forms"), "form_id", p.getOrDefault("formid", ""));
        if (form == null) return error("no such form");
        switch (action) {
            case "getFieldsList": {
                JSONObject out = new JSONObject().put("header", form.getString("title")).put("description", form.optString("description", ""));
                JSONArray fields = new JSONArray(form.getJSONArray("fields").toString());
                JSONObject sent = find(list("form_data"), "formDataId", p.getOrDefault("formDataId", ""));
                for (int i = 0; sent != null && i < fields.length(); i++)
                    fields.getJSONObject(i).put("fld_value", sent.getJSONObject("values").optString(fields.getJSONObject(i).getString("fld_id"), ""));
                return out.put("fields", fields).toString();
            }
            case "saveCustomForm": {
                JSONObject values = new JSONObject();
                // the answers come URL-encoded by the app
                for (Map.Entry<String, String> e : p.entrySet()) values.put(e.getKey(), URLDecoder.decode(e.getValue(), StandardCharsets.UTF_8));
                String id = String.valueOf(nextId(list("form_data"), "formDataId", 0));
                list("form_data").put(new JSONObject().put("formDataId", id).put("form_id", form.getString("form_id"))
                        .put("cust_id", me(p).getString("cust_id")).put("date", now()).put("values", values));
                return done(id).put("formDataId", id).toString();
            }
            default: return error("unknown action " + action);
        }
    }

    private String addDocument(Map<String, String> p) throws JSONException {
        JSONArray docs = list("documents");
        String id = String.valueOf(nextId(docs, "recordID", 1700));
        JSONObject doc = new JSONObject().put("recordID", id);
        docs.put(doc.put("cust_id", me(p).getString("cust_id")).put("add_date", now()).put("send_date", now())
                .put("receive_date", "").put("type", p.getOrDefault("type", "file")).put("title", p.getOrDefault("title", p.getOrDefault("name", "Document " + id)))
                .put("uploaded_by", "customer").put("form_id", "0").put("external_id", "0").put("md_next_view", "").put("url", p.getOrDefault("url", "doc" + id))
                .put("content", p.getOrDefault("content", "")));
        return done(id).put("recordID", id).put("data", doc).toString();
    }

    /**
     * Places an order. items: a JSON array of {item_id, quantity, price, name} (or one item's fields); a product's
     * price comes from the product. Reply: the new order id (the app's set_customer_order call), "ok" for action sendOrder.
     * An orderId of one of the customer's payment requests pays that request instead (reply: its id).
     */
    private String placeOrder(Map<String, String> p) throws JSONException {
        JSONObject me = me(p);
        // paying a payment request (orderId): it is marked paid by the method used
        JSONObject request = find(filter(list("requests"), "cust_id", me.getString("cust_id")), "recordID", p.getOrDefault("orderId", ""));
        if (request != null) {
            request.put("tr_paymentMethodStatus", "1").put("tr_paymentMethodType", p.getOrDefault("paymentMethodType", "")).put("status_date", now());
            return request.getString("recordID");
        }
        JSONArray wanted = p.containsKey("items") ? new JSONArray(p.get("items"))
                : new JSONArray().put(new JSONObject().put("item_id", p.getOrDefault("item_id", "")).put("quantity", p.getOrDefault("quantity", "1"))
                .put("price", p.getOrDefault("price", "0")).put("name", p.getOrDefault("itmName", "")));
        if (wanted.length() == 0) return "empty order";
        JSONArray lines = new JSONArray();
        double total = 0;
        for (int i = 0; i < wanted.length(); i++) {
            JSONObject w = wanted.getJSONObject(i);
            JSONObject product = find(list("products"), "id", w.optString("item_id", w.optString("id")));
            int qty = w.optInt("quantity", 1);
            String price = product != null ? product.getString("price") : w.optString("price", "0");
            String name = product != null ? product.getString("name") : w.optString("name");
            if (name.isEmpty()) return "no such item";
            total += qty * Double.parseDouble(price);
            lines.put(new JSONObject().put("tri_name", name).put("tri_quantity", String.valueOf(qty)).put("tri_price", price)
                    .put("tri_orig_price", product != null ? product.getString("original_price") : price)
                    .put("tri_variation_values", w.optString("variationValues", "")).put("md_icon", product != null ? product.getString("pic") : ""));
        }
        JSONObject method = find(list("shipping_methods"), "id", p.getOrDefault("shipMethodId", ""));
        double shipping = method == null ? 0 : shippingPrice(method, total), vatRate = Double.parseDouble(biz.getJSONObject("info").getString("vat")) / 100;
        double amount = total + shipping;
        String id = String.valueOf(nextId(list("orders"), "recordID", 9500));
        JSONObject order = new JSONObject().put("recordID", id).put("cust_id", me.getString("cust_id")).put("cto_order_tyme", now())
                .put("cto_long_order_id", "DC-" + id).put("cto_currency", biz.getJSONObject("info").getString("currency"))
                .put("cto_amount", money(amount)).put("cto_without_vat", money(amount / (1 + vatRate))).put("cto_vat", money(amount - amount / (1 + vatRate)))
                .put("cto_sipping", money(shipping)).put("cto_shipping_type_id", method == null ? "0" : method.getString("id"))
                .put("ship_method_name", method == null ? "" : method.getString("name")).put("ship_method_time", method == null ? "" : method.getString("time"))
                .put("cto_addr_name", p.getOrDefault("name", me.getString("cust_first_name"))).put("cto_addr_phone", p.getOrDefault("phone", me.getString("cust_phone1")))
                .put("cto_addr_line1", me.getString("cust_address")).put("cto_addr_line2", "").put("cto_addr_city", me.getString("cust_city")).put("cto_addr_state", "")
                .put("cto_addr_country", me.getString("cust_country")).put("cto_addr_postcode", me.getString("cust_zip")).put("cto_note", p.getOrDefault("note", ""))
                .put("cto_buyer_email", p.getOrDefault("email", me.getString("cust_email"))).put("cto_title", "Order DC-" + id).put("cto_due_date", "")
                .put("cto_membership_discount", p.getOrDefault("membershipDiscount", "0")).put("status_id", "1").put("status_name", "New").put("status_date", now())
                .put("tr_paymentMethodType", p.getOrDefault("paymentMethodType", "cash")).put("tr_paymentMethodStatus", "0").put("ord_paymentStatus", "0").put("items", lines);
        list("orders").put(order);
        bump(me, "orders");
        return "sendOrder".equals(p.get("action")) ? "ok" : id;
    }

    private static double shippingPrice(JSONObject method, double total) throws JSONException {
        double freeFrom = Double.parseDouble(method.getString("free_from"));
        return freeFrom > 0 && total >= freeFrom ? 0 : Double.parseDouble(method.getString("price"));
    }

    /** The shipping methods with their price for these items (free above a method's free_from). */
    private String shipping(Map<String, String> p) throws JSONException {
        JSONArray items = new JSONArray(p.getOrDefault("items", "[]"));
        double total = 0;
        for (int i = 0; i < items.length(); i++)
            total += items.getJSONObject(i).optInt("quantity", 1) * items.getJSONObject(i).optDouble("price", 0);
        JSONArray out = new JSONArray(), methods = list("shipping_methods");
        for (int i = 0; i < methods.length(); i++) {
            JSONObject m = methods.getJSONObject(i);
            if (m.getString("countries").isEmpty() || m.getString("countries").contains(p.getOrDefault("shipCountry", "")))
                out.put(new JSONObject().put("id", m.getString("id")).put("name", m.getString("name")).put("time", m.getString("time"))
                        .put("price", money(shippingPrice(m, total))));
        }
        return out.toString();
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private String phoneCode(Map<String, String> p) throws JSONException {
        String phone = p.getOrDefault("phone", "");
        if (!phone.matches("\\+?\\d{6,15}")) return new JSONObject().put("valid_phone", "0").put("code", "0").toString();
        boolean exists = find(list("customers"), "cust_phone1", phone) != null;
        if ("1".equals(p.get("checkExistence")) && !exists) return new JSONObject().put("valid_phone", "1").put("exists", "0").put("code", "0").toString();
        String code = String.valueOf(1000 + Math.abs((phone + list("phone_codes").length()).hashCode()) % 9000);
        list("phone_codes").put(new JSONObject().put("phone", phone).put("code", code).put("name", p.getOrDefault("fullName", "")));
        return new JSONObject().put("valid_phone", "1").put("exists", exists ? "1" : "0").put("code", "1").toString();
    }

    private String checkPhoneCode(Map<String, String> p) throws JSONException {
        JSONObject sent = find(list("phone_codes"), "code", p.getOrDefault("code", ""));
        if (sent == null) return error("wrong code");
        JSONObject cust = find(list("customers"), "cust_phone1", sent.getString("phone"));
        if (cust == null) cust = newCustomer("").put("cust_first_name", sent.getString("name")).put("cust_phone1", sent.getString("phone"));
        // this device now speaks for the customer
        cust.put("device_id", p.getOrDefault("deviceID", ""));
        return done(cust.getString("cust_id")).put("result", "1").put("customer_server_id", cust.getString("cust_id")).toString();
    }

    /** A new customer of the business, on this device: the demo customer's record as its shape, with its own id, number and empty name, contacts, points, badges and lists. */
    private JSONObject newCustomer(String device) throws JSONException {
        JSONArray customers = list("customers");
        JSONObject cust = new JSONObject(find(customers, "cust_id", biz.getString("me")).toString()).put("cust_id", String.valueOf(nextId(customers, "cust_id", 1000)))
                .put("cust_number", String.valueOf(nextId(customers, "cust_number", 0))).put("cust_first_name", "").put("cust_phone1", "").put("cust_email", "")
                .put("cust_reg_date", now().substring(0, 10)).put("points", 0).put("groups", new JSONArray())
                .put("wish_list", new JSONArray()).put("password", "").put("device_id", device);
        for (java.util.Iterator<String> keys = cust.getJSONObject("badges").keys(); keys.hasNext(); ) cust.getJSONObject("badges").put(keys.next(), "0");
        customers.put(cust);
        return cust;
    }

    /** register (or no action) stores the device's push token, unregister drops it. */
    private String registerToken(Map<String, String> p) throws JSONException {
        String device = p.getOrDefault("device_id", p.getOrDefault("deviceID", ""));
        if (p.getOrDefault("token", "").isEmpty()) return error("no token");
        JSONArray tokens = list("device_tokens");
        boolean had = remove(tokens, "deviceID", device);
        if ("unregister".equals(p.get("action"))) return had ? done(device).put("count", tokens.length()).toString() : error("not registered");
        tokens.put(new JSONObject().put("deviceID", device).put("token", p.get("token")).put("date", now()));
        return done(device).put("count", tokens.length()).toString();
    }

    private String pack(String action, String packId) throws JSONException {
        JSONObject pack = data.getJSONObject("pack");
        if (!pack.getString("pack_id").equals(packId)) return error("no such pack");
        if (action.equals("getPackDetails")) return new JSONArray().put(pack).toString();
        JSONArray out = new JSONArray(), ids = pack.getJSONArray("apps");
        for (int i = 0; i < ids.length(); i++) out.put(find(market.getJSONArray("businesses"), "biz_id", ids.get(i)));
        return out.toString();
    }

    private String forgotPassword(String username) throws JSONException {
        JSONObject account = find(data.getJSONObject("admin").getJSONArray("accounts"), "username", username);
        if (account == null) return error("No account for " + username);
        return new JSONObject().put("response", "1").put("responseMessage", "A new password was sent to " + account.getString("username")).toString();
    }

    /** The kept in-app messages; their image and button links are paths on this server. */
    private String inAppMessages() throws JSONException {
        JSONArray out = new JSONArray(data.getJSONObject("inapp").getJSONArray("messages").toString());
        for (int i = 0; i < out.length(); i++) {
            JSONObject t = new JSONObject(out.getJSONObject(i).getString("templateData"));
            if (t.has("imageSourceURL")) t.put("imageSourceURL", DemoServer.url() + "/" + t.getString("imageSourceURL"));
            JSONArray buttons = t.optJSONArray("buttons");
            for (int j = 0; buttons != null && j < buttons.length(); j++)
                if (!buttons.getJSONArray(j).getString(3).isEmpty()) buttons.getJSONArray(j).put(3, DemoServer.url() + "/" + buttons.getJSONArray(j).getString(3));
            out.getJSONObject(i).put("templateData", t.toString());
        }
        return new JSONObject().put("result", "OK").put("payloadlist", out).toString();
    }

    // ------------------------------------------------------------------ market

    /** The sub-categories alone, as the create-app flow reads them. */
    private JSONArray subCategoryRows() throws JSONException {
        JSONArray out = new JSONArray(), all = subCategories();
        for (int i = 0; i < all.length(); i++)
            if (!all.getJSONObject(i).getString("cat_parent_id").equals("0"))
                out.put(new JSONObject().put("sub_cat_id", all.getJSONObject(i).getString("cat_id")).put("sub_cat_name", all.getJSONObject(i).getString("cat_name")));
        return out;
    }

    JSONArray subCategories() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray cats = market.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject cat = cats.getJSONObject(i);
            out.put(cat);
            JSONArray subs = cat.getJSONArray("sub_categories");
            for (int j = 0; j < subs.length(); j++) {
                JSONObject s = subs.getJSONObject(j);
                out.put(new JSONObject().put("cat_id", s.getString("sub_id")).put("cat_parent_id", cat.getString("cat_id")).put("cat_name", s.getString("sub_name"))
                        .put("cat_name_eng", s.getString("sub_name")).put("cat_name_heb", s.getString("sub_name")).put("cat_name_rus", s.getString("sub_name")));
            }
        }
        return out;
    }

    private String market(String action, Map<String, String> p) throws JSONException {
        JSONArray businesses = market.getJSONArray("businesses");
        switch (action) {
            case "getMarketUser": return market.getJSONObject("user").toString();
            case "getMarketData": return market.getJSONObject("app").toString();
            case "bizInfo": {
                JSONObject b = find(businesses, "biz_id", p.get("bizid"));
                if (b == null) return error("no such business");
                JSONObject out = new JSONObject(b.toString());
                JSONArray rates = b.getJSONArray("rates");
                out.put("reviews", rates).put("total_ratings", String.valueOf(rates.length()));
                return out.toString();
            }
            case "getCategoryList":
            case "getSubCategoryList": return new JSONObject().put("data", market.getJSONArray("categories")).toString();
            case "getMarketFeatured": {
                JSONArray editors = filter(businesses, "editors", "1");
                return new JSONObject().put("editors_app", editors).put("ranked_app", sorted(businesses, "rank", false))
                        .put("rated_app", sorted(businesses, "user_rating", true)).put("deals", deals(0, 0)).toString();
            }
            case "getDeals":
                return deals(Integer.parseInt(p.getOrDefault("startFromCoupon", "0")), Integer.parseInt(p.getOrDefault("startFromLoyalty", "0"))).toString();
            case "nearMe": {
                String sub = p.getOrDefault("subCatId", "0");
                return (sub.equals("0") || sub.isEmpty() ? businesses : filter(businesses, "sub_cat_id", sub)).toString();
            }
            case "getNotifications": {
                JSONArray all = market.getJSONArray("notifications"), out = new JSONArray();
                for (int i = Integer.parseInt(p.getOrDefault("startRow", "0")); i < all.length(); i++) out.put(all.get(i));
                return out.toString();
            }
            case "searchApps": {
                JSONArray out = new JSONArray();
                String text = p.getOrDefault("text", "").toLowerCase(), sub = p.getOrDefault("subCatId", "0");
                for (int i = 0; i < businesses.length(); i++) {
                    JSONObject b = businesses.getJSONObject(i);
                    if (b.getString("biz_short_name").toLowerCase().contains(text) && (sub.equals("0") || b.getString("sub_cat_id").equals(sub))) out.put(b);
                }
                return new JSONObject().put("data", out).toString();
            }
            case "updateMarketUser": {
                JSONObject user = market.getJSONObject("user");
                if (p.containsKey("name")) user.put("usr_name", p.get("name"));
                if (p.containsKey("email")) user.put("usr_email", p.get("email"));
                if (p.containsKey("phone")) user.put("usr_mobile_num", p.get("phone"));
                return user.toString();
            }
            case "uninstallApp": {
                // any business served here can be removed; the favourites screen takes "ok" for done, any other reply is its error
                return find(businesses, "biz_id", p.get("bizid")) != null ? "ok" : "This app is not served here";
            }
            case "setRating": {
                JSONObject b = find(businesses, "biz_id", p.get("bizid"));
                if (b == null) return error("no such business");
                JSONArray rates = b.getJSONArray("rates");
                rates.put(new JSONObject().put("rate_id", String.valueOf(nextId(rates, "rate_id", 0))).put("rate_nickname", market.getJSONObject("user").getString("usr_name"))
                        .put("rate_date_time", String.valueOf(System.currentTimeMillis() / 1000)).put("rate_score", p.getOrDefault("rating", "5").replaceAll("\\.0$", "")).put("rate_review_text", p.getOrDefault("text", "")).put("usr_image", ""));
                double sum = 0;
                for (int i = 0; i < rates.length(); i++) sum += Double.parseDouble(rates.getJSONObject(i).getString("rate_score"));
                b.put("user_rating", String.format(Locale.US, "%.1f", sum / rates.length())).put("total_ratings", String.valueOf(rates.length()));
                return done(b.getString("biz_id")).put("user_rating", b.getString("user_rating")).toString();
            }
            default: return error("unknown action " + action);
        }
    }

    /** The market loads its images from the names as they come: they go out as addresses on this server (/icon/ as the pack builds them). */
    private static Object withImageUrls(Object json) throws JSONException {
        if (json instanceof JSONArray) for (int i = 0; i < ((JSONArray) json).length(); i++) withImageUrls(((JSONArray) json).get(i));
        if (json instanceof JSONObject) for (java.util.Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = ((JSONObject) json).get(key);
            if (key.matches("biz_icon|market_image|dealImage|usr_image") && !value.toString().isEmpty() && !value.toString().startsWith("http"))
                ((JSONObject) json).put(key, DemoServer.url() + "/icon/" + value);
            else withImageUrls(value);
        }
        return json;
    }

    private static JSONArray sorted(JSONArray a, String key, boolean descending) throws JSONException {
        java.util.List<JSONObject> l = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        l.sort((x, y) -> Double.compare(x.optDouble(key, 0), y.optDouble(key, 0)) * (descending ? -1 : 1));
        return new JSONArray(l);
    }

    /** The market's deals: the demo business's active coupons and loyalty cards, paged by the counts already shown. */
    private JSONArray deals(int couponsShown, int loyaltyShown) throws JSONException {
        JSONObject b = find(market.getJSONArray("businesses"), "biz_id", biz.getJSONObject("info").getString("biz_id"));
        JSONArray out = new JSONArray();
        JSONArray coupons = filter(list("coupons"), "active", "1");
        for (int i = couponsShown; i < coupons.length(); i++) out.put(deal(b, "coupon", coupons.getJSONObject(i).getString("recordID"),
                coupons.getJSONObject(i).getString("cuponHeader"), coupons.getJSONObject(i).getString("cuponImage"), "12"));
        JSONArray cards = filter(list("loyalty"), "visible", "1");
        for (int i = loyaltyShown; i < cards.length(); i++) out.put(deal(b, "loyalty", cards.getJSONObject(i).getString("card_id"),
                cards.getJSONObject(i).getString("header"), cards.getJSONObject(i).getString("image"), "13"));
        return out;
    }

    private static JSONObject deal(JSONObject b, String type, String id, String title, String image, String modId) throws JSONException {
        return new JSONObject().put("biz_id", b.getString("biz_id")).put("biz_short_name", b.getString("biz_short_name")).put("biz_icon", b.getString("biz_icon"))
                .put("sub_cat_id", b.getString("sub_cat_id")).put("sub_cat_name", b.getString("sub_cat_name")).put("dealType", type).put("dealId", id)
                .put("dealTitle", title).put("dealImage", image).put("programType", type).put("dealDiscountType", "").put("biz_first_id", b.getString("biz_first_id"))
                .put("ms_view_type", b.getString("ms_view_type")).put("biz_layout", b.getString("biz_layout")).put("deal_view", type.equals("coupon") ? "Coupons_Info" : "Loyalty_Info")
                .put("mod_id", modId);
    }
}
