package com.lormeDex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.AppSettings;
import com.app.model.Module;
import com.biz.BizLoader;
import com.biz.ElementEditor;
import com.global.BackHandlingFragment;
import com.global.MenuActionHandler;
import com.paptap.pt390037.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app being edited (opened from MyAppsList with its "app_data"): a toolbar, the admin screens
 * that createFragment makes by name, and the bottom popup of BaseActivity.
 */
public class MyApp extends BaseActivity implements ElementEditor.ResultCallback {

    static int locationPermissionRequest = 5;
    /**
     * This is the request code of the modules reply handled in onResult.
     */
    static final int LOAD_MODULES = 301;

    public android.view.MenuItem addMenuItem;
    public android.view.MenuItem deleteMenuItem;
    public android.view.MenuItem filterMenuItem;

    public TextView customerNameView;
    public ImageView customerAvatarView;

    // set when an admin screen saved something, so the lists load again instead of showing what
    // they hold
    public boolean dataChanged = false;
    public boolean editorOpen = false;
    public boolean listShown = false;
    public boolean mainScreenActive = true;
    public boolean selectionExited = false;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_my_app);

        // The "app_data" extra is required; without it the activity fails in onCreate.
        appSettings = (AppSettings) getIntent().getExtras().getSerializable("app_data");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        customerNameView = (TextView) findViewById(R.id.customerName);
        customerAvatarView = (ImageView) findViewById(R.id.customerAvatar);
        searchView = (SearchView) findViewById(R.id.searchView);
        // search_src_text is the support SearchView's own text field.
        searchField = (TextView) searchView.findViewById(R.id.search_src_text);

        setTitle(appSettings.getBizName());
        // a list's empty text is that list's: it goes when another screen shows
        getSupportFragmentManager().addOnBackStackChangedListener(() -> findViewById(R.id.noSearchResult).setVisibility(View.GONE));
        // the app's pages (its modules), which the pages screen orders and edits
        new ElementEditor(this, appSettings, this).loadBizLevels(0, 0);
        // a trial app with no trial days left opens on the plans only
        if (appSettings.getHeaderTitle().equals("trial") && appSettings.getHeaderSubtitle().equals("0")) {
            // The first screen is not put on the back stack, so back from it finishes the
            // activity.
            openFragment("EndTrialFragment", false);
        } else {
            openFragment("ManageFragment", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.admin_my_app_actions, menu);
        // The menu items are null until this runs, which is why the methods below check
        // addMenuItem first.
        addMenuItem = menu.findItem(R.id.adminAdd);
        deleteMenuItem = menu.findItem(R.id.adminDelete);
        filterMenuItem = menu.findItem(R.id.adminFilter);
        searchMenuItem = menu.findItem(R.id.adminSearch);
        return true;
    }

    @Override
    public void onResult(int requestCode, Object result) {
        try {
            JSONObject reply = new JSONObject(result.toString());
            // Any reply other than code "1" leaves the modules as they were.
            if (requestCode == LOAD_MODULES && reply.getString("code").equals("1")) {
                appSettings.setModules(Module.fromRows(BizLoader.parseModules(reply.getJSONArray("data"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openFragment(String fragmentName, boolean addToBackStack) {
        openFragment(fragmentName, addToBackStack, null, false);
    }

    public void openFragment(String fragmentName, boolean addToBackStack, Bundle args) {
        openFragment(fragmentName, addToBackStack, args, false);
    }

    /**
     * Replaces the shown admin screen with the one createFragment makes for fragmentName.
     */
    public void openFragment(String fragmentName, boolean addToBackStack, Bundle args, boolean animate) {
        try {
            // An unknown name throws ClassNotFoundException, and then nothing opens.
            Fragment fragment = MenuActionHandler.createFragment(fragmentName);
            // args may be null, and is for the two shorter overloads.
            fragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (animate) {
                ft.setCustomAnimations(R.anim.slide_in_right_animation, R.anim.slide_out_left_animation,
                        R.anim.slide_in_left_animation, R.anim.slide_out_right_animation);
            }
            // The name is used both as the fragment's tag and as its back stack entry name.
            ft.replace(R.id.fragmentContainer, fragment, fragmentName);
            if (addToBackStack) {
                ft.addToBackStack(fragmentName);
            }
            // commit() throws if it is called after the activity saved its state.
            ft.commit();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * showMenu: the screen's add button; showBack: the toolbar's back arrow.
     */
    public void configureToolbar(boolean showMenu, boolean showBack) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);
        }
        // Only the add button follows showMenu; delete, filter and search stay as they were.
        if (addMenuItem != null) {
            addMenuItem.setVisible(showMenu);
        }
    }

    /**
     * Called when an admin screen closes: hides what it showed in the toolbar.
     */
    public void restoreToolbar() {
        hideAdminMenu();
        // The search field is hidden as well, even when the screen left it open.
        searchView.setVisibility(View.GONE);
        setHeaderVisible(true);
        // This undoes any setHeaderBackground a screen made.
        toolbar.setBackgroundResource(R.color.adminBlueDark);
        setTitle(appSettings.getBizName());
    }

    public void showAdminMenu() {
        if (addMenuItem != null) {
            addMenuItem.setVisible(true);
        }
    }

    public void hideAdminMenu() {
        if (addMenuItem != null) {
            addMenuItem.setVisible(false);
            // These are set together with addMenuItem in onCreateOptionsMenu, so they are not null
            // here.
            deleteMenuItem.setVisible(false);
            filterMenuItem.setVisible(false);
            searchMenuItem.setVisible(false);
        }
    }

    public void setMenuEnabled(boolean enabled) {
        if (addMenuItem != null) {
            addMenuItem.setEnabled(enabled);
        }
    }

    public void showSearch() {
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(true);
        }
    }

    public void hideSearch() {
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(false);
        }
        // The search field is hidden even before the menu exists.
        searchView.setVisibility(View.GONE);
    }

    public void hideBackButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * The admin screens of one section (lists and their forms) lead back with the toolbar arrow.
     */
    public void enterAdminMode() {
        navigationEnabled = true;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void exitAdminMode() {
        // The arrow stays only with more than one entry on the back stack. For example, a count of
        // 1 turns it off.
        navigationEnabled = getSupportFragmentManager().getBackStackEntryCount() > 1;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(navigationEnabled);
        }
    }

    /**
     * visible: the screen title; otherwise the chat header with the customer's name and picture.
     */
    public void setHeaderVisible(boolean visible) {
        // The title and the chat header are never shown together.
        getSupportActionBar().setDisplayShowTitleEnabled(visible);
        findViewById(R.id.chatHeader).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void setHeaderBackground(int resId) {
        toolbar.setBackgroundResource(resId);
    }

    /**
     * The app was changed on the server: the lists load again and MyAppsList reloads the apps.
     */
    public void onSettingsSaved() {
        dataChanged = true;
        // setResult only records the result; MyAppsList receives it when this activity finishes.
        setResult(resultAppUpdated, null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // With navigation off, the arrow is still consumed but does nothing.
        if (navigationEnabled) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // While the popup shows, back goes to BaseActivity and no screen is closed.
        if (isPopupShown()) {
            super.onBackPressed();
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // Every BackHandlingFragment gets onDone before the pop, while it is still attached.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof BackHandlingFragment) {
                ((BackHandlingFragment) fragment).onDone();
            }
        }
        // With an empty back stack the first screen is showing, so back closes the activity.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }
}
