/*
 * Shows a customer's personal area as a row of tabs, one for each entry in the session's tab list,
 * and fills each tab from locally stored data. onCreate reads the launch arguments and
 * onCreateView hands off to setupTabs, which creates the tabs and then either calls startFetch or
 * builds the contents straight away. startFetch asks the server for the personal-zone data on a
 * background thread; MessageHandler writes each section of the reply into local stores and then
 * calls showTabContents, which runs one build method per tab. Click handlers index into the
 * per-tab lists by position, so those lists must match the views on screen. Document downloads (id
 * 88) and points history (id 617) come back through getJSON, and a finished credentials flow
 * (request 83) comes back through onCustomResult.
 */
package com.jaltaTix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.PointsShopAdapter;
import com.app.model.AppState;
import com.app.model.ContentBlock;
import com.app.model.DeliveryInfo;
import com.app.model.KeyValue2;
import com.app.model.LoyaltyCard;
import com.app.model.Profile2;
import com.app.model.Receipt;
import com.app.model.Record;
import com.app.model.Settings2;
import com.app.model.ShopConfig;
import com.app.model.SortableItem;
import com.app.model.Voucher;
import com.app.model.WidgetStyle;
import com.biz.ChatManager;
import com.biz.CustomerApi;
import com.biz.DocumentHelper;
import com.biz.LoyaltyRepository;
import com.biz.OrderApi;
import com.biz.PushNotifications;
import com.biz.ScheduleApi;
import com.biz.WishListManager;
import com.global.MenuActionHandler;
import com.global.MyFirebaseMessagingService;
import com.global.PaptapApplication;
import com.global.RefreshableFragment;
import com.paptap.pt390037.R;

import devTools.AppGlobals;
import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.DownloadTask;
import devTools.HttpRequestTask;
import devTools.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the personal zone that also receives click events (registration, invite, points
 * history, popup close), badge updates from the messaging service, and JSON results from its
 * download and HTTP tasks. Its state lives in fields shared by the tab builders, the click
 * handlers and the async callbacks, so a builder must refill its list before it adds the views
 * that index into it.
 */
