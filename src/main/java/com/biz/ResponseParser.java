/*
 * Turns server JSON into the app's model objects and reads saved favorites from the local database
 * into the same business model. Each list parser walks its array, builds one object per element,
 * and copies every key that is present into a fixed setter. A JSON error in one element is logged
 * and drops only that element. parseBizList hands each element to parseBiz, and parseCategories
 * hands each category's sub_categories array to parseSubCategories. loadFavorites fills the same
 * BusinessProfile setters that parseBiz uses for the matching keys, so profiles from either source
 * can be read the same way.
 */
package com.biz;

import android.database.Cursor;

import com.app.model.BusinessProfile;
import com.app.model.CalendarEvent;
import com.app.model.MenuItem2;
import com.app.model.Receipt;
import com.app.model.Review;
import com.app.model.ThemeConfig;
import com.global.PaptapApplication;

import devTools.AppUtils;
import devTools.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * A missing key or failing getter stops the remaining steps, and the partly filled config is
     * still returned. Because the steps run in order, the accent color is saved to the
     * appManagerColor setting only after title, text_color, accent_color and active all read
     * without error. Visibility is true only for the exact string "1".
     */
    public static ThemeConfig parseAppManager(JSONObject jObject) {
        ThemeConfig ThemeConfig = new ThemeConfig();

        try {
            ThemeConfig.setTitle(jObject.getString("title"));
            ThemeConfig.setTextColor((jObject.getString("text_color")));
            ThemeConfig.setAccentColor(jObject.getString("accent_color"));
            ThemeConfig.setVisible(jObject.getString("active").equals("1"));
            AppUtils.saveSetting("appManagerColor", jObject.getString("accent_color"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ThemeConfig;
    }

    /**
     * parseBiz catches its own errors and always returns a profile, so the catch here only handles
     * an element that is not a JSON object. That element is skipped and the rest still parse. A
     * null array throws from length(), since nothing checks for it.
     */
    public static ArrayList<BusinessProfile> parseBizList(JSONArray jArray) {
        ArrayList<BusinessProfile> results = new ArrayList<BusinessProfile>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                results.add(parseBiz(jArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    public static ArrayList<CalendarEvent> parseDealList(JSONArray jArray) {
        ArrayList<CalendarEvent> results = new ArrayList<CalendarEvent>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jObject = jArray.getJSONObject(i);
                // Every key is optional, and a missing one leaves its setter uncalled. The pairing
                // of keys to setters is fixed here, for example biz_icon goes to setEventDate and
                // dealId to setAddress, so readers must use the matching getters. The event is
                // added only after all keys are read, so a getter that throws drops the whole
                // event, including fields already set.
                CalendarEvent calendarEvent = new CalendarEvent();

                if (jObject.has("biz_id")) {
                    calendarEvent.setEventId((jObject.getString("biz_id")));
                }

                if (jObject.has("biz_short_name")) {
                    calendarEvent.setEventTitle((jObject.getString("biz_short_name")));
                }

                if (jObject.has("biz_icon")) {
                    calendarEvent.setEventDate((jObject.getString("biz_icon")));
                }

                if (jObject.has("sub_cat_id")) {
                    calendarEvent.setEventTime((jObject.getString("sub_cat_id")));
                }

                if (jObject.has("sub_cat_name")) {
                    calendarEvent.setLocation((jObject.getString("sub_cat_name")));
                }

                if (jObject.has("dealType")) {
                    calendarEvent.setVenue((jObject.getString("dealType")));
                }

                if (jObject.has("dealId")) {
                    calendarEvent.setAddress((jObject.getString("dealId")));
                }

                if (jObject.has("dealTitle")) {
                    calendarEvent.setCity((jObject.getString("dealTitle")));
                }

                if (jObject.has("dealImage")) {
                    calendarEvent.setState((jObject.getString("dealImage")));
                }

                if (jObject.has("programType")) {
                    calendarEvent.setZipCode((jObject.getString("programType")));
                }

                if (jObject.has("dealDiscountType")) {
                    calendarEvent.setCountry((jObject.getString("dealDiscountType")));
                }

                if (jObject.has("biz_first_id")) {
                    calendarEvent.setPhone((jObject.getString("biz_first_id")));
                }

                if (jObject.has("ms_view_type")) {
                    calendarEvent.setEventType((jObject.getString("ms_view_type")));
                }

                if (jObject.has("biz_layout")) {
                    calendarEvent.setNotes((jObject.getString("biz_layout")));
                }

                if (jObject.has("deal_view")) {
                    calendarEvent.setUrl((jObject.getString("deal_view")));
                }

                if (jObject.has("mod_id")) {
                    calendarEvent.setImageUrl((jObject.getString("mod_id")));
                }

                results.add(calendarEvent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    /**
     * Categories keep the array's order, and cat_id becomes the position. Children come from
     * parseSubCategories, which drops only a bad sub-category and leaves its parent in place.
     */
    public static ArrayList<MenuItem2> parseCategories(JSONArray jArray) {
        ArrayList<MenuItem2> results = new ArrayList<MenuItem2>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jObject = jArray.getJSONObject(i);
                MenuItem2 menuItem = new MenuItem2();

                if (jObject.has("cat_id")) {
                    // cat_id is read as a string and parsed, so "7" and 7 both give 7, but "7a" or
                    // "" throws NumberFormatException, which drops this whole category.
                    menuItem.setPosition(Integer.parseInt(jObject.getString("cat_id")));
                }

                if (jObject.has("cat_name")) {
                    menuItem.setLabel((jObject.getString("cat_name")));
                }

                // If sub_categories holds something other than an array, getJSONArray throws
                // JSONException and the whole category is dropped, not just its children.
                if (jObject.has("sub_categories")) {
                    menuItem.setChildren(parseSubCategories(jObject.getJSONArray("sub_categories")));
                }

                results.add(menuItem);
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    public static ArrayList<MenuItem2> parseSubCategories(JSONArray jArray) {
        ArrayList<MenuItem2> results = new ArrayList<MenuItem2>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jObject = jArray.getJSONObject(i);
                MenuItem2 menuItem = new MenuItem2();

                if (jObject.has("sub_id")) {
                    // As with cat_id, a non-numeric sub_id throws NumberFormatException, which
                    // drops this sub-category.
                    menuItem.setPosition(Integer.parseInt(jObject.getString("sub_id")));
                }

                if (jObject.has("sub_name")) {
                    menuItem.setLabel((jObject.getString("sub_name")));
                }
                results.add(menuItem);
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    /**
     * Unlike the list parsers, one catch wraps every key here. The first failing getter or nested
     * parse stops all keys after it, and the partly filled profile is still returned. Keys are
     * read in the order written, so an error in features leaves rates, reviews and my_reviews
     * unread.
     */
    public static BusinessProfile parseBiz(JSONObject jObject) {
        BusinessProfile biz = new BusinessProfile();
        try {
            if (jObject.has("biz_id")) {
                biz.setName(jObject.getString("biz_id"));
            }

            if (jObject.has("biz_short_name")) {
                biz.setDescription((jObject.getString("biz_short_name")));
            }

            if (jObject.has("biz_icon")) {
                biz.setCategory((jObject.getString("biz_icon")));
            }

            // sub_cat_id and sub_cat_name land in setFax and setPhone, the same setters that
            // loadFavorites fills with the stored category id and its looked-up name.
            if (jObject.has("sub_cat_id")) {
                biz.setFax((jObject.getString("sub_cat_id")));
            }

            if (jObject.has("sub_cat_name")) {
                biz.setPhone((jObject.getString("sub_cat_name")));
            }

            if (jObject.has("total_ratings")) {
                biz.setEmail((jObject.getString("total_ratings")));
            }

            // total_ratings and rank both go to setEmail, so when both are present the later one
            // wins: total_ratings "12" and rank "3" leave "3".
            if (jObject.has("rank")) {
                biz.setEmail((jObject.getString("rank")));
            }

            if (jObject.has("user_rating")) {
                biz.setWebsite((jObject.getString("user_rating")));
            }

            if (jObject.has("market_image")) {
                biz.setAddress(jObject.getString("market_image"));
            }

            if (jObject.has("biz_first_id")) {
                biz.setCity((jObject.getString("biz_first_id")));
            }

            // ms_view_type and biz_layout go to setZipCode and setState, matching how
            // loadFavorites stores biz_mainmenu_view_type and biz_layout.
            if (jObject.has("ms_view_type")) {
                biz.setZipCode((jObject.getString("ms_view_type")));
            }

            if (jObject.has("biz_layout")) {
                biz.setState((jObject.getString("biz_layout")));
            }

            if (jObject.has("long")) {
                biz.setLongitude((jObject.getString("long")));
            }

            if (jObject.has("lati")) {
                biz.setLatitude((jObject.getString("lati")));
            }

            if (jObject.has("call")) {
                biz.setInstagram((jObject.getString("call")));
            }

            if (jObject.has("sms")) {
                biz.setSmsNumber((jObject.getString("sms")));
            }

            if (jObject.has("email")) {
                biz.setYoutube((jObject.getString("email")));
            }

            if (jObject.has("street")) {
                biz.setTiktok((jObject.getString("street")));
            }

            if (jObject.has("house_number")) {
                biz.setPinterest((jObject.getString("house_number")));
            }

            if (jObject.has("city")) {
                biz.setLinkedin((jObject.getString("city")));
            }

            if (jObject.has("address")) {
                biz.setSnapchat((jObject.getString("address")));
            }

            if (jObject.has("app_description")) {
                biz.setReservationUrl((jObject.getString("app_description")));
            }

            // The four nested arrays are read last, each through a BusinessProfile method.
            // getJSONArray throws if a value is not an array, which ends parsing at that key.
            if (jObject.has("features")) {
                biz.parseFeatures(jObject.getJSONArray("features"));
            }

            if (jObject.has("rates")) {
                biz.parseRatingCounts(jObject.getJSONArray("rates"));
            }

            if (jObject.has("reviews")) {
                biz.parseReviews(jObject.getJSONArray("reviews"));
            }

            if (jObject.has("my_reviews")) {
                biz.parseLatestReview(jObject.getJSONArray("my_reviews"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return biz;
    }

    /**
     * Each rating element becomes one Review. A missing key leaves its setter uncalled, and an
     * element that is not an object is skipped.
     */
    public static ArrayList<Review> parseRatings(JSONArray jArray) {
        ArrayList<Review> results = new ArrayList<Review>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jObject = jArray.getJSONObject(i);
                Review review = new Review();

                if (jObject.has("rate_id")) {
                    review.setReviewId((jObject.getString("rate_id")));
                }

                if (jObject.has("rate_nickname")) {
                    review.setReviewerName((jObject.getString("rate_nickname")));
                }

                if (jObject.has("rate_date_time")) {
                    review.setComment((jObject.getString("rate_date_time")));
                }

                if (jObject.has("rate_score")) {
                    review.setRating((jObject.getString("rate_score")));
                }

                if (jObject.has("rate_review_text")) {
                    review.setReviewDate((jObject.getString("rate_review_text")));
                }

                if (jObject.has("usr_image")) {
                    review.setReviewStatus((jObject.getString("usr_image")));
                }

                results.add(review);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    public static ArrayList<Receipt> parsePushes(JSONArray jArray) {
        ArrayList<Receipt> results = new ArrayList<Receipt>();
        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jObject = jArray.getJSONObject(i);
                Receipt pushMessage = new Receipt();

                if (jObject.has("biz_id")) {
                    // biz_id and push_id are read with getInt, so a value that cannot be read as a
                    // number throws JSONException and drops this push. The other keys are read as
                    // strings.
                    pushMessage.setTotal((jObject.getInt("biz_id")));
                }

                if (jObject.has("biz_layout")) {
                    pushMessage.setSku((jObject.getString("biz_layout")));
                }

                if (jObject.has("biz_view")) {
                    pushMessage.setNote((jObject.getString("biz_view")));
                }

                if (jObject.has("biz_icon")) {
                    pushMessage.setTax((jObject.getString("biz_icon")));
                }

                if (jObject.has("biz_short_name")) {
                    pushMessage.setCurrency((jObject.getString("biz_short_name")));
                }

                if (jObject.has("sub_cat_name")) {
                    pushMessage.setPaymentMethod((jObject.getString("sub_cat_name")));
                }

                if (jObject.has("push_id")) {
                    pushMessage.setIndex((jObject.getInt("push_id")));
                }

                if (jObject.has("push_message")) {
                    pushMessage.setAmount((jObject.getString("push_message")));
                }

                if (jObject.has("push_open_time")) {
                    pushMessage.setBank((jObject.getString("push_open_time")));
                }

                if (jObject.has("push_sent_time")) {
                    pushMessage.setReference((jObject.getString("push_sent_time")));
                }

                if (jObject.has("push_header")) {
                    pushMessage.setSubtotal((jObject.getString("push_header")));
                }

                // The voided flag is true only for the string "1". "0", "true" or any other value
                // gives false, and a missing key leaves it unset.
                if (jObject.has("push_in_server")) {
                    pushMessage.setVoided(jObject.getString("push_in_server").equals("1"));
                }

                if (jObject.has("push_type")) {
                    pushMessage.setDate((jObject.getString("push_type")));
                }

                if (jObject.has("push_external_id")) {
                    pushMessage.setStore((jObject.getString("push_external_id")));
                }

                if (jObject.has("push_level")) {
                    pushMessage.setCashier((jObject.getString("push_level")));
                }

                if (jObject.has("push_mod_id")) {
                    pushMessage.setTime((jObject.getString("push_mod_id")));
                }

                if (jObject.has("push_view_android")) {
                    pushMessage.setTerminal((jObject.getString("push_view_android")));
                }

                results.add(pushMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    /**
     * Each call opens its own DatabaseHelper on the application context and closes it before
     * returning, so no activity is needed. It returns an empty list when tbl_favorites has no
     * rows.
     */
    public static ArrayList<BusinessProfile> loadFavorites() {
        // Database
        DatabaseHelper mDB = new DatabaseHelper(PaptapApplication.getAppContext());
        ArrayList<BusinessProfile> results = new ArrayList<BusinessProfile>();

        // Load all favorites
        Cursor cursor = mDB.rawQuery("SELECT * FROM tbl_favorites");

        // On an empty cursor there is no first row, so this count check keeps the do-while from
        // reading a row that does not exist. The loop stops when moveToNext returns false after
        // the last row.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                BusinessProfile biz = new BusinessProfile();
                // The column name depends on the lang setting and the id on this row: lang "en"
                // and category 5 give "select cat_name_en from tbl_category where cat_id=5". One
                // extra query runs per favorite.
                String subCat = String.format("select cat_name_%s from tbl_category where cat_id=%s", AppUtils.getSetting("lang", PaptapApplication.getAppContext()), cursor.getString(cursor.getColumnIndex("biz_category_id")));
                String categoryNameResult = mDB.querySingleValue(subCat);

                // getColumnIndex returns -1 for a column the table lacks, and getString then
                // throws, so every column read here must exist in tbl_favorites.
                biz.setName(cursor.getString(cursor.getColumnIndex("biz_id")));
                biz.setDescription(cursor.getString(cursor.getColumnIndex("biz_short_name")));
                biz.setCategory(cursor.getString(cursor.getColumnIndex("biz_icon")));
                biz.setFax(cursor.getString(cursor.getColumnIndex("biz_category_id")));
                biz.setPhone(categoryNameResult);
                biz.setCity(cursor.getString(cursor.getColumnIndex("biz_first_id")));
                biz.setZipCode(cursor.getString(cursor.getColumnIndex("biz_mainmenu_view_type")));
                biz.setState(cursor.getString(cursor.getColumnIndex("biz_layout")));

                results.add(biz);
            } while (cursor.moveToNext());
        }
        // The cursor and the database are both closed on the empty path as well as after the loop.
        cursor.close();
        mDB.close();

        return results;
    }
}
