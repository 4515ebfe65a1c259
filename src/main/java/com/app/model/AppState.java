/*
 * Holds the state of the business the app has open. Instance methods read and write the local
 * database through DatabaseHelper and publish what they read into the static Session fields that
 * screens read back. Static parsers turn server JSON into membership and item models; the last
 * parsed membership is kept in a static field that loadMembership returns. refresh and removeItem
 * use the bizId and context given to the constructor or to the most recent load. Session, together
 * with its nested ColorScheme, holds app-wide static values, and ColorScheme supplies fixed colour
 * defaults until its setters change them.
 */
package com.app.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;

import com.biz.LoyaltyRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import devTools.AppUtils;
import devTools.DatabaseHelper;

/**
 * @class   Application state
 *
 * The business that is open, its modules, colours and cached items. Parsers and loaders store
 * here what the screens read back.
 */
public class AppState {

    /**
     * Static, so it is shared by every AppState and replaced by each parseMembership call. It
     * starts as an empty model, so loadMembership never returns null before the first parse.
     */
    private static WidgetStyle membership = new WidgetStyle();
    private String bizId;
    private Context context;
    /**
     * Set only through attach.
     */
    private FragmentActivity activity;

    /**
     * Only stores the values; nothing is read from the database until load or refresh runs.
     */
    public AppState(String bizId, Context context) {
        this.bizId = bizId;
        this.context = context;
    }

    /**
     * Makes the stored business the open one: its id and short name go into the session.
     */
    public void load(String bizId, Context context) {
        this.bizId = bizId;
        this.context = context;
        // A new AppSettings is built instead of editing the current one. Every other setting of a
        // previously open business is therefore dropped once this object is published.
        AppSettings settings = new AppSettings();
        settings.setBizId(bizId);
        // The id is bound as a query argument rather than written into the SQL text.
        Cursor cursor = new DatabaseHelper(context).getReadableDatabase().rawQuery("SELECT biz_short_name FROM tbl_favorites WHERE biz_id = ?", new String[] { bizId });
        // Only the first matching row is read. With no favourite row, the business name stays "".
        if (cursor.moveToFirst()) {
            settings.setBizName(cursor.getString(0));
        }
        cursor.close();
        // Replaces the session object wholesale. Code still holding the previous reference keeps
        // seeing the old business.
        Session.appSettings = settings;
    }

    public void attach(FragmentActivity activity) {
        this.activity = activity;
    }

    public void saveMembership(JSONObject object, Context context) {
        // The context is not used. The object is only parsed into the static membership in memory;
        // nothing is written to the database here.
        parseMembership(object);
    }

