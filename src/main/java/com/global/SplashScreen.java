/*
 * Shows the launch screen while a background thread prepares the app, then picks the next screen.
 * onCreate saves server URLs, keeps a clipboard invitation code, and sets up the language and, on
 * first run, the country. It then starts a thread that animates loading dots and a thread that
 * does the setup work. That setup thread loads business data and then takes one of three paths:
 * first-run handling, a business status check, or a market data fetch. Each path fills the shared
 * message or sends an error code to SplashHandler, which runs on the main thread and opens the
 * next activity, shows an error and closes, or shows an unavailable image.
 */
package com.global;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.model.ThemeConfig;
import com.lormeDex.AdminPreview;
import com.biz.BizLoader;
import com.biz.CustomerApi;
import com.biz.ResponseParser;
import com.facebook.login.DefaultAudience;
import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elroZo.MainMarket;
import com.pack.PackList;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;
import com.valravik.android.Pyze;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.ImageLoader;
import devTools.ProgressHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity implements HttpRequestTask.JsonCallback {
	/**
	 * Created by the setup thread before any path runs; fetchMarketData and scheduleNavigation set
	 * its what code and post this one object to the handler.
	 */
	private Message message = null;
	private String bizId = "";
	/**
	 * Built while the activity is constructed on the main thread, so its messages are handled
	 * there and may touch views.
	 */
	private final SplashScreen.SplashHandler handler = new SplashScreen.SplashHandler(this);
	/**
	 * Static so the static SplashHandler can read it. It starts as the saved user_id and is
	 * replaced by a deep link bizid. 0 fetches market data, 2 opens AdminPreview, and any value
	 * above 2 opens that business.
	 */
	private static int userId;
	private static int packId;
	/**
	 * Set just before message 2 is sent; the handler reads it through getErrorMessage for the
	 * toast.
	 */
	private static String errorMessage;
	private Typeface typeface;
	/**
	 * True only while the progress dialog is being shown; back presses are ignored then.
	 */
	private boolean busy = false;
	private ProgressHelper progressHelper;
	private boolean showProgress;
	/**
	 * Default config, replaced by parsed market data in fetchMarketData and handed to MainMarket.
	 */
	private ThemeConfig marketData = new ThemeConfig();
	int languageId;
	/**
	 * Read from the INFO table; "YES" marks the first launch, and handleFirstRun sets the stored
	 * value to "NO".
	 */
	private String firstRunFlag;
	private DatabaseHelper dbHelper;
	private String langPrefix;

	static String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String clipData;
		super.onCreate(savedInstanceState);
		Pyze.initialize(this);
		progressHelper = new ProgressHelper();
		dbHelper = new DatabaseHelper(this);
		packId = (int)AppUtils.getSetting("pack", 0, this);
		firstRunFlag = dbHelper.querySingleValue("SELECT MYVALUE FROM INFO WHERE MYNAME = 'FIRSTRUN'");
		AppUtils.saveSetting("paptapUrl", String.format("https://%s", getString(R.string.paptap_domain)), this);
		AppUtils.saveSetting("themeUrl", String.format("https://%s/demoapp", getString(R.string.theme_domain)), this);
		AppUtils.saveSetting("storageUrl", String.format("https://%s/demobiz", getString(R.string.theme_domain)), this);
		// the host of the picture and document buckets: FileUploader uploads there, the stored addresses point there
		AppUtils.saveSetting("bucketUrl", String.format("https://%s", getString(R.string.theme_domain)), this);
		// getStorageKey becomes "1" only after getJSON receives code 57 with every key present, so
		// the request repeats on each launch until then.
		if (AppUtils.getSetting("getStorageKey").isEmpty()) {
			AppUtils.requestStorageKey(this);
		}
		// An invitation code copied to the clipboard is remembered for later use
		ClipboardManager clipboard = (ClipboardManager) PaptapApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null) {
			for(int i = 0; i < clip.getItemCount(); ++i) {
				ClipData.Item item = clip.getItemAt(i);
				if (item.getText() != null) {
					try {
						clipData = item.getText().toString();
						// The first item holding the marker wins; substring(11) drops the 11
						// characters of "bbinvitbb::", so "bbinvitbb::AB12" stores "AB12".
						if (clipData.contains("bbinvitbb::")) {
							AppUtils.saveSetting("bbinvitbb", (Object)clipData.substring(11));
							break;
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		setContentView(R.layout.activity_splash_screen);
		applyFullscreenFlag();
		AppUtils.initActivity(this);
		AppUtils.initContext(this);
		loadSplashImage();
		setupLanguage();
		// Registers the Firebase token once; the saved flag keeps later launches from registering
		// it again.
		if (AppUtils.getSetting("updateFireBaseToken").isEmpty()) {
			MyFirebaseInstanceIDService.registerToken(FirebaseInstanceId.getInstance().getToken());
			AppUtils.saveSetting("updateFireBaseToken", "1");
		}
		if (firstRunFlag.equals("YES")) {
			// finish() here makes isFinishing true, so startBackgroundInit skips its thread and
			// the dots thread stops after its current cycle.
			if (!AppUtils.isNetworkAvailable(this.getApplicationContext())) {
				Toast.makeText(this, this.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
				this.finish();
			}
		}

		startLoadingDots();
		startBackgroundInit();
	}

	private void applyFullscreenFlag() {
		try {
			// Defaults to false when the extra is missing; the result is saved as "1" or "0" for
			// the isAppetize checks in startBackgroundInit and handleFirstRun.
			boolean isAppetize = getIntent().getBooleanExtra("isAppetize", false);
			AppUtils.saveSetting("isAppetize", isAppetize ? "1" : "0", this);
			if (!isAppetize) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// On any failure the screen behaves as in the non-Appetize case.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			AppUtils.saveSetting("isAppetize", "0", this);
		}
	}

	private void loadSplashImage() {
		try {
			ImageLoader imgLoader = new ImageLoader(this);
			ImageView imgView = (ImageView)findViewById(R.id.img_splash);
			// Wide screens get the wide drawable; both drawables are requested at 320 by 568.
			if (AppUtils.isWideScreen(this)) {
				imgLoader.loadDrawable(imgView, R.drawable.splash_wide, 320, 568);
			}
			else {
				imgLoader.loadDrawable(imgView, R.drawable.splash, 320, 568);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			// If the font fails to load, typeface stays null and setLoadingText keeps the default
			// font.
			typeface = Typeface.createFromAsset(this.getAssets(), "fonts/avantgargotitctregular.ttf");
		}
		catch (Exception ex) {
			Log.e("error", ex.getMessage());
		}
	}

	private void setupLanguage() {
		languageId = (int)AppUtils.getSetting("user_lang", 0, this);
		// On first run a saved user_lang wins. Otherwise the device language code, such as "fr",
		// is looked up, and 1 is used when no row matches. The id is written as the default
		// language so later runs read it from tbl_settings.
		if (firstRunFlag.equals("YES")) {
			if (languageId == 0) {
				String langCode = Locale.getDefault().getLanguage().toLowerCase();
				int fetchedId = dbHelper.queryInt(String.format("select LNG_ID from tbl_languges where LNG_CODE='%s'", langCode));
				if (fetchedId == 0) {
					languageId = 1;
				}
				else {
					languageId = fetchedId;
				}
			}
			dbHelper.executeSql(String.format("update tbl_settings set USR_DEFAULT_LNG='%s'", languageId));
			Cursor c = dbHelper.rawQuery(String.format("select LNG_PREFIX,LNG_DIRECT from tbl_languges where LNG_ID='%s'", languageId));
			langPrefix = c.getString(c.getColumnIndex("LNG_PREFIX"));
			// Only the first run detects country and state.
			detectLocation();
		}
		else {
			languageId = dbHelper.queryInt("select USR_DEFAULT_LNG from tbl_settings");
			Cursor c = dbHelper.rawQuery(String.format("select LNG_PREFIX,LNG_DIRECT from tbl_languges where LNG_ID='%s'", languageId));
			langPrefix = c.getString(c.getColumnIndex("LNG_PREFIX"));
		}
		// The prefix is kept as setting lang; on first run handleFirstRun also sends it through
		// ApiClient.updateLanguage.
		AppUtils.saveSetting("lang", langPrefix, this);
	}

	private void startLoadingDots() {
		// The label's own trailing dots are removed so the thread can add one, two or three
		// itself.
		final String loadingLabel = this.getResources().getString(R.string.menu_label_26).replace("...", "");
		// When set, the color string goes through Color.parseColor, so it needs a form such as
		// "#FFFFFF".
		String textColor = (String)AppUtils.getSetting("loading_color", null, this);
		if (textColor != null) {
			TextView l = (TextView)findViewById(R.id.loading_text);
			l.setTextColor(Color.parseColor(textColor));
		}
		// Cycles the label through one, two and three dots until the screen finishes or the thread is interrupted
		Thread t = new Thread() {
			public void run() {
				cycle:
				while(!isFinishing()) {
					// Each step sleeps 50 ms but adds 100 to timeCount, so the count of 6000 takes
					// 60 steps, about 3 s. That gives about 1 s each with one, two and three dots.
					// Reaching 6000 jumps back to recheck isFinishing and start again.
					int timeCount = 0;
					int value = 6000;
					while(timeCount < value) {
						try {
							sleep(50L);
							if (timeCount < 2000) {
								setLoadingText(String.format("%s.", loadingLabel));
							}
							else if (timeCount >= 2000 && timeCount < 4000) {
								setLoadingText(String.format("%s..", loadingLabel));
							}
							else if (timeCount >= 4000) {
								setLoadingText(String.format("%s...", loadingLabel));
							}
						}
						catch (InterruptedException ex) {
							ex.printStackTrace();
							return;
						}
						timeCount += 100;
						if (timeCount == value) {
							continue cycle;
						}
					}
					return;
				}
			}
		};
		t.start();
	}

	private void startBackgroundInit() {
		// Skipped when onCreate has already finished for lack of network.
		if (!isFinishing()) {
			showProgress = progressHelper.shouldShow(this);
			Thread initThread = new Thread(new Runnable() {
				public void run() {
					// Created first because the navigation paths below set its code and post it.
					message = new Message();
					Preloader.Tasks.run(SplashScreen.this);
					busy = false;
					Intent linkage = getIntent();
					String action = linkage.getAction();
					userId = Integer.parseInt(AppUtils.getSetting("user_id", 0, SplashScreen.this).toString());
					// A VIEW intent carries a bizid query parameter that replaces userId. A link
					// with ?bizid=1234 makes userId 1234 and later opens ShortCut with biz_id
					// "1234". If the value doesn't parse as a number, the saved user_id stays.
					if ("android.intent.action.VIEW".equals(action)) {
						Uri data = linkage.getData();
						bizId = data.getQueryParameter("bizid");

						try {
							userId = Integer.parseInt(bizId);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					// Shows the progress dialog only when shouldShow allowed it.
					runProgress();
					// Customers are registered on first run only for a business id above 2 outside
					// Appetize mode.
					if (firstRunFlag.equals("YES") && SplashScreen.userId > 2
							&& !AppUtils.getSetting("isAppetize", SplashScreen.this).equals("1")) {
						CustomerApi.registerCustomer(String.valueOf(SplashScreen.userId));
					}
					BizLoader.loadBizData(SplashScreen.userId);
					DealsAdapter.dataLoaded = true;
					// First run goes through handleFirstRun. Later runs check the business status
					// when a business id is set, or else load the market data.
					if (firstRunFlag.equals("YES")) {
						handleFirstRun();
					}
					else {
						if (SplashScreen.userId != 0) {
							scheduleNavigation();
						}
						else {
							fetchMarketData();
						}
					}
				}
			});
			initThread.start();
		}
	}

	private void runProgress() {
		try {
			if (showProgress) {
				busy = true;
				// busy blocks back presses only while show runs; an exception clears it too.
				progressHelper.show(this);
				busy = false;
			}
		}
		catch (Exception e) {
			busy = false;
			if (e.getMessage() != null) {
				Log.e("ProgressDialog", e.getMessage());
			}
		}
	}

	private void fetchMarketData() {
		// queryApi returns the response text directly, and null is treated as a failed call.
		HttpRequestTask reqTask = new HttpRequestTask(this);
		if (AppUtils.isNetworkAvailable(this)) {
			String json = reqTask.queryApi("app_market", "getMarketData");
			if (json != null) {
				try {
					JSONObject mainObject = new JSONObject(json);
					this.marketData = ResponseParser.parseAppManager(mainObject);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					// A parse failure posts message 2 right away; message 0 is still queued below.
					errorMessage = SplashScreen.this.getResources().getString(R.string.comunication_error);
					handler.sendEmptyMessage(2);
				}
			}
			else {
				errorMessage = SplashScreen.this.getResources().getString(R.string.comunication_error);
				handler.sendEmptyMessage(2);
			}
		}
		else {
			// Without network the market opens with an empty default config.
			this.marketData = new ThemeConfig();
		}
		// Message 0 is sent 2 s later in every branch. With userId 0 or 1 and no pack id, the
		// handler opens MainMarket with marketData.
		message.what = 0;
		handler.sendMessageDelayed(message, 2000L);
	}

	private void handleFirstRun() {
		// The sender id comes from setting project_number; GCM registration happens only when no
		// registration id is stored.
		String senderId = (String)AppUtils.getSetting("project_number", null, this);
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			String registrationId = GCMRegistrar.getRegistrationId(this);
			if (registrationId.equals("")) {
				GCMRegistrar.register(this, senderId);
			}
			else {
				Log.v("Registration", "Already registered");
			}
		}
		catch (Exception ex) {
			Log.e("firstRun", ex.getMessage());
		}
		try {
			// Clears the first-run marker before routing, so later launches take the non-first-run
			// path.
			dbHelper.executeSql("update INFO set MYVALUE='NO' WHERE MYNAME = 'FIRSTRUN'");
			// Business ids above 2 outside Appetize mode also set setting firstRun to "1". userId
			// 0 fetches market data. Anything else, meaning 1, 2 or an id above 2 in Appetize
			// mode, goes to the status check.
			if (userId > 2 && !AppUtils.getSetting("isAppetize", this).equals("1")) {
				AppUtils.saveSetting("firstRun", "1");
				scheduleNavigation();
			}
			else if (userId == 0) {
				fetchMarketData();
			}
			else {
				scheduleNavigation();
			}
			if (!AppUtils.getSetting("isAppetize", this).equals("1")) {
				ApiClient.updateLanguage(langPrefix, this);
			}
		}
		catch (Exception ex) {
			errorMessage = SplashScreen.this.getResources().getString(R.string.comunication_error);
			handler.sendEmptyMessage(2);
		}
	}

	private void detectLocation() {
		try {
			String stateId = "0";
			HashMap<String, String> res = new HashMap();
			// The device locale country is used first, with "IW" mapped to "IL".
			String countryCode = Locale.getDefault().getCountry().toUpperCase();
			if (countryCode.toUpperCase().equals("IW")) {
				countryCode = "IL";
			}
			// The location service is called only when the locale has no country and a network is
			// present, so res stays empty otherwise.
			if (AppUtils.isNetworkAvailable(this) && countryCode.isEmpty()) {
				res = ApiClient.getLocationInfo();
			}
			if (countryCode.isEmpty()) {
				// A success response supplies countryCode; with no response or a failed one the
				// country falls back to "US".
				if (res.size() > 0 && res.get("status").equals("success")) {
					countryCode = res.get("countryCode");
				}
				else {
					countryCode = "US";
				}
			}
			String countrySql = String.format("select country_id from Country where country_prefix = '%s'", escapeSql(countryCode));
			String countryId = dbHelper.querySingleValue(countrySql);
			// A state is looked up only when the country id is "1" and res holds a success
			// response, which requires the locale to have had no country. An unknown region
			// becomes state "1". Otherwise the state stays "0": a locale of en_GB gives "GB", no
			// service call and state "0".
			if (countryId.equals("1") && res.size() > 0 && res.get("status").equals("success")) {
				String stateCode = res.get("region");
				String stateSql = String.format("select state_id from state where state_prefix = '%s'", escapeSql(stateCode));
				stateId = dbHelper.querySingleValue(stateSql);
				if (stateId.equals("")) {
					stateId = "1";
				}
			}
			// Stores the placeholder nick name "_customer_" with the country and state ids, then
			// mirrors both ids into settings.
			String updateSql = String.format("update tbl_settings set USR_NICK_NAME='%s',USR_COUNTRY_ID='%s',USR_STATE_ID='%s'", "_customer_", countryId, stateId);
			dbHelper.executeSql(updateSql);
			AppUtils.saveSetting("country", countryId, this);
			AppUtils.saveSetting("state", stateId, this);
		}
		catch (Exception ex) {
			// Failures are only printed, and language setup continues.
			ex.printStackTrace();
		}
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// A value such as O'Brien becomes O''Brien; null passes through, and String.format then
		// prints it as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	private void scheduleNavigation() {
		try {
			// Status "0" posts message 3, which shows the unavailable image and leaves this screen
			// open; any other status posts 0, both after 2 s. Failures, including a null status,
			// post message 2 at once.
			if (ApiClient.getBizStatus(userId, this).equals("0")) {
				message.what = 3;
				handler.sendMessageDelayed(message, 2000L);
			}
			else {
				message.what = 0;
				handler.sendMessageDelayed(message, 2000L);
			}
		}
		catch (Exception ex) {
			errorMessage = SplashScreen.this.getResources().getString(R.string.comunication_error);
			handler.sendEmptyMessage(2);
		}
	}

	private void setLoadingText(final CharSequence s) {
		// The dots thread calls this, so the view update is moved to the main thread.
		runOnUiThread(new Runnable() {
			public void run() {
				TextView view = (TextView)findViewById(R.id.loading_text);
				view.setText(s);
				if (typeface != null) {
					 view.setTypeface(SplashScreen.this.typeface);
				}
			}
		});
	}

	@Override
	public void getJSON(int code, String json) {
		// Only response code 57 is handled: it stores the API and Google keys, then sets
		// getStorageKey to "1". A missing key throws before that flag is set, so the key is
		// requested again on the next launch.
		if (code == 57) {
			try {
				JSONObject obj = new JSONObject(json);
				AppUtils.saveSetting("apiKey", (Object)obj.getString("apiKey"));
				AppUtils.saveSetting("googleClientId", (Object)obj.getString("googleClientId"));
				AppUtils.saveSetting("googleClientSecret", (Object)obj.getString("googleClientSecret"));
				AppUtils.saveSetting("googleCode", (Object)obj.getString("googleCode"));
				AppUtils.saveSetting("googleAccessToken", (Object)obj.getString("googleAccessToken"));
				AppUtils.saveSetting("googleRefreshToken", (Object)obj.getString("googleRefreshToken"));
				AppUtils.saveSetting("getStorageKey", (Object)"1");
			}
			catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while busy.
		if (!busy) {
			super.onBackPressed();
		}
	}

	private static class SplashHandler extends Handler {
		/**
		 * The weak reference lets a closed activity be collected; messages arriving after that are
		 * dropped.
		 */
		private final WeakReference<SplashScreen> screenRef;

		public SplashHandler(SplashScreen activity) {
			this.screenRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message message) {
			SplashScreen activity = screenRef.get();
			if (activity != null) {
				// Each message ends the wait, so the loading dialog closes.
				activity.progressHelper.dismiss();
				switch (message.what) {
					case 0:
						// A saved pack id takes priority over every business id and opens PackList
						// for that pack.
						if (SplashScreen.packId != 0) {
							Intent intent = new Intent(activity, PackList.class);
							Bundle b = new Bundle();
							b.putString("layout", "applist");
								b.putString("packid", String.valueOf(SplashScreen.packId));
							intent.putExtras(b);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.setAction(Intent.ACTION_MAIN);
							activity.startActivity(intent);
							activity.finish();
						}
						else if (SplashScreen.userId > 2) {
							Bundle b = new Bundle();
							b.putString("biz_id", String.valueOf(SplashScreen.userId));
							b.putString("fromsplash", "1");
							Intent intent = new Intent(activity, ShortCut.class);
							intent.putExtras(b);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							activity.startActivity(intent);
							activity.overridePendingTransition(0, 0);
							activity.finish();
						}
						else {
							// Ids of 2 or less set up Facebook login with the email permission
							// before opening the next screen.
							Permission[] permissions = new Permission[] { Permission.EMAIL };
							SimpleFacebookConfiguration configuration = (new SimpleFacebookConfiguration.Builder())
									.setAppId(activity.getResources().getString(R.string.app_id))
									.setNamespace("demoapphome")
									.setPermissions(permissions)
									.setAskForAllPermissionsAtOnce(true)
									.setDefaultAudience(DefaultAudience.FRIENDS)
									.build();
							SimpleFacebook.setConfiguration(configuration);
							Intent intent;
							// Id 2 opens AdminPreview; any other id opens MainMarket with the
							// market data.
							if (SplashScreen.userId == 2) {
								intent = new Intent(activity, AdminPreview.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activity.startActivity(intent);
								activity.overridePendingTransition(0, 0);
								activity.finish();
							}
							else {
								intent = new Intent(activity, MainMarket.class);
								Bundle b = new Bundle();
								b.putSerializable("market_data", activity.marketData);
								intent.putExtras(b);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.setAction(Intent.ACTION_MAIN);
								activity.startActivity(intent);
								activity.finish();
							}
						}
						break;
					case 2:
						// Shows the stored error in the custom toast layout and closes the splash.
						AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id), SplashScreen.getErrorMessage(), "error");
						activity.finish();
						break;
					case 3:
						// Replaces the splash image with the unavailable picture and hides the
						// dots label; the activity stays open.
						ImageView _img = (ImageView)activity.findViewById(R.id.img_splash);
						Picasso.with(activity).load("https://storage.googleapis.com/demoapp/system/sorry.png").into(_img);
						activity.findViewById(R.id.loading_text).setVisibility(View.GONE);
				}
				super.handleMessage(message);
			}
		}
	}
}