public class PersonalZoneFragment extends BaseFragment implements View.OnClickListener,
        CustomerApi.Callback, MyFirebaseMessagingService.BadgeListener, RefreshableFragment, DownloadTask.JsonCallback {
    /**
     * Posts background results back to the thread whose looper it was created on, which for a
     * fragment is the UI thread. What 1 means the fetch succeeded and what 0 means it failed.
     */
    private final MessageHandler handler = new MessageHandler(this);
    /**
     * Written by the fetch thread and read by MessageHandler. While it is still null, setupTabs
     * starts a fetch; once it is set, a rebuild goes straight to showTabContents.
     */
    JSONObject responseData = null;
    /**
     * Key/label pairs taken from the session. Their order sets both the order of the tabs and the
     * counter that the tab index fields are compared with.
     */
    ArrayList<KeyValue2> tabs = new ArrayList<>();


    ImageLoader imageLoader;
    /**
     * Filled by buildPushTab. The push card click handlers read entries by the position captured
     * when each card was built.
     */
    ArrayList<Receipt> pushMessages = new ArrayList<>();
    TabHost tabHost;
    RecyclerView pointsList;
    TextView noContentText;
    /**
     * Orders, requests and documents are each replaced by their build method. The card listeners
     * look entries up by position, so a list must not be reordered after its views exist.
     */
    ArrayList<ShopConfig> orders = new ArrayList<>();
    ArrayList<ShopConfig> requests = new ArrayList<>();
    ArrayList<Settings2> documents = new ArrayList<>();
    String customerPhoto;
    WidgetStyle membership;
    ArrayList<Record> benefits = new ArrayList<>();
    /**
     * Module index of the coupons module as returned by the session. -1 selects the "missing
     * module" handling and hides the show-all button.
     */
    int couponLimit;
    ArrayList<ContentBlock> coupons = new ArrayList<>();
    /**
     * Same -1 convention as couponLimit, for the appointments module.
     */
    int calendarLimit;
    ArrayList<Voucher> calendarEvents = new ArrayList<>();
    /**
     * Same -1 convention, for the orders module.
     */
    int orderLimit;
    ArrayList<Profile2> wishList = new ArrayList<>();
    /**
     * Filled by buildFriendsTab. Whether it is empty picks the header button text in
     * showInviteMessage.
     */
    ArrayList<SortableItem> friends = new ArrayList<>();
    /**
     * Kept in a field because addDocument and addDocumentView insert into it after
     * buildDocumentsTab has run.
     */
    LinearLayout documentsLayout;
    /**
     * When true, each build method empties its container before adding views, so a rebuild does
     * not duplicate items. showTabContents sets it back to false, and the register button sets it
     * to true.
     */
    boolean needsRefresh;
    /**
     * Defaults to "0" and is overwritten from the "push_type" argument. The value "9" makes
     * setupTabs preselect the documents tab when there is one.
     */
    private String pushType = "0";
    /**
     * Index of the last selected tab. onTabChanged updates it and onResume restores it.
     */
    int currentTab = 0;
    /**
     * Each of these is set in setupTabs to the entry's position in tabs, counting every entry
     * whether or not it produced a tab. The value stays -1 when the key is absent, which the
     * comparisons with currentTab rely on.
     */
    int documentsTabIndex = -1;
    int requestsTabIndex = -1;
    int pushTabIndex = -1;
    int benefitsTabIndex = -1;
    /**
     * Set on a document card click so that getJSON(88) can update the right in-memory entry after
     * the download.
     */
    int selectedDocumentIndex = -1;
    int friendsTabIndex = -1;
    /**
     * The document last tapped. getJSON uses its getRewardCount() value as the row id to update,
     * and downloadDocument uses its getStatus() as the file type.
     */
    Settings2 selectedDocument = new Settings2();
    /**
     * Set when a payment-request card is opened. markSelectedRequestPaid reads it and always
     * resets it to -1.
     */
    int selectedRequestIndex = -1;
    /**
     * From the "open_tab" argument, with "" when it is absent. Only "notifications" and "benefits"
     * have an effect.
     */
    String openTab = "";
    /**
     * A TabHost spec tag (such as "push" or "calendar", not the tab key) selected once all
     * contents are built.
     */
    private String tabToOpen = "";

    /**
     * Runs once per fragment instance. It redirects badge callbacks from the messaging service to
     * this fragment (onPause hands them back to the activity), creates the database and image
     * helpers, and reads the launch arguments. getArguments() must not be null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        MyFirebaseMessagingService.setBadgeListener(this);
        databaseHelper = new DatabaseHelper(activity);
        imageLoader = new ImageLoader(activity);
        readArguments();
        Bundle args = getArguments();
        // A missing argument becomes "" so that the isEmpty check in setupTabs can treat it as "no
        // tab requested".
        openTab = args.getString("open_tab") == null ? "" : args.getString("open_tab");
    }

    /**
     * Inflates the layout and keeps the inflater and container in fields, because setupTabs and
     * the build methods inflate child layouts against them later. The customer id comes from the
     * device id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.container = container;
        View viewMain = inflater.inflate(R.layout.frame_personal_zone, container, false);
        Bundle args = getArguments();
        // Only a present "push_type" replaces the "0" default. Otherwise a value from an earlier
        // view creation stays.
        if (args.getString("push_type") != null) {
            pushType = args.getString("push_type");
        }
        rootView = viewMain;
        this.inflater = inflater;
        custId = AppGlobals.Device.deviceId;
        // Starts with the backdrop off; setupTabs later applies the real session value once the
        // tabs exist.
        setBackdropTheme(false);
        getActivity().findViewById(R.id.imgButtonSettings).setVisibility(View.VISIBLE);
        // The tab list is read again on every view creation, so changes to the session's tab
        // configuration show up when the view is rebuilt.
        tabs = AppState.Session.getPersonalZoneTabs();
        setupTabs();
        return viewMain;
    }

    /**
     * Builds the TabHost from tabs, wires the tab-change listener, picks the first tab to show,
     * and then fetches or shows data. onCustomResult calls it again after clearAllTabs, so it must
     * work on a TabHost that has no tabs.
     */
    private void setupTabs() {
        Bundle bundle2 = getArguments();
        if (bundle2.containsKey("tabToOpen")) {
            tabToOpen = bundle2.getString("tabToOpen");
        }
        // The progress dialog shown here is dismissed either in showTabContents or on the error
        // path of MessageHandler.
        if (getActivity() != null) {
            BizActivity bizAC = (BizActivity) getActivity();
            bizAC.showProgress(getResources().getString(R.string.menu_label_26));
        }
        tabHost = (TabHost) rootView.findViewById(R.id.tabHost);
        // A TabHost used outside a TabActivity must be set up before addTab, or adding tabs fails.
        tabHost.setup();
        tabHost.getTabWidget().setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        HorizontalScrollView tabsScroll = (HorizontalScrollView) rootView.findViewById(R.id.tabsScroll);
        tabsScroll.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        // With three tabs or fewer, the strip is sized to wrap its content and centred instead of
        // filling the scroll view. For example, two tabs sit together in the middle rather than
        // stretching across the width.
        if (tabs.size() <= 3) {
            tabsScroll.setFillViewport(false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
                    (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            rootView.findViewById(android.R.id.tabs).setLayoutParams(lp);
        }
        // Counts every entry of tabs, including skipped or unknown ones, and is what the *TabIndex
        // fields are set from.
        int countr = 0;
        for (KeyValue2 tab : tabs) {
            switch (tab.getKey()) {
                // Each case follows the same steps: inflate the tab's content layout into
                // android.R.id.tabcontent, point the spec at the id inside that layout, and add an
                // indicator whose view tag is the tab key. refreshNotificationBadge and the badge
                // lookup in createTabIndicator rely on that tag.
                case "membership":
                    TabHost.TabSpec spec1 = tabHost.newTabSpec("membership");
                    View tabView = inflater.inflate(R.layout.tab_membership, container, false);
                    ((FrameLayout) rootView.findViewById(android.R.id.tabcontent)).addView(tabView);
                    spec1.setContent(R.id.tabMembership);
                    spec1.setIndicator(createTabIndicator(AppUtils.decodeText(tab.getLabel()), "mod14.svg", "membership"));
                    tabHost.addTab(spec1);
                    break;
                case "coupons":
                    TabHost.TabSpec spec3 = tabHost.newTabSpec("coupons");
                    View tab3 = inflater.inflate(R.layout.tab_coupons, container, false);
                    ((FrameLayout) rootView.findViewById(android.R.id.tabcontent)).addView(tab3);
                    spec3.setContent(R.id.tabCupons);
                    spec3.setIndicator(createTabIndicator(AppUtils.decodeText(tab.getLabel()), "mod26.svg", "coupons"));
                    tabHost.addTab(spec3);
                    break;
                case "notifications":
                    pushTabIndex = countr;
                    // The spec tag is "push" while the indicator tag stays "notifications".
                    // onTabChanged maps "push" back to the key before resetting the badge.
                    TabHost.TabSpec specPush = tabHost.newTabSpec("push");
                    View tabPush = inflater.inflate(R.layout.tab_push, container, false);
                    ((FrameLayout) rootView.findViewById(android.R.id.tabcontent)).addView(tabPush);
                    specPush.setContent(R.id.tabPush);
                    specPush.setIndicator(createTabIndicator(AppUtils.decodeText(tab.getLabel()), "mod23.svg", "notifications"));
                    tabHost.addTab(specPush);
                    break;
                case "orders":
                    TabHost.TabSpec spec5 = tabHost.newTabSpec("orders");
                    View tab5 = inflater.inflate(R.layout.tab_orders, container, false);
                    ((FrameLayout) rootView.findViewById(android.R.id.tabcontent)).addView(tab5);
                    spec5.setContent(R.id.tabOrders);
                    spec5.setIndicator(createTabIndicator(AppUtils.decodeText(tab.getLabel()), "mod9.svg", "orders"));
                    tabHost.addTab(spec5);
                    break;
                case "appointments":
                    // The spec tag is "calendar" while the indicator and badge key is
                    // "appointments". onTabChanged translates between them.
                    TabHost.TabSpec spec7 = tabHost.newTabSpec("calendar");
                    View tab7 = inflater.inflate(R.layout.tab_calendar, container, false);
                    ((FrameLayout) rootView.findViewById(android.R.id.tabcontent)).addView(tab7);
                    spec7.setContent(R.id.tabCalendar);
                    spec7.setIndicator(createTabIndicator(AppUtils.decodeText(tab.getLabel()), "mod17.svg", "appointments"));
                    tabHost.addTab(spec7);
                    break;
                case "wishlist":
                    TabHost.TabSpec specWish = tabHost.newTabSpec("wishlist");
                    View tabWish = inflater.inflate(R.layout.tab_wish_list, container, false);
                    ((FrameLayout) rootView.findViewById(android.R.id.tabcontent)).addView(tabWish);
                    specWish.setContent(R.id.tabWishList);
                    specWish.setIndicator(createTabIndicator(AppUtils.decodeText(tab.getLabel()), "mod33.svg", "wishlist"));
                    tabHost.addTab(specWish);
                    break;
                case "invitefriends":
                    // The friends tab exists only when the "biz_x" setting is "1". When it does
                    // not, friendsTabIndex stays -1, and showTabContents applies the same test
                    // before building the tab.
                    if (AppUtils.getSetting("biz_x").equals("1")) {
                        friendsTabIndex = countr;
                        TabHost.TabSpec friendsSpec = tabHost.newTabSpec("friends");
                        View friendsTab = inflater.inflate(R.layout.tab_friends, container, false);
                        ((FrameLayout) rootView.findViewById(android.R.id.tabcontent)).addView(friendsTab);
                        friendsSpec.setContent(R.id.tabFriends);
                        friendsSpec.setIndicator(createTabIndicator(AppUtils.decodeText(tab.getLabel()), "infite_friend.svg", "invitefriends"));
                        tabHost.addTab(friendsSpec);
                    }
                    break;
                case "requests":
                    requestsTabIndex = countr;
                    TabHost.TabSpec specRequest = tabHost.newTabSpec("requests");
                    View tabRequest = inflater.inflate(R.layout.tab_requests, container, false);
                    ((FrameLayout) rootView.findViewById(android.R.id.tabcontent)).addView(tabRequest);
                    specRequest.setContent(R.id.tabRequests);
                    specRequest.setIndicator(createTabIndicator(AppUtils.decodeText(tab.getLabel()), "mod8.svg", "requests"));
                    tabHost.addTab(specRequest);
                    break;
                case "benefits":
                    benefitsTabIndex = countr;
                    TabHost.TabSpec specBenefit = tabHost.newTabSpec("benefits");
                    View tabBenefit = inflater.inflate(R.layout.tab_benefit, container, false);
                    ((FrameLayout) rootView.findViewById(android.R.id.tabcontent)).addView(tabBenefit);
                    specBenefit.setContent(R.id.tabBenefits);
                    specBenefit.setIndicator(createTabIndicator(AppUtils.decodeText(tab.getLabel()), "mod6.svg", "benefits"));
                    tabHost.addTab(specBenefit);
                    break;
                case "documents":
                    documentsTabIndex = countr;
                    TabHost.TabSpec specDoc = tabHost.newTabSpec("documents");
                    View tab11 = inflater.inflate(R.layout.tab_documents, container, false);
                    ((FrameLayout) rootView.findViewById(android.R.id.tabcontent)).addView(tab11);
                    specDoc.setContent(R.id.tabDocuments);
                    specDoc.setIndicator(createTabIndicator(AppUtils.decodeText(tab.getLabel()), "mod12.svg", "documents"));
                    tabHost.addTab(specDoc);
                    break;
                // Unknown keys produce no tab but still advance countr.
                default:
                    break;
            }
            countr++;
        }

        // On every tab change this clears that tab's badge both on the server side and in the
        // session, restyles the indicators, resets the activity's bottom bars, and shows or hides
        // the floating add-document button.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {

                // Kept so that onResume can reselect the same tab after the fragment comes back.
                currentTab = tabHost.getCurrentTab();
                String tag = tabHost.getCurrentTabTag();
                // Maps spec tags back to badge keys. Selecting the "push" tab, for example, resets
                // the "notifications" badge rather than a "push" entry that the session does not
                // use.
                if (tag.equals("push")) {
                    tag = "notifications";
                }
                if (tag.equals("calendar")) {
                    tag = "appointments";
                }
                LoyaltyRepository.resetCustomerBadge(tag);
                // Hides the badge bubble on the selected tab's indicator straight away, without
                // waiting for a badge refresh.
                tabHost.getCurrentTabView().findViewById(R.id.notificationTextList).setVisibility(View.INVISIBLE);

                // For layouts other than "1", badges are refreshed early and any failure is
                // ignored. The call at the end of this block runs for every layout.
                if (!((BizActivity) activity).layoutType.equals("1")) {

                    try {
                        ((BizActivity) activity).refreshBadges();
                    } catch (Exception e) {
                    }
                }
                // Stores "0" rather than removing the entry, so createTabIndicator and
                // refreshNotificationBadge read a zero count and keep the bubble hidden.
                AppState.Session.badgeCounts.remove(tag);
                AppState.Session.badgeCounts.put(tag, "0");
                BizActivity bc = (BizActivity) activity;
                bc.refreshBadges();
                // Restyles all indicators so that only the new current tab is at full opacity and
                // shows the accent underline.
                styleTabIndicators();
                getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.GONE);
                getActivity().findViewById(R.id.bottom_shade).setVisibility(View.GONE);
                // Layout type "1" shows the activity menu again on every tab change.
                if (((BizActivity) getActivity()).layoutType.equals("1")) {
                    showMenu();
                }
                // The floating add-document button is visible only on the documents tab. On the
                // friends tab, showInviteMessage updates the header button and the floating
                // button's visibility is left as it was.
                if (documentsTabIndex == currentTab) {
                    getActivity().findViewById(R.id.floatingButton).setVisibility(View.VISIBLE);
                    if (((BizActivity) getActivity()).layoutType.equals("1")) {
                        getActivity().findViewById(R.id.floatingspace).setVisibility(View.VISIBLE);
                    }
                } else if (friendsTabIndex == currentTab) {
                    showInviteMessage();
                } else {
                    getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);
                }
            }
        });

        // Runs once after all tabs are added, so the first tab's highlight is correct before any
        // tab change happens.
        styleTabIndicators();

        // A push of type "9" preselects the documents tab when that tab exists.
        if (documentsTabIndex > -1 && pushType.equals("9")) {
            tabHost.setCurrentTab(documentsTabIndex);
            tabHost.getTabWidget().focusCurrentTab(documentsTabIndex);
        }

        // Runs after the push-type check, so a matching open_tab decides the final selection when
        // both apply.
        if (!openTab.isEmpty()) {
            switch (openTab) {
                case "notifications":
                    if (pushTabIndex > -1) {
                        tabHost.setCurrentTab(pushTabIndex);
                        tabHost.getTabWidget().focusCurrentTab(pushTabIndex);
                    }
                    break;
                case "benefits":
                    if (benefitsTabIndex > -1) {
                        tabHost.setCurrentTab(benefitsTabIndex);
                        tabHost.getTabWidget().focusCurrentTab(benefitsTabIndex);
                    }
                    break;
                default:
                    break;
            }
        }

        // Applies the session's backdrop setting now that the tab views exist.
        setBackdropTheme(AppState.Session.isBackdropEnabled());
        setupHeaderUser(false);

        // The first creation fetches from the server. A later call with data already held (for
        // example after the view is rebuilt) rebuilds the tabs from local stores without a network
        // round trip.
        if (responseData == null) {
            startFetch();
        } else {
            showTabContents();
        }
    }

    /**
     * Chooses the header button text by whether any invited friends have been loaded: "start
     * inviting" for none, "invite more" otherwise.
     */
    private void showInviteMessage() {
        if (friends.size() == 0) {
            setupHeaderButton(getResources().getString(R.string.start_inviting));
        } else {
            setupHeaderButton(getResources().getString(R.string.invite_more_friends));
        }
    }

    /**
     * Resets every indicator to the dimmed style and then highlights the current one. Icons are
     * loaded again on every call, so this must run after all tabs exist and after each tab change.
     */
    private void styleTabIndicators() {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // Focusable-in-touch-mode views take focus on the first tap instead of clicking. The
            // touch listener calls performClick on ACTION_UP when the view lacks focus, so a
            // single tap selects the tab. It returns false so that normal touch handling still
            // runs.
            tabHost.getTabWidget().getChildAt(i).setFocusableInTouchMode(true);
            tabHost.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!v.hasFocus()) {
                            v.performClick();
                        }
                    }
                    return false;
                }
            });
            TextView textTab = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.textView);
            // Text colour is the contrast of the background colour, and every tab starts at 70%
            // opacity.
            textTab.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));
            textTab.setAlpha((float) 0.7);
            LinearLayout indicator = (LinearLayout) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.indicator);
            indicator.setBackgroundColor(Color.TRANSPARENT);
            ImageView icon = (ImageView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.imageView);
            // The icon tag holds the SVG file name set in createTabIndicator. With theme "dark"
            // and tag "mod9.svg", the icon is fetched from "<themeUrl>/templates/dark/mod9.svg",
            // cached under "theme/dark", tinted with the contrast colour and sized 50 by 50.
            String tag = icon.getTag().toString();
            String iFile = String.format("%s/templates/%s/%s", AppUtils.getSetting("themeUrl", activity), AppState.Session.ColorScheme.getThemeName(), tag);
            String cDirectory = String.format("theme/%s", AppState.Session.ColorScheme.getThemeName());
            imageLoader.loadSvg(iFile, tag, icon, cDirectory, AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor()), 50, 50);
            icon.setAlpha((float) 0.7);
        }
        // Only the current tab's text and icon return to full opacity, and only its underline gets
        // the accent colour.
        TextView textTab = (TextView) tabHost.getCurrentTabView().findViewById(R.id.textView);
        textTab.setAlpha((float) 1);
        textTab.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));
        LinearLayout indicator = (LinearLayout) tabHost.getCurrentTabView().findViewById(R.id.indicator);
        indicator.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
        ImageView icon = (ImageView) tabHost.getCurrentTabView().findViewById(R.id.imageView);
        icon.setAlpha((float) 1);
    }

    /**
     * Inflates one tab indicator. The view tag is the tab key, used by findViewWithTag when a
     * badge changes, and the icon tag is the SVG file name that styleTabIndicators loads. A badge
     * bubble is shown only when the session has a count for this key that is neither null nor "0".
     */
    private View createTabIndicator(String label, String img, String tabTag) {
        View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_layout, container, false);
        tabIndicator.setTag(tabTag);
        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.imageView);
        LinearLayout baseButton = (LinearLayout) tabIndicator.findViewById(R.id.baseButton);
        if (AppState.Session.badgeCounts != null) {
            String badge = AppState.Session.badgeCounts.get(tabTag);
            if (badge != null && !badge.equals("0")) {
                tabIndicator.findViewById(R.id.notificationTextList).setVisibility(View.VISIBLE);
                ((TextView) tabIndicator.findViewById(R.id.notificationTextList)).setText(badge);
            }
        }
        // The layout's button background must be a GradientDrawable for this cast. It is filled
        // with the primary colour at 90% alpha.
        GradientDrawable bgDrawable = (GradientDrawable) baseButton.getBackground();
        bgDrawable.setColor(AppUtils.adjustAlpha(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()), 0.90f));
        icon.setTag(img);
        TextView text = (TextView) tabIndicator.findViewById(R.id.textView);
        text.setText(label);
        return tabIndicator;
    }

    /**
     * When online, a background thread collects the last known chat, push and reminder ids plus
     * the stored "validPhoneNumber" setting, calls the personal-zone API, stores the reply in
     * responseData and posts message 1. Any exception posts message 0 with a communication-error
     * text. When offline, the tabs are built at once from whatever is already stored locally.
     */
    public void startFetch() {
        if (AppUtils.isNetworkAvailable(activity)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String chatLastID = ChatManager.getLastMessageId(AppState.Session.appSettings.getBizId(), custId);
                        String pushLastID = PushNotifications.getLatestPushId(AppState.Session.appSettings.getBizId());
                        String pushRemLastID = PushNotifications.getLatestReminderId(AppState.Session.appSettings.getBizId());
                        String lastLatLngPush = AppUtils.getSetting("validPhoneNumber", getActivity());
                        responseData = ApiClient.getPersonalZone(AppState.Session.appSettings.getBizId(), "", chatLastID, pushLastID, pushRemLastID, lastLatLngPush, activity);
                        // The handler runs the rest of the work (saving sections and building
                        // tabs) on the UI thread, because views cannot be touched from this worker
                        // thread.
                        handler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            Log.e("error", e.getMessage());
                        }
                        errorMessage = activity.getResources().getString(R.string.comunication_error);
                        handler.sendEmptyMessage(0);
                    }
                }
            }).start();
        } else {
            showTabContents();
        }
    }

    /**
     * Calls one build method per entry in tabs, in tab order, using the same "biz_x" rule for
     * friends as setupTabs. needsRefresh is cleared only after every builder has used it.
     */
    private void showTabContents() {
        for (KeyValue2 tab : tabs) {
            switch (tab.getKey()) {
                case "membership":
                    buildMembershipCard();
                    break;
                case "coupons":
                    buildCouponTab(tab.getLabel());
                    break;
                case "notifications":
                    buildPushTab(tab.getLabel());
                    break;
                case "orders":
                    buildOrdersTab(tab.getLabel());
                    break;
                case "appointments":
                    buildCalendarTab(tab.getLabel());
                    break;
                case "wishlist":
                    buildWishListTab(tab.getLabel());
                    break;
                case "invitefriends":
                    if (AppUtils.getSetting("biz_x").equals("1")) {
                        buildFriendsTab(tab.getLabel());
                    }
                    break;
                case "benefits":
                    buildBenefitsTab(tab.getLabel());
                    break;
                case "requests":
                    buildRequestsTab(tab.getLabel());
                    break;
                case "documents":
                    buildDocumentsTab(tab.getLabel());
                    break;
                default:
                    break;
            }
        }
        needsRefresh = false;
        BizActivity bc = (BizActivity) getActivity();
        // Dismisses the progress shown in setupTabs.
        bc.dismissProgress();
        // tabToOpen is matched against spec tags, so it must be, for example, "push" or "calendar"
        // rather than the tab key.
        if (!tabToOpen.equals("")) {
            tabHost.setCurrentTabByTag(tabToOpen);
        }
    }

    /**
     * Fills the appointments tab from ScheduleApi.queryMeetings. When the module index is -1, the
     * show-all button is hidden and an empty list shows a "missing" card with a notify button.
     * Otherwise show-all opens the module, and an empty list shows a plain empty card and relabels
     * the button. Non-empty lists become event cards in both cases.
     */
    private void buildCalendarTab(String label) {
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.tabCalendarContent);
        // Without a refresh, views are appended to whatever the container already holds.
        if (needsRefresh) {
            list.removeAllViews();
        }
        calendarEvents = ScheduleApi.queryMeetings(true);
        TextView tabLabel = (TextView) rootView.findViewById(R.id.tabCalendarLabel);
        tabLabel.setText(label);
        tabLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        calendarLimit = AppState.Session.getModuleIndex("17");
        LinearLayout showAllWrapper = (LinearLayout) rootView.findViewById(R.id.showAllWrapper);
        TextView showAllButton = (TextView) rootView.findViewById(R.id.btn_show_all);
        showAllButton.setText(getResources().getString(R.string.menu_label_279));
        showAllButton.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));
        GradientDrawable background = (GradientDrawable) showAllButton.getBackground();
        background.setColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        // The show-all button opens the appointments module only when that module is present.
        if (calendarLimit == -1) {
            showAllWrapper.setVisibility(View.GONE);
        } else {
            showAllWrapper.setVisibility(View.VISIBLE);
            showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openModule("17", true);
                }
            });
        }
        if (calendarLimit == -1) {
            // The missing-module card is inflated before the emptiness test and is added only when
            // there are no events.
            final View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_missing_layout), null);
            if (calendarEvents.size() == 0) {
                final TextView emptyMessage = (TextView) viewItem.findViewById(R.id.textEmptyMessage);
                emptyMessage.setText(getResources().getString(R.string.menu_label_296).replace("#bizname#", AppState.Session.appSettings.getBizName()));
                emptyMessage.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                final TextView notifyMissing = (TextView) viewItem.findViewById(R.id.notifyMissing);
                notifyMissing.setText(getResources().getString(R.string.menu_label_301));
                notifyMissing.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
                GradientDrawable background2 = (GradientDrawable) showAllButton.getBackground();
                background2.setColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
                // Tapping notify hides the button, replaces the message with an acknowledgement,
                // and sends notifyMissingModule on a worker thread. A failure is only logged and
                // the acknowledgement stays on screen.
                notifyMissing.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyMissing.setVisibility(View.GONE);
                        emptyMessage.setText(getResources().getString(R.string.menu_label_300));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ApiClient.notifyMissingModule(AppState.Session.appSettings.getBizId(), "17", customerName, activity);
                                } catch (Exception e) {
                                    if (e.getMessage() != null) {
                                        Log.e("error", e.getMessage());
                                    }
                                }
                            }
                        }).start();
                    }
                });
                list.addView(viewItem);
            } else {
                for (int i = 0; i < calendarEvents.size(); i++) {
                    addCalendarEvent(list, i, false);
                }
            }
        } else {
            if (calendarEvents.size() == 0) {
                View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_empty_layout), null);
                // When the module exists but has no events, the show-all button gets a different
                // label in addition to the empty card.
                showAllButton.setText(getResources().getString(R.string.menu_label_292));
                final TextView emptyMessage = (TextView) viewItem.findViewById(R.id.textEmptyMessage);
                emptyMessage.setText(getResources().getString(R.string.menu_label_281));
                emptyMessage.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                list.addView(viewItem);
            } else {
                for (int i = 0; i < calendarEvents.size(); i++) {
                    addCalendarEvent(list, i, false);
                }
            }
        }
    }

    /**
     * Builds one appointment card from calendarEvents[i]. With forHomeScreen it uses the home
     * layout, whose "show all" link switches to tab index 1; this fragment always passes false.
     * getTerms() fills the "with" line, getCategory() and getStatus() hold the start and end
     * timestamps, and getBarcode() holds the event name.
     */
    private void addCalendarEvent(final LinearLayout destination, final int i, boolean forHomeScreen) {
        final View viewItem;
        if (forHomeScreen) {
            viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.event_selector_home), null);
            TextView txtEventLabel = (TextView) viewItem.findViewById(R.id.txtEventLabel);
            txtEventLabel.setText(getResources().getString(R.string.menu_label_421));
            txtEventLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            TextView txtService = (TextView) viewItem.findViewById(R.id.txtService);
            txtService.setText(String.format("%s:", getResources().getString(R.string.menu_label_400)));
            txtService.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
            TextView txtShowAll = (TextView) viewItem.findViewById(R.id.txtShowAll);
            txtShowAll.setText(getResources().getString(R.string.menu_label_422));
            txtShowAll.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
            txtShowAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabHost.setCurrentTab(1);
                }
            });
        } else {
            viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.event_selector), null);
        }
        TextView txtDateFrom = (TextView) viewItem.findViewById(R.id.txtDateFrom);
        TextView txtEventName = (TextView) viewItem.findViewById(R.id.txtEventName);
        TextView txtWith = (TextView) viewItem.findViewById(R.id.txtWith);
        TextView txtWithContent = (TextView) viewItem.findViewById(R.id.txtWithContent);
        TextView txtFrom = (TextView) viewItem.findViewById(R.id.txtFrom);
        TextView txtAddress = (TextView) viewItem.findViewById(R.id.txtAddress);
        TextView txtAddressContent = (TextView) viewItem.findViewById(R.id.txtAddressContent);
        TextView txtDateTo = (TextView) viewItem.findViewById(R.id.txtDateTo);
        ImageView employeePic = (ImageView) viewItem.findViewById(R.id.employeePic);
        LinearLayout employeBorder = (LinearLayout) viewItem.findViewById(R.id.employeBorder);
        CardView cv = (CardView) viewItem.findViewById(R.id.card_view);
        txtWith.setText(String.format("%s:", getResources().getString(R.string.menu_label_209)));
        txtWith.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        txtWithContent.setText(calendarEvents.get(i).getTerms().trim());
        txtWithContent.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        txtFrom.setText(String.format("%s:", getResources().getString(R.string.menu_label_210)));
        txtFrom.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        // Both timestamps must be numeric strings, because Long.valueOf throws on anything else
        // and nothing here catches it.
        String dateFrom = AppUtils.formatDate(Long.valueOf(calendarEvents.get(i).getCategory()).longValue());
        String timeFrom = AppUtils.formatTime(Long.valueOf(calendarEvents.get(i).getCategory()).longValue());
        String dateTo = AppUtils.formatDate(Long.valueOf(calendarEvents.get(i).getStatus()).longValue());
        String timeTo = AppUtils.formatTime(Long.valueOf(calendarEvents.get(i).getStatus()).longValue());
        String time;
        // Same-day events share one line, for example "<date>, 10:00 - 11:00", and the second date
        // line is hidden. An event ending on another day shows "<date>, 22:00 -" with the end date
        // and time on the hidden-by-default second line.
        if (dateFrom.equals(dateTo)) {
            time = String.format("%s - %s", timeFrom, timeTo);
            txtDateTo.setVisibility(View.GONE);
        } else {
            time = String.format("%s -", timeFrom);
            txtDateTo.setVisibility(View.VISIBLE);
        }
        txtDateFrom.setText(String.format("%s, %s", dateFrom, time));
        txtDateFrom.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        txtDateTo.setText(String.format("%s, %s", dateTo, timeTo));
        txtDateTo.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        txtAddress.setText(String.format("%s:", getResources().getString(R.string.menu_label_86)));
        txtAddress.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        txtAddressContent.setText(AppState.Session.getAddress());
        txtAddressContent.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        cv.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));
        // Removes backslash escaping from quotes, so Bob\'s becomes Bob's and \"x\" becomes "x".
        String fullText = calendarEvents.get(i).getBarcode().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
        txtEventName.setText(fullText);
        txtEventName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        try {
            // Loads the employee picture with the avatar placeholder. If this throws, the error is
            // logged and the border tint is skipped as well.
            imageLoader.loadImageWithPlaceholder(calendarEvents.get(i).getCode(), activity, employeePic, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 100, 100, R.drawable.avatar);
            employeBorder.getBackground().setColorFilter(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()), PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
        // A null destination builds the card without attaching it.
        if (destination != null) {
            destination.addView(viewItem);
        }
    }

    /**
     * Fills the coupons tab from the activity's getCoupons. The "missing" card appears only when
     * the module index is -1 and there are no coupons; with index -1 and some coupons, the coupons
     * are still listed but show-all stays hidden. A non-empty list also sets the activity's
     * hasCoupons flag to 1.
     */
    private void buildCouponTab(String label) {
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.tabCuponContent);
        if (needsRefresh) {
            list.removeAllViews();
        }
        coupons = ((BizActivity) getActivity()).getCoupons(bizId, "");
        TextView tabLabel = (TextView) rootView.findViewById(R.id.tabCuponLabel);
        tabLabel.setText(label);
        tabLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        couponLimit = AppState.Session.getModuleIndex("26");
        LinearLayout showAllWrapper = (LinearLayout) rootView.findViewById(R.id.showAllCuponWrapper);
        TextView showAllButton = (TextView) rootView.findViewById(R.id.btn_show_all_Cupon);
        showAllButton.setText(getResources().getString(R.string.menu_label_279));
        showAllButton.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));
        GradientDrawable background = (GradientDrawable) showAllButton.getBackground();
        background.setColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        if (couponLimit == -1) {
            showAllWrapper.setVisibility(View.GONE);
        } else {
            showAllWrapper.setVisibility(View.VISIBLE);
            showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show-all goes through handleModuleClick rather than openModule.
                    handleModuleClick("26");
                }
            });
        }
        if (couponLimit == -1 && coupons.size() == 0) {
            final View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_missing_layout), null);
            final TextView emptyMessage = (TextView) viewItem.findViewById(R.id.textEmptyMessage);
            emptyMessage.setText(getResources().getString(R.string.menu_label_297).replace("#bizname#", AppState.Session.appSettings.getBizName()));
            emptyMessage.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            final TextView notifyMissing = (TextView) viewItem.findViewById(R.id.notifyMissing);
            notifyMissing.setText(getResources().getString(R.string.menu_label_301));
            notifyMissing.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
            GradientDrawable background2 = (GradientDrawable) showAllButton.getBackground();
            background2.setColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
            notifyMissing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyMissing.setVisibility(View.GONE);
                    emptyMessage.setText(getResources().getString(R.string.menu_label_300));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ApiClient.notifyMissingModule(AppState.Session.appSettings.getBizId(), "26", customerName, activity);
                            } catch (Exception e) {
                                if (e.getMessage() != null) {
                                    Log.e("error", e.getMessage());
                                }
                            }
                        }
                    }).start();
                }
            });
            list.addView(viewItem);
        } else {
            if (coupons.size() == 0) {
                View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_empty_layout), null);
                showAllButton.setText(getResources().getString(R.string.menu_label_293));
                final TextView emptyMessage = (TextView) viewItem.findViewById(R.id.textEmptyMessage);
                emptyMessage.setText(getResources().getString(R.string.menu_label_282));
                emptyMessage.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                list.addView(viewItem);
            } else {
                ((BizActivity) getActivity()).hasCoupons = 1;
                for (int i = 0; i < coupons.size(); i++) {
                    addCouponView(list, i, false);
                }
            }
        }
    }

    /**
     * Builds one coupon card from coupons[position]. The ContentBlock getters carry the fields
     * MessageHandler stored under other names: getDefaultValue() is the coupon type badge,
     * getPlaceholder() the header, getRowId() the image and getCategory() the price. The card's
     * click opens the coupon info screen with the whole block serialised in the bundle.
     */
    private void addCouponView(final LinearLayout destination, final int position, boolean forHomeScreen) {
        final View viewItem;
        if (forHomeScreen) {
            viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.layout_cupon_home), null);
            CardView cupon = (CardView) viewItem.findViewById(R.id.card_view);
            cupon.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));

            TextView txtLabel = (TextView) viewItem.findViewById(R.id.txtEventLabel);
            txtLabel.setText(getResources().getString(R.string.menu_label_423));
            txtLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

            TextView txtShowAll = (TextView) viewItem.findViewById(R.id.txtShowAll);
            txtShowAll.setText(getResources().getString(R.string.menu_label_114));
            txtShowAll.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
            txtShowAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The home variant's link switches to tab index 2.
                    tabHost.setCurrentTab(2);
                }
            });
        } else {
            viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.layout_cupon), null);
        }
        TextView cuponType = (TextView) viewItem.findViewById(R.id.cuponType);
        TextView cuponClaimed = (TextView) viewItem.findViewById(R.id.cuponClaimed);
        TextView cuponHeader = (TextView) viewItem.findViewById(R.id.cuponHeader);
        TextView btnOK = (TextView) viewItem.findViewById(R.id.btn_ok);
        ImageView cuponImage = (ImageView) viewItem.findViewById(R.id.cuponImage);
        RelativeLayout mainLayout = (RelativeLayout) viewItem.findViewById(R.id.mainLayout);

        cuponType.setText(String.format("%s", coupons.get(position).getDefaultValue().trim()));
        // A non-empty getVideoId() marks the coupon as redeemed.
        if (!coupons.get(position).getVideoId().equals("")) {
            cuponClaimed.setText(getResources().getString(R.string.redeemed));
        }
        cuponHeader.setText(String.format("%s", coupons.get(position).getPlaceholder().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
        cuponHeader.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        cuponType.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
        cuponType.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        cuponClaimed.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        // The type badge is hidden when the trimmed type text is empty and shown otherwise.
        if (String.format("%s", coupons.get(position).getDefaultValue().trim()).equals("")) {
            cuponType.setVisibility(View.GONE);
        } else {
            cuponType.setVisibility(View.VISIBLE);
        }
        String imgURL = AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), coupons.get(position).getRowId().trim()), String.format("cup_%s", coupons.get(position).getRowId().trim()));
        // The cache name combines the theme id with the file part after the last slash. A resolved
        // URL ending in "/abc.png" with theme id "4" gives "cup_4_abc.png".
        final String localName = String.format("cup_%s_%s", AppState.Session.ColorScheme.getThemeId(), imgURL.substring(imgURL.lastIndexOf('/') + 1, imgURL.length()));
        // A cached image is decoded at 300 by 188 on the UI thread, and any error is ignored.
        if (imageLoader.isCached(localName, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()))) {
            try {
                Bitmap bmp = imageLoader.getCachedBitmap(localName, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 300, 188);
                cuponImage.setImageBitmap(bmp);
            } catch (Exception e) {
            }
        } else {
            // Otherwise the image is downloaded on a worker thread and masked and set on the UI
            // thread, because an ImageView may only be changed there. Errors, including a null
            // bitmap, are ignored.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmp = imageLoader.downloadBitmap(AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), coupons.get(position).getRowId().trim()),
                            coupons.get(position).getRowId().trim()), String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 300, 188);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cuponImage.setImageBitmap(AppUtils.applyMask(bmp, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), localName, R.drawable.coupon_mask_full, getActivity()));
                            } catch (Exception e) {
                            }

                        }
                    });
                }
            }).start();
        }
        mainLayout.setTag(position);
        btnOK.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
        btnOK.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        // A price of "0" shows a fixed label; any other value shows price and currency, for
        // example "15 $".
        if (coupons.get(position).getCategory().equals("0")) {
            btnOK.setText(getResources().getString(R.string.menu_label_270));
        } else {
            btnOK.setText(String.format("%s %s", coupons.get(position).getCategory(), AppState.Session.getCurrency()));
        }
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("Label", coupons.get(position).getPlaceholder().trim());
                b.putString("Layout", "coupon");
                b.putString("ms_view_type", "Coupons_Info");
                // selectedIndex, modId, bizId and bizNumMod are inherited fragment fields passed
                // along so that the opened screen knows its context.
                b.putInt("workingOnLocal", selectedIndex);
                b.putString("modID", modId);
                b.putString("biz_id", bizId);
                b.putString("biz_num_mod", bizNumMod);
                b.putString("biz_mod_mod_name", coupons.get(position).getPlaceholder().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                b.putSerializable("coupon_data", coupons.get(position));
                ((BizActivity) getActivity()).openScreen(b);
            }
        });
        if (destination != null) {
            destination.addView(viewItem);
        }
    }

    /**
     * Fills the notifications tab from PushNotifications.loadPushList. Show-all appears only when
     * there are messages. An empty list shows a card whose text has "#bizname#" replaced by the
     * business name.
     */
    private void buildPushTab(String heading) {
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.tabPushContent);
        if (needsRefresh) {
            list.removeAllViews();
        }
        pushMessages = PushNotifications.loadPushList(AppState.Session.appSettings.getBizId(), 5);
        TextView tabLabel = (TextView) rootView.findViewById(R.id.tabPushLabel);
        tabLabel.setText(heading);
        tabLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        LinearLayout showAllWrapper = (LinearLayout) rootView.findViewById(R.id.showAllPushWrapper);
        TextView showAllButton = (TextView) rootView.findViewById(R.id.btn_show_all_Push);
        showAllButton.setText(getResources().getString(R.string.menu_label_279));
        showAllButton.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));
        GradientDrawable background = (GradientDrawable) showAllButton.getBackground();
        background.setColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        if (pushMessages.size() == 0) {
            showAllWrapper.setVisibility(View.GONE);
        } else {
            showAllWrapper.setVisibility(View.VISIBLE);
            showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleModuleClick("29");
                }
            });
        }
        if (pushMessages.size() == 0) {
            View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_empty_layout), null);
            final TextView emptyMessage = (TextView) viewItem.findViewById(R.id.textEmptyMessage);
            emptyMessage.setText(getResources().getString(R.string.menu_label_280).replace("#bizname#", AppState.Session.appSettings.getBizName()));
            emptyMessage.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            list.addView(viewItem);
        } else {
            for (int i = 0; i < pushMessages.size(); i++) {
                addPushView(list, i, false);
            }
        }
    }

    /**
     * Builds one push card from pushMessages[i]. The card view and the details button are optional
     * (each layout may lack them). Time and message text are filled only when their source fields
     * are non-null.
     */
    private void addPushView(LinearLayout destination, final int i, boolean forHomeScreen) {
        final View viewItem;
        if (forHomeScreen) {
            viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_push_home), null);
        } else {
            viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_push_layout), null);
        }
        TextView txt_time = (TextView) viewItem.findViewById(R.id.txtTime);
        TextView txt_mess = (TextView) viewItem.findViewById(R.id.txtMess);
        TextView btn_ok = (TextView) viewItem.findViewById(R.id.btn_details);
        CardView cv = (CardView) viewItem.findViewById(R.id.card_view);
        if (cv != null) {
            cv.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View viewItem) {
                    String level_no, myMod_id, view_type;
                    // The parent id is the store value when it is present and not "0", otherwise
                    // the message index. Store "" with index 42 gives "42"; store "17" gives "17".
                    String masterID = AppUtils.isNullOrEmpty(pushMessages.get(i).getStore()) || pushMessages.get(i).getStore().equals("0") ? String.valueOf(pushMessages.get(i).getIndex()) : pushMessages.get(i).getStore();
                    // When a field is empty, the view type defaults to "Info", the module to "29"
                    // and the level to "1".
                    view_type = (AppUtils.isNullOrEmpty(pushMessages.get(i).getTerminal())) ? "Info" : pushMessages.get(i).getTerminal();
                    myMod_id = (AppUtils.isNullOrEmpty(pushMessages.get(i).getTime())) ? "29" : pushMessages.get(i).getTime();
                    level_no = (AppUtils.isNullOrEmpty(pushMessages.get(i).getCashier())) ? "1" : pushMessages.get(i).getCashier();
                    Bundle b = new Bundle();
                    b.putString("Layout", "push");
                    b.putString("ms_view_type", view_type);
                    b.putString("modID", myMod_id);
                    b.putString("ms_level_no", level_no);
                    b.putString("biz_id", bizId);
                    b.putString("biz_num_mod", bizNumMod);
                    b.putString("md_parent", masterID);
                    b.putString("biz_mod_mod_name", pushMessages.get(i).getAmount());
                    b.putString("frompush", "1");
                    // The push is marked as opened on the server only when the device is online.
                    if (AppUtils.isNetworkAvailable(activity)) {
                        PushNotifications.markPushOpened(masterID);
                    }

                    if (AppUtils.isNetworkAvailable(activity)) {
                        // getDate() selects the target: "6" or "7" opens the PopUp activity with a
                        // slide-up animation, "-1" or "10" shows the message text as an error
                        // toast, and any other value opens a screen on the back stack. When
                        // offline, the message is shown as a toast instead.
                        if (pushMessages.get(i).getDate().equals("6") || pushMessages.get(i).getDate().equals("7")) {
                            Intent intent = new Intent(activity, PopUp.class);
                            intent.putExtras(b);
                            startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                        } else {
                            if (pushMessages.get(i).getDate().equals("-1") || pushMessages.get(i).getDate().equals("10")) {
                                AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                                        pushMessages.get(i).getAmount(), "error", false);
                            } else {
                                ((BizActivity) getActivity()).openScreenWithBackStack(b, true);
                            }
                        }
                    } else {
                        AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                                pushMessages.get(i).getAmount(), "error", false);
                    }
                }
            });
        }
        if (btn_ok != null) {
            btn_ok.setText(getResources().getString(R.string.menu_label_397));
            btn_ok.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        }
        if (pushMessages.get(i).getReference() != null) {
            String time = pushMessages.get(i).getReference().trim();
            if (!AppUtils.isNullOrEmpty(time)) {
                // A non-empty timestamp is shown as a formatted date and time. An empty one leaves
                // the text unchanged but still applies the faded colour.
                time = String.format("%s %s", AppUtils.formatDate(time), AppUtils.formatTime(time));
                txt_time.setText(time);
            }
            txt_time.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        }
        if (pushMessages.get(i).getAmount() != null) {
            String message = pushMessages.get(i).getAmount().trim();
            // The message is shown with backslash-escaped quotes restored.
            txt_mess.setText(message.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
            txt_mess.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        }
        if (destination != null) {
            destination.addView(viewItem);
        }
    }

    /**
     * Fills the benefits tab from the session. With no benefits, the missing layout is reused with
     * its notify wrapper hidden, so only the message shows.
     */
    private void buildBenefitsTab(String heading) {
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.tabBenefitsContent);
        if (needsRefresh) {
            list.removeAllViews();
        }
        TextView tabLabel = (TextView) rootView.findViewById(R.id.tabBenefitsLabel);
        tabLabel.setText(heading);
        tabLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        benefits = AppState.Session.getBenefits();
        if (benefits.size() > 0) {
            for (int i = 0; i < benefits.size(); i++) {
                addBenefitView(list, i, false);
            }
        } else {
            View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_missing_layout), null);
            TextView emptyMessage = (TextView) viewItem.findViewById(R.id.textEmptyMessage);
            emptyMessage.setText(getResources().getString(R.string.menu_label_377));
            emptyMessage.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            LinearLayout wrapper = (LinearLayout) viewItem.findViewById(R.id.missingWrapper);
            wrapper.setVisibility(View.GONE);
            list.addView(viewItem);
        }
    }

    /**
     * Builds a card for benefits[i] by its type. The code uses only the first card from
     * getLoyaltyCards for that benefit's id, and adds nothing when there is none. Loyalty cards
     * show a stamp summary. The other listed types hide that summary and may add a points suffix
     * to the header. Unknown types produce nothing.
     */
    private void addBenefitView(LinearLayout destination, final int i, boolean forHomeScreen) {
        switch (benefits.get(i).getType()) {
            case "loyalty": {
                ArrayList<LoyaltyCard> loyalties = AppState.getLoyaltyCards(String.valueOf(benefits.get(i).getId()), getActivity());
                // An empty card list skips this benefit silently, with no empty card.
                if (loyalties.size() > 0) {
                    final LoyaltyCard singleCard = loyalties.get(0);
                    // The benefit type is set on the card so that the info screen opened from it
                    // receives the type inside the serialised card.
                    singleCard.setBenefitType("loyalty");
                    final View viewItem;
                    if (forHomeScreen) {
                        viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.layout_loyalty_home), null);
                        CardView cupon = (CardView) viewItem.findViewById(R.id.card_view);
                        cupon.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));

                        TextView txtLabel = (TextView) viewItem.findViewById(R.id.txtEventLabel);
                        txtLabel.setText(getResources().getString(R.string.menu_label_433));
                        txtLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

                        TextView txtShowAll = (TextView) viewItem.findViewById(R.id.txtShowAll);
                        txtShowAll.setText(getResources().getString(R.string.menu_label_379));
                        txtShowAll.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
                        TextView subType = (TextView) viewItem.findViewById(R.id.benefitType);
                        subType.setText(getResources().getString(R.string.menu_label_430));
                        subType.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
                        TextView benefitText = (TextView) viewItem.findViewById(R.id.subType);
                        benefitText.setText(getResources().getString(R.string.menu_label_431));
                        benefitText.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
                        TextView redeamText = (TextView) viewItem.findViewById(R.id.redeam);
                        redeamText.setText(getResources().getString(R.string.menu_label_432));
                        redeamText.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));

                        ImageView loImageStamp = (ImageView) viewItem.findViewById(R.id.loImageStamp);
                        String iFile = String.format("%s/templates/%s/stamp.svg", AppUtils.getSetting("themeUrl", activity), AppState.Session.ColorScheme.getThemeName());
                        String cDirectory = String.format("theme/%s", AppState.Session.ColorScheme.getThemeName());
                        imageLoader.loadSvg(iFile, "stamp.svg", loImageStamp, cDirectory, AppState.Session.ColorScheme.getPrimaryColor(), 70, 70);
                        TextView subDate = (TextView) viewItem.findViewById(R.id.subDate);
                        subDate.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                        subDate.setText(String.format("%s", AppUtils.formatDate(singleCard.getBenefitDate())));
                        ImageView loImage = (ImageView) viewItem.findViewById(R.id.loImage);
                        imageLoader.loadImage(singleCard.getImageUrl(), activity, loImage, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 250, 157);
                        txtShowAll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The home variant's link switches to tab index 5.
                                tabHost.setCurrentTab(5);
                            }
                        });
                    } else {
                        viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.layout_loyalty_card), null);
                    }
                    String cardTypeStr = "";
                    // Builds the badge from stamps and reward. With stamp number 10 and reward 1,
                    // "plus" gives "10 + 1" and "discount" with reward 20 gives "10 + 20%". "gift"
                    // gives "10 + " and shows a prize icon; any other program type leaves the
                    // badge blank.
                    switch (singleCard.getProgramType()) {
                        case "plus":
                            cardTypeStr = String.format("%s + %s", singleCard.getStampNumber(), singleCard.getRewardNumber());
                            break;
                        case "discount":
                            cardTypeStr = String.format("%s + %s%%", singleCard.getStampNumber(), singleCard.getRewardNumber());
                            break;
                        case "gift":
                            cardTypeStr = String.format("%s + ", singleCard.getStampNumber());
                            viewItem.findViewById(R.id.presentIcon).setVisibility(View.VISIBLE);
                            imageLoader.loadSvg(String.format("%s/templates/%s/prize.svg", AppUtils.getSetting("themeUrl", activity), AppState.Session.ColorScheme.getThemeName()), "prize.svg", (ImageView) viewItem.findViewById(R.id.presentIcon), String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()), AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor()), 36, 36);
                            break;
                        default:
                            break;
                    }
                    ((TextView) viewItem.findViewById(R.id.cardType)).setText(cardTypeStr);
                    // A redeemed card shows the redeemed label. Otherwise it shows progress, for
                    // example "3/10 " followed by the stamps label.
                    if (singleCard.getCustomerCardRedeemed().equals("1")) {
                        ((TextView) viewItem.findViewById(R.id.cardClaimed)).setText(getResources().getString(R.string.redeemed));
                    } else {
                        ((TextView) viewItem.findViewById(R.id.cardClaimed)).setText(String.format("%s/%s %s", singleCard.getStamps(), singleCard.getStampNumber(), getResources().getString(R.string.menu_label_386)));
                    }
                    ((TextView) viewItem.findViewById(R.id.cardHeader)).setText(String.format("%s", singleCard.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
                    ((TextView) viewItem.findViewById(R.id.cardHeader)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                    ((TextView) viewItem.findViewById(R.id.cardType)).setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));
                    viewItem.findViewById(R.id.cardTypeWrapper).setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
                    ((TextView) viewItem.findViewById(R.id.cardClaimed)).setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
                    String imgURL = AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), singleCard.getImageUrl().trim()), String.format("cup_%s", singleCard.getImageUrl().trim()));
                    final String lastName = AppState.Session.ColorScheme.getThemeId();
                    final ImageView cardImage = (ImageView) viewItem.findViewById(R.id.cardImage);
                    // Same naming rule as coupons but with a "card_" prefix: theme id "4" and file
                    // "xyz.png" give "card_4_xyz.png".
                    final String localName = String.format("card_%s_%s", lastName, imgURL.substring(imgURL.lastIndexOf('/') + 1, imgURL.length()));
                    if (imageLoader.isCached(localName, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()))) {
                        try {
                            Bitmap bmp = imageLoader.getCachedBitmap(localName, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 300, 188);
                            cardImage.setImageBitmap(bmp);
                        } catch (Exception e) {
                        }
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap bmp = imageLoader.downloadBitmap(AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), singleCard.getImageUrl().trim()),
                                        singleCard.getImageUrl().trim()), String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 300, 188);
                                try {
                                    // Waits 500 ms after the download before posting the image to
                                    // the UI thread. Interruption is ignored.
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The mask is applied only when the download returned a
                                        // bitmap, so a failed download leaves the card without an
                                        // image.
                                        if (bmp != null) {
                                            cardImage.setImageBitmap(AppUtils.applyMask(bmp, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), localName, R.drawable.loyalty_mask_full, activity));
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                    // Tapping anywhere on the card opens the loyalty info screen with the card
                    // serialised in the bundle.
                    viewItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View viewItem) {
                            Bundle b = new Bundle();
                            b.putString("Label", singleCard.getHeader().trim());
                            b.putString("Layout", "coupon");
                            b.putString("ms_view_type", "Loyalty_Info");
                            b.putInt("workingOnLocal", selectedIndex);
                            b.putString("modID", modId);
                            b.putString("biz_id", bizId);
                            b.putString("biz_num_mod", bizNumMod);
                            b.putString("biz_mod_mod_name", singleCard.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                            b.putSerializable("card_data", singleCard);
                            ((BizActivity) getActivity()).openScreen(b);
                        }
                    });
                    if (destination != null) {
                        destination.addView(viewItem);
                    }
                }
                break;
            }
            case "personal":
            case "points_redeem":
            case "scratch":
            case "cust_event":
            case "membership": {
                ArrayList<LoyaltyCard> loyalties = AppState.getLoyaltyCards(String.valueOf(benefits.get(i).getId()), getActivity());
                if (loyalties.size() > 0) {

                    final LoyaltyCard singleCard = loyalties.get(0);
                    singleCard.setBenefitType(benefits.get(i).getType());
                    // && binds tighter than ||, so a "cust_event" card always gets the points
                    // suffix while a "scratch" card gets it only when its program type is
                    // "points". For example, header "50" becomes "50 " followed by the points
                    // label.
                    if (singleCard.getBenefitType().equals("cust_event") || singleCard.getBenefitType().equals("scratch") && singleCard.getProgramType().equals("points")) {
                        singleCard.setHeader(String.format("%s %s", singleCard.getHeader(), getResources().getString(R.string.points)));
                    }
                    final View viewItem;
                    if (forHomeScreen) {
                        viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.layout_loyalty_home), null);
                        CardView cupon = (CardView) viewItem.findViewById(R.id.card_view);
                        cupon.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));

                        TextView txtLabel = (TextView) viewItem.findViewById(R.id.txtEventLabel);
                        txtLabel.setText(getResources().getString(R.string.menu_label_433));
                        txtLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

                        TextView txtShowAll = (TextView) viewItem.findViewById(R.id.txtShowAll);
                        txtShowAll.setText(getResources().getString(R.string.menu_label_379));
                        txtShowAll.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
                        TextView subType = (TextView) viewItem.findViewById(R.id.benefitType);
                        subType.setText(getResources().getString(R.string.personal_benefit));
                        subType.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
                        TextView benefitText = (TextView) viewItem.findViewById(R.id.subType);
                        benefitText.setText(getResources().getString(R.string.menu_label_431));
                        benefitText.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
                        TextView redeamText = (TextView) viewItem.findViewById(R.id.redeam);
                        redeamText.setText(getResources().getString(R.string.menu_label_432));
                        redeamText.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));

                        ImageView loImageStamp = (ImageView) viewItem.findViewById(R.id.loImageStamp);
                        String iFile = String.format("%s/templates/%s/stamp.svg", AppUtils.getSetting("themeUrl", activity), AppState.Session.ColorScheme.getThemeName());
                        String cDirectory = String.format("theme/%s", AppState.Session.ColorScheme.getThemeName());
                        imageLoader.loadSvg(iFile, "stamp.svg", loImageStamp, cDirectory, AppState.Session.ColorScheme.getPrimaryColor(), 70, 70);
                        TextView subDate = (TextView) viewItem.findViewById(R.id.subDate);
                        subDate.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                        subDate.setText(String.format("%s", AppUtils.formatDate(singleCard.getBenefitDate())));
                        ImageView loImage = (ImageView) viewItem.findViewById(R.id.loImage);
                        imageLoader.loadImage(singleCard.getImageUrl(), activity, loImage, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 250, 157);
                        txtShowAll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tabHost.setCurrentTab(5);
                            }
                        });
                    } else {
                        viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.layout_loyalty_card), null);
                    }
                    ((TextView) viewItem.findViewById(R.id.cardHeader)).setText(String.format("%s", singleCard.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
                    ((TextView) viewItem.findViewById(R.id.cardHeader)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                    // These types have no stamp badge, so the type wrapper is hidden.
                    viewItem.findViewById(R.id.cardTypeWrapper).setVisibility(View.GONE);
                    // The claimed line is filled only for redeemed cards and otherwise keeps the
                    // layout's text.
                    if (singleCard.getCustomerCardRedeemed().equals("1")) {
                        ((TextView) viewItem.findViewById(R.id.cardClaimed)).setText(getResources().getString(R.string.redeemed));
                    }
                    ((TextView) viewItem.findViewById(R.id.cardClaimed)).setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
                    String imgURL = AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), singleCard.getImageUrl().trim()), String.format("cup_%s", singleCard.getImageUrl().trim()));
                    final String lastName = AppState.Session.ColorScheme.getThemeId();
                    final ImageView cardImage = (ImageView) viewItem.findViewById(R.id.cardImage);
                    final String localName = String.format("card_%s_%s", lastName, imgURL.substring(imgURL.lastIndexOf('/') + 1, imgURL.length()));
                    if (imageLoader.isCached(localName, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()))) {
                        try {
                            Bitmap bmp = imageLoader.getCachedBitmap(localName, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 300, 188);
                            cardImage.setImageBitmap(bmp);
                        } catch (Exception e) {
                        }
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap bmp = imageLoader.downloadBitmap(AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), singleCard.getImageUrl().trim()),
                                        singleCard.getImageUrl().trim()), String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 300, 188);
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bmp != null) {
                                            cardImage.setImageBitmap(AppUtils.applyMask(bmp, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), localName, R.drawable.loyalty_mask_full, activity));
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                    viewItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View viewItem) {
                            Bundle b = new Bundle();
                            b.putString("Label", singleCard.getHeader().trim());
                            b.putString("Layout", "coupon");
                            b.putString("ms_view_type", "Loyalty_Info");
                            b.putInt("workingOnLocal", selectedIndex);
                            b.putString("modID", modId);
                            b.putString("biz_id", bizId);
                            b.putString("biz_num_mod", bizNumMod);
                            b.putString("biz_mod_mod_name", singleCard.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                            b.putSerializable("card_data", singleCard);
                            ((BizActivity) getActivity()).openScreen(b);
                        }
                    });
                    if (destination != null) {
                        destination.addView(viewItem);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills the orders tab from the session. It follows the same rules as buildCalendarTab: index
     * -1 hides show-all, and an empty list shows the missing card with notify; otherwise show-all
     * uses handleModuleClick and an empty list shows a plain empty card.
     */
    private void buildOrdersTab(String heading) {
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.tabOrdersContent);
        if (needsRefresh) {
            list.removeAllViews();
        }
        orders = AppState.Session.getOrders("");
        TextView tabLabel = (TextView) rootView.findViewById(R.id.tabOrdersLabel);
        tabLabel.setText(heading);
        tabLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        orderLimit = AppState.Session.getModuleIndex("9");
        LinearLayout showAllWrapper = (LinearLayout) rootView.findViewById(R.id.showAllShopWrapper);
        TextView showAllButton = (TextView) rootView.findViewById(R.id.btn_show_all_Shop);
        showAllButton.setText(getResources().getString(R.string.menu_label_383));
        showAllButton.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));
        GradientDrawable background = (GradientDrawable) showAllButton.getBackground();
        background.setColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        if (orderLimit == -1) {
            showAllWrapper.setVisibility(View.GONE);
        } else {
            showAllWrapper.setVisibility(View.VISIBLE);
            showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleModuleClick("9");
                }
            });
        }
        if (orderLimit == -1) {
            final View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_missing_layout), null);
            if (orders.size() == 0) {
                final TextView emptyMessage = (TextView) viewItem.findViewById(R.id.textEmptyMessage);
                emptyMessage.setText(getResources().getString(R.string.menu_label_298).replace("#bizname#", AppState.Session.appSettings.getBizName()));
                emptyMessage.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                final TextView notifyMissing = (TextView) viewItem.findViewById(R.id.notifyMissing);
                notifyMissing.setText(getResources().getString(R.string.menu_label_301));
                notifyMissing.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
                GradientDrawable background2 = (GradientDrawable) showAllButton.getBackground();
                background2.setColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
                notifyMissing.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyMissing.setVisibility(View.GONE);
                        emptyMessage.setText(getResources().getString(R.string.menu_label_300));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ApiClient.notifyMissingModule(AppState.Session.appSettings.getBizId(), "9", customerName, activity);
                                } catch (Exception e) {
                                    if (e.getMessage() != null) {
                                        Log.e("error", e.getMessage());
                                    }
                                }
                            }
                        }).start();
                    }
                });
                list.addView(viewItem);
            } else {
                for (int i = 0; i < orders.size(); i++) {
                    addOrderView(list, i, false);
                }
            }
        } else {
            if (orders.size() == 0) {
                View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_empty_layout), null);
                showAllButton.setText(getResources().getString(R.string.menu_label_294));
                final TextView emptyMessage = (TextView) viewItem.findViewById(R.id.textEmptyMessage);
                emptyMessage.setText(getResources().getString(R.string.menu_label_376));
                emptyMessage.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                list.addView(viewItem);
            } else {
                for (int i = 0; i < orders.size(); i++) {
                    addOrderView(list, i, false);
                }
            }
        }
    }

    /**
     * Builds one order card from orders[position]. getStoreState() is the order time,
     * getStoreName() the order number, getLogoUrl() and getStatus() joined by a space the total,
     * and getStoreAddress() the status text. The card click opens the order info screen with
     * payment_status "1".
     */
    private void addOrderView(LinearLayout destination, final int position, boolean forHomeScreen) {
        final View viewItem;
        if (forHomeScreen) {
            viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_order_home), null);
            TextView txtEventLabel = (TextView) viewItem.findViewById(R.id.txtEventLabel);
            txtEventLabel.setText(getResources().getString(R.string.menu_label_427));
            txtEventLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            TextView txtShowAll = (TextView) viewItem.findViewById(R.id.txtShowAll);
            txtShowAll.setText(getResources().getString(R.string.menu_label_429));
            txtShowAll.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
            TextView txtStatusLabel = (TextView) viewItem.findViewById(R.id.txtStatusLabel);
            txtStatusLabel.setText(String.format("%s: ", getResources().getString(R.string.menu_label_428)));
            ImageView dash1 = (ImageView) viewItem.findViewById(R.id.dash1);
            GradientDrawable n1 = (GradientDrawable) dash1.getBackground();
            // The home variant draws two dashed separators, each with a 3-pixel stroke, 25-pixel
            // dashes and 25-pixel gaps, in the faded text colour. Its link switches to tab index
            // 4.
            n1.setStroke(3, AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()), 25, 25);
            ImageView dash2 = (ImageView) viewItem.findViewById(R.id.dash2);
            GradientDrawable n2 = (GradientDrawable) dash2.getBackground();
            n2.setStroke(3, AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()), 25, 25);
            txtShowAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabHost.setCurrentTab(4);
                }
            });
        } else {
            viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_order_layout), null);
            TextView txtStatusLabel = (TextView) viewItem.findViewById(R.id.txtStatusLabel);
            txtStatusLabel.setText(String.format("%s: ", getResources().getString(R.string.menu_label_360)));
        }
        TextView txtDate = (TextView) viewItem.findViewById(R.id.txtDate);
        TextView txtDateLabel = (TextView) viewItem.findViewById(R.id.txtDateLabel);
        TextView txtID = (TextView) viewItem.findViewById(R.id.txtID);
        TextView txtIDLabel = (TextView) viewItem.findViewById(R.id.txtIDLabel);
        TextView txtTotal = (TextView) viewItem.findViewById(R.id.txtTotal);
        TextView txtTotalLabel = (TextView) viewItem.findViewById(R.id.txtTotalLabel);
        TextView txtStatus = (TextView) viewItem.findViewById(R.id.txtStatus);
        TextView btnDetails = (TextView) viewItem.findViewById(R.id.btn_details);
        CardView cv = (CardView) viewItem.findViewById(R.id.card_view);
        cv.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));
        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View viewItem) {
                Bundle b = new Bundle();
                b.putString("Label", "");
                b.putString("Layout", "order");
                b.putString("ms_view_type", "Order_info");
                b.putString("modID", modId);
                b.putString("biz_id", bizId);
                b.putString("biz_num_mod", bizNumMod);
                b.putString("biz_mod_mod_name", String.format("%s %s", getResources().getString(R.string.menu_label_375), orders.get(position).getStoreName()));
                b.putSerializable("order_data", orders.get(position));
                b.putString("payment_status", "1");
                ((BizActivity) getActivity()).openScreenWithBackStack(b, true);
            }
        });
        btnDetails.setText(getResources().getString(R.string.menu_label_397));
        btnDetails.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        // The date row is filled only when a time is present; the labels are set either way.
        if (orders.get(position).getStoreState() != null) {
            String date = orders.get(position).getStoreState().trim();
            date = String.format("%s %s", AppUtils.formatDate(date), AppUtils.formatTime(date));
            txtDate.setText(date);
            txtDate.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        }
        txtDateLabel.setText(getResources().getString(R.string.menu_label_358));
        txtDateLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        txtID.setText(orders.get(position).getStoreName());
        txtID.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        txtIDLabel.setText(getResources().getString(R.string.menu_label_359));
        txtIDLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        txtTotal.setText(String.format("%s %s", orders.get(position).getLogoUrl(), orders.get(position).getStatus()));
        txtTotal.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        txtTotalLabel.setText(String.format("%s: ", getResources().getString(R.string.menu_label_243)));
        txtTotalLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        txtStatus.setText(orders.get(position).getStoreAddress());
        txtStatus.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        TextView txtStatusLabel = (TextView) viewItem.findViewById(R.id.txtStatusLabel);
        txtStatusLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        if (destination != null) {
            destination.addView(viewItem);
        }
    }

    /**
     * Fills the payment-requests tab from OrderApi. No module check applies, so an empty list
     * always shows the plain empty card.
     */
    private void buildRequestsTab(String heading) {
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.tabRequestsContent);
        if (needsRefresh) {
            list.removeAllViews();
        }
        requests = OrderApi.loadPaymentRequests("");
        TextView tabLabel = (TextView) rootView.findViewById(R.id.tabRequestsLabel);
        tabLabel.setText(heading);
        tabLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        if (requests.size() == 0) {
            View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_empty_layout), null);
            final TextView emptyMessage = (TextView) viewItem.findViewById(R.id.textEmptyMessage);
            emptyMessage.setText(getResources().getString(R.string.no_payment_requests));
            emptyMessage.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            list.addView(viewItem);
        } else {
            for (int i = 0; i < requests.size(); i++) {
                addRequestView(list, i, false);
            }
        }
    }

    /**
     * Builds one payment-request card. forHomeScreen has no effect here. The card click first
     * records the position in selectedRequestIndex, so markSelectedRequestPaid can update this
     * request when the user returns.
     */
    private void addRequestView(LinearLayout destination, final int position, boolean forHomeScreen) {
        final View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_request_layout), null);

        TextView requestTitle = (TextView) viewItem.findViewById(R.id.requestTitle);
        TextView txtDate = (TextView) viewItem.findViewById(R.id.txtDate);
        TextView txtDateLabel = (TextView) viewItem.findViewById(R.id.txtDateLabel);
        TextView txtID = (TextView) viewItem.findViewById(R.id.txtID);
        TextView txtIDLabel = (TextView) viewItem.findViewById(R.id.txtIDLabel);
        ImageView paymentMethodIcon = (ImageView) viewItem.findViewById(R.id.paymentMethodIcon);
        TextView txtTotal = (TextView) viewItem.findViewById(R.id.txtTotal);
        TextView txtTotalLabel = (TextView) viewItem.findViewById(R.id.txtTotalLabel);
        TextView txtStatus = (TextView) viewItem.findViewById(R.id.txtStatus);
        TextView txtPaymentLabel = (TextView) viewItem.findViewById(R.id.txtStatusLabel);
        TextView btnDetails = (TextView) viewItem.findViewById(R.id.btn_details);
        CardView cv = (CardView) viewItem.findViewById(R.id.card_view);
        cv.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));
        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View viewItem) {
                Bundle b = new Bundle();
                b.putString("Label", "");
                b.putString("Layout", "order");
                b.putString("ms_view_type", "Order_info");
                b.putString("modID", modId);
                b.putString("biz_id", bizId);
                b.putString("biz_num_mod", bizNumMod);
                b.putString("biz_mod_mod_name", requests.get(position).getCurrency());
                b.putSerializable("order_data", requests.get(position));
                // The payment status passed on is getVersionCode(), which is also what chooses the
                // check or warning icon below.
                b.putString("payment_status", requests.get(position).getVersionCode());
                b.putString("payment_request", "1");
                selectedRequestIndex = position;
                ((BizActivity) getActivity()).openScreenWithBackStack(b, true);
            }
        });
        requestTitle.setText(requests.get(position).getCurrency());
        requestTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        if (requests.get(position).getStoreState() != null) {
            String date = requests.get(position).getStoreState().trim();
            date = String.format("%s %s", AppUtils.formatDate(date), AppUtils.formatTime(date));
            txtDate.setText(date);
            txtDate.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        }
        txtDateLabel.setText(String.format("%s ", getResources().getString(R.string.request_date)));
        txtDateLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        if (requests.get(position).getStoreCountry() != null) {
            String dueDate = requests.get(position).getStoreCountry().trim();
            // The due date is a bare date, so a midnight time part is appended before formatting,
            // which lets formatDate parse it like the full timestamps.
            dueDate = String.format("%s 00:00:00", dueDate);
            dueDate = AppUtils.formatDate(dueDate);
            txtID.setText(dueDate);
            txtID.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        }
        txtIDLabel.setText(String.format("%s ", getResources().getString(R.string.due_date)));
        txtIDLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        txtTotal.setText(String.format("%s %s", requests.get(position).getLogoUrl(), requests.get(position).getStatus()));
        txtTotal.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        txtTotalLabel.setText(String.format("%s: ", getResources().getString(R.string.menu_label_243)));
        txtTotalLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        txtStatus.setText(requests.get(position).getTimeZone());
        txtStatus.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        txtPaymentLabel.setText(String.format("%s: ", getResources().getString(R.string.menu_label_428)));
        txtPaymentLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        btnDetails.setText(getResources().getString(R.string.menu_label_397));
        // "1" counts as paid and shows the check icon; any other value shows the warning icon.
        if (requests.get(position).getVersionCode().equals("1")) {
            paymentMethodIcon.setBackgroundResource(R.drawable.v_icon_square);
        } else {
            paymentMethodIcon.setBackgroundResource(R.drawable.warning);
        }
        btnDetails.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        if (destination != null) {
            destination.addView(viewItem);
        }
    }

    /**
     * Fills the documents tab from DocumentHelper and wires the activity's floating add-document
     * button. It also loads the customer's photo name, which addDocumentView uses for user-sent
     * documents.
     */
    private void buildDocumentsTab(String heading) {
        documentsLayout = (LinearLayout) rootView.findViewById(R.id.tabDocumentsContent);
        if (needsRefresh) {
            documentsLayout.removeAllViews();
        }
        documents = DocumentHelper.loadDocuments("");
        TextView tabLabel = (TextView) rootView.findViewById(R.id.tabDocumentsLabel);
        tabLabel.setText(heading);
        tabLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        ImageView adddocButton = (ImageView) getActivity().findViewById(R.id.floatingButtonIcon);
        String iFile = String.format("%s/templates/%s/adddoc.svg", AppUtils.getSetting("themeUrl", activity), AppState.Session.ColorScheme.getThemeName());
        String cDirectory = String.format("theme/%s", AppState.Session.ColorScheme.getThemeName());
        imageLoader.loadSvg(iFile, "adddoc.svg", adddocButton, cDirectory, AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor()), 50, 50);
        adddocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offline toast does not end the handler. The phone check still runs and can
                // open the add screen.
                if (!AppUtils.isNetworkAvailable(activity)) {
                    AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.menu_label_230), "error");
                }
                // A customer without a phone is sent to the credentials screen first, and the
                // add-document screen does not open.
                if (!CustomerApi.hasPhone(AppState.Session.appSettings.getBizId())) {
                    ((BizActivity) getActivity()).showCredentialsScreen(false, true, false);
                    return;
                }
                ((BizActivity) getActivity()).addDocumentMode = 0;
                Bundle b = new Bundle();
                b.putString("ms_view_type", "Add_Document");
                b.putString("modID", "12");
                b.putString("biz_id", bizId);
                b.putString("biz_num_mod", bizNumMod);
                b.putString("biz_mod_mod_name", getResources().getString(R.string.send_file));
                ((BizActivity) getActivity()).openScreenWithBackStack(b, true);
            }
        });
        // The customer row cursor must already be positioned on a row. Any failure leaves
        // customerPhoto as it was, possibly null, in which case user-sent documents show no photo.
        try {
            Cursor myCustomer = CustomerApi.getCustomerRow(AppState.Session.appSettings.getBizId(), AppGlobals.Device.deviceId);
            customerPhoto = myCustomer.getString(myCustomer.getColumnIndex("cust_pic"));
        } catch (Exception e) {
        }
        if (documents.size() == 0) {
            View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_empty_layout), null);
            final TextView emptyMessage = (TextView) viewItem.findViewById(R.id.textEmptyMessage);
            emptyMessage.setText(getResources().getString(R.string.no_documents));
            emptyMessage.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            documentsLayout.addView(viewItem);
        } else {
            for (int i = 0; i < documents.size(); i++) {
                // Each document is appended; index -1 means append.
                addDocumentView(i, -1);
            }
        }
    }

    /**
     * Builds one document card. index -1 appends and any other value inserts at that index, as
     * addDocument does with 0. The card's tag holds position, and the click reads that tag to find
     * the document. getStampType() is the file URL, getStatus() the kind of document, and
     * getProgramType() the local file path once downloaded.
     */
    private void addDocumentView(final int position, int index) {
        final View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_document_layout), null);
        TextView tvTitle = (TextView) viewItem.findViewById(R.id.txtTitle);
        TextView tvFileName = (TextView) viewItem.findViewById(R.id.txtFileName);
        TextView tvReceived = (TextView) viewItem.findViewById(R.id.txtReceived);
        ImageView ivIcon = (ImageView) viewItem.findViewById(R.id.icon);
        ImageView adminImage = (ImageView) viewItem.findViewById(R.id.adminImage);
        ImageView userImage = (ImageView) viewItem.findViewById(R.id.userImage);
        ImageView docStatus = (ImageView) viewItem.findViewById(R.id.docStatus);

        CardView cv = (CardView) viewItem.findViewById(R.id.card_view);
        cv.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));
        cv.setTag(position);
        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View viewItem) {
                int position = (Integer) viewItem.getTag();
                selectedDocument = documents.get(position);
                selectedDocumentIndex = position;
                // The local file name is the part of the URL after the last slash.
                String localName = documents.get(position).getStampType().substring(documents.get(position).getStampType().lastIndexOf('/') + 1, documents.get(position).getStampType().length());
                switch (documents.get(position).getStatus()) {
                    case "pdf":
                    case "exl":
                    case "doc":
                        // File documents need write storage permission. If the stored local path
                        // is non-empty and the file exists, it opens at once. Otherwise, when
                        // online, DownloadTask id 88 downloads [url, target path] and getJSON
                        // finishes the job. Offline shows a no-internet toast.
                        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                            String filePath = String.format("%s/%s", AppUtils.getStorageDir(), localName);
                            if (!documents.get(position).getProgramType().equals("") && AppUtils.fileExists(filePath)) {
                                downloadDocument(documents.get(position).getProgramType());
                            } else if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
                                try {
                                    ((BizActivity) getActivity()).showProgress(getResources().getString(R.string.downloading));
                                    DownloadTask newTask = new DownloadTask(88, PersonalZoneFragment.this, PaptapApplication.getAppContext());
                                    String[] fileUrls = {documents.get(position).getStampType(), filePath};
                                    newTask.execute(fileUrls);
                                } catch (Exception e) {
                                    ((BizActivity) getActivity()).dismissProgress();
                                }
                            } else {
                                AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                                        getResources().getString(R.string.no_internet), "error");
                            }
                        } else {
                            // Without permission, the code asks for it under request code 3 and
                            // shows a toast. Opening is not retried, so the user must tap the card
                            // again.
                            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 3);
                            Toast.makeText(getActivity(), getResources().getString(R.string.no_permission), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case "form":
                        // Form documents open a module-32 screen whose row and form-data ids come
                        // from the document; they need a connection.
                        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
                            Bundle b = new Bundle();
                            b.putString("biz_id", AppState.Session.appSettings.getBizId());
                            b.putString("biz_num_mod", "1");
                            b.putString("modID", "32");
                            b.putString("biz_mod_mod_name", documents.get(position).getLastUpdate());
                            b.putString("ms_view_type", documents.get(position).getBonusPoints());
                            b.putString("fromMenu", "0");
                            b.putString("row_id", documents.get(position).getStampsRequired());
                            b.putString("form_data_id", documents.get(position).getRewardThreshold());
                            ((BizActivity) activity).openScreenWithBackStack(b, true);
                        } else {
                            AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                                    getResources().getString(R.string.no_internet), "error");
                        }
                        break;
                    case "info":
                        // Info documents open a level-2 module-12 screen whose parent is
                        // getStampsRequired().
                        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
                            Bundle b = new Bundle();
                            b.putString("biz_id", AppState.Session.appSettings.getBizId());
                            b.putString("biz_num_mod", "1");
                            b.putString("modID", "12");
                            b.putString("biz_mod_mod_name", documents.get(position).getLastUpdate());
                            b.putString("ms_level_no", "2");
                            b.putString("md_parent", documents.get(position).getStampsRequired());
                            b.putString("ms_view_type", documents.get(position).getBonusPoints());
                            b.putString("fromMenu", "0");
                            b.putString("row_id", "0");
                            ((BizActivity) activity).openScreenWithBackStack(b, true);
                        } else {
                            AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                                    getResources().getString(R.string.no_internet), "error");
                        }
                        break;
                    case "img":
                        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
                            // Images open in the Slider activity as a one-image gallery starting
                            // at position 0.
                            String[] imgUrls = {documents.get(position).getStampType()};
                            Intent intent = new Intent(activity, Slider.class);
                            intent.putExtra("galleryImages", imgUrls);
                            intent.putExtra("galleryPosition", 0);
                            startActivityForResult(intent, 1);
                        } else {
                            AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                                    getResources().getString(R.string.no_internet), "error");
                        }
                        break;
                    default:
                        // Any other kind is handed to whatever app handles ACTION_VIEW for the
                        // URL.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(documents.get(position).getStampType()));
                        startActivity(browserIntent);
                        break;
                }
            }
        });

        String localName = documents.get(position).getStampType().substring(documents.get(position).getStampType().lastIndexOf('/') + 1, documents.get(position).getStampType().length());

        int resID = 0;
        // The icon is looked up by drawable name. Kinds outside this list leave resID at 0, and no
        // icon is set.
        switch (documents.get(position).getStatus()) {
            case "pdf":
                resID = getResources().getIdentifier("pdf_file", "drawable", getActivity().getPackageName());
                break;
            case "exl":
                resID = getResources().getIdentifier("xls_file", "drawable", getActivity().getPackageName());
                break;
            case "doc":
                resID = getResources().getIdentifier("doc_file", "drawable", getActivity().getPackageName());
                break;
            case "img":
                resID = getResources().getIdentifier("img_file", "drawable", getActivity().getPackageName());
                break;
            case "form":
                resID = getResources().getIdentifier("form_file", "drawable", getActivity().getPackageName());
                break;
            case "info":
                resID = getResources().getIdentifier("info_file", "drawable", getActivity().getPackageName());
                break;
        }
        if (resID != 0) {
            ivIcon.setBackgroundResource(resID);
        }
        tvTitle.setText(documents.get(position).getLastUpdate());
        tvTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        // Encoded spaces in the file name are shown as spaces, so "my%20file.pdf" becomes "my
        // file.pdf".
        tvFileName.setText(localName.replace("%20", " "));
        tvFileName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));

        String dLabel = "";
        // The status line prefers the received time (getMaxStamps()), tinted with the primary
        // colour. Next comes the sent time (getExpiryDate()) at 40% faded. Without either, a
        // "created" icon and getRewardType() as the creation time are used.
        if (!documents.get(position).getMaxStamps().equals("")) {
            AppUtils.tintImage(docStatus, Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
            dLabel = String.format("%s: %s, %s", getResources().getString(R.string.received),
                    AppUtils.formatDate(documents.get(position).getMaxStamps()), AppUtils.formatTime(documents.get(position).getMaxStamps()));
        } else if (!documents.get(position).getExpiryDate().equals("")) {
            AppUtils.tintImageFaded(docStatus, Color.parseColor(AppState.Session.ColorScheme.getTextColor()), (float) 0.4);
            dLabel = String.format("%s: %s, %s", getResources().getString(R.string.sent),
                    AppUtils.formatDate(documents.get(position).getExpiryDate()), AppUtils.formatTime(documents.get(position).getExpiryDate()));
        } else {
            docStatus.setImageResource(R.drawable.created);
            AppUtils.tintImageFaded(docStatus, Color.parseColor(AppState.Session.ColorScheme.getTextColor()), (float) 0.4);
            dLabel = String.format("%s: %s, %s", getResources().getString(R.string.created),
                    AppUtils.formatDate(documents.get(position).getRewardType()), AppUtils.formatTime(documents.get(position).getRewardType()));
        }
        tvReceived.setText(dLabel);
        tvReceived.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        if (documentsLayout != null) {
            if (index != -1) {
                documentsLayout.addView(viewItem, index);
            } else {
                documentsLayout.addView(viewItem);
            }
        }
        // Documents whose card number is "user" show the customer's photo after one path segment
        // is rewritten. All others show the app icon and hide the status icon.
        if (documents.get(position).getCardNumber().equals("user")) {
            if (customerPhoto != null) {
                String iFile = String.format("%s/%s/%s", AppUtils.getSetting("themeUrl", activity), AppState.Session.appSettings.getBizId(), customerPhoto.replace("paptap-thumbs", "paptap"));
                String cFile = customerPhoto.replace("paptap-thumbs", "paptap");
                imageLoader.loadImageWithPlaceholder(AppUtils.resolveImageUrl(iFile, cFile), activity, userImage, String.format("customers/%s", AppState.Session.appSettings.getBizId()), 30, 30, R.drawable.avatar);
            }
            adminImage.setVisibility(View.GONE);
        } else {
            docStatus.setVisibility(View.GONE);
            String iFile = String.format("%s/icon/%s", AppUtils.getSetting("paptapUrl", activity), AppState.Session.appSettings.getIconName());
            String cFile = AppState.Session.appSettings.getIconName();
            imageLoader.loadImageWithPlaceholder(AppUtils.resolveImageUrl(iFile, cFile), activity, adminImage, String.format("customers/%s", AppState.Session.appSettings.getBizId()), 30, 30, R.drawable.avatar);
            userImage.setVisibility(View.GONE);
        }

    }

    /**
     * Inserts a new document at the top of both the list and the layout, so list index 0 and view
     * index 0 stay paired. When the list was empty, the container first loses its empty-state
     * card. buildDocumentsTab must have run so that documentsLayout is set.
     */
    public void addDocument(Settings2 doc) {
        if (documents.size() == 0) {
            documentsLayout.removeAllViews();
        }
        documents.add(0, doc);
        addDocumentView(0, 0);
    }

    /**
     * Fills the friends tab. For a non-empty list it shows a total row whose value is the sum of
     * every friend's points: friends with 10, 5 and 0 points give 15. An empty list shows a card
     * with the business name put into the message.
     */
    private void buildFriendsTab(String heading) {
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.tabFriendsContent);
        if (needsRefresh) {
            list.removeAllViews();
        }
        friends = CustomerApi.getFriends(AppState.Session.appSettings.getBizId());
        TextView tabLabel = (TextView) rootView.findViewById(R.id.tabFriendsLabel);
        tabLabel.setText(heading);
        tabLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        if (friends.size() == 0) {
            View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_empty_layout), null);
            final TextView emptyMessage = (TextView) viewItem.findViewById(R.id.textEmptyMessage);
            String msg = getResources().getString(R.string.no_friends);
            emptyMessage.setText(msg.replace("#bizname#", AppState.Session.appSettings.getBizName()));
            emptyMessage.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            list.addView(viewItem);
        } else {
            rootView.findViewById(R.id.totalWrapper).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.totalWrapper).setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));
            ((TextView) rootView.findViewById(R.id.totalLabel)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            ((TextView) rootView.findViewById(R.id.totalEarned)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            int total = 0;
            for (int i = 0; i < friends.size(); i++) {
                total = total + friends.get(i).getSortIndex();
                addFriendView(list, i, false);
            }
            ((TextView) rootView.findViewById(R.id.totalEarned)).setText(String.valueOf(total));
        }
    }

    /**
     * Builds one friend row: getTitle() is the name, getSortIndex() the points gained, and
     * getDescription() the date.
     */
    private void addFriendView(LinearLayout destination, int position, boolean forHomeScreen) {
        final View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_friend), null);
        SortableItem friend = friends.get(position);
        TextView txtName = (TextView) viewItem.findViewById(R.id.friendsName);
        TextView txtPointsTitle = (TextView) viewItem.findViewById(R.id.pointsTitle);
        TextView txtPoints = (TextView) viewItem.findViewById(R.id.pointsData);
        TextView txtDateTitle = (TextView) viewItem.findViewById(R.id.dateTitle);
        TextView txtDate = (TextView) viewItem.findViewById(R.id.dateData);
        LinearLayout friendSeparator = (LinearLayout) viewItem.findViewById(R.id.friendSeparator);
        friendSeparator.setBackgroundColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        txtName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        txtPoints.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        txtDate.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        txtPointsTitle.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        txtDateTitle.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        txtName.setText(friend.getTitle());
        txtPoints.setText(String.format("%s %s", friend.getSortIndex(), getResources().getString(R.string.points_gained)));
        txtDate.setText(AppUtils.formatDate(friend.getDescription()));
        txtPointsTitle.setText(String.format("%s:", getResources().getString(R.string.points)));
        if (destination != null) {
            destination.addView(viewItem);
        }
    }

    /**
     * Sorts wish-list items into four fixed cards by module id: 9 into products, 3 into news, 26
     * into coupons, and anything else into favourites. A card becomes visible when its first item
     * arrives. The container is never cleared here, because the cards are part of the layout and
     * items are appended to their inner lists.
     */
    private void buildWishListTab(String heading) {
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.tabWishListContent);
        wishList = WishListManager.getWishList(AppState.Session.appSettings.getBizId());
        TextView tabLabel = (TextView) rootView.findViewById(R.id.tabWishListLabel);
        tabLabel.setText(heading);
        tabLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        if (wishList.size() == 0) {
            View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_empty_layout), null);
            final TextView emptyMessage = (TextView) viewItem.findViewById(R.id.textEmptyMessage);
            emptyMessage.setText(getResources().getString(R.string.no_wish_list));
            emptyMessage.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            list.addView(viewItem);
        } else {
            CardView cardProducts = (CardView) list.findViewById(R.id.cardProducts);
            cardProducts.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));
            ((TextView) list.findViewById(R.id.txtCardTitle)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            CardView cardNews = (CardView) list.findViewById(R.id.cardNews);
            cardNews.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));
            ((TextView) list.findViewById(R.id.txtCardTitleNews)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            CardView cardCoupons = (CardView) list.findViewById(R.id.cardCoupons);
            cardCoupons.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));
            ((TextView) list.findViewById(R.id.txtCardTitleCoupons)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            CardView cardFavorites = (CardView) list.findViewById(R.id.cardFavorites);
            cardFavorites.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));
            ((TextView) list.findViewById(R.id.txtCardTitleFavorites)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            for (Profile2 aWishList : wishList) {
                // Items with a null label or a title of literally "null" are skipped.
                if (aWishList.getLabel() == null || aWishList.getTitle().equals("null")) {
                    continue;
                }
                if (aWishList.getModId() == 9) {
                    cardProducts.setVisibility(View.VISIBLE);
                    LinearLayout destination = (LinearLayout) list.findViewById(R.id.card_view_products);
                    addWishProduct(destination, aWishList);
                } else {
                    if (aWishList.getModId() == 3) {
                        cardNews.setVisibility(View.VISIBLE);
                        LinearLayout destination = (LinearLayout) list.findViewById(R.id.card_view_news);
                        addWishNews(destination, aWishList);
                    } else {
                        if (aWishList.getModId() == 26) {
                            cardCoupons.setVisibility(View.VISIBLE);
                            LinearLayout destination = (LinearLayout) list.findViewById(R.id.card_view_coupons);
                            addWishCoupon(destination, aWishList);
                        } else {
                            cardFavorites.setVisibility(View.VISIBLE);
                            LinearLayout destination = (LinearLayout) list.findViewById(R.id.card_view_favorites);
                            addWishFavorite(destination, aWishList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one product row whose view tag is the item id, so delete can find this row again with
     * findViewWithTag. Details stores the item as the session's selected product before opening
     * its info screen.
     */
    private void addWishProduct(final LinearLayout parentLayout, Profile2 product) {
        final View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_wish_list), null);
        final Profile2 finalProduct = product;
        viewItem.setTag(finalProduct.getId());
        TextView txtTitle = (TextView) viewItem.findViewById(R.id.txtTitle);
        TextView txtLabel = (TextView) viewItem.findViewById(R.id.txtLabel);
        TextView btnDetails = (TextView) viewItem.findViewById(R.id.btn_details);
        TextView btnDelete = (TextView) viewItem.findViewById(R.id.btn_delete);
        ImageView wishImage = (ImageView) viewItem.findViewById(R.id.wishImage);
        btnDetails.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        btnDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Bundle b = new Bundle();
                    b.putString("biz_id", String.valueOf(finalProduct.getBizId()));
                    b.putString("biz_num_mod", "1");
                    b.putString("modID", String.valueOf(finalProduct.getModId()));
                    b.putString("biz_mod_mod_name", String.valueOf(finalProduct.getTitle()));
                    b.putString("ms_level_no", "2");
                    b.putString("md_parent", String.valueOf(finalProduct.getRowId()));
                    b.putString("ms_view_type", "Info");
                    b.putString("fromMenu", "1");
                    b.putString("row_id", "0");
                    AppState.Session.setSelectedProduct(WishListManager.toShopProduct(finalProduct));
                    ((BizActivity) getActivity()).openScreen(b);
                }
            }
        });
        btnDelete.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete removes the item from the stored wish list first and then removes its
                // row. When the inner list is left with one child, the code treats it as holding
                // no items and hides the products card.
                WishListManager.removeFromWishList(String.valueOf(finalProduct.getBizId()), finalProduct.getModId(), finalProduct.getRowId());
                parentLayout.removeView(parentLayout.findViewWithTag(finalProduct.getId()));
                if (parentLayout.getChildCount() == 1) {
                    LinearLayout list = (LinearLayout) rootView.findViewById(R.id.tabWishListContent);
                    list.findViewById(R.id.cardProducts).setVisibility(View.GONE);
                }
            }
        });
        txtTitle.setText(product.getTitle().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        txtTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        txtLabel.setText(product.getLabel().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        txtLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        try {
            imageLoader.loadImageWithPlaceholder(product.getImage(), activity, wishImage, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 220, 150, R.drawable.wish_list_place_holder);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
        parentLayout.addView(viewItem);
    }

    /**
     * News rows use the label as a timestamp, shown only when the label is not the text "null".
     * Details passes the item as parentData to the info screen.
     */
    private void addWishNews(final LinearLayout parentLayout, Profile2 product) {
        final View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_wish_list), null);
        final Profile2 finalProduct = product;
        viewItem.setTag(finalProduct.getId());
        TextView txtTitle = (TextView) viewItem.findViewById(R.id.txtTitle);
        TextView txtLabel = (TextView) viewItem.findViewById(R.id.txtLabel);
        TextView btnDetails = (TextView) viewItem.findViewById(R.id.btn_details);
        TextView btnDelete = (TextView) viewItem.findViewById(R.id.btn_delete);
        ImageView wishImage = (ImageView) viewItem.findViewById(R.id.wishImage);
        TextView txtTime = (TextView) viewItem.findViewById(R.id.txtTime);
        btnDetails.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        btnDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Bundle b = new Bundle();
                    b.putString("biz_id", String.valueOf(finalProduct.getBizId()));
                    b.putString("biz_num_mod", "1");
                    b.putString("modID", String.valueOf(finalProduct.getModId()));
                    b.putString("biz_mod_mod_name", String.valueOf(finalProduct.getTitle()));
                    b.putString("ms_level_no", "2");
                    b.putString("md_parent", String.valueOf(finalProduct.getRowId()));
                    b.putString("ms_view_type", "Info");
                    b.putString("fromMenu", "1");
                    b.putString("row_id", "0");
                    b.putSerializable("parentData", WishListManager.toDisplayItem(finalProduct));
                    ((BizActivity) getActivity()).openScreen(b);
                }
            }
        });
        btnDelete.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WishListManager.removeFromWishList(String.valueOf(finalProduct.getBizId()), finalProduct.getModId(), finalProduct.getRowId());
                parentLayout.removeView(parentLayout.findViewWithTag(finalProduct.getId()));
                // Same one-child test as for products, hiding the news card.
                if (parentLayout.getChildCount() == 1) {
                    LinearLayout list = (LinearLayout) rootView.findViewById(R.id.tabWishListContent);
                    list.findViewById(R.id.cardNews).setVisibility(View.GONE);
                }
            }
        });
        txtTitle.setText(product.getTitle().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        txtTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        if (!product.getLabel().equals("null")) {
            txtTime.setVisibility(View.VISIBLE);
            String time = String.format("%s %s", AppUtils.formatDate(product.getLabel()), AppUtils.formatTime(product.getLabel()));
            txtTime.setText(time);
            txtTime.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        }
        try {
            imageLoader.loadImageWithPlaceholder(product.getImage(), activity, wishImage, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 220, 150, R.drawable.wish_list_place_holder);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
        parentLayout.addView(viewItem);
    }

    /**
     * Coupon rows open the coupon info screen with frompush "1".
     */
    private void addWishCoupon(final LinearLayout parentLayout, Profile2 product) {
        final View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_wish_list), null);
        final Profile2 finalProduct = product;
        viewItem.setTag(finalProduct.getId());
        TextView txtTitle = (TextView) viewItem.findViewById(R.id.txtTitle);
        TextView txtLabel = (TextView) viewItem.findViewById(R.id.txtLabel);
        TextView btnDetails = (TextView) viewItem.findViewById(R.id.btn_details);
        TextView btnDelete = (TextView) viewItem.findViewById(R.id.btn_delete);
        ImageView wishImage = (ImageView) viewItem.findViewById(R.id.wishImage);
        btnDetails.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        btnDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Bundle b = new Bundle();
                    b.putString("biz_id", String.valueOf(finalProduct.getBizId()));
                    b.putString("biz_num_mod", "1");
                    b.putString("modID", String.valueOf(finalProduct.getModId()));
                    b.putString("biz_mod_mod_name", String.valueOf(finalProduct.getTitle()));
                    b.putString("ms_level_no", "2");
                    b.putString("md_parent", String.valueOf(finalProduct.getRowId()));
                    b.putString("ms_view_type", "Coupons_Info");
                    b.putString("fromMenu", "1");
                    b.putString("frompush", "1");
                    b.putString("row_id", "0");
                    ((BizActivity) getActivity()).openScreen(b);
                }
            }
        });
        btnDelete.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WishListManager.removeFromWishList(String.valueOf(finalProduct.getBizId()), finalProduct.getModId(), finalProduct.getRowId());
                parentLayout.removeView(parentLayout.findViewWithTag(finalProduct.getId()));
                if (parentLayout.getChildCount() == 1) {
                    LinearLayout list = (LinearLayout) rootView.findViewById(R.id.tabWishListContent);
                    list.findViewById(R.id.cardCoupons).setVisibility(View.GONE);
                }
            }
        });
        txtTitle.setText(product.getTitle().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        txtTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        txtLabel.setText(product.getLabel().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        txtLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        try {
            imageLoader.loadImageWithPlaceholder(product.getImage(), activity, wishImage, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 220, 150, R.drawable.wish_list_place_holder);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
        parentLayout.addView(viewItem);
    }

    /**
     * Favourite rows pass the item's own level id instead of the fixed level "2", and hide the
     * label.
     */
    private void addWishFavorite(final LinearLayout parentLayout, Profile2 product) {
        final View viewItem = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_wish_list), null);
        final Profile2 finalProduct = product;
        viewItem.setTag(finalProduct.getId());
        TextView txtTitle = (TextView) viewItem.findViewById(R.id.txtTitle);
        TextView txtLabel = (TextView) viewItem.findViewById(R.id.txtLabel);
        TextView btnDetails = (TextView) viewItem.findViewById(R.id.btn_details);
        TextView btnDelete = (TextView) viewItem.findViewById(R.id.btn_delete);
        ImageView wishImage = (ImageView) viewItem.findViewById(R.id.wishImage);
        btnDetails.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        btnDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Bundle b = new Bundle();
                    b.putString("biz_id", String.valueOf(finalProduct.getBizId()));
                    b.putString("biz_num_mod", "1");
                    b.putString("modID", String.valueOf(finalProduct.getModId()));
                    b.putString("biz_mod_mod_name", String.valueOf(finalProduct.getTitle()));
                    b.putString("ms_level_no", String.valueOf(finalProduct.getLevelId()));
                    b.putString("md_parent", String.valueOf(finalProduct.getRowId()));
                    b.putString("ms_view_type", "Info");
                    b.putString("fromMenu", "1");
                    b.putString("row_id", "0");
                    b.putSerializable("parentData", WishListManager.toDisplayItem(finalProduct));
                    ((BizActivity) getActivity()).openScreen(b);
                }
            }
        });
        btnDelete.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WishListManager.removeFromWishList(String.valueOf(finalProduct.getBizId()), finalProduct.getModId(), finalProduct.getRowId());
                parentLayout.removeView(parentLayout.findViewWithTag(finalProduct.getId()));
                if (parentLayout.getChildCount() == 1) {
                    LinearLayout list = (LinearLayout) rootView.findViewById(R.id.tabWishListContent);
                    list.findViewById(R.id.cardFavorites).setVisibility(View.GONE);
                }
            }
        });
        txtTitle.setText(product.getTitle().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        txtTitle.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        txtLabel.setVisibility(View.GONE);
        try {
            imageLoader.loadImageWithPlaceholder(product.getImage(), activity, wishImage, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 220, 150, R.drawable.wish_list_place_holder);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
        parentLayout.addView(viewItem);
    }

    /**
     * Fills the membership tab in three states. A customer without a phone sees the not-member
     * view with a register button and a points-history link. A customer with a phone and the extra
     * flag from hasPhoneWithBizX sees totals, balance and points history, plus either a named
     * level card or an unnamed one. A customer with a phone but without that flag sees only
     * "registered member". The register button is styled in every state.
     */
    private void buildMembershipCard() {
        membership = AppState.loadMembership(getContext());
        ((TextView) rootView.findViewById(R.id.membershipProposl)).setTextColor(Color.parseColor(membership.getTextColor()));
        ((TextView) rootView.findViewById(R.id.membershipName)).setTextColor(Color.parseColor(membership.getTextColor()));
        ((TextView) rootView.findViewById(R.id.membershipNext)).setTextColor(Color.parseColor(membership.getTextColor()));
        ((TextView) rootView.findViewById(R.id.membershipNotes)).setTextColor(Color.parseColor(membership.getTextColor()));
        ((TextView) rootView.findViewById(R.id.membershipTotalLabel)).setTextColor(Color.parseColor(membership.getTextColor()));
        ((TextView) rootView.findViewById(R.id.membershipTotalPoints)).setTextColor(Color.parseColor(membership.getTextColor()));
        ((TextView) rootView.findViewById(R.id.membershipBalanceLabel)).setTextColor(Color.parseColor(membership.getTextColor()));
        ((TextView) rootView.findViewById(R.id.membershipBalancePoints)).setTextColor(Color.parseColor(membership.getTextColor()));
        ((TextView) rootView.findViewById(R.id.membershipTotalLabel)).setText(getResources().getString(R.string.total_gained));
        ((TextView) rootView.findViewById(R.id.membershipBalanceLabel)).setText(getResources().getString(R.string.points_balance));
        // Hides every points and level section and shows the register button and the not-member
        // points line.
        if (!CustomerApi.hasPhone(AppState.Session.appSettings.getBizId())) {
            rootView.findViewById(R.id.membershipGradient).setVisibility(View.GONE);
            rootView.findViewById(R.id.membershipNext).setVisibility(View.GONE);
            rootView.findViewById(R.id.membershipTotalWrapper).setVisibility(View.GONE);
            rootView.findViewById(R.id.membershipBalanceWrapper).setVisibility(View.GONE);
            rootView.findViewById(R.id.pointsHistoryWrapper).setVisibility(View.GONE);
            rootView.findViewById(R.id.membershipRegButtonWrapper).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.membershipProposl)).setText(getResources().getString(R.string.become_a_member));
            ((TextView) rootView.findViewById(R.id.membershipName)).setText(getResources().getString(R.string.not_a_member));
            rootView.findViewById(R.id.notMemberPointsWrapper).setVisibility(View.VISIBLE);
            TextView pointsHistory = (TextView) rootView.findViewById(R.id.notAMemberPointsHistory);
            pointsHistory.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
            pointsHistory.setOnClickListener(this);
            ((TextView) rootView.findViewById(R.id.notAMemberTotalPoints)).setText(String.format("%s%s", activity.getString(R.string.total_points), membership.getTotalPoints()));
        } else {
            if (CustomerApi.hasPhoneWithBizX(AppState.Session.appSettings.getBizId())) {
                rootView.findViewById(R.id.membershipTotalWrapper).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.membershipBalanceWrapper).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.pointsHistoryWrapper).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.membershipTotalPoints)).setText(String.valueOf(membership.getTotalPoints()));
                ((TextView) rootView.findViewById(R.id.membershipBalancePoints)).setText(String.valueOf(membership.getBalance()));
                ((TextView) rootView.findViewById(R.id.pointsHistory)).setTextColor(Color.parseColor(AppUtils.pickTextColor("#FFFFFF", false, AppState.Session.ColorScheme.getPrimaryColor(), AppState.Session.ColorScheme.getTextColor())));
                rootView.findViewById(R.id.pointsHistory).setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
                rootView.findViewById(R.id.pointsHistory).setOnClickListener(this);
                // A membership with no level name shows "registered member" and, when a next level
                // exists, a proposal. With next level "gold" and 200 points, "#membership#"
                // becomes "GOLD" and "#points#" becomes "200".
                if (membership.getName().isEmpty()) {
                    rootView.findViewById(R.id.membershipGradient).setVisibility(View.GONE);
                    ((TextView) rootView.findViewById(R.id.membershipName)).setText(getResources().getString(R.string.registered_member));
                    if (!membership.getNextLevel().isEmpty()) {
                        String left = getResources().getString(R.string.left_for_next)
                                .replace("#membership#", membership.getNextLevel().toUpperCase())
                                .replace("#points#", String.valueOf(membership.getNextPoints()));
                        ((TextView) rootView.findViewById(R.id.membershipProposl)).setText(left);
                    }
                } else {
                    final ImageView backImage = (ImageView) rootView.findViewById(R.id.membershipGradient);
                    backImage.setVisibility(View.VISIBLE);

                    AppUtils.tintImage(backImage, Color.parseColor(membership.getColor()));
                    LinearLayout backBorder = (LinearLayout) rootView.findViewById(R.id.membershipBack);
                    // The border background fades from white at the top to the level colour with
                    // two alpha values further down, drawn with square corners.
                    int colors[] = new int[]{Color.WHITE, AppUtils.colorWithAlpha(membership.getColor(), "80"), AppUtils.colorWithAlpha(membership.getColor(), "E6")};
                    final GradientDrawable backGradient = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    backGradient.setCornerRadius(0f);
                    AppUtils.setBackground(backBorder, backGradient);
                    ((TextView) rootView.findViewById(R.id.membershipName)).setText(membership.getName());
                    // The "to become" line is shown only when there is a next level, with the same
                    // placeholder replacement as the unnamed case.
                    if (membership.getNextLevel().isEmpty()) {
                        rootView.findViewById(R.id.membershipNext).setVisibility(View.GONE);
                    } else {
                        rootView.findViewById(R.id.membershipNext).setVisibility(View.VISIBLE);
                        String left = getResources().getString(R.string.to_become)
                                .replace("#membership#", membership.getNextLevel().toUpperCase())
                                .replace("#points#", String.valueOf(membership.getNextPoints()));
                        ((TextView) rootView.findViewById(R.id.membershipNext)).setText(left);

                    }
                    JSONArray details = membership.getDetails();
                    // Each element of the details array becomes a line showing its "text" value. A
                    // malformed entry prints a stack trace but its line is still added.
                    for (int i = 0; i < details.length(); i++) {
                        View line = inflater.inflate(R.layout.membership_benefit_line, container, false);
                        TextView text = (TextView) line.findViewById(R.id.fldLabel);
                        text.setTextColor(Color.parseColor(membership.getTextColor()));
                        try {
                            text.setText(((JSONObject) details.get(i)).getString("text"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((LinearLayout) rootView.findViewById(R.id.membershipTextWrapper)).addView(line);
                    }
                    // The notes view is made visible only for a non-empty disclaimer; its text is
                    // set either way.
                    if (!membership.getDisclaimer().isEmpty()) {
                        rootView.findViewById(R.id.membershipNotes).setVisibility(View.VISIBLE);
                    }
                    ((TextView) rootView.findViewById(R.id.membershipNotes)).setText(membership.getDisclaimer());
                }
            } else {
                ((TextView) rootView.findViewById(R.id.membershipName)).setText(getResources().getString(R.string.registered_member));
                rootView.findViewById(R.id.membershipProposl).setVisibility(View.GONE);
            }
            rootView.findViewById(R.id.membershipRegButtonWrapper).setVisibility(View.GONE);
        }
        TextView btnOK = (TextView) rootView.findViewById(R.id.btn_ok_register);
        btnOK.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));
        GradientDrawable background2 = (GradientDrawable) btnOK.getBackground();
        background2.setColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
        background2.setStroke(1, Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
        btnOK.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));
        btnOK.setOnClickListener(this);
    }

    /**
     * Opens the file at the given local path with the selected document's type. A null or empty
     * path, which getJSON passes when a download returns nothing, shows a communication-error
     * toast instead.
     */
    private void downloadDocument(String filePath) {
        if (filePath != null && !filePath.isEmpty()) {
            DocumentHelper.openFile(filePath, selectedDocument.getStatus(), getActivity());
        } else {
            AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.comunication_error), "error");
        }
    }

    /**
     * Called from outside this class. It acts only when a request was opened from this tab and the
     * "requestPayd" setting is "1": it marks the request paid with a paid label and the stored
     * payment type, saves it, rebuilds the whole requests list, and resets the setting to "0". In
     * every case it clears the selection and switches to the requests tab when there is one.
     */
    public void markSelectedRequestPaid() {
        if (selectedRequestIndex != -1 && AppUtils.getSetting("requestPayd", getActivity()).equals("1")) {
            requests.get(selectedRequestIndex).setVersionCode("1");
            requests.get(selectedRequestIndex).setTimeZone(getActivity().getResources().getString(R.string.menu_label_404));
            requests.get(selectedRequestIndex).setSiteUrl(AppUtils.getSetting("requestPaydType", getActivity()));
            OrderApi.updatePaymentRequest(requests.get(selectedRequestIndex));
            LinearLayout destination = (LinearLayout) rootView.findViewById(R.id.tabRequestsContent);
            destination.removeAllViews();
            for (int i = 0; i < requests.size(); i++) {
                addRequestView(destination, i, false);
            }
            selectedRequestIndex = -1;
            AppUtils.saveSetting("requestPayd", "0", getActivity());
        } else {
            selectedRequestIndex = -1;
        }
        if (requestsTabIndex > -1) {
            tabHost.setCurrentTab(requestsTabIndex);
            tabHost.getTabWidget().focusCurrentTab(requestsTabIndex);
        }
    }

    /**
     * Opens the activity's popup with the points-history layout, fills totals from membership (so
     * buildMembershipCard must have run), and starts HttpRequestTask id 617. The reply reaches
     * getJSON, which dismisses the progress and calls showPointsList. Offline shows a toast and
     * opens nothing.
     */
    private void showPointsHistory() {
        if (AppUtils.isNetworkAvailable(getContext())) {
            ((BizActivity) getActivity()).showPopup("");
            LinearLayout llContent = (LinearLayout) getActivity().findViewById(R.id.popupData);
            LinearLayout inflatedContent = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.frame_points_history, llContent, true);

            ImageView btnClose = (ImageView) getActivity().findViewById(R.id.btnClosePopUp);
            btnClose.setVisibility(View.VISIBLE);
            // The close button is routed to this fragment's onClick, which hides the popup.
            btnClose.setOnClickListener(this);
            AppUtils.tintImage(btnClose, Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

            LinearLayout roundedLayout = (LinearLayout) getActivity().findViewById(R.id.roundedLayout);
            LayerDrawable background = (LayerDrawable) roundedLayout.getBackground();
            background.setColorFilter(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()), PorterDuff.Mode.SRC_IN);

            inflatedContent.findViewById(R.id.totalWrapper).setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));
            ((TextView) inflatedContent.findViewById(R.id.membershipTotalPoints)).setText(String.valueOf(membership.getTotalPoints()));
            ((TextView) inflatedContent.findViewById(R.id.membershipBalancePoints)).setText(String.valueOf(membership.getBalance()));
            ((TextView) inflatedContent.findViewById(R.id.membershipTotalPoints)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            ((TextView) inflatedContent.findViewById(R.id.membershipBalancePoints)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            ((TextView) inflatedContent.findViewById(R.id.totalLabel)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            ((TextView) inflatedContent.findViewById(R.id.balanceLabel)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            ((TextView) inflatedContent.findViewById(R.id.header)).setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

            pointsList = (RecyclerView) inflatedContent.findViewById(R.id.listBtnList);
            noContentText = (TextView) inflatedContent.findViewById(R.id.noContent);
            noContentText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

            HttpRequestTask task = new HttpRequestTask(617, PersonalZoneFragment.this, getContext());
            ((BizActivity) getActivity()).showProgress("");
            task.execute(new String[]{String.format("%s/api/user_api.php?action=getPointsHistory&bizid=%s",
                    AppUtils.getSetting("paptapUrl", getContext()),
                    AppState.Session.appSettings.getBizId()), AppState.Session.appSettings.getBizId()});
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    getString(R.string.menu_label_230), "error");
        }
    }

    /**
     * Turns the reply into the history list. Text that is not a JSON array leaves the array empty,
     * which shows the no-content message and hides the list. The adapter's click and long-click
     * listeners do nothing.
     */
    private void showPointsList(String result) {
        JSONArray list = new JSONArray();
        try {
            list = new JSONArray(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<DeliveryInfo> entries = AppState.parseDeliveries(list);
        if (entries.size() == 0) {
            noContentText.setVisibility(View.VISIBLE);
            pointsList.setVisibility(View.GONE);
        }
        PointsShopAdapter adapter = new PointsShopAdapter(activity, entries, R.layout.layout_points_history,
                new PointsShopAdapter.OnPointsClickListener() {
                    @Override
                    public void onPointsItemClick(DeliveryInfo item) {
                    }
                }, new PointsShopAdapter.OnPointsLongClickListener() {
            @Override
            public void onPointsItemLongClick(DeliveryInfo item) {

            }
        });
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        pointsList.setLayoutManager(layoutManager);
        pointsList.setAdapter(adapter);
    }

    /**
     * Reselects the remembered tab (index 0 needs no call, being the default) and repeats the
     * floating-button rule from onTabChanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (currentTab != 0 && tabHost != null) {
            tabHost.setCurrentTab(currentTab);
        }
        if (documentsTabIndex == currentTab) {
            getActivity().findViewById(R.id.floatingButton).setVisibility(View.VISIBLE);
        } else if (friendsTabIndex == currentTab) {
            showInviteMessage();
        } else {
            getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Restores the activity's bars as onTabChanged does, before the fragment loses its activity.
     */
    @Override
    public void onDetach() {
        getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.GONE);
        getActivity().findViewById(R.id.bottom_shade).setVisibility(View.GONE);
        if (((BizActivity) getActivity()).layoutType.equals("1")) {
            showMenu();
        }
        super.onDetach();
    }

    /**
     * Hides the floating button and hands badge callbacks back to the activity, which onCreate had
     * redirected to this fragment.
     */
    @Override
    public void onPause() {
        getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);
        getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.GONE);
        MyFirebaseMessagingService.setBadgeListener((BizActivity) activity);
        super.onPause();
    }

    @Override
    public void onResult(int result, Object data) {
    }

    /**
     * Turns a value into an SQL literal: null and JSONObject.NULL become the unquoted word NULL,
     * and anything else becomes a quoted, escaped string. O'Brien becomes 'O''Brien', and 42
     * becomes '42'.
     */
    private static String sqlLiteral(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "NULL";
        }
        return DatabaseUtils.sqlEscapeString(value.toString());
    }

    /**
     * Static and holding only a weak reference, so a pending message does not keep a destroyed
     * fragment alive. A message that arrives after the fragment was collected is dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<PersonalZoneFragment> ref;

        public MessageHandler(PersonalZoneFragment personalZoneFragment) {
            ref = new WeakReference<>(personalZoneFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PersonalZoneFragment fragment = ref.get();
            if (fragment != null) {
                // On failure, shows the stored error text, dismisses the progress and asks the
                // activity to show its error state. Any exception from a missing activity is
                // ignored.
                if (msg.what == 0) {
                    AppUtils.showToast(fragment.activity, (ViewGroup) fragment.rootView.findViewById(R.id.custom_toast_layout_id),
                            fragment.errorMessage, "error");
                    try {
                        ((BizActivity) fragment.getActivity()).dismissProgress();
                        ((BizActivity) fragment.getActivity()).showErrorState(true);
                    } catch (Exception e) {
                    }
                }
                // On success, each section of the reply is saved inside its own try block, so a
                // missing key or bad value in one section is skipped without stopping the rest.
                // Customer info is saved on its own thread and not awaited, so showTabContents may
                // run before it finishes.
                if (msg.what == 1) {
                    new Thread(() -> loadCustomerInfo(fragment)).start();
                    try {
                        // An empty string means the section has no data, and nothing is written.
                        if (!fragment.responseData.getString("wishlist").equals("")) {
                            WishListManager.saveWishListItems(new JSONArray(fragment.responseData.getString("wishlist")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (!fragment.responseData.getString("membership").equals("")) {
                            JSONObject temp2 = new JSONObject(fragment.responseData.getString("membership"));
                            ((BizActivity) fragment.getActivity()).session.saveMembership(temp2, fragment.getContext());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The membership discount is stored whenever the key is present, even when
                        // empty.
                        AppState.Session.appSettings.setMembershipDiscount(fragment.responseData.getString("membershipDiscount"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (!fragment.responseData.getString("push").equals("")) {
                            // The push section is an object whose "featured" array holds the
                            // messages.
                            JSONArray temp2 = new JSONObject(fragment.responseData.getString("push")).getJSONArray("featured");
                            PushNotifications.savePushList(AppState.Session.appSettings.getBizId(), temp2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (!fragment.responseData.getString("benefits").equals("")) {
                            JSONArray temp2 = new JSONArray(fragment.responseData.getString("benefits"));
                            ((BizActivity) fragment.getActivity()).session.saveBenefits(temp2, fragment.getContext());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // "0" means no meetings. Otherwise each object in "featured" is copied
                        // into a map and written to tbl_events with insert-or-replace. Afterwards
                        // every event of this business whose id was not in the reply is deleted.
                        if (!fragment.responseData.getString("meetings").equals("0")) {
                            JSONArray temp2 = new JSONObject(fragment.responseData.getString("meetings")).getJSONArray("featured");
                            List<String> meetingsRowIds = new ArrayList<>();
                            for (int i = 0; i < temp2.length(); i++) {
                                JSONObject jodevices = temp2.getJSONObject(i);
                                Iterator<String> keys = jodevices.keys();
                                HashMap<String, Object> mapper = new HashMap<String, Object>();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    mapper.put(key, jodevices.get(key));
                                }
                                // Ids are collected as SQL literals so they can be joined directly
                                // into the IN list. Ids 5 and 8 give "meet_id not in ('5','8')".
                                meetingsRowIds.add(sqlLiteral(mapper.get("meet_id")));
                                // store the meeting locally
                                String sqlStatement
                                        = String.format("insert or replace into tbl_events " +
                                                "(meet_id,meet_secondary_id, meet_biz_id, meet_emp_id , meet_emp_name , " +
                                                "meet_type_id , meet_type_name , meet_start_timestamp , " +
                                                "meet_end_timestamp, meet_cust_name,meet_emp_pic," +
                                                "meet_device_meeting_id,meet_payment_source,meet_payment_source_id) " +
                                                "values (%s,%s,%s,%s,'%s',%s,'%s',%s,%s,'%s','%s',%s,%s,%s)",
                                                sqlLiteral(mapper.get("meet_id")),
                                                sqlLiteral(mapper.get("meet_secondary_id")),
                                                fragment.bizId,
                                                sqlLiteral(mapper.get("meet_emp_id")),
                                                mapper.get("meet_emp_name").toString().replace("'", "''"),
                                                sqlLiteral(mapper.get("meet_type_id")),
                                                mapper.get("meet_type_name").toString().replace("'", "''"),
                                                DatabaseUtils.sqlEscapeString(String.valueOf(mapper.get("meet_start_timestamp"))),
                                                DatabaseUtils.sqlEscapeString(String.valueOf(mapper.get("meet_end_timestamp"))),
                                                mapper.get("meet_cust_name").toString().replace("'", "''"),
                                                mapper.get("meet_emp_pic").toString().replace("'", "''"),
                                                DatabaseUtils.sqlEscapeString(mapper.get("meet_device_meeting_id") != null ? mapper.get("meet_device_meeting_id").toString() : ""),
                                                DatabaseUtils.sqlEscapeString(mapper.get("meet_payment_source") != null ? mapper.get("meet_payment_source").toString() : ""),
                                                DatabaseUtils.sqlEscapeString(mapper.get("meet_payment_source_id") != null ? mapper.get("meet_payment_source_id").toString() : "")
                                        );
                                fragment.databaseHelper.executeSql(sqlStatement);
                            }
                            // When the list came back empty, no delete runs, so the existing rows
                            // stay.
                            if (meetingsRowIds.size() > 0) {
                                String rIDs = AppUtils.join(meetingsRowIds, ",");
                                // delete events of this business that are no longer listed
                                String sqlStatement = String.format("delete from tbl_events where meet_id not in (%s) and meet_biz_id=%s", rIDs, fragment.bizId);
                                fragment.databaseHelper.executeSql(sqlStatement);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // A first element with recordID "0" means there are no coupons. Each
                        // element whose "data" is not "0" holds a JSON object whose first "rows"
                        // entry is copied into a ContentBlock and then written to tbl_coupons.
                        JSONArray temp2 = new JSONArray(fragment.responseData.getString("coupons"));
                        if (!temp2.getJSONObject(0).getString("recordID").equals("0")) {
                            for (int i = 0; i < temp2.length(); i++) {
                                JSONObject jodevices = temp2.getJSONObject(i);
                                if (!jodevices.getString("data").equals("0")) {
                                    JSONObject jsonObject = new JSONObject(jodevices.getString("data"));
                                    JSONArray dataArray = (JSONArray) jsonObject.get("rows");
                                    JSONObject dataToLoad = (JSONObject) dataArray.get(0);
                                    ContentBlock newBlock = new ContentBlock();
                                    // The setter names do not match the server fields. For
                                    // example, cuponImage goes into rowId and price into category,
                                    // and addCouponView reads them back under those same names.
                                    newBlock.setPadding(dataToLoad.getString("recordID"));
                                    newBlock.setLabel(dataToLoad.getString("bizID"));
                                    newBlock.setDefaultValue(dataToLoad.getString("cuponType"));
                                    newBlock.setHint(dataToLoad.getString("cuponClaimed"));
                                    newBlock.setPlaceholder(dataToLoad.getString("cuponHeader"));
                                    newBlock.setRowId(dataToLoad.getString("cuponImage"));
                                    newBlock.setSubtitle(dataToLoad.getString("shortDescription"));
                                    newBlock.setIcon(dataToLoad.getString("timeLeft"));
                                    newBlock.setColor(dataToLoad.getString("hours"));
                                    newBlock.setFontSize(dataToLoad.getString("disclaimer"));
                                    newBlock.setAlignment(dataToLoad.getString("full_description"));
                                    newBlock.setMargin(dataToLoad.getString("terms"));
                                    newBlock.setBorderStyle(dataToLoad.getString("enddate"));
                                    newBlock.setDataSource(dataToLoad.getString("bizIcon"));
                                    newBlock.setUrl(dataToLoad.getString("cat_name"));
                                    newBlock.setCategory(dataToLoad.getString("price"));
                                    newBlock.setUnit(dataToLoad.getString("vat"));
                                    newBlock.setVisibility(dataToLoad.getString("item_id"));
                                    newBlock.setItemType(Integer.parseInt(dataToLoad.getString("item_type")));
                                    newBlock.setStartDate(dataToLoad.getString("long"));
                                    newBlock.setEndDate(dataToLoad.getString("lati"));
                                    newBlock.setTimeZone(dataToLoad.getString("sms"));
                                    newBlock.setRecurrence(dataToLoad.getString("call"));
                                    newBlock.setReminder(dataToLoad.getString("email"));
                                    // save coupon in the local db
                                    String sqlStatement = String.format("INSERT or replace INTO tbl_coupons " +
                                            "(cou_id,cou_biz_id,cou_type,cou_laimed,cou_header,cou_image," +
                                            "cou_description,cou_timeLeft,cou_hours,cou_disclaimer," +
                                            "cou_fulldescription,cou_terms,cou_enddate,cou_bizIcon,cou_cat_name," +
                                            "cou_long,cou_lati,cou_call,cou_sms,cou_email,cou_bizShortName," +
                                            "price,vat,item_id,redeem_code " +
                                            ") " +
                                            "VALUES ( '%s','%s',%s,%s,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%s,%s,%s,%s)",
                                            newBlock.getPadding().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getLabel().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            DatabaseUtils.sqlEscapeString(String.valueOf(newBlock.getDefaultValue())),
                                            DatabaseUtils.sqlEscapeString(String.valueOf(newBlock.getHint())),
                                            newBlock.getPlaceholder().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getRowId().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getSubtitle().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getIcon().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getColor().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getFontSize().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getAlignment().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getMargin().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getBorderStyle().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getDataSource().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getUrl().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getStartDate().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getEndDate().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getRecurrence().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getTimeZone().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            newBlock.getReminder().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            AppState.Session.appSettings.getBizName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                            sqlLiteral(newBlock.getCategory()),//it's used to get the price
                                            sqlLiteral(newBlock.getUnit()),//it's used to get the vat
                                            sqlLiteral(newBlock.getVisibility()),//it's used to get the item_id
                                            DatabaseUtils.sqlEscapeString(jodevices.getString("redeem_code"))//it's used to keep the redeem code
                                    );
                                    fragment.databaseHelper.executeSql(sqlStatement);
                                    // The redeem date is applied in a second statement that
                                    // matches on the coupon's redeem code.
                                    sqlStatement = String.format("update tbl_coupons set redeem_date=%s where redeem_code = %s", DatabaseUtils.sqlEscapeString(jodevices.getString("redeem_date")), DatabaseUtils.sqlEscapeString(jodevices.getString("redeem_code")));
                                    fragment.databaseHelper.executeSql(sqlStatement);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Orders, payment requests, documents and friends are each handed to their
                        // store only when their section is not empty.
                        if (!fragment.responseData.getString("orders").equals("")) {
                            OrderApi.saveOrders(new JSONArray(fragment.responseData.getString("orders")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (!fragment.responseData.getString("requests").equals("")) {
                            OrderApi.syncPaymentRequests(new JSONArray(fragment.responseData.getString("requests")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (!fragment.responseData.getString("documents").equals("")) {
                            DocumentHelper.syncDocuments(new JSONArray(fragment.responseData.getString("documents")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (!fragment.responseData.getString("friends").equals("")) {
                            JSONArray temp2 = new JSONArray(fragment.responseData.getString("friends"));
                            CustomerApi.saveFriends(AppState.Session.appSettings.getBizId(), temp2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after all synchronous saves, so the builders read the fresh local data.
                    fragment.showTabContents();
                }
                super.handleMessage(msg);
            }
        }

        /**
         * Saves the "customer" object and loads its "badges" object into the badge map. A missing
         * key only prints a stack trace.
         */
        private static void loadCustomerInfo(PersonalZoneFragment fragment) {
            try {
                if (!fragment.responseData.getString("customer").equals("")) {
                    JSONObject temp2 = fragment.responseData.getJSONObject("customer");
                    CustomerApi.saveSingleCustomerToDb(temp2);
                    LoyaltyRepository.jsonToMap(temp2.getJSONObject("badges"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Id 88 ends a document download. A null result becomes "", the local path is saved to
     * tbl_documents under the selected document's id and copied into the in-memory entry so the
     * next tap opens the file directly, and the file is then opened. Id 617 ends the
     * points-history request.
     */
    @Override
    public void getJSON(int id, String json) {
        super.getJSON(id, json);
        if (id == 88) {
            if (json == null) {
                json = "";
            }
            DatabaseHelper h1 = new DatabaseHelper(PaptapApplication.getAppContext());
            String sqlQuery = String.format("update tbl_documents set do_local_path='%s' where do_id=%s", json.replace("'", "''"), sqlLiteral(selectedDocument.getRewardCount()));
            h1.executeSql(sqlQuery);
            documents.get(selectedDocumentIndex).setProgramType(json);
            downloadDocument(json);
        }
        if (id == 617) {
            if (getActivity() != null) {
                ((BizActivity) getActivity()).dismissProgress();
            }
            showPointsList(json);
        }
    }

    /**
     * Request 83 records "showCredentials" as "1". After the register button (needsRefresh set),
     * the data is fetched again. Otherwise the tabs are rebuilt: the listener is removed before
     * clearing, and setupTabs installs a new one after re-adding the tabs.
     */
    @Override
    public void onCustomResult(int requestCode, Object data) {
        if (requestCode == 83) {
            AppUtils.saveSetting("showCredentials", "1");
            if (needsRefresh) {
                startFetch();
            } else {
                tabHost.setOnTabChangedListener(null);
                tabHost.clearAllTabs();
                setupTabs();
            }
        }
    }

    /**
     * The register button opens the credentials screen and sets needsRefresh, so onCustomResult
     * refetches when it returns. The other ids start an invite, open points history (from either
     * the member or the not-member link) or close the popup.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btn_ok_register) {
            if (getActivity() != null) {
                ((BizActivity) getActivity()).showCredentialsScreen(true, false, false);
                needsRefresh = true;
            }
        }
        if (view.getId() == R.id.btnSaveMainLayout) {
            MenuActionHandler pMenu = new MenuActionHandler(getActivity());
            pMenu.inviteFriend();
        }
        if (view.getId() == R.id.pointsHistory || view.getId() == R.id.notAMemberPointsHistory) {
            showPointsHistory();
        }
        if (view.getId() == R.id.btnClosePopUp) {
            ((BizActivity) getActivity()).hidePopup();
        }
    }

    private void showErrorToast(String message) {
        AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), message, "error", false);
    }

    /**
     * Types 6 and 28 carry a message that is shown as an error toast. Any other type carries a tab
     * key whose badge is refreshed. Both run on the UI thread because they change views.
     */
    @Override
    public void onBadgeChanged(int type, String param) {
        if (type == 6 || type == 28) {
            activity.runOnUiThread(() -> showErrorToast(param));
        } else {
            activity.runOnUiThread(() -> refreshNotificationBadge(param));
        }
    }

    /**
     * Finds the indicator by the tab-key tag set in createTabIndicator (for example
     * "notifications", not the spec tag "push") and shows the session's current count for it, then
     * refreshes the activity's badges. An unknown key changes no tab.
     */
    private void refreshNotificationBadge(String param) {
        View tabView = rootView.findViewWithTag(param);
        if (tabView != null) {
            TextView txtView = (TextView) tabView.findViewById(R.id.notificationTextList);
            txtView.setText(AppState.Session.badgeCounts.get(param));
            txtView.setVisibility(View.VISIBLE);
        }
        ((BizActivity) activity).refreshBadges();
    }
}
