/*
 * Checks how the business's screens lay out on a fixed 360 by 640 dp xhdpi screen. Native graphics
 * are used, so sizes, text lines and pixels come from real measuring and drawing. Screens are
 * opened directly through biz.openScreen with module arguments, then idled so the layout pass has
 * run before positions are read. The helpers compare on-screen rectangles, so a view counts as
 * shown only when it has a size and lies inside its container as drawn. The biz field holds the
 * open business so that closeBusiness can remove its window after each test.
 */
package com.jaltaTix;

import static com.jaltaTix.BizAppTest.module;
import static com.jaltaTix.BizAppTest.openBusiness;
import static com.jaltaTix.BizAppTest.shownScreen;
import static com.jaltaTix.BizAppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.AppState;
import com.paptap.pt390037.R;

import java.util.ArrayList;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.server.DemoServer;

/** What a user sees on the business's screens: each view the screen fills on screen, lists with their rows, readable words. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BizScreensLayoutTest {

    /**
     * Each test sets this first. It stays null if opening the business fails, and closeBusiness
     * then does nothing.
     */
    private BizActivity biz;

    @Before
    public void setUp() {
        // Started before every test, since the screens and the expected values read their data
        // from it.
        DemoServer.start();
    }

    /** The business's window comes down, so no late layout pass of it runs while the next test starts. */
    @After
    public void closeBusiness() {
        if (biz != null) biz.getWindowManager().removeViewImmediate(biz.getWindow().getDecorView());
    }

    private View show(Bundle args, Class<?> screen) throws InterruptedException {
        // openScreen is handed the arguments; the wait then needs a fragment of the given class
        // shown with its view.
        biz.openScreen(args);
        waitFor(() -> screen.isInstance(shownScreen(biz)) && shownScreen(biz).getView() != null);
        // The extra idle runs the layout pass queued after the view is created, so sizes and
        // positions are set when callers read them.
        shadowOf(Looper.getMainLooper()).idle();
        return shownScreen(biz).getView();
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        // getLocationOnScreen gives the top-left corner, and the size gives the other corner: a
        // view at (10, 20) of size 100 by 50 gives Rect(10, 20, 110, 70).
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** Shown, with a size, and inside the other view as the screen draws them. */
    private static void assertShownOn(View view, View under) {
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // Rect.contains counts shared edges as inside, so a view that exactly fills its container
        // passes.
        assertTrue(onScreen(under).contains(onScreen(view)));
    }

    /** A list shows rows down to the given one, and more than one. */
    private static void assertRowsShown(AbsListView list, int lastRow) throws InterruptedException {
        // The adapter must hold more than lastRow items and the list must be laid out down to that
        // row. For lastRow 8, that means at least nine items with the ninth visible.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > lastRow && list.getLastVisiblePosition() >= lastRow);
        // A last visible position above 0 means that at least two rows are shown at once.
        assertTrue(list.isShown() && list.getLastVisiblePosition() > 0);
    }

    @Test
    public void theMenusListsAndChatShowTheirRowsOnTheScreen() throws Exception {
        biz = openBusiness("3901");
        waitFor(() -> shownScreen(biz) != null);
        // three modules a row, and the rows below the first
        assertRowsShown((AbsListView) show(module("11", "MenuGrid"), MenuGridFragment.class).findViewById(R.id.appsList), 8);
        assertRowsShown((AbsListView) show(module("43", "Modules"), ModMenuFragment.class).findViewById(R.id.pack_menu_list), 5);
        AbsListView actions = (AbsListView) show(module("42", "Actions"), PackMenuFragment.class).findViewById(R.id.pack_menu_list);
        // Passing the last index means every action row must fit on the screen together.
        assertRowsShown(actions, actions.getAdapter().getCount() - 1);

        // the customer's answer to the business's greeting
        DemoServer.data().getJSONObject("biz").getJSONArray("chat").put(new JSONObject().put("ch_id", "2").put("cust_id", "1001")
                .put("ch_time", "2026-12-09 08:05:00").put("ch_message", "A table for two?").put("ch_dir", "0").put("cust_pic", "cust1001.png"));
        // cust_id is the same customer as the chat row added above, so the conversation is
        // expected to hold two messages.
        Bundle chat = module("20", "Chat");
        chat.putString("cust_id", "1001");
        AbsListView messages = (AbsListView) show(chat, ChatFragment.class).findViewById(R.id.listBtnList);
        assertRowsShown(messages, 1);
        // each message is written inside its bubble, in a colour of its own
        String[] bubbles = {AppState.Session.ColorScheme.getMemberBubbleColor(), AppState.Session.ColorScheme.getUserBubbleColor()};
        // Row 0 is paired with the member bubble colour and row 1 with the user bubble colour, in
        // the order of the bubbles array.
        for (int i = 0; i < 2; i++) {
            View row = messages.getChildAt(i);
            assertShownOn(row.findViewById(R.id.txtMess), row.findViewById(R.id.frameButton));
            // The text colour must differ from its bubble's colour, or the words would not be
            // readable.
            assertNotEquals(Color.parseColor(bubbles[i]), ((TextView) row.findViewById(R.id.txtMess)).getCurrentTextColor());
        }
        // This business's window is removed here, because closeBusiness only removes the one biz
        // holds at the end, which is the next business.
        biz.getWindowManager().removeViewImmediate(biz.getWindow().getDecorView());

        // the first screen of the business on layout 2 shows each of its modules
        biz = openBusiness("3902");
        // Business 3902 is expected to open on the menu grid as its first screen.
        waitFor(() -> shownScreen(biz) instanceof MenuGridFragment && shownScreen(biz).getView() != null);
        JSONArray modules = DemoServer.data().getJSONObject("businesses").getJSONObject("3902").getJSONArray("modules");
        // modules.length() - 1 is the last module's index, so every module must be visible at
        // once.
        assertRowsShown((AbsListView) shownScreen(biz).getView().findViewById(R.id.appsList), modules.length() - 1);
    }

    @Test
    public void layoutThreesMenuButtonOpensTheSideMenuWithTheBusinessAndItsModules() throws Exception {
        biz = openBusiness("3903");
        // The side menu's name view exists once the layout three menu is built, before the menu is
        // opened.
        waitFor(() -> biz.findViewById(R.id.sideMenuAppName) != null);
        // the business's logo on its home and its icon in the side menu (the icon's picture goes into the logo's folder)
        ImageView logo = (ImageView) shownScreen(biz).getView().findViewById(R.id.imageMainLogo), icon = (ImageView) biz.findViewById(R.id.sideMenuIcon);
        // The logo and the side menu icon load their pictures later, so the wait covers both.
        waitFor(() -> logo.getDrawable() != null && icon.getDrawable() != null);
        View button = biz.findViewById(R.id.imgButtonList);
        assertTrue(button.isShown() && button.getWidth() > 0 && ((ImageView) button).getDrawable() != null);
        // The idle after the click lets the side menu open and lay out before its views are
        // checked.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = (TextView) biz.findViewById(R.id.sideMenuAppName);
        assertEquals(DemoServer.data().getJSONObject("businesses").getJSONObject("3903").getJSONObject("info").getString("biz_name"), name.getText().toString());
        // The name must lie inside menuLayout3 as drawn, which holds only once the menu is open.
        assertShownOn(name, biz.findViewById(R.id.menuLayout3));
        ArrayList<View> news = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT adds the views whose text matches News; get(0) below throws if none
        // was found.
        biz.findViewById(R.id.actionsContainer).findViewsWithText(news, "News", View.FIND_VIEWS_WITH_TEXT);
        assertShownOn(news.get(0), biz.findViewById(R.id.menuLayout3));
    }

    @Test
    public void layoutOnesBarShowsEveryModulesWholeNameAndTheFirstScreenTheLogo() throws Exception {
        biz = openBusiness("3901");
        JSONArray modules = DemoServer.data().getJSONObject("biz").getJSONArray("modules");
        // the bar comes with the menu, once the business's modules are read
        waitFor(() -> biz.findViewById(R.id.actionsContainer) != null && ((ViewGroup) biz.findViewById(R.id.actionsContainer)).getChildCount() == modules.length()
                && biz.findViewById(R.id.actionsContainer).getWidth() > 0);
        // The wait above needed one bar entry per served module and a laid-out width, so entry i
        // matches module i below.
        ViewGroup bar = (ViewGroup) biz.findViewById(R.id.actionsContainer);
        // The bar's parent must be a HorizontalScrollView, which is used to scroll each entry into
        // view in turn.
        HorizontalScrollView scroll = (HorizontalScrollView) bar.getParent();
        for (int i = 0; i < modules.length(); i++) {
            View entry = bar.getChildAt(i);
            // Scrolling to the entry's left edge brings it on screen, and the idle lays out the
            // scroll before the entry's visibility is checked.
            scroll.scrollTo(entry.getLeft(), 0);
            shadowOf(Looper.getMainLooper()).idle();
            TextView name = (TextView) entry.findViewById(R.id.actionText);
            assertEquals(modules.getJSONObject(i).getString("md_head"), name.getText().toString());
            // on screen, on one line that holds the whole name
            assertTrue(entry.getGlobalVisibleRect(new Rect()) && name.isShown());
            // A single line whose laid-out width fits within the view means the name is neither
            // wrapped nor cut.
            assertEquals(1, name.getLineCount());
            assertTrue(name.getLayout().getLineWidth(0) <= name.getWidth());
        }
        // the square under the cover flow is the business's logo
        assertEquals(DemoServer.data().getJSONObject("biz").getJSONObject("info").getString("biz_logo"), AppState.Session.appSettings.getLogoName());
        // The logo view sits on the first screen and loads its picture later, so the test waits
        // for a drawable before checking its size.
        ImageView logo = (ImageView) shownScreen(biz).getView().findViewById(R.id.imageMainLogo);
        waitFor(() -> logo.getDrawable() != null);
        assertTrue(logo.isShown() && logo.getHeight() > 0);
    }

    @Test
    public void thePagerCardsShowTheirTitlesAndTheSliderFillsThePage() throws Exception {
        biz = openBusiness("3901");
        waitFor(() -> shownScreen(biz) != null);
        // Each row gives the module id, its view type and the fragment class's simple name,
        // resolved in this package by Class.forName.
        String[][] pagers = {{"35", "Layout111", "MembershipFragment"}, {"36", "Layout112", "BookingDetailFragment"}, {"37", "Layout113", "MembershipFragment2"},
                {"38", "Layout114", "ActionCardFragment"}, {"39", "Layout115", "CyclePagerFragment"}, {"40", "Layout116", "PagerFragment"}};
        for (String[] pager : pagers) {
            View screen = show(module(pager[0], pager[1]), Class.forName("com.jaltaTix." + pager[2]));
            ViewPager cards = (ViewPager) screen.findViewById(R.id.pager);
            // Card 0 must exist and be measured before its title is checked.
            waitFor(() -> cards.findViewWithTag(0) != null && cards.findViewWithTag(0).getHeight() > 0);
            TextView title = (TextView) cards.findViewWithTag(0).findViewById(R.id.dealTitle);
            // on the card shown, though the pager may draw its cards shifted or scaled
            assertTrue(pager[1], title.length() > 0 && title.isShown() && title.getHeight() > 0 && title.getGlobalVisibleRect(new Rect()));
            // Layout112, 114, 115 and 116 have an action button whose icon and text must sit
            // inside it, and a first card picture that must load.
            if (pager[1].matches("Layout11[2456]")) {
                // the action button holds its icon and its word; the first card (a home element) its picture
                assertShownOn(screen.findViewById(R.id.actionButtonIcon), screen.findViewById(R.id.actionButton));
                assertShownOn(screen.findViewById(R.id.actionButtonText), screen.findViewById(R.id.actionButton));
                // Picasso hands its pictures over in batches, once the device's clock moves on
                waitFor(() -> {
                    // Each poll moves the main looper's clock forward by 100 ms before checking,
                    // so delayed deliveries come due.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    return ((ImageView) cards.findViewWithTag(0).findViewById(R.id.dealImage)).getDrawable() != null;
                });
            }
            // the card's description and More lie over the next card
            if (pager[1].equals("Layout115")) assertTrue(cards.findViewWithTag(0).getZ() > cards.findViewWithTag(1).getZ());
            // Layout115 and Layout116 open on the service card, whose button text must be
            // menu_label_152.
            if (pager[1].matches("Layout11[56]")) {
                // the first card is the service: the button books it with its employee, the free slots shown
                assertEquals(biz.getString(R.string.menu_label_152), ((TextView) screen.findViewById(R.id.actionButtonText)).getText().toString());
                screen.findViewById(R.id.actionButton).performClick();
                // The appointment screen counts as ready once its slot list has at least one row.
                waitFor(() -> shownScreen(biz) instanceof AppointmentFragment && shownScreen(biz).getView() != null
                        && ((RecyclerView) shownScreen(biz).getView().findViewById(R.id.listBtnList)).getChildCount() > 0);
                assertEquals("Coffee tasting", ((TextView) shownScreen(biz).getView().findViewById(R.id.serviceOnlyName)).getText().toString());
                assertEquals("Maya", ((TextView) shownScreen(biz).getView().findViewById(R.id.service_employee_name)).getText().toString());
                biz.navigateBack(true);
                // The wait compares simple names to confirm the return to the same pager screen
                // before the outer back below.
                waitFor(() -> shownScreen(biz) != null && shownScreen(biz).getClass().getSimpleName().equals(pager[2]));
            }
            // For Layout114, the tap on card 0's picture starts the Slider, which is built here
            // from that intent.
            if (pager[1].equals("Layout114")) {
                cards.findViewWithTag(0).findViewById(R.id.dealImage).performClick();
                Intent started = shadowOf(biz).getNextStartedActivity();
                Slider slider = Robolectric.buildActivity(Slider.class, started).setup().get();
                ViewPager pictures = (ViewPager) slider.findViewById(R.id.pager);
                shadowOf(Looper.getMainLooper()).idle();
                View picture = pictures.getChildAt(0).findViewById(R.id.image);
                // The picture must be as wide as the slider's window and as tall as its pager, and
                // the pager must take more than half the window's height.
                assertEquals(slider.getWindow().getDecorView().getWidth(), picture.getWidth());
                assertEquals(pictures.getHeight(), picture.getHeight());
                assertTrue(pictures.getHeight() > slider.getWindow().getDecorView().getHeight() / 2);
            }
            // Returns to the first screen before the next pager is shown.
            biz.navigateBack(true);
        }
    }

    @Test
    public void theWelcomeBubblesAndOneButtonScreensShowTheirWordsReadably() throws Exception {
        biz = openBusiness("3901");
        // The primary colour comes from the session's colour scheme, so the wait also needs the
        // config items loaded.
        waitFor(() -> shownScreen(biz) != null && !AppState.Session.getConfigItems().isEmpty());
        int primary = Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor());

        View bubbles = show(module("21", "Bubbles"), BubblesFragment.class);
        // The three bubble sizes are checked in the same way.
        for (int id : new int[] {R.id.xlButton, R.id.largeButton, R.id.mediumButton}) {
            ViewGroup bubble = (ViewGroup) bubbles.findViewById(id);
            assertShownOn(bubble, bubbles);
            // Equal width and height make each bubble square, and it must be no wider than half
            // the screen.
            assertEquals(bubble.getWidth(), bubble.getHeight());
            assertTrue(bubble.getWidth() <= bubbles.getWidth() / 2);
            // The label is taken as the first child of the bubble's first child.
            TextView label = (TextView) ((ViewGroup) bubble.getChildAt(0)).getChildAt(0);
            assertTrue(label.length() > 0);
            assertShownOn(label, bubble);
            // The label's colour must differ from the primary colour, so that the words stand out.
            assertNotEquals(primary, label.getCurrentTextColor());
        }

        View oneButton = show(module("34", "OneButton"), OneButtonFragment.class);
        TextView word = (TextView) oneButton.findViewById(R.id.centerText);
        assertTrue(word.length() > 0);
        // The centre word must be non-empty and lie inside the button's inner fill.
        assertShownOn(word, oneButton.findViewById(R.id.baseButtonInnerFill));
        assertNotEquals(primary, word.getCurrentTextColor());

        View welcome = show(module("28", "WelcomeX"), WelcomeFragment.class);
        View page = welcome.findViewById(R.id.welcomeBackground);
        TextView name = (TextView) welcome.findViewById(R.id.welcomeAppName);
        JSONObject info = DemoServer.data().getJSONObject("biz").getJSONObject("info");
        assertEquals(info.getString("biz_short_name"), name.getText().toString());
        assertShownOn(name, page);
        // The welcome page must cover more than half the window's height.
        assertTrue(page.getHeight() > biz.getWindow().getDecorView().getHeight() / 2);
        // The background is cast to ColorDrawable, so a drawable of another kind fails the test
        // with a ClassCastException; its colour must equal biz_theme_color1.
        assertEquals(Color.parseColor(info.getString("biz_theme_color1")), ((ColorDrawable) page.getBackground()).getColor());
        assertNotEquals(((ColorDrawable) page.getBackground()).getColor(), name.getCurrentTextColor());
        // Each of the three texts must be non-empty and lie inside the page.
        for (int id : new int[] {R.id.btn_ok_register, R.id.welcomeAlreadyMember, R.id.welcomeNoText2}) {
            assertTrue(((TextView) welcome.findViewById(id)).length() > 0);
            assertShownOn(welcome.findViewById(id), page);
        }
    }

    @Test
    public void savingACustomFormWithNothingAnsweredAsksForTheRequiredFields() throws Exception {
        biz = openBusiness("3901");
        waitFor(() -> shownScreen(biz) != null);
        Bundle form = module("25", "CustomForms");
        // row_id picks form 115 among the custom forms.
        form.putString("row_id", "115");
        View page = show(form, CustomFormFragment.class);
        // The field tagged field_3 appears once the form is built, so the save is only tapped on a
        // built form.
        waitFor(() -> page.findViewWithTag("field_3") != null);
        biz.findViewById(R.id.btnSaveMainLayout).performClick();
        // The idle runs the save's work, so its toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(biz.getString(R.string.fill_required_fields), ShadowToast.getTextOfLatestToast());
        // An empty form_data list on the server shows that nothing was sent.
        assertEquals(0, DemoServer.data().getJSONObject("biz").getJSONArray("form_data").length());
    }

    @Test
    public void theCouponsClaimButtonShowsItsIcon() throws Exception {
        biz = openBusiness("3901");
        waitFor(() -> shownScreen(biz) != null);
        RecyclerView coupons = (RecyclerView) show(module("12", "Coupons"), CouponListFragment.class).findViewById(R.id.listCoupons);
        // The first coupon is tapped once its row is bound.
        waitFor(() -> coupons.findViewHolderForAdapterPosition(0) != null);
        coupons.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> shownScreen(biz) instanceof CouponFragment);
        ImageView claim = (ImageView) biz.findViewById(R.id.floatingButtonIcon);
        waitFor(() -> claim.getDrawable() != null);
        // The idle lays out the floating button after its icon arrives, so its size and position
        // can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertShownOn(claim, biz.findViewById(R.id.container_main));
        // The background must be a GradientDrawable, or the cast fails, and its shape must be an
        // oval.
        assertEquals(GradientDrawable.OVAL, ((GradientDrawable) claim.getBackground()).getShape());
        // the icon fills the button, its middle drawn
        Bitmap icon = ((BitmapDrawable) claim.getDrawable()).getBitmap();
        // getPixel returns an ARGB colour, and 0 is fully transparent, so a non-zero middle pixel
        // means the icon is drawn there.
        assertNotEquals(0, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
    }
}
