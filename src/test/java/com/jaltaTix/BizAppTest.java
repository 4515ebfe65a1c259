/*
 * Opens the demo business through its ShortCut activity and checks the business activity's first
 * screen, its back stack and several modules' screens against what DemoServer serves. The helpers
 * are shared. waitFor polls a condition while running the main looper, and drawnAt with
 * tapOnScreen turns a view into a real touch at its drawn centre. shownScreen reads the fragment
 * in the main container, and openBusiness chains ShortCut to the activity it starts.
 * BizCustomerTest reuses drawnAt and tapOnScreen, while the personal zone test here reuses its
 * assertStamps.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.model.AppState;
import com.global.ChatService;
import com.global.TabHostInFragmentShadow;

import com.global.ShortCut;
import com.paptap.pt390037.R;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONArray;

import stubs.server.DemoServer;

/**
 * Runs on the Robolectric runner, so Android classes and the main looper run on the JVM, and tests
 * drive the looper by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class BizAppTest {

    @Before
    public void setUp() {
        // The server must be up before ShortCut makes its first request in openBusiness.
        DemoServer.start();
    }

    /**
     * Polls up to 400 times, 25 ms apart, for about 10 s. The sleep gives background threads time,
     * and idle then runs what they posted to the main thread. The closing assert fails the test if
     * the condition never turned true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Where the window draws the view. */
    public static Rect drawnAt(View view) {
        // getLocationInWindow fills x, then y, of the view's top-left corner, and the rect adds
        // the view's size. For example, a 200 by 80 view at (20, 300) gives (20, 300, 220, 380).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * A finger's tap on the middle of the view where the screen draws it: the window hands the touch to
     * whatever is drawn there, so a view with no size, or one beside the view that takes the tap, fails.
     */
    public static void tapOnScreen(View view) {
        // A hidden or unmeasured view would give a centre point that means nothing, so it is
        // rejected before any touch is sent.
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // the user scrolls the page until the view shows
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        // Runs the scroll that the request posted before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        Rect at = drawnAt(view);
        float x = at.exactCenterX(), y = at.exactCenterY();
        // The centre must lie within the window's height, or the touch would land below the drawn
        // screen.
        assertTrue(y < view.getRootView().getHeight());
        // Down and up go to the same point, 50 ms apart in event time, which the view's click
        // handling reads as a tap.
        long now = SystemClock.uptimeMillis();
        // Sent to the root rather than to the view, so hit testing picks the target exactly as it
        // would for a real finger.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click callbacks that the up event posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shownScreen(BizActivity activity) {
        // Null until the activity has put its first screen into mainLayout.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    /** Opens the business app the way its home-screen shortcut does. */
    static BizActivity openBusiness(String bizId) throws InterruptedException {
        Intent shortcut = new Intent();
        shortcut.putExtra("biz_id", bizId);
        // ShortCut takes the business id from the biz_id extra.
        ShortCut shortCut = Robolectric.buildActivity(ShortCut.class, shortcut).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps the first one
        // in next[0] and stops asking once it has it.
        waitFor(() -> next[0] != null || (next[0] = shadowOf(shortCut).getNextStartedActivity()) != null);
        // The class comes from the intent, because ShortCut chooses which layout activity to
        // start.
        ActivityController<BizActivity> layout = Robolectric.buildActivity(classOf(next[0]), next[0]);
        return layout.setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<BizActivity> classOf(Intent intent) {
        try {
            // The cast is unchecked, so a started class that is not a BizActivity fails with
            // ClassCastException only where the activity is returned as one.
            return (Class<BizActivity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    @Test
    public void shortcutOpensTheBusinessOnItsFirstModule() throws InterruptedException {
        BizActivity biz = openBusiness("3901");
        // The demo business uses layout 1 and opens on its main menu.
        assertEquals(Layout1.class, biz.getClass());
        // The first fragment arrives after the activity's own data load, so it is waited for.
        waitFor(() -> shownScreen(biz) != null);
        assertTrue(shownScreen(biz) instanceof MenuCoverFlowFragment);
        // The main menu's view type travels in the fragment's arguments.
        assertEquals("Menu", shownScreen(biz).getArguments().getString("ms_view_type"));
        // The activity keeps the id from the shortcut's extra.
        assertEquals("3901", biz.bizId);
        // kept on the device, for the start without a network and the market's favourites
        assertTrue(devTools.AppUtils.isBizStored("3901", biz));
        // and the shortcut's waiting dialogs have closed
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            assertTrue(!(((android.content.ContextWrapper) dialog.getContext()).getBaseContext() instanceof ShortCut) || !dialog.isShowing());
    }

    @Test
    public void modulesOpenOnTheBackStackAndBackReturns() throws InterruptedException {
        BizActivity biz = openBusiness("3901");
        waitFor(() -> shownScreen(biz) != null);
        Bundle args = new Bundle();
        args.putString("biz_id", "3901");
        args.putString("modID", "29");
        args.putString("biz_mod_mod_name", "Push");
        args.putString("ms_view_type", "Push");
        // openScreen chooses the fragment from modID and ms_view_type in the args.
        biz.openScreen(args);
        waitFor(() -> shownScreen(biz) instanceof PushListFragment);

        // The same screen is not opened twice.
        biz.openScreenIfChanged(args, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Asking for the same screen again while it shows leaves only the one back stack entry
        // pushed for the push list.
        assertEquals(1, biz.getSupportFragmentManager().getBackStackEntryCount());

        // Back pops the push list.
        biz.navigateBack(true);
        // The main menu shows again.
        waitFor(() -> shownScreen(biz) instanceof MenuCoverFlowFragment);
        // On the first screen, back closes the app.
        biz.navigateBack(true);
        // With nothing left on the back stack, the second back finishes the activity.
        assertTrue(biz.isFinishing());
    }

    @Test
    public void unknownViewTypeOpensNothing() throws InterruptedException {
        BizActivity biz = openBusiness("3901");
        waitFor(() -> shownScreen(biz) != null);
        Fragment before = shownScreen(biz);
        Bundle args = new Bundle();
        args.putString("modID", "99");
        args.putString("ms_view_type", "NoSuchScreen");
        biz.openScreen(args);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shownScreen(biz));
        // An unknown view type leaves the very same fragment instance in place.
        assertEquals(before, shownScreen(biz));
    }

    @Test
    public void theChatShowsTheConversationSendsAMessageAndKeepsTheChatServiceBoundWhileShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BizActivity biz = openBusiness("3901");
        waitFor(() -> shownScreen(biz) != null);
        Bundle args = new Bundle();
        args.putString("biz_id", "3901");
        args.putString("modID", "20");
        args.putString("biz_mod_mod_name", "Chat");
        args.putString("ms_view_type", "Chat");
        args.putString("cust_id", "1001");
        biz.openScreen(args);
        waitFor(() -> shownScreen(biz) instanceof ChatFragment);
        ChatFragment chat = (ChatFragment) shownScreen(biz);
        // Opening the chat starts ChatService.
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // It is bound exactly once.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // The stored conversation comes from the server and fills the list.
        ListView list = (ListView) chat.getView().findViewById(R.id.listBtnList);
        // The conversation loads in the background, and its one stored message must reach the
        // adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // getView with no convert view builds the row fresh, so its text can be read without a
        // layout pass of the list.
        TextView shown = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtMess);
        assertEquals("Welcome to Demo Cafe!", shown.getText().toString());

        ((EditText) biz.findViewById(R.id.textBox)).setText("A table for two?");
        ((android.view.ViewGroup) biz.findViewById(R.id.messagetype)).getChildAt(1).performClick();
        // The server keeps the conversation in the business's chat array.
        JSONArray messages = DemoServer.data().getJSONObject("biz").getJSONArray("chat");
        // The sent message becomes its second entry.
        waitFor(() -> messages.length() == 2);
        assertEquals("A table for two?", messages.getJSONObject(1).getString("ch_message"));

        biz.navigateBack(true);
        // Back leaves the chat for the main menu.
        waitFor(() -> shownScreen(biz) instanceof MenuCoverFlowFragment);
        // Leaving the chat unbinds the service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Builds the arguments for a demo business module with only its id and view type.
     */
    static Bundle module(String modId, String viewType) {
        Bundle args = new Bundle();
        args.putString("biz_id", "3901");
        args.putString("modID", modId);
        args.putString("ms_view_type", viewType);
        return args;
    }

    /**
     * Installs the two TabHostInFragmentShadow classes for this test only; BizCustomerTest's
     * personal zone tests install the same pair.
     */
    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void thePersonalZoneShowsTheBusinesssTabsAndTheCustomersCards() throws Exception {
        BizActivity biz = openBusiness("3901");
        // The personal zone's tabs come from the session once the business data is loaded, so the
        // screen is opened only after they exist.
        waitFor(() -> shownScreen(biz) != null && !AppState.Session.getPersonalZoneTabs().isEmpty());
        biz.openScreen(module("31", "PersonalZone"));
        waitFor(() -> shownScreen(biz) instanceof PersonalZoneFragment && shownScreen(biz).getView().findViewById(R.id.cardHeader) != null);

        android.widget.TabWidget tabs = (android.widget.TabWidget) shownScreen(biz).getView().findViewById(android.R.id.tabs);
        JSONArray served = DemoServer.data().getJSONObject("biz").getJSONArray("personal_zone_tabs");
        // One tab per served tab definition.
        assertEquals(served.length(), tabs.getTabCount());
        // The first tab carries its served label.
        assertEquals(served.getJSONObject(0).getString("label"), ((TextView) tabs.getChildTabViewAt(0).findViewById(R.id.textView)).getText().toString());
        TextView card = (TextView) shownScreen(biz).getView().findViewById(R.id.cardHeader);
        // The card header reads the header of the first served loyalty card.
        assertEquals(DemoServer.data().getJSONObject("biz").getJSONArray("loyalty").getJSONObject(0).getString("header"), card.getText().toString());
        // a finger on the card's title opens the card with its stamps: the demo customer's 3 of 9
        tapOnScreen(card);
        // Waits for the card screen and its view.
        waitFor(() -> shownScreen(biz) instanceof LoyaltyCardFragment && shownScreen(biz).getView() != null);
        // The card screen's header matches the header that was tapped.
        assertEquals(card.getText().toString(), ((TextView) shownScreen(biz).getView().findViewById(R.id.cardHeader)).getText().toString());
        // assertStamps checks 3 collected of 9, plus the free stamp, so 10 stamps in all.
        BizCustomerTest.assertStamps(shownScreen(biz).getView(), 3, 9);
    }

    @Test
    public void theOneButtonScreenShowsTheHomeButtonThatTheAdminSet() throws Exception {
        BizActivity biz = openBusiness("3901");
        // The one-button screen reads the session's config items, so they must be loaded first.
        waitFor(() -> shownScreen(biz) != null && !AppState.Session.getConfigItems().isEmpty());
        biz.openScreen(module("34", "OneButton"));
        waitFor(() -> shownScreen(biz) instanceof OneButtonFragment);
        assertEquals("Book a table", ((TextView) shownScreen(biz).getView().findViewById(R.id.centerText)).getText().toString());
    }

    @Test
    public void theActionCardStructureShowsItsCardsAndItsActionButton() throws Exception {
        BizActivity biz = openBusiness("3901");
        waitFor(() -> shownScreen(biz) != null);
        biz.openScreen(module("38", "Layout114"));
        // Waits until the action button's text is filled, not merely created.
        waitFor(() -> shownScreen(biz) instanceof ActionCardFragment && shownScreen(biz).getView().findViewById(R.id.actionButtonText) != null
                && ((TextView) shownScreen(biz).getView().findViewById(R.id.actionButtonText)).getText().length() > 0);
        // element 48 is the action button
        JSONArray elements = DemoServer.data().getJSONObject("biz").getJSONArray("structure_elements");
        // The button's text is the md_desc of the fifth served element, at index 4.
        assertEquals(elements.getJSONObject(4).getString("md_desc"), ((TextView) shownScreen(biz).getView().findViewById(R.id.actionButtonText)).getText().toString());
        // a tap opens its module (md_external_id), the chat
        shownScreen(biz).getView().findViewById(R.id.actionButton).performClick();
        // The button opens the module it links to, here the chat screen.
        waitFor(() -> shownScreen(biz) instanceof ChatFragment);
    }

    @Test
    public void aClassOpensWithItsDurationFromTheList() throws Exception {
        BizActivity biz = openBusiness("3901");
        waitFor(() -> shownScreen(biz) != null);
        biz.openScreen(module("15", "Classes"));
        // Waits for the class list to hold at least one row before clicking it.
        waitFor(() -> shownScreen(biz) instanceof ClassListFragment && shownScreen(biz).getView().findViewById(R.id.listClasses) != null
                && ((ListView) shownScreen(biz).getView().findViewById(R.id.listClasses)).getCount() > 0);
        // The list's shadow fires the item click for position 0 without a touch.
        shadowOf((ListView) shownScreen(biz).getView().findViewById(R.id.listClasses)).performItemClick(0);
        // The class's detail screen opens from that row.
        waitFor(() -> shownScreen(biz) instanceof ClassDetailFragment && shownScreen(biz).getView() != null);
        // the class lasts 1:0:0
        assertEquals("1 " + biz.getString(R.string.menu_label_381), ((TextView) shownScreen(biz).getView().findViewById(R.id.durationText)).getText().toString().trim());
    }
}
