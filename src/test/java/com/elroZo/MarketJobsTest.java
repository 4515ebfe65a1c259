/*
 * Exercises the market's deals, Near me, reviews and category pager on DemoServer data, down to
 * taps, swipes, drawn positions and paging. setUp points the app at the server, gives the device
 * an id when it has none, grants location and builds the market intent. openTab opens a fresh
 * market on one tab and waits for that tab's fragment. Waiting here advances the looper clock by
 * 50 ms per pass, so delayed messages and frames run, unlike a plain idle. Expected values come
 * from DemoServer.data(), and the paging test adds a coupon to that data mid-run.
 */
package com.elroZo;

import static com.jaltaTix.BizAppTest.drawnAt;
import static com.jaltaTix.BizAppTest.tapOnScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.model.BusinessProfile;
import com.biz.ResponseParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.jaltaTix.CouponFragment;
import com.paptap.pt390037.R;

import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import devTools.AppGlobals;
import devTools.AppUtils;
import stubs.server.DemoServer;

/** The market's deals, Near me and reviews, on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {
    private Application app;
    private Intent marketIntent;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String url = DemoServer.start();
        AppUtils.initContext(app);
        AppUtils.saveSetting("paptapUrl", url, app);
        AppUtils.saveSetting("lang", "eng", app);
        // A device has an Android id; the host has none until it is given one
        if (AppGlobals.Device.deviceId == null) {
            AppGlobals.Device.deviceId = "demo-device-1";
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        marketIntent = new Intent(app, MainMarket.class);
        // The market data comes from the server's getMarketData action and is parsed before being
        // put on the intent.
        marketIntent.putExtra("market_data", ResponseParser.parseAppManager(new JSONObject(get(url + "/api/app_market.php?action=getMarketData"))));
    }

    /**
     * Reads a whole HTTP response body as UTF-8 text.
     */
    private static String get(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
    }

    /** Waits for background work, letting the device's clock run (frames, delayed messages). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 passes of 25 ms real time, each advancing the main looper's clock by 50 ms, so
        // about ten seconds of device time; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Each call builds a fresh MainMarket, switches to the tab by tag and waits until a fragment
     * with that tag exists; that fragment's content may still be loading.
     */
    private MainMarket openTab(String tag) throws InterruptedException {
        MainMarket market = Robolectric.buildActivity(MainMarket.class, marketIntent).setup().get();
        ((FragmentTabHost) market.findViewById(R.id.tabHost)).setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> market.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return market;
    }

    /**
     * Returns the deals tab's list once it has an adapter and at least one laid-out row.
     */
    private static RecyclerView dealsList(MainMarket market) throws InterruptedException {
        RecyclerView list = (RecyclerView) market.getSupportFragmentManager().findFragmentByTag("deals").getView().findViewById(R.id.dealsList);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void aDealOpensItsCouponInTheBusinessApp() throws Exception {
        MainMarket market = openTab("deals");
        RecyclerView list = dealsList(market);
        JSONObject coupon = DemoServer.data().getJSONObject("biz").getJSONArray("coupons").getJSONObject(0);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // The first deal row must show the header of the first coupon in the server's business
        // data.
        assertEquals(coupon.getString("cuponHeader"), ((TextView) first.findViewById(R.id.dealTitle)).getText().toString());
        first.performClick();

        // the loading screen stays up for a moment, then the business app opens on the deal
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        // The next started activity is the business app's layout, carrying the action open_coupon.
        Intent layout = shadowOf(market).getNextStartedActivity();
        assertEquals("open_coupon", layout.getStringExtra("action"));
        com.jaltaTix.BizActivity biz = (com.jaltaTix.BizActivity) Robolectric.buildActivity((Class) Class.forName(layout.getComponent().getClassName()), layout).setup().get();
        // The coupon screen counts as shown only when it is the main layout's fragment, has its
        // view, and has its header text filled.
        waitFor(() -> biz.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof CouponFragment
                && biz.getSupportFragmentManager().findFragmentById(R.id.mainLayout).getView() != null
                && ((TextView) biz.findViewById(R.id.cuponHeader)).getText().length() > 0);
        assertEquals(coupon.getString("cuponHeader"), ((TextView) biz.findViewById(R.id.cuponHeader)).getText().toString());
    }

    /** Where the view is drawn in its window. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the titles' real widths
    public void eachFeaturedDealKeepsItsTitleInsideItsOwnCell() throws Exception {
        MainMarket market = openTab("featured");
        // The top-deals view's first child is the strip of deal cells; titles are compared in
        // window coordinates taken from drawnAt.
        ViewGroup strip = (ViewGroup) ((ViewGroup) market.getSupportFragmentManager().findFragmentByTag("featured").getView().findViewById(R.id.gridviewTopDeals)).getChildAt(0);
        waitFor(() -> strip.getChildCount() > 1 && strip.getWidth() > 0);
        // Stops one short of the end so each cell can be compared with the next. A title must have
        // text and width, lie inside its own cell, and end before the next cell's title starts.
        for (int i = 0; i + 1 < strip.getChildCount(); i++) {
            TextView title = (TextView) strip.getChildAt(i).findViewById(R.id.dealTitle);
            Rect drawn = drawnAt(title);
            assertTrue(title.getText().length() > 0 && drawn.width() > 0);
            assertTrue(drawnAt(strip.getChildAt(i)).contains(drawn));
            assertTrue(drawn.right < drawnAt(strip.getChildAt(i + 1).findViewById(R.id.dealTitle)).left);
        }
    }

    /**
     * Reads a private field by name through reflection; getDeclaredField looks only at the
     * object's own class, not at its superclasses.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    public void nearMeMarksTheServersBusinessesAndShowsOnesNameAddressAndPhone() throws Exception {
        MainMarket market = openTab("nearme");
        NearMeFragment nearMe = (NearMeFragment) market.getSupportFragmentManager().findFragmentByTag("nearme");
        // googleMap is awaited before the map object's private markers list and click listener are
        // read directly.
        waitFor(() -> nearMe.googleMap != null);
        JSONArray businesses = DemoServer.data().getJSONObject("market").getJSONArray("businesses");
        List<Marker> markers = field(nearMe.googleMap, "markers");
        // One marker per business in the server data, for example four businesses give four
        // markers.
        waitFor(() -> markers.size() == businesses.length());

        GoogleMap.OnMarkerClickListener tap = field(nearMe.googleMap, "onMarkerClickListener");
        // The stored click listener is called with the first marker, as a tap on that marker would
        // call it.
        tap.onMarkerClick(markers.get(0));
        View panel = nearMe.getView();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.bizInfo).getVisibility());
        String name = ((TextView) panel.findViewById(R.id.bizName)).getText().toString();
        JSONObject business = null;
        // The business is looked up by the name the panel shows rather than assumed to be the
        // first in the data.
        for (int i = 0; i < businesses.length(); i++) {
            if (businesses.getJSONObject(i).getString("biz_short_name").equals(name)) business = businesses.getJSONObject(i);
        }
        assertNotNull(name, business);
        assertEquals(business.getString("address"), ((TextView) panel.findViewById(R.id.bizAddress)).getText().toString());
        // a tap on the Call word calls the business
        shadowOf(Looper.getMainLooper()).idle();
        TextView call = (TextView) panel.findViewById(R.id.callLabel);
        assertEquals("Call", call.getText().toString());
        // The tap goes through BizAppTest.tapOnScreen and must start an intent whose data is a
        // tel: URI with the business's call number.
        tapOnScreen(call);
        assertEquals("tel:" + business.getString("call"), shadowOf(market).getNextStartedActivity().getDataString());
    }

    @Test
    public void aReviewShowsTheDateTheServerKeeps() throws Exception {
        JSONObject business = DemoServer.data().getJSONObject("market").getJSONArray("businesses").getJSONObject(0);
        // The business is fetched on its own through the bizInfo action and wrapped in an array so
        // that parseBizList can read it.
        BusinessProfile found = ResponseParser.parseBizList(new JSONArray().put(new JSONObject(
                get(DemoServer.url() + "/api/app_market.php?action=bizInfo&bizid=" + business.getString("biz_id"))))).get(0);
        Intent page = new Intent(app, MainApp.class).putExtra("app_data", found).putExtra("market_data", marketIntent.getSerializableExtra("market_data"));
        MainApp screen = Robolectric.buildActivity(MainApp.class, page).setup().get();
        RecyclerView reviews = (RecyclerView) screen.findViewById(R.id.reviewsList);
        waitFor(() -> reviews.getAdapter().getItemCount() > 0 && reviews.findViewHolderForAdapterPosition(0) != null);

        // rate_date_time is in seconds while Date takes milliseconds, hence the factor of 1000;
        // the expected text is formatted dd/MM/yyyy in the default time zone.
        long seconds = Long.parseLong(business.getJSONArray("rates").getJSONObject(0).getString("rate_date_time"));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date(seconds * 1000)),
                ((TextView) reviews.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reviewDate)).getText().toString());
    }

    @Test
    public void aFingerSwipesTheCategoriesToTheLastOne() throws Exception {
        MainMarket market = openTab("category");
        ViewPager pager = (ViewPager) market.getSupportFragmentManager().findFragmentByTag("category").getView().findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        JSONArray categories = DemoServer.data().getJSONObject("market").getJSONArray("categories");
        // At least three categories, so the loop below swipes at least twice.
        assertTrue(categories.length() >= 3);
        Rect drawn = drawnAt(pager);
        View root = pager.getRootView();
        // each swipe from right to left turns one page, and the pager lets go of the pages left behind
        for (int page = 1; page < categories.length(); page++) {
            long now = SystemClock.uptimeMillis();
            // Each swipe starts 10 px inside the pager's right edge, at its vertical centre.
            float x = drawn.right - 10, y = drawn.exactCenterY();
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int step = 1; step <= 8; step++) {
                // Eight moves of a tenth of the width each, 50 ms apart, carry the finger 80% of
                // the way left; width / 10 is integer division, so a width of 1080 gives 108 px
                // per step.
                x -= drawn.width() / 10;
                root.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 50, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 450, MotionEvent.ACTION_UP, x, y, 0));
            // the screen's frames over the next second, in which the pager ends its turn on the new page
            for (int frame = 0; frame < 4; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // After a short final idle, each swipe must have turned exactly one page, so page n is
            // current after the nth swipe.
            assertEquals(page, pager.getCurrentItem());
        }
        // the page drawn in the pager's place shows the last category's name
        TextView name = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager keeps neighbouring pages as children too, so the page on screen is the
            // child drawn at the pager's own left edge.
            if (drawnAt(pager.getChildAt(i)).left == drawn.left) name = (TextView) pager.getChildAt(i).findViewById(R.id.catName);
        }
        assertEquals(categories.getJSONObject(categories.length() - 1).getString("cat_name"), name.getText().toString());
    }

    @Test
    public void theDealsListLoadsItsNextPageAtItsEnd() throws Exception {
        MainMarket market = openTab("deals");
        RecyclerView list = dealsList(market);
        // The row count before the scroll; the new coupon must land at this index.
        int shown = list.getAdapter().getItemCount();
        // a coupon the business adds after the first page came
        JSONArray coupons = DemoServer.data().getJSONObject("biz").getJSONArray("coupons");
        // A copy of the first coupon with a new recordID and header, added after the first page
        // was fetched.
        coupons.put(new JSONObject(coupons.getJSONObject(0).toString()).put("recordID", "5009").put("cuponHeader", "Late coupon"));

        // Two large scrolls carry the list to its end, where the next page is asked for.
        list.scrollBy(0, 10000);
        list.scrollBy(0, 10000);
        // the loading row at the end gives way to the next page
        waitFor(() -> list.findViewHolderForAdapterPosition(shown) != null
                && list.findViewHolderForAdapterPosition(shown).itemView.findViewById(R.id.dealTitle) != null);
        // Exactly one more row, the coupon added to the server data, now sitting where the loading
        // row was.
        assertEquals(shown + 1, list.getAdapter().getItemCount());
        assertEquals("Late coupon", ((TextView) list.findViewHolderForAdapterPosition(shown).itemView.findViewById(R.id.dealTitle)).getText().toString());
    }
}
