/*
 * Builds the market's main screen: a five-tab fragment host under a toolbar pushed below the
 * status bar, colored with the accent of the ThemeConfig passed in the launching intent. When the
 * network is up, onCreate requests the market user (key 2) and, through fetchMissingBizInfo,
 * details for favorite businesses not yet cached (key 3). getJSON routes each reply by key, saving
 * user data or appending parsed businesses to the stored "Favorites" list. refreshTabStyles
 * recolors every tab on each tab change and installs touch listeners that gate the near-me tab
 * behind a location permission request; onRequestPermissionsResult then switches to that tab and
 * starts the location service. showFragment stacks extra fragments over the tab content, and a tab
 * change or back press pops them.
 */
package com.elroZo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.app.model.BusinessProfile;
import com.app.model.ThemeConfig;
import com.biz.ResponseParser;
import com.global.MenuActionHandler;
import com.paptap.pt390037.R;
import com.valravik.android.Pyze;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMarket extends MarketBaseActivity implements View.OnClickListener, HttpRequestTask.JsonCallback
{
    final int defaultTab     = 1;
    FragmentTabHost tabHost;
    FrameLayout     titleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout is set and marketData is read before super.onCreate, so both are already in
        // place while the base class's onCreate runs. The intent must carry extras with a
        // "market_data" ThemeConfig; if there are no extras, getExtras() returns null and this
        // throws.
        setContentView(R.layout.market_main);
        marketData = (ThemeConfig) this.getIntent().getExtras().getSerializable("market_data");
        super.onCreate(savedInstanceState);
        // Layout-stable plus layout-fullscreen lets content draw under the status bar, which is
        // why the toolbar and tabs are shifted down by the status bar height below.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        int hh = AppUtils.getStatusBarHeight(this);
        // This is the toolbar's declared layout height, so it must be a fixed size in the layout;
        // wrap_content or match_parent would yield a negative constant here.
        int actionBarHeight = toolbar.getLayoutParams().height;
        // Moves the toolbar down by the status bar height. The title frame behind it covers both,
        // e.g. 24 px of status bar plus a 56 px toolbar gives an 80 px frame.
        toolbar.setY(hh);
        titleLayout = (FrameLayout)this.findViewById(R.id.mainFramelayoutTitle);
        titleLayout.getLayoutParams().height = hh+actionBarHeight;
        titleLayout.requestLayout();
        // parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException on
        // anything it cannot parse, which would abort onCreate.
        titleLayout.setBackgroundColor(Color.parseColor(marketData.getAccentColor()));
        setToolbarTitle(marketData.getTitle());

        tabHost = (FragmentTabHost)this.findViewById(R.id.tabHost);
        // setup must run before any addTab; tab fragments are placed in the standard tabcontent
        // container, which showFragment also targets.
        tabHost.setup(this, this.getSupportFragmentManager(), android.R.id.tabcontent);

        // Set background colour for header
        tabHost.getTabWidget().setBackgroundColor(ContextCompat.getColor(this,R.color.market_accent_text_color));

        // The cast requires the tab host's parent to be a CoordinatorLayout. The top margin equals
        // the header height computed above, so the tabs start just under the toolbar.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)tabHost.getLayoutParams();
        params.setMargins(0, hh+actionBarHeight, 0, 0);
        tabHost.setLayoutParams(params);
        // Add tabs
        tabHost.addTab(
            tabHost.newTabSpec("featured").setIndicator(createTabView(AppUtils.decodeText(getString(R.string.menu_label_124)),R.drawable.market_tab_featured)),
            FeaturedFragment.class,null);
        tabHost.addTab(
                tabHost.newTabSpec("deals").setIndicator(createTabView(AppUtils.decodeText(getString(R.string.all_deals)),R.drawable.market_tab_deals)),
                MarketDealsFragment.class,null);
        // Near me is the third tab, index 2. The touch listener in refreshTabStyles and
        // onRequestPermissionsResult both find it by that index, so reordering the tabs means
        // updating both.
        tabHost.addTab(
                tabHost.newTabSpec("nearme").setIndicator(createTabView(AppUtils.decodeText(getString(R.string.menu_label_126)), R.drawable.market_tab_near_me)),
                NearMeFragment.class,null);
        tabHost.addTab(
                tabHost.newTabSpec("category").setIndicator(createTabView(AppUtils.decodeText(getString(R.string.categories_tab)),R.drawable.market_tab_categories)),
                MarketCategoryFragment.class,null);
        tabHost.addTab(
                tabHost.newTabSpec("account").setIndicator(createTabView(AppUtils.decodeText(getString(R.string.my_account)), R.drawable.market_tab_my_account)),
                MarketAccountFragment.class,null);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                //Detect change and hide the fragments with coupons
                if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // Only the top entry is popped, and the pop is queued rather than run at once.
                    // If two fragments were stacked by showFragment, one stays after a single tab
                    // change.
                    getSupportFragmentManager().popBackStack();
                }

                // The listeners and colors are rebuilt on every change, so the newly current tab
                // gets the accent and all the others go back to gray.
                refreshTabStyles();
            }
        });
        // Styles the first tab, which is current right after the tabs are added, because no change
        // event fires for it.
        refreshTabStyles();
        if(AppUtils.isNetworkAvailable(this))
        {
            // Asks for the market user; the reply comes back to getJSON under key 2, which saves
            // it and hides the loading indicator.
            new HttpRequestTask(2, this, this).execute(new String[]{String.format("%s/api/app_market.php?action=%s", AppUtils.getSetting("paptapUrl", this), "getMarketUser"), null});

            //Fetch the missing biz information
            fetchMissingBizInfo();
            // the market's in-app messages show over its tabs
            Pyze.showInAppMessages(this, marketData.getAccentColor());
        }
    }

    /**
     * Adds the named fragment to the tab content and the back stack.
     * @param fragmentName Identifies the fragment
     * @param data Arguments passed to the fragment
     */
    public void showFragment(String fragmentName, Bundle data)
    {
        // Any exception while creating or committing the fragment is only printed, leaving the
        // current screen as it was.
        try {

            //Loading the Fragment
            Fragment fragment= MenuActionHandler.createFragment(fragmentName);
            fragment.setArguments(data);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment current = getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
            // The visible fragment is hidden rather than removed, so it keeps its state; popping
            // the back-stack entry undoes both the hide and the add.
            if (current != null) transaction.hide(current);
            transaction.add(android.R.id.tabcontent, fragment, fragmentName);
            // The entry is named after the fragment. The back-stack count this adds is what
            // onBackPressed and the tab-change listener check.
            transaction.addToBackStack(fragmentName);
            transaction.commit();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one tab indicator. titleLayout is passed only as the parent for layout params,
     * without attaching, so they come out as FrameLayout.LayoutParams for the cast below. The
     * width is a fifth of the screen by integer division, e.g. 1080 / 5 = 216 px.
     */
    private View createTabView(String text,int image) {
        // Hacky way to set the width of the tabs to 1/5 screen width
        final View view = LayoutInflater.from(this).inflate(R.layout.tab_market_layout, titleLayout, false);
        FrameLayout.LayoutParams viewLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        viewLayoutParams.width = devTools.AppGlobals.screenWidth / 5;

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        // The drawable id is kept in the tag so refreshTabStyles can reload and retint the icon on
        // each call.
        imageView.setTag(image);

        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(text);
        return view;
    }

    /**
     * set the text colour for all tabs
     */
     private void refreshTabStyles(){
        // Set font colour of tabs
        for(int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
            // Tabs are made focusable in touch mode, so a tap on an unfocused tab gives it focus
            // instead of clicking it. The listener below then calls performClick itself. A new
            // listener replaces the previous one on each call.
            tabHost.getTabWidget().getChildAt(i).setFocusableInTouchMode(true);
            final int tabIndex = i;
            tabHost.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts only on the release of a tap on a tab that does not yet have focus;
                    // every other event falls through to the default handling.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!v.hasFocus()) {
                            // For near me, both fine and coarse location must be granted. If
                            // either is missing, both are requested with request code 1 and the
                            // touch is consumed, so the tab does not switch until
                            // onRequestPermissionsResult does it.
                            if (tabIndex == 2) {

                                //need user permission for location
                                if (ContextCompat.checkSelfPermission(MainMarket.this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                                        ContextCompat.checkSelfPermission(MainMarket.this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                    ActivityCompat.requestPermissions(MainMarket.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                                    return true;
                                } else {
                                    v.performClick();
                                }
                            } else {
                                v.performClick();
                            }
                        }
                    }
                    // Returning false lets the tab view go on with its normal touch handling.
                    return false;
                }
            });

            ((TextView)tabHost.getTabWidget().getChildAt(i).findViewById(R.id.textView)).setTextColor(ContextCompat.getColor(this,R.color.market_gray_color));
            ((LinearLayout)tabHost.getTabWidget().getChildAt(i).findViewById(R.id.indicator)).setBackgroundColor(Color.TRANSPARENT);
            // The icon is reset from the saved resource id before tinting, so each pass starts
            // from the untinted drawable.
            ImageView imageView = (ImageView)tabHost.getTabWidget().getChildAt(i).findViewById(R.id.imageView);
            imageView.setImageResource((Integer)imageView.getTag());
            AppUtils.tintImage(imageView,ContextCompat.getColor(this, R.color.market_dark_gray_color));
        }

        // getCurrentTabView is null while the host has no current tab. Otherwise the current tab
        // gets the accent color on its text, indicator bar and icon, drawn over the gray set in
        // the loop.
        if(tabHost.getCurrentTabView() != null) {

            ((TextView)tabHost.getCurrentTabView().findViewById(R.id.textView)).setTextColor(Color.parseColor(marketData.getAccentColor()));
            ((LinearLayout)tabHost.getCurrentTabView().findViewById(R.id.indicator)).setBackgroundColor(Color.parseColor(marketData.getAccentColor()));

            ImageView imageView = (ImageView)tabHost.getCurrentTabView().findViewById(R.id.imageView);
            imageView.setImageResource((Integer)imageView.getTag());
            AppUtils.tintImage(imageView,Color.parseColor(marketData.getAccentColor()));
        }
    }

    /**
     * Inspect all favorites and fetch the missing biz data from the server.
     */
    public void fetchMissingBizInfo()
    {
        // Matches favorites against the stored "Favorites" list by name. For example, with
        // favorites A, B and C and only A stored, key-3 requests go out for B and C. Each reply is
        // appended to the store in getJSON.
        ArrayList<BusinessProfile> favorites = ResponseParser.loadFavorites();
        if(favorites.size()>0)
        {
            //load stored biz info
            ArrayList<BusinessProfile> data = new ArrayList<BusinessProfile>();
            // Nothing is stored before the first save, so the list stays empty and every favorite
            // is requested.
            Object savedData = AppUtils.loadObject("Favorites");
            if (savedData != null)
            {
                data = (ArrayList<BusinessProfile>) savedData;
            }

            //check if this biz has info set already
            for(BusinessProfile app : favorites)
            {
                boolean hasInfo = false;
                for(BusinessProfile bizInfo : data)
                {
                    if(bizInfo.getName().equals(app.getName()))
                    {
                        hasInfo = true;
                    }
                }

                if(!hasInfo)
                {
                    // The favorite's name is sent as the bizid parameter, and the reply comes back
                    // under key 3.
                    new HttpRequestTask(3,this,this).execute(new String[]{String.format("%s/api/app_market.php?action=%s&bizid=%s", AppUtils.getSetting("paptapUrl", this), "bizInfo",app.getName()), null});
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.admin_search, menu);
        // menuItem is a field from the base class; it is kept here and tinted with the market
        // accent text color.
        menuItem = menu.findItem(R.id.adminSearch);
        tintMenuItem(menuItem, R.color.market_accent_text_color);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Search opens, and the item still goes on to the base class's handling.
        if (item.getItemId() == R.id.adminSearch)
        {
            openSearch();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void getJSON(int key,String json)
    {
        // Key 0 reports a communication error: the loading indicator is hidden and an error toast
        // is shown.
        if(key==0)
        {
            hideLoading();
            AppUtils.showToast(this,(ViewGroup)this.findViewById(R.id.custom_toast_layout_id),getResources().getString(R.string.comunication_error),"error");
        }
        if(key==2)
        {

            //expects JSONObject
            JSONObject jObjHeaders = null;
            try
            {
                // A reply that is not a JSON object is only printed, and user data is not saved;
                // the loading indicator is hidden either way.
                jObjHeaders = new JSONObject(json);
                saveUserData(jObjHeaders);
            }
            catch(JSONException ex)
            {
                ex.printStackTrace();
            }

            hideLoading();
        }
        if(key==3)
        {
            JSONObject response = null;
            try
            {
                response = new JSONObject(json);
                // The parsed business replaces the shared appData field, then is appended to the
                // stored list, and the whole list is written back under "Favorites".
                appData = ResponseParser.parseBiz(response);

                //keep them stored
                ArrayList<BusinessProfile> data = new ArrayList<BusinessProfile>();
                Object savedData = AppUtils.loadObject("Favorites");
                if (savedData != null)
                {
                    data = (ArrayList<BusinessProfile>) savedData;
                }

                data.add(appData);
                AppUtils.saveObject("Favorites", data);
            }
            catch(JSONException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Deals with click events
     * @param v
     *         Implementation for click events
     */
    @Override public void onClick(View v)
    {
        super.onClick(v);

    }

    @Override
    public void onBackPressed()
    {
        // An open popup is closed first and consumes the back press.
        if (popupShown)
        {
            hidePopup();
            return;
        }
        //ask if user wants to leave the app
        if(isTaskRoot() && getSupportFragmentManager().getBackStackEntryCount()==0)
        {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.menu_label_151))
                    .setMessage(String.format("%s %s",getResources().getString(R.string.menu_label_387),getResources().getString(R.string.app_name)))
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // The qualified super call is needed inside the anonymous listener to
                            // reach the activity's own back handling and skip the confirmation.
                            MainMarket.super.onBackPressed();
                        }
                    }).create().show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 comes from the near-me tab's touch listener. Only the first result, fine
        // location, is checked. An empty result, which happens when the request is cancelled,
        // leaves the current tab as it is.
        if(requestCode == 1)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                //tab click events are overriden, so set current tab to near me
                tabHost.setCurrentTab(2);
                startService(new Intent(this, com.global.LocationService.class));
            }
        }
    }


}
