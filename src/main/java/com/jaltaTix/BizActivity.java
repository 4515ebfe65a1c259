package com.jaltaTix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.agimind.widget.SlideHolder;
import com.app.model.AppState;
import com.app.model.CardItem;
import com.app.model.ContentBlock;
import com.app.model.Module;
import com.biz.BizLoader;
import com.biz.CustomerApi;
import com.biz.PushNotifications;
import com.biz.LoyaltyRepository;
import com.biz.OrderApi;
import com.global.MenuActionHandler;
import com.global.MyFirebaseInstanceIDService;
import com.global.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lormeDex.AdminPreview;
import com.paptap.pt390037.R;

import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The business app's frame, shared by Layout1..4, PopUp and ActionPopUp: it reads the business
 * and module from the launch extras, loads the business, opens each module's screen by its view
 * type through MenuActionHandler.createFragment into mainLayout, keeps the back stack, and shows
 * progress, pop-ups and the cart badge for the fragments.
 */
public class BizActivity extends AppCompatActivity implements HttpRequestTask.JsonCallback, View.OnClickListener,
		MyFirebaseMessagingService.BadgeListener {

	public String bizId = "";
	public String viewType = "";
	public String layoutType = "1";
	public String errorMessage = "";
	public String fromPush = "0";
	public String pushType = "";
	public Bundle arguments;
	public ProgressDialog progressDialog;
	public ArrayList<String> navigationStack = new ArrayList<String>();
	public boolean isPopupVisible = false;
	public boolean isRegisterFlow = false;
	public boolean isWelcomeDismissed = false;
	public boolean shouldRefresh = false;
	public boolean isActive = false;
	public int selectedMenuIndex = 0;
	public int previousMenuIndex = 0;
	public String previousModId = "";
	public int retryCount = 0;
	public int pageIndex = 0;
	public int hasCoupons = 0;
	public int addDocumentMode = 0;
	public int scrollingViewOffset = 0;
	public ImageView pendingImageView;
	public Uri pendingUri;
	public TextView subtitleView;
	public ViewGroup mainContainer;
	public SlideHolder slideHolder;
	public DatabaseHelper dbHelper;
	public ImageLoader imageLoader;
	public HashMap<String, String> requestParams;
	// The open business's state: its settings, the customer's membership, benefits and loyalty cards.
	public AppState session;
	private View offlineView;
	private RelativeLayout popupLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new DatabaseHelper(this);
		imageLoader = new ImageLoader(this);
		// isActive stays true from here until onDestroy.
		isActive = true;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mainContainer = (ViewGroup) findViewById(R.id.container_main);
		slideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		// the cart badge opens the cart
		View cart = findViewById(R.id.cartBadge);
		if (cart != null) cart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(BizActivity.this, ActionPopUp.class);
				i.putExtra("Label", getResources().getString(R.string.menu_label_240));
				i.putExtra("Layout", "purchase");
				// 626 is the request code that the purchase result brings back, through
				// onActivityResult, to the screen shown.
				startActivityForResult(i, 626);
			}
		});
		View back = findViewById(R.id.imgButtonBack);
		if (back != null) back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// true: back on the first screen closes the activity.
				navigateBack(true);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before super.onDestroy, so it does not outlive the
		// window.
		isActive = false;
		dismissProgress();
		super.onDestroy();
	}

	/**
	 * Sends this device's push token to the server once the app has one.
	 */
	protected void registerPushService() {
		// getToken returns null until the instance id is ready, and nothing is sent then.
		String token = FirebaseInstanceId.getInstance().getToken();
		if (token != null) MyFirebaseInstanceIDService.registerToken(token);
	}

	/**
	 * Reads the business and the first screen from the launch extras; template is the layout
	 * number of the calling LayoutN.
	 */
	protected void readIntentExtras(String template) {
		layoutType = template;
		// The launch intent must carry extras with "biz_id"; everything below reads them.
		arguments = getIntent().getExtras();
		bizId = arguments.getString("biz_id");
		session = new AppState(bizId, this);
		session.load(bizId, this);
		// The customer counts as registered and logged in exactly when a phone is stored for this
		// business.
		AppState.Session.setRegistered(CustomerApi.hasPhone(bizId));
		AppState.Session.setLoggedIn(AppState.Session.isRegistered());
		// A missing ms_view_type or push_type becomes "", so later string checks never see null.
		viewType = arguments.getString("ms_view_type") == null ? "" : arguments.getString("ms_view_type");
		fromPush = arguments.getString("frompush");
		pushType = arguments.getString("push_type") == null ? "" : arguments.getString("push_type");
		// Only the string "1" starts the register flow.
		isRegisterFlow = "1".equals(arguments.getString("register"));
	}

	protected void loadAppDataInBackground(final int bizId) {
		// BizLoader runs off the main thread; nothing here waits for it or sees its result.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BizLoader.loadBizData(bizId);
			}
		}).start();
	}

	/**
	 * Runs on a worker thread. Returns 1 when this layout can show the business, 2 when the
	 * business uses another layout (arguments then hold the extras for it), 0 on failure with
	 * errorMessage set.
	 */
	protected int loadItemsFromServer() {
		// With no network the layout goes on with what is stored on the device, so offline counts
		// as success (1), not failure.
		if (!AppUtils.isNetworkAvailable(this)) return 1;
		try {
			ArrayList<HashMap<String, Object>> bizInfo = ApiClient.getBizInfo(bizId, this);
			// Only the first row is used. An empty reply throws, and so ends as 0 with
			// errorMessage set.
			storeBusiness(bizInfo.get(0));
			readContactDetails(bizInfo.get(0));
			String bizLayout = (String) bizInfo.get(0).get("biz_layout");
			// A different layout hands the business over. For example, Layout1 given biz_layout
			// "3" returns 2, and openLayoutActivity then starts Layout3. A null biz_layout keeps
			// this layout.
			if (bizLayout != null && !bizLayout.equals(layoutType)) {
				arguments.putString("biz_layout", bizLayout);
				return 2;
			}
			// Modules load only when this layout stays.
			loadModules();
			return 1;
		} catch (Exception e) {
			errorMessage = getResources().getString(R.string.comunication_error);
			return 0;
		}
	}

	/**
	 * Keeps the business on the device (tbl_favorites): the start opens it from there when offline and
	 * the market lists it among the favourites.
	 */
	private void storeBusiness(HashMap<String, Object> info) {
		// This order must match the insert's column list, because the values are bound by
		// position. A key missing from info binds null.
		String[] columns = {"biz_id", "biz_icon", "biz_category_id", "biz_first_id", "biz_layout", "biz_mainmenu_view_type", "biz_num_mod", "biz_short_name"};
		Object[] values = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			values[i] = info.get(columns[i]);
		}
		// "insert or replace" overwrites a row that clashes on a unique or primary key instead of
		// failing.
		new DatabaseHelper(this).getWritableDatabase().execSQL("insert or replace into tbl_favorites (biz_id, biz_icon, biz_category_id, biz_first_id, "
				+ "biz_layout, biz_mainmenu_view_type, biz_num_mod, biz_short_name) values (?, ?, ?, ?, ?, ?, ?, ?)", values);
	}

	/**
	 * The business's name and how to reach it (phone, SMS, e-mail, address) for the call, text, mail and map actions,
	 * and its logo and icon for the screens that show them.
	 */
	private void readContactDetails(HashMap<String, Object> info) {
		AppState.Session.appSettings.setBizName((String) info.get("biz_short_name"));
		AppState.Session.appSettings.setLogoName((String) info.get("biz_logo"));
		AppState.Session.appSettings.setIconName((String) info.get("biz_icon"));
		AppState.Session.appSettings.setPhone((String) info.get("biz_office_tele"));
		// The SMS number is the same office phone as the call number.
		AppState.Session.appSettings.setSmsNumber((String) info.get("biz_office_tele"));
		AppState.Session.appSettings.setEmail((String) info.get("biz_email"));
		ArrayList<String> address = new ArrayList<String>();
		// Empty or missing parts are skipped, so commas never double. For example, street "Main
		// St" with no town and country "US" gives "Main St, US".
		for (String part : new String[] { "biz_addr_street", "biz_addr_town", "biz_addr_state", "biz_addr_zip", "biz_addr_country" })
			if (!AppUtils.isNullOrEmpty((String) info.get(part))) address.add((String) info.get(part));
		AppState.Session.setAddress(String.join(", ", address));
	}

	/**
	 * The business's modules (the rows of module 0) become the session's modules, in their order, and its menu's entries.
	 */
	private void loadModules() throws Exception {
		// Module "0", level "1", parent "0" is the business's top list. The menu below is built
		// from the modules set here, so these two lines must stay in this order.
		AppState.Session.modules = Module.fromRows(ApiClient.fetchItems(bizId, "0", "1", "0", "", "", this));
		AppState.Session.menuItems = CardItem.fromModules(AppState.Session.modules);
	}

	/**
	 * Runs on the loader thread when a push opened the app: reports the push as opened and makes
	 * the screen it names (fragment_to_open, mod_id, level, external_id) the first screen.
	 */
	protected void fetchPushData() {
		// The push is reported as opened whether or not it names a screen.
		PushNotifications.markPushOpened(arguments.getString("push_id"));
		if (!AppUtils.isNullOrEmpty(arguments.getString("fragment_to_open"))) {
			// Without fragment_to_open, the screen from the launch extras stays the first one.
			viewType = arguments.getString("fragment_to_open");
			// The push's keys are copied under the names that showScreen and the screens read:
			// ms_view_type, modID, ms_level_no and md_parent.
			arguments.putString("ms_view_type", viewType);
			arguments.putString("modID", arguments.getString("mod_id"));
			arguments.putString("ms_level_no", arguments.getString("level"));
			arguments.putString("md_parent", arguments.getString("external_id"));
		}
	}

	/**
	 * The replies of the host's own requests: the progress is closed, and a failed request
	 * (request id 0) shows the communication error.
	 */
	@Override
	public void getJSON(int requestId, String json) {
		// Every reply closes the progress, whatever its request id.
		dismissProgress();
		if (requestId == 0)
			AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
	}

	protected void openLayoutActivity(Bundle extras) {
		try {
			// The class is found by name, so biz_layout "2" opens com.jaltaTix.Layout2. Renaming
			// the LayoutN classes breaks this lookup.
			Intent intent = new Intent(this, Class.forName(String.format("com.jaltaTix.Layout%s", extras.getString("biz_layout"))));
			intent.putExtras(extras);
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		finish();
	}

	/**
	 * Opens the first screen, the one the launch extras (or the push) name. A market deal (action
	 * "open_coupon" or "open_loyalty") makes its coupon or card the first screen, as a push names
	 * its screen: the deal's view, module and id.
	 */
	protected void showLoadingOrWelcome() {
		// This is a copy, so the deal's keys never reach arguments, which other screens copy
		// later.
		Bundle first = new Bundle(arguments);
		if (!AppUtils.isNullOrEmpty(arguments.getString("action"))) {
			first.putString("ms_view_type", arguments.getString("action_deal_view"));
			first.putString("modID", arguments.getString("action_mod_id"));
			first.putString("md_parent", arguments.getString("action_id"));
			// The deal's screen is marked as opened from a push, like a screen that a push names.
			first.putString("frompush", "1");
		}
		// The first screen is not put on the back stack, so back from it closes the app.
		showScreen(first, false, 0, 0, false);
	}

	protected void replaceFragment(Fragment fragment, int containerId) {
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
	}

	/**
	 * In the admin's app (user 2) the header's settings button is shown and leads back to the
	 * admin app.
	 */
	protected void showAdminControls() {
		View settings = findViewById(R.id.imgButtonSettings);
		// The button shows only when the layout has it and PushNotifications.isSpecialUser()
		// holds.
		if (settings == null || !PushNotifications.isSpecialUser()) return;
		settings.setVisibility(View.VISIBLE);
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BizActivity.this, AdminPreview.class));
				// The business app closes as the admin app opens.
				finish();
			}
		});
	}

	protected void showCredentialsIfNeeded() {
		if (isRegisterFlow) showCredentialsScreen(true, false, false);
	}

	/**
	 * Shows the credentials screen over the current one (sign-up when register, else sign-in by
	 * phone); the screen shown gets result 83 once the phone is verified.
	 */
	public void showCredentialsScreen(boolean register, boolean addToBackStack, boolean fromWelcome) {
		new CredentialsDialog(this, register).show();
	}

	public void openScreen(Bundle args) {
		showScreen(args, true, 0, 0, false);
	}

	public void openScreenWithAnimation(Bundle args, int enterAnim, int exitAnim) {
		// showScreen takes the exit animation before the enter one, hence the swapped order here.
		showScreen(args, true, exitAnim, enterAnim, true);
	}

	public void openScreenWithBackStack(Bundle args, boolean addToBackStack) {
		showScreen(args, addToBackStack, 0, 0, false);
	}

	/**
	 * Opens the screen unless it is the one already shown (same view type, module, level and
	 * parent).
	 */
	public void openScreenIfChanged(Bundle args, boolean addToBackStack, boolean animated) {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.mainLayout);
		if (current != null && current.getArguments() != null) {
			Bundle shown = current.getArguments();
			// String.valueOf turns null into "null", so a key missing on both sides counts as
			// equal and a missing key never throws.
			if (String.valueOf(args.getString("ms_view_type")).equals(String.valueOf(shown.getString("ms_view_type")))
					&& String.valueOf(args.getString("modID")).equals(String.valueOf(shown.getString("modID")))
					&& String.valueOf(args.getString("ms_level_no")).equals(String.valueOf(shown.getString("ms_level_no")))
					&& String.valueOf(args.getString("md_parent")).equals(String.valueOf(shown.getString("md_parent"))))
				return;
		}
		showScreen(args, addToBackStack, 0, 0, animated);
	}

	/**
	 * Makes the screen of args' view type and puts it into mainLayout. An unknown view type opens
	 * nothing. animated slides the new screen in when no animations are given.
	 */
	public void showScreen(Bundle args, boolean addToBackStack, int exitAnim, int enterAnim, boolean animated) {
		Fragment fragment;
		try {
			fragment = MenuActionHandler.createFragment(args.getString("ms_view_type"));
		} catch (ClassNotFoundException e) {
			return;
		}
		fragment.setArguments(args);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Given animations win over animated; animated alone slides the screen in from the left.
		if (enterAnim != 0 || exitAnim != 0)
			transaction.setCustomAnimations(enterAnim, exitAnim);
		else if (animated)
			transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
		transaction.replace(R.id.mainLayout, fragment, args.getString("ms_view_type"));
		// When mainLayout is still empty, the screen is not stacked even if asked, so back from
		// the first screen never leaves an empty container. Entries are named by module id.
		if (addToBackStack && fragmentManager.findFragmentById(R.id.mainLayout) != null)
			transaction.addToBackStack(args.getString("modID"));
		// commitAllowingStateLoss lets a screen open after onSaveInstanceState, for example from a
		// late reply, without an IllegalStateException. Such a transaction can be lost if the
		// activity is later restored.
		transaction.commitAllowingStateLoss();
		// The current module is set when the transaction is committed, before it has run.
		AppState.Session.setCurrentModuleId(args.getString("modID"));
	}

	/**
	 * Goes back one screen; on the first screen closeAtRoot closes the app.
	 */
	public void navigateBack(boolean closeAtRoot) {
		dismissProgress();
		// An open pop-up takes the back press: it closes, and no screen is popped.
		if (isPopupVisible) {
			hidePopup();
			return;
		}
		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();
		else if (closeAtRoot)
			finish();
	}

	public void showProgress(String message) {
		// Only one dialog shows at a time, so a call while one is showing keeps it and its
		// message. It is indeterminate and cannot be cancelled by the user.
		if (progressDialog == null || !progressDialog.isShowing())
			progressDialog = ProgressDialog.show(this, "", message, true, false);
	}

	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Shows the bottom pop-up (admin_popup, with its popupData container that the caller fills)
	 * titled with label.
	 */
	public void showPopup(String label) {
		// The pop-up is inflated once and kept in mainContainer; later calls reuse it and clear
		// the old content.
		if (popupLayout == null) {
			popupLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.admin_popup, mainContainer, false);
			mainContainer.addView(popupLayout);
			popupLayout.findViewById(R.id.btnClosePopUp).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hidePopup();
				}
			});
		}
		((LinearLayout) popupLayout.findViewById(R.id.popupData)).removeAllViews();
		((TextView) popupLayout.findViewById(R.id.popupLabel)).setText(label);
		popupLayout.setVisibility(View.VISIBLE);
		popupLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_up));
		isPopupVisible = true;
	}

	public void hidePopup() {
		if (popupLayout != null) {
			popupLayout.setVisibility(View.GONE);
			((LinearLayout) popupLayout.findViewById(R.id.popupData)).removeAllViews();
		}
		isPopupVisible = false;
	}

	/**
	 * Shows the cart's word and the number of items in the given cart table on the header's cart badge.
	 */
	public void updateCartBadge(String table) {
		TextView badge = (TextView) findViewById(R.id.cartBadge);
		if (badge == null) return;
		// The badge shows the number of rows in the cart table. For example, 3 rows show the cart
		// word followed by 3, and at 0 the badge hides.
		int count = OrderApi.loadCartItems(bizId, table).size();
		badge.setText(String.format("%s %s", getString(R.string.menu_label_240), count));
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Flies the tapped view to the cart badge (it is put back in place after), then counts the cart
	 * again.
	 */
	public void animateAddToCart(View view, String table) {
		View badge = findViewById(R.id.cartBadge);
		if (badge != null && view != null) {
			int[] from = new int[2];
			int[] to = new int[2];
			view.getLocationInWindow(from);
			badge.getLocationInWindow(to);
			// to minus from moves the view's top-left corner onto the badge's in window
			// coordinates. For example, a view at (100, 800) and the badge at (600, 50) translate
			// by (500, -750) while shrinking to a tenth.
			view.animate().translationX(to[0] - from[0]).translationY(to[1] - from[1]).scaleX(0.1f).scaleY(0.1f).setDuration(400)
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							// The view is reset at the end, so after the 400 ms flight it is back
							// in its place at full size.
							view.setTranslationX(0);
							view.setTranslationY(0);
							view.setScaleX(1);
							view.setScaleY(1);
						}
					});
		}
		// The badge is recounted at once, not after the animation.
		updateCartBadge(table);
	}

	/**
	 * Shows the total of the unread badges on the header's notification badge.
	 */
	public void refreshBadges() {
		TextView badge = (TextView) findViewById(R.id.notification_text);
		if (badge == null) return;
		int total = LoyaltyRepository.getTotalBadgeCount();
		badge.setText(String.valueOf(total));
		// INVISIBLE keeps the badge's space in the header, unlike GONE on the cart badge.
		badge.setVisibility(total > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	public void setChatLabel(TextView label) {
		String chat = AppState.Session.badgeCounts == null ? null : AppState.Session.badgeCounts.get("chat");
		// A missing count and "0" both hide the label.
		if (chat != null && !chat.equals("0")) {
			label.setText(chat);
			label.setVisibility(View.VISIBLE);
		} else {
			label.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Covers the screen with the offline message (its reload button starts the business again), or
	 * removes it.
	 */
	public void showErrorState(boolean show) {
		// There is at most one offline view, so showing it twice does not stack a second one.
		if (show && offlineView == null) {
			offlineView = getLayoutInflater().inflate(R.layout.offline, mainContainer, false);
			((TextView) offlineView.findViewById(R.id.offline_message)).setText(getResources().getString(R.string.no_internet));
			TextView reload = (TextView) offlineView.findViewById(R.id.offline_reload);
			reload.setText(getResources().getString(R.string.menu_label_129));
			reload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// recreate restarts this activity with the same intent, so the business loads
					// again.
					recreate();
				}
			});
			mainContainer.addView(offlineView);
		} else if (!show && offlineView != null) {
			mainContainer.removeView(offlineView);
			offlineView = null;
		}
	}

	/**
	 * The welcome screen's buttons: sign up, sign in (already a member), or go on without signing
	 * up to the business's main screen.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok_register) {
			showCredentialsScreen(true, true, true);
		} else if (v.getId() == R.id.welcomeAlreadyMember) {
			showCredentialsScreen(false, true, true);
		} else if (v.getId() == R.id.welcomeNoText2) {
			isWelcomeDismissed = true;
			// The main screen opens from a copy of the launch extras as the root screen, not on
			// the back stack.
			Bundle args = new Bundle(arguments);
			args.putString("ms_view_type", AppState.Session.getMainViewType());
			showScreen(args, false, 0, 0, false);
		}
	}

	/**
	 * A push changed a badge while no screen listens for it: the header's badges are counted again.
	 */
	@Override
	public void onBadgeChanged(int pushType, String body) {
		// This may be called off the main thread, so the views are changed only through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshBadges();
			}
		});
	}

	/**
	 * The chat bar's send button: the chat shown sends what was typed.
	 */
	public void btn_send_chat(View view) {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.mainLayout);
		// The tap is ignored unless the screen shown is a chat.
		if (current instanceof ChatFragment)
			((ChatFragment) current).btn_send_chat();
	}

	/**
	 * Results of activities started from a screen go to the screen shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.mainLayout);
		// Only the request code and the data are passed on; resultCode is not.
		if (current instanceof BaseFragment)
			((BaseFragment) current).onCustomResult(requestCode, data);
	}

	public ViewGroup getContainerMain() {
		return mainContainer;
	}

	/**
	 * Asks the user to sign up first; OK opens the registration screen.
	 */
	public void showSignupRequiredDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.biz_signup_required)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> showCredentialsScreen(true, true, false))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Opens the business's privacy policy in the web page screen.
	 */
	public void openPrivacyPolicy(View view) {
		Bundle args = new Bundle();
		args.putString("biz_id", bizId);
		args.putString("modID", "0");
		args.putString("biz_mod_mod_name", getResources().getString(R.string.privacy_policy));
		args.putString("ms_view_type", "WebBrowser");
		args.putString("fromMenu", "0");
		args.putString("url", AppUtils.getSetting("bizPrivacyUrl"));
		args.putBoolean("privacyPolicy", true);
		showScreen(args, true, 0, 0, false);
	}

	/**
	 * The business's coupons stored on this device (tbl_coupons), of the given type or all for "".
	 */
	public ArrayList<ContentBlock> getCoupons(String bizId, String type) {
		ArrayList<ContentBlock> coupons = new ArrayList<ContentBlock>();
		// "? = ''" makes an empty type match every coupon. The type is bound twice because each
		// "?" takes one argument.
		Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM tbl_coupons WHERE cou_biz_id = ? AND (? = '' OR cou_type = ?)",
				new String[] { bizId, type, type });
		while (c.moveToNext()) {
			ContentBlock coupon = new ContentBlock();
			// The cou_ columns go into ContentBlock setters whose names do not match them (cou_id
			// into setPadding, cou_header into setPlaceholder, and so on). Code that reads these
			// coupons must use the same pairing.
			coupon.setPadding(c.getString(c.getColumnIndex("cou_id")));
			coupon.setLabel(c.getString(c.getColumnIndex("cou_biz_id")));
			coupon.setDefaultValue(c.getString(c.getColumnIndex("cou_type")));
			coupon.setHint(c.getString(c.getColumnIndex("cou_laimed")));
			coupon.setPlaceholder(c.getString(c.getColumnIndex("cou_header")));
			coupon.setRowId(c.getString(c.getColumnIndex("cou_image")));
			coupon.setSubtitle(c.getString(c.getColumnIndex("cou_description")));
			coupon.setIcon(c.getString(c.getColumnIndex("cou_timeLeft")));
			coupon.setColor(c.getString(c.getColumnIndex("cou_hours")));
			coupon.setFontSize(c.getString(c.getColumnIndex("cou_disclaimer")));
			coupon.setAlignment(c.getString(c.getColumnIndex("cou_fulldescription")));
			coupon.setMargin(c.getString(c.getColumnIndex("cou_terms")));
			coupon.setBorderStyle(c.getString(c.getColumnIndex("cou_enddate")));
			coupon.setDataSource(c.getString(c.getColumnIndex("cou_bizIcon")));
			coupon.setUrl(c.getString(c.getColumnIndex("cou_cat_name")));
			// price fills both format and category.
			coupon.setFormat(c.getString(c.getColumnIndex("price")));
			coupon.setCategory(c.getString(c.getColumnIndex("price"))); // the personal zone's coupon row reads it there
			coupon.setUnit(c.getString(c.getColumnIndex("vat")));
			coupon.setVisibility(c.getString(c.getColumnIndex("item_id")));
			coupon.setIconName(c.getString(c.getColumnIndex("redeem_code")));
			coupons.add(coupon);
		}
		c.close();
		return coupons;
	}
}
