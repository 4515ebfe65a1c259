/*
 * Part of stubs/server (stands in for the app's backend): api/app_admin.php, the admin app's calls. Login checks
 * the account's password; the lists and changes read and change the demo business's data (Api.list).
 */
package stubs.server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Admin {

    /** The save action of each of the business's own forms (the form's name is its load action). */
    private static final Map<String, String> FORM_SAVES = Map.of("setBrand", "brand", "setContactDetails", "contactInfo",
            "setAddress", "address", "setStoreListing", "storeListing");

    static String answer(Api api, String action, Map<String, String> p) throws JSONException {
        JSONObject admin = api.data.getJSONObject("admin");
        switch (action) {
            case "login": {
                JSONObject account = Api.find(admin.getJSONArray("accounts"), "username", p.getOrDefault("username", ""));
                if (account == null || !account.getString("password").equals(p.get("password")))
                    return new JSONObject().put("response", "0").put("responseMessage", "Wrong user name or password").toString();
                JSONArray apps = new JSONArray();
                JSONArray ids = account.getJSONArray("apps");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject app = new JSONObject(admin.getJSONObject("apps").getJSONObject(ids.getString(i)).toString());
                    app.put("biz_id", ids.getString(i)).put("client_id", Integer.parseInt(account.getString("client_id")))
                            .put("reseller_id", Integer.parseInt(account.getString("reseller_id")));
                    apps.put(app);
                }
                return new JSONObject().put("response", "1").put("category_update", "1").put("data", apps)
                        .put("owner_name", account.getString("owner_name")).put("owner_id", account.getString("owner_id"))
                        .put("reseller_id", account.getString("reseller_id")).put("account_id", account.getString("account_id"))
                        .put("client_id", account.getString("client_id")).put("reseller_billed", account.getString("reseller_billed"))
                        .put("domain", account.getString("domain")).toString();
            }
            case "getAppManagerData": return admin.getJSONObject("app_manager").toString();
            case "createApp": {
                // A new app for the account of that email (made when new; a known email needs its password).
                JSONArray accounts = admin.getJSONArray("accounts");
                JSONObject account = Api.find(accounts, "username", p.getOrDefault("email", ""));
                if (p.getOrDefault("app_name", "").isEmpty() || p.getOrDefault("email", "").isEmpty()) return Api.error("app name and email are needed");
                if (account != null && !account.getString("password").equals(p.get("password"))) return Api.error("Wrong user name or password");
                if (account == null) {
                    String owner = String.valueOf(Api.nextId(accounts, "owner_id", 40));
                    account = new JSONObject().put("username", p.get("email")).put("password", p.getOrDefault("password", "")).put("type", p.getOrDefault("login_type", "email"))
                            .put("owner_id", owner).put("owner_name", (p.getOrDefault("first_name", "") + " " + p.getOrDefault("last_name", "")).trim())
                            .put("reseller_id", "0").put("account_id", owner).put("client_id", owner).put("reseller_billed", "0").put("domain", "localhost").put("apps", new JSONArray());
                    accounts.put(account);
                }
                JSONObject apps = admin.getJSONObject("apps");
                int id = 3900;
                for (java.util.Iterator<String> keys = apps.keys(); keys.hasNext(); ) id = Math.max(id, Integer.parseInt(keys.next()));
                String bizId = String.valueOf(id + 1);
                apps.put(bizId, new JSONObject(apps.getJSONObject(account.getJSONArray("apps").length() > 0 ? account.getJSONArray("apps").getString(0) : apps.keys().next()).toString())
                        .put("biz_name", p.get("app_name")).put("biz_status", "2").put("installs", "0").put("total_revenue", "0").put("category", p.getOrDefault("category", "")));
                account.getJSONArray("apps").put(bizId);
                return Api.done(bizId).put("bizID", bizId).toString();
            }
            case "categoryList": return new JSONObject().put("data", api.subCategories()).toString();
            case "getSettings": {
                JSONObject app = admin.getJSONObject("apps").optJSONObject(p.getOrDefault("bizid", ""));
                if (app == null) return Api.error("no such app");
                // the plans the app can take, its own first; its custom plan and its bills
                JSONArray plans = new JSONArray(), all = admin.getJSONArray("plans");
                for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("name").equals(app.optString("plan"))) plans.put(all.get(i));
                for (int i = 0; i < all.length(); i++) if (!all.getJSONObject(i).getString("name").equals(app.optString("plan"))) plans.put(all.get(i));
                return new JSONObject(app.toString()).put("plans", plans).put("customPlan", app.optJSONArray("custom_plan") == null ? new JSONArray() : app.getJSONArray("custom_plan"))
                        .put("billing", app.optJSONArray("billing") == null ? new JSONArray() : app.getJSONArray("billing")).toString();
            }
            // Billing stands in as unpaid: a known plan is answered unpaid and the app keeps its plan.
            case "changePlan": {
                JSONObject app = admin.getJSONObject("apps").optJSONObject(p.getOrDefault("bizid", ""));
                if (app == null || Api.find(admin.getJSONArray("plans"), "name", p.getOrDefault("plan", "")) == null) return Api.error("no such app or plan");
                return new JSONObject(Api.error("the plan is not paid")).put("paid", "0").put("plan", app.optString("plan")).toString();
            }
            case "setAppName": {
                JSONObject app = admin.getJSONObject("apps").optJSONObject(p.getOrDefault("bizid", ""));
                if (app == null || p.getOrDefault("name", "").isEmpty()) return Api.error("no such app or no name");
                app.put("biz_name", p.get("name"));
                JSONObject biz = api.data.getJSONObject("biz").getJSONObject("info");
                if (biz.getString("biz_id").equals(p.get("bizid"))) biz.put("biz_name", p.get("name"));
                return Api.done(p.get("bizid")).toString();
            }
        }
        // The business's own lists and changes.
        String id;
        JSONObject info = api.data.getJSONObject("biz").getJSONObject("info");
        switch (action) {
            // The business's own forms: their fields are keys of the business's info.
            case "brand":
            case "contactInfo":
            case "address":
            case "storeListing": {
                JSONObject form = new JSONObject();
                JSONArray keys = admin.getJSONObject("forms").getJSONArray(action);
                for (int i = 0; i < keys.length(); i++) form.put(keys.getString(i), info.optString(keys.getString(i)));
                return form.toString();
            }
            case "setBrand":
            case "setContactDetails":
            case "setAddress":
            case "setStoreListing": {
                JSONArray keys = admin.getJSONObject("forms").getJSONArray(FORM_SAVES.get(action));
                for (int i = 0; i < keys.length(); i++) if (p.containsKey(keys.getString(i))) info.put(keys.getString(i), p.get(keys.getString(i)));
                return Api.done(info.getString("biz_id")).toString();
            }
            // The layouts and styles the app can take; the business's info keeps the one it has.
            case "getLayouts": return new JSONObject().put("data", admin.getJSONArray("layouts")).put("current", info.getString("biz_layout")).toString();
            case "getStyles": return new JSONObject().put("data", admin.getJSONArray("styles")).put("current", info.getString("biz_theme")).toString();
            case "setLayout":
                if (Api.find(admin.getJSONArray("layouts"), "id", p.get("layoutid")) == null) return Api.error("no such layout");
                info.put("biz_layout", p.get("layoutid"));
                return Api.done(p.get("layoutid")).toString();
            case "setStyle":
                if (Api.find(admin.getJSONArray("styles"), "id", p.get("styleid")) == null) return Api.error("no such style");
                info.put("biz_theme", p.get("styleid"));
                return Api.done(p.get("styleid")).toString();
            // The home-screen structures: the business's info keeps the chosen one; the others of the plan's
            // level are closed (visible 0). A save names only the kind of structure (simple, buttons, booking).
            case "getStructures": {
                JSONArray out = new JSONArray(admin.getJSONArray("structures").toString());
                for (int i = 0; i < out.length(); i++)
                    out.getJSONObject(i).put("selected", String.valueOf(out.getJSONObject(i).get("id")).equals(info.getString("biz_structure")) ? "1" : "0");
                return out.toString();
            }
            case "getDashboard": return new JSONObject(admin.getJSONObject("dashboard").toString())
                    .put("employees", staff(api)).put("services", api.list("services")).toString();
            case "setSimpleHomeLayout":
            case "setButtonsHomeLayout":
            case "setBookingHomeLayout": {
                String kind = action.substring(3, action.indexOf("HomeLayout")).toLowerCase();
                JSONArray structures = admin.getJSONArray("structures");
                JSONObject current = Api.find(structures, "id", info.getString("biz_structure"));
                JSONArray elements = new JSONArray(p.getOrDefault("elements", "[]"));
                if (current == null || !current.getString("kind").equals(kind))
                    info.put("biz_structure", String.valueOf(Api.find(structures, "kind", kind).get("id")));
                // Buttons (98) and Bubbles (99) save alike: bubbles beside the XL one are the Bubbles form's
                if (kind.equals("buttons")) info.put("biz_structure", elements.length() > 1 ? "99" : "98");
                // each element fills the engagement of its bubble size
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject element = elements.getJSONObject(i);
                    JSONObject engagement = Api.find(admin.getJSONObject("dashboard").getJSONArray("engagements"), "size", element.getString("eng_bubble_size"));
                    if (engagement == null) continue;
                    // the box (eng_entity_id): the XL button's 1 (meeting) and 2 (coupon) are read back as the modules they open, 17 and 26; a bubble's is its module or function
                    String box = String.valueOf(element.get("eng_entity_id"));
                    if (element.getString("eng_bubble_size").equals("XL")) box = box.equals("2") ? "26" : "17";
                    engagement.put("label", box).put("link", element.getString("title")).put("description", element.getString("text"))
                            .put("code", element.getString("regular_text")).put("type", element.getString("regular_title"))
                            .put("items", new JSONArray().put(new JSONObject().put("paramName", "emp_id").put("paramValue", String.valueOf(element.get("employee_id"))))
                                    .put(new JSONObject().put("paramName", "meet_type").put("paramValue", String.valueOf(element.get("service_id")))));
                    JSONObject coupon = Api.find(api.list("coupons"), "recordID", element.get("coupon_id"));
                    if (coupon != null) engagement.put("coupon", coupon);
                }
                return Api.done(info.getString("biz_structure")).toString();
            }
            // A category's form: an id (cat_id) changes that category, none adds one.
            case "editCategory": {
                // refused as the form reads it: code "-1", the message a string of the app
                if (p.getOrDefault("cat_name", "").isEmpty()) return new JSONObject().put("code", "-1").put("message", "fill_required_fields").toString();
                JSONArray categories = api.list("categories");
                JSONObject category = Api.find(categories, "id", p.getOrDefault("cat_id", "0"));
                if (category == null) {
                    category = new JSONObject().put("id", Api.nextId(categories, "id", 800)).put("active", "1");
                    categories.put(category);
                }
                category.put("name", p.get("cat_name"));
                return Api.done(String.valueOf(category.get("id"))).toString();
            }
            case "getCouponsList": return Api.filter(api.list("coupons"), "active", "1").toString();
            // A coupon's form: coupon_id changes that coupon, "0" adds one; dates come as dd/MM/yyyy, the
            // discount as "<type>,<value>" (type 1 percent, 2 amount).
            case "editCoupon": {
                if (p.getOrDefault("md_head", "").isEmpty()) return Api.error("a title is needed");
                JSONArray coupons = api.list("coupons");
                JSONObject coupon = Api.find(coupons, "recordID", p.getOrDefault("coupon_id", "0"));
                if (coupon == null) {
                    coupon = new JSONObject(admin.getJSONObject("new_coupon").toString())
                            .put("recordID", String.valueOf(Api.nextId(coupons, "recordID", 5000))).put("bizID", info.getString("biz_id"));
                    coupons.put(coupon);
                }
                String[] discount = (p.getOrDefault("discount", "1,0") + ",").split(",", -1);
                // the type's number (the form's radio) and its word, as the app's coupon_type_options name it
                String type = p.getOrDefault("coupon_type", "1");
                coupon.put("cuponHeader", p.get("md_head")).put("shortDescription", p.getOrDefault("md_desc", ""))
                        .put("full_description", p.getOrDefault("md_desc", "")).put("date", serverDate(p.get("1_valid_field")))
                        .put("enddate", serverDate(p.get("2_valid_field"))).put("terms", p.getOrDefault("md_info1", ""))
                        .put("cuponType", admin.getJSONObject("coupon_types").optString(type)).put("cuponTypeId", type)
                        .put("symbol_id", discount[0]).put("value", discount[1])
                        .put("symbol", discount[0].equals("2") ? info.getString("currency_symbol") : "%")
                        .put("haveOrders", p.getOrDefault("sell_coupon", "0")).put("price", p.getOrDefault("coupon_price", "0"));
                return Api.done(coupon.getString("recordID")).toString();
            }
            case "hideCoupon": return set(api.list("coupons"), "recordID", p.get("couponid"), "visible", p.get("tostate"));
            case "deleteCoupon": return delete(api.list("coupons"), "recordID", p.get("couponid"));
            case "redeemCoupon": {
                JSONObject claim = Api.find(api.list("claimed_coupons"), "code", p.getOrDefault("code", ""));
                if (claim == null || !claim.getString("coupon_id").equals(p.get("couponId"))) return Api.error("wrong code");
                if (!claim.getString("redeemed").equals("0")) return Api.error("already redeemed");
                claim.put("redeemed", Api.now());
                return Api.done(claim.getString("coupon_id")).put("redeemed", claim.getString("redeemed")).toString();
            }
            case "getRewardsList": {
                JSONArray out = new JSONArray(api.list("loyalty").toString());
                for (int i = 0; i < out.length(); i++)
                    out.getJSONObject(i).put("active_customers", Api.filter(api.list("customer_cards"), "card_id", out.getJSONObject(i).getString("card_id")).length());
                return out.toString();
            }
            case "hideReward": return set(api.list("loyalty"), "card_id", p.get("rewardid"), "visible", p.get("tostate"));
            case "deleteReward": return delete(api.list("loyalty"), "card_id", p.get("rewardid"));
            case "saveLoyaltyStamps":
            case "saveLoyaltyRewards": {
                JSONObject card = Api.find(api.list("loyalty"), "card_id", p.getOrDefault("card_id", p.get("rewardid")));
                if (card == null) return Api.error("no such card");
                // the form's stamp_type/stamp_number or reward_type/reward_number
                String kind = action.equals("saveLoyaltyStamps") ? "stamp" : "reward";
                if (!p.getOrDefault(kind + "_number", "").matches("[1-9]\\d*")) return Api.error("a number is needed");
                card.put(kind + "_number", p.get(kind + "_number")).put(kind + "_type", p.getOrDefault(kind + "_type", card.getString(kind + "_type")));
                return Api.done(card.getString("card_id")).put(kind + "_number", card.getString(kind + "_number")).toString();
            }
            // A punch names the program (programId), the customer's card (cardId) and the customer; a
            // redeem names the program (rewardId) and the card's code. result: 1 punched, 2 now full,
            // 3 punched on a new card (message: its id).
            case "redeemReward":
            case "punchLoyalty": {
                if (action.equals("punchLoyalty") && !accountOf(api).equals(p.get("bizid"))) return Api.error("no such account");
                String cardId = p.getOrDefault("programId", p.get("rewardId"));
                JSONObject byCode = Api.find(api.list("customer_cards"), "customer_card_code", p.getOrDefault("code", ""));
                String custId = p.getOrDefault("custid", byCode == null ? p.get("custDeviceId") : byCode.getString("cust_id"));
                JSONObject card = Api.find(api.list("loyalty"), "card_id", cardId);
                if (card == null || Api.find(api.list("customers"), "cust_id", custId) == null) return Api.error("no such card or customer");
                JSONObject cc = Api.find(Api.filter(api.list("customer_cards"), "cust_id", custId), "card_id", cardId);
                boolean created = cc == null;
                if (cc == null) {
                    cc = new JSONObject().put("card_id", cardId).put("cust_id", custId).put("customer_card_id", String.valueOf(Api.nextId(api.list("customer_cards"), "customer_card_id", 8000)))
                            .put("stamps", "0").put("customer_card_redeemed", "0");
                    cc.put("customer_card_code", "LC" + cc.getString("customer_card_id"));
                    api.list("customer_cards").put(cc);
                }
                int stamps = Integer.parseInt(cc.getString("stamps")), needed = Integer.parseInt(card.getString("stamp_number"));
                if (action.equals("punchLoyalty")) {
                    cc.put("stamps", String.valueOf(Math.min(needed, stamps + 1)));
                } else {
                    if (stamps < needed || !cc.getString("customer_card_code").equals(p.get("code"))) return Api.error("card not full or wrong code");
                    cc.put("stamps", "0").put("customer_card_redeemed", String.valueOf(Integer.parseInt(cc.getString("customer_card_redeemed")) + 1));
                }
                return Api.done(cc.getString("customer_card_id")).put("stamps", cc.getString("stamps")).put("full", stamps + 1 >= needed ? "1" : "0")
                        .put("result", stamps + 1 >= needed ? "2" : created ? "3" : "1").put("message", cc.getString("customer_card_id")).toString();
            }
            case "getGroupsList": {
                JSONArray out = new JSONArray(api.list("groups").toString());
                for (int i = 0; i < out.length(); i++) {
                    JSONArray members = groupMembers(api, out.getJSONObject(i).getString("cg_id"));
                    out.getJSONObject(i).put("customers", members).put("connected", members.length() > 0 ? "1" : "0");
                }
                return out.toString();
            }
            case "deleteGroup": return delete(api.list("groups"), "cg_id", p.get("groupid"));
            case "getGroupCustomers": {
                if (!accountOf(api).equals(p.get("bizid"))) return Api.error("no such account");
                JSONArray out = new JSONArray(api.list("customers").toString());
                for (int i = 0; i < out.length(); i++)
                    out.getJSONObject(i).put("connected_to_group", Api.contains(out.getJSONObject(i).getJSONArray("groups"), p.get("groupid")) ? "1" : "0");
                return out.toString();
            }
            case "saveGroupCustomers": {
                if (!accountOf(api).equals(p.get("bizid"))) return Api.error("no such account");
                JSONArray checks = new JSONArray(p.getOrDefault("data", "[]"));
                for (int i = 0; i < checks.length(); i++) {
                    JSONObject c = Api.find(api.list("customers"), "cust_number", checks.getJSONObject(i).get("cust_number"));
                    if (c != null) check(c.getJSONArray("groups"), p.get("groupid"), checks.getJSONObject(i).optBoolean("checked"));
                }
                return Api.done(p.get("groupid")).put("customers", groupMembers(api, p.get("groupid")).length()).toString();
            }
            case "setCustomerGroups": {
                JSONObject c = Api.find(api.list("customers"), "cust_id", p.get("custid"));
                if (c == null) return Api.error("no such customer");
                applyChecks(c.getJSONArray("groups"), p.get("data"), "group_id");
                return Api.done(c.getString("cust_id")).put("groups", c.getJSONArray("groups")).toString();
            }
            case "getCustomer": {
                // The customer's id, or the number the customer shows at the counter.
                JSONObject c = Api.find(api.list("customers"), "cust_id", p.get("customer_id_for_admin"));
                if (c == null) c = Api.find(api.list("customers"), "cust_number", p.get("customer_id_for_admin"));
                if (c == null) return Api.error("no such customer");
                String cid = c.getString("cust_id");
                // Every group, connected when the customer is in it.
                JSONArray groups = new JSONArray(api.list("groups").toString());
                for (int i = 0; i < groups.length(); i++)
                    groups.getJSONObject(i).put("customers", groupMembers(api, groups.getJSONObject(i).getString("cg_id")))
                            .put("connected", Api.contains(c.getJSONArray("groups"), groups.getJSONObject(i).getString("cg_id")) ? "1" : "0");
                JSONArray coupons = new JSONArray();
                JSONArray claims = Api.filter(api.list("claimed_coupons"), "cust_id", cid);
                for (int i = 0; i < claims.length(); i++)
                    coupons.put(api.withClaim(new JSONObject(Api.find(api.list("coupons"), "recordID", claims.getJSONObject(i).getString("coupon_id")).toString()), c));
                // the customer's cards as benefits (rewards) and the cards themselves (loyalty)
                JSONArray rewards = api.loyalty(null, c), cards = new JSONArray();
                for (int i = 0; i < rewards.length(); i++) cards.put(rewards.getJSONObject(i).getJSONObject("data"));
                return new JSONObject().put("details", c).put("history", Api.filter(api.list("points_history"), "cust_id", cid)).put("groups", groups)
                        .put("rewards", rewards).put("coupons", coupons)
                        .put("meetings", api.meetingsOf(cid)).put("orders", Api.filter(api.list("orders"), "cust_id", cid))
                        .put("loyalty", cards).toString();
            }
            case "getEmployeesList": return staff(api).toString();
            case "getServicesList": {
                JSONArray out = new JSONArray(api.list("services").toString());
                for (int i = 0; i < out.length(); i++) {
                    JSONArray emps = new JSONArray();
                    JSONArray all = api.list("employees");
                    for (int j = 0; j < all.length(); j++)
                        if (Api.contains(all.getJSONObject(j).getJSONArray("services"), out.getJSONObject(i).get("bmt_id"))) emps.put(all.getJSONObject(j));
                    out.getJSONObject(i).put("employee", emps);
                }
                return out.toString();
            }
            case "getEmployeeServices": {
                JSONObject e = Api.find(api.list("employees"), "be_id", p.get("employeeid"));
                JSONArray out = new JSONArray(api.list("services").toString());
                for (int i = 0; i < out.length(); i++)
                    out.getJSONObject(i).put("checked", e != null && Api.contains(e.getJSONArray("services"), out.getJSONObject(i).get("bmt_id")));
                return out.toString();
            }
            case "deleteService": return delete(api.list("services"), "bmt_id", p.get("serviceid"));
            // An employee's or a service's form (id "0" adds one).
            case "saveEmployee":
            case "saveService": {
                boolean employee = action.equals("saveEmployee");
                String key = employee ? "be_id" : "bmt_id";
                JSONArray rows = api.list(employee ? "employees" : "services");
                if (p.getOrDefault(employee ? "be_name" : "bmt_name", "").isEmpty()) return Api.error("a name is needed");
                JSONObject row = Api.find(rows, key, p.getOrDefault(key, "0"));
                if (row == null) {
                    row = employee ? new JSONObject().put(key, String.valueOf(Api.nextId(rows, key, 200))).put("be_pic", "").put("be_active", "1").put("work_hours", new JSONArray()).put("services", new JSONArray())
                            : new JSONObject().put(key, Api.nextId(rows, key, 600)).put("bmt_size", 30).put("bmt_mobile_active", "1").put("bmt_capacity", 1).put("bmt_color", "#8d6e63").put("bmt_active", "1").put("bmt_price", "0");
                    rows.put(row);
                }
                for (String field : employee ? new String[]{"be_name", "be_mail", "be_job", "be_phone"} : new String[]{"bmt_name", "bmt_desc", "bmt_duration"})
                    if (p.containsKey(field)) row.put(field, p.get(field));
                return Api.done(String.valueOf(row.get(key))).toString();
            }
            // An employee's days: data = [{day_no, day_is_active, day_start_hour, day_end_hour}]; the active ones are kept.
            case "saveWorkingHours": {
                JSONObject e = Api.find(api.list("employees"), "be_id", p.get("employeeid"));
                if (e == null) return Api.error("no such employee");
                JSONArray days = new JSONArray(p.getOrDefault("data", "[]")), hours = new JSONArray();
                for (int i = 0; i < days.length(); i++)
                    if (days.getJSONObject(i).optString("day_is_active").equals("1"))
                        hours.put(new JSONObject().put("day", days.getJSONObject(i).getString("day_no")).put("from", days.getJSONObject(i).getString("day_start_hour")).put("to", days.getJSONObject(i).getString("day_end_hour")));
                e.put("work_hours", hours);
                return Api.done(e.getString("be_id")).put("work_hours", hours).toString();
            }
            case "employeeStatus": return set(api.list("employees"), "be_id", p.get("employeeid"), "be_active", p.get("be_active"));
            case "serviceStatus": return set(api.list("services"), "bmt_id", p.get("serviceid"), "bmt_active", p.get("bmt_active"));
            case "saveEmployeeService": {
                JSONObject e = Api.find(api.list("employees"), "be_id", p.get("employeeid"));
                if (e == null) return Api.error("no such employee");
                applyChecks(e.getJSONArray("services"), p.get("data"), "bmt_id");
                return Api.done(e.getString("be_id")).put("services", e.getJSONArray("services")).toString();
            }
            case "saveServiceEmployee": {
                JSONArray checks = new JSONArray(p.getOrDefault("data", "[]"));
                for (int i = 0; i < checks.length(); i++) {
                    JSONObject e = Api.find(api.list("employees"), "be_id", checks.getJSONObject(i).get("bm_id"));
                    if (e != null) check(e.getJSONArray("services"), p.get("serviceid"), checks.getJSONObject(i).optBoolean("checked"));
                }
                return Api.done(p.get("serviceid")).toString();
            }
            case "getClassesList": {
                // the classes with their dates, and the staff and services they are given by
                JSONArray classes = new JSONArray();
                for (int i = 0; i < api.list("classes").length(); i++) classes.put(api.publicClass(api.list("classes").getJSONObject(i)));
                return new JSONObject().put("data", classes).put("employee", staff(api)).put("services", api.list("services")).toString();
            }
            case "getSingleClass": {
                JSONObject c = Api.find(api.list("classes"), "recordID", p.get("classId"));
                return c == null ? Api.error("no such class") : api.publicClass(c).toString();
            }
            case "addClassDate": {
                JSONObject c = Api.find(api.list("classes"), "recordID", p.get("class_id"));
                if (c == null) return Api.error("no such class");
                // date dd/MM/yyyy and time HH:mm (UTC) as epoch seconds; it ends after the class's duration (h:m:s)
                Long start = epoch(p.getOrDefault("date", "") + " " + p.getOrDefault("time", ""));
                if (start == null) return Api.error("a date dd/MM/yyyy and a time HH:mm are needed");
                JSONArray dates = c.getJSONArray("dates");
                JSONObject d = Api.find(dates, "ccd_id", p.getOrDefault("id", ""));
                if (d == null) {
                    d = new JSONObject().put("ccd_id", String.valueOf(Api.nextId(dates, "ccd_id", 450))).put("taken_slots", 0).put("customers", new JSONArray());
                    dates.put(d);
                }
                String[] hms = (p.getOrDefault("durtion", c.getString("class_duration")) + ":0:0").split(":");
                long end = start + Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
                d.put("start_date", String.valueOf(start)).put("start_time", p.getOrDefault("time", ""))
                        .put("end_time", String.format("%02d:%02d", end / 3600 % 24, end / 60 % 60))
                        .put("start_timestamp", String.valueOf(start)).put("end_timestamp", String.valueOf(end)).put("visible", p.getOrDefault("visible", "1"));
                return Api.done(d.getString("ccd_id")).toString();
            }
            case "deleteClass": return delete(api.list("classes"), "recordID", p.get("classid"));
            case "hideClass": return set(api.list("classes"), "recordID", p.get("classid"), "class_visible", p.get("tostate"));
            case "deleteDate":
            case "toggleDateVisible":
            case "getDateCustomers":
            case "saveDateCustomers": {
                id = p.getOrDefault("dateid", p.get("id"));
                if (action.endsWith("DateCustomers") && !accountOf(api).equals(p.get("bizid"))) return Api.error("no such account");
                JSONArray classes = api.list("classes");
                for (int i = 0; i < classes.length(); i++) {
                    JSONArray dates = classes.getJSONObject(i).getJSONArray("dates");
                    JSONObject d = Api.find(dates, "ccd_id", id);
                    if (d == null) continue;
                    if (action.equals("deleteDate")) return delete(dates, "ccd_id", id);
                    if (action.equals("toggleDateVisible")) return set(dates, "ccd_id", id, "visible", p.get("visible"));
                    if (action.equals("saveDateCustomers")) {
                        JSONArray checks = new JSONArray(p.getOrDefault("data", "[]"));
                        for (int j = 0; j < checks.length(); j++) {
                            JSONObject c = Api.find(api.list("customers"), "cust_number", checks.getJSONObject(j).optString("cust_number"));
                            if (c != null) check(d.getJSONArray("customers"), c.getString("cust_id"), checks.getJSONObject(j).optBoolean("checked"));
                        }
                        d.put("taken_slots", d.getJSONArray("customers").length());
                    }
                    JSONArray out = new JSONArray();
                    // the date's participants, each taking part
                    for (int j = 0; j < d.getJSONArray("customers").length(); j++) {
                        JSONObject c = Api.find(api.list("customers"), "cust_id", d.getJSONArray("customers").get(j));
                        if (c != null) out.put(new JSONObject(c.toString()).put("connected_to_group", "1"));
                    }
                    return out.toString();
                }
                return Api.error("no such date");
            }
            case "getOrdersList": return skip(api.list("orders"), p.get("existingItems")).toString();
            case "setOrderStatus": {
                JSONObject o = Api.find(api.list("orders"), "recordID", p.get("orderId"));
                JSONArray names = api.data.getJSONObject("biz").getJSONArray("order_statuses");
                int status = Integer.parseInt(p.getOrDefault("status", "0"));
                if (o == null || status < 1 || status > names.length()) return Api.error("no such order or status");
                o.put("status_id", String.valueOf(status)).put("status_name", names.getString(status - 1)).put("status_date", Api.now());
                return Api.done(o.getString("recordID")).put("status_name", o.getString("status_name")).toString();
            }
            case "setOrderPaymentStatus": {
                JSONObject o = Api.find(api.list("orders"), "recordID", p.get("orderId"));
                if (o == null) return Api.error("no such order");
                o.put("ord_paymentStatus", p.get("status")).put("tr_paymentMethodStatus", p.get("status"));
                return Api.done(o.getString("recordID")).put("ord_paymentStatus", o.getString("ord_paymentStatus")).put("result", "1").toString();
            }
            // A product's details form: product_id "0" adds the product; data is its id.
            case "setProductDetails": {
                if (p.getOrDefault("md_head", "").isEmpty() || p.getOrDefault("md_price", "").isEmpty()) return Api.error("a name and a price are needed");
                JSONArray products = api.list("products");
                JSONObject product = Api.find(products, "id", p.getOrDefault("product_id", "0"));
                if (product == null) {
                    product = new JSONObject().put("id", String.valueOf(Api.nextId(products, "id", 900))).put("is_featured", "0").put("is_visible", "1")
                            .put("discount_type", "amount").put("discount_amount", "0").put("has_discount", "0").put("weight", "0").put("variants", "0")
                            .put("categories", new JSONArray()).put("attributes", new JSONArray()).put("needs_shipping", "1");
                    products.put(product);
                }
                product.put("name", p.get("md_head")).put("description", p.getOrDefault("md_desc", "")).put("price", p.get("md_price"))
                        .put("original_price", p.getOrDefault("md_original_price", "")).put("sku", p.getOrDefault("md_sku", ""))
                        .put("pic", p.getOrDefault("md_pic", ""));
                return new JSONObject().put("code", "1").put("data", product.getString("id")).toString();
            }
            case "getProductsList": {
                JSONArray out = new JSONArray();
                JSONArray all = api.list("products");
                String category = p.getOrDefault("categoryid", p.getOrDefault("category", ""));
                String filter = p.getOrDefault("filter", "").toLowerCase();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject prod = new JSONObject(all.getJSONObject(i).toString());
                    boolean inCategory = Api.contains(prod.getJSONArray("categories"), category);
                    if (p.containsKey("category") && !category.isEmpty() && !category.equals("0") && !inCategory) continue;
                    if (!prod.getString("name").toLowerCase().contains(filter)) continue;
                    out.put(productView(api, prod, inCategory));
                }
                return skip(out, p.get("existingItems")).toString();
            }
            case "hideProduct": return set(api.list("products"), "id", p.get("productid"), "is_visible", p.get("tostate"));
            case "setProductFeatured": {
                JSONObject prod = Api.find(api.list("products"), "id", p.get("productid"));
                if (prod == null) return Api.error("no such product");
                prod.put("is_featured", prod.getString("is_featured").equals("1") ? "0" : "1");
                return Api.done(prod.getString("id")).put("is_featured", prod.getString("is_featured")).toString();
            }
            case "deleteProduct": return delete(api.list("products"), "id", p.get("productid"));
            case "saveProductCategory": {
                JSONObject prod = Api.find(api.list("products"), "id", p.get("productid"));
                if (prod == null) return Api.error("no such product");
                applyChecks(prod.getJSONArray("categories"), p.get("data"), "category_id");
                return Api.done(prod.getString("id")).put("categories", prod.getJSONArray("categories")).toString();
            }
            case "saveCategoryProduct": {
                JSONArray checks = new JSONArray(p.getOrDefault("data", "[]"));
                for (int i = 0; i < checks.length(); i++) {
                    JSONObject prod = Api.find(api.list("products"), "id", checks.getJSONObject(i).get("id"));
                    if (prod != null) check(prod.getJSONArray("categories"), Integer.parseInt(p.get("categoryid")), checks.getJSONObject(i).optBoolean("checked"));
                }
                return Api.done(p.get("categoryid")).toString();
            }
            case "getCategoriesList": {
                JSONArray out = new JSONArray(api.list("categories").toString());
                for (int i = 0; i < out.length(); i++)
                    out.getJSONObject(i).put("connected_products", productsIn(api, out.getJSONObject(i).getInt("id")));
                return out.toString();
            }
            case "categoryStatus": return set(api.list("categories"), "id", p.get("categoryid"), "active", p.get("active"));
            case "deleteCategory": return delete(api.list("categories"), "id", p.get("categoryid"));
            case "deleteAttribute": return delete(api.list("attributes"), "id", p.get("attributeid"));
            // One attribute of a product (attribute_id 0 adds it): its name, type (21 colour, 22 text) and values.
            case "saveAttributes": {
                JSONArray attrs = api.list("attributes");
                JSONObject attribute = Api.find(attrs, "id", p.getOrDefault("attribute_id", "0"));
                if (attribute == null) {
                    attribute = new JSONObject().put("id", String.valueOf(Api.nextId(attrs, "id", 850)));
                    attrs.put(attribute);
                }
                JSONObject product = Api.find(api.list("products"), "id", p.getOrDefault("product_id", ""));
                if (product != null && !Api.contains(product.getJSONArray("attributes"), attribute.get("id"))) product.getJSONArray("attributes").put(attribute.get("id"));
                JSONArray values = new JSONArray(p.getOrDefault("data", "[]"));
                for (int i = 0; i < values.length(); i++)
                    if (!values.getJSONObject(i).has("property_id")) values.getJSONObject(i).put("property_id", i + 1);
                attribute.put("name", p.getOrDefault("attribute_name", "")).put("type", p.getOrDefault("attribute_type", "22")).put("values", values);
                return new JSONObject(attribute.toString()).put("code", "1").toString();
            }
            // A page's (module's) form: its names and icon; a stock icon is the module's own picture.
            case "setModuleDetails": {
                JSONObject module = Api.find(api.list("modules"), "md_mod_id", p.get("mod_id"));
                if (module == null) return Api.error("no such module");
                if (p.getOrDefault("mod_name", "").isEmpty()) return Api.error("a name is needed");
                module.put("md_head", p.get("mod_name")).put("md_icon", "1".equals(p.get("mod_icon_stock")) ? "mod" + p.get("mod_id") + ".png" : p.getOrDefault("mod_icon", module.getString("md_icon")));
                return Api.done(p.get("mod_id")).put("mod_pic", module.getString("md_icon")).toString();
            }
            // The pages in their new order: order = [{mod_id, index}].
            case "saveModulesOrder": {
                JSONArray order = new JSONArray(p.getOrDefault("order", "[]"));
                for (int i = 0; i < order.length(); i++) {
                    JSONObject module = Api.find(api.list("modules"), "md_mod_id", order.getJSONObject(i).get("mod_id"));
                    if (module != null) module.put("md_index", String.valueOf(order.getJSONObject(i).getInt("index")));
                }
                JSONArray modules = api.list("modules");
                java.util.List<JSONObject> sorted = new java.util.ArrayList<>();
                for (int i = 0; i < modules.length(); i++) sorted.add(modules.getJSONObject(i));
                sorted.sort(java.util.Comparator.comparingInt(m -> Integer.parseInt(m.optString("md_index", "0"))));
                api.data.getJSONObject("biz").put("modules", new JSONArray(sorted));
                return Api.done(info.getString("biz_id")).toString();
            }
            case "getBizLevels": {
                JSONArray out = new JSONArray();
                JSONArray items = p.getOrDefault("modId", "0").equals("0") ? api.list("modules") : api.list("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject row = items.getJSONObject(i);
                    if (p.getOrDefault("modId", "0").equals("0") || (row.getString("md_mod_id").equals(p.get("modId"))
                            && row.getString("md_parent").equals(p.getOrDefault("parentId", "0")))) out.put(row);
                }
                return new JSONObject().put("code", "1").put("data", out).toString();
            }
            case "saveBizLevels": {
                // The given list becomes the module's elements under this parent, in its order: a known row takes the
                // given fields, a new one (md_row_id 0) gets an id, a row left out is dropped.
                JSONArray given = new JSONArray(p.getOrDefault("elements", "[]")), items = api.list("items"), out = new JSONArray();
                String mod = p.getOrDefault("modId", ""), parent = p.getOrDefault("parent", "0");
                for (int i = 0; i < given.length(); i++) {
                    JSONObject e = given.getJSONObject(i);
                    JSONObject row = Api.find(items, "md_row_id", e.opt("md_row_id"));
                    if (row == null) {
                        row = newItem(items);
                        items.put(row);
                    }
                    for (String key : new String[]{"md_type", "md_icon", "md_head", "md_desc", "md_info", "md_info1", "md_info2", "md_info3", "md_info4", "md_info5"})
                        if (e.has(key)) row.put(key, decode(e.getString(key)));
                    row.put("md_mod_id", mod).put("md_parent", parent).put("md_level_no", p.getOrDefault("level", "1")).put("md_index", String.valueOf(i))
                            .put("md_element", e.optInt("md_element")).put("biz_level_img", e.optJSONObject("biz_level_img") == null ? new JSONObject() : e.getJSONObject("biz_level_img"));
                    out.put(row);
                }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject row = items.getJSONObject(i);
                    if (!(row.getString("md_mod_id").equals(mod) && row.getString("md_parent").equals(parent))) out.put(row);
                }
                api.data.getJSONObject("biz").put("items", out);
                return Api.done(mod).put("count", given.length()).toString();
            }
            case "editElement": {
                JSONArray items = api.list("items");
                JSONObject row = Api.find(items, "md_row_id", p.get("md_row_id"));
                if (row == null) {
                    row = newItem(items);
                    items.put(row);
                }
                for (String key : new String[]{"md_type", "md_mod_id", "md_level_no", "md_parent", "md_icon", "md_head", "md_desc", "md_info", "md_info1", "md_info2", "md_info3", "md_info4", "md_info5"})
                    if (p.containsKey(key)) row.put(key, decode(p.get(key)));
                return Api.done(row.getString("md_row_id")).put("row", row).toString();
            }
            case "hideElement": return set(api.list("items"), "md_row_id", p.get("rowid"), "md_visible_element", p.get("tostate"));
            case "deleteElement":
                if (p.containsKey("employeeid")) return delete(api.list("employees"), "be_id", p.get("employeeid"));
                return delete(api.list("items"), "md_row_id", p.get("rowid"));
            case "deleteMultiElement": {
                int n = 0;
                for (String rowId : p.getOrDefault("rowids", "").split(",")) if (Api.remove(api.list("items"), "md_row_id", rowId.trim())) n++;
                return Api.done(p.get("rowids")).put("deleted", n).toString();
            }
            case "getVideoThumbnail": {
                String url = p.getOrDefault("url", "");
                return DemoServer.url() + "/bizImages/video_" + Math.abs(url.hashCode()) + ".jpg";
            }
            default: return Api.error("unknown action " + action);
        }
    }

    /** The account of the demo business (its app's biz_ac_id), which some calls send as bizid. */
    static String accountOf(Api api) throws JSONException {
        String bizId = api.data.getJSONObject("biz").getJSONObject("info").getString("biz_id");
        return String.valueOf(api.data.getJSONObject("admin").getJSONObject("apps").getJSONObject(bizId).get("biz_ac_id"));
    }

    /** A new element row: the first row's shape with its own content left out (the caller fills what it is given), and a new id. */
    private static JSONObject newItem(JSONArray items) throws JSONException {
        JSONObject row = new JSONObject(items.getJSONObject(0).toString()).put("md_row_id", String.valueOf(Api.nextId(items, "md_row_id", 1000)));
        for (String key : new String[]{"md_icon", "md_head", "md_desc", "md_info", "md_next_view", "md_type"}) row.put(key, "");
        return row.put("md_price", "0");
    }

    private static JSONArray groupMembers(Api api, String groupId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = api.list("customers");
        for (int i = 0; i < all.length(); i++) if (Api.contains(all.getJSONObject(i).getJSONArray("groups"), groupId)) out.put(all.getJSONObject(i));
        return out;
    }

    private static int productsIn(Api api, int categoryId) throws JSONException {
        int n = 0;
        JSONArray all = api.list("products");
        for (int i = 0; i < all.length(); i++) if (Api.contains(all.getJSONObject(i).getJSONArray("categories"), categoryId)) n++;
        return n;
    }

    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /** The staff as the app reads them: their services whole (active: given by them), their hours as day rows. */
    private static JSONArray staff(Api api) throws JSONException {
        JSONArray out = new JSONArray(api.list("employees").toString());
        for (int i = 0; i < out.length(); i++) {
            JSONObject e = out.getJSONObject(i);
            JSONArray services = new JSONArray(), hours = new JSONArray();
            for (int j = 0; j < e.getJSONArray("services").length(); j++) {
                JSONObject service = Api.find(api.list("services"), "bmt_id", e.getJSONArray("services").get(j));
                if (service != null) services.put(new JSONObject(service.toString()).put("active", "1"));
            }
            for (int j = 0; j < e.getJSONArray("work_hours").length(); j++) {
                JSONObject day = e.getJSONArray("work_hours").getJSONObject(j);
                hours.put(new JSONObject().put("day_no", day.getString("day")).put("day_name", DAYS[day.getInt("day") % 7])
                        .put("day_start_hour", day.getString("from")).put("day_end_hour", day.getString("to")).put("day_is_active", "1"));
            }
            e.put("services", services).put("work_hours", hours);
        }
        return out;
    }

    private static JSONObject productView(Api api, JSONObject prod, boolean inCategory) throws JSONException {
        JSONObject info = api.data.getJSONObject("biz").getJSONObject("info");
        JSONArray cats = new JSONArray();
        for (int i = 0; i < prod.getJSONArray("categories").length(); i++) cats.put(Api.find(api.list("categories"), "id", prod.getJSONArray("categories").get(i)));
        JSONArray attrs = new JSONArray();
        for (int i = 0; i < prod.getJSONArray("attributes").length(); i++) attrs.put(Api.find(api.list("attributes"), "id", prod.getJSONArray("attributes").get(i)));
        return prod.put("categories", cats).put("attributes", attrs).put("categories_count", String.valueOf(cats.length()))
                .put("connected_to_cat", inCategory ? "1" : "0").put("currency", info.getString("currency"))
                .put("currency_symbol", info.getString("currency_symbol")).put("weight_units", "kg").put("tax_rate", info.getString("vat"));
    }

    /** Paging: the first "existingItems" rows are already shown. */
    private static JSONArray skip(JSONArray a, String existing) {
        int from = existing != null && existing.matches("\\d+") ? Integer.parseInt(existing) : 0;
        JSONArray out = new JSONArray();
        for (int i = from; i < a.length(); i++) out.put(a.opt(i));
        return out;
    }

    /** data = [{key: id, checked}]: turns those ids on or off in the list. */
    private static void applyChecks(JSONArray ids, String data, String key) throws JSONException {
        JSONArray checks = new JSONArray(data == null ? "[]" : data);
        for (int i = 0; i < checks.length(); i++) check(ids, checks.getJSONObject(i).get(key), checks.getJSONObject(i).optBoolean("checked"));
    }

    private static void check(JSONArray ids, Object id, boolean on) {
        boolean has = Api.contains(ids, id);
        if (on && !has) ids.put(id);
        for (int i = ids.length() - 1; !on && i >= 0; i--) if (String.valueOf(ids.opt(i)).equals(String.valueOf(id))) ids.remove(i);
    }

    private static String set(JSONArray a, String key, String id, String field, String value) throws JSONException {
        JSONObject row = Api.find(a, key, id);
        if (row == null || value == null) return Api.error("no such record");
        row.put(field, value);
        return Api.done(id).put(field, value).put("result", "1").toString();
    }

    private static String delete(JSONArray a, String key, String id) throws JSONException {
        return Api.remove(a, key, id) ? Api.done(id).put("left", a.length()).put("result", "1").toString() : Api.error("no such record");
    }

    /** null when the date and time cannot be read. */
    private static Long epoch(String dateTime) {
        try {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.ENGLISH);
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            return format.parse(dateTime).getTime() / 1000;
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** dd/MM/yyyy (as the forms show dates) to yyyy-MM-dd. */
    private static String serverDate(String formDate) {
        String[] parts = formDate == null ? new String[0] : formDate.split("/");
        return parts.length == 3 ? String.format("%s-%s-%s", parts[2], parts[1], parts[0]) : "";
    }

    private static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
