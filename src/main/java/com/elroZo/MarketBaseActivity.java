/*
 * Base activity for market screens that keeps the business profile and theme data for subclasses
 * and gives them shared screen helpers. It shows and hides a spinning loading overlay, slides a
 * message popup up and down, themes the toolbar, opens fragments by tag, and starts another app's
 * activity after a timed loading screen. The popup, the app loading screen and the no-internet
 * screen darken the status bar on Lollipop and later; hidePopup and the delayed launch set it back
 * to the accent colour. marketData must be set before onCreate builds the popup and before any
 * helper that parses its accent colour. recordOpenedApp and isAppOpened share one cached list of
 * opened app ids.
 */
package com.elroZo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.BusinessProfile;
import com.app.model.ThemeConfig;
import com.app.model.MenuItem2;
import com.app.model.Receipt;
import com.global.MenuActionHandler;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;
import devTools.KeyboardInsetHelper;
import ui.objects.CornerRadiusTransform;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketBaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Both are reassigned on every openFragment call, so they only reflect the most recent
     * transaction.
     */
    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;
    public BusinessProfile appData;
    public ThemeConfig marketData;
    public MenuItem menuItem;
    public MenuItem2 dataHelper;
    /**
     * Stays null until showLoading looks it up, which is why hideLoading checks it for null.
     */
    public LinearLayout loadingOverlay;
    public ProgressBar loadingProgressBar;
    public RelativeLayout popupLayout;
    public View contentView;
    /**
     * Set whenever a screen darkens the status bar; hidePopup only restores the colour once this
     * has been assigned.
     */
    Window statusWindow = null;
    /**
     * True from the start of the slide-up animation until the slide-down animation ends.
     */
    boolean popupShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The popup is attached to this wrapper, so the content view must already hold
        // main_wrapper when this runs.
        ViewGroup convertView = (ViewGroup) findViewById(R.id.main_wrapper);

        // showPopup and hidePopup use popupLayout without a null check, so they depend on this
        // branch having run.
        if(popupLayout==null&&convertView!=null) {

            // Inflated with attachToRoot false and added by hand below, which makes it the
            // wrapper's last child so it draws over the other content.
            popupLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.admin_popup, convertView, false);
            // Hidden until showPopup makes it visible and starts the slide-up.
            popupLayout.setVisibility(View.INVISIBLE);
            ImageView confirmPopup = (ImageView) popupLayout.findViewById(R.id.btnClosePopUp);
            confirmPopup.setOnClickListener(this);
            AppUtils.tintImage(confirmPopup, Color.parseColor(marketData.getAccentColor()));
            convertView.addView(popupLayout);
        }
    }
    /**
     * Looks both views up again on every call, then spins the bar and shows the overlay until
     * hideLoading clears the animation.
     */
    public void showLoading(){

        loadingOverlay = (LinearLayout)findViewById(R.id.loadingOverLayout);
        loadingProgressBar = (ProgressBar)findViewById(R.id.mainProgressBarLoading);
        // Turns 1440 degrees, four full turns, around the bar's centre; over the 4000 ms below
        // that is one turn per second.
        RotateAnimation rotate = new RotateAnimation(0, 360*4, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f );
        rotate.setDuration(4000);
        rotate.setRepeatMode(Animation.INFINITE);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setFillEnabled(true);
        rotate.setFillAfter(true);
        loadingProgressBar.startAnimation(rotate);
        loadingOverlay.setVisibility(View.VISIBLE);
    }
    public void hideLoading(){
        // The fields stay null until showLoading has run, so calling this first does nothing.
        if(loadingProgressBar!=null)
        loadingProgressBar.clearAnimation();
        if(loadingOverlay!=null)
        loadingOverlay.setVisibility(View.GONE);
    }
    public void showPopup(String msg){
        this.showPopup(msg,false);
    }
    /**
     * With keyboardIsVisible the window stops resizing for the keyboard while the popup is up;
     * hidePopup switches back to adjust-resize either way.
     */
    public void showPopup(String msg,boolean keyboardIsVisible){
        if(keyboardIsVisible){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            new KeyboardInsetHelper(this, findViewById(android.R.id.content)).unregister();

        }
        Animation a = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                popupShown = true;
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The status bar is only darkened after the slide-up finishes, and the window is
                // kept in statusWindow so hidePopup can restore it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusWindow = getWindow();
                    statusWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    statusWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    statusWindow.setStatusBarColor(ContextCompat.getColor(MarketBaseActivity.this,R.color.transparent70black));
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        popupLayout.setVisibility(View.VISIBLE);

        // Copies the header's current margins but forces the top margin to 40 px, so (16, 8, 16,
        // 0) becomes (16, 40, 16, 0); the new LinearLayout params assume the header sits in a
        // LinearLayout.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)((RelativeLayout)popupLayout.findViewById(R.id.popupHeader)).getLayoutParams();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(marginLayoutParams.leftMargin,40, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
        popupLayout.findViewById(R.id.popupHeader).setLayoutParams(layoutParams);

        ((TextView)popupLayout.findViewById(R.id.popupLabel)).setText(msg);

        // The text is set before the animation starts, so the popup never slides in with an old
        // message.
        popupLayout.startAnimation(a);
    }
    /**
     * Undoes what showPopup changed: status bar colour, soft input mode and keyboard state, then
     * slides the popup down.
     */
    public void hidePopup(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP&&statusWindow!=null)
            statusWindow.setStatusBarColor(Color.parseColor(marketData.getAccentColor()));
        // Both buttons are set visible again so the next popup starts with them shown.
        popupLayout.findViewById(R.id.btnClosePopUp).setVisibility(View.VISIBLE);
        popupLayout.findViewById(R.id.btnOkPopUp).setVisibility(View.VISIBLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        new KeyboardInsetHelper(this, findViewById(android.R.id.content)).register();
        AppUtils.hideKeyboard(getSystemService(INPUT_METHOD_SERVICE),popupLayout.getWindowToken());
        Animation a = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The popup stays VISIBLE while it slides down and is only removed from layout
                // once the animation ends.
                popupShown = false;
                popupLayout.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        popupLayout.startAnimation(a);
    }
    /**
     * A null title leaves the current title text unchanged; the toolbar and main_wrapper both take
     * the accent colour.
     */
    public void applyTheme(String title){
        ((Toolbar)findViewById(R.id.toolbar)).setBackgroundColor(Color.parseColor(marketData.getAccentColor()));
        if(title!=null)
        ((TextView) findViewById(R.id.simpleTitle)).setText(title);
        findViewById(R.id.main_wrapper).setBackgroundColor(Color.parseColor(marketData.getAccentColor()));
    }
    /**
     * Passes the profile, the theme and the fragment name to MarketSimple; both objects go through
     * putSerializable, so they must be Serializable.
     */
    public void openSearch(){
        Bundle bundle = new Bundle();
        bundle.putSerializable("app_data",appData);
        bundle.putSerializable("market_data",marketData);
        bundle.putString("fragment","Search_Fragment");
        Intent intent =new Intent(this,MarketSimple.class);
        intent.putExtras(bundle);
        startActivityForResult(intent,0);
    }
    /**
     * Each key is read and saved in turn, so a missing key throws, stops the remaining saves and
     * keeps the ones already written.
     */
    public void saveUserData(JSONObject json){
        try {
            AppUtils.saveSetting("usr_id", json.getString("usr_id"),this);
            // The "_customer_" marker is removed from the name, so "_customer_abc" is saved as
            // "abc".
            AppUtils.saveSetting("usr_name",(json.getString("usr_name").replace("_customer_", "")),this);
            AppUtils.saveSetting("usr_email",(json.getString("usr_email")),this);
            AppUtils.saveSetting("usr_mobile_num",(json.getString("usr_mobile_num")),this);
            AppUtils.saveSetting("usr_gender",(json.getString("usr_gender")),this);
            AppUtils.saveSetting("usr_birth_day",(json.getString("usr_birth_day")),this);
            AppUtils.saveSetting("usr_image",(json.getString("usr_image")),this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View v) {
        // Only the popup close button is handled; clicks on any other view id are ignored.
        switch (v.getId()){
            case R.id.btnClosePopUp:
                hidePopup();
                break;
        }
    }
    public void screen_Click(View v){
        // Hides the soft keyboard using the window token of the tapped view.
        AppUtils.hideKeyboard(getSystemService(INPUT_METHOD_SERVICE),v.getWindowToken());
    }
    public void setToolbarTitle(String title) {
        ((TextView) findViewById(R.id.toolbar_title)).setText(title);
    }
    /**
     * Does nothing when the item or its icon is null.
     */
    public void tintMenuItem(MenuItem menuItem,int colorResID){
        if(menuItem != null) {
            Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                // mutate gives this icon its own drawable state, so the colour filter does not
                // spread to other users of the same drawable.
                drawable = drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(this, colorResID), PorterDuff.Mode.MULTIPLY);
                menuItem.setIcon(drawable);
            }
        }
    }
    /**
     * Defaults to no extras and to adding rather than replacing.
     */
    public void openFragment(String fragmentToOpen,boolean addtoBackStack){
        openFragment(fragmentToOpen,addtoBackStack,null);
    }
    public void openFragment(String fragmentToOpen,boolean addtoBackStack,Bundle extras){
        openFragment(fragmentToOpen,addtoBackStack,extras,false);
    }
    /**
     * fragmentToOpen is used as the lookup tag, the fragment tag and the back-stack name, so an
     * existing fragment is found by the same string that opened it.
     */
    public void openFragment(String fragmentToOpen,boolean addtoBackStack,Bundle extras,boolean replace){
        fragmentManager = getSupportFragmentManager();
        Fragment fragm = fragmentManager.findFragmentByTag(fragmentToOpen);
        if (fragm == null) {
            // Any exception from creating or committing the fragment is swallowed and nothing
            // opens.
            try {
                fragmentTransaction = fragmentManager.beginTransaction();
                fragm = MenuActionHandler.createFragment(fragmentToOpen);
                // Arguments are set before the commit, while the fragment is not yet attached.
                fragm.setArguments(extras);
                if(replace)
                    fragmentTransaction.replace(R.id.mainLayout, fragm,fragmentToOpen);
                else
                    fragmentTransaction.add(R.id.mainLayout, fragm,fragmentToOpen);
                // The back-stack entry carries the tag as its name, which the popBackStack call
                // below looks up.
                if (addtoBackStack)
                    fragmentTransaction.addToBackStack(fragmentToOpen);
                fragmentTransaction.commit();

            } catch (Exception e) {
            }
        } else {
            // Flag 0 pops the entries above the named one and keeps the named entry, so the
            // existing fragment comes back to the top.
            getSupportFragmentManager().popBackStack(fragmentToOpen,0);
        }
    }
    public void openApp(BusinessProfile appTo){
        showAppLoading(appTo,null);
    }
    /**
     * Shows the named app on a loading screen for 3500 ms, then hides it and launches the app,
     * recording its id.
     */
    public void showAppLoading(final BusinessProfile appTo,final Receipt push){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusWindow = getWindow();
            statusWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            statusWindow.setStatusBarColor(ContextCompat.getColor(this,R.color.transparent70black));
        }
        ((TextView)findViewById(R.id.loadingAppName)).setText(appTo.getDescription());
        String description = getString(R.string.apploading);
        // A template such as "Loading #appname#" with description "Cafe" becomes "Loading Cafe".
        description = description.replace("#appname#", appTo.getDescription());
        ((TextView)findViewById(R.id.descriptio)).setText(description);
        // The icon URL comes from getCategory and is drawn with rounded corners.
        Picasso.with(this).load(appTo.getCategory()).transform((new CornerRadiusTransform(0.25f))).into(((ImageView) findViewById(R.id.loadingAppIcon)));
        findViewById(R.id.loadingWrapper).setVisibility(View.VISIBLE);
        // Keep the loading screen up for a moment, then launch the app
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                findViewById(R.id.loadingWrapper).setVisibility(View.GONE);
                launchApp(appTo, push);
                // getName is the same value passed as biz_id in launchApp, so opened apps are
                // recorded by business id.
                recordOpenedApp(appTo.getName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // statusWindow was set under the same API check when the loading screen
                    // appeared, so it is not null here.
                    statusWindow.setStatusBarColor(Color.parseColor(marketData.getAccentColor()));
                }
            }
        }, 3500);
    }
    /**
     * The target activity is picked by name from appTo.getState(). For example, state "3" resolves
     * to com.jaltaTix.Layout3. If no such class exists, Class.forName throws and the launch is only
     * logged.
     */
    public void launchApp(BusinessProfile appTo,Receipt push){
        try {
            String className = String.format("com.jaltaTix.Layout%s", appTo.getState());
            Bundle extras = new Bundle();
            // The shared session is reset before each launch so the target app starts without
            // earlier settings.
            AppState.Session.appSettings.setValue("");
            AppState.Session.setEnabled(false);
            AppUtils.saveSetting("fromShortcut", "0", this);
            extras.putString("biz_id",appTo.getName());
            extras.putString("biz_num_mod", "0");
            extras.putString("modID", "0");
            extras.putString("biz_mod_mod_name",appTo.getDescription());
            extras.putString("ms_level_no", "1");
            extras.putString("md_parent", "0");
            extras.putString("ms_view_type", appTo.getZipCode());
            extras.putString("fromMenu", "0");

            // A push fills the message and push-routing extras; without one the app's own action
            // fields are passed instead.
            if (push != null) {
                extras.putString("message", push.getAmount());
                extras.putString("push_id", String.valueOf(push.getIndex())); //push_id
                extras.putString("push_type", push.getDate());  //push_type
                extras.putString("external_id", push.getStore());  //external_id
                extras.putString("mod_id", push.getTime()); // mod_id
                extras.putString("level", push.getCashier());  // level
                extras.putString("fragment_to_open", push.getTerminal());
                extras.putString("frompush", "1");
            }
            else{
                extras.putString("action", appTo.getCountry());
                extras.putString("action_id", appTo.getImageUrl());
                extras.putString("action_title", appTo.getLogoUrl());
                extras.putString("action_mod_id", appTo.getLatitude());
                extras.putString("action_deal_view",appTo.getLongitude());
            }
            Intent intent = new Intent(this, Class.forName(className));
            intent.putExtras(extras);
            // Request code 101 sets these launches apart from the search screen, which uses 0.
            startActivityForResult(intent, 101);
        }catch(Exception e){Log.w("error", e.getMessage());}
    }
    /**
     * When nothing is cached the id is not recorded, since this method never creates the list; ids
     * already present are not added twice.
     */
    public void recordOpenedApp(String app_id){
        Object appsCache = AppUtils.loadObject("OpenedApps");
        if(appsCache != null) {
            // The cached object must be an ArrayList of strings, or this cast throws.
            ArrayList<String> appsFromCache = (ArrayList<String>) appsCache;
            boolean appIsRecorded = false;
            for (String s : appsFromCache ){
                if(s.equals(app_id))
                    appIsRecorded = true;
            }
            if(!appIsRecorded){
                appsFromCache.add(app_id);
                AppUtils.saveObject("OpenedApps", appsFromCache);
            }
        }
    }
    /**
     * Returns false when no list is cached; the loop scans every entry without stopping early.
     */
    public boolean isAppOpened(String app_id){
        boolean opened = false;
        Object appsCache = AppUtils.loadObject("OpenedApps");
        if(appsCache != null) {
            ArrayList<String> appsFromCache = (ArrayList<String>) appsCache;
            for (String s : appsFromCache ){
                if(s.equals(app_id))
                    opened = true;
            }
        }
        return opened;
    }
    /**
     * Shows the no-internet overlay over a darker status bar; with close true, the OK button also
     * finishes the activity.
     */
    public void showNoInternet(final boolean close) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                statusWindow = getWindow();
                statusWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                statusWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                statusWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent80black));
            }
            Picasso.with(this).load("file:///android_asset/graphics/no_internet.png").into(((ImageView) findViewById(R.id.noInternetIcon)));
            findViewById(R.id.noInternetWrapper).setVisibility(View.VISIBLE);
            TextView btnOk = ((TextView) findViewById(R.id.noInternetButton));
            btnOk.setBackgroundColor(Color.parseColor(marketData.getAccentColor()));
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the overlay is hidden here; the status bar keeps its dark colour.
                    findViewById(R.id.noInternetWrapper).setVisibility(View.GONE);
                    if (close)
                        finish();
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
