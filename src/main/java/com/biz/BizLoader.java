/*
 * Loads a business's start-up data from the server and turns server JSON rows into model objects.
 * loadBizData calls the initialBizCall action and waits for its text. It copies scalar fields into
 * saved settings and AppState.Session, parses the tabs, config items, customer fields and feature
 * units, and then reads badge counts on a new thread. fetchBizData requests the same action
 * through HttpRequestTask.execute; its reply comes back through getJSON under task id 72, which
 * saves a smaller set of fields. parseModules, parseReviews and parseReview map module and review
 * rows into ProfileData and Review objects.
 */
package com.biz;

import com.app.model.AppState;
import com.app.model.ConfigData;
import com.app.model.ContactAddress;
import com.app.model.KeyValue2;
import com.app.model.ProfileData;
import com.app.model.Review;
import com.global.PaptapApplication;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizLoader implements HttpRequestTask.JsonCallback {

	/**
	 * queryApi returns the response text directly, so this method waits for it on the calling
	 * thread. Nothing happens when the network is unavailable or when bizId is 2 or lower. The
	 * bbinvitbb setting is sent as the invite code.
	 */
	public static void loadBizData(int bizId) {
		if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext()) && bizId > 2) {
			HttpRequestTask httpTask = new HttpRequestTask(PaptapApplication.getAppContext());
			String results = httpTask.queryApi("user_api", "initialBizCall", String.format("bizid=%s&invite_clipboard_code=%s", bizId, AppUtils.getSetting("bbinvitbb")));
			if (results != null) {
				try {
					// Every getString below is required. The first missing key throws and the
					// catch logs it. Settings and session fields after that point keep their old
					// values, while those before it are already saved.
					JSONObject jsonData = new JSONObject(results);
					AppUtils.saveSetting("biz_x", jsonData.getString("biz_x"));
					AppUtils.saveSetting("customer_server_id", jsonData.getString("server_customer_id"));
					AppUtils.saveSetting("biz_theme", jsonData.getString("biz_theme"));
					AppUtils.saveSetting("biz_theme_live_background", jsonData.getString("biz_theme_live_background"));
					AppUtils.saveSetting("biz_theme_live_magic", jsonData.getString("biz_theme_live_magic"));
					AppUtils.saveSetting("points_balance", jsonData.getString("points_balance"));
					// The whole unparsed response is saved as well, alongside the individual
					// fields.
					AppUtils.saveSetting("biz_partial_data", results);
					AppUtils.saveSetting("apkUpdateType", jsonData.getString("bizApkUpdateType"));
					AppUtils.saveSetting("apkUpdateLocation", jsonData.getString("bizApkUpdateLocation"));
					AppUtils.saveSetting("apkUpdateUrl", jsonData.getString("bizApkUpdateUrl"));
					AppUtils.saveSetting("bizPrivacyUrl", jsonData.getString("bizPrivacyUrl"));
					AppState.Session.appSettings.setMembershipDiscount(jsonData.getString("membership_percent_discount"));
					// Cash payment is on only for the exact string "1".
					AppState.Session.setCashEnabled(jsonData.getString("cash_payment").equals("1"));
					AppState.Session.setCurrency(jsonData.getString("currency"));
					// optJSONArray and optJSONObject return null for a missing key or a wrong
					// type; the parsers below turn that null into an empty collection instead of
					// throwing.
					AppState.Session.personalZoneTabs = parseTabs(jsonData.optJSONArray("personal_zone_tabs"));
					AppState.Session.configItems = parseConfigItems(jsonData.optJSONArray("config_items"));
					AppState.Session.customerFields = parseCustomerFields(jsonData.optJSONArray("customer_fields"));
					AppState.Session.featureUnits = parseFeatureUnits(jsonData.optJSONObject("feature_units"));

					// Load badges in background
					new Thread(() -> loadBadges(jsonData)).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The personal zone's tabs, each a key (membership, benefits, orders, documents ...) and its label.
	 */
	static ArrayList<KeyValue2> parseTabs(JSONArray tabs) throws JSONException {
		// The null check sits in the loop condition, so a null array gives an empty list. An
		// element without key or label throws, and the exception reaches the caller because it is
		// not caught here.
		ArrayList<KeyValue2> list = new ArrayList<>();
		for (int i = 0; tabs != null && i < tabs.length(); i++) {
			list.add(new KeyValue2(tabs.getJSONObject(i).getString("key"), tabs.getJSONObject(i).getString("label")));
		}
		return list;
	}

	/**
	 * The business's home buttons: the engagements that the admin's main page edits.
	 */
	static ArrayList<ConfigData> parseConfigItems(JSONArray items) throws JSONException {
		ArrayList<ConfigData> list = new ArrayList<>();
		for (int i = 0; items != null && i < items.length(); i++) {
			// Each item is parsed by BizStatusChecker.parseEngagement; a null array gives an empty
			// list.
			list.add(BizStatusChecker.parseEngagement(items.getJSONObject(i)));
		}
		return list;
	}

	/**
	 * The fields of the business's customer form (sign-up), in their order.
	 */
	static ArrayList<ContactAddress> parseCustomerFields(JSONArray fields) throws JSONException {
		ArrayList<ContactAddress> list = new ArrayList<>();
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject f = fields.getJSONObject(i);
			// The five strings are passed by position in the order cf_id, cf_type, cf_label,
			// cf_column, cf_required, so the constructor's parameter order must match. cf_required
			// stays a string.
			list.add(new ContactAddress(f.getString("cf_id"), f.getString("cf_type"), f.getString("cf_label"), f.getString("cf_column"), f.getString("cf_required")));
		}
		return list;
	}

	/**
	 * The business's feature units (the actions of its menus): each page's list of units under the page's name.
	 */
	static HashMap<String, Object> parseFeatureUnits(JSONObject pages) throws JSONException {
		HashMap<String, Object> units = new HashMap<>();
		// With a null object the iterator is null and the loop never runs, giving an empty map.
		// Each value is the page's JSONArray stored as is; a page whose value is not an array
		// throws.
		for (Iterator<String> names = pages == null ? null : pages.keys(); names != null && names.hasNext(); ) {
			String name = names.next();
			units.put(name, pages.getJSONArray(name));
		}
		return units;
	}

	/**
	 * Runs on its own thread and assigns AppState.Session.badgeCounts from there. If cust_data or
	 * badges is missing, the previous badgeCounts value stays.
	 */
	private static void loadBadges(JSONObject jsonData) {
		try {
			JSONObject cDetails = jsonData.getJSONObject("cust_data");
			JSONObject badgesJson = cDetails.getJSONObject("badges");
			AppState.Session.badgeCounts = LoyaltyRepository.jsonToMap(badgesJson);
		} catch (JSONException ignored) {
			// No badges data
		}
	}

	/**
	 * Defaults to no leading placeholder and no element filter.
	 */
	public static ArrayList<ProfileData> parseModules(JSONArray array) {
		return parseModules(array, false);
	}

	/**
	 * elementId 0 turns filtering off.
	 */
	public static ArrayList<ProfileData> parseModules(JSONArray array, boolean includeMore) {
		return parseModules(array, includeMore, 0);
	}

	/**
	 * Maps each module row to a ProfileData through setters whose names need not match the keys:
	 * md_mod_id goes to setY1 and md_head to setPhone. With includeMore, a blank ProfileData comes
	 * first and is never filtered. A missing required key throws JSONException, which ends parsing
	 * and returns the rows built so far. A non-numeric id makes Integer.parseInt throw
	 * NumberFormatException, which is not caught here.
	 */
	public static ArrayList<ProfileData> parseModules(JSONArray array, boolean includeMore, int elementId) {
		ArrayList<ProfileData> list = new ArrayList<>();

		if (includeMore) list.add(new ProfileData());

		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject row = array.getJSONObject(i);
				ProfileData profile = new ProfileData();
				profile.setLevel(Integer.parseInt(row.getString("md_row_id")));
				profile.setX1(Integer.parseInt(row.getString("md_biz_id")));
				profile.setY1(Integer.parseInt(row.getString("md_mod_id"))); // module id
				profile.setX2(Integer.parseInt(row.getString("md_level_no")));
				profile.setY2(Integer.parseInt(row.getString("md_parent")));
				profile.setX3(Integer.parseInt(row.getString("md_index")));
				profile.setEmail(row.getString("md_icon"));
				profile.setPhone(row.getString("md_head"));
				profile.setAddress(row.getString("md_desc"));
				profile.setRawFourth(row.getString("md_loc"));
				profile.setPinterest(row.getString("md_date"));
				// Each replaceAll drops a backslash before a quote, so it\'s becomes it's. The
				// same two replacements apply to md_info1 to md_info5 and md_country.
				profile.setMobile(row.getString("md_info").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
				if (row.has("md_info1"))
					profile.setCity(row.getString("md_info1").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
				if (row.has("md_info2"))
					profile.setZip(row.getString("md_info2").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
				if (row.has("md_info3"))
					profile.setCountry(row.getString("md_info3").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
				if (row.has("md_info4"))
					profile.setWebsite(row.getString("md_info4").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
				if (row.has("md_info5"))
					profile.setFacebook(row.getString("md_info5").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
				if (row.has("md_country"))
					profile.setTwitter(row.getString("md_country").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
				profile.setRawThird(row.getString("md_score"));
				profile.setDeviceId(row.getString("md_price"));
				profile.setPageCountAlt(Integer.parseInt(row.getString("cnt")));
				profile.setBanner(row.getString("md_next_view"));
				profile.setAvatar(row.getString("md_type"));
				// biz_level_img must hold a JSON object; any other type fails the cast with
				// ClassCastException, which the JSONException catch does not handle.
				profile.setExtraJson((JSONObject) row.get("biz_level_img"));
				profile.setOffset(Integer.parseInt(row.getString("md_bool1")));
				profile.setTotalCount(Integer.parseInt(row.getString("md_bool2")));
				// md_icon is read a second time, now into the nickname as well as the email field.
				profile.setNickname(row.getString("md_icon"));
				profile.setBio(row.getString("md_link"));
				if (row.has("md_element"))
					profile.setWeight(row.getInt("md_element"));
				if (row.has("md_visible_element"))
					profile.setActive(row.getString("md_visible_element").equals("1"));
				if (row.has("md_content"))
					profile.setSortIndex(row.getInt("md_content"));
				if (row.has("md_photos"))
					profile.setStartIndex(row.getInt("md_photos"));
				if (row.has("md_albums"))
					profile.setRowCount(row.getInt("md_albums"));
				if (row.has("md_folders"))
					profile.setColumnCount(row.getInt("md_folders"));
				if (row.has("md_videos"))
					profile.setExtraIndex(row.getInt("md_videos"));
				if (row.has("currency"))
					profile.setYoutube(row.getString("currency"));
				if (row.has("md_external_type"))
					profile.setSortLabel(row.getString("md_external_type"));
				if (row.has("md_external_id"))
					profile.setPageIndex(row.getInt("md_external_id"));
				if (row.has("md_external_sub_id"))
					profile.setPageCount(row.getInt("md_external_sub_id"));
				if (row.has("md_int1"))
					profile.setScoreA(row.getInt("md_int1"));
				if (row.has("md_int2"))
					profile.setScoreB(row.getInt("md_int2"));
				if (row.has("md_int3"))
					profile.setScoreC(row.getInt("md_int3"));
				if (row.has("md_original_price"))
					profile.setRawSecond(row.getString("md_original_price"));
				if (row.has("md_review_score"))
					profile.setDefaultValue(row.getString("md_review_score"));
				// The filter runs after the whole row is parsed, so a dropped row must still parse
				// without error. Example: elementId 4 keeps a row with md_element 4 and drops one
				// with 7 or with no md_element.
				if (elementId > 0) {
					if (!(row.has("md_element") && row.getInt("md_element") == elementId)) continue;
				}

				list.add(profile);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Each element is parsed in its own try, so a non-object element is logged and skipped while
	 * the rest are still added.
	 */
	public static ArrayList<Review> parseReviews(JSONArray reviewsArray) {
		ArrayList<Review> reviews = new ArrayList<>();

		for (int i = 0; i < reviewsArray.length(); i++) {

			try {
				JSONObject row = reviewsArray.getJSONObject(i);

				reviews.add(parseReview(row));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return reviews;
	}

	public static Review parseReview(JSONObject reviewObj) {

		// Every key is optional: a missing one leaves the Review default, so an empty object
		// yields a blank Review rather than null. cr_customer_image is stored through
		// setReviewStatus.
		Review review = new Review();

		try {
			if (reviewObj.has("cr_customer_name")) review.setReviewerName(reviewObj.getString("cr_customer_name"));
			if (reviewObj.has("cr_date")) review.setReviewDate(reviewObj.getString("cr_date"));
			if (reviewObj.has("cr_rating")) review.setRating(reviewObj.getString("cr_rating"));

			if (reviewObj.has("cr_text")) review.setComment(reviewObj.getString("cr_text"));
			if (reviewObj.has("cr_customer_image")) review.setReviewStatus(reviewObj.getString("cr_customer_image"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return review;
	}


	/**
	 * Handles the reply to fetchBizData, which uses task id 72; other ids are ignored. It saves
	 * the same fields as loadBizData except bizPrivacyUrl and the session's cash, currency, tabs,
	 * config items, customer fields and feature units. It stops at the first missing key in the
	 * same way.
	 */
	@Override
	public void getJSON(int taskId, String jsonData) {
		if (taskId == 72) {

			try {

				JSONObject jsonObj = new JSONObject(jsonData);

				AppUtils.saveSetting("biz_x", jsonObj.getString("biz_x"));
				AppUtils.saveSetting("customer_server_id", jsonObj.getString("server_customer_id"));
				AppUtils.saveSetting("biz_theme", jsonObj.getString("biz_theme"));
				AppUtils.saveSetting("biz_theme_live_background", jsonObj.getString("biz_theme_live_background"));
				AppUtils.saveSetting("biz_theme_live_magic", jsonObj.getString("biz_theme_live_magic"));
				AppUtils.saveSetting("points_balance", jsonObj.getString("points_balance"));

				AppUtils.saveSetting("biz_partial_data", jsonData);

				AppUtils.saveSetting("apkUpdateType", jsonObj.getString("bizApkUpdateType"));
				AppUtils.saveSetting("apkUpdateLocation", jsonObj.getString("bizApkUpdateLocation"));
				AppUtils.saveSetting("apkUpdateUrl", jsonObj.getString("bizApkUpdateUrl"));

				AppState.Session.appSettings.setMembershipDiscount(jsonObj.getString("membership_percent_discount"));

				// Load badges in background
				new Thread(() -> loadBadgesQuietly(jsonObj)).start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as loadBadges, but it catches every exception, so a failure inside jsonToMap also
	 * leaves badgeCounts unchanged.
	 */
	private static void loadBadgesQuietly(JSONObject jsonObj) {
		try {
			JSONObject cDetails = jsonObj.getJSONObject("cust_data");
			JSONObject badgesJson = cDetails.getJSONObject("badges");
			AppState.Session.badgeCounts = LoyaltyRepository.jsonToMap(badgesJson);
		} catch (Exception ignored) {
			// No badges data
		}
	}

	/**
	 * Unlike loadBizData, it sets no lower bound on bizId and sends no invite code. The id goes
	 * into the URL and also as the second execute argument, and the reply reaches getJSON as task
	 * 72. When the network is unavailable it does nothing.
	 */
	void fetchBizData(String bizId) {
		if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
			HttpRequestTask httpTask = new HttpRequestTask(72, this, PaptapApplication.getAppContext());
			httpTask.execute(new String[] { String.format("%s/api/user_api.php?action=initialBizCall&bizid=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), bizId), bizId });
		}
	}
}
