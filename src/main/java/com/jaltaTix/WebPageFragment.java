/*
 * Shows a web page inside the host BizActivity in one of two modes, chosen by the "privacyPolicy"
 * argument: a browser with back, forward, home and refresh icons, or a privacy-policy view with
 * only a done button. onCreateView prepares the activity's shared views and starts a background
 * thread that finds the start URL, then posts setupWebView to the UI thread to configure and load
 * the WebView. Two fields are shared between callbacks: keyboardVisible is written by a layout
 * listener and read by the WebView's touch listener, and clearHistoryPending is set by the home
 * icon and consumed when the next page finishes. onDetach hides the navigation wrapper and can
 * restore the chrome hidden here.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.ProfileData;
import com.paptap.pt390037.R;

import java.util.ArrayList;

import devTools.ApiClient;
import devTools.AppUtils;
import devTools.KeyboardInsetHelper;

public class WebPageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Only configured and loaded once setupWebView has run, so icon clicks before then act on a
     * WebView with default settings and no page.
     */
    WebView webView2;
    /**
     * Set by the home icon and cleared in onPageFinished after clearHistory. Clearing only after
     * the home page has loaded leaves that page as the only history entry, so back is disabled.
     */
    boolean clearHistoryPending = false;
    /**
     * Written on the background thread and read on the UI thread by setupWebView and the home
     * icon. In browser mode it stays null when the fetched list is empty.
     */
    String homeUrl;
    ImageView backIcon, forwardIcon, homeIcon, refreshIcon;
    private boolean isPrivacyPolicy = false;
    private LinearLayout doneLayout;
    /**
     * Recomputed on every global layout pass. It decides whether the touch listener lets the
     * parent intercept gestures.
     */
    private boolean keyboardVisible;
    private boolean fromCredentials = false;
    private boolean fromReg = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.wbrowser, container, false);
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        // The three flags below need arguments to be set; a fragment created without arguments
        // gets null from getArguments() and throws here.
        readArguments();
        isPrivacyPolicy = getArguments().getBoolean("privacyPolicy", false);
        fromReg = getArguments().getBoolean("fromReg", false);
        fromCredentials = getArguments().getBoolean("fromCredentials", false);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBackdropTheme(false);
        closeTopBar();
        //show navigation bar
        getActivity().findViewById(R.id.navigationWrapper).setVisibility(View.VISIBLE);
        // Color.parseColor throws IllegalArgumentException for an unparseable scheme color, so
        // every color string from the scheme must be a valid color.
        getActivity().findViewById(R.id.navigationWrapper).setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        getActivity().findViewById(R.id.navigationSeperator).setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getSeparatorColor()));

        webView2 = (WebView) rootView.findViewById(R.id.webview);
        // Keeps the parent from stealing the first gestures before the WebView's own touch
        // listener is installed in setupWebView.
        webView2.getParent().requestDisallowInterceptTouchEvent(true);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // The window is set to adjust-pan, so no view's height changes while the keyboard
                // is up. The part of the top-level view below the window's visible frame measures
                // the obscured part, and a keyboard is assumed only above 200 dp.
                Rect visibleFrame = new Rect();
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                // Example: a root height of 1920 px and a visible bottom of 1100 px give 820 px.
                // At density 3 the threshold is 600 px, so the keyboard counts as visible.
                int heightDiff = rootView.getRootView().getHeight() - visibleFrame.bottom;
                int keyboardThreshold = AppUtils.dpToPx(200);
                if (heightDiff > keyboardThreshold) { // if more than 200 dp, it's probably a keyboard...
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
            }
        });
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        KeyboardInsetHelper helper = new KeyboardInsetHelper(getActivity(), webView2);
        helper.register();

        // Browser mode wires the activity's bottom icons to onClick. Privacy mode hides those
        // icons and the list and chart views, and shows the done button instead.
        if (!isPrivacyPolicy) {
            //init bottom navigation
            backIcon = (ImageView) getActivity().findViewById(R.id.wb_left);
            forwardIcon = (ImageView) getActivity().findViewById(R.id.wb_right);
            homeIcon = (ImageView) getActivity().findViewById(R.id.wb_home);
            refreshIcon = (ImageView) getActivity().findViewById(R.id.wb_refresh);

            getActivity().findViewById(R.id.doneLayout).setVisibility(View.GONE);

            //show bottom navigation bar
            getActivity().findViewById(R.id.icon_navigation).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.icon_wrapper).setVisibility(View.VISIBLE);

            backIcon.setOnClickListener(this);
            forwardIcon.setOnClickListener(this);
            homeIcon.setOnClickListener(this);
            refreshIcon.setOnClickListener(this);

            //dynamic change color of navigation icons
            AppUtils.tintImage(backIcon, AppUtils.fadedColor(AppState.Session.ColorScheme.getIconColor()));
            AppUtils.tintImage(forwardIcon, AppUtils.fadedColor(AppState.Session.ColorScheme.getIconColor()));
            AppUtils.tintImage(homeIcon, Color.parseColor(AppState.Session.ColorScheme.getIconColor()));
            AppUtils.tintImage(refreshIcon, Color.parseColor(AppState.Session.ColorScheme.getIconColor()));

        } else {
            View rightIcon = (View) getActivity().findViewById(R.id.topLayoutList);
            if (rightIcon != null)
                rightIcon.setVisibility(View.GONE);

            View chartLayout = (View) getActivity().findViewById(R.id.layoutImgChart);
            if (chartLayout != null)
                chartLayout.setVisibility(View.GONE);


            // Its clicks reach the doneLayout branch of onClick.
            doneLayout = ((LinearLayout) getActivity().findViewById(R.id.doneLayout));
            doneLayout.setVisibility(View.VISIBLE);
            doneLayout.setOnClickListener(this);
            //set text color with BG color
            ((TextView) doneLayout.findViewById(R.id.doneBtn)).setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getPrimaryColor())));
            getActivity().findViewById(R.id.icon_navigation).setVisibility(View.GONE);
            getActivity().findViewById(R.id.icon_wrapper).setVisibility(View.GONE);

            GradientDrawable gradientDrawable = (GradientDrawable) doneLayout.findViewById(R.id.doneBtn).getBackground();
            gradientDrawable.setColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
        }

        // The URL lookup runs off the UI thread. setupWebView must not start until homeUrl is set,
        // so it is posted back only after the lookup succeeds.
        new Thread(new Runnable() {
            @SuppressLint("FloatMath")
            @Override
            public void run() {
                try {
                    if (!isPrivacyPolicy) {
                        // In browser mode the start URL is the getPhone() value of the first
                        // returned record.
                        ArrayList<ProfileData> result = ApiClient.fetchList(modId, levelNo, parentId, bizNumMod, String.valueOf(selectedIndex), activity);
                        if (result.size() > 0) {
                            homeUrl = result.get(0).getPhone();
                        }
                    } else {
                        homeUrl = AppUtils.getSetting("bizPrivacyUrl");
                        // A privacy URL containing this host gets "/1" appended. For example,
                        // ".../policy" becomes ".../policy/1".
                        if (homeUrl.contains("market.builder.example")) {
                            homeUrl += "/1";
                        }
                    }
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            setupWebView();
                        }
                    });
                } catch (Exception e) {
                    // On failure setupWebView never runs, so the WebView stays unconfigured
                    // and blank and the error is shown instead. getActivity() can also be null
                    // here if the fragment has already been detached, and then nothing is shown.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    if (getActivity() != null)
                        activity.runOnUiThread(() -> AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), errorMessage, "error"));
                }
            }
        }).start();

        // For layout type "1" the menu is hidden here. onDetach shows it again unless the fragment
        // was opened from registration.
        if (((BizActivity) getActivity()).layoutType.equals("1")) {
            hideMenu();
        }

        ((BizActivity) getActivity()).dismissProgress();

        return rootView;
    }

    /**
     * Must run on the UI thread after homeUrl is known. It applies the settings, starts the load,
     * offsets the WebView below the app bar, and installs the touch, page and chrome clients.
     */
    private void setupWebView() {
        setHeaderText(modName);

        webView2.setHorizontalScrollBarEnabled(false);
        webView2.setVerticalScrollBarEnabled(true);
        webView2.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView2.setScrollbarFadingEnabled(false);
        WebSettings localWebSettings = this.webView2.getSettings();
        localWebSettings.setLoadsImagesAutomatically(true);
        localWebSettings.setUseWideViewPort(true);
        localWebSettings.setSupportZoom(true);
        localWebSettings.setJavaScriptEnabled(true);
        localWebSettings.setBuiltInZoomControls(false);
        // With caching off, every load, reload and home press fetches the page from the network.
        localWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        localWebSettings.setAppCacheEnabled(false);
        localWebSettings.setLoadWithOverviewMode(true);
        localWebSettings.setDomStorageEnabled(true);

        this.webView2.loadUrl(this.homeUrl);
        // A 1 percent initial scale, together with a wide viewport and overview mode, starts the
        // page fully zoomed out to the screen width.
        this.webView2.setInitialScale(1);

        // Used as the app bar height only when the activity has no appbar view.
        int dummyHeaderHeight = AppUtils.dpToPx(52);
        int topAppBarHeight;
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.appbar);
        if (appBarLayout != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            topAppBarHeight = layoutParams.height;
        } else {
            topAppBarHeight = dummyHeaderHeight;
        }

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) webView2.getLayoutParams();
        // Example: an app bar height of 168 px, a status bar of 72 px and 10 dp at density 3 (30
        // px) give a top margin of 66 px. The app bar's layout height is a pixel count only when
        // the layout gives it a fixed size.
        marginParams.topMargin = topAppBarHeight - AppUtils.getStatusBarHeight(getActivity()) - AppUtils.dpToPx(10);
        webView2.setLayoutParams(marginParams);

        this.webView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While no keyboard is up, the parent may not intercept, so the WebView keeps its
                // scroll gestures. Returning false still passes the event on to the WebView
                // itself.
                v.getParent().requestDisallowInterceptTouchEvent(!keyboardVisible);
                return false;
            }
        });

        this.webView2.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return handleUrl(uri);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                return handleUrl(uri);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ((BizActivity) getActivity()).showProgress("");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ((BizActivity) getActivity()).dismissProgress();

                if (clearHistoryPending) {
                    webView2.clearHistory();
                    clearHistoryPending = false;
                }

                // backIcon and forwardIcon are looked up only in browser mode, so privacy mode
                // skips the retint.
                if (!isPrivacyPolicy) {
                    updateNavIcons();
                }
            }

            private boolean handleUrl(Uri uri) {
                uri.getHost();
                uri.getScheme();
                // Returning false lets every link load inside this WebView.
                return false;
            }
        });

        this.webView2.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView paramWebView, String paramString1,
                                     String paramString2, JsResult paramJsResult) {
                // Alerts get the default WebChromeClient handling.
                return super.onJsAlert(paramWebView, paramString1, paramString2,
                        paramJsResult);
            }
        });
    }

    // Tints the back/forward icons depending on whether the web view can navigate
    private void updateNavIcons() {
        if (webView2.canGoBack()) {
            AppUtils.tintImage(backIcon, Color.parseColor(AppState.Session.ColorScheme.getIconColor()));
        } else {
            AppUtils.tintImage(backIcon, AppUtils.fadedColor(AppState.Session.ColorScheme.getIconColor()));
        }
        if (webView2.canGoForward()) {
            AppUtils.tintImage(forwardIcon, Color.parseColor(AppState.Session.ColorScheme.getIconColor()));
        } else {
            AppUtils.tintImage(forwardIcon, AppUtils.fadedColor(AppState.Session.ColorScheme.getIconColor()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the navigation wrapper that onCreateView made visible.
        getActivity().findViewById(R.id.navigationWrapper).setVisibility(View.GONE);
        // Restoration is skipped once WelcomeFragment has set isWelcomeDismissed.
        if (!((BizActivity) activity).isWelcomeDismissed) {
            // When the fragment was opened from registration, the menu stays hidden.
            if (((BizActivity) getActivity()).layoutType.equals("1") && !fromReg) {
                showMenu();
            }

            View rightIcon = (View) getActivity().findViewById(R.id.topLayoutList);
            if (rightIcon != null)
                rightIcon.setVisibility(View.VISIBLE);

            View chartLayout = (View) getActivity().findViewById(R.id.layoutImgChart);
            if (chartLayout != null)
                chartLayout.setVisibility(View.VISIBLE);
            openTopBar();

            // When the fragment was opened from the credentials screen, leaving it reopens that
            // screen.
            if (fromCredentials) {
                ((BizActivity) activity).showCredentialsScreen(false, false, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The ids are tested one after another without else. Each view has one id, so a click runs
        // at most one branch.
        if (v.getId() == R.id.wb_left) {
            if (webView2.canGoBack()) {
                webView2.goBack();
            }
        }
        if (v.getId() == R.id.wb_right) {
            if (webView2.canGoForward()) {
                webView2.goForward();
            }
        }
        if (v.getId() == R.id.wb_home) {
            // The flag is set before the load so that this page's onPageFinished wipes the older
            // history.
            clearHistoryPending = true;
            webView2.loadUrl(homeUrl);
        }
        if (v.getId() == R.id.wb_refresh) {
            webView2.reload();
        }

        if (v.getId() == R.id.doneLayout) {
            // When opened from credentials, the fragment simply pops itself off the back stack.
            // Otherwise the activity's navigateBack handles it.
            if (fromCredentials) {
                getFragmentManager().popBackStack();
            } else
                ((BizActivity) activity).navigateBack(false);
        }
    }
}
