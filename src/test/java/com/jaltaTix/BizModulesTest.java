/*
 * Opens each of the business's content modules the way a user does, by tapping its entry in the
 * first screen's cover flow, then checks what the opened screen shows against the demo server's
 * data. Each test opens a business through the shared BizAppTest helpers and finds the module's
 * cover position by its view type in the session's module list. Many checks read the expected
 * words from the server's rows by md_row_id, so they follow the served data. The tests go back
 * with navigateBack and use waitFor wherever a screen, list or picture fills in later.
 */
package com.jaltaTix;

import static com.jaltaTix.BizAppTest.openBusiness;
import static com.jaltaTix.BizAppTest.shownScreen;
import static com.jaltaTix.BizAppTest.tapOnScreen;
import static com.jaltaTix.BizAppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.app.model.AppState;
import com.global.TabHostInFragmentShadow;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.paptap.pt390037.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.DemoServer;

/** The business's content modules, each opened from the first screen's cover flow as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class BizModulesTest {

    @Before
    public void setUp() {
        // Every test reads the demo server's data through row, so the server is started before
        // each one.
        DemoServer.start();
    }

    /** The first screen's cover flow, once it has the modules, and the position of the module of this view type there. */
    private static int coverPosition(BizActivity biz, String viewType) throws InterruptedException {
        // The wait needs the cover flow fragment shown, its view found and its adapter set, since
        // the position is only used for a click on a filled list.
        waitFor(() -> shownScreen(biz) instanceof MenuCoverFlowFragment && biz.findViewById(R.id.coverflow) != null
                && ((AdapterView<?>) biz.findViewById(R.id.coverflow)).getAdapter() != null);
        // The session's module list is searched in order, and the first module of this view type
        // gives the cover position. The test relies on the covers following that order. A view
        // type that is absent runs the index past the end, and get throws.
        int position = 0;
        while (!AppState.Session.getModules().get(position).getViewType().equals(viewType)) position++;
        return position;
    }

    /** Taps the first screen's entry of the module of this view type and waits for its screen. */
    private static Fragment open(BizActivity biz, String viewType, Class<?> screen) throws InterruptedException {
        // performItemClick is given no view and uses the position as the item id too.
        int position = coverPosition(biz, viewType);
        ((AdapterView<?>) biz.findViewById(R.id.coverflow)).performItemClick(null, position, position);
        // The view must be non-null as well, since callers go straight on to
        // getView().findViewById.
        waitFor(() -> screen.isInstance(shownScreen(biz)) && shownScreen(biz).getView() != null);
        return shownScreen(biz);
    }

    public static JSONObject row(String list, String rowId) throws JSONException {
        JSONArray rows = DemoServer.data().getJSONObject("biz").getJSONArray(list);
        // A linear search by md_row_id; a row that is missing fails the test with an
        // AssertionError carrying the id.
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("md_row_id").equals(rowId)) return rows.getJSONObject(i);
        throw new AssertionError(rowId);
    }

    private static String text(View root, int id) {
        // The view found must be a TextView, or the cast fails the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(RecyclerView list, int position) throws InterruptedException {
        // findViewHolderForAdapterPosition is null until the row is laid out, so the wait covers
        // both the adapter and the row's binding.
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The slider that the tap started, shown on the tapped picture. */
    private static ViewPager slider(BizActivity biz, String picture, int position) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is checked once.
        Intent started = shadowOf(biz).getNextStartedActivity();
        assertEquals(Slider.class.getName(), started.getComponent().getClassName());
        // The tapped picture must sit at the tapped position in the galleryImages extra.
        assertEquals(picture, started.getStringArrayExtra("galleryImages")[position]);
        // setup runs the Slider through its lifecycle with the captured intent, so its pager is
        // built from the same extras.
        Slider slider = Robolectric.buildActivity(Slider.class, started).setup().get();
        return (ViewPager) slider.findViewById(R.id.pager);
    }

    @Test
    public void theStructurePagersShowTheHomeElementsAsCards() throws Exception {
        BizActivity biz = openBusiness("3901");
        // the home level's rows: the structure's elements (their head shown), the service first, then the modules
        int card = 1;
        // Each pair holds a module view type and the simple name of the fragment class it opens,
        // resolved in this package by Class.forName.
        String[][] pagers = {{"Layout111", "MembershipFragment"}, {"Layout113", "MembershipFragment2"},
                {"Layout115", "CyclePagerFragment"}, {"Layout116", "PagerFragment"}};
        for (String[] pager : pagers) {
            Fragment screen = open(biz, pager[0], Class.forName("com.jaltaTix." + pager[1]));
            ViewPager cards = (ViewPager) screen.getView().findViewById(R.id.pager);
            // The count must exceed card, so at least two pages exist before page 1 is selected.
            waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > card);
            // Pages are found by tag, and the tag is used as the page index: element 195 heads
            // page 0 and element 190 heads page 1.
            assertEquals(row("structure_elements", "195").getString("md_head"), text(cards.findViewWithTag(0), R.id.dealTitle));
            cards.setCurrentItem(card);
            // Idling lets the pager lay out the newly selected page before its title is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(row("structure_elements", "190").getString("md_head"), text(cards.findViewWithTag(card), R.id.dealTitle));
            // Layout11[13] matches only Layout111 and Layout113, where page 2 holds the coupon
            // checked here.
            if (pager[0].matches("Layout11[13]")) {
                // More on the coupon card next to it opens that coupon
                cards.setCurrentItem(card + 1);
                shadowOf(Looper.getMainLooper()).idle();
                cards.findViewWithTag(card + 1).findViewById(R.id.more).performClick();
                waitFor(() -> shownScreen(biz) instanceof CouponFragment && shownScreen(biz).getView() != null && text(shownScreen(biz).getView(), R.id.cuponHeader).length() > 0);
                assertEquals(row("structure_elements", "191").getString("md_head"), text(shownScreen(biz).getView(), R.id.cuponHeader));
                // The first back returns from the coupon to the pager screen, and the wait
                // confirms this. The second back below then returns to the cover flow for the next
                // pager.
                biz.navigateBack(true);
                waitFor(() -> screen.getClass().isInstance(shownScreen(biz)));
            }
            // Returns to the first screen, where the next open needs the cover flow.
            biz.navigateBack(true);
        }
    }

    /**
     * The test's shadows put TabHostInFragmentShadow in place of Robolectric's own TabHost shadow,
     * so the personal zone's tabs, set up inside a fragment, run as the framework's TabHost.
     */
    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void home111OpensACardAndATileFromATapOnTheirWords() throws Exception {
        BizActivity biz = openBusiness("3901");
        ViewPager cards = (ViewPager) open(biz, "Layout111", MembershipFragment.class).getView().findViewById(R.id.pager);
        // a tap on the coupon card's title opens its coupon
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > 2);
        // Passing false selects the page without a smooth scroll, so a single idle settles it.
        cards.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The tap lands on the card title's words rather than on its More button.
        tapOnScreen(cards.findViewWithTag(2).findViewById(R.id.dealTitle));
        waitFor(() -> shownScreen(biz) instanceof CouponFragment && shownScreen(biz).getView() != null && text(shownScreen(biz).getView(), R.id.cuponHeader).length() > 0);
        assertEquals(row("structure_elements", "191").getString("md_head"), text(shownScreen(biz).getView(), R.id.cuponHeader));

        // a tap on the Notifications tile's word opens the personal zone (module 31) at its messages, each with its sent time
        biz.navigateBack(true);
        // The wait needs the membership screen back with its view before the tile is looked up.
        waitFor(() -> shownScreen(biz) instanceof MembershipFragment && shownScreen(biz).getView() != null);
        TextView notifications = (TextView) shownScreen(biz).getView().findViewById(R.id.notifications_name);
        assertEquals("Notifications", notifications.getText().toString());
        tapOnScreen(notifications);
        waitFor(() -> shownScreen(biz) instanceof PersonalZoneFragment && shownScreen(biz).getView() != null);
        TabHost tabs = (TabHost) shownScreen(biz).getView().findViewById(R.id.tabHost);
        // The personal zone must land on its push tab and fill that tab before the first message
        // row is read.
        waitFor(() -> "push".equals(tabs.getCurrentTabTag()) && ((ViewGroup) tabs.findViewById(R.id.tabPushContent)).getChildCount() > 0);
        View row = ((ViewGroup) tabs.findViewById(R.id.tabPushContent)).getChildAt(0);
        // The row must actually be shown, not only present in the tab content.
        assertTrue(row.isShown());
        assertEquals("A greeting from Demo Cafe", text(row, R.id.txtMess));
        assertEquals("11/12/2026 09:00", text(row, R.id.txtTime));
    }

    @Test
    public void theActionCardsOpenTheTappedCardsPictureInTheSlider() throws Exception {
        BizActivity biz = openBusiness("3901");
        ViewPager cards = (ViewPager) open(biz, "Layout114", ActionCardFragment.class).getView().findViewById(R.id.pager);
        // The first card exists once the pager has laid it out under tag 0.
        waitFor(() -> cards.findViewWithTag(0) != null);
        View first = cards.findViewWithTag(0);
        assertEquals(row("structure_elements", "190").getString("md_head"), text(first, R.id.dealTitle));
        // The picture tap is expected to start the Slider, and slider below checks that it shows
        // this card's picture at index 0.
        first.findViewById(R.id.dealImage).performClick();
        // the pictures are addresses on the server
        assertEquals(0, slider(biz, DemoServer.url() + "/card7001.png", 0).getCurrentItem());
    }

    @Test
    public void theGalleryOpensTheTappedPictureInTheSlider() throws Exception {
        BizActivity biz = openBusiness("3901");
        RecyclerView grid = (RecyclerView) open(biz, "Gallery", GalleryFragment.class).getView().findViewById(R.id.gridview);
        // Exactly three gallery items are expected, so the slider below must have three pages.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);
        // Position 2 is the third picture, and the slider must open on that same index.
        tap(grid, 2);
        ViewPager pictures = slider(biz, row("items", "1202").getString("md_icon"), 2);
        assertEquals(3, pictures.getAdapter().getCount());
        assertEquals(2, pictures.getCurrentItem());
    }

    @Test
    public void aListItemOpensItsDetails() throws Exception {
        BizActivity biz = openBusiness("3901");
        RecyclerView list = (RecyclerView) open(biz, "List", ListFragment.class).getView().findViewById(R.id.listBtnList);
        // The tap waits for row 0 to be laid out, so getChildAt(0) below is that row while the
        // list is unscrolled.
        tap(list, 0);
        assertEquals(row("items", "1300").getString("md_head"), text(list.getChildAt(0), R.id.txtHeader));
        // The info screen's header fills in after the screen is shown, so the wait also needs
        // non-empty text.
        waitFor(() -> shownScreen(biz) instanceof BizInfoFragment && text(shownScreen(biz).getView(), R.id.infoHeader).length() > 0);
        assertEquals(row("items", "1310").getString("md_head"), text(shownScreen(biz).getView(), R.id.infoHeader));
    }

    @Test
    @Config(qualifiers = "xhdpi") // at 320 dpi the covers lie closest together
    public void aFingerOnTheFrontCoverOpensItsModule() throws Exception {
        BizActivity biz = openBusiness("3901");
        // coverPosition also waits until the cover flow is filled, so covers below has its items.
        int news = coverPosition(biz, "News");
        AdapterView<?> covers = (AdapterView<?>) biz.findViewById(R.id.coverflow);
        // the covers turned until News is in front, its name under them
        covers.setSelection(news);
        // Idling lets the cover flow settle on the selection and update the module name shown
        // under it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppState.Session.getModules().get(news).getModuleName(), text(shownScreen(biz).getView(), R.id.textModuleName));
        // A tap on the selected cover's view, as a finger would make it, rather than an item
        // click.
        tapOnScreen(covers.getSelectedView());
        waitFor(() -> shownScreen(biz) instanceof NewsFragment);
    }

    @Test
    public void aNewsHeadlineOpensItsArticleAndAboutUsShowsItsPage() throws Exception {
        BizActivity biz = openBusiness("3901");
        RecyclerView news = (RecyclerView) open(biz, "News", NewsFragment.class).getView().findViewById(R.id.listNews);
        tap(news, 0);
        assertEquals(row("items", "1100").getString("md_head"), text(news.getChildAt(0), R.id.newsHeadline));
        waitFor(() -> shownScreen(biz) instanceof BizInfoFragment && text(shownScreen(biz).getView(), R.id.infoHeader).length() > 0);
        assertEquals(row("items", "1110").getString("md_head"), text(shownScreen(biz).getView(), R.id.infoHeader));

        // Two backs: from the article to the news list, then to the first screen, where open needs
        // the cover flow.
        biz.navigateBack(true);
        biz.navigateBack(true);
        Fragment about = open(biz, "Info", BizInfoFragment.class);
        // About us fills its header later, so the test waits for non-empty text before comparing.
        waitFor(() -> text(about.getView(), R.id.infoHeader).length() > 0);
        assertEquals(row("items", "1400").getString("md_head"), text(about.getView(), R.id.infoHeader));
    }

    @Test
    public void theBakerysNewsShowsTheBakerysOwnArticles() throws Exception {
        // Business 3903 is opened here, so its first headline must come from that business's own
        // news.
        RecyclerView news = (RecyclerView) open(openBusiness("3903"), "News", NewsFragment.class).getView().findViewById(R.id.listNews);
        waitFor(() -> news.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Fresh sourdough every morning", text(news.findViewHolderForAdapterPosition(0).itemView, R.id.newsHeadline));
    }

    @Test
    public void findUsShowsTheBusinessOnTheMapAndModule29IsThePushList() throws Exception {
        BizActivity biz = openBusiness("3901");
        Fragment map = open(biz, "Map", PlaceMapFragment.class);
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.mapview)).getMapAsync(m -> shown[0] = m);
        // The marker may be added after the map is ready, so the wait needs at least one marker.
        waitFor(() -> shown[0] != null && !shown[0].getMarkers().isEmpty());
        assertEquals(DemoServer.data().getJSONObject("biz").getJSONObject("info").getString("biz_short_name"), shown[0].getMarkers().get(0).getTitle());

        biz.navigateBack(true);
        open(biz, "Push", PushListFragment.class);
        // The module's arguments carry its id as a string under modID.
        assertEquals("29", shownScreen(biz).getArguments().getString("modID"));
    }

    @Test
    public void aSocialPostOpensWithItsMessage() throws Exception {
        BizActivity biz = openBusiness("3901");
        ListView posts = (ListView) open(biz, "Social", SocialFragment.class).getView().findViewById(R.id.postList);
        // Exactly one post is expected from the served data.
        waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getCount() == 1);
        String message = row("items", "1600").getString("message");
        // Calling getView with no recycled view builds a fresh row, so the text is read without
        // depending on which rows the list has laid out.
        assertEquals(message, text(posts.getAdapter().getView(0, null, posts), R.id.postMessage));
        // The shadow's performItemClick clicks position 0 through the list's item click handling.
        shadowOf(posts).performItemClick(0);
        waitFor(() -> shownScreen(biz) instanceof PostFragment && shownScreen(biz).getView() != null);
        assertEquals(message, text(shownScreen(biz).getView(), R.id.postBigHeader));

        // back on the posts, which load again: the post is listed once, not twice
        biz.navigateBack(true);
        // The posts screen loads again on return, so the wait needs its list and adapter back
        // before counting.
        waitFor(() -> shownScreen(biz) instanceof SocialFragment && shownScreen(biz).getView() != null
                && ((ListView) shownScreen(biz).getView().findViewById(R.id.postList)).getAdapter() != null);
        ListView again = (ListView) shownScreen(biz).getView().findViewById(R.id.postList);
        // A count of 1 after the reload shows that the post was not appended a second time.
        assertEquals(1, again.getAdapter().getCount());
        assertEquals(message, text(again.getAdapter().getView(0, null, again), R.id.postMessage));
    }

    @Test
    public void theWebPageLoadsItsAddressAndTheWelcomeShowsTheBusinessInItsColours() throws Exception {
        BizActivity biz = openBusiness("3901");
        WebView page = (WebView) open(biz, "WebBrowser", WebPageFragment.class).getView().findViewById(R.id.webview);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // Item 1500's md_head holds the address the web page is expected to load.
        assertEquals(row("items", "1500").getString("md_head"), shadowOf(page).getLastLoadedUrl());

        biz.navigateBack(true);
        View welcome = open(biz, "WelcomeX", WelcomeFragment.class).getView();
        JSONObject info = DemoServer.data().getJSONObject("biz").getJSONObject("info");
        assertEquals(info.getString("biz_short_name"), text(welcome, R.id.welcomeAppName));
        // The name's text colour must equal biz_theme_color2, parsed as a colour.
        assertEquals(android.graphics.Color.parseColor(info.getString("biz_theme_color2")), ((TextView) welcome.findViewById(R.id.welcomeAppName)).getCurrentTextColor());
        // the window comes down, so no late layout pass of it (the page's keyboard listener) runs while the next test starts
        biz.getWindowManager().removeViewImmediate(biz.getWindow().getDecorView());
    }

    @Test
    public void theModulesPageListsTheModulesAndOpensOne() throws Exception {
        BizActivity biz = openBusiness("3901");
        ListView modules = (ListView) open(biz, "Modules", ModMenuFragment.class).getView().findViewById(R.id.pack_menu_list);
        JSONArray served = DemoServer.data().getJSONObject("biz").getJSONArray("modules");
        // The first row's text1 must equal the first served module's md_head, so the list is
        // expected in served order.
        assertEquals(served.getJSONObject(0).getString("md_head"), text(modules.getAdapter().getView(0, null, modules), android.R.id.text1));
        // about becomes the index of the first served module whose md_next_view is Info. If there
        // is none, getJSONObject throws once the index passes the end.
        int about = 0;
        while (!served.getJSONObject(about).getString("md_next_view").equals("Info")) about++;
        shadowOf(modules).performItemClick(about);
        waitFor(() -> shownScreen(biz) instanceof BizInfoFragment);
        // The opened info screen's biz_mod_mod_name argument must match that module's md_head.
        assertTrue(shownScreen(biz).getArguments().getString("biz_mod_mod_name").equals(served.getJSONObject(about).getString("md_head")));
    }
}
