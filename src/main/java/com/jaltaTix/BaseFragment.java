/*
 * Base class for the app's screens; it drives the host activity's shared chrome: header,
 * collapsing app bar, side menu, backdrop, search bar and right-hand category drawer.
 * readArguments copies the screen's Bundle into public fields, and most methods then read those
 * fields and views looked up through the host, which is always cast to BizActivity. openModule and
 * searchProducts build argument Bundles in the same key scheme and pass them to BizActivity to
 * open the next screen. Categories are fetched on a worker thread and handed back to the main
 * thread through a Handler that holds the fragment only weakly. The activity, rootView and
 * inflater fields are never assigned here, so a subclass must set them before calling methods that
 * use them.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import com.app.model.AppState;
import com.app.model.FormField;
import com.app.model.MailMessage;
import com.app.model.Module;
import com.app.model.ProfileData;
import com.app.model.Voucher;
import com.biz.CustomerApi;
import com.biz.LoyaltyPopups;
import com.biz.LoyaltyRepository;
import com.biz.OrderApi;
import com.biz.ScheduleApi;
import com.biz.WishListManager;
import com.global.MenuActionHandler;
import com.paptap.pt390037.R;
import devTools.AppGlobals;
import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.ImageLoader;

/**
 * Implementing OnClickListener lets setupHeaderButton register the fragment itself on the save
 * button, and JsonCallback routes HttpRequestTask results into getJSON.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, HttpRequestTask.JsonCallback {
    /**
     * This identifier and the ones below it, together with url, address, isInSearch and
     * instanceId, are filled by readArguments from the argument Bundle. openModule copies several
     * of them into the next screen's Bundle.
     */
    public String bizId;
    public String modId;
    public String viewType;
    public String bizNumMod;
    public String modName;
    public String parentId;
    public String levelNo;
    public String fromMenu;
    public String custId;
    /**
     * Never assigned in this class, yet most methods dereference it, so a subclass must set it
     * before calling them.
     */
    public Activity activity;
    /**
     * The screen's own view; updateSpacer, loadBizImage, setupHeartButton, getJSON and
     * hideKeyboard search it, and it is not set here.
     */
    public View rootView;
    /**
     * Replaced with a fresh loader by setupHeaderUser and loadBizImage, while showRightDrawer uses
     * whatever instance is already present.
     */
    public ImageLoader imageLoader;
    public DatabaseHelper databaseHelper;
    /**
     * Used to inflate the user header, the category drawer and each category row; it is a field,
     * not the onCreateView parameter, and must be set by a subclass.
     */
    public LayoutInflater inflater;
    public ViewGroup container;
    public boolean isInSearch;
    public int selectedIndex;
    /**
     * Shows errorMessage and navigates back when it receives message 0; it holds the fragment
     * through a weak reference only.
     */
    private final ErrorHandler errorHandler = new ErrorHandler(this);
    /**
     * The host's breadcrumb strip, looked up in onCreateView and emptied by clearCrumbs.
     */
    LinearLayout crumbs;
    public String emptyText = "";
    public String url;
    public String address;
    /**
     * Sent as the "address" argument of the Map screen by openMap; it is separate from address,
     * which readArguments fills.
     */
    public String mapAddress;
    public WebView webView;
    public WebView secondWebView;
    public String fromPush;
    /**
     * openMap reads its module id and address. A null value makes onRequestPermissionsResult map
     * the business instead.
     */
    ProfileData currentItem;
    String secondaryLabel;

    /**
     * Starts equal to stateHidden (1); stateExpanded is 3.
     */
    int pageState = 1;
    final int stateHidden = 1;
    final int stateExpanded = 3;
    LinearLayout categoryContainer;
    LinearLayout categoryList;
    LinearLayout rightDrawerContent;
    LinearLayout rightDrawer;
    /**
     * Filled on a worker thread by showRightDrawer, with an extra first entry at level -1.
     * populateCategories turns each entry into one drawer row.
     */
    ArrayList<ProfileData> categories = new ArrayList<>();
    ImageView heartButton;
    View headerView;

    /**
     * Read with Bundle.getInt, so a missing "instance_id" gives 0.
     */
    public int instanceId;
    /**
     * Written by the category worker thread and read by either handler when it receives message 0
     * and shows the error toast.
     */
    public String errorMessage;
    /**
     * The app bar's open height, saved by closeTopBar and restored by openTopBar(-1). It is 0
     * until closeTopBar has run.
     */
    int headerHeight;
    /**
     * Set true only when the show animation ends; hideRightDrawer clears it at once, and the hide
     * animation clears it again when it ends.
     */
    boolean drawerOpen = false;
    final int defaultLevel = 1;
    boolean layoutInitialized = false;
    String selectedOption = "";
    String selectedValue = "";
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * the fragment. This lets the worker thread in showRightDrawer post its result back to that
     * thread.
     */
    private final CategoryHandler categoryHandler = new CategoryHandler(this);

    RelativeLayout headerWrapperLayout;
    /**
     * Undoes a header view that an earlier screen added with addHeaderView, then returns whatever
     * the support Fragment returns, so a subclass has to provide its own view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout headerWrapper = (RelativeLayout) getActivity().findViewById(R.id.headerWrapper);
        crumbs = (LinearLayout) getActivity().findViewById(R.id.crumbs);
        if (headerWrapper != null) {
            // addHeaderView appends after the inner wrapper. More than one child therefore means a
            // custom header is still present. Only the child at index 1 is removed.
            if (headerWrapper.getChildCount() > 1) {
                getActivity().findViewById(R.id.headerInnerWrapper).setVisibility(View.VISIBLE);
                headerWrapper.removeViewAt(1);
                getActivity().findViewById(R.id.imgButtonSettings).setVisibility(View.GONE);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) getActivity()
                        .findViewById(R.id.mainLayout).getLayoutParams();

                if (params != null) {
                    // This cast requires mainLayout's behavior to be a ScrollingViewBehavior.
                    // Setting its overlay top back to the activity's scrollingViewOffset reverses
                    // the value addHeaderView set.
                    AppBarLayout.ScrollingViewBehavior behavior = (AppBarLayout.ScrollingViewBehavior) params.getBehavior();
                    behavior.setOverlayTop(((BizActivity) getActivity()).scrollingViewOffset);
                }
            }

        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Sets the header text, falling back to the current module's name when it is empty.
     */
    public void setHeaderText(String headerText) {
        // A null text leaves the header unchanged. An empty text is replaced by the current
        // module's trimmed name, or stays empty when no module matches. updateSpacer then needs
        // rootView.
        if(headerText == null) return;
        if (headerText.equals("")) {
            Module module;
            module = AppState.Session.getModule(AppState.Session.getCurrentModuleId());
            if (module != null) headerText = module.getModuleName().trim();
        }
        ((TextView) activity.findViewById(R.id.textAboutUsHeader)).setText(headerText);
        updateSpacer();
    }

    /**
     * Switches the top bar to back-arrow mode. The notification badge becomes INVISIBLE rather
     * than GONE, so it keeps its space. The menu layout and its shade are then hidden. Each view
     * is optional.
     */
    public void showBackMode() {
        ImageView imgMenu = (ImageView)activity.findViewById(R.id.imgButtonList);
        if(imgMenu!= null) imgMenu.setVisibility(View.GONE);
        RelativeLayout toplist = (RelativeLayout)activity.findViewById(R.id.topLayoutList);
        if (toplist  != null) {
            toplist.setVisibility(View.GONE);
        }
        TextView textNotificaton = (TextView)activity.findViewById(R.id.notification_text);
        if(textNotificaton  != null) textNotificaton.setVisibility(View.INVISIBLE);
        ImageView imgBack = (ImageView)activity.findViewById(R.id.imgButtonBack);
        if(imgBack  != null) imgBack.setVisibility(View.VISIBLE);
        LinearLayout rightButtons = (LinearLayout)activity.findViewById(R.id.rightButtons);
        if (rightButtons != null) rightButtons.setVisibility(View.GONE);
        hideMenu();

    }

    /**
     * The counterpart of showBackMode; it restores the menu button, top list and right buttons and
     * hides the back arrow before showing the menu.
     */
    public void showListMode() {
        ImageView imgMenu = (ImageView)activity.findViewById(R.id.imgButtonList);
        if(imgMenu  != null) imgMenu.setVisibility(View.VISIBLE);

        RelativeLayout toplist = (RelativeLayout)activity.findViewById(R.id.topLayoutList);
        if (toplist  != null) {
            toplist.setVisibility(View.VISIBLE);
        }

        TextView textNotificaton = (TextView)activity.findViewById(R.id.notification_text);
        if (textNotificaton != null) {
            // The badge is made visible only when the total is above zero. With a total of 0, a
            // badge hidden earlier by showBackMode stays INVISIBLE.
            int total = LoyaltyRepository.getTotalBadgeCount();
            if (total > 0) {
                textNotificaton.setVisibility(View.VISIBLE);
                // The count is formatted as plain text, so 5 shows as "5".
                textNotificaton.setText(String.format("%s", total));
            }
        }
        ImageView imgBack = (ImageView)activity.findViewById(R.id.imgButtonBack);
        if(imgBack  != null) imgBack.setVisibility(View.GONE);

        LinearLayout rightButtons = (LinearLayout)activity.findViewById(R.id.rightButtons);
        if (rightButtons != null) {
            rightButtons.setVisibility(View.VISIBLE);
        }
        showMenu();
    }

    /**
     * Hides the shade first and then the menu; showMenu does the opposite. Either view may be
     * absent.
     */
    public void hideMenu() {
        RelativeLayout shade = (RelativeLayout)activity.findViewById(R.id.menuLayoutShade);
        if(shade  != null) shade.setVisibility(View.GONE);
        FrameLayout menuLayout = (FrameLayout)activity.findViewById(R.id.menuLayout);
        if(menuLayout  != null) menuLayout.setVisibility(View.GONE);
    }
    public void showMenu() {
        FrameLayout menuLayout = (FrameLayout)activity.findViewById(R.id.menuLayout);
        if(menuLayout  != null) menuLayout.setVisibility(View.VISIBLE);
        RelativeLayout shade = (RelativeLayout)activity.findViewById(R.id.menuLayoutShade);
        if(shade  != null) shade.setVisibility(View.VISIBLE);
    }
    /**
     * Switches to the full-screen background. The main container is made transparent, the top
     * gradient and backdrop images are hidden, and the full background is shown as a GIF or as a
     * still image.
     */
    public void updateBackdrop() {
        RelativeLayout topLayout = (RelativeLayout) getActivity().findViewById(R.id.container_main);
        if (topLayout != null) topLayout.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout wrapperLayout = (RelativeLayout) getActivity().findViewById(R.id.gradiantWrapper);
        if (wrapperLayout != null) wrapperLayout.setVisibility(View.INVISIBLE);
        ImageView backdropImageView = (ImageView) getActivity().findViewById(R.id.backdrop);
        GifImageView backdropGifImageView = (GifImageView) getActivity().findViewById(R.id.backdropGif);

        // Only the still-image view is checked for null; the GIF view beside it is then used
        // directly.
        if (backdropImageView != null) {
            backdropImageView.setVisibility(View.INVISIBLE);
            backdropGifImageView.setVisibility(View.INVISIBLE);
        }

        ImageView fullBackdropImageView = (ImageView) getActivity().findViewById(R.id.fullBackground);
        GifImageView fullBackdropGifImageView = (GifImageView) getActivity().findViewById(R.id.fullBackgroundGif);
        if (fullBackdropImageView != null) {
            // The animated GIF is used only when the color scheme asks for animation and the
            // network is available. Otherwise the still image is shown.
            if (AppState.Session.ColorScheme.isAnimatedBackground() && AppUtils.isNetworkAvailable(activity)) {
                fullBackdropGifImageView.setVisibility(View.VISIBLE);
                fullBackdropImageView.setVisibility(View.INVISIBLE);
            } else {
                fullBackdropImageView.setVisibility(View.VISIBLE);
                fullBackdropGifImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reverse of updateBackdrop: the top backdrop and its fade are shown and the full-screen
     * background is hidden. changeBackground picks the secondary color instead of the background
     * color for both the container and the gradient end.
     */
    public void setBackdropTheme(boolean changeBackground) {
        AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar);
        if(appBarLayout != null) appBarLayout.setExpanded(true);
        RelativeLayout topLayout = (RelativeLayout) getActivity().findViewById(R.id.container_main);
        try {
            // The container is recolored only when the scheme has a backdrop image. A color string
            // that Color.parseColor rejects is caught and printed, and the container keeps its old
            // color.
            if (AppState.Session.ColorScheme.getBackdropImage() != null && topLayout != null) {
                if (changeBackground) topLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getSecondaryColor()));
                else topLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        RelativeLayout wrapperLayout = (RelativeLayout) getActivity().findViewById(R.id.gradiantWrapper);
        if (wrapperLayout != null) wrapperLayout.setVisibility(View.VISIBLE);
        ImageView backdropImageView = (ImageView) getActivity().findViewById(R.id.backdrop);
        GifImageView backdropGifImageView = (GifImageView) getActivity().findViewById(R.id.backdropGif);
        if(backdropImageView != null) {
            if (AppState.Session.ColorScheme.isAnimatedBackground() && AppUtils.isNetworkAvailable(activity)) {
                backdropGifImageView.setVisibility(View.VISIBLE);
                backdropImageView.setVisibility(View.INVISIBLE);
            } else {
                backdropImageView.setVisibility(View.VISIBLE);
                backdropGifImageView.setVisibility(View.INVISIBLE);

            }
        }

        ImageView fullBackgroundImageView = (ImageView) getActivity().findViewById(R.id.fullBackground);
        ImageView fullBackgroundGifImageView = (ImageView) getActivity().findViewById(R.id.fullBackgroundGif);
        if(fullBackgroundImageView != null) {
            fullBackgroundImageView.setVisibility(View.INVISIBLE);
            fullBackgroundGifImageView.setVisibility(View.INVISIBLE);
        }

        // The gradient fades from fully transparent black at the top to the chosen scheme color at
        // the bottom. Its parse sits outside the try, so a bad color string throws here.
        View grView = getActivity().findViewById(R.id.gradientView);
        if (grView != null) {
            GradientDrawable gradient;
            if (changeBackground) gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x00000000, Color.parseColor(AppState.Session.ColorScheme.getSecondaryColor())});
            else gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x00000000, Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor())});
            gradient.setCornerRadius(0f);
            AppUtils.setBackground(grView, gradient);
        }
    }
    /**
     * Collapses the bar to the closed height from resources; -1 is the sentinel for that default.
     */
    public void closeTopBar() {
        closeTopBar(-1);
    }

    /**
     * Collapses the app bar and clears its scroll flags, so scrolling cannot expand it again. The
     * toolbar is hidden and the navigation bar gets the primary color so the header still shows a
     * solid color.
     */
    public void closeTopBar(int headerHeight) {
        AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar);
        if (appBarLayout != null) {
            appBarLayout.setExpanded(false);
            CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) getActivity().findViewById(R.id.collapsing_toolbar);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            params.setScrollFlags(0);
            collapsingToolbar.setLayoutParams(params);
            collapsingToolbar.setVisibility(View.GONE);
            getActivity().findViewById(R.id.topNavigationBar).setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
            // remember the open height so openTopBar() can restore it
            this.headerHeight = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).height;
            // The open height is stored on every call. After two closes in a row, the stored value
            // is therefore the closed height.
            if (headerHeight == -1) {
                ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).height = (int) getResources().getDimension(R.dimen.topbar_height_closed);
            } else ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).height = headerHeight;
        }
    }

    public void openTopBar() {
        openTopBar(-1);
    }

    /**
     * Re-expands the app bar, restores scroll-and-exit-until-collapsed behavior and shows the
     * collapsing toolbar. The navigation bar goes back to transparent so the backdrop shows
     * through.
     */
    public void openTopBar(int headerHeight) {
        AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar);
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true);
            CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) getActivity().findViewById(R.id.collapsing_toolbar);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED|AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
            collapsingToolbar.setLayoutParams(params);
            collapsingToolbar.setVisibility(View.VISIBLE);
            // -1 restores the height saved by the last closeTopBar, or 0 if none ran. Any other
            // value is used as the height in pixels.
            if (headerHeight == -1) {
                ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).height = this.headerHeight;
            } else ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).height = headerHeight;
            getActivity().findViewById(R.id.topNavigationBar).setBackgroundColor(Color.TRANSPARENT);
        }
    }
    /**
     * Hides the standard header content and appends child to headerWrapper, where onCreateView of
     * the next screen removes it. The second argument is applied as the scrolling view's overlay
     * top, not as a width.
     */
    public void addHeaderView(View child, int width) {
        ((RelativeLayout) getActivity().findViewById(R.id.headerInnerWrapper)).setVisibility(View.INVISIBLE);
        ((RelativeLayout) getActivity().findViewById(R.id.headerWrapper)).addView(child);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) getActivity()
                .findViewById(R.id.mainLayout).getLayoutParams();
        AppBarLayout.ScrollingViewBehavior behavior = (AppBarLayout.ScrollingViewBehavior)params.getBehavior();
        behavior.setOverlayTop(width);
    }
    /**
     * Requires the fragment to have been given arguments. Missing string keys become null, except
     * that level defaults to "1" and parent to "0"; the boolean reads false and instance_id reads
     * 0. It then refreshes the cart badge, and it updates menu visibility when the session's menu
     * flag is "1".
     */
    public void readArguments() {
        Bundle bundleArguments = getArguments();
        this.bizId = bundleArguments.getString("biz_id");
        this.viewType = bundleArguments.getString("ms_view_type");
        this.bizNumMod = bundleArguments.getString("biz_num_mod");
        this.modId = bundleArguments.getString("modID");
        this.modName = bundleArguments.getString("biz_mod_mod_name");
        this.levelNo = bundleArguments.getString("ms_level_no") == null ? "1" : bundleArguments.getString("ms_level_no");
        this.parentId = bundleArguments.getString("md_parent") == null ? "0" : bundleArguments.getString("md_parent");
        this.fromMenu = bundleArguments.getString("fromMenu");
        this.fromPush = bundleArguments.getString("frompush");
        this.custId = bundleArguments.getString("cust_id");
        this.isInSearch = bundleArguments.getBoolean("isInSearch");
        this.url = bundleArguments.getString("url");
        this.address = bundleArguments.getString("address");
        this.instanceId = bundleArguments.getInt("instance_id");
        loadCart();
        if (AppState.Session.getMenuFlag().equals("1")) updateMenuVisibility();
    }

    /**
     * Needs viewType to be non-null. Chat and WelcomeX screens hide the side menu, and every other
     * view type shows it.
     */
    public void updateMenuVisibility() {
        if (activity != null) {
            FrameLayout layout = (FrameLayout) activity.findViewById(R.id.menuLayout);
            if (layout != null) {
                if (viewType.equals("Chat") || viewType.equals("WelcomeX")) layout.setVisibility(View.GONE);
                else layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns 1 when online and 2 when offline with the session's offline flag "1". It returns 0
     * when offline without that flag, and only that case shows the no-internet toast.
     */
    public int checkConnectivity() {
        int result = 1;
        if (!AppUtils.isNetworkAvailable(activity)) {
            if (AppState.Session.getOfflineFlag().equals("1")) result = 2;
            else {
                result = 0;
                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
            }
        } return result;
    }

    /**
     * Module "7" is blocked with a snackbar while the session has real customers. All other ids,
     * and "7" otherwise, go to openModule without shouldProceed.
     */
    public void handleModuleClick(String moduleId) {
        if (moduleId.equals("7")) {
            if (AppState.Session.hasRealCustomers()) {
                AppUtils.showSnackbar(getActivity().findViewById(R.id.container_main), getResources().getString(R.string.real_customers),
                        R.color.white, Color.BLUE);
            } else openModule(moduleId, false);
        } else openModule(moduleId, false);
    }

    public void openModule(String moduleId, boolean shouldProceed) {
        openModule(moduleId, shouldProceed, null);
    }

    /**
     * Builds the argument Bundle for the target module and asks BizActivity to open it. param may
     * be a Module, a String or a HashMap, and each changes the instance, row or title differently.
     */
    public void openModule(String moduleId, boolean shouldProceed, Object param) {
        // Module "7" needs a customer phone for this business; without one a signup dialog is
        // shown and nothing opens.
        if (!CustomerApi.hasPhone(AppState.Session.appSettings.getBizId()) && moduleId.equals("7")) {
            ((BizActivity) getActivity()).showSignupRequiredDialog();
        } else {
            Module module;
            // For a HashMap param, the module is looked up by instance, using its "externalId"
            // string parsed as an integer; {"externalId":"12"} looks up instance 12.
            if (param instanceof HashMap<?, ?>) {
                module = AppState.Session.getModuleByInstance(moduleId, Integer.valueOf((String) ((HashMap) param).get("externalId")));
            } else module = AppState.Session.getModule(moduleId);

            int rowid;
            MailMessage mail;
            rowid = 0;
            // The module info supplies the level and view type used by the Module 17 and general
            // branches below.
            mail = AppState.Session.findModuleInfo(moduleId);
            // These module ids need the network. When offline, a toast is shown and no screen
            // opens.
            if (!AppUtils.isNetworkAvailable(activity) && (moduleId.equals("3") || moduleId.equals("4") ||
                    moduleId.equals("7") || moduleId.equals("17") || moduleId.equals("24") || moduleId.equals("19") || moduleId.equals("9")
                    || moduleId.equals("26") || moduleId.equals("6") || moduleId.equals("32") || moduleId.equals("18") || moduleId.equals("35"))) {
                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
            } else {
                try {
                    Bundle bundle = new Bundle();
                    // Opening module "7" clears a non-zero chat badge: the server reset runs on
                    // its own thread, while the local count becomes "0" immediately. A missing
                    // "chat" entry would throw here and be caught below.
                    if (moduleId.equals("7") && !AppState.Session.badgeCounts.get("chat").equals("0")) {
                        new Thread(BaseFragment::resetChatBadge).start();
                        AppState.Session.badgeCounts.remove("chat");
                        AppState.Session.badgeCounts.put("chat", "0");
                    }
                    // Module "29" always opens a top-level Push screen with a fixed title, and
                    // falls back to instance 0 when no module matches.
                    if (moduleId.equals("29")) {
                        bundle.putString("biz_id", AppState.Session.appSettings.getBizId());
                        bundle.putString("biz_num_mod", AppState.Session.getBizNumMod());
                        bundle.putString("modID", moduleId);
                        bundle.putString("biz_mod_mod_name", getResources().getString(R.string.menu_label_302));
                        bundle.putString("ms_level_no", "1");
                        bundle.putString("md_parent", "0");
                        bundle.putString("ms_view_type", "Push");
                        bundle.putString("fromMenu", "1");
                        bundle.putInt("instance_id", module != null ? module.getRowId() : rowid);
                    } else if (moduleId.equals("9") && !parentId.equals("0")) {
                        bundle.putString("biz_id", AppState.Session.appSettings.getBizId());
                        bundle.putString("biz_num_mod", AppState.Session.getBizNumMod());
                        bundle.putString("modID", moduleId);
                        bundle.putString("biz_mod_mod_name", modName);
                        bundle.putString("ms_level_no", levelNo);
                        bundle.putString("md_parent", parentId);
                        bundle.putString("ms_view_type", viewType);
                        bundle.putString("fromMenu", "1");
                        bundle.putInt("instance_id", module.getRowId());
                        bundle.putString("row_id", String.valueOf(module.getSortIndex()));
                    } else if (shouldProceed && moduleId.equals("17")) {
                        bundle.putString("biz_id", bizId);
                        bundle.putString("biz_num_mod", bizNumMod);
                        bundle.putString("modID", moduleId);
                        bundle.putString("biz_mod_mod_name", module.getModuleName().trim());
                        bundle.putString("ms_level_no", mail.getLevelNo().trim());
                        bundle.putString("md_parent", parentId);
                        bundle.putString("ms_view_type", "My_Calendar");
                        bundle.putString("fromMenu", "1");
                        bundle.putInt("instance_id", module.getRowId());
                        bundle.putString("row_id", String.valueOf(module.getSortIndex()));
                    } else {
                        // General case: the row is the module's sort index and the title is its
                        // trimmed name. Both are then adjusted from param.
                        String rowId = String.valueOf(module.getSortIndex());
                        String name = module.getModuleName().trim();
                        String openTab = "";
                        if (param != null) {
                            int i = 0;
                            // A Module param replaces row and title for "32" and gives the
                            // instance for "35". For any other param type, rowid is set to i,
                            // which is 0.
                            if (param instanceof Module) {
                                if (moduleId.equals("32")) {
                                    rowId = String.valueOf(((Module) param).getSortIndex());
                                    name = String.valueOf(((Module) param).getModuleName().trim());
                                }
                                if(moduleId.equals("35")) {
                                    rowid = ((Module) param).getRowId();
                                }
                            } else rowid = i;

                            // A non-empty String param is also sent as open_tab; openModule("35",
                            // false, "42") yields instance_id 42 and open_tab "42".
                            if(param instanceof String) {
                                if(!((String) param).isEmpty()) {
                                    openTab = (String) param;
                                }
                            }
                        }
                        bundle.putString("biz_id", bizId);
                        bundle.putString("biz_num_mod", bizNumMod);
                        bundle.putString("modID", moduleId);
                        bundle.putString("biz_mod_mod_name", name);
                        bundle.putString("ms_level_no", mail.getLevelNo().trim());
                        bundle.putString("md_parent", parentId);
                        bundle.putString("ms_view_type", mail.getViewType().trim());
                        bundle.putString("fromMenu", "1");
                        bundle.putString("row_id", rowId);
                        bundle.putInt("instance_id", rowid);

                        if(param instanceof String) {
                            switch (moduleId) {
                                case "35":
                                    // Integer.valueOf throws on a non-numeric string. The catch
                                    // below then logs it, and no screen opens.
                                    bundle.putInt("instance_id", Integer.valueOf((String) param));
                                    break;
                                case "32":
                                    bundle.putString("row_id", (String) param);
                                    break;
                            }

                        }

                        // A HashMap param sets the instance from its externalId, and its "title",
                        // when present, replaces the screen title.
                        if(param instanceof HashMap) {
                            bundle.putInt("instance_id", Integer.valueOf((String) ((HashMap) param).get("externalId")) );
                            if ((String) ((HashMap) param).get("title") != null) bundle.putString("biz_mod_mod_name", (String) ((HashMap) param).get("title"));
                        }
                        bundle.putString("open_tab", openTab);

                    }
                    ((BizActivity) getActivity()).openScreen(bundle);

                } catch (Exception ex) {
                    // Any exception in building the Bundle, such as a module that was not found in
                    // a branch that dereferences it, is only logged, and no screen opens.
                    if(ex.getMessage() != null) Log.e("error", ex.getMessage());
                }
            }
        }
    }

    /**
     * Runs on the thread started in openModule, keeping the repository call off the caller's
     * thread.
     */
    private static void resetChatBadge() {
        LoyaltyRepository.resetCustomerBadge("chat");
    }

    /**
     * For any layout type other than "1", the space view is shrunk to a height of 1 pixel. It is
     * made visible in both cases.
     */
    public void updateSpacer() {
        LinearLayout spaceView = (LinearLayout) rootView.findViewById(R.id.space);
        if (spaceView != null) {
            if (!((BizActivity) getActivity()).layoutType.equals("1")) {
                ViewGroup.LayoutParams params = spaceView.getLayoutParams();
                params.height = 1;
                spaceView.requestLayout();

            }
            spaceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a Products screen at level 2 whose parent is level. A level of "-1" with a blank title
     * is ignored, so an empty search does nothing, not even hiding the keyboard.
     */
    public void searchProducts(EditText editText, String level, String title) {
        if (level.equals("-1") && title.trim().equals("")) return;
        Bundle bundle = new Bundle();

        bundle.putString("biz_id", bizId);
        bundle.putString("biz_num_mod", bizNumMod);
        bundle.putString("modID", modId);
        bundle.putString("biz_mod_mod_name", title);
        bundle.putString("ms_level_no", "2");
        bundle.putString("md_parent", level);
        bundle.putString("ms_view_type", "Products");
        bundle.putString("fromMenu", "0");

        // When called from the search field, a non-empty query marks the next screen as a search.
        // The keyboard is then hidden and the field cleared.
        if (editText != null) {
            if (!editText.getText().toString().isEmpty()) bundle.putBoolean("isInSearch", true);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            editText.setText("");
        }

        ((BizActivity) rightDrawerContent.getContext()).openScreenIfChanged(bundle, true, true);
    }

    /**
     * Every child of parent must be a LinearLayout holding colorLayout and txtColor. The label's
     * underline flag is cleared, and the swatch's border becomes a 2-pixel stroke in the text
     * color.
     */
    public void styleColorOptions(LinearLayout parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            LinearLayout integralLayout = (LinearLayout) parent.getChildAt(i);
            LinearLayout colorLayout = (LinearLayout) integralLayout.findViewById(R.id.colorLayout);
            TextView txtColor = (TextView) integralLayout.findViewById(R.id.txtColor);
            txtColor.setPaintFlags(txtColor.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
            GradientDrawable border = (GradientDrawable) colorLayout.getBackground();
            border.setStroke(2, AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
        }
    }

    /**
     * Walks nested LinearLayouts recursively. Each TextView gets the scheme text color, a normal
     * typeface, a 2-pixel text-colored border and a transparent fill. Other views, and any
     * argument that is not a LinearLayout, are skipped.
     */
    public void styleTextViews(Object object) {
        if (object instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) object;
            int len = linearLayout.getChildCount();
            for (int i = 0; i < len; i++) {
                View view = linearLayout.getChildAt(i);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                    textView.setTypeface(null, Typeface.NORMAL);
                    // Assumes every TextView reached here has a GradientDrawable background; any
                    // other background fails the cast.
                    GradientDrawable border = (GradientDrawable) textView.getBackground();
                    border.setStroke(2, AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
                    border.setColor(Color.TRANSPARENT);
                } else {
                    if (view instanceof LinearLayout) styleTextViews(view);
                }
            }
        }
    }

    /**
     * Refreshes the host's badge for the main cart table; readArguments calls it on every screen.
     */
    public void loadCart() {
        ((BizActivity) getActivity()).updateCartBadge("tbl_cart");
    }
    public void animateAddToCart(View view, String item) {
        ((BizActivity) getActivity()).animateAddToCart(view, item);
    }

    /**
     * Opens the Map screen for currentItem, which must be set. Its title is the item's address
     * with backslash-escaped quotes turned back into plain quotes, so O\'Neil becomes O'Neil.
     */
    public void openMap() {
        Bundle bundle = new Bundle();
        bundle.putString("biz_id", bizId);
        bundle.putString("biz_num_mod", bizNumMod);
        bundle.putString("ms_view_type", "Map");
        bundle.putString("fromMenu", "0");
        bundle.putString("address", mapAddress);
        bundle.putString("modID", String.valueOf(currentItem.getModId()));
        bundle.putString("biz_mod_mod_name", currentItem.getAddress().trim().replaceAll("\\\\\'", "'").replaceAll("\\\\\"", "\""));
        ((BizActivity) getActivity()).openScreen(bundle);
    }

    /**
     * Paints a 600x600 bitmap in three layers: a primary-colored disc, an upper oval and an accent
     * glow. The result is returned as a drawable.
     */
    public Drawable buildBackgroundDrawable() {
        int[] colors = {Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()), Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()), AppUtils.adjustAlpha(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()), 0.85f), AppUtils.adjustAlpha(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()), 0.6f)};
        // The disc is solid primary color out to 85% of its 300-pixel radius (255 px). Alpha is
        // then scaled by 0.85 at 270 px and by 0.6 at the edge.
        float[] stops = {0, 0.85f, 0.9f, 1};

        Bitmap radialBitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        RadialGradient radialGradient = new RadialGradient(300, 300, 300, colors, stops, Shader.TileMode.CLAMP);
        Paint radialPaint = new Paint();
        radialPaint.setAntiAlias(true);
        radialPaint.setShader(radialGradient);
        Canvas radialCanvas = new Canvas(radialBitmap);
        radialCanvas.drawCircle(300, 300, 300, radialPaint);
        // The oval spans x 80 to 520 and y 15 to 315. Its fill fades from translucent white at y 0
        // to primary at y 220 and stays primary below.
        RectF bound = new RectF(80, 15, 520, 315);
        int[] colors2 = {Color.parseColor("#CCFFFFFF"), Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor())};
        LinearGradient oMareGradient = new LinearGradient(0, 0, 0, 220, colors2, null, Shader.TileMode.CLAMP);
        Paint oMarePaint = new Paint();
        oMarePaint.setAntiAlias(true);
        oMarePaint.setShader(oMareGradient);
        radialCanvas.drawOval(bound, oMarePaint);
        // Inserting "99" or "00" after the # turns a six-digit accent such as #3366FF into
        // #993366FF and #003366FF. The glow centred at (280, 370) therefore fades from partly
        // opaque to fully transparent over 220 pixels. An accent that already has alpha would give
        // ten digits, which Color.parseColor rejects.
        String newValue = AppState.Session.ColorScheme.getAccentColor().replace("#", "#00");
        int[] colors3 = {Color.parseColor(AppState.Session.ColorScheme.getAccentColor().replace("#", "#99")), Color.parseColor(newValue)};
        RadialGradient radialGradient2 = new RadialGradient(280, 370, 220, colors3, null, Shader.TileMode.CLAMP);
        Paint radialPaint2 = new Paint();
        radialPaint2.setAntiAlias(true);
        radialPaint2.setShader(radialGradient2);
        radialCanvas.drawCircle(280, 370, 220, radialPaint2);
        return new BitmapDrawable(getResources(), radialBitmap);
    }

    /**
     * Shown after a fixed prefix in the user header. It keeps its previous value when the customer
     * lookup finds no row.
     */
    String customerName;
    /**
     * Inflates the user header and installs it through addHeaderView with a zero overlay. With
     * hideEvent the name is a fixed string. Otherwise the name and avatar come from this device's
     * customer row.
     */
    public void setupHeaderUser(boolean hideEvent) {
        View headerUser = inflater.inflate(R.layout.header_user, null, false);
        addHeaderView(headerUser, 0);
        TextView textLabel = (TextView) headerUser.findViewById(R.id.textLabel);
        textLabel.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));
        ImageView imageAvatar = (ImageView) headerUser.findViewById(R.id.imgCustBox);
        if(hideEvent) {
            customerName = getResources().getString(R.string.menu_label_233);
        } else {
            Cursor customerCursor = CustomerApi.getCustomerRow(AppState.Session.appSettings.getBizId(), AppGlobals.Device.deviceId);
            if(customerCursor.getCount() > 0) {
                customerName = customerCursor.getString(customerCursor.getColumnIndex("cust_first_name"));
                if(!AppUtils.isNullOrEmpty(customerCursor.getString(customerCursor.getColumnIndex("cust_pic")))) {
                    try {
                        imageLoader = new ImageLoader(activity);
                        // The avatar path swaps "appbuilder-thumbs" for "appbuilder", so a
                        // thumbnail path such as appbuilder-thumbs/a.jpg loads appbuilder/a.jpg.
                        // It is loaded at 200x200 with the default avatar as placeholder, and
                        // failures are only logged.
                        imageLoader.loadImageWithPlaceholder(AppUtils.resolveImageUrl(String.format("%s/%s/%s", AppUtils.getSetting("themeUrl", activity), AppState.Session.appSettings.getBizId(),
                                        customerCursor.getString(customerCursor.getColumnIndex("cust_pic")).replace("appbuilder-thumbs", "appbuilder")),
                                customerCursor.getString(customerCursor.getColumnIndex("cust_pic")).replace("appbuilder-thumbs", "appbuilder")), activity, imageAvatar, String.format("customers/%s", AppState.Session.appSettings.getBizId()), 200, 200, R.drawable.avatar);
                    } catch (Exception e) {
                        if(e.getMessage() != null) Log.e("error", e.getMessage());
                    }
                }
            }
        }
        textLabel.setText(String.format("%s %s", getResources().getString(R.string.menu_label_232), customerName));
        headerUser.findViewById(R.id.container_header_user).setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
    }
    /**
     * Requires headerView and imageLoader to be set. The category list is inflated into the drawer
     * only once, so later calls just rewire the icons and click handlers.
     */
    public void showRightDrawer() {
        rightDrawerContent = (LinearLayout) getActivity().findViewById(R.id.rightDrawerContent);
        rightDrawerContent.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
        rightDrawer = (LinearLayout) getActivity().findViewById(R.id.rightDrawer);
        ImageView imageView = (ImageView) headerView.findViewById(R.id.categoriesIcon);

        imageLoader.loadSvg(String.format("%s/templates/%s/filter.svg", AppUtils.getSetting("themeUrl", activity),
                    AppState.Session.ColorScheme.getThemeName()), "filter.svg", imageView,
                    String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()),
                AppState.Session.ColorScheme.getPrimaryColor(), 50, 50);
        categoryList = (LinearLayout) getActivity().findViewById(R.id.categoryListMain);
        if (categoryList == null) {
            inflater.inflate(R.layout.category_layout, rightDrawerContent, true);
            categoryList = (LinearLayout) getActivity().findViewById(R.id.categoryListMain);
            // The first call fetches categories off the main thread for this level and parent. A
            // first entry at level -1 is prepended, and tapping it runs searchProducts with "-1"
            // and a non-empty label, so it opens Products with parent "-1".
            if (categories.size() == 0) {
                new Thread(new Runnable() {
                    @SuppressLint("FloatMath")
                    @Override
                    public void run() {
                        try {
                            categories = ApiClient.fetchCategories(bizId, "999", levelNo, parentId, true, activity);
                            ProfileData data = new ProfileData();
                            data.setLevel(-1);
                            data.setPhone(activity.getResources().getString(R.string.menu_label_329));
                            categories.add(0, data);
                            // Message 1 asks the handler to build the rows on its own thread,
                            // while message 0 makes it show errorMessage and leave the screen.
                            categoryHandler.sendEmptyMessage(1);
                        } catch (Exception ex) {
                            // The activity's resources still work once the fragment is detached.
                            errorMessage = activity.getResources().getString(R.string.comunication_error);
                            categoryHandler.sendEmptyMessage(0);
                        }
                    }
                }).start();
            } else populateCategories();
        }
        ImageView rightArrow = (ImageView) categoryList.findViewById(R.id.categoriesListIcon);

        imageLoader.loadSvg(String.format("%s/templates/%s/right.svg", AppUtils.getSetting("themeUrl", activity),
                    AppState.Session.ColorScheme.getThemeName()), "right.svg", rightArrow,
                    String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()),
                AppState.Session.ColorScheme.getPrimaryColor(), 50, 50);
        // The filter icon opens the drawer; the shade darkens only when the slide-in animation
        // ends.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightDrawer.setVisibility(View.VISIBLE);
                Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left_animation);
                slide.setAnimationListener(showDrawerListener);

                rightDrawer.startAnimation(slide);
            }
        });

        TextView title = (TextView) categoryList.findViewById(R.id.categoriesListLabel);
        title.setText(getResources().getString(R.string.menu_label_141));
        title.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRightDrawer();
            }
        });
    }

    /**
     * Wires the shared header search bar. The search button reveals the field and keyboard, the
     * back arrow hides it, and the clear button empties it. Pressing the keyboard's search action
     * runs searchProducts.
     */
    public void setupSearch() {

        ImageView searchBtn = (ImageView) getActivity().findViewById(R.id.imgButtonSearch);
        ImageView arrowBtn = (ImageView) getActivity().findViewById(R.id.imgButtonSearchBack);
        ImageView clearBtn = (ImageView) getActivity().findViewById(R.id.imgButtonSearchClear);
        EditText searchText = (EditText) getActivity().findViewById(R.id.editTextSearch);
        searchBtn.setVisibility(View.VISIBLE);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().findViewById(R.id.img_logo).setVisibility(View.GONE);
                getActivity().findViewById(R.id.shopSearchLayout).setVisibility(View.VISIBLE);
                searchText.requestFocus();
                InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        arrowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSearch();
            }
        });
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText.setText("");
                view.setVisibility(View.GONE);
            }
        });
        // Only afterTextChanged is used; it shows the clear button while the field has text.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchText.getText().toString().isEmpty()) clearBtn.setVisibility(View.GONE);
                else clearBtn.setVisibility(View.VISIBLE);
            }
        });
        // Returning true for the search action consumes it, and other actions fall through to the
        // default handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchProducts(searchText, "-1", searchText.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Holds the fragment weakly, so a pending message does not keep a closed screen alive; after
     * collection, messages are dropped.
     */
    private static class CategoryHandler extends Handler {
        private final WeakReference<BaseFragment> fragment;

        public CategoryHandler(BaseFragment baseFragment) {
            fragment = new WeakReference<>(baseFragment);
        }

        @Override
        public void handleMessage(Message message) {
            BaseFragment baseFragment = fragment.get();
            if (baseFragment != null) {
                // The toast still uses the fragment's activity field, while progress dismissal and
                // back navigation run only while the fragment is attached.
                if (message.what == 0) {
                    AppUtils.showToast(baseFragment.activity, (ViewGroup) baseFragment.activity.findViewById(R.id.custom_toast_layout_id), baseFragment.errorMessage, "error");
                    if (baseFragment.getActivity() != null) {
                        ((BizActivity) baseFragment.getActivity()).dismissProgress();
                        ((BizActivity) baseFragment.getActivity()).navigateBack(true);
                    }
                }
                if (message.what == 1) {
                    try {
                        // A failure while building the rows is printed, and the drawer is left
                        // partly filled.
                        baseFragment.populateCategories();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                super.handleMessage(message);
            }
        }
    }

    /**
     * Hides the keyboard, empties the field and restores the logo in place of the search layout.
     */
    public void hideSearch() {
        EditText editText = (EditText) getActivity().findViewById(R.id.editTextSearch);
        AppUtils.hideKeyboard(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE), editText.getWindowToken());
        editText.setText("");
        getActivity().findViewById(R.id.img_logo).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.shopSearchLayout).setVisibility(View.GONE);
    }

    /**
     * Also hides the search button itself, so the search cannot be reopened until setupSearch
     * shows it again.
     */
    public void closeSearch() {
        getActivity().findViewById(R.id.imgButtonSearch).setVisibility(View.GONE);
        hideSearch();
    }

    /**
     * Appends one row per category without clearing the container first, so calling it twice would
     * list each category twice. Each row's label comes from getPhone, and its level goes to
     * searchProducts.
     */
    private void populateCategories() {
        categoryContainer = (LinearLayout) categoryList.findViewById(R.id.categoryContainer);

        for (int i = 0; i < categories.size(); i++) {
            View categoryItem = inflater.inflate(R.layout.category_inner_layout, null, false);
            TextView categoryName = (TextView) categoryItem.findViewById(R.id.categorInnerName);
            categoryName.setText(categories.get(i).getPhone());
            categoryName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            final int index = i;
            categoryItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchProducts(null, String.valueOf(categories.get(index).getLevel()), categories.get(index).getPhone());
                }
            });
            categoryContainer.addView(categoryItem);
        }
    }

    /**
     * Clears drawerOpen and the shade at once, then slides the drawer out. The drawer only becomes
     * GONE when that animation ends.
     */
    public void hideRightDrawer() {
        drawerOpen = false;
        LinearLayout overlay = (LinearLayout)getActivity().findViewById(R.id.rightDrawerShade);
        overlay.setAlpha(1.0f);
        overlay.setBackgroundColor(Color.TRANSPARENT);
        Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left_animation);
        slide.setAnimationListener(hideDrawerListener);
        rightDrawer.startAnimation(slide);
    }


    /**
     * Loads the business logo into rootView at 300x150. Once the view has a width and is attached,
     * it resizes the logo and its shadow once from the screen size.
     */
    public void loadBizImage() {
        final ImageView imageLogo = (ImageView) rootView.findViewById(R.id.imageMainLogo);

        imageLoader = new ImageLoader(activity);
        try {
            String logoName = AppState.Session.appSettings.getLogoName();
            imageLoader.loadImage(AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity),
                    logoName), logoName), activity, imageLogo, String.format("bizImages/%s", bizId), 300, 150, false);
        } catch (Exception ex) {
            if(ex.getMessage() != null) Log.e("error", ex.getMessage());
        }
        imageLogo.getViewTreeObserver().addOnPreDrawListener (
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // A logo of a screen left before it was sized is not this window's any more: its
                        // sizing would lay out the screen shown now (rootView) on every frame.
                        if(imageLogo.getWidth() > 0 && imageLogo.isAttachedToWindow()) {
                            ImageView imageShadowLogo = (ImageView) rootView.findViewById(R.id.imageShadowLogo);
                            int screenWidth = AppGlobals.screenWidth;
                            int screenHeight = AppGlobals.screenHeight;
                            // The ratio is integer division, so 200x100 gives 2 and counts as
                            // wide: on a 1080-pixel-wide screen it becomes 810 pixels wide. A
                            // 150x100 logo gives 1 and takes the other branch.
                            if(imageLogo.getWidth() / imageLogo.getHeight() >= 2f) {
                                int newWidth = (int) (screenWidth * 0.75);
                                imageLogo.getLayoutParams().width = newWidth;
                                imageLogo.requestLayout();
                                imageShadowLogo.getLayoutParams().width = newWidth;
                                imageShadowLogo.requestLayout();
                            } else {
                                // With a 1920-pixel screen height, the height becomes 384. A
                                // 150x100 logo then gets width 150 / (100 / 384) = 576, keeping
                                // its proportions.
                                int newHeight = (int)(screenHeight * 0.2);
                                imageLogo.getLayoutParams().height = newHeight;
                                int newWidth = (int) (imageLogo.getWidth() / ((float) imageLogo.getHeight() / newHeight));
                                imageLogo.getLayoutParams().width = newWidth;
                                imageLogo.requestLayout();
                                imageShadowLogo.getLayoutParams().width = newWidth;
                                imageShadowLogo.requestLayout();
                            }
                            // Removed after the first successful sizing. Returning true always
                            // lets the frame draw, including while still waiting for a width.
                            imageLogo.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        return true;
                    }
                });
    }
    /**
     * Modules "1", "29" and "12" get no heart. Elsewhere, the wish-list entry is keyed by
     * business, module id and parent id, all parsed as integers. Non-numeric values throw.
     */
    public void setupHeartButton() {
        if (!modId.equals("1") && !modId.equals("29") && !modId.equals("12")) {
            heartButton = (ImageView) rootView.findViewById(R.id.heartButtonInner);
            if (heartButton == null) heartButton = (ImageView) rootView.findViewById(R.id.heartButton);
            heartButton.setVisibility(View.VISIBLE);
            // A non-listed item shows the text color at alpha "33", and a listed one shows the
            // primary color.
            int heartColor = AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "33");
            if (WishListManager.isWishListed(AppState.Session.appSettings.getBizId(), Integer.parseInt(modId), Integer.parseInt(parentId))) {
                heartColor = Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor());
            }

            AppUtils.tintImage(heartButton, heartColor);
            // Each tap reads the current wish-list state and toggles it, so the tint always
            // matches the stored state. Adding also stores levelNo.
            heartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (WishListManager.isWishListed(AppState.Session.appSettings.getBizId(), Integer.parseInt(modId), Integer.parseInt(parentId))) {
                        WishListManager.removeFromWishList(AppState.Session.appSettings.getBizId(), Integer.parseInt(modId), Integer.parseInt(parentId));
                        AppUtils.tintImage(heartButton, AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "33"));
                    } else {
                        WishListManager.addToWishList(AppState.Session.appSettings.getBizId(), Integer.parseInt(modId), Integer.parseInt(parentId), Integer.parseInt(levelNo));
                        AppUtils.tintImage(heartButton, Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
                    }
                }
            });
        }
    }

    /**
     * Requires onCreateView to have found the breadcrumb strip.
     */
    public void clearCrumbs() {
        if(crumbs.getChildCount() > 0) {
            crumbs.removeAllViews();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 acts only when the first permission is granted. It maps the whole
        // business when no item is selected, otherwise the selected item. A denial does nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (currentItem == null) new MenuActionHandler(activity, this).mapBusiness();
                else openMap();


            }
        }
    }

    /**
     * At the end of the slide-in, the drawer is marked open and the shade becomes black at 60%
     * opacity.
     */
    private Animation.AnimationListener showDrawerListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            drawerOpen = true;
            LinearLayout overlay = (LinearLayout) getActivity().findViewById(R.id.rightDrawerShade);
            overlay.setAlpha(0.6f);
            overlay.setBackgroundColor(Color.BLACK);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    /**
     * At the end of the slide-out, the drawer leaves the layout.
     */
    private Animation.AnimationListener hideDrawerListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            drawerOpen = false;
            rightDrawer.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    /**
     * Receives clicks from the save button wired in setupHeaderButton; subclasses override it to
     * act on them.
     */
    @Override
    public void onClick(View view) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Told the results that reach the host activity while this screen is shown (see
     * BizActivity.onActivityResult); screens that wait for one override it.
     */
    public void onCustomResult(int requestCode, Object data) {
    }

    /**
     * Called with HttpRequestTask results. The progress indicator is always dismissed, and only
     * code 0 shows the communication error. The toast layout is looked up in rootView rather than
     * in the activity.
     */
    @Override
    public void getJSON(int code, String message) {
        ((BizActivity)getActivity()).dismissProgress();
        if(code == 0) {
            AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
        }
    }

    /**
     * Shows the bottom save bar with an accent-colored button labelled label. Clicks go to this
     * fragment's onClick. In layout type "1" the side menu is hidden so it does not overlap the
     * bar.
     */
    public void setupHeaderButton(String label) {
        getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.bottom_shade).setVisibility(View.VISIBLE);
        LinearLayout saveMainLayout = (LinearLayout)getActivity().findViewById(R.id.saveMainLayout);
        saveMainLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getSecondaryColor()));
        TextView btnSaveMainLayout = (TextView)getActivity().findViewById(R.id.btnSaveMainLayout);
        GradientDrawable shape = (GradientDrawable) btnSaveMainLayout.getBackground();
        shape.setColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
        btnSaveMainLayout.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getBackgroundColor())));
        btnSaveMainLayout.setText(label);
        btnSaveMainLayout.setOnClickListener(this);
        if (((BizActivity) getActivity()).layoutType.equals("1")) hideMenu();
    }

    /**
     * The voucher is built from the form before the response is read, and it is returned whether
     * or not the booking succeeded.
     */
    public Voucher handleBookingResponse(JSONObject response, FormField modules) {
        Voucher voucher = ScheduleApi.toMeeting(modules);

        try {
            String code = response.getString("code");
            // On success, the booking cart is emptied and left holding only this voucher. The cart
            // badge is refreshed, and a purchase popup opens for result code 620.
            if (code.equals("1")) {
                OrderApi.deleteCartItem("tbl_cart_booking", "");
                OrderApi.insertBookingCartItem(voucher);
                ((BizActivity) getActivity()).updateCartBadge("tbl_cart_booking");
                ((BizActivity) getActivity()).shouldRefresh = false;
                Intent intent = new Intent(getContext(), ActionPopUp.class);
                Bundle b = new Bundle();

                b.putString("Label", getResources().getString(R.string.menu_label_240));
                b.putString("Layout", "purchase");
                b.putBoolean("isMeeting", true);
                intent.putExtras(b);
                startActivityForResult(intent, 620);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
            } else {
                // Only "no_place" and "already_exist" show a message; other errors are silent. A
                // missing "code" or "error" key is printed, and the voucher is still returned.
                String error = response.getString("error");
                if (error.equals("no_place"))
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_221), "error", false);
                if (error.equals("already_exist"))
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_453), "error", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return voucher;
    }

    /**
     * Uses rootView's window token, then also closes any popup shown by the host.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        ((BizActivity)getActivity()).hidePopup();
    }

    /**
     * Same response handling as handleBookingResponse, but success leaves the cart alone and shows
     * a details popup that reports to listener.
     */
    public Voucher handleOrderResponse(JSONObject response, FormField modules, LoyaltyPopups.DetailsListener listener) {
        Voucher voucher = ScheduleApi.toMeeting(modules);

        try {
            String code = response.getString("code");
            if (code.equals("1")) {
                ((BizActivity) getActivity()).showPopup("");
                LoyaltyPopups.showDetailsPopup(activity, voucher, listener);
            } else {
                String error = response.getString("error");
                if (error.equals("no_place"))
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_221), "error", false);
                if (error.equals("already_exist"))
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_453), "error", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return voucher;
    }
    /**
     * Keeps links on the app's own domain inside the WebView and hands YouTube links to an
     * external viewer. Every URL load is intercepted: links on other domains do nothing. A URL
     * with no host is treated like a link on another domain.
     */
    class LinkWebViewClient extends WebViewClient {
        /**
         * When set, every finished page runs a script that starts the page's first video element.
         */
        public boolean playVideo = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String host = Uri.parse(url).getHost();
            String domain = host == null ? "" : host.toLowerCase();
            if (domain.contains(getString(R.string.paptap_domain))) {
                try {
                    view.loadUrl(url);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (domain.contains("youtube")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }
            // Returning true stops the WebView's own loading for every URL. Links on the app's
            // domain load only through the explicit loadUrl above.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (playVideo) view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
        }
    }

    /**
     * Reacts only to message 0, showing errorMessage and navigating back. Unlike CategoryHandler,
     * it does not dismiss progress and does not check that the fragment is still attached.
     */
    private static class ErrorHandler extends Handler {
        private final WeakReference<BaseFragment> fragmentRef;


        public ErrorHandler(BaseFragment baseFragment) {
            fragmentRef = new WeakReference<>(baseFragment);
        }

        @Override
        public void handleMessage(Message message) {
            BaseFragment baseFragment = fragmentRef.get();
            if (baseFragment != null) {
                if (message.what == 0) {
                    AppUtils.showToast(baseFragment.activity, (ViewGroup) baseFragment.activity.findViewById(R.id.custom_toast_layout_id), baseFragment.errorMessage, "error");
                    ((BizActivity) baseFragment.getActivity()).navigateBack(true);
                }
                super.handleMessage(message);
            }
        }
    }

}
