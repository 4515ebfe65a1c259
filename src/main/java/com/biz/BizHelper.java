/*
 * Turns server JSON about businesses and permissions into local state. parseBizList builds one
 * AppSettings per business and records each business id in tbl_Biz_Admin. saveSubCategories
 * rewrites tbl_sub_categories from a fresh list. savePermissions splits a permission list into
 * three JSON settings. The permission checks and visibility helpers read those settings back, so
 * they reflect whatever savePermissions last stored. ScannerView is a square barcode viewfinder
 * with a white, anti-aliased paint prepared when it is constructed.
 */
package com.biz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.app.model.AppSettings;
import com.global.PaptapApplication;

import devTools.AppUtils;
import devTools.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizHelper {

	/**
	 * Builds one AppSettings per element, copying each key into a setter whose name need not match
	 * it: biz_mod_count goes to setAccentText and installs goes to setMenuIcon. Keys read with
	 * getString and no has check are required. The first element missing one throws JSONException,
	 * which stops the loop, and the list returned holds only the businesses parsed before it.
	 */
	public static ArrayList<AppSettings> parseBizList(JSONArray businessArr) {

		ArrayList<AppSettings> bizList = new ArrayList<AppSettings>();

		try {
			for (int i = 0; i < businessArr.length(); i++) {
				JSONObject obj = businessArr.getJSONObject(i);
				AppSettings bizObj = new AppSettings();
				bizObj.setBizName(AppUtils.decodeText(obj.getString("biz_name")));
				bizObj.setBizId(AppUtils.decodeText(obj.getString("biz_id")));
				bizObj.setSplashImage(AppUtils.decodeText(obj.getString("biz_first_mod_id")));
				bizObj.setAccentText(AppUtils.decodeText(obj.getString("biz_mod_count")));
				bizObj.setViewType(AppUtils.decodeText(obj.getString("current_view_type")));
				bizObj.setBackgroundImage(AppUtils.decodeText(obj.getString("biz_layout")));
				bizObj.setMenuTitle(AppUtils.decodeText(obj.getString("biz_icon")));
				bizObj.setMenuIcon(AppUtils.decodeText(obj.getString("installs")));
				bizObj.setMenuLink(AppUtils.decodeText(obj.getString("biz_push_left")));
				bizObj.setMenuTitleAlt(AppUtils.decodeText(obj.getString("biz_coupon_left")));
				bizObj.setVersion(AppUtils.decodeText(obj.getString("biz_theme_name")));
				// The four theme colours are optional and stored as given, without decodeText, so
				// an absent key leaves the AppSettings default.
				if (obj.has("biz_theme_color1")) bizObj.setBackgroundColor(obj.getString("biz_theme_color1"));
				if (obj.has("biz_theme_color2")) bizObj.setTextColor(obj.getString("biz_theme_color2"));
				if (obj.has("biz_theme_color3")) bizObj.setLightColor(obj.getString("biz_theme_color3"));
				if (obj.has("biz_theme_color4")) bizObj.setPrimaryColor(obj.getString("biz_theme_color4"));
				bizObj.setMenuSubtitle(AppUtils.decodeText(obj.getString("total_revenue")));
				// Only the exact string "1" sets the flag true; "0", "true" or any other value
				// gives false.
				if (obj.has("biz_is_owner")) bizObj.setEnabled(obj.getString("biz_is_owner").equals("1"));
				// getInt accepts a number or a numeric string; any other value throws and ends
				// parsing as described for this method.
				if (obj.has("client_id")) bizObj.setDisplayMode(obj.getInt("client_id"));
				if (obj.has("reseller_id")) bizObj.setPosition(obj.getInt("reseller_id"));
				if (obj.has("biz_ac_id")) bizObj.setAccountId(obj.getString("biz_ac_id"));
				if (obj.has("currency")) bizObj.setShareText(AppUtils.decodeText(obj.getString("currency")));
				if (obj.has("currencySymbol")) bizObj.setFooterText(AppUtils.decodeText(obj.getString("currencySymbol")));
				if (obj.has("currencySymbolId")) bizObj.setFooterLink(AppUtils.decodeText(obj.getString("currencySymbolId")));
				if (obj.has("biz_permissions")) bizObj.setMessage(AppUtils.decodeText(obj.getString("biz_permissions")));
				if (obj.has("biz_status")) bizObj.setHeaderTitle(AppUtils.decodeText(obj.getString("biz_status")));
				if (obj.has("biz_trial_days")) bizObj.setHeaderSubtitle(AppUtils.decodeText(obj.getString("biz_trial_days")));
				if (obj.has("biz_on_sale")) bizObj.setPadding(obj.getInt("biz_on_sale"));
				if (obj.has("billing_currency_code")) bizObj.setAppTitle(obj.getString("billing_currency_code"));
				if (obj.has("billing_currency_symbol")) bizObj.setAppSubtitle(obj.getString("billing_currency_symbol"));
				bizList.add(bizObj);

				// Every parsed business id is written to tbl_Biz_Admin, one database write per
				// element, after the object is already in the list.
				markBizAdmin(AppUtils.decodeText(obj.getString("biz_id")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bizList;
	}

	/**
	 * bizId is placed unquoted in the SQL, so it has to be numeric text. With INSERT OR REPLACE, a
	 * row that conflicts on a unique key is replaced instead of raising an error.
	 */
	private static void markBizAdmin(String bizId) {
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		db.executeSql(String.format("INSERT OR REPLACE INTO tbl_Biz_Admin (ba_biz_id,ba_code) values (%s,'1')", bizId));
	}

	/**
	 * A null array leaves the table untouched. A non-null one, even an empty one, first clears
	 * tbl_sub_categories. A JSONException part way through stops the loop, leaving only the rows
	 * inserted before it, because the delete has already run.
	 */
	public static void saveSubCategories(JSONArray bookingCategories) {
		if (bookingCategories != null) {
			DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
			db.executeSql("delete from tbl_sub_categories");

			try {
				for (int i = 0; i < bookingCategories.length(); i++) {
					JSONObject row = bookingCategories.getJSONObject(i);
					// The two ids go in unquoted as numbers, while the three names pass through
					// escapeSql and are quoted as text.
					String sql = String.format("INSERT INTO tbl_sub_categories (sub_sub_id, sub_cat_id,sub_name_heb,sub_name_eng,sub_name_rus) VALUES (%s,%s,'%s','%s','%s')",
							row.getString("cat_id"), row.getString("cat_parent_id"),
							AppUtils.escapeSql(row.getString("cat_name_heb")), AppUtils.escapeSql(row.getString("cat_name_eng")), AppUtils.escapeSql(row.getString("cat_name_rus")));
					db.executeSql(sql);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every map entry has the value false, so readers test only whether a key is present. An entry
	 * with value "none" adds its name to permissions and, unless its module is "0", adds its
	 * module to permissionsModule; any other value adds its name to permissionsSelf. Example:
	 * {name:"edit", value:"none", module:"5"} yields permissions {edit:false} and
	 * permissionsModule {5:false}. All three settings are saved even after a JSONException,
	 * holding the entries added before it.
	 */
	public static void savePermissions(JSONArray permissions) {
		JSONObject permissionCache = new JSONObject();
		JSONObject permissionCacheSelf = new JSONObject();
		JSONObject permissionCacheModule = new JSONObject();

		try {
			for (int i = 0; i < permissions.length(); i++) {
				JSONObject arr = permissions.getJSONObject(i);
				if (arr.getString("value").equals("none")) {
					permissionCache.put(arr.getString("name"), false);
					// A missing module key throws JSONException and ends the loop.
					if (arr.getString("module") != null && !arr.getString("module").equals("0")) {
						permissionCacheModule.put(arr.getString("module"), false);
					}
				} else {
					permissionCacheSelf.put(arr.getString("name"), false);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppUtils.saveSetting("permissions", permissionCache, PaptapApplication.getAppContext());
		AppUtils.saveSetting("permissionsSelf", permissionCacheSelf, PaptapApplication.getAppContext());
		AppUtils.saveSetting("permissionsModule", permissionCacheModule, PaptapApplication.getAppContext());
	}

	/**
	 * Hides the view and returns true when the name is a key of the stored permissions setting,
	 * which holds only entries that were "none". Otherwise it shows the view and returns false. If
	 * the setting is not valid JSON, the view is left as it was and false is returned.
	 */
	public static boolean applyPermissionVisibility(View view, String permission) {
		try {
			JSONObject permissions = new JSONObject(
					AppUtils.getSetting("permissions", PaptapApplication.getAppContext()));
			if (permissions.has(permission)) {
				view.setVisibility(View.GONE);
				return true;
			} else
				view.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns true when the name is a key of the permissions setting, which savePermissions fills
	 * only from entries whose value is "none".
	 */
	public static boolean hasPermission(String permission) {
		try {
			JSONObject permissions = new JSONObject(
					AppUtils.getSetting("permissions", PaptapApplication.getAppContext()));
			if (permissions.has(permission))
				return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same lookup, but against permissionsModule, keyed by module id instead of permission name.
	 */
	public static boolean hasModulePermission(String conditionId) {
		try {
			JSONObject permissions = new JSONObject(
					AppUtils.getSetting("permissionsModule", PaptapApplication.getAppContext()));
			if (permissions.has(conditionId))
				return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Shows the view and returns false only when the AdminID setting differs from "-1" and
	 * condition holds. Otherwise it hides the view and returns true, so true means hidden, as in
	 * applyPermissionVisibility.
	 */
	public static boolean applyOwnerVisibility(View view, boolean condition) {
		if (!AppUtils.getSetting("AdminID", PaptapApplication.getAppContext()).equals("-1") && condition) {
			view.setVisibility(View.VISIBLE);
			return false;
		} else {
			view.setVisibility(View.GONE);
			return true;
		}
	}

	/**
	 * Viewfinder from the barcode scanner library, built from a Context only; paint is public, so
	 * code outside can draw with these settings.
	 */
	public static class ScannerView extends me.dm7.barcodescanner.core.ViewFinderView {

		public final Paint paint = new Paint();

		public ScannerView(Context context) {
			super(context);
			initPaint();
		}

		/**
		 * Runs once from the constructor. The sp conversion uses the display metrics, so the text
		 * size follows the device's font scale.
		 */
		private void initPaint() {
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources().getDisplayMetrics()); // Convert 40sp to pixels
			paint.setTextSize(textSize);
			setSquareViewFinder(true); // Enforce a square finder
		}

		/**
		 * Draws only what the parent viewfinder draws; paint is not used here.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}
	}
}