    /**
     * Stores the customer's benefits with their loyalty cards, then reads them back into the
     * session.
     */
    public void saveBenefits(JSONArray array, Context context) {
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject returns null instead of throwing when an element is not a JSON object.
            JSONObject benefit = array.optJSONObject(i);
            LoyaltyRepository.insertBenefit(benefit);
            LoyaltyCard card = LoyaltyRepository.parseLoyaltyCard(benefit);
            // A card is saved only when the parser returns one, so a benefit can be stored without
            // any loyalty card.
            if (card != null) LoyaltyRepository.saveLoyaltyCard(card);
        }
        // Called once after the loop, so Session.benefits is rebuilt a single time from everything
        // inserted.
        refresh();
    }

    public void removeItem(String cardId) {
        // Deletes every loyalty row with this card id. Session.benefits and the session card maps
        // are left as they were.
        new DatabaseHelper(context).getWritableDatabase().execSQL("DELETE FROM tbl_loyalty WHERE lo_card_id = ?", new Object[] { cardId });
    }

    /**
     * Reads the stored benefits of the business back into the session.
     */
    public void refresh() {
        // A fresh list is built and then swapped into the session. Readers holding the old list
        // keep the old snapshot.
        ArrayList<Record> list = new ArrayList<>();
        // Only benefits of this object's bizId are read, newest bn_date first. Only the id and
        // type columns are loaded into each Record.
        Cursor cursor = new DatabaseHelper(context).getReadableDatabase().rawQuery("SELECT bn_id, bn_type FROM tbl_benefits WHERE bn_biz_id = ? ORDER BY bn_date DESC", new String[] { bizId });
        while (cursor.moveToNext()) {
            Record record = new Record();
            record.setId(cursor.getString(0));
            record.setType(cursor.getString(1));
            list.add(record);
        }
        cursor.close();
        Session.benefits = list;
    }

    /**
     * The context is not used. The result is the last model parseMembership stored, or the empty
     * default.
     */
    public static WidgetStyle loadMembership(Context context) {
        return membership;
    }

    /**
     * Reads the membership object of the server and keeps it for loadMembership.
     */
    public static WidgetStyle parseMembership(JSONObject object) {
        // optString gives "" and optInt gives 0 for missing keys, and optJSONArray gives null. For
        // example, {"points":120,"points_to_next_level":30} yields points 120, pointsToNextLevel
        // 30 and an empty name.
        WidgetStyle model = new WidgetStyle();
        model.setName(object.optString("name"));
        model.setLevelName(object.optString("level_name"));
        model.setNextLevelName(object.optString("next_level_name"));
        model.setNextLevel(object.optString("next_level"));
        model.setPoints(object.optInt("points"));
        model.setTotalPoints(object.optInt("total_points"));
        model.setBalance(object.optString("balance"));
        model.setNextPoints(object.optInt("next_points"));
        model.setPointsToNextLevel(object.optInt("points_to_next_level"));
        model.setColor(object.optString("color"));
        model.setTextColor(object.optString("text_color"));
        model.setDetails(object.optJSONArray("details"));
        model.setDisclaimer(object.optString("disclaimer"));
        // Stored before returning, so every later loadMembership call sees this model.
        membership = model;
        return model;
    }

    /**
     * Points shop items and points history entries: name, description, points and id. Parsing
     * stops at the first entry that fails; the entries before it are kept.
     */
    public static ArrayList<DeliveryInfo> parseDeliveries(JSONArray array) {
        ArrayList<DeliveryInfo> list = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject is the only call here that throws on a bad element; the opt
                // readers fall back to defaults. For example, with [object, "x", object], the list
                // ends up holding one model. A null array fails on length() inside the try and
                // yields an empty list.
                JSONObject object = array.getJSONObject(i);
                DeliveryInfo model = new DeliveryInfo();
                // The server keys go into setters with other names: name goes to trackingNumber,
                // description to recipientName, points to estimatedDays and id to packageCount.
                // Readers must use the matching getters.
                model.setTrackingNumber(object.optString("name"));
                model.setRecipientName(object.optString("description"));
                model.setEstimatedDays(object.optInt("points"));
                model.setPackageCount(object.optInt("id"));
                list.add(model);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * The loyalty cards stored for one benefit.
     */
    public static ArrayList<LoyaltyCard> getLoyaltyCards(String benefitId, Activity activity) {
        ArrayList<LoyaltyCard> list = new ArrayList<>();
        // SELECT * hands the full row to readLoyaltyCard, which therefore depends on tbl_loyalty's
        // column layout.
        Cursor cursor = new DatabaseHelper(activity).getReadableDatabase().rawQuery("SELECT * FROM tbl_loyalty WHERE lo_bn_id = ?", new String[] { benefitId });
        while (cursor.moveToNext()) {
            list.add(LoyaltyRepository.readLoyaltyCard(cursor));
        }
        cursor.close();
        // An empty list when the benefit has no stored cards.
        return list;
    }

    /**
     * @class   Session
     *
     * Static state of the open business.
     */
    public static class Session {

        /**
         * Public static fields shared across the whole app. Any code may replace or modify them,
         * and there is no locking here.
         */
        public static AppSettings appSettings = new AppSettings();
        public static Map<String, String> badgeCounts = new HashMap<>();
        public static HashMap<String, ArrayList<LoyaltyCard>> benefitsByItem = new HashMap<>();
        public static HashMap<String, ArrayList<LoyaltyCard>> loyaltyCardsByCode = new HashMap<>();

        public static ArrayList<Module> modules = new ArrayList<>();
        public static ArrayList<CardItem> menuItems = new ArrayList<>();
        public static ArrayList<ConfigData> configItems = new ArrayList<>();
        public static ArrayList<KeyValue2> personalZoneTabs = new ArrayList<>();
        public static ArrayList<Record> benefits = new ArrayList<>();
        public static ArrayList<ShopConfig> orders = new ArrayList<>();
        public static ArrayList<ContactAddress> customerFields = new ArrayList<>();
        public static HashMap<String, Object> featureUnits = new HashMap<>();
        /**
         * Private; it is reached only through cacheItems and getCachedItems, keyed by
         * "module_level_parent".
         */
        private static HashMap<String, ArrayList<ProfileData>> cachedItems = new HashMap<>();

        private static String accountId = "";
        private static String address = "";
        private static String bizNumMod = "";
        private static String currency = "";
        private static String currentModuleId = "";
        private static String defaultHeader = "";
        /**
         * firstMenuId, menuFlag, offlineFlag and taxRate default to the text "0" rather than an
         * empty string.
         */
        private static String firstMenuId = "0";
        private static String headerText = "";
        /**
         * Defaults to an empty array, not null, so callers can loop over it before setImageUrls
         * runs.
         */
        private static String[] imageUrls = new String[0];
        private static String language = "";
        private static String mainViewType = "";
        private static String menuFlag = "0";
        private static String offlineFlag = "0";
        private static String pageTitle = "";
        private static String preSelectedEmployeeId = "";
        private static String preSelectedMeetingTypeId = "";
        private static String programId = "";
        private static String programKey = "";
        private static String screenTitle = "";
        private static String selectedDate = "";
        private static String taxRate = "0";
        private static String title = "";
        private static String currentClass = "";
        private static boolean hasRealCustomers;
        private static boolean admin;
        private static boolean backdropEnabled;
        private static boolean cashEnabled;
        private static boolean chartVisible;
        private static boolean floatingButtonHidden;
        private static boolean loggedIn;
        private static boolean registered;
        private static boolean restricted;
        private static boolean active;
        private static boolean defaultLayout;
        private static ProfileData selectedItem;
        private static ProfileData selectedProduct;
        private static boolean enabled;
        private static String pointsLabel = "";

        /**
         * The module with this module id, or null when the business has none.
         */
        public static Module findModule(String modId) {
            // Compares the same way getModule does. Modules are searched in menu order and the
            // first key match is returned.
            for (Module module : modules) {
                if (module.getKey().equals(modId)) return module;
            }
            return null;
        }

        /**
         * The module whose key (its row in the menu) is given, or null.
         */
        public static Module getModule(String key) {
            for (Module module : modules) {
                if (module.getKey().equals(key)) return module;
            }
            return null;
        }

        public static Module getModuleByInstance(String modId, Integer instanceId) {
            for (Module module : modules) {
                // The key and the row id must both match; a module with the right key but another
                // row id is skipped.
                if (module.getKey().equals(modId) && module.getRowId() == instanceId) return module;
            }
            return null;
        }

        /**
         * The level and view of a module, as its menu row holds them.
         */
        public static MailMessage findModuleInfo(String modId) {
            Module module = findModule(modId);
            // A missing module gives null, not an empty info object.
            if (module == null) return null;
            MailMessage info = new MailMessage();
            // The biz number comes from the session's bizNumMod, not from the module. The level
            // and view type come from the module found.
            info.setBizNum(bizNumMod);
            info.setLevelNo(module.getLevelNo());
            info.setViewType(module.getViewType());
            return info;
        }

        /**
         * Position of the module in the menu, -1 when it is not there.
         */
        public static int getModuleIndex(String modId) {
            // Index into the modules list, counting from 0. The first match wins when keys repeat.
            for (int i = 0; i < modules.size(); i++) {
                if (modules.get(i).getKey().equals(modId)) return i;
            }
            return -1;
        }

        public static ArrayList<Module> getModules() {
            return modules;
        }

        /**
         * The modules keyed by their position, as text.
         */
        public static HashMap<String, Module> getModuleMap() {
            // A new map is built on each call. For example, three modules give the keys "0", "1"
            // and "2", in list order.
            HashMap<String, Module> map = new HashMap<>();
            for (int i = 0; i < modules.size(); i++) {
                map.put(String.valueOf(i), modules.get(i));
            }
            return map;
        }

        public static ArrayList<CardItem> getMenuItems() {
            return menuItems;
        }

        public static ArrayList<ConfigData> getConfigItems() {
            return configItems;
        }

        public static ArrayList<KeyValue2> getPersonalZoneTabs() {
            return personalZoneTabs;
        }

        public static ArrayList<Record> getBenefits() {
            return benefits;
        }

        public static ArrayList<ContactAddress> getCustomerFields() {
            return customerFields;
        }

        /**
         * The orders of the given status; an empty status gives all of them.
         */
        public static ArrayList<ShopConfig> getOrders(String status) {
            // The status must not be null, because isEmpty is called on it. The result is always a
            // new list, so even getOrders("") gives a copy rather than the session list.
            ArrayList<ShopConfig> list = new ArrayList<>();
            for (ShopConfig order : orders) {
                if (status.isEmpty() || order.getStatus().equals(status)) list.add(order);
            }
            return list;
        }

        /**
         * The feature units of the pages named in the list (each page keeps its units' list), keyed by their position.
         */
        public static HashMap<String, Object> loadFeatureUnits(ArrayList<String> names, Activity activity) {
            HashMap<String, Object> units = new HashMap<>();
            for (int i = 0; i < names.size(); i++) {
                // Each value is cast to JSONArray, so a stored value of another type throws
                // ClassCastException. A name with no entry gives null, and the inner loop then
                // skips it.
                JSONArray page = (JSONArray) featureUnits.get(names.get(i));
                // The next key is the current map size, so numbering runs on across pages. For
                // example, pages holding 2 and 3 units give the keys "0" to "4".
                for (int j = 0; page != null && j < page.length(); j++) units.put(String.valueOf(units.size()), page.optJSONObject(j));
            }
            return units;
        }

        /**
         * Keeps the items of one module level (module, level, parent) for the screens that show it.
         */
        public static void cacheItems(Object moduleId, Object levelNo, Object parentId, ArrayList<ProfileData> items) {
            // The key is built with toString, so 12 and "12" give the same key. For example, (12,
            // 2, 0) becomes "12_2_0". Caching under an existing key replaces the earlier list.
            cachedItems.put(String.format("%s_%s_%s", moduleId, levelNo, parentId), items);
        }

        public static ArrayList<ProfileData> getCachedItems(Object moduleId, Object levelNo, Object parentId) {
            ArrayList<ProfileData> items = cachedItems.get(String.format("%s_%s_%s", moduleId, levelNo, parentId));
            // A miss returns a new empty list that is not stored, so adding to it caches nothing.
            return items == null ? new ArrayList<ProfileData>() : items;
        }

        /**
         * The cached items of one level that belong to the given element.
         */
        public static ArrayList<ProfileData> getCachedItems(Object moduleId, Object levelNo, Object parentId, int elementId) {
            ArrayList<ProfileData> list = new ArrayList<>();
            for (ProfileData item : getCachedItems(moduleId, levelNo, parentId)) {
                // Keeps only items whose weight equals elementId, in cached order.
                if (item.getWeight() == elementId) list.add(item);
            }
            return list;
        }

        public static void setSelectedItem(ProfileData item) {
            selectedItem = item;
        }

        public static void setSelectedProduct(ProfileData item) {
            selectedProduct = item;
        }

        public static String getAccountId() {
            return accountId;
        }

        public static String getAddress() {
            return address;
        }

        public static void setAddress(String address) {
            Session.address = address;
        }

        public static String getBizNumMod() {
            return bizNumMod;
        }

        public static String getCurrency() {
            return currency;
        }

        public static String getCurrentModuleId() {
            return currentModuleId;
        }

        public static String getDefaultHeader() {
            return defaultHeader;
        }

        public static String getFirstMenuId() {
            return firstMenuId;
        }

        public static String getHeaderText() {
            return headerText;
        }

        public static String[] getImageUrls() {
            return imageUrls;
        }

        public static String getLanguage() {
            return language;
        }

        public static String getMainViewType() {
            return mainViewType;
        }

        public static String getMenuFlag() {
            return menuFlag;
        }

        public static String getOfflineFlag() {
            return offlineFlag;
        }

        public static String getPageTitle() {
            return pageTitle;
        }

        public static String getPreSelectedEmployeeId() {
            return preSelectedEmployeeId;
        }

        public static String getPreSelectedMeetingTypeId() {
            return preSelectedMeetingTypeId;
        }

        public static String getProgramId() {
            return programId;
        }

        public static String getProgramKey() {
            return programKey;
        }

        public static String getScreenTitle() {
            return screenTitle;
        }

        public static String getSelectedDate() {
            return selectedDate;
        }

        public static String getTaxRate() {
            return taxRate;
        }

        public static String getTitle() {
            return title;
        }

        public static boolean hasRealCustomers() {
            return hasRealCustomers;
        }

        public static boolean isAdmin() {
            return admin;
        }

        public static boolean isBackdropEnabled() {
            return backdropEnabled;
        }

        public static boolean isCashEnabled() {
            return cashEnabled;
        }

        public static boolean isChartVisible() {
            return chartVisible;
        }

        public static boolean isFloatingButtonHidden() {
            return floatingButtonHidden;
        }

        public static boolean isLoggedIn() {
            return loggedIn;
        }

        public static boolean isRegistered() {
            return registered;
        }

        public static boolean isRestricted() {
            return restricted;
        }

        public static void setActive(boolean active) {
            Session.active = active;
        }

        public static void setCashEnabled(boolean cashEnabled) {
            Session.cashEnabled = cashEnabled;
        }

        public static void setCurrency(String currency) {
            Session.currency = currency;
        }

        public static void setCurrentClass(String currentClass) {
            Session.currentClass = currentClass;
        }

        public static void setDefaultLayout(boolean defaultLayout) {
            Session.defaultLayout = defaultLayout;
        }

        public static void setEnabled(boolean enabled) {
            Session.enabled = enabled;
        }

        public static void setImageUrls(String[] imageUrls) {
            Session.imageUrls = imageUrls;
        }

        public static void setLoggedIn(boolean loggedIn) {
            Session.loggedIn = loggedIn;
        }

        public static void setRegistered(boolean registered) {
            Session.registered = registered;
        }

        public static void setCurrentModuleId(String currentModuleId) {
            Session.currentModuleId = currentModuleId;
        }

        public static String getPointsLabel() {
            return pointsLabel;
        }

        /**
         * @class   ColorScheme
         *
         * Colours and theme of the open business.
         */
        public static class ColorScheme {

            // a deep red, read on white and on the button colour
            private static String accentColor = "#6a0000";
            /**
             * Defaults used until a setter replaces them. Only the accent, background, primary and
             * text colours have setters here; the others stay at these values.
             */
            private static String accentTextColor = "#ffffff";
            private static String backdropImage = "";
            private static String backgroundColor = "#ffffff";
            // a mid green, under the words put on it: white (button text), black (text), the accent and the indigo primary
            private static String buttonColor = "#388e3c";
            private static String buttonTextColor = "#ffffff";
            private static String cardColor = "#ffffff";
            private static String contrastColor = "#000000";
            private static String fieldColor = "#ffffff";
            private static String footerColor = "#3f51b5";
            private static String highlightColor = "#ff9800";
            private static String iconColor = "#000000";
            private static String memberBubbleColor = "#3f51b5";
            private static String menuBackground = "#ffffff";
            private static String primaryColor = "#3f51b5";
            private static String secondaryColor = "#ffffff";
            private static String selectedColor = "#ff9800";
            private static String separatorColor = "#dddddd";
            private static String textColor = "#000000";
            /**
             * Starts empty and has no setter in this class.
             */
            private static String themeId = "";
            private static String userBubbleColor = "#ff9800";

            public static void setAccentColor(String accentColor) {
                ColorScheme.accentColor = accentColor;
            }

            public static String getAccentColor() {
                return accentColor;
            }

            public static String getAccentTextColor() {
                return accentTextColor;
            }

            public static String getBackdropImage() {
                return backdropImage;
            }

            public static String getBackgroundColor() {
                return backgroundColor;
            }

            public static String getButtonColor() {
                return buttonColor;
            }

            public static String getButtonTextColor() {
                return buttonTextColor;
            }

            public static String getCardColor() {
                return cardColor;
            }

            public static String getContrastColor() {
                return contrastColor;
            }

            public static String getFieldColor() {
                return fieldColor;
            }

            public static String getFooterColor() {
                return footerColor;
            }

            public static String getHighlightColor() {
                return highlightColor;
            }

            public static String getIconColor() {
                return iconColor;
            }

            public static String getMemberBubbleColor() {
                return memberBubbleColor;
            }

            public static String getMenuBackground() {
                return menuBackground;
            }

            public static String getPrimaryColor() {
                return primaryColor;
            }

            public static String getSecondaryColor() {
                return secondaryColor;
            }

            public static String getSelectedColor() {
                return selectedColor;
            }

            public static String getSeparatorColor() {
                return separatorColor;
            }

            public static String getTextColor() {
                return textColor;
            }

            public static String getThemeId() {
                return themeId;
            }

            /**
             * The business's theme, as the business data stored it.
             */
            public static String getThemeName() {
                // Read from the stored business settings under "biz_theme" each time, not cached
                // in this class.
                return AppUtils.getSetting("biz_theme");
            }

            public static String getUserBubbleColor() {
                return userBubbleColor;
            }

            public static boolean isAnimatedBackground() {
                // On only when the setting is exactly "1"; any other text, such as "true", counts
                // as off.
                return AppUtils.getSetting("biz_theme_live_background").equals("1");
            }

            public static void setBackgroundColor(String backgroundColor) {
                ColorScheme.backgroundColor = backgroundColor;
            }

            public static void setPrimaryColor(String primaryColor) {
                ColorScheme.primaryColor = primaryColor;
            }

            public static void setTextColor(String textColor) {
                ColorScheme.textColor = textColor;
            }
        }
    }
}
