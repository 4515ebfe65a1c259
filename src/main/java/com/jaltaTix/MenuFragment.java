/*
 * Builds and drives an in-app navigation menu inside a host activity, in four arrangements: a row
 * of actions, a row with a close image, a side menu with an app header, and a plain list. Each
 * builder clears actionsContainer and inflates one view per card from
 * AppState.Session.getMenuItems(). It colors the view, loads its SVG icon and stores the card's
 * index as the view tag. A shared click pattern dispatches on the card's link value to
 * openModules, openHome, openItem, handleItemAction, openModuleItem or openActions, all of which
 * end in a MenuActionHandler call. After dispatch the host's layoutType decides whether the menu
 * hides or badges refresh. Callers must set activity, inflater and rootView before any builder,
 * and a builder must run before any refreshSelected method because those reuse imageLoader and the
 * built rows.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.CardItem;
import com.app.model.Module;
import com.global.MenuActionHandler;
import com.biz.BizStatusChecker;
import com.biz.LoyaltyRepository;
import com.paptap.pt390037.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import devTools.AppUtils;
import devTools.ImageLoader;

public abstract class MenuFragment extends Fragment {

	/**
	 * Host activity: used to build ImageLoader, read settings, load animations and, in
	 * onPrivacyPolicyClick, cast to BizActivity; it must be set before any build method runs.
	 */
	public Activity activity;

	/**
	 * Set from the clicked card's summary before dispatch, so openMenuModule can pass it as
	 * "biz_mod_mod_name"; stays null until the first click.
	 */
	private String currentModuleName;

	/**
	 * Feature units keyed by decimal index strings ("0", "1", ...), filled by buildSideMenu or
	 * buildActionList and read by openFeatureUnit with the same keys; null until one of those
	 * builders has run.
	 */
	HashMap<String, Object> featureUnits;

	/**
	 * Either "Modules" or "Actions", written by openModules or openActions just before
	 * openMenuModule sends it as "ms_view_type".
	 */
	private String menuViewType;

	/**
	 * Invisible pack menu that buildActionMenu inflates and attaches to the host's main container;
	 * each call of that builder inflates and adds a fresh one.
	 */
	private ViewGroup packMenuContainer;
	private ListView packMenuList;

	/**
	 * Trimmed copies of one feature unit's fu_label, fu_info and fu_bool1 to fu_bool4, set in
	 * openFeatureUnit and handed to MenuActionHandler setters in its generic branch.
	 */
	private String unitLabel, unitInfo, unitFlag1, unitFlag2, unitFlag3, unitFlag4;

	/**
	 * Row most recently clicked, stored by every click listener; openFeatureUnit passes it to
	 * MenuActionHandler.setCustomView.
	 */
	private View selectedView;
	/**
	 * Shared by every global layout listener the builders register; the first pass that sees it
	 * true checks the width and clears it, and no shown code sets it back to true, so the shake
	 * runs at most once per fragment instance.
	 */
	private boolean shakePending = true;

	/**
	 * Passed to MenuActionHandler.setLayoutName in openFeatureUnit; the only value the shown code
	 * gives it is the empty string.
	 */
	private String unitExtra = "";
	public boolean enabled = false;

	/**
	 * Inflates every menu row, section header and privacy link; must be assigned before a build
	 * method runs.
	 */
	public LayoutInflater inflater;
	/**
	 * Replaced by each build method; the refreshSelected methods call it too, so one of the
	 * builders must have run first or they hit a null reference, which their catch blocks print.
	 */
	public devTools.ImageLoader imageLoader;
	/**
	 * Holds the badge view of the last row whose badge updateNotificationBadge looked up.
	 */
	public TextView notificationView;
	/**
	 * Must contain menuLayoutInner, actionsContainer and, for the matching builders, closeImage,
	 * actionsVerticalScroll and the side menu header views.
	 */
	public View rootView;
	private boolean hasLoaded = false;
	private int selectedIndex = 0;
	private int lastIndex = -1;

	private int retryCount = 0;

	final int spanCount = 1;
	final int maxCount = 1;




	/**
	 * Only cards with label "31" get a badge, and only while the network is reachable; the total
	 * comes from LoyaltyRepository.getTotalBadgeCount(). A total of 0 or less leaves the badge in
	 * whatever visibility the row layout gives it.
	 */
	public void updateNotificationBadge(CardItem card, View actionView) {
		// Badge de notificação
		if (card.getLabel().equals("31")) {
			// Returning before the view lookup means that when offline the badge keeps its layout
			// default rather than showing a stale count.
			if (!AppUtils.isNetworkAvailable(activity)) return;

			int totalCount = LoyaltyRepository.getTotalBadgeCount();
			notificationView = (TextView) actionView.findViewById(R.id.notificationTextList);

			if (totalCount > 0) {
				notificationView.setVisibility(View.VISIBLE);
				// Concatenating with "" turns the int into text; passing the int straight to
				// TextView.setText would be read as a string resource id. For example, a total of
				// 3 shows "3".
				notificationView.setText(totalCount + "");
			}
		}
	}

	/**
	 * Rebuilds the action row from the session's menu items, giving the row at menuIndex the
	 * selected color for both label and icon tint. It then inflates the pack menu and attaches it,
	 * invisible, to the host's main container. The host must be a BizActivity because the loop and
	 * the click handler cast getActivity() to it.
	 */
	public void buildActionMenu(int menuIndex) {

		imageLoader = new ImageLoader(activity);

		LinearLayout menuLayoutInner = (LinearLayout) rootView.findViewById(R.id.menuLayoutInner);
		menuLayoutInner.setBackgroundColor(
				Color.parseColor(AppState.Session.ColorScheme.getMenuBackground()));


		LinearLayout actionsContainer = (LinearLayout) rootView.findViewById(R.id.actionsContainer);
		// Clearing first keeps child index equal to item index, one row per item, which
		// refreshSelectedItems relies on when it calls getChildAt with a menu index.
		actionsContainer.removeAllViews();

		final ArrayList<CardItem> items = AppState.Session.getMenuItems();
		int count = items.size();

		int i = 0;

		for (i = 0; i < count; i++) {

			// Color.parseColor throws IllegalArgumentException on a string it cannot parse, and
			// nothing here catches it, so a bad scheme color aborts the whole build.
			String textColor = AppState.Session.ColorScheme.getTextColor();
			String selectedColor = AppState.Session.ColorScheme.getSelectedColor();

			if (i == menuIndex) {
				textColor = selectedColor;
			}

			View actionView = inflater.inflate(R.layout.action_layout1, null);
			ImageView actionImage = (ImageView) actionView.findViewById(R.id.actionImage);
			TextView actionLabel = (TextView) actionView.findViewById(R.id.actionText);
			actionLabel.setTextColor(Color.parseColor(textColor));

			final CardItem card = items.get(i);

			// Every card with link "1" overwrites these host fields, so after the loop they hold
			// the last such card; with link "1" at indices 1 and 4, previousMenuIndex ends as 4.
			if (card.getLink().equals("1")) {
				((BizActivity) getActivity()).previousModId = card.getLabel();
				((BizActivity) getActivity()).previousMenuIndex = i;
			}

			updateNotificationBadge(card, actionView);

			actionLabel.setText(card.getSummary());
			String svgFile = card.getImageUrl();
			// The icon URL is themeUrl, "templates", theme name and file joined with slashes;
			// theme "t" and file "a.svg" give "<themeUrl>/templates/t/a.svg", loaded into cache
			// folder "theme/t", tinted with the row's color and sized 27 by 27.
			String actionSvgURL = String.format("%s/templates/%s/%s",
					AppUtils.getSetting("themeUrl", this.activity),
					AppState.Session.ColorScheme.getThemeName(),
					svgFile
			);
			imageLoader.loadSvg(actionSvgURL,
					svgFile,
					actionImage,
					String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()),
					textColor,
					27,
					27
			);
			// The tag is a boxed Integer index; the click handler unboxes it with (int) to find
			// the item and to record selectedMenuIndex on the host.
			actionView.setTag(i);

			actionView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					selectedView = view;

					try {

						// The item comes from the tag while the switch below tests the captured
						// card; both point at the same index, so they are the same object.
						CardItem item = items.get((int) view.getTag());
						((BizActivity) MenuFragment.this.getActivity()).selectedMenuIndex = (int) view.getTag();
						// Must be set before dispatch because openModules and openActions reach
						// openMenuModule, which reads it.
						currentModuleName = item.getSummary();

						// Link values outside "0" to "4" and "-1" fall to default and open
						// nothing, but the host layout steps below still run.
						switch (card.getLink()) {
							case ("0"): // modules

								openModules();
								break;

							case ("-1"): // home

								openHome();
								break;

							case ("1"): // item/module

								// A card with label "7" in a restricted session shows the snackbar
								// and breaks out before openItem; openItem then checks the target
								// module's key "7" again for calls that arrive by other paths.
								if (card.getLabel().equals("7")) {
									if (AppState.Session.isRestricted()) {
										AppUtils.showSnackbar(
												getActivity().findViewById(R.id.container_main),
												getResources().getString(R.string.real_customers),
												R.color.white,
												Color.BLUE
										);
										break;
									}
								}

								openItem(item);
								break;

							case ("2"): // action

								handleItemAction(item);
								break;

							case ("3"): // select item

								openModuleItem(item);
								break;

							case ("4"): // actions

								openActions();
								break;

							default:

								break;
						}

						// Same steps as syncMenuState: layout "2" or "3" hides the menu and "4"
						// refreshes badges. Any exception in dispatch or here is printed and
						// swallowed, so a failed click leaves the menu as it was.
						if (((BizActivity) getActivity()).layoutType.equals("2")) {
							((Layout2) getActivity()).hideMenu();
						}

						if (((BizActivity) getActivity()).layoutType.equals("3")) {
							((Layout3) getActivity()).hideMenu();
						}

						if (((BizActivity) getActivity()).layoutType.equals("4")) {
							((Layout4) getActivity()).refreshBadges();
						}

					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});

			actionsContainer.addView(actionView);

			// Zero width plus a weight lets a horizontal LinearLayout share its width by weight;
			// since every row gets 0.2, the rows end up with equal shares whatever their count.
			actionView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));

		}

		ViewGroup container_main = ((BizActivity) getActivity()).getContainerMain();
		// Inflating with container_main as parent but attachToRoot false gives the pack menu
		// layout params from that container, and it is then added explicitly below.
		packMenuContainer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.pack_menu, container_main, false);
		packMenuContainer.setVisibility(View.INVISIBLE);

		packMenuList = (ListView) packMenuContainer.findViewById(R.id.pack_menu_list);
		container_main.addView(packMenuContainer);
	}

	/**
	 * Moves the highlight from prevIndex to selectedIndex without rebuilding: the old row goes
	 * back to the text color and the new row gets the selected color, for both label and icon. An
	 * index outside 0 to size-1, such as -1 for "none", is skipped. The icons are reloaded with an
	 * empty URL, giving only the file name and cache folder. Any failure is printed and ignored.
	 */
	public void refreshSelectedItems(int prevIndex, int selectedIndex){

		ArrayList<CardItem> items = AppState.Session.getMenuItems();
		LinearLayout actionsContainer = (LinearLayout) rootView.findViewById(R.id.actionsContainer);

		try {

			// Both bounds are checked because getChildAt returns null for a bad index, and the
			// next lookup would then throw.
			if (prevIndex < items.size() && prevIndex > -1) {
				CardItem prevCard = items.get(prevIndex);
				View prevActionView = actionsContainer.getChildAt(prevIndex);

				TextView prevActionLabel = (TextView) prevActionView.findViewById(R.id.actionText);
				prevActionLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

				ImageView prevActionImage = (ImageView) prevActionView.findViewById(R.id.actionImage);
				imageLoader.loadSvg("", prevCard.getImageUrl(), prevActionImage, String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()), AppState.Session.ColorScheme.getTextColor(), 27, 27);

			}

			if (selectedIndex < items.size() && selectedIndex > -1) {
				CardItem card = items.get(selectedIndex);
				View actionView = actionsContainer.getChildAt(selectedIndex);

				TextView actionLabel = (TextView) actionView.findViewById(R.id.actionText);
				actionLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getSelectedColor()));

				ImageView actionImage = (ImageView) actionView.findViewById(R.id.actionImage);
				imageLoader.loadSvg("", card.getImageUrl(), actionImage, String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()), AppState.Session.ColorScheme.getSelectedColor(), 27, 27);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the view type that openMenuModule sends; currentModuleName must already hold the
	 * clicked card's summary.
	 */
	public void openModules() {
		this.menuViewType = "Modules";
		this.openMenuModule();
	}

	/**
	 * Opens a placeholder module with key "0" and empty name and icon, built here instead of
	 * looked up in the session.
	 */
	public void openHome() {
		Module module = new Module();
		module.setKey("0");
		module.setModuleName("");
		module.setIconPath("");

		MenuActionHandler mMenuActionHandler = new MenuActionHandler(this.activity, this);
		mMenuActionHandler.openModule(module, "0");
	}


	/**
	 * Code "openModule" resolves the card's label to a session module and opens it; any other code
	 * goes to MenuActionHandler.handleAction, and only that branch catches and prints exceptions.
	 */
	public void handleItemAction(CardItem item) {

		MenuActionHandler mMenuActionHandler = new MenuActionHandler(this.activity, this);

		if (item.getCode().equals("openModule")) {

			Module targetModule = AppState.Session.getModule(item.getLabel());
			mMenuActionHandler.openModule(targetModule, "0");

		} else {
			try {
				mMenuActionHandler.handleAction(item.getCode());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resolves the card's label to a session module. Key "7" in a restricted session shows the
	 * snackbar and returns without opening; every other case opens the module with "0".
	 */
	public void openItem(CardItem item) {

		Module targetModule = AppState.Session.getModule(item.getLabel());

		// getModule's result is dereferenced without a check, so a label with no matching module
		// throws here and the caller's catch block prints it.
		if (targetModule.getKey().equals("7")) {

			if (AppState.Session.isRestricted()) {

				AppUtils.showSnackbar(getActivity().findViewById(R.id.container_main), getResources().getString(R.string.real_customers), R.color.white, Color.BLUE);
				return;

			} else {

				MenuActionHandler mMenuActionHandler = new MenuActionHandler(this.activity, this);
				mMenuActionHandler.openModule(targetModule, "0");
			}

		} else {
			MenuActionHandler mMenuActionHandler = new MenuActionHandler(this.activity, this);
			mMenuActionHandler.openModule(targetModule, "0");
		}
	}

	/**
	 * Same label lookup and open as openItem but without the key "7" restriction check.
	 */
	public void openModuleItem(CardItem item) {

		MenuActionHandler mMenuActionHandler = new MenuActionHandler(this.activity, this);

		Module targetModule = AppState.Session.getModule(item.getLabel());
		mMenuActionHandler.openModule(targetModule, "0");
	}

	public void openActions() {

		this.menuViewType = "Actions";
		this.openMenuModule();
	}

	/**
	 * Opens the menu module (key "-1", modID "-1") with a bundle of fixed level and parent values
	 * plus the current module name and view type, sliding in and out from the top. Both
	 * currentModuleName and menuViewType come from fields, so openModules or openActions must set
	 * the type first.
	 */
	public void openMenuModule() {

		Bundle module_args = new Bundle();

		module_args.putString("biz_id", AppState.Session.appSettings.getBizId());
		module_args.putString("biz_num_mod", "0");
		module_args.putString("modID", "-1"); // menu module

		module_args.putString("biz_mod_mod_name", this.currentModuleName);
		module_args.putString("ms_level_no", "0");
		module_args.putString("md_parent", "0");
		module_args.putString("ms_view_type", this.menuViewType);
		module_args.putString("fromMenu", "0");

		Module mMenuModule = new Module();
		mMenuModule.setKey("-1");
		mMenuModule.setModuleName("");
		mMenuModule.setIconPath("");

		MenuActionHandler mMenuActionHandler = new MenuActionHandler(this.activity, this);
		mMenuActionHandler.openModuleWithArgs(
				mMenuModule,
				"0",
				module_args,
				R.anim.slide_in_top_animation,
				R.anim.slide_out_top_animation);
	}


	/**
	 * Opens the feature unit stored under the string form of index, so index 2 reads key "2".
	 * featureUnits must already be loaded by buildSideMenu or buildActionList. A missing JSON
	 * field makes getString throw JSONException, and a non-numeric fu_info throws
	 * NumberFormatException; both reach the catch below, so nothing opens.
	 */
	public void openFeatureUnit(int index) {

		JSONObject item = (JSONObject) featureUnits.get(String.valueOf(index));

		try {

			String fu_id = item.getString("fu_id").trim();
			String fuselector = item.getString("fuselector").trim();

			this.unitLabel = item.getString("fu_label").trim();
			this.unitInfo = item.getString("fu_info").trim();

			this.unitFlag1 = item.getString("fu_bool1").trim();
			this.unitFlag2 = item.getString("fu_bool2").trim();
			this.unitFlag3 = item.getString("fu_bool3").trim();
			this.unitFlag4 = item.getString("fu_bool4").trim();

			// Hides the menu or refreshes badges before opening, so the menu is already out of the
			// way when the target appears.
			syncMenuState();

			// fu_id "11" opens module key "32"; "9" or "10" open key "35" and also set the row id.
			// In both, fu_info is parsed as the integer sort index (fu_info "12" gives 12), and
			// fuselector becomes the module note.
			if (fu_id.equals("11")) {

				MenuActionHandler mMenuActionHandler = new MenuActionHandler(this.activity, this);

				Module targetModule = new Module();
				targetModule.setSortIndex(Integer.parseInt(item.getString("fu_info")));
				targetModule.setKey("32");
				targetModule.setModuleName(item.getString("fu_label"));
				targetModule.setEnabledModule(true);
				targetModule.setNote(item.getString("fuselector"));
				mMenuActionHandler.openModule(targetModule, "0");

			} else if (fu_id.equals("9") || fu_id.equals("10")) {

				MenuActionHandler mMenuActionHandler = new MenuActionHandler(this.activity, this);

				Module targetModule = new Module();
				targetModule.setSortIndex(Integer.parseInt(item.getString("fu_info")));
				targetModule.setKey("35");
				targetModule.setModuleName(item.getString("fu_label"));
				targetModule.setEnabledModule(true);
				targetModule.setNote(item.getString("fuselector"));
				targetModule.setRowId(Integer.parseInt(item.getString("fu_info")));
				mMenuActionHandler.openModule(targetModule, "0");

			} else {

				// Any other fu_id becomes an action: the handler is loaded with the clicked view
				// and the unit fields, then runs fuselector through handleAction.
				MenuActionHandler mMenuActionHandler = new MenuActionHandler(this.activity, this);

				mMenuActionHandler.setCustomView(this.selectedView);
				mMenuActionHandler.setModuleName(this.unitLabel);
				mMenuActionHandler.setExtraTag(this.unitFlag1);
				mMenuActionHandler.setExtraLayout(this.unitFlag2);
				mMenuActionHandler.setExtraSubtitle(this.unitFlag3);
				mMenuActionHandler.setExtraValue(this.unitFlag4);
				mMenuActionHandler.setLayoutName(this.unitExtra);
				mMenuActionHandler.setShareMessage(this.unitInfo);
				mMenuActionHandler.setRequest(BizStatusChecker.parseEngagement(item));

				mMenuActionHandler.handleAction(fuselector);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Variant of buildActionMenu using action_layout2 rows, with a close image that hides the
	 * menu. It has no pack menu and no weighted layout params. Once layout has run, it plays a
	 * single shake if the rows are wider than the scroll view. Rows still map one to one with
	 * items, which refreshSelectedItemsLayout depends on.
	 */
	public void buildActionMenuWithClose(int menuIndex) {

		imageLoader = new ImageLoader(activity);

		String schemeName = AppState.Session.ColorScheme.getThemeName();

		LinearLayout menuLayoutInner = (LinearLayout) rootView.findViewById(R.id.menuLayoutInner);
		menuLayoutInner.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getMenuBackground()));

		LinearLayout actionsContainer = (LinearLayout) rootView.findViewById(R.id.actionsContainer);

		ImageView closeImage = (ImageView) rootView.findViewById(R.id.closeImage);
		// The close icon uses the same theme URL scheme with a fixed "close.svg" file, tinted with
		// the plain text color.
		imageLoader.loadSvg(String.format("%s/templates/%s/close.svg", AppUtils.getSetting("themeUrl", this.activity), schemeName),
				"close.svg",
				closeImage,
				String.format("theme/%s", schemeName),
				AppState.Session.ColorScheme.getTextColor(),
				27,
				27
		);

		closeImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {

					((Layout2) getActivity()).hideMenu();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});

		actionsContainer.removeAllViews();

		final ArrayList<CardItem> items = AppState.Session.getMenuItems();
		int count = items.size();

		int i = 0;

		for (i = 0; i < count; i++) {

			View actionView = inflater.inflate(R.layout.action_layout2, null);
			ImageView actionImage = (ImageView) actionView.findViewById(R.id.actionImage);
			TextView actionLabel = (TextView) actionView.findViewById(R.id.actionText);

			String textColor = AppState.Session.ColorScheme.getTextColor();
			String selectedColor = AppState.Session.ColorScheme.getSelectedColor();

			if (i == menuIndex) {
				textColor = selectedColor;
			}

			actionLabel.setTextColor(Color.parseColor(textColor));
			final CardItem card = items.get(i);

			if (card.getLink().equals("1")) {
				((BizActivity) getActivity()).previousModId = card.getLabel();
				((BizActivity) getActivity()).previousMenuIndex = i;
			}

			actionLabel.setText(card.getSummary());
			String svgFile = card.getImageUrl();
			String actionSvgURL = String.format("%s/templates/%s/%s",
					AppUtils.getSetting("themeUrl", this.activity),
					schemeName,
					svgFile
			);
			imageLoader.loadSvg(actionSvgURL,
					svgFile,
					actionImage,
					String.format("theme/%s", schemeName),
					textColor,
					27,
					27
			);

			// Called after the icon load here, but the badge depends only on the card and row, so
			// the order does not affect the result.
			updateNotificationBadge(card, actionView);
			actionView.setTag(i);

			actionView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					selectedView = view;

					try {

						CardItem item = items.get((int) view.getTag());
						((BizActivity) MenuFragment.this.getActivity()).selectedMenuIndex = (int) view.getTag();
						currentModuleName = item.getSummary();

						switch (card.getLink()) {

							case ("0"): // modules

								openModules();
								break;

							case ("-1"): // home

								openHome();
								break;

							case ("1"): // item/module

								if (card.getLabel().equals("7")) {
									if (AppState.Session.isRestricted()) {
										AppUtils.showSnackbar(
												getActivity().findViewById(R.id.container_main),
												getResources().getString(R.string.real_customers),
												R.color.white,
												Color.BLUE
										);
										break;
									}
								}

								openItem(item);
								break;

							case ("2"): // action

								handleItemAction(item);
								break;

							case ("3"): // select item

								openModuleItem(item);
								break;

							case ("4"): // actions

								openActions();
								break;

							default:

								break;
						}

						if (((BizActivity) getActivity()).layoutType.equals("2")) {
							((Layout2) getActivity()).hideMenu();
						}

						if (((BizActivity) getActivity()).layoutType.equals("3")) {
							((Layout3) getActivity()).hideMenu();
						}

						if (((BizActivity) getActivity()).layoutType.equals("4")) {
							((Layout4) getActivity()).refreshBadges();
						}

					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});

			actionsContainer.addView(actionView);
		}

		ScrollView verticalScroll = (ScrollView) rootView.findViewById(R.id.actionsVerticalScroll);
		// The listener runs on every layout pass and is never removed; shakePending limits the
		// work to the first pass. Example: scroll width 300, padding 16 plus 16, content width 290
		// gives 300 < 322, so the shake plays.
		verticalScroll.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						if (shakePending) {
							LinearLayout actionsLayout = (LinearLayout) rootView.findViewById(R.id.actionsContainer);
							int linearLayoutRelativeWidth = actionsLayout.getWidth();
							int outerViewWidth = verticalScroll.getWidth();
							int outerViewPaddingWidth = verticalScroll.getPaddingLeft() + verticalScroll.getPaddingRight();

							if (outerViewWidth < linearLayoutRelativeWidth + outerViewPaddingWidth) {
								Animation startAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);
								actionsLayout.startAnimation(startAnimation);
							}

							// Cleared even when no shake was needed, so later passes with wider
							// content never shake.
							shakePending = false;
						}
					}
				});
	}

	/**
	 * Highlight move for rows built by buildActionMenuWithClose; same bounds rules and empty-URL
	 * icon reload as refreshSelectedItems.
	 */
	public void refreshSelectedItemsLayout(int prevIndex, int selectedIndex){

		ArrayList<CardItem> items = AppState.Session.getMenuItems();
		LinearLayout actionsContainer = (LinearLayout) rootView.findViewById(R.id.actionsContainer);

		try {

			if (prevIndex < items.size() && prevIndex > -1) {
				CardItem prevCard = items.get(prevIndex);
				View prevActionView = actionsContainer.getChildAt(prevIndex);

				TextView prevActionLabel = (TextView) prevActionView.findViewById(R.id.actionText);
				prevActionLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

				ImageView prevActionImage = (ImageView) prevActionView.findViewById(R.id.actionImage);
				imageLoader.loadSvg("", prevCard.getImageUrl(), prevActionImage, String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()), AppState.Session.ColorScheme.getTextColor(), 27, 27);

			}

			if (selectedIndex < items.size() && selectedIndex > -1) {
				CardItem card = items.get(selectedIndex);
				View actionView = actionsContainer.getChildAt(selectedIndex);

				TextView actionLabel = (TextView) actionView.findViewById(R.id.actionText);
				actionLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getSelectedColor()));

				ImageView actionImage = (ImageView) actionView.findViewById(R.id.actionImage);
				imageLoader.loadSvg("", card.getImageUrl(), actionImage, String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()), AppState.Session.ColorScheme.getSelectedColor(), 27, 27);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the side menu. Its header has the selected color as background and the menu
	 * background color as the app name's text, with the app icon loaded at 70 by 70 into cache
	 * folder "bizImages/<bizId>". Below come the menu rows, then feature units of type "3", then
	 * the privacy link. A single shake plays if the content is wider than the scroll view.
	 */
	public void buildSideMenu(int menuIndex) {

		imageLoader = new devTools.ImageLoader(activity);

		LinearLayout menuLayoutInner = (LinearLayout) rootView.findViewById(R.id.menuLayoutInner);
		menuLayoutInner.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getMenuBackground()));

		RelativeLayout menuHeader = (RelativeLayout) rootView.findViewById(R.id.sideMenuHeaderWrapper);
		menuHeader.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getSelectedColor()));

		ImageView menuHeaderImage = (ImageView) rootView.findViewById(R.id.sideMenuIcon);
		TextView menuHeaderLabel = (TextView) rootView.findViewById(R.id.sideMenuAppName);
		menuHeaderLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getMenuBackground()));
		menuHeaderLabel.setText(AppUtils.capitalize(AppState.Session.appSettings.getBizName()));

		// The icon URL is paptapUrl + "/icon/" + icon name, passed through
		// AppUtils.resolveImageUrl together with the bare icon name.
		imageLoader.loadImage(
				AppUtils.resolveImageUrl(
				String.format("%s/icon/%s",
						AppUtils.getSetting("paptapUrl", this.activity),
						AppState.Session.appSettings.getIconName()),
						AppState.Session.appSettings.getIconName()
				),
				activity,
				menuHeaderImage,
				String.format("bizImages/%s", AppState.Session.appSettings.getBizId()),
				70,
				70
		);

		LinearLayout actionsContainer = (LinearLayout) rootView.findViewById(R.id.actionsContainer);
		actionsContainer.removeAllViews();

		final ArrayList<CardItem> items = AppState.Session.getMenuItems();

		int count = items.size();

		int i = 0;

		for (i = 0; i < count; i++) {

			// Every card gets a row and a listener, but only cards whose link is not "4" and whose
			// color is not "function" have their row added.
			View actionView = (View) inflater.inflate(R.layout.action_layout3, null);
			ImageView actionImage = (ImageView) actionView.findViewById(R.id.actionImage);
			TextView actionLabel = (TextView) actionView.findViewById(R.id.actionText);

			String textColor = AppState.Session.ColorScheme.getTextColor();
			String selectedColor = AppState.Session.ColorScheme.getSelectedColor();

			if (i == menuIndex) {
				textColor = selectedColor;
			}

			actionLabel.setTextColor(Color.parseColor(textColor));
			final CardItem card = items.get(i);

			if (card.getLink().equals("1")) {
				((BizActivity) getActivity()).previousModId = card.getLabel();
				((BizActivity) getActivity()).previousMenuIndex = i;
			}

			actionLabel.setText(card.getSummary());

			updateNotificationBadge(card, actionView);

			String svgFile = card.getImageUrl();
			String actionSvgURL = String.format("%s/templates/%s/%s",
					AppUtils.getSetting("themeUrl", this.activity),
					AppState.Session.ColorScheme.getThemeName(),
					svgFile
			);
			imageLoader.loadSvg(actionSvgURL,
					svgFile,
					actionImage,
					String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()),
					textColor,
					27,
					27
			);

			actionView.setTag(i);

			actionView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					selectedView = view;

					try {
						CardItem item = items.get((int) view.getTag());
						((BizActivity) MenuFragment.this.getActivity()).selectedMenuIndex = (int) view.getTag();
						currentModuleName = item.getSummary();

						switch (card.getLink()) {
							case ("0"): // modules

								openModules();
								break;

							case ("-1"): // home

								openHome();
								break;

							case ("1"): // item/module

								if (card.getLabel().equals("7")) {
									if (AppState.Session.isRestricted()) {
										AppUtils.showSnackbar(
												getActivity().findViewById(R.id.container_main),
												getResources().getString(R.string.real_customers),
												R.color.white,
												Color.BLUE
										);
										break;
									}
								}

								openItem(item);
								break;

							case ("2"): // action

								handleItemAction(item);
								break;

							case ("3"): // select item

								openModuleItem(item);
								break;

							case ("4"): // actions

								openActions();
								break;

							default:

								break;
						}

						if (((BizActivity) getActivity()).layoutType.equals("2")) {
							((Layout2) getActivity()).hideMenu();
						}

						if (((BizActivity) getActivity()).layoutType.equals("3")) {
							((Layout3) getActivity()).hideMenu();
						}

						if (((BizActivity) getActivity()).layoutType.equals("4")) {
							((Layout4) getActivity()).refreshBadges();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// A link "4" card is shown as a section header instead of its row, and a "function"
			// card is left out. After either, child indexes no longer match item indexes, so
			// refreshSelectedItemsMenu's getChildAt(index) reaches the right row only when no
			// earlier card was replaced or skipped.
			if (!card.getLink().equals("4") && !card.getColor().equals("function")) {

				actionsContainer.addView(actionView);

			} else if (card.getLink().equals("4")) {

				// this is a section header
				View sectionHeader = (View) inflater.inflate(R.layout.action_layout4_section, null);
				TextView sectionHeaderLabel = (TextView) sectionHeader.findViewById(R.id.actionText);
				// The header uses textColor, which is the selected color when the header's own
				// index equals menuIndex.
				sectionHeaderLabel.setTextColor(Color.parseColor(textColor));
				// The summary gets a trailing colon: a summary "Info" shows "Info:".
				sectionHeaderLabel.setText(String.format("%s:", card.getSummary()));
				actionsContainer.addView(sectionHeader);
			}
		}

		// Only feature units of type "3" are requested; the loop reads the result back with keys
		// "0" to count-1, so the map is expected to use consecutive index strings.
		ArrayList<String> activeFus = new ArrayList<String>();
		activeFus.add("3");

		featureUnits = AppState.Session.loadFeatureUnits(activeFus, activity);

		count = featureUnits.size();

		for (i = 0; i < count; i++) {

			View actionView = (View) inflater.inflate(R.layout.action_layout4, null);
			ImageView actionImage = (ImageView) actionView.findViewById(R.id.actionImage);
			TextView actionLabel = (TextView) actionView.findViewById(R.id.actionText);
			actionLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

			JSONObject featureUnit = (JSONObject) featureUnits.get(String.valueOf(i));

			try {

				actionLabel.setText(featureUnit.getString("fu_label"));
				// The icon file comes from the unit id: fu_id "11" gives "11.svg" under the same
				// theme URL scheme.
				String svgFile = String.format("%s.svg", featureUnit.getString("fu_id"));
				String actionSvgURL = String.format("%s/templates/%s/%s",
						AppUtils.getSetting("themeUrl", this.activity),
						AppState.Session.ColorScheme.getThemeName(),
						svgFile
				);
				imageLoader.loadSvg(actionSvgURL,
						svgFile,
						actionImage,
						String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()),
						AppState.Session.ColorScheme.getTextColor(),
						27,
						27
				);

				// This tag is the feature unit's own index, not a menu index; openFeatureUnit uses
				// it as the featureUnits key.
				actionView.setTag(i);

				actionView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						selectedView = view;
						openFeatureUnit((int) view.getTag());
					}
				});

				actionsContainer.addView(actionView);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The privacy link is always the last child, after all menu rows and feature units.
		View privacyPolicyMenuLink = createPrivacyPolicyLink(inflater);
		actionsContainer.addView(privacyPolicyMenuLink);

		ScrollView verticalScroll = (ScrollView) rootView.findViewById(R.id.actionsVerticalScroll);
		verticalScroll.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						if (shakePending) {
							LinearLayout actionsLayout = (LinearLayout) rootView.findViewById(R.id.actionsContainer);
							int linearLayoutRelativeWidth = actionsLayout.getWidth();
							int outerViewWidth = verticalScroll.getWidth();
							int outerViewPaddingWidth = verticalScroll.getPaddingLeft() + verticalScroll.getPaddingRight();

							if (outerViewWidth < linearLayoutRelativeWidth + outerViewPaddingWidth) {
								Animation startAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);
								actionsLayout.startAnimation(startAnimation);
							}

							shakePending = false;
						}
					}
				});
	}

	/**
	 * Returns an underlined link row colored with the scheme's text color whose click goes to
	 * onPrivacyPolicyClick; the caller must add it to a container.
	 */
	public View createPrivacyPolicyLink(LayoutInflater inflater) {

		View privacyPolicyLinkView = (View) inflater.inflate(R.layout.privacy_policy_menu_link, null);

		privacyPolicyLinkView.setOnClickListener(this::onPrivacyPolicyClick);

		TextView privacyPolicyLink = (TextView) privacyPolicyLinkView.findViewById(R.id.privacyPolicyBtn);
		privacyPolicyLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		privacyPolicyLink.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

		return privacyPolicyLinkView;
	}

	/**
	 * Hides the menu or refreshes badges first, then asks the host, cast to BizActivity, to open
	 * the privacy policy with the clicked view.
	 */
	private void onPrivacyPolicyClick(View view) {
		syncMenuState();
		((BizActivity) activity).openPrivacyPolicy(view);
	}


	/**
	 * Highlight move for the side menu; same bounds checks and empty-URL icon reload as
	 * refreshSelectedItems, indexing children by menu index.
	 */
	public void refreshSelectedItemsMenu(int prevIndex, int selectedIndex){

		ArrayList<CardItem> items = AppState.Session.getMenuItems();
		LinearLayout actionsContainer = (LinearLayout) rootView.findViewById(R.id.actionsContainer);

		try {

			if (prevIndex < items.size() && prevIndex > -1) {

				CardItem prevCard = items.get(prevIndex);
				View prevActionView = actionsContainer.getChildAt(prevIndex);

				TextView prevActionLabel = (TextView) prevActionView.findViewById(R.id.actionText);
				prevActionLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

				ImageView prevActionImage = (ImageView) prevActionView.findViewById(R.id.actionImage);
				imageLoader.loadSvg("", prevCard.getImageUrl(), prevActionImage, String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()), AppState.Session.ColorScheme.getTextColor(), 27, 27);

			}

			if (selectedIndex < items.size() && selectedIndex > -1) {

				CardItem card = items.get(selectedIndex);
				View actionView = actionsContainer.getChildAt(selectedIndex);

				TextView actionLabel = (TextView) actionView.findViewById(R.id.actionText);
				actionLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getSelectedColor()));

				ImageView actionImage = (ImageView) actionView.findViewById(R.id.actionImage);
				imageLoader.loadSvg("", card.getImageUrl(), actionImage, String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()), AppState.Session.ColorScheme.getSelectedColor(), 27, 27);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * List form of the side menu with no header and no selected row: every label and icon uses the
	 * plain text color. Section headers, "function" filtering, feature units of type "3", the
	 * privacy link and the one-time shake work as in buildSideMenu.
	 */
	public void buildActionList() {

		imageLoader = new devTools.ImageLoader(activity);

		LinearLayout actionsContainer = (LinearLayout) rootView.findViewById(R.id.actionsContainer);
		actionsContainer.removeAllViews();

		final ArrayList<CardItem> items = AppState.Session.getMenuItems();

		int count = items.size();

		int i = 0;

		for (i = 0; i < count; i++) {

			View actionView = (View) inflater.inflate(R.layout.action_layout4, null);
			ImageView actionImage = (ImageView) actionView.findViewById(R.id.actionImage);
			TextView actionLabel = (TextView) actionView.findViewById(R.id.actionText);
			actionLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

			final CardItem card = items.get(i);
			actionLabel.setText(card.getSummary());

			updateNotificationBadge(card, actionView);

			String svgFile = card.getImageUrl();
			String actionSvgURL = String.format("%s/templates/%s/%s",
					AppUtils.getSetting("themeUrl", this.activity),
					AppState.Session.ColorScheme.getThemeName(),
					svgFile
			);
			imageLoader.loadSvg(actionSvgURL,
					svgFile,
					actionImage,
					String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()),
					AppState.Session.ColorScheme.getTextColor(),
					27,
					27
			);

			actionView.setTag(i);

			actionView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					selectedView = view;

					try {
						// Unlike the other builders, this click path does not store
						// selectedMenuIndex on the host, and the loop never writes previousModId
						// or previousMenuIndex.
						CardItem item = items.get((int) view.getTag());
						currentModuleName = item.getSummary();

						switch (card.getLink()) {
							case ("0"): // modules

								openModules();
								break;

							case ("-1"): // home

								openHome();
								break;

							case ("1"): // item/module

								if (card.getLabel().equals("7")) {
									if (AppState.Session.isRestricted()) {
										AppUtils.showSnackbar(
												getActivity().findViewById(R.id.container_main),
												getResources().getString(R.string.real_customers),
												R.color.white,
												Color.BLUE
										);
										break;
									}
								}

								openItem(item);
								break;

							case ("2"): // action

								handleItemAction(item);
								break;

							case ("3"): // select item

								openModuleItem(item);
								break;

							case ("4"): // actions

								openActions();
								break;

							default:

								break;
						}

						if (((BizActivity) getActivity()).layoutType.equals("2")) {
							((Layout2) getActivity()).hideMenu();
						}

						if (((BizActivity) getActivity()).layoutType.equals("3")) {
							((Layout3) getActivity()).hideMenu();
						}

						if (((BizActivity) getActivity()).layoutType.equals("4")) {
							((Layout4) getActivity()).refreshBadges();
						}

					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			});

			// As in buildSideMenu, link "4" cards become "Summary:" headers and "function" cards
			// are left out, so child indexes can drift from item indexes.
			if (!card.getLink().equals("4") && !card.getColor().equals("function")) {

				actionsContainer.addView(actionView);

			} else if (card.getLink().equals("4")) {
				// this is a section header
				View sectionHeader = (View) inflater.inflate(R.layout.action_layout4_section, null);
				TextView sectionHeaderLabel = (TextView) sectionHeader.findViewById(R.id.actionText);
				sectionHeaderLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
				sectionHeaderLabel.setText(String.format("%s:", card.getSummary()));
				actionsContainer.addView(sectionHeader);
			}
		}

		ArrayList<String> activeFus = new ArrayList<String>();
		activeFus.add("3");

		featureUnits = AppState.Session.loadFeatureUnits(activeFus, activity);

		count = featureUnits.size();

		for (i = 0; i < count; i++) {

			View actionView = (View) inflater.inflate(R.layout.action_layout4, null);
			ImageView actionImage = (ImageView) actionView.findViewById(R.id.actionImage);
			TextView actionLabel = (TextView) actionView.findViewById(R.id.actionText);
			actionLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

			JSONObject featureUnit = (JSONObject) featureUnits.get(String.valueOf(i));

			try {

				actionLabel.setText(featureUnit.getString("fu_label"));
				String svgFile = String.format("%s.svg", featureUnit.getString("fu_id"));
				String actionSvgURL = String.format("%s/templates/%s/%s",
						AppUtils.getSetting("themeUrl", this.activity),
						AppState.Session.ColorScheme.getThemeName(),
						svgFile
				);
				imageLoader.loadSvg(actionSvgURL,
						svgFile,
						actionImage,
						String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()),
						AppState.Session.ColorScheme.getTextColor(),
						27,
						27
				);

				actionView.setTag(i);

				actionView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						selectedView = view;
						openFeatureUnit((int) view.getTag());
					}
				});

				actionsContainer.addView(actionView);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		View privacyPolicyMenuLink = createPrivacyPolicyLink(inflater);
		actionsContainer.addView(privacyPolicyMenuLink);

		ScrollView verticalScroll = (ScrollView) rootView.findViewById(R.id.actionsVerticalScroll);
		verticalScroll.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						if (shakePending) {
							LinearLayout actionsLayout = (LinearLayout) rootView.findViewById(R.id.actionsContainer);
							int linearLayoutRelativeWidth = actionsLayout.getWidth();
							int outerViewWidth = verticalScroll.getWidth();
							int outerViewPaddingWidth = verticalScroll.getPaddingLeft() + verticalScroll.getPaddingRight();

							if (outerViewWidth < linearLayoutRelativeWidth + outerViewPaddingWidth) {
								Animation startAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);
								actionsLayout.startAnimation(startAnimation);
							}

							shakePending = false;
						}
					}
				});
	}


	/**
	 * Each layoutType check is separate: "2" and "3" hide the menu through the matching host
	 * class, "4" refreshes badges, and any other value does nothing. The host must be a
	 * BizActivity or the first cast throws.
	 */
	private void syncMenuState(){
		if (((BizActivity) getActivity()).layoutType.equals("2")) {
			((Layout2) getActivity()).hideMenu();
		}

		if (((BizActivity) getActivity()).layoutType.equals("3")) {
			((Layout3) getActivity()).hideMenu();
		}

		if (((BizActivity) getActivity()).layoutType.equals("4")) {
			((Layout4) getActivity()).refreshBadges();
		}
	}

	/**
	 * Acts only on request code 1 with a non-empty result whose first entry is granted; a
	 * cancelled request with an empty array or a denial is ignored, and mapBusiness then runs on a
	 * fresh MenuActionHandler.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {


		if ( requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
			new MenuActionHandler(this.activity, this).mapBusiness();
		}
	}
}
