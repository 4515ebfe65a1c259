/*
 * Keeps a per-business customer table in the local SQLite database and talks to the remote
 * customer endpoints. Static methods build SQL strings by hand and write or read tbl_Customers and
 * tbl_friends through DatabaseHelper, keyed by business id and customer or device id. Instance
 * methods build endpoint URLs from the "paptapUrl" setting and start an HttpRequestTask, each with
 * its own numeric request id and this object as the JSON callback. Results then come back through
 * getJSON, which turns them into a Callback.onResult call. Registration ties both halves together:
 * it inserts a local row first, then posts the registration and reloads business data on a
 * background thread.
 */
package com.biz;

import android.database.Cursor;
import android.provider.Settings;
import android.util.Log;

import com.app.model.ApiResponse;
import com.app.model.AppState;
import com.app.model.CustomerList;
import com.app.model.Merchant;
import com.app.model.ShopConfig;
import com.app.model.SortableItem;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.ApiClient;
import devTools.AppGlobals;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerApi implements HttpRequestTask.JsonCallback {
	
	/**
	 * May be null when the no-argument constructor is used; every use below checks for null first,
	 * so results are then dropped.
	 */
	private Callback callback;
	/**
	 * Request ids are handed to HttpRequestTask and come back as the id argument of getJSON, which
	 * picks the handling by them; other requests use literal ids (0, 2, 3, 4, 600, 601, 602).
	 */
	private static int GROUP_CUSTOMERS_REQUEST = 1;
	private static int DETAILS_REQUEST = 20;

	private static int GROUPS_REQUEST = 21;
	private static int REDEEM_REQUEST = 22;
	private static int LOYALTY_REQUEST = 23;
	
	public CustomerApi() {
	}
	public CustomerApi(Callback callback) {
		super();
		this.callback = callback;
	}
	/**
	 * Receives the request id as code, or 0 with the localized no-internet text when a request was
	 * not sent for lack of network; setCustomerHistory also uses id 0.
	 */
	public interface Callback{
		public void onResult(int code, Object response);
		
	}

	/**
	 * Registers with an empty name, so the device-derived fallback name chain is used.
	 */
	public static void registerCustomer(final String bizID){
		registerCustomer(bizID, "", false);

	}

		/**
		 * Nothing happens offline. When a local row for this device and business already exists,
		 * or the isAppetize setting is "1", only the business data is fetched again.
		 */
		public static void registerCustomer(final String bizID, final String name, final boolean preview) {
		if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
			if (!isCustomerRegistered(bizID) && !(AppUtils.getSetting("isAppetize").equals("1"))) {
				String ownerName = name;
				// Name fallback order: the system device name, then the secure "bluetooth_name"
				// setting, then "Guest - " plus the first six characters of the device id (device
				// id "a1b2c3d4e5" gives "Guest - a1b2c3"), so the device id must be at least six
				// characters long.
				if (ownerName.isEmpty()) {
					ownerName = Settings.System.getString(PaptapApplication.getAppContext().getContentResolver(), Settings.Global.DEVICE_NAME);
					if (AppUtils.isNullOrEmpty(ownerName))
						ownerName = Settings.Secure.getString(PaptapApplication.getAppContext().getContentResolver(), "bluetooth_name");
					if (AppUtils.isNullOrEmpty(ownerName))
						ownerName = String.format("Guest - %s", AppGlobals.Device.deviceId.substring(0, 6));
				}
				ArrayList<String> fields = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				fields.add("cust_first_name");
				// The value is wrapped in single quotes here because insertCustomer splices field
				// and value text into the SQL as is.
				values.add(String.format("'%s'", AppUtils.escapeSql(ownerName)));
				// A final copy is needed so the anonymous Runnable can capture the name chosen
				// above.
				final String ownerName2 = ownerName;
				// The local row is written before the network call, so isCustomerRegistered
				// reports true right away and a repeat call goes straight to the else branch even
				// if the post later fails.
				insertCustomer(bizID, AppGlobals.Device.deviceId, AppUtils.join(fields), AppUtils.join(values));
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							HashMap<String, String> dataToSend = new HashMap<String, String>();
							dataToSend.put("cust_first_name", ownerName2);
							dataToSend.put("type", "registration");
							if (preview)
								dataToSend.put("preview", "1");
							// Runs off the calling thread because ApiClient.post and fetchBizData
							// are called synchronously here; any exception only logs its message,
							// if it has one.
							ApiClient.post(null, bizID, AppGlobals.Device.deviceId, dataToSend, PaptapApplication.getAppContext());
							BizLoader bizLoader = new BizLoader();
							bizLoader.fetchBizData(bizID);
						} catch (Exception e) {
							if (e.getMessage() != null) {
								Log.e("error", e.getMessage());
							}
						}
					}
				});
				t.start();
			} else {
				BizLoader bizLoader = new BizLoader();
				bizLoader.fetchBizData(bizID);
			}
		}
	}

	/**
	 * Expects all nineteen keys; JSONObject.getString throws on the first missing one, which is
	 * caught, so nothing is written for that object. Every value, numeric ones included, is stored
	 * as a quoted, escaped string, and "insert or replace" overwrites a row with the same key.
	 */
	public static void saveSingleCustomerToDb(JSONObject dt) {
		try {
			String sql = String
					.format(
							"insert or replace into tbl_Customers (cust_id,customer_server_id,cust_biz_id,cust_first_name,cust_email,cust_phone2,cust_address,cust_city,cust_phone1,cust_zip,cust_state,cust_country,cust_gender,cust_birth_date,cust_wedding_date,cust_pic,cust_last_seen,new_messages,valid_phone) "
									+ "values ('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
							AppUtils.escapeSql(dt.getString("cust_id")), AppUtils.escapeSql(dt.getString("customer_server_id")),
							AppUtils.escapeSql(dt.getString("cust_biz_id")), AppUtils.escapeSql(dt.getString("cust_first_name")), AppUtils.escapeSql(dt.getString("cust_email")),
							AppUtils.escapeSql(dt.getString("cust_phone2")), AppUtils.escapeSql(dt.getString("cust_address")), AppUtils.escapeSql(dt.getString("cust_city")),
							AppUtils.escapeSql(dt.getString("cust_phone1")), AppUtils.escapeSql(dt.getString("cust_zip")), AppUtils.escapeSql(dt.getString("cust_state")),
							AppUtils.escapeSql(dt.getString("cust_country")), AppUtils.escapeSql(dt.getString("cust_gender")), AppUtils.escapeSql(dt.getString("cust_birth_date")),
							AppUtils.escapeSql(dt.getString("cust_wedding_date")), /* cust_pic */AppUtils.escapeSql(dt.getString("cust_pic")),
							AppUtils.escapeSql(dt.getString("cust_last_seen")), AppUtils.escapeSql(dt.getString("new_messages")), AppUtils.escapeSql(dt.getString("valid_phone")));

			DatabaseHelper databaseHelper = new DatabaseHelper(PaptapApplication.getAppContext());
			databaseHelper.executeSql(sql);

		} catch (JSONException e) {
			Log.e("CUSTOMER", "saveSingleCustToDb: ERROR ADDING TO DB");
		}

	}

	/**
	 * Writes one "insert or replace" per array element, with columns built only from the keys the
	 * element actually has. Keys outside the lists below are ignored, so the column set can differ
	 * from element to element. A new DatabaseHelper is created once and reused for every element.
	 */
	public static void saveCustomersToDb(JSONArray arr) {
		String sql = "";
		DatabaseHelper databaseHelper = new DatabaseHelper(PaptapApplication.getAppContext());
		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < arr.length(); i++) {
			try {
				JSONObject dt = (JSONObject) arr.getJSONObject(i);
				// Lists are rebuilt for each element so fields of one customer never leak into the
				// next statement.
				fields = new ArrayList<String>();
				values = new ArrayList<String>();
				Iterator<String> keyIter = dt.keys();
				// Only when the server flags a photo update and cust_pic is non-empty are the
				// small and big images, user_<cust_id>.png and user_big_<cust_id>.png, downloaded
				// into folder customers/<cust_biz_id>. get throws if cust_need_photo_update is
				// absent.
				if (dt.get("cust_need_photo_update").toString().equals("1")) {
					ImageLoader imgl = new ImageLoader(PaptapApplication.getAppContext());
					if (!AppUtils.isNullOrEmpty(dt.get("cust_pic").toString())) {
						String imageName = String.format("user_%s.png", dt.get("cust_id"));
						String imageName2 = String.format("user_big_%s.png", dt.get("cust_id"));
						imgl.downloadImage(imageName, String.format("customers/%s", dt.get("cust_biz_id")));
						imgl.downloadImage(imageName2, String.format("customers/%s", dt.get("cust_biz_id")));
					}
				}

				while (keyIter.hasNext()) {
					String key = keyIter.next();
					String val = (String) dt.get(key).toString();

					// Free-text columns: quoted, with each ' doubled, so O'Neil becomes 'O''Neil'.
					if (key.equals("cust_id") || key.equals("cust_first_name") || key.equals("cust_pic")
							|| key.equals("cust_email") || key.equals("cust_address") || key.equals("cust_city")
							|| key.equals("cust_zip") || key.equals("cust_phone1") || key.equals("cust_phone2")
							|| key.equals("valid_phone") || key.equals("cust_gender")) {
						fields.add(key);
						values.add(String.format("'%s'", val.replace("'", "''")));
					}
					// These columns go through sqlNumericValue, so numbers stay unquoted and
					// anything else is stored as quoted text.
					if (key.equals("cust_biz_id") || key.equals("cust_country") || key.equals("cust_state")
							|| key.equals("new_messages")) {
						fields.add(key);
						values.add(sqlNumericValue(val));
					}
					if (key.equals("cust_birth_date") || key.equals("cust_wedding_date")) {
						fields.add(key);
						if (!AppUtils.isNullOrEmpty(val)) {
							// reorder "yyyy-MM-dd HH:mm:ss" into the configured day/month order
							String[] parts = val.split(" ");
							String[] date = parts[0].split("-");
							String[] time = null;
							if (parts.length > 1)
								time = parts[1].split(":");
							// With dateFormat "1" the order is month/day/year, otherwise
							// day/month/year; seconds are dropped, so a value of form Y-M-D h:m:s
							// becomes M/D/Y h:m or D/M/Y h:m, and a value with no space keeps the
							// date part only.
							if (AppState.Session.appSettings.dateFormat.equals("1"))
								val = String.format("%s/%s/%s", date[1], date[2], date[0]);
							else
								val = String.format("%s/%s/%s", date[2], date[1], date[0]);

							if (time != null)
								val = String.format("%s %s:%s", val, time[0], time[1]);
						}
						values.add(String.format("'%s'", val.replace("'", "''")));
					}
					if (key.equals("cust_last_seen")) {
						fields.add(key);
						// An empty value is stored as an empty quoted string; otherwise the stored
						// value is the formatted date and time joined by a space.
						if (!AppUtils.isNullOrEmpty(val)) {
							val = String.format("%s %s", AppUtils.formatDate(val), AppUtils.formatTime(val));
						}
						values.add(String.format("'%s'", val.replace("'", "''")));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			sql = String.format("insert or replace into tbl_Customers (%s) values (%s)", AppUtils.join(fields),
					AppUtils.join(values));
			databaseHelper.executeSql(sql);
		}

	}

	/**
	 * Returns the text bare when it is the literal "null" (becoming SQL NULL) or matches an
	 * optional minus, digits and an optional fraction; anything else is quoted with ' doubled.
	 * "42" gives 42, "-3.5" gives -3.5, "1e3" gives '1e3', "" gives ''.
	 */
	private static String sqlNumericValue(String val) {
		if (val.equals("null") || val.matches("-?\\d+(\\.\\d+)?"))
			return val;
		return String.format("'%s'", val.replace("'", "''"));
	}

	/**
	 * True when tbl_Customers has any row for this business and the current device id. bizId is
	 * spliced unquoted, so it must be numeric text.
	 */
	public static boolean isCustomerRegistered(String bizId) {
		boolean metReg = false;
		String n = AppGlobals.Device.deviceId;
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		Cursor ph = db.rawQuery(String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'", bizId, n));
		if (ph.getCount() != 0)
			metReg = true;
		ph.close();
		return metReg;
	}
	
	/**
	 * Same lookup as isCustomerRegistered, but the row must also have a non-empty cust_phone1.
	 */
	public static boolean hasPhone(String bizId) {
		boolean metReg = false;
		String n = AppGlobals.Device.deviceId;
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		Cursor ph = db.rawQuery(String.format(
				"SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s' and cust_phone1 <> ''", bizId,
				n));
		if (ph != null && ph.getCount() != 0)
			metReg = true;
		ph.close();
		return metReg;
	}

	/**
	 * True only when the device's row has a phone and the "biz_x" setting is "1"; the cursor is
	 * closed in either case.
	 */
	public static boolean hasPhoneWithBizX(String bizId) {
		boolean metReg = false;
		String n = AppGlobals.Device.deviceId;
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		Cursor ph = db.rawQuery(String.format(
				"SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s' and cust_phone1 <> ''", bizId,
				n));
		if (ph.getCount() != 0)
			if (AppUtils.getSetting("biz_x").equals("1"))
				metReg = true;
		ph.close();
		return metReg;
	}
	
	/**
	 * Returns the first name found for the business and customer id, or "" when the query yields
	 * an empty string.
	 */
	public static String getCustomerName(String bizId, String cust_id) {
		String result = "";
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		result = db.querySingleValue(
				String.format("SELECT cust_first_name FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'", bizId,
						cust_id));
		if (!result.isEmpty())
			return result;
		return "";

	}

	/**
	 * Same lookup as getCustomerName, reading cust_pic instead.
	 */
	public static String getCustomerPic(String bizId, String cust_id) {
		String result = "";
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		result = db.querySingleValue(
				String.format("SELECT cust_pic FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'", bizId,
						cust_id));
		if (!result.isEmpty())
			return result;
		return "";

	}

	/**
	 * Returns the open cursor of all matching columns; the caller owns it and has to close it.
	 */
	public static Cursor getCustomerRow(String bizId, String cust_id) {
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		Cursor row = db.rawQuery(String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'", bizId,
				cust_id));
		return row;

	}

	/**
	 * The bizId argument is matched against cust_id, while cust_biz_id comes from the session
	 * settings. Three updates run in order: the shipping columns, then cust_first_name from
	 * getLanguage, then cust_email from getDescription. Shipping values are taken from the
	 * ShopConfig getters in order, footer text into cust_ship_name through meta description into
	 * cust_ship_city.
	 */
	public static void updateCustomerShipping(String bizId, ShopConfig biz) {
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		String sql = String
				.format("update tbl_Customers set cust_ship_name='%s',cust_ship_address1='%s',cust_ship_address2='%s',cust_ship_country='%s',cust_ship_state='%s',cust_ship_zip='%s',cust_ship_phone='%s',cust_ship_city='%s' where cust_id='%s' and cust_biz_id=%s",
						AppUtils.escapeSql(biz.getFooterText()), AppUtils.escapeSql(biz.getHeaderText()),
						AppUtils.escapeSql(biz.getMetaTitle()), AppUtils.escapeSql(biz.getTwitterId()),
						AppUtils.escapeSql(biz.getFacebookId()), AppUtils.escapeSql(biz.getAnalyticsId()),
						AppUtils.escapeSql(biz.getGooglePlusId()), AppUtils.escapeSql(biz.getMetaDescription()),
						bizId, AppState.Session.appSettings.getBizId());
		db.executeSql(sql);
		getCustomerRow(AppState.Session.appSettings.getBizId(), bizId);
		db.executeSql(String.format("update tbl_Customers set cust_first_name='%s' where cust_id='%s' and cust_biz_id=%s",
				AppUtils.escapeSql(biz.getLanguage()), bizId, AppState.Session.appSettings.getBizId()));
		db.executeSql(String.format("update tbl_Customers set cust_email='%s' where cust_id='%s' and cust_biz_id=%s",
				AppUtils.escapeSql(biz.getDescription()), bizId, AppState.Session.appSettings.getBizId()));
	}

	/**
	 * Plain insert with cust_send_email fixed to 1. As in updateCustomerShipping, the bizId
	 * argument becomes cust_id and the session business id becomes cust_biz_id; cust_phone1 comes
	 * from getKeywords.
	 */
	public static void insertCustomerShipping(String bizId, ShopConfig biz) {
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		String sql = String
				.format("insert into tbl_Customers (cust_id,cust_biz_id,cust_send_email,cust_first_name,cust_email,cust_phone1,cust_ship_name,cust_ship_address1,cust_ship_address2,cust_ship_country,cust_ship_state,cust_ship_zip,cust_ship_phone,cust_ship_city) values ('%s',%s,1,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
						bizId, AppState.Session.appSettings.getBizId(), AppUtils.escapeSql(biz.getLanguage()),
						AppUtils.escapeSql(biz.getDescription()), AppUtils.escapeSql(biz.getKeywords()),
						AppUtils.escapeSql(biz.getFooterText()), AppUtils.escapeSql(biz.getHeaderText()),
						AppUtils.escapeSql(biz.getMetaTitle()), AppUtils.escapeSql(biz.getTwitterId()),
						AppUtils.escapeSql(biz.getFacebookId()), AppUtils.escapeSql(biz.getAnalyticsId()),
						AppUtils.escapeSql(biz.getGooglePlusId()), AppUtils.escapeSql(biz.getMetaDescription()));
		db.executeSql(sql);
	}

	/**
	 * field and value are spliced raw after cust_id and cust_biz_id, so value must already be
	 * quoted and escaped SQL text, as registerCustomer builds it; the two must hold the same
	 * number of comma-separated items.
	 */
	public static void insertCustomer(String biz_id, String cust_id, String field, String value) {
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		String sql = String.format("insert into tbl_Customers (cust_id,cust_biz_id,%s) values ('%s',%s,%s)", field,
				cust_id, biz_id, value);
		db.executeSql(sql);
	}

	/**
	 * fields is a ready SET clause such as "cust_email='x'", used unescaped; the caller must quote
	 * and escape the values.
	 */
	public static void updateCustomer(String biz_id, String cust_id, String fields) {
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		String sql = String.format("update tbl_Customers set %s where cust_id='%s' and cust_biz_id=%s", fields, cust_id,
				biz_id);
		db.executeSql(sql);
	}

	/**
	 * The reply is parsed in getJSON under DETAILS_REQUEST into an ApiResponse. Any exception
	 * while building or starting the request is swallowed, so no callback follows it.
	 */
	public void getCustomerDetails(String bizId, String userId) {
		if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
			try {
				String url = String.format("%s/api/app_admin.php?action=%s&customer_id_for_admin=%s&bizid=%s",
						AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "getCustomer", userId,
						bizId);
				new HttpRequestTask(DETAILS_REQUEST, this, PaptapApplication.getAppContext())
						.execute(new String[] { url, null });
			} catch (Exception e) {
			}
		} else {
			if (callback != null)
				callback.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));

		}
	}
	
	public void getCustomers(String bizid, int oneDevice, int isAdmin) {
		getCustomers(bizid, oneDevice, isAdmin, "");
	}

	/**
	 * Only the search pattern is URL-encoded; "" searches with an empty qs. The callback gets the
	 * raw response text under id 602.
	 */
	public void getCustomers(String bizid, int oneDevice, int isAdmin, String pattern) {
		if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
			try {
				String url = String.format("%s/api/get_customers.php?bizid=%s&oneDevice=%s&isadmin=%s&qs=%s",
						AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), bizid, oneDevice,
						isAdmin, URLEncoder.encode(pattern, "utf-8"));
				new HttpRequestTask(602, this, PaptapApplication.getAppContext()).execute(new String[] { url, bizid });
			} catch (Exception e) {
			}
		} else {
			if (callback != null)
				callback.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));

		}
	}

	public void getGroupCustomers(String bizId, String groupId) {
		if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
			try {
				String url = String.format("%s/api/app_admin.php?action=%s&groupid=%s&bizid=%s",
						AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "getGroupCustomers",
						groupId, bizId);
				new HttpRequestTask(GROUP_CUSTOMERS_REQUEST, this, PaptapApplication.getAppContext())
						.execute(new String[] { url, null });
			} catch (Exception e) {
			}
		} else {
			if (callback != null)
				callback.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));

		}
	}

	/**
	 * Each customer is sent as cust_number (from getDescription) and checked (from isActive), the
	 * same two fields parseCustomer fills from cust_number and connected_to_group, so a parsed
	 * list can be edited and sent back. An empty list still sends "data=[]", and a failed element
	 * is left out.
	 */
	public void saveGroupCustomers(String bizId, String groupId, ArrayList<Merchant> customers) {
		if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
			JSONArray arr = new JSONArray();
			if (customers.size() > 0) {
				for (int i = 0; i < customers.size(); i++) {
					Merchant cl = customers.get(i);
					JSONObject obj = new JSONObject();
					try {
						obj.put("cust_number", cl.getDescription());
						obj.put("checked", cl.isActive());
						arr.put(obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The params array carries the URL, the business id and this data= string, unlike the
			// GET-style calls, which pass only the URL and null.
			String param = String.format("data=%s", arr.toString());
			String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&groupid=%s",
					AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "saveGroupCustomers", bizId,
					groupId);
			new HttpRequestTask(2, this, PaptapApplication.getAppContext())
					.execute(new String[] { url, bizId, param });
		} else {
			if (callback != null)
				callback.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));

		}
	}

	/**
	 * Sends every group with its id and connected flag; the reply is not passed on, as getJSON
	 * reports GROUPS_REQUEST with a null response.
	 */
	public void setCustomerGroups(String bizId, String customerId, ArrayList<CustomerList> groups) {
		if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
			JSONArray arr = new JSONArray();
			if (groups.size() > 0) {
				for (int i = 0; i < groups.size(); i++) {
					CustomerList cl = groups.get(i);
					JSONObject obj = new JSONObject();
					try {
						obj.put("group_id", cl.getId());
						obj.put("checked", cl.isConnected());
						arr.put(obj);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			String param = String.format("data=%s", arr.toString());
			String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&custid=%s",
					AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "setCustomerGroups", bizId,
					customerId);
			new HttpRequestTask(GROUPS_REQUEST, this, PaptapApplication.getAppContext())
					.execute(new String[] { url, bizId, param });
		} else {
			if (callback != null)
				callback.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));

		}
	}
	
	/**
	 * Unlike the methods above, this has no network check and encodes none of the query values.
	 * Coupon and reward redemptions share REDEEM_REQUEST, so the callback cannot tell them apart
	 * by code.
	 */
	public void redeemCoupon(String bizId, String couponId, String code, String custDeviceId) {
		String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&couponId=%s&code=%s&custDeviceId=%s", AppUtils.getSetting("paptapUrl",
				PaptapApplication.getAppContext()), "redeemCoupon", bizId, couponId, code, custDeviceId);
		new HttpRequestTask(REDEEM_REQUEST, this, PaptapApplication.getAppContext()).execute(new String[]{url, null});
	}
	public void redeemReward(String bizId, String rewardId, String code, String custDeviceId) {
		String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&rewardId=%s&code=%s&custDeviceId=%s", AppUtils.getSetting("paptapUrl",
				PaptapApplication.getAppContext()), "redeemReward", bizId, rewardId, code, custDeviceId);
		new HttpRequestTask(REDEEM_REQUEST, this, PaptapApplication.getAppContext()).execute(new String[]{url, null});
	}

	/**
	 * The callback gets the raw response text under LOYALTY_REQUEST.
	 */
	public void punchLoyalty(String bizId, String cardId, String programId, String custid) {
		String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&cardId=%s&programId=%s&custid=%s", AppUtils.getSetting("paptapUrl",
				PaptapApplication.getAppContext()), "punchLoyalty", bizId, cardId, programId, custid);
		new HttpRequestTask(LOYALTY_REQUEST, this, PaptapApplication.getAppContext()).execute(new String[]{url, null});
	}
	
	/**
	 * An element that cannot be read as an object is skipped after its stack trace is printed, so
	 * the result may be shorter than the array.
	 */
	public static ArrayList<Merchant> parseCustomers(JSONArray jarr) {
		ArrayList<Merchant> customers = new ArrayList<Merchant>();
		for (int i = 0; i < jarr.length(); i++) {
			try {
				customers.add(parseCustomer((JSONObject) jarr.get(i)));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return customers;
	}

	/**
	 * Required keys are read first; the first missing one stops the mapping and the partly filled
	 * Merchant is still returned, with none of the optional fields set. Server fields are stored
	 * in Merchant setters by fixed position, cust_id in code, cust_biz_id in email, and so on, so
	 * readers of these objects must use the same mapping.
	 */
	public static Merchant parseCustomer(JSONObject obj) {
		Merchant merchant = new Merchant();
		try {
			merchant.setCode(obj.getString("cust_id"));
			merchant.setEmail(obj.getString("cust_biz_id"));
			merchant.setPhone(obj.getString("cust_first_name"));
			merchant.setFax(obj.getString("cust_email"));
			merchant.setWebsite(obj.getString("cust_phone1"));
			merchant.setAddress(obj.getString("cust_phone2"));
			merchant.setPostcode(obj.getString("cust_address"));
			merchant.setState(obj.getString("cust_city"));
			merchant.setCountry(obj.getString("cust_zip"));
			merchant.setRegion(obj.getString("cust_state"));
			merchant.setDistrict(obj.getString("cust_country"));
			merchant.setStreet(obj.getString("cust_gender"));
			merchant.setBuilding(obj.getString("cust_birth_date"));			
			merchant.setNotes(obj.getString("cust_wedding_date"));
			merchant.setTown(obj.getString("cust_pic"));
			
			if (obj.has("cust_last_seen")) {
				merchant.setName(obj.getString("cust_last_seen"));
			}
			
			if (obj.has("cust_reg_date")) {
				merchant.setLabel(obj.getString("cust_reg_date"));
			}
			
			if (obj.has("new_messages")) {
				merchant.setTitle(obj.getString("new_messages"));
			}
			
			if (obj.has("msg_text")) {
				merchant.setRegionCode(obj.getString("msg_text"));
			}
			
			if (obj.has("msg_time")) {				
				merchant.setZone(obj.getString("msg_time"));
			}
			
			if(obj.has("connected_to_group")){
				// Only the exact string "1" marks the customer as active.
				merchant.setActive(obj.getString("connected_to_group").equals("1"));
			}

			if(obj.has("cust_number")){
				merchant.setDescription(obj.getString("cust_number"));
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}
		return merchant;
	}

	/**
	 * Only the name is URL-encoded; the phone number and the two integers are put in as they are.
	 * The response arrives raw under id 600.
	 */
	public void validatePhoneNumber(String bizId, String name, String phoneNumber, int countryCode, int checkExistence) {
		HttpRequestTask task = new HttpRequestTask(600, this, PaptapApplication.getAppContext());
		String url = null;
		try {
			url = String.format(
					"%s/api/validate_full_phone_number.php?bizid=%s&fullName=%s&phone=%s&countryCode=%s&checkExistence=%s",
					AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), bizId,
					URLEncoder.encode(name, "utf-8"), phoneNumber,countryCode, checkExistence);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		task.execute(new String[] { url, bizId });
	}
	/**
	 * The welcome flag becomes "1" or "0", and result_type=json is always requested; the raw
	 * response comes back under id 601.
	 */
	public void validatePhoneCode(String bizId, String phoneNumber, boolean sendWelcomeMessage) {
		HttpRequestTask task = new HttpRequestTask(601, this, PaptapApplication.getAppContext());
		String welcomeMessage = sendWelcomeMessage ? "1":"0";
		String url = String.format("%s/api/validate_phone_code.php?bizid=%s&code=%s&welcome=%s&result_type=json",
				AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), bizId, phoneNumber, welcomeMessage);
		task.execute(new String[] { url, bizId });
	}

	
	
	
	/**
	 * Same pattern as getGroupCustomers, keyed by date id, with the raw reply under id 3.
	 */
	public void getDateCustomers(String bizId, String dateId) {
		if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
			try {
				String url = String.format("%s/api/app_admin.php?action=%s&dateid=%s&bizid=%s",
						AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "getDateCustomers", dateId,
						bizId);
				new HttpRequestTask(3, this, PaptapApplication.getAppContext()).execute(new String[] { url, null });
			} catch (Exception e) {
			}
		} else {
			if (callback != null)
				callback.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));

		}
	}

	/**
	 * Payload is built like saveGroupCustomers, with the class id added to the URL; the raw reply
	 * comes under id 4.
	 */
	public void saveDateCustomers(String bizId, String dateId, ArrayList<Merchant> customers, String classId) {
		if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
			JSONArray arr = new JSONArray();
			if (customers.size() > 0) {
				for (int i = 0; i < customers.size(); i++) {
					Merchant cl = customers.get(i);
					JSONObject obj = new JSONObject();
					try {						
						obj.put("cust_number", cl.getDescription());
						obj.put("checked", cl.isActive());
						arr.put(obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			String param = String.format("data=%s", arr.toString());
			String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s&dateid=%s&classid=%s",
					AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "saveDateCustomers", bizId,
					dateId, classId);
			new HttpRequestTask(4, this, PaptapApplication.getAppContext())
					.execute(new String[] { url, bizId, param });
		} else {
			if (callback != null)
				callback.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));

		}
	}

	/**
	 * Offline this does nothing and gives no callback, unlike the other requests; its reply comes
	 * under id 0.
	 */
	public void setCustomerHistory(String bizId, String status) {
		if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
			try {

				String url = String.format("%s/api/user_api.php?action=%s&status=%s&bizid=%s",
						AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "setCustomerHistory",
						status, bizId);
				new HttpRequestTask(0, this, PaptapApplication.getAppContext()).execute(new String[] { url, null });
			} catch (Exception e) {
			}
		}
	}

	/**
	 * fr_id and fr_earned_points pass through sqlNumericValue, while biz_id is spliced raw. The
	 * first element missing a key stops the loop, and rows already written stay.
	 */
	public static void saveFriends(String biz_id, JSONArray arr) {
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		try {
			for (int i = 0; i < arr.length(); i++) {

				JSONObject dt = (JSONObject) arr.getJSONObject(i);
				String sql = null;
				sql = String.format(
						"insert or replace into tbl_friends (fr_id,fr_biz_id,fr_name,fr_registration_date,fr_earned_points) values (%s,%s,'%s','%s',%s)",
						sqlNumericValue(dt.getString("fr_id")), biz_id, AppUtils.escapeSql(dt.getString("fr_name")),
						AppUtils.escapeSql(dt.getString("fr_registration_date")), sqlNumericValue(dt.getString("fr_earned_points")));
				db.executeSql(sql);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rows come highest points first. fr_id goes into priority and fr_earned_points into
	 * sortIndex, both parsed with Integer.parseInt, so both columns must hold integer text. With
	 * no rows the list is empty.
	 */
	public static ArrayList<SortableItem> getFriends(String biz_id) {
		DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
		ArrayList<SortableItem> list = new ArrayList<SortableItem>();
		Cursor dt = db.rawQuery(
				String.format("select * from tbl_friends where fr_biz_id=%s order by fr_earned_points desc", biz_id));
		if (dt.getCount() > 0) {
			dt.moveToFirst();
			do {
				SortableItem addItem = new SortableItem();
				addItem.setPriority(Integer.parseInt(dt.getString(dt.getColumnIndex("fr_id"))));
				addItem.setTitle(dt.getString(dt.getColumnIndex("fr_name")));
				addItem.setDescription(dt.getString(dt.getColumnIndex("fr_registration_date")));
				addItem.setSortIndex(Integer.parseInt(dt.getString(dt.getColumnIndex("fr_earned_points"))));
				list.add(addItem);
			} while (dt.moveToNext());
		}
		dt.close();
		return list;
	}

	/**
	 * Called by HttpRequestTask with the request id given at creation. Details replies are
	 * unpacked into an ApiResponse, group updates report null, and every other id passes the raw
	 * result text through.
	 */
	@Override
	public void getJSON(int id, String result) {
		if(id==DETAILS_REQUEST){
			ApiResponse myObj= new ApiResponse();
			try{
				// An empty result gives an empty ApiResponse. A missing section makes
				// getJSONObject or getJSONArray throw, leaving the sections read so far set; the
				// callback still fires.
				if(!result.equals("")){
					JSONObject dt = new JSONObject(result);
					myObj.setConfig(dt.getJSONObject("details"));
					myObj.setHistory(dt.getJSONArray("history"));
					myObj.setShops(dt.getJSONArray("groups"));
					myObj.setCards(dt.getJSONArray("rewards"));
					myObj.setDetails(dt.getJSONArray("coupons"));
					myObj.setBenefits(dt.getJSONArray("meetings"));
					myObj.setProducts(dt.getJSONArray("orders"));
					myObj.setCardList(dt.getJSONArray("loyalty"));
					
					
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			if (callback != null) {
				callback.onResult(DETAILS_REQUEST, myObj);
			}
		}else if(id==GROUPS_REQUEST){			
			if (callback != null)
				callback.onResult(GROUPS_REQUEST, null);
		} else if(callback != null){
			callback.onResult(id, result);
		}
		
	}
}
