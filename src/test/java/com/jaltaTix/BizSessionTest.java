/*
 * Robolectric tests that drive a business app session against the DemoServer stub, checking each
 * screen against the server's JSON data. setUp starts the server before each test. openBusiness
 * goes from the ShortCut activity to the layout activity it starts, and tests then switch screens
 * through openScreen or taps and inspect the fragment held in R.id.mainLayout. waitFor is the only
 * synchronisation: it alternates real sleeps with main-looper idling, so both background work and
 * posted main-thread work get to finish. Every activity a test builds is recorded in opened, and
 * closeWindows detaches their decor views after the test.
 */
package com.jaltaTix;

import static com.jaltaTix.BizAppTest.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.ContentBlock;
import com.global.ShortCut;
import com.paptap.pt390037.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class BizSessionTest {
    /**
     * Set in setUp; used by the tests that grant permissions, install a package or open the
     * database.
     */
    private Application app;
    /** The windows a test opened: they come down at its end, so no late layout pass of them runs while the next test starts. */
    private static final List<Activity> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Started before any activity is built, because openBusiness and tapAction read
        // DemoServer.data().
        DemoServer.start();
    }

    @After
    public void closeWindows() {
        // Removing the decor view immediately stops its layout and drawing passes; windows already
        // detached are skipped.
        for (Activity activity : opened)
            if (activity.getWindow().getDecorView().isAttachedToWindow()) activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
        // Cleared because the list is static and would otherwise carry this test's activities into
        // the next one.
        opened.clear();
    }

    /**
     * Polls done up to 400 times with a 25 ms sleep, about 10 s in all, idling the main looper
     * after each sleep so posted callbacks run; a condition already true returns at once, and one
     * still false fails the test at the final assertTrue.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The fragment now in the main content frame, or null before the first screen is attached;
     * every screen check here goes through it.
     */
    private static Fragment shownScreen(BizActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    /** Opens the business the way its home-screen shortcut does and waits for its first screen. */
    private static BizActivity openBusiness(String bizId) throws Exception {
        // Only the business id is passed; the ShortCut activity itself chooses which layout
        // activity to start.
        ShortCut shortCut = Robolectric.buildActivity(ShortCut.class, new Intent().putExtra("biz_id", bizId)).setup().get();
        opened.add(shortCut);
        Intent[] next = new Intent[1];
        // getNextStartedActivity hands each started intent out once, so the first non-null one is
        // cached in next[0] and the short-circuit stops polling; without the cache a later poll
        // would see null and the wait would fail.
        waitFor(() -> next[0] != null || (next[0] = shadowOf(shortCut).getNextStartedActivity()) != null);
        @SuppressWarnings("unchecked")
        Class<BizActivity> layout = (Class<BizActivity>) Class.forName(next[0].getComponent().getClassName());
        BizActivity biz = Robolectric.buildActivity(layout, next[0]).setup().get();
        opened.add(biz);
        // The first screen can attach only after the looper runs, so callers get biz once a
        // fragment is in the frame.
        waitFor(() -> shownScreen(biz) != null);
        return biz;
    }

    /** Opens the Actions module and taps its row of that label. */
    static void tapAction(BizActivity biz, String label) throws Exception {
        // Each call reopens the Actions module, so it works again after a previous action has
        // replaced the screen.
        biz.openScreen(module("42", "Actions"));
        // Both the fragment type and its view are awaited, because the list is looked up inside
        // that view.
        waitFor(() -> shownScreen(biz) instanceof PackMenuFragment && shownScreen(biz).getView() != null);
        ListView rows = (ListView) shownScreen(biz).getView().findViewById(R.id.pack_menu_list);
        // The expected rows are the feature units under key "3" of the server's data; the position
        // of the matching label there is the row position clicked.
        JSONArray units = DemoServer.data().getJSONObject("biz").getJSONObject("feature_units").getJSONArray("3");
        for (int i = 0; i < units.length(); i++)
            if (units.getJSONObject(i).getString("fu_label").equals(label)) {
                // Checks that the list shows that unit at the same position, so a reordered or
                // filtered adapter fails here instead of clicking the wrong row.
                assertEquals(label, ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(android.R.id.text1)).getText().toString());
                shadowOf(rows).performItemClick(i);
                return;
            }
        // Reached only when no unit in the data carries this label.
        throw new AssertionError("no action " + label);
    }

    @Test
    public void aTapOnTheMenuOpensItsModule() throws Exception {
        BizActivity biz = openBusiness("3901");
        JSONArray modules = DemoServer.data().getJSONObject("biz").getJSONArray("modules");
        ViewGroup menu = (ViewGroup) biz.findViewById(R.id.actionsContainer);
        // The side menu fills in after the first screen, so the test waits until it has one entry
        // per server module.
        waitFor(() -> menu.getChildCount() == modules.length());
        // the third entry is the coupons
        assertEquals(modules.getJSONObject(2).getString("md_head"), ((TextView) menu.getChildAt(2).findViewById(R.id.actionText)).getText().toString());
        menu.getChildAt(2).performClick();
        waitFor(() -> shownScreen(biz) instanceof CouponListFragment);
    }

    @Test
    public void theModulesScreenListsEachModuleOnce() throws Exception {
        BizActivity biz = openBusiness("3901");
        biz.openScreen(module("-1", "Modules"));
        waitFor(() -> shownScreen(biz) instanceof ModMenuFragment && shownScreen(biz).getView() != null);
        ListView list = (ListView) shownScreen(biz).getView().findViewById(R.id.pack_menu_list);
        // the home structure's elements (coupons, loyalty cards, booking, chat) are not listed again
        assertEquals(DemoServer.data().getJSONObject("biz").getJSONArray("modules").length(), list.getAdapter().getCount());
    }

    @Test
    public void eachLayoutOpensForItsBusinessAfterTheDemoCafeWithOnlyItsOwnMenuEntries() throws Exception {
        // The demo cafe is opened first, so each later business opens after another session and
        // must replace its menu.
        openBusiness("3901");
        Class<?>[] layouts = {Layout2.class, Layout3.class, Layout4.class};
        for (int i = 0; i < layouts.length; i++) {
            // Ids follow the layout order: i = 0 gives "3902" and Layout2, i = 2 gives "3904" and
            // Layout4.
            String id = String.valueOf(3902 + i);
            JSONObject business = DemoServer.data().getJSONObject("businesses").getJSONObject(id);
            BizActivity biz = openBusiness(id);
            assertEquals(layouts[i], biz.getClass());
            // The first screen's ms_view_type argument must equal this business's own main-menu
            // view type.
            assertEquals(business.getJSONObject("info").getString("biz_mainmenu_view_type"), shownScreen(biz).getArguments().getString("ms_view_type"));
            // The session's menu items must equal this business's modules in number, not the
            // previous business's.
            assertEquals(business.getJSONArray("modules").length(), AppState.Session.getMenuItems().size());
            // the side menu: its modules, none of the demo cafe's actions
            ViewGroup menu = (ViewGroup) biz.findViewById(R.id.actionsContainer);
            java.util.List<String> labels = new java.util.ArrayList<>(), own = new java.util.ArrayList<>();
            for (int j = 0; j < menu.getChildCount(); j++) {
                TextView label = (TextView) menu.getChildAt(j).findViewById(R.id.actionText);
                // Children without an actionText view are skipped, so only labelled entries are
                // compared.
                if (label != null) labels.add(label.getText().toString());
            }
            for (int j = 0; j < business.getJSONArray("modules").length(); j++) own.add(business.getJSONArray("modules").getJSONObject(j).getString("md_head"));
            // Compared as ordered lists: the same labels, in the same order, with no extra
            // entries.
            assertEquals(own, labels);
        }
    }

    @Test
    public void callTextMailAndMapReachTheBusinessFromItsData() throws Exception {
        // Call and location permissions are granted up front for the call and map actions.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Registers a package under the Google Play services name in Robolectric's package
        // manager, so the app finds it installed.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        BizActivity biz = openBusiness("3901");
        JSONObject info = DemoServer.data().getJSONObject("biz").getJSONObject("info");
        // the name is there on the first open
        assertEquals(info.getString("biz_short_name"), AppState.Session.appSettings.getBizName());

        // Each started intent is read right after its tap, before the next tapAction reopens the
        // Actions screen.
        tapAction(biz, "Call us");
        assertEquals("tel:" + info.getString("biz_office_tele"), shadowOf(biz).getNextStartedActivity().getData().toString());
        tapAction(biz, "Text us");
        assertEquals("sms:" + info.getString("biz_office_tele"), shadowOf(biz).getNextStartedActivity().getData().toString());
        tapAction(biz, "Mail us");
        Intent mail = shadowOf(biz).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail intent carries the address as the first element of the EXTRA_EMAIL array.
        assertEquals(info.getString("biz_email"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tapAction(biz, "Find us");
        waitFor(() -> shownScreen(biz) instanceof PlaceMapFragment);
        assertEquals("Market Street 1, Tel Aviv, 61000, Israel", shownScreen(biz).getArguments().getString("address"));
    }

    @Test
    public void anActionsRowClaimsItsCouponAndAnotherBooksWithItsEmployeeAndMeetingType() throws Exception {
        BizActivity biz = openBusiness("3901");
        tapAction(biz, "10% off cakes");
        waitFor(() -> shownScreen(biz) instanceof CouponFragment);
        assertEquals("5002", ((ContentBlock) shownScreen(biz).getArguments().getSerializable("coupon_data")).getPadding());

        tapAction(biz, "Book a coffee tasting");
        waitFor(() -> shownScreen(biz) instanceof AddAppointmentFragment);
        // The booking row hands its employee and meeting type ids to the booking screen as
        // preselected arguments.
        assertEquals("201", shownScreen(biz).getArguments().getString("preSelectedEmployeeId"));
        assertEquals("601", shownScreen(biz).getArguments().getString("preSelectedMeetingTypeId"));
    }

    @Test
    public void joiningTheClubWhenNotSignedUpOpensTheSignUpPopUp() throws Exception {
        BizActivity biz = openBusiness("3901");
        tapAction(biz, "Join our club");
        // The pop-up is only recorded as a started intent, so the test builds ActionPopUp from
        // that intent itself.
        Intent popUp = shadowOf(biz).getNextStartedActivity();
        assertEquals("customers", popUp.getStringExtra("Layout"));
        ActionPopUp customers = (ActionPopUp) Robolectric.buildActivity(ActionPopUp.class, popUp).setup().get();
        // Recorded so its window is removed after the test.
        opened.add(customers);
        // ActionPopUp is a BizActivity, since shownScreen accepts it, so its form fragment is
        // found in the same frame.
        waitFor(() -> shownScreen(customers) instanceof CustomerFormFragment);
        assertEquals("Join our club", ((TextView) customers.findViewById(R.id.textAboutUsHeader)).getText().toString());
    }

    @Test
    public void theOneButtonTapBooksAMeetingWhileTheCustomerHasNone() throws Exception {
        BizActivity biz = openBusiness("3901");
        biz.openScreen(module("34", "OneButton"));
        waitFor(() -> shownScreen(biz) instanceof OneButtonFragment && shownScreen(biz).getView() != null);
        shownScreen(biz).getView().findViewById(R.id.baseButtonInnerFill).performClick();
        waitFor(() -> shownScreen(biz) instanceof AddAppointmentFragment);
    }

    @Test
    public void theOneButtonThanksACustomerWhoHasAMeetingAndOpensItsModule() throws Exception {
        BizActivity biz = openBusiness("3901");
        // The meeting row is written after the business opens and before the OneButton screen
        // opens, so that screen sees a meeting for business 3901; its end is 1800 after its start.
        new devTools.DatabaseHelper(app).getWritableDatabase().execSQL("insert into tbl_events (meet_id, meet_biz_id, meet_start_timestamp, meet_end_timestamp) values (?, ?, ?, ?)",
                new Object[] {701, 3901, 4000000000000L, 4000000001800L});
        biz.openScreen(module("34", "OneButton"));
        waitFor(() -> shownScreen(biz) instanceof OneButtonFragment && shownScreen(biz).getView() != null);
        // The expected code and label come from the first engagement of the admin dashboard data.
        JSONObject button = DemoServer.data().getJSONObject("admin").getJSONObject("dashboard").getJSONArray("engagements").getJSONObject(0);
        assertEquals(button.getString("code"), ((TextView) shownScreen(biz).getView().findViewById(R.id.centerText)).getText().toString());
        shownScreen(biz).getView().findViewById(R.id.baseButtonInnerFill).performClick();
        waitFor(() -> shownScreen(biz) instanceof AddAppointmentFragment);
        // the button's module, not a new booking
        assertEquals(button.getString("label"), shownScreen(biz).getArguments().getString("modID"));
        assertNull(shownScreen(biz).getArguments().getString("Layout"));
    }

    @Test
    public void anActionWithoutTheBusinesssContactSaysSoByName() throws Exception {
        // The stored email is changed before openBusiness, so the business opens with this value.
        DemoServer.data().getJSONObject("biz").getJSONObject("info").put("biz_email", "");
        BizActivity biz = openBusiness("3901");
        tapAction(biz, "Mail us");
        // No activity is started; a toast names the business, followed by the text of
        // menu_label_52.
        assertNull(shadowOf(biz).getNextStartedActivity());
        assertEquals("Demo Cafe " + biz.getString(R.string.menu_label_52), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBubbleOpensItsModule() throws Exception {
        BizActivity biz = openBusiness("3901");
        biz.openScreen(module("21", "Bubbles"));
        waitFor(() -> shownScreen(biz) instanceof BubblesFragment && shownScreen(biz).getView() != null);
        // the large bubble is the coupons module
        TextView large = (TextView) shownScreen(biz).getView().findViewById(R.id.largeButtonText);
        assertEquals("Coupons", large.getText().toString());
        shownScreen(biz).getView().findViewById(R.id.largeButton).performClick();
        waitFor(() -> shownScreen(biz) instanceof CouponListFragment);
    }
}
