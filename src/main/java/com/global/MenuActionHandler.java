/*
 * Turns menu and footer actions of a business app into work: contacting the business by phone,
 * SMS, e-mail or map, sharing or rating the app, joining the club, claiming a coupon, booking an
 * appointment, inviting friends, and opening module screens. Most actions read business details
 * from the static AppState.Session and finish by handing a Bundle of screen arguments to the
 * hosting BizActivity through openScreen or showScreen. Network lookups for share links, invite
 * links and coupons run on plain threads. Their results come back to the UI thread either through
 * runOnUiThread or through a weak-reference Handler that reads the shared result and errorMessage
 * fields. createFragment is a static lookup from a view-type name to a new fragment instance.
 */
package com.global;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lormeDex.AdminStructureFragment;
import com.lormeDex.ManageFragment;
import com.lormeDex.PlansFragment;
import com.lormeDex.ProductGroupFragment;
import com.lormeDex.RegisterFragment;
import com.lormeDex.RewardFragment;
import com.lormeDex.RewardsFragment;
import com.lormeDex.SelectorFragment;
import com.lormeDex.ServiceEmployeeFragment;
import com.lormeDex.ServiceFragment;
import com.lormeDex.SettingsFragment;
import com.lormeDex.OrderListFragment;
import com.lormeDex.AdminPreviewFormFragment;
import com.lormeDex.SubmissionPreviewFragment;
import com.lormeDex.SwitchLayoutFragment;
import com.lormeDex.SwitchStyleFragment;
import com.lormeDex.WorkingHoursFragment;
import com.app.model.AppState;
import com.app.model.ConfigData;
import com.app.model.ContentBlock;
import com.app.model.MailMessage;
import com.app.model.Module;
import com.jaltaTix.ActionPopUp;
import com.jaltaTix.ModMenuFragment;
import com.jaltaTix.EventsFragment;
import com.jaltaTix.NewsFragment;
import com.jaltaTix.OneButtonFragment;
import com.jaltaTix.PersonalZoneFragment;
import com.jaltaTix.PointsShopFragment;
import com.jaltaTix.ShopCategoriesFragment;
import com.jaltaTix.PushListFragment;
import com.jaltaTix.CustomerFormFragment;
import com.jaltaTix.SocialFragment;
import com.jaltaTix.PostFragment;
import com.jaltaTix.WebPageFragment;
import com.jaltaTix.WelcomeFragment;
import com.jaltaTix.BizActivity;
import com.jaltaTix.GalleryFragment;
import com.jaltaTix.BizInfoFragment;
import com.jaltaTix.MembershipFragment;
import com.jaltaTix.BookingDetailFragment;
import com.jaltaTix.MembershipFragment2;
import com.jaltaTix.ActionCardFragment;
import com.jaltaTix.CyclePagerFragment;
import com.jaltaTix.PagerFragment;
import com.jaltaTix.LoyaltyCardListFragment;
import com.jaltaTix.MenuCoverFlowFragment;
import com.paptap.pt390037.R;

import com.market.RatingDialogController;
import devTools.AppGlobals;
import devTools.ApiClient;
import devTools.AppUtils;
import devTools.HttpRequestTask;
import devTools.ShortcutHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance can serve several actions in turn, but recordId and result keep the values of the
 * last coupon claim, and the setters' values stay until they are set again.
 */
public class MenuActionHandler {
    /**
     * Several paths cast this to BizActivity: the map, logged-in club, appointment,
     * coupon-success, availability and invite paths. Passing another Activity type ends in
     * ClassCastException when one of them runs.
     */
    private Activity activity;
    private AppState session;
    private String layoutName = "";
    private String extraTag;
    private String extraLayout;
    private String extraSubtitle;
    private String extraValue;
    private View customView;
    private Fragment fragment;
    private String moduleName;
    private String shareMessage;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * Coupon screen arguments built by fetchCoupon on the claim worker thread. They are stored
     * before MSG_SUCCESS is sent, and the handler hands them to openScreen when that message
     * arrives.
     */
    Bundle result;

    /**
     * Static, so it is shared by every instance. The claim worker sets it just before sending
     * MSG_ERROR, and the handler shows it as an error toast.
     */
    private static String errorMessage;
    /**
     * Handler message codes. MSG_SUCCESS is 1, and MSG_ERROR has no initializer, so it is 0. The
     * handler also reacts to the literal codes 2 (add a home-screen shortcut) and 3 (remove the
     * shortcut and log out).
     */
    static int MSG_SUCCESS = 1;
    static int MSG_ERROR;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this
     * object. Instances must therefore be made on a thread with a Looper, normally the UI thread.
     * Messages are then handled on that thread, where dialogs, toasts and screens may be touched.
     */
    private final WeakHandler handler = new WeakHandler(this);

