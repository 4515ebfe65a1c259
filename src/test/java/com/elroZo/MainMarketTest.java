/*
 * Runs the market's screens against DemoServer data on Robolectric. It covers the five tabs,
 * categories and sub-categories down to a business list, search through to a business page with
 * its reviews, saving the profile, and starting the location service once permission is granted.
 * It also covers storing the Near me distance, listing notifications, and a business opened on the
 * device appearing among the favourites. setUp points the app at the server, sets English, grants
 * location and builds the market intent every screen opens with. Expected values are read from
 * DemoServer.data() rather than written in.
 */
package com.elroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.global.ShortCut;

import com.biz.ResponseParser;
import com.paptap.pt390037.R;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devTools.AppUtils;
import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class MainMarketTest {
    private Application app;
    private Intent marketIntent;

    @Before
    public void setUp() throws Exception {
        // The server is started first because its returned URL is both saved as the app's server
        // setting and used below to fetch the market data.
        app = RuntimeEnvironment.getApplication();
        String url = DemoServer.start();
        AppUtils.initContext(app);
        AppUtils.saveSetting("paptapUrl", url, app);
        AppUtils.saveSetting("lang", "eng", app);
        // Location is granted up front, so screens that check the location permission find it
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the market data the start screen hands over
        String json = new String(new URL(url + "/api/app_market.php?action=getMarketData").openStream().readAllBytes(), "UTF-8");
        // The parsed market data travels as an intent extra; the same extras also seed the
        // MarketSimple screens below.
        marketIntent = new Intent(app, MainMarket.class);
        marketIntent.putExtra("market_data", ResponseParser.parseAppManager(new JSONObject(json)));
    }

    /**
     * Polls up to 200 times, 25 ms apart (about five seconds), idling the main looper between
     * checks so callbacks from background work are delivered; fails if the condition still does
     * not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Creates, starts and resumes the activity with the intent, then drains posted work before
     * returning it.
     */
    private static <T> T open(Class<T> type, Intent intent) {
        T activity = (T) Robolectric.buildActivity((Class) type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void tabsShowTheMarketFromTheServer() throws Exception {
        final MainMarket market = open(MainMarket.class, marketIntent);
        JSONObject data = DemoServer.data().getJSONObject("market");
        // the market user is fetched and stored
        final String userName = data.getJSONObject("user").getString("usr_name");
        // The user fetch is awaited first because the account tab shows the stored name.
        waitFor(() -> userName.equals(AppUtils.getSetting("usr_name", app)));

        FragmentTabHost tabs = (FragmentTabHost) market.findViewById(R.id.tabHost);
        // The tags are in tab order, so index i of setCurrentTab matches tags[i]; each tab's
        // fragment must be attached and visible before the next switch.
        String[] tags = {"featured", "deals", "nearme", "category", "account"};
        for (int i = 0; i < tags.length; i++) {
            tabs.setCurrentTab(i);
            shadowOf(Looper.getMainLooper()).idle();
            final String tag = tags[i];
            waitFor(() -> {
                Fragment f = market.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.isVisible();
            });
        }

        // account: the stored user's name
        View account = market.getSupportFragmentManager().findFragmentByTag("account").getView();
        // The name shown on the account tab is the one the server held, not a fixed string.
        assertEquals(userName, ((TextView) account.findViewById(R.id.textLabel)).getText().toString());

        // categories: one page per category; a tap shows its sub-categories
        tabs.setCurrentTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        final ViewPager pager = (ViewPager) market.getSupportFragmentManager().findFragmentByTag("category").getView().findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null);
        JSONArray categories = data.getJSONArray("categories");
        // One pager page per category, so for example three categories in the data give a count of
        // 3.
        assertEquals(categories.length(), pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SubCategoryFragment sub = (SubCategoryFragment) market.getSupportFragmentManager().findFragmentByTag("SubCategory");
        RecyclerView subList = (RecyclerView) sub.getView().findViewById(R.id.subCategoryList);
        // Measured and laid out by hand so that view holders exist to be clicked.
        subList.measure(0, 0);
        subList.layout(0, 0, 1080, 1920);
        JSONArray subs = categories.getJSONObject(0).getJSONArray("sub_categories");
        // There is one more row than there are sub-categories, for example 4 rows for 3. The click
        // below at position 1 is checked against sub-category 0, so the extra row comes first.
        assertEquals(subs.length() + 1, subList.getAdapter().getItemCount());

        // a sub-category lists its businesses
        subList.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tap starts MarketSimple with Search_Fragment, which is then opened from that same
        // intent.
        Intent subIntent = shadowOf(market).getNextStartedActivity();
        assertEquals("Search_Fragment", subIntent.getStringExtra("fragment"));
        MarketSimple simple = open(MarketSimple.class, subIntent);
        final RecyclerView found = (RecyclerView) simple.findViewById(R.id.searchList);
        String subId = subs.getJSONObject(0).getString("sub_id");
        // The expected count comes from the server data: the businesses whose sub_cat_id equals
        // the first sub-category's sub_id.
        int expected = 0;
        JSONArray businesses = data.getJSONArray("businesses");
        for (int i = 0; i < businesses.length(); i++) {
            if (businesses.getJSONObject(i).getString("sub_cat_id").equals(subId)) expected++;
        }
        final int count = expected;
        waitFor(() -> found.getAdapter().getItemCount() == count);
    }

    @Test
    public void searchFindsBusinessesAndOpensTheirReviews() throws Exception {
        MainMarket market = open(MainMarket.class, marketIntent);
        // openSearch starts the search screen, which is then opened from the intent the market
        // started.
        market.openSearch();
        MarketSimple search = open(MarketSimple.class, shadowOf(market).getNextStartedActivity());
        JSONObject business = DemoServer.data().getJSONObject("market").getJSONArray("businesses").getJSONObject(0);

        EditText field = (EditText) search.findViewById(R.id.searchField);
        field.setText(business.getString("biz_short_name"));
        // The query is sent through the editor's search action.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.searchList);
        // Searching the full short name of the first business must match that business alone.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        // The row's tap starts MainApp for that business; its name and review count are checked
        // against the server record.
        MainApp page = open(MainApp.class, shadowOf(search).getNextStartedActivity());
        assertEquals(business.getString("biz_short_name"), ((TextView) page.findViewById(R.id.bizName)).getText().toString());
        final RecyclerView reviews = (RecyclerView) page.findViewById(R.id.reviewsList);
        final int rates = business.getJSONArray("rates").length();
        // One review row for each entry in the business's rates array.
        waitFor(() -> reviews.getAdapter().getItemCount() == rates);
    }

    @Test
    public void profileIsSavedOnTheServerAndShownOnTheAccount() throws Exception {
        Intent intent = new Intent(app, MarketSimple.class);
        // putExtras(Intent) copies the market intent's extras, market_data among them.
        intent.putExtras(marketIntent);
        intent.putExtra("fragment", "Profile_Fragment");
        final MarketSimple profile = open(MarketSimple.class, intent);
        ((EditText) profile.findViewById(R.id.profileName)).setText("Maya Cohen");
        profile.findViewById(R.id.profileSave).performClick();

        // The save is awaited by the screen finishing. Then the result code, the server's user
        // record and the local setting must all reflect it, the last two holding the new name.
        waitFor(profile::isFinishing);
        assertEquals(11, shadowOf(profile).getResultCode());
        assertEquals("Maya Cohen", DemoServer.data().getJSONObject("market").getJSONObject("user").getString("usr_name"));
        assertEquals("Maya Cohen", AppUtils.getSetting("usr_name", app));
    }

    @Test
    public void grantedLocationStartsTheLocationService() {
        MainMarket market = open(MainMarket.class, marketIntent);
        // Calls the permission callback directly with both location permissions granted.
        market.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The granted result must start LocationService with no looper idling in between.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(com.global.LocationService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void settingsStoreTheNearMeDistance() {
        Intent intent = new Intent(app, MarketSimple.class);
        intent.putExtras(marketIntent);
        intent.putExtra("fragment", "Settings_Fragment");
        MarketSimple settings = open(MarketSimple.class, intent);
        ((EditText) settings.findViewById(R.id.settingsDistance)).setText("25");
        ((android.widget.CheckBox) settings.findViewById(R.id.settingsMiles)).setChecked(true);
        // A distance of 25 with miles checked must be stored as USR_DISTANCE "25" and
        // USR_DISTANCE_TYPE "1".
        settings.findViewById(R.id.settingsSave).performClick();

        android.database.Cursor row = new devTools.DatabaseHelper(app).rawQuery("select * from tbl_settings");
        assertEquals("25", row.getString(row.getColumnIndex("USR_DISTANCE")));
        assertEquals("1", row.getString(row.getColumnIndex("USR_DISTANCE_TYPE")));
        // Saving also closes the settings screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theNotificationsScreenListsThePushesOfTheMarketsBusinesses() throws Exception {
        Intent simple = new Intent(app, MarketSimple.class).putExtras(marketIntent.getExtras())
                .putExtra("fragment", "Notifications_Fragment").putExtra("label", "Notifications");
        final MarketSimple screen = open(MarketSimple.class, simple);
        final android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.notificationsList);
        // Waits for a non-empty list, then lays it out so that row 0 has a holder.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        JSONObject push = DemoServer.data().getJSONObject("market").getJSONArray("notifications").getJSONObject(0);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 must show the first notification in the server data: its message as the title, and
        // its business's short name.
        assertEquals(push.getString("push_message"), ((TextView) row.findViewById(R.id.pushTitle)).getText().toString());
        assertEquals(push.getString("biz_short_name"), ((TextView) row.findViewById(R.id.bizName)).getText().toString());
    }

    @Test
    public void aBusinessOpenedOnTheDeviceIsAmongTheFavoritesWithAPictureOnItsMenuButton() throws Exception {
        // the business opened from its shortcut is kept on the device
        final ShortCut shortCut = open(ShortCut.class, new Intent().putExtra("biz_id", "3901"));
        final Intent[] layout = new Intent[1];
        // The layout intent that ShortCut starts is caught into the array once it appears, then
        // opened by its class name.
        waitFor(() -> layout[0] != null || (layout[0] = shadowOf(shortCut).getNextStartedActivity()) != null);
        open(Class.forName(layout[0].getComponent().getClassName()), layout[0]);
        // Storage of the business is awaited before the market opens, so the Favorites list can
        // include it.
        waitFor(() -> AppUtils.isBizStored("3901", app));

        open(MainMarket.class, marketIntent);
        // The market must save a "Favorites" object; the favourites screen is opened only after
        // that object exists.
        waitFor(() -> AppUtils.loadObject("Favorites") != null);
        Intent simple = new Intent(app, MarketSimple.class).putExtras(marketIntent.getExtras())
                .putExtra("fragment", "Favorites_Fragment").putExtra("label", "Favorites");
        final MarketSimple favorites = open(MarketSimple.class, simple);
        final android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) favorites.findViewById(R.id.appsList);
        // Waits for exactly one row and for its view holder, which exists only after the list has
        // been laid out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Demo Cafe", ((TextView) row.findViewById(R.id.bizName)).getText().toString());

        // the row's menu button shows its picture, on the screen
        android.widget.ImageView menu = (android.widget.ImageView) row.findViewById(R.id.textViewOptions);
        int[] at = new int[2];
        menu.getLocationInWindow(at);
        View window = favorites.getWindow().getDecorView();
        // The menu button must have a drawable of real width and a size of its own, and its
        // position must keep it wholly inside the window's decor view.
        assertTrue(menu.isShown() && menu.getDrawable() != null && menu.getDrawable().getIntrinsicWidth() > 0 && menu.getWidth() > 0 && menu.getHeight() > 0);
        assertTrue(at[0] >= 0 && at[1] >= 0 && at[0] + menu.getWidth() <= window.getWidth() && at[1] + menu.getHeight() <= window.getHeight());
    }
}