    /**
     * A static nested class holding only a WeakReference, so queued messages do not keep the
     * MenuActionHandler, or the Activity it refers to, reachable.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<MenuActionHandler> owner;

        public WeakHandler(MenuActionHandler owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the owner has been garbage-collected. In that case the message is dropped:
            // no dialog, toast or screen change happens, and super.handleMessage is skipped too.
            MenuActionHandler menuActionHandler = owner.get();
            if (menuActionHandler != null) {
                // Whatever the message code, any progress or alert dialog held in the fields is
                // closed first.
                if (menuActionHandler.progressDialog != null) {
                    menuActionHandler.progressDialog.dismiss();
                }
                if (menuActionHandler.alertDialog != null) {
                    menuActionHandler.alertDialog.dismiss();
                }
                // Code 0 shows the static errorMessage in the Activity's custom toast layout.
                if (msg.what == MenuActionHandler.MSG_ERROR) {
                    AppUtils.showToast(menuActionHandler.activity, (ViewGroup) menuActionHandler.activity.findViewById(R.id.custom_toast_layout_id), errorMessage, "error");
                }
                // Code 1 opens the coupon screen from the Bundle that the worker stored in result.
                if (msg.what == MenuActionHandler.MSG_SUCCESS) {
                    ((BizActivity) menuActionHandler.activity).openScreen(menuActionHandler.result);
                }
                // Code 2 creates a home-screen shortcut from the business name and id, then
                // confirms it with a toast.
                if (msg.what == 2) {
                    ShortcutHelper sh = new ShortcutHelper(menuActionHandler.activity);
                    sh.addShortcut(AppState.Session.appSettings.getBizName(), AppState.Session.appSettings.getBizId());

                    AppUtils.showToast(menuActionHandler.activity, (ViewGroup) menuActionHandler.activity.findViewById(R.id.custom_toast_layout_id),
                            menuActionHandler.activity.getResources().getString(R.string.menu_label_44), "ok", 0, true);
                }
                // Code 3 removes that shortcut, confirms with a toast, and then marks the session
                // as logged out.
                if (msg.what == 3) {
                    ShortcutHelper sh = new ShortcutHelper(menuActionHandler.activity);
                    sh.removeShortcut(AppState.Session.appSettings.getBizName(), AppState.Session.appSettings.getBizId());

                    AppUtils.showToast(menuActionHandler.activity, (ViewGroup) menuActionHandler.activity.findViewById(R.id.custom_toast_layout_id),
                            menuActionHandler.activity.getResources().getString(R.string.menu_label_45), "ok", 0, true);

                    AppState.Session.setLoggedIn(false);
                }
                super.handleMessage(msg);
            }
        }

    }

    /**
     * Supplies the footer name and the paramName/paramValue JSON items. It stays null after the
     * Activity-only and Activity-plus-Fragment constructors. addAppointment, claimCoupon and
     * isActionAvailable read it without a null check, so setRequest must run before them in that
     * case.
     */
    ConfigData request;
    final int modeNone = 0;
    final int defaultMode = 1;
    final int modeOne = 1;
    final int modeTwo = 2;
    /**
     * The last record_id found by claimCoupon. It keeps its value between calls, so a request with
     * items but no record_id item reuses the previous id, which starts out empty.
     */
    String recordId = "";

    /**
     * Shared by all four constructors. It reads AppState.Session.appSettings, so the session
     * settings must be loaded before any instance is created.
     */
    private void initialize(Activity activity, ConfigData request, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        // A new AppState object for the current business id, distinct from the static
        // AppState.Session that the action methods read.
        this.session = new AppState(AppState.Session.appSettings.getBizId(), this.activity);
        this.request = request;
    }

    /**
     * The constructors differ only in which of request and fragment they leave null. mapBusiness
     * needs the fragment when location permission is missing, and the request-driven actions need
     * the request.
     */
    public MenuActionHandler(Activity activity) {
        this.initialize(activity, null, null);
    }

    public MenuActionHandler(Activity activity, Fragment fragment) {
        this.initialize(activity, null, fragment);
    }

    public MenuActionHandler(Activity activity, ConfigData request) {
        this.initialize(activity, request, null);
    }

    public MenuActionHandler(Activity activity, ConfigData request, Fragment fragment) {
        this.initialize(activity, request, fragment);
    }

    /**
     * Replaces the request used by addAppointment, claimCoupon and isActionAvailable; call it
     * first when the constructor was given none.
     */
    public void setRequest(ConfigData request) {
        this.request = request;
    }

    public void setExtraTag(String extraTag) {
        this.extraTag = extraTag;
    }

    public void setExtraLayout(String extraLayout) {
        this.extraLayout = extraLayout;
    }

    public void setExtraSubtitle(String extraSubtitle) {
        this.extraSubtitle = extraSubtitle;
    }

    public void setExtraValue(String extraValue) {
        this.extraValue = extraValue;
    }

    public void setLayoutName(String layoutName) {
        this.layoutName = layoutName;
    }

    public void setCustomView(View customView) {
        this.customView = customView;
    }

    /**
     * Used as the screen title (biz_mod_mod_name) by mapBusiness and joinClub, and as the popup
     * Label by joinClub when the user is logged out.
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * The leading text of the message built by buildAndShare. Through String.format, a null value
     * appears as the text "null".
     */
    public void setShareMessage(String shareMessage) {
        this.shareMessage = shareMessage;
    }

    /**
     * Dispatches a footer action name to its method. It returns true for the ten known names and
     * false otherwise, so the caller can handle other names itself. Matching is exact and
     * case-sensitive ("claimCoupon" but "callme"). A null name throws NullPointerException from
     * the string switch.
     */
    public boolean handleAction(String footer) {
        switch (footer) {
            case "callme":
                callBusiness();
                return true;
            case "textme":
                textBusiness();
                return true;
            case "mailme":
                emailBusiness();
                return true;
            case "mapme":
                mapBusiness();
                return true;
            case "joinclub":
                joinClub();
                return true;
            case "shareme":
                shareApp();
                return true;
            case "claimCoupon":
                claimCoupon();
                return true;
            case "rateme":
                rateApp();
                return true;
            case "addAppointment":
                addAppointment();
                return true;
            case "invitefriend":
                inviteFriend();
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses the business phone from the session settings. With no number, it shows an error toast
     * naming the business and stops.
     */
    public void callBusiness() {
        String bizPhone = AppState.Session.appSettings.getPhone();

        if (AppUtils.isNullOrEmpty(bizPhone)) {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    String.format("%s %s", AppState.Session.appSettings.getBizName(), activity.getResources().getString(R.string.menu_label_50)), "error");
            return;
        }

        try {
            // If CALL_PHONE is not granted, only a permission request with request code 3 is made,
            // and this call does not dial. The user has to trigger the action again after
            // granting.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 3);
            } else {
                // An ACTION_VIEW intent with a tel: URI, for example "tel:5551234", is handed to
                // whatever app handles phone numbers. If none exists, the resulting
                // ActivityNotFoundException becomes an error toast.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(String.format("tel:%s", bizPhone)));
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.menu_label_39), "error");
        }
    }

    /**
     * Same flow as callBusiness, but it uses the separate SMS number and an sms: URI. No runtime
     * permission is checked, because the message is composed in another app.
     */
    public void textBusiness() {
        String bizPhone = AppState.Session.appSettings.getSmsNumber();

        if (AppUtils.isNullOrEmpty(bizPhone)) {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    String.format("%s %s", AppState.Session.appSettings.getBizName(), activity.getResources().getString(R.string.menu_label_51)), "error");
            return;
        }

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(String.format("sms:%s", bizPhone)));
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.menu_label_29), "error");
        }
    }

    /**
     * Checks in order that an e-mail address exists and that a network is available. Each check
     * shows its own error toast and returns before any intent is built.
     */
    public void emailBusiness() {
        String bizMail = AppState.Session.appSettings.getEmail();

        if (AppUtils.isNullOrEmpty(bizMail)) {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    String.format("%s %s", AppState.Session.appSettings.getBizName(), activity.getResources().getString(R.string.menu_label_52)), "error");
            return;
        } else if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
            return;
        }

        try {
            // Asks an e-mail app to compose a message to the business address, with a fixed
            // subject and an empty body. If no app accepts it, the catch shows an error toast.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{bizMail});
            i.putExtra(Intent.EXTRA_SUBJECT, "App Contact Us");
            i.setType("plain/text");
            i.putExtra(Intent.EXTRA_TEXT, "");
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.menu_label_30), "error");
        }
    }

    /**
     * Opens the in-app Map screen for the session address after several gates. The address must
     * exist and a network must be available. Unless AppUtils.isAmazonDevice() is true, location
     * permission must also be granted and the com.google.android.gms package installed.
     */
    public void mapBusiness() {
        if (AppUtils.isNullOrEmpty(AppState.Session.getAddress())) {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    String.format("%s %s", AppState.Session.appSettings.getBizName(), activity.getResources().getString(R.string.menu_label_53)), "error");
            return;
        } else if (!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
            return;
        }

        boolean canOpen = true;
        if (!AppUtils.isAmazonDevice()) {
            if (!AppUtils.isAmazonDevice() && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Asks through the stored fragment, so that fragment receives the result with
                // request code 1. The fragment must come from a constructor that takes one, or
                // this line throws NullPointerException. With canOpen false, the screen is not
                // opened on this call.
                fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                canOpen = false;
            } else {
                try {
                    // Проверяем наличие Google Play Services
                    activity.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package leaves canOpen false, so nothing opens and no message is
                    // shown.
                    canOpen = false;
                }
            }
        }

        if (canOpen) {
            // The arguments carry ms_view_type "Map", which createFragment resolves to
            // PlaceMapFragment. They also carry modID "-1", fromMenu "0" and the session address
            // string.
            Bundle args = new Bundle();

            args.putString("biz_id", AppState.Session.appSettings.getBizId());
            args.putString("biz_num_mod", AppState.Session.getBizNumMod());
            args.putString("ms_view_type", "Map");
            args.putString("fromMenu", "0");
            args.putString("address", AppState.Session.getAddress());
            args.putString("modID", "-1");
            args.putString("biz_mod_mod_name", moduleName);

            ((BizActivity) activity).openScreen(args);
        }
    }

    /**
     * Logged-in users go straight to the Customers screen with modID "7". Everyone else gets the
     * ActionPopUp activity with Layout "customers", which slides up while the current screen stays
     * put.
     */
    public void joinClub() {
        if (AppState.Session.isLoggedIn()) {
            // Nothing opens when a fragment tagged "Customers" already exists in the Activity's
            // FragmentManager, so repeated taps do not open a second copy.
            if (activity.getFragmentManager().findFragmentByTag("Customers") == null) {
                Bundle args = new Bundle();
                args.putString("biz_id", AppState.Session.appSettings.getBizId());
                args.putString("biz_num_mod", AppState.Session.getBizNumMod());
                args.putString("modID", "7");
                args.putString("biz_mod_mod_name", moduleName);
                args.putString("ms_level_no", "1");
                args.putString("md_parent", "0");
                args.putString("ms_view_type", "Customers");
                args.putString("fromMenu", "1");
                ((BizActivity) activity).openScreen(args);
            }
        } else {
            Intent intent = new Intent(activity, ActionPopUp.class);
            Bundle args = new Bundle();
            args.putString("Label", moduleName);
            args.putString("Layout", "customers");
            intent.putExtras(args);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        }
    }

    public void shareApp() {
        // Runs the link lookup on a new thread because it may make a blocking HTTP request. The
        // share sheet is shown later through runOnUiThread.
        new Thread(this::buildAndShare).start();
    }

    private void buildAndShare() {
        // Builds the store page link for this package; for example, package "com.example.app"
        // gives ".../store/apps/details?id=com.example.app". It is passed to shareContent
        // alongside the text.
        String appUrl = String.format("https://play.google.com/store/apps/details?id=%s",
                activity.getPackageName());

        String shareUrl;
        // The short share URL is fetched from the server on first use and cached in the "shareUrl"
        // setting. Whatever fetchUrl returns is saved, and the server is asked again only while
        // that setting reads empty.
        if (AppUtils.getSetting("shareUrl").isEmpty()) {
            String baseUrl = AppUtils.getSetting("paptapUrl", com.global.PaptapApplication.getAppContext());
            String httpUrl = String.format("%s/admin/api/get_share_short_url/%s", baseUrl, AppState.Session.appSettings.getBizId());

            HttpRequestTask requestTask = new HttpRequestTask(com.global.PaptapApplication.getAppContext());
            shareUrl = requestTask.fetchUrl(httpUrl);
            AppUtils.saveSetting("shareUrl", shareUrl);
        } else {
            shareUrl = AppUtils.getSetting("shareUrl");
        }

        String subject = String.format("Wanted to share %s with you.",
                AppState.Session.appSettings.getBizName());
        // Example: shareMessage "Try our app" with short URL U gives "Try our app", a blank line,
        // then "Download it from: U".
        String message = String.format("%s\n\nDownload it from: %s",
                shareMessage, shareUrl);

        //Вернемся в UI поток и покажем окно с сообщением для отправки
        activity.runOnUiThread(() -> sendShare(message, subject, appUrl));
    }

    /**
     * Runs on the UI thread. The full text goes to apps that take long messages, and smsMessage is
     * a shortened copy for SMS.
     */
    private void sendShare(String message, String subject, String appUrl) {
        String smsMessage = message;
        // A message longer than 140 characters is cut to its first 139 characters; a 200-character
        // message, for example, yields a 139-character SMS text. Messages of 140 characters or
        // fewer pass through unchanged.
        if (!message.equals("") && message.length() > 140) {
            smsMessage = message.substring(0, 139);
        }

        AppUtils.shareContent(activity, subject, message, smsMessage, appUrl);
    }

    /**
     * A user with a non-zero user_id setting is sent straight to the store page. When the setting
     * reads 0, which is the default passed to getSetting, RatingDialogController shows its dialog
     * with the business id and code instead.
     */
    public void rateApp() {
        String appPackage = activity.getPackageName();
        String url = String.format("market://details?id=%s", appPackage);

        if (AppUtils.isAmazonDevice()) {
            url = String.format("amzn://apps/android?p=%s", appPackage);
        }

        // parseInt sits outside the try block, so a non-numeric user_id value throws
        // NumberFormatException to the caller.
        if (Integer.parseInt(AppUtils.getSetting("user_id", 0, activity).toString()) != 0) {
            try {
                Intent rateApp = new Intent(Intent.ACTION_VIEW);
                rateApp.setData(Uri.parse(url));
                activity.startActivity(rateApp);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("Error", e.getMessage());
                }
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError while starting the store triggers System.gc and is otherwise
                // swallowed. Other failures, such as no app for the scheme, are only logged.
                System.gc();
            }
        } else {
            String coupon_id = AppState.Session.appSettings.getBizId();
            String coupon_code = AppState.Session.appSettings.getBizCode();
            new RatingDialogController(activity).showRatingDialog(coupon_id,
                    coupon_code, null);
        }
    }

    /**
     * Opens the add-appointment Calendar screen with modID "17". It can preselect an employee and
     * a meeting type taken from the request's JSON items.
     */
    public void addAppointment() {
        // "-1" means not chosen. Such values are left out of the Bundle, so the screen receives no
        // preselection key for them.
        String employeeID = "-1";
        String meetingTypeID = "-1";

        if (request.getJsonItems().size() > 0) {
            for (final JSONObject item : request.getJsonItems()) {
                try {
                    // Each item is a paramName/paramValue pair, and when a name repeats, the later
                    // item wins. For example, items emp_id=12 and meet_type=3 give
                    // preSelectedEmployeeId "12" and preSelectedMeetingTypeId "3". An item missing
                    // either key throws JSONException, which is logged, and that item is skipped.
                    if (item.get("paramName").equals("emp_id")) {
                        employeeID = item.get("paramValue").toString();
                    } else if (item.get("paramName").equals("meet_type")) {
                        meetingTypeID = item.get("paramValue").toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Bundle args = new Bundle();
        args.putString("Label", this.activity.getResources().getString(R.string.menu_label_215));
        args.putString("Layout", "addevent");
        args.putString("ms_view_type", "Calendar");
        args.putString("modID", "17");
        args.putString("biz_id", AppState.Session.appSettings.getBizId());
        args.putString("biz_num_mod", AppState.Session.getBizNumMod());
        args.putString("Label", this.activity.getResources().getString(R.string.menu_label_215));
        args.putString("Layout", "addevent");

        if (!employeeID.equals("-1")) {
            args.putString("preSelectedEmployeeId", employeeID);
        }
        if (!meetingTypeID.equals("-1")) {
            args.putString("preSelectedMeetingTypeId", meetingTypeID);
        }

        ((BizActivity) this.activity).showScreen(args, true, 0, 0, false);
    }

    /**
     * Fetches the coupon named by the request's record_id item on a worker thread, then opens it
     * or shows an error toast through the handler. With no JSON items nothing happens at all. When
     * offline, only a no-internet toast appears.
     */
    public void claimCoupon() {
        if (request.getJsonItems().size() > 0) {
            for (final JSONObject item : request.getJsonItems()) {
                try {
                    // The last record_id item wins and is stored in the field that the worker
                    // thread reads.
                    if (item.getString("paramName").equals("record_id")) {
                        recordId = item.getString("paramValue");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (AppUtils.isNetworkAvailable(activity)) {
                final Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // An empty coupon list makes fetchCoupon throw
                            // IndexOutOfBoundsException, which is caught here and reported as a
                            // communication error. IO or JSON failures return null, which is
                            // reported the same way.
                            result = fetchCoupon(recordId);
                            if (result == null) {
                                errorMessage = activity.getResources().getString(R.string.comunication_error);
                                handler.sendEmptyMessage(MSG_ERROR);
                                return;
                            }
                            handler.sendEmptyMessage(MSG_SUCCESS);
                        } catch (Exception e) {
                            if (e.getMessage() != null) {
                                Log.e("error", e.getMessage());
                            }
                            errorMessage = activity.getResources().getString(R.string.comunication_error);
                            handler.sendEmptyMessage(MSG_ERROR);
                        }
                    }
                });
                // The thread is not joined, so this method returns at once. The outcome arrives
                // later as MSG_SUCCESS or MSG_ERROR.
                thread.start();

            } else {
                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
            }
        }
    }

    /**
     * Builds arguments for the Coupons_Info screen, which createFragment maps to CouponFragment.
     * Only the first ContentBlock that ApiClient.fetchCoupons returns for this business and
     * recordId is used. Its trimmed title becomes the Label, and the whole block travels as the
     * serializable coupon_data extra. It runs on the claim worker thread because the fetch can
     * throw IOException.
     */
    public Bundle fetchCoupon(String recordId) {
        Bundle args;
        try {
            args = new Bundle();
            ArrayList<ContentBlock> couponsData = ApiClient.fetchCoupons(AppState.Session.appSettings.getBizId(), "", "", recordId, activity);
            args.putString("Label", couponsData.get(0).getTitle().trim());
            args.putString("Layout", "coupon");
            args.putString("ms_view_type", "Coupons_Info");
            args.putSerializable("coupon_data", couponsData.get(0));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
        return args;
    }

    /**
     * Tells whether a footer action can be offered now. "claimCoupon" is available only when the
     * activity has coupons for this business, the request has items, and the first record_id item
     * names one of those coupons. "addMeeting" is available when ScheduleApi.queryMeetings(false)
     * returns any meeting. Every other footer gives false, as does a claimCoupon request whose
     * items contain no readable record_id.
     */
    public boolean isActionAvailable() {
        if (request.getFooter().equals("claimCoupon")) {
            // Проверяем наличие купонов
            ArrayList<ContentBlock> coupons = ((BizActivity) activity).getCoupons(AppState.Session.appSettings.getBizId(), "");
            if (coupons.size() == 0) {
                return false;
            }
            if (request.getJsonItems().size() > 0) {
                // Решает первый найденный параметр record_id
                for (int iCount = 0; iCount < request.getJsonItems().size();
                     iCount++) {
                    JSONObject item = request.getJsonItems().get(iCount);
                    try {
                        if (item.getString("paramName").equals("record_id")) {
                            String recordId = item.getString("paramValue");
                            // Проверяем наличие купона с данным id
                            return hasMatchingItem(AppState.Session.appSettings.getBizId(),
                                    recordId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                return false;
            }
        } else if (request.getFooter().equals("addMeeting")) {
            if (com.biz.ScheduleApi.queryMeetings(false).size() == 0) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * A linear scan of the activity's coupon list for this business. A coupon matches when its
     * getPadding() value equals recordId exactly; recordId "42", for instance, matches only a
     * coupon whose getPadding() is "42".
     */
    public boolean hasMatchingItem(String biz_id, String recordId) {
        ArrayList<ContentBlock> coupons = ((BizActivity) this.activity).getCoupons(biz_id, "");

        for (int iCount = 0; iCount < coupons.size(); iCount++) {
            ContentBlock item = coupons.get(iCount);
            if (item.getPadding().equals(recordId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens a module with no caller arguments and with both transition animations set to 0.
     */
    public void openModule(Module module, String modID) {
        this.openModuleWithArgs(module, modID, null, 0, 0);
    }

    /**
     * Resolves the module's level number, view type and business number, and blocks network-only
     * modules while offline. It then builds the screen arguments, unless the caller passed them,
     * and calls showScreen on the hosting BizActivity. The modID parameter is the parent id and is
     * passed on as md_parent.
     */
    public void openModuleWithArgs(Module module, String modID, Bundle args, int exitAnim, int enterAnim) {
        String level_no = "";
        String md_type = "";
        String bizNum = "0";
        MailMessage msg = new MailMessage();
        // Session module info, looked up by the module key, takes precedence over the module's own
        // level data, and only that session info supplies bizNum. With the fallback, bizNum stays
        // "0"; with neither source, level_no and md_type stay empty.
        msg = AppState.Session.findModuleInfo(module.getKey());
        if (msg != null) {
            level_no = msg.getLevelNo();
            md_type = msg.getViewType();
            bizNum = msg.getBizNum();
        } else if (module.hasLevelInfo()) {
            level_no = module.getLevelNo();
            md_type = module.getViewType();
        }

        String modID2 = module.getKey();
        String mod_title = module.getModuleName();

        // Keys "32" and "35" ask showScreen for an animated transition.
        boolean animated = false;
        if (modID2.equals("32") || modID2.equals("35")) {
            animated = true;
        }

        // Stays 0 except for key "35" in the generic branch, where it becomes the module's row id.
        int instanceID = 0;

        //Если интернет недоступен и нажали кнопку, которая сработает только при наличии
        //интернет соединения - покажем сообщение
        if (!AppUtils.isNetworkAvailable(activity) && (modID2.equals("3") || modID2.equals("4") || modID2.equals("7")
                || modID2.equals("24") || modID2.equals("19") || modID2.equals("9")
                || modID2.equals("32"))) {
            // Returns before showScreen even when the caller supplied args. Keys outside the
            // listed seven (3, 4, 7, 9, 19, 24, 32) still open while offline.
            AppUtils.showToast(this.activity, (ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.menu_label_230), "error");
            return;
        }

        try {
            // Caller-supplied args go to showScreen unchanged. The branches below build args only
            // when it is null, and the first matching branch wins in the order written.
            if (args == null) {
                args = new Bundle();
                // Key "29" opens the Push list with a fixed title and level 1, ignoring the
                // looked-up level and view type.
                if (modID2.equals("29")) {
                    args.putString("biz_id", AppState.Session.appSettings.getBizId());
                    args.putString("biz_num_mod", AppState.Session.getBizNumMod());
                    args.putString("modID", modID2);
                    args.putString("biz_mod_mod_name", activity.getResources().getString(R.string.menu_label_302));
                    args.putString("ms_level_no", "1");
                    args.putString("md_parent", "0");
                    args.putString("ms_view_type", "Push");
                    args.putString("fromMenu", "1");
                    args.putString("row_id", String.valueOf(module.getRowId()));
                } else if (modID2.equals("9") && !modID.equals("0")) {
                    args.putString("biz_id", AppState.Session.appSettings.getBizId());
                    args.putString("biz_num_mod", AppState.Session.getBizNumMod());
                    args.putString("modID", modID2);
                    args.putString("biz_mod_mod_name", mod_title);
                    args.putString("ms_level_no", level_no);
                    args.putString("md_parent", modID);
                    args.putString("ms_view_type", md_type);
                    args.putString("fromMenu", "1");
                    args.putString("row_id", String.valueOf(module.getRowId()));
                } else if (modID2.equals("0")) {
                    args.putString("biz_id", AppState.Session.appSettings.getBizId());
                    args.putString("biz_num_mod", bizNum);
                    args.putString("modID", "0");
                    args.putString("biz_mod_mod_name", "");
                    args.putString("ms_level_no", "0");
                    args.putString("md_parent", "0");
                    args.putString("ms_view_type", AppState.Session.getMainViewType());
                    args.putString("fromMenu", "0");
                    args.putString("row_id", String.valueOf(module.getRowId()));
                } else if (md_type.equals("Chat") && AppState.Session.isLoggedIn()) {
                    args.putString("biz_id", AppState.Session.appSettings.getBizId());
                    args.putString("biz_num_mod", AppState.Session.getBizNumMod());
                    args.putString("modID", "7");
                    args.putString("biz_mod_mod_name", module.getModuleName().trim());
                    args.putString("ms_level_no", "1");
                    args.putString("md_parent", "0");
                    args.putString("ms_view_type", "Customers");
                    args.putString("fromMenu", "1");
                    args.putString("row_id", String.valueOf(module.getRowId()));
                } else {
                    // Example: key "35" with row id 12 and looked-up view type T gives animated
                    // true, instance_id 12, modID "35" and ms_view_type T. Any other key gets
                    // instance_id 0.
                    if (modID2.equals("35")) {
                        instanceID = module.getRowId();
                    }

                    args.putString("biz_id", AppState.Session.appSettings.getBizId());
                    args.putString("biz_num_mod", bizNum);
                    args.putString("modID", modID2);
                    args.putString("biz_mod_mod_name", module.getModuleName().trim());
                    args.putString("ms_level_no", level_no);
                    args.putString("md_parent", modID);
                    args.putString("ms_view_type", md_type);
                    args.putString("fromMenu", "1");
                    args.putString("row_id", String.valueOf(module.getRowId()));
                    args.putInt("instance_id", instanceID);
                }
            }

            ((BizActivity) this.activity).showScreen(args, true, exitAnim, enterAnim, animated);

        } catch (Exception e) {
            // Any exception while building or opening the screen, including a failed BizActivity
            // cast, is only logged. The current screen stays as it is, and the user sees no
            // message.
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
    }

    /**
     * Создает диалог с предложением начать рекомендовать приложение друзьям
     */
    public void inviteFriend() {
        // Users without a phone on record for this business get the signup-required dialog
        // instead.
        if (!com.biz.CustomerApi.hasPhone(AppState.Session.appSettings.getBizId())) {
            ((BizActivity) activity).showSignupRequiredDialog();
            return;
        }

        // The explanation dialog appears until the user accepts it once. Accepting stores "1"
        // under showGainPointsDialog, so later calls go straight to shareInviteLink. Cancelling
        // stores nothing, so the dialog appears again next time.
        String showGainPointsDialog = AppUtils.getSetting("showGainPointsDialog");
        if(showGainPointsDialog.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.invite_friend_explanation)
                    .setPositiveButton(R.string.invite_friend_start, (dialog, which) -> {
                        AppUtils.saveSetting("showGainPointsDialog", "1");
                        dialog.dismiss();
                        shareInviteLink();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

            builder.show();
        }
        else{
            shareInviteLink();
        }
    }

    // Получаем короткую ссылку-приглашение и предлагаем отправить её
    public void shareInviteLink() {
        // Показываем прогресс
        ((BizActivity)activity).showProgress("");

        // Получаем короткую ссылку для приглашения друга
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                String shortUrl;

                // Если короткий URL получается впервые, то запрашиваем его с сервера. В противном случае берем его из сохраненных настроек
                if(AppUtils.getSetting("shortUrl").isEmpty()) {
                    String baseUrl = AppUtils.getSetting("paptapUrl", com.global.PaptapApplication.getAppContext());
                    // For example, business id "77" and device id "abc" give a path ending in
                    // "/admin/api/get_invite_short_url/77/abc". The link is cached under
                    // "shortUrl", separate from buildAndShare's "shareUrl", so the two links are
                    // cached independently and neither is fetched again once set.
                    String httpUrl = String.format("%s/admin/api/get_invite_short_url/%s/%s",
                            baseUrl,
                            AppState.Session.appSettings.getBizId(),
                            AppGlobals.Device.deviceId);

                    HttpRequestTask requestTask = new HttpRequestTask(com.global.PaptapApplication.getAppContext());
                    shortUrl = requestTask.fetchUrl(httpUrl);
                    AppUtils.saveSetting("shortUrl", shortUrl);
                }
                else{
                    shortUrl = AppUtils.getSetting("shortUrl");
                }

                if (activity != null) {
                    // Получили короткий URL и можно предлагать его разослать друзьям
                    final String url = shortUrl;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Fills the invite_friend_body template by replacing every #bizname#
                            // and #url# marker. The progress shown before the thread started is
                            // dismissed here, on the UI thread.
                            String text = activity.getString(R.string.invite_friend_body).replace("#bizname#", AppState.Session.appSettings.getBizName()).replace("#url#", url);

                            ((BizActivity)activity).dismissProgress();
                            // The same text goes out as both the long message and the SMS text, so
                            // unlike sendShare it is not cut to 139 characters.
                            AppUtils.shareContent(activity, activity.getString(R.string.invite_friend_subject), text, text, url);
                        }
                    });
                }

            }});
        // The thread is started without a join, so the method returns while the progress indicator
        // is still showing.
        thread.start();

    }

    /**
     * Maps a view-type name to a new fragment instance on every call. Matching is exact and
     * case-sensitive. An unknown name throws a message-less ClassNotFoundException, a checked
     * exception that callers must catch or declare.
     */
    public static Fragment createFragment(String fragmentName) throws ClassNotFoundException {
        switch (fragmentName) {
            // Consumer screens. For example, "Calendar" from addAppointment, "Map" from
            // mapBusiness, "Coupons_Info" from fetchCoupon and "Push" from openModuleWithArgs key
            // 29 all resolve in this group.
            case "Actions":
                return new com.jaltaTix.PackMenuFragment();
            case "Add_Document":
                return new com.jaltaTix.AddDocumentFragment();
            case "Bubbles":
                return new com.jaltaTix.BubblesFragment();
            case "Calendar":
                return new com.jaltaTix.AddAppointmentFragment();
            case "Chat":
                return new com.jaltaTix.ChatFragment();
            case "Class_Info":
                return new com.jaltaTix.ClassDetailFragment();
            case "Class_Set_Meeting":
                return new com.jaltaTix.AppointmentFragment();
            case "Classes":
                return new com.jaltaTix.ClassListFragment();
            case "Coupons":
                return new com.jaltaTix.CouponListFragment();
            case "Coupons_Info":
                return new com.jaltaTix.CouponFragment();
            case "CustomForms":
                return new com.jaltaTix.CustomFormFragment();
            case "Gallery":
                return new GalleryFragment();
            case "Info":
                return new BizInfoFragment();
            case "Layout111":
                return new MembershipFragment();
            case "Layout112":
                return new BookingDetailFragment();
            case "Layout113":
                return new MembershipFragment2();
            case "Layout114":
                return new ActionCardFragment();
            case "Layout115":
                return new CyclePagerFragment();
            case "Layout116":
                return new PagerFragment();
            case "List":
                return new com.jaltaTix.ListFragment();
            case "Loyalty_Info":
                return new com.jaltaTix.LoyaltyCardFragment();
            case "LoyaltyCards":
                return new LoyaltyCardListFragment();
            case "Map":
                return new com.jaltaTix.PlaceMapFragment();
            case "Menu":
                return new MenuCoverFlowFragment();
            case "MenuGrid":
                return new com.jaltaTix.MenuGridFragment();
            case "MobileShop":
                return new com.jaltaTix.MobileShopFragment();
            case "Modules":
                return new ModMenuFragment();
            case "My_Calendar":
                return new EventsFragment();
            case "News":
                return new NewsFragment();
            case "OneButton":
                return new OneButtonFragment();
            case "Order_info":
                return new com.jaltaTix.OrderDetailFragment();
            case "PersonalZone":
                return new PersonalZoneFragment();
            case "PointsShop":
                return new PointsShopFragment();
            case "Products":
                return new ShopCategoriesFragment();
            case "Push":
                return new PushListFragment();
            case "Registration":
                return new CustomerFormFragment();
            case "Social":
                return new SocialFragment();
            case "Social_Info":
                return new PostFragment();
            case "WebBrowser":
                return new WebPageFragment();
            case "WelcomeX":
                return new WelcomeFragment();

            // Each of these screens answers to two names, with and without the "_Fragment" suffix.
            // "Search" and "Search_Fragment", for example, both give a new
            // com.elroZo.SearchFragment.
            case "Account_Fragment":
            case "Account":
                return new com.elroZo.MarketAccountFragment();
            case "Category_Fragment":
            case "Category":
                return new com.elroZo.MarketCategoryFragment();
            case "Deals_Fragment":
            case "Deals":
                return new com.elroZo.MarketDealsFragment();
            case "Favorites_Fragment":
            case "Favorites":
                return new com.elroZo.FavoritesFragment();
            case "Featured_Fragment":
            case "Featured":
                return new com.elroZo.FeaturedFragment();
            case "NearMe_Fragment":
            case "NearMe":
                return new com.elroZo.NearMeFragment();
            case "Notifications_Fragment":
            case "Notifications":
                return new com.elroZo.NotificationsFragment();
            case "Profile_Fragment":
            case "Profile":
                return new com.elroZo.ProfileFragment();
            case "Reviews_Fragment":
            case "Reviews":
                return new com.elroZo.ReviewsFragment();
            case "Search_Fragment":
            case "Search":
                return new com.elroZo.SearchFragment();
            case "Settings_Fragment":
            case "Settings":
                return new com.elroZo.MarketSettingsFragment();
            case "SubCategory_Fragment":
            case "SubCategory":
                return new com.elroZo.SubCategoryFragment();

            // Admin screens, whose names end in "Fragment" with no underscore. These names are
            // distinct from similar consumer names. "ChatFragment" gives CustomerChatFragment,
            // while "Chat" gives com.jaltaTix.ChatFragment. Likewise, "CategoryFragment" gives
            // CategorySelectFragment, while "Category_Fragment" gives MarketCategoryFragment.
            case "AddressFragment":
                return new com.lormeDex.AddressFormFragment();
            case "AppPageFragment":
                return new com.lormeDex.ModuleDetailsPreviewFragment();
            case "AppPagesFragment":
                return new com.lormeDex.PagesPreviewFragment();
            case "BillingFragment":
                return new com.lormeDex.BillingPreviewFragment();
            case "BrandFragment":
                return new com.lormeDex.BrandPreviewFragment();
            case "CategoryFragment":
                return new com.lormeDex.CategorySelectFragment();
            case "CategoryProductFragment":
                return new com.lormeDex.CategoryListFragment();
            case "ChatFragment":
                return new com.lormeDex.CustomerChatFragment();
            case "ClassesFragment":
                return new com.lormeDex.ClassesListFragment();
            case "ClassFragment":
                return new com.lormeDex.ClassEditFragment();
            case "ConnectProdToCategoryFragment":
                return new com.lormeDex.CustomerGroupFragment();
            case "ContactInfoFragment":
                return new com.lormeDex.ContactInfoFragment();
            case "CouponFragment":
                return new com.lormeDex.CouponEditFragment();
            case "CouponsFragment":
                return new com.lormeDex.CouponsListFragment();
            case "CreatorFragment":
                return new com.lormeDex.CreatorFragment();
            case "CustomerActionsFragment":
                return new com.lormeDex.CustomerActionsFragment();
            case "CustomerFragment":
                return new com.lormeDex.CustomerDetailFragment();
            case "CustomerLoyaltyFragment":
                return new com.lormeDex.CustomerLoyaltyFragment();
            case "CustomersDateFragment":
                return new com.lormeDex.CustomerGroupFragment2();
            case "CustomersFragment":
                return new com.lormeDex.ContactListFragment();
            case "CustomersGroupFragment":
                return new com.lormeDex.GroupCustomersFragment();
            case "EditCategoryFragment":
                return new com.lormeDex.CategoryFormFragment();
            case "EditElementFragment":
                return new com.lormeDex.EditElementFragment();
            case "EditEmployeeFragment":
                return new com.lormeDex.EditEmployeeFragment();
            case "EditFragment":
                return new com.lormeDex.EditFragment();
            // Shares its class with "CustomersGroupFragment": both names give a new
            // GroupCustomersFragment.
            case "EditGroupFragment":
                return new com.lormeDex.GroupCustomersFragment();
            case "EditServiceFragment":
                return new com.lormeDex.EditServiceFragment();
            case "EmployeeServiceFragment":
                return new com.lormeDex.EmployeeServiceFragment();
            case "EmployeesFragment":
                return new com.lormeDex.EmployeesFragment();
            case "EndTrialFragment":
                return new com.lormeDex.EndTrialFragment();
            case "FacebookFragment":
                return new com.lormeDex.FacebookFragment();
            case "FinishFragment":
                return new com.lormeDex.FinishFragment();
            case "GalleryFragment":
                return new com.lormeDex.ImageGalleryFragment();
            case "GroupsFragment":
                return new com.lormeDex.GroupsFragment();
            case "ListFragment":
                return new com.lormeDex.AdminListFragment();
            case "LoginFragment":
                return new com.lormeDex.AdminLoginFragment();
            case "MainPageFragment":
                return new AdminStructureFragment();
            case "ManageFragment":
                return new ManageFragment();
            case "AdminOrderInfoFragment":
                return new com.lormeDex.OrderInfoFragment();
            case "PlansFragment":
                return new PlansFragment();
            case "ProductCategoryFragment":
                return new ProductGroupFragment();
            case "ProductFragment":
                return new com.lormeDex.ProductAttributesFragment();
            case "ProductsFragment":
                return new com.lormeDex.ProductListFragment();
            case "RegisterFragment":
                return new RegisterFragment();
            case "RegisterNameFragment":
                return new com.lormeDex.RegisterNameFragment();
            case "RewardFragment":
                return new RewardFragment();
            case "RewardsFragment":
                return new RewardsFragment();
            case "SelectorFragment":
                return new SelectorFragment();
            case "ServiceEmployeeFragment":
                return new ServiceEmployeeFragment();
            case "ServiceFragment":
                return new ServiceFragment();
            case "SettingsFragment":
                return new SettingsFragment();
            case "ShopOrdersFragment":
                return new OrderListFragment();
            case "StructureFragment":
                return new AdminPreviewFormFragment();
            case "SubmissionFragment":
                return new SubmissionPreviewFragment();
            case "SwitchLayoutFragment":
                return new SwitchLayoutFragment();
            case "SwitchStyleFragment":
                return new SwitchStyleFragment();
            case "WorkingHoursFragment":
                return new WorkingHoursFragment();
            case "YouTubeFragment":
                return new com.lormeDex.AdminPreviewFormFragment2();

            // Any name not listed above ends here. A null name never reaches this point, because
            // the string switch throws NullPointerException first.
            default:
                throw new ClassNotFoundException();
        }
    }
}
