/*
 * Walks the demo business through a customer's journeys and checks both what the screens draw and
 * what DemoServer records. The journeys cover sign-up, sign-in by phone code, bookings, the shop
 * and cart, coupons, loyalty cards, pushes, forms, documents and points. Each test opens the
 * business through ShortCut with openBusiness, or signs in first with openBusinessSignedIn, then
 * opens modules by id and view type with open and waits with waitFor. Tests read and edit the
 * server's data through served, so an edit made before a step changes what the app receives.
 * Entries added after a step show what the app sent. closeBusiness takes the business window down
 * after each test.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.app.model.AppState;
import com.biz.PushNotifications;
import com.biz.WishListManager;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.global.ShortCut;
import com.global.TabHostInFragmentShadow;
import com.global.SmsReceiver;
import com.paptap.pt390037.R;

import devTools.AppGlobals;

import java.io.ByteArrayOutputStream;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.DemoServer;

/**
 * Runs under Robolectric, and the business activity each test opens is kept in business so the
 * After step can take its window down.
 */
@RunWith(RobolectricTestRunner.class)
public class BizCustomerTest {

    @Before
    public void setUp() {
        // The server must be up before ShortCut's first request in openBusiness.
        DemoServer.start();
        // the device's own id (the host has no ANDROID_ID)
        AppGlobals.Device.deviceId = "a1b2c3d4e5f6";
    }

    /**
     * Null until openBusiness runs, and stays null in a test that never opens the business.
     */
    private BizActivity business;

    /** The business's window comes down, so no late layout pass of it (the form's keyboard listener) runs while the next test starts. */
    @After
    public void closeBusiness() {
        // The view is removed immediately rather than in a posted step, so the window is gone
        // before the next test's setUp.
        if (business != null) business.getWindowManager().removeViewImmediate(business.getWindow().getDecorView());
    }

    /**
     * Polls like BizAppTest.waitFor, but up to 800 rounds of 25 ms, about 20 s, for flows that
     * chain several requests.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Fragment shown(BizActivity activity) {
        // The fragment in mainLayout, or null before the first screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    private static JSONArray served(String name) throws Exception {
        // Returns the array held inside the server's data, not a copy. A test that edits it
        // changes what the server answers next, and reading it after a request shows what the
        // server stored.
        return DemoServer.data().getJSONObject("biz").getJSONArray(name);
    }

    private static void assertOnScreen(View... views) {
        // isShown needs the view and every ancestor visible and attached. A zero width or height
        // means the view was never laid out or was squeezed to nothing.
        for (View view : views) assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
    }

    /** Shown, with a size, and inside the pager's page that holds it. */
    private static void assertInPage(ViewGroup page, View view) {
        assertOnScreen(view);
        // Starts as the view's bounds in its own coordinates.
        Rect bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
        // Converts those bounds into the page's coordinates. For example, a 100 by 40 view placed
        // 30 px from the page's left and 500 px down becomes (30, 500, 130, 540).
        page.offsetDescendantRectToMyCoords(view, bounds);
        // Containment means no part is clipped. The example fails in a page 400 px tall and passes
        // in one 600 px tall.
        assertTrue(new Rect(0, 0, page.getWidth(), page.getHeight()).contains(bounds));
    }

    /** Shown, with a size, and inside the window as it is drawn. */
    private static void assertInWindow(View view) {
        assertOnScreen(view);
        // The root view spans the whole window.
        View window = view.getRootView();
        // Compares the window-drawn rectangle from BizAppTest.drawnAt with the root's full size
        // placed at the origin.
        assertTrue(new Rect(0, 0, window.getWidth(), window.getHeight()).contains(BizAppTest.drawnAt(view)));
    }

    /**
     * The loyalty card's page, once its stamps are drawn: row by row, the collected ones (their numbers in the text's
     * colour), the next one, the ones to come (their numbers faint), the free one last; each stamp shows only its own circle.
     */
    static void assertStamps(View card, int collected, int needed) throws InterruptedException {
        // stampsWrapper holds rows, and each row holds stamp views; they are read in order into
        // one flat list.
        ViewGroup rows = (ViewGroup) card.findViewById(R.id.stampsWrapper);
        // Stamps are drawn after the card data arrives, so the rows are waited for, and one more
        // idle lets their layout run.
        waitFor(() -> rows.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> stamps = new ArrayList<>();
        for (int r = 0; r < rows.getChildCount(); r++)
            for (int i = 0; i < ((ViewGroup) rows.getChildAt(r)).getChildCount(); i++) stamps.add(((ViewGroup) rows.getChildAt(r)).getChildAt(i));
        // One stamp per needed stamp plus the free one, so needed 9 gives 10.
        assertEquals(needed + 1, stamps.size());
        // Indexed by state: 0 collected, 1 next, 2 still to come, 3 free. The free stamp has no
        // number view, so numbers has only three entries.
        int[] circles = {R.id.stamp_Claimed_Wrapper, R.id.stamp_current_Wrapper, R.id.stamp_not_claimed_Wrapper, R.id.stamp_free_Wrapper};
        int[] numbers = {R.id.stampText, R.id.stampCurrentText, R.id.stampNotClaimedText};
        for (int n = 1; n <= needed + 1; n++) {
            View stamp = stamps.get(n - 1);
            // With collected 3 and needed 9, stamps 1 to 3 are state 0, stamp 4 is state 1, stamps
            // 5 to 9 are state 2, and stamp 10 is state 3.
            int state = n <= collected ? 0 : n == collected + 1 ? 1 : n <= needed ? 2 : 3;
            // Only the state's own circle is shown; the other three are hidden.
            for (int c = 0; c < circles.length; c++) assertEquals(c == state, stamp.findViewById(circles[c]).isShown());
            View circle = stamp.findViewById(circles[state]);
            assertOnScreen(circle);
            // Equal width and height keep the circle round.
            assertEquals(circle.getWidth(), circle.getHeight());
            // The free stamp has no number, so its checks end at the circle.
            if (state == 3) continue;
            TextView number = (TextView) stamp.findViewById(numbers[state]);
            // Each stamp shows its 1-based position.
            assertEquals(String.valueOf(n), number.getText().toString());
            assertOnScreen(number);
            // Collected numbers take the colour scheme's text colour, parsed from its colour
            // string.
            if (state == 0) assertEquals(Color.parseColor(AppState.Session.ColorScheme.getTextColor()), number.getCurrentTextColor());
            // Numbers still to come are faint, with alpha below 0x80, which is less than half
            // opacity.
            if (state == 2) assertTrue(Color.alpha(number.getCurrentTextColor()) < 0x80);
        }
    }

    /** The label and its value on one row, the label first. */
    private static void assertRow(View root, int label, int value, String valueShown) {
        // Both views are looked up by id inside root.
        TextView labelView = (TextView) root.findViewById(label);
        TextView valueView = (TextView) root.findViewById(value);
        assertInWindow(labelView);
        assertInWindow(valueView);
        assertEquals(valueShown, valueView.getText().toString());
        int[] l = new int[2];
        int[] v = new int[2];
        labelView.getLocationInWindow(l);
        valueView.getLocationInWindow(v);
        // The same top y in the window means the same row.
        assertEquals(l[1], v[1]);
        assertTrue(l[0] + labelView.getLayout().getLineWidth(0) < v[0]);
    }

    /** Opens the demo business the way its home-screen shortcut does, once its first call is in. */
    private BizActivity openBusiness() throws InterruptedException {
        Intent shortcut = new Intent();
        shortcut.putExtra("biz_id", "3901");
        // Built with the biz_id extra that the home-screen shortcut supplies.
        ShortCut shortCut = Robolectric.buildActivity(ShortCut.class, shortcut).setup().get();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent, so the first one is kept in next[0].
        waitFor(() -> next[0] != null || (next[0] = shadowOf(shortCut).getNextStartedActivity()) != null);
        // Layout1 is built straight from the intent ShortCut started and is remembered in business
        // for closeBusiness.
        BizActivity biz = business = (BizActivity) Robolectric.buildActivity(Layout1.class, next[0]).setup().get();
        // Ready once the first screen shows and the customer fields are in the session, which the
        // form and sign-in tests read.
        waitFor(() -> shown(biz) != null && !AppState.Session.getCustomerFields().isEmpty());
        return biz;
    }

    private static <T extends Fragment> T open(BizActivity biz, String modId, String viewType, Class<T> screen, String... extras) throws InterruptedException {
        Bundle args = new Bundle();
        // Extras come as key, value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
        // They go in before the three fixed keys, so those keys always hold the values set below.
        for (int i = 0; i < extras.length; i += 2) args.putString(extras[i], extras[i + 1]);
        args.putString("biz_id", "3901");
        args.putString("modID", modId);
        args.putString("ms_view_type", viewType);
        biz.openScreen(args);
        // Waits until the shown fragment is of the requested class and has its view, then returns
        // it typed.
        waitFor(() -> screen.isInstance(shown(biz)) && shown(biz).getView() != null);
        return screen.cast(shown(biz));
    }

    private static EditText box(View root, String hint) {
        // String.valueOf turns a null hint into "null", so a box with no hint matches no real
        // hint.
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return (EditText) root;
        // The search is depth-first with children in order, so the first matching box wins; it
        // returns null when none matches.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = box(((ViewGroup) root).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /** The credentials screen: name (on sign-up) and phone sent; the code that the server issued is then typed. */
    private static void giveCredentials(String name, String phone, boolean typeCode) throws Exception {
        // The credentials dialog must already be the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // A null name skips the name box, as when signing in rather than signing up.
        if (name != null) box(root, "Full name").setText(name);
        box(root, "Phone").setText(phone);
        // The first positive click sends the details, and the code box becomes visible only once
        // the server has answered.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> box(root, "Code").getVisibility() == View.VISIBLE);
        // Without typeCode, the dialog stays open on its code box, waiting for a code that arrives
        // another way.
        if (!typeCode) return;
        JSONArray codes = served("phone_codes");
        // Types the last code the server issued, which is the one for this request.
        box(root, "Code").setText(codes.getJSONObject(codes.length() - 1).getString("code"));
        // The second click sends the code.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog closing marks success.
        waitFor(() -> !dialog.isShowing());
    }

    /** Signs the demo customer in on this device by phone, as the gated jobs need. */
    private BizActivity openBusinessSignedIn() throws Exception {
        BizActivity biz = openBusiness();
        // Opens the credentials dialog that giveCredentials then fills.
        biz.showCredentialsScreen(false, true, false);
        // No name is given, so an existing customer signs in with the demo phone and the issued
        // code.
        giveCredentials(null, "0501234567", true);
        assertTrue(AppState.Session.isRegistered());
        return biz;
    }

    /** The cart in the header reads its word and one item, inside the window; its tap opens the purchase pop-up. */
    private static ActionPopUp openCart(BizActivity biz) throws InterruptedException {
        // Lets the badge update after the product was added.
        shadowOf(Looper.getMainLooper()).idle();
        TextView badge = (TextView) biz.findViewById(R.id.cartBadge);
        assertEquals("Shopping cart 1", badge.getText().toString());
        assertInWindow(badge);
        badge.performClick();
        // The badge's click starts the pop-up, whose intent is taken and built as an activity.
        return purchasePopUp(shadowOf(biz).getNextStartedActivity());
    }

    /** The purchase pop-up that this intent opens, once its one line is drawn. */
    private static ActionPopUp purchasePopUp(Intent purchase) throws InterruptedException {
        assertEquals(ActionPopUp.class.getName(), purchase.getComponent().getClassName());
        // Layout picks the pop-up's page, and the purchase page is the one expected.
        assertEquals("purchase", purchase.getStringExtra("Layout"));
        ActionPopUp popup = Robolectric.buildActivity(ActionPopUp.class, purchase).setup().get();
        // Product lines are added after the pop-up loads, so exactly one is waited for.
        waitFor(() -> ((LinearLayout) popup.findViewById(R.id.productsLayout)).getChildCount() == 1);
        return popup;
    }

    private static View line(ActionPopUp popup, int id) {
        // The first line in productsLayout, and the view with that id inside it.
        return ((LinearLayout) popup.findViewById(R.id.productsLayout)).getChildAt(0).findViewById(id);
    }

    /** Fills the pop-up's form, ticks the terms and taps Buy, then waits for the stand-in to record it. */
    private static void buy(ActionPopUp popup, BooleanSupplier recorded) throws InterruptedException {
        ((EditText) popup.findViewById(R.id.nameEdit)).setText("Dana Levi");
        ((EditText) popup.findViewById(R.id.emailEdit)).setText("dana@example.com");
        ((CheckBox) popup.findViewById(R.id.termsCheckBox)).setChecked(true);
        // Buy sends the order, and recorded says when the server has it.
        popup.findViewById(R.id.btn_ok_buy).performClick();
        waitFor(recorded);
    }

    /** Buys what the pop-up holds; the order that the stand-in placed. */
    private static JSONObject buyOrder(ActionPopUp popup) throws Exception {
        // Counts the orders before buying. The placed order is the entry at that old count, so
        // with 2 orders before, it is index 2.
        JSONArray orders = served("orders");
        int before = orders.length();
        buy(popup, () -> orders.length() == before + 1);
        return orders.getJSONObject(before);
    }

    /** Opens Maya's free slots for that service and taps the last one, two days on. */
    private static void tapLastSlot(BizActivity biz, String meetId, String meetName) throws InterruptedException {
        // Opens the Class_Set_Meeting screen of module 16 for service meetId with employee 201 and
        // an empty picture.
        AppointmentFragment slots = open(biz, "16", "Class_Set_Meeting", AppointmentFragment.class,
                "emp_id", "201", "meet_id", meetId, "emp_name", "Maya", "emp_pic", "", "meet_name", meetName);
        RecyclerView list = (RecyclerView) slots.getView().findViewById(R.id.listBtnList);
        // Slots load in the background, so at least one must reach the adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A holder is made and bound by hand, so no layout pass is needed. It takes the first
        // row's view type but binds the last position, so those two rows must share a type.
        RecyclerView.ViewHolder slot = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(slot, list.getAdapter().getItemCount() - 1);
        // Clicking the bound item view picks the last slot.
        slot.itemView.performClick();
    }

    /** A GSM SMS-DELIVER pdu from an international number, text in the 7-bit alphabet. */
    private static byte[] pdu(String sender, String text) {
        // Bytes are written in order: two header bytes, the sender's digit count and address type,
        // the digits, two zero bytes, seven zero bytes, the text length and the packed text.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        // The address length counts digits, not bytes, so 11 digits are written as 11.
        out.write(sender.length());
        out.write(0x91);
        // An odd digit count gets an F so the digits pair up, as 123 becomes 123F.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        // Each pair is written as one byte with its two digits swapped, so "12" becomes 0x21 and
        // "3F" becomes 0xF3.
        for (int i = 0; i < digits.length(); i += 2) out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        out.write(0x00);
        out.write(0x00);
        for (int i = 0; i < 7; i++) out.write(0x00);
        // The length counts characters, each packed into 7 bits, not bytes.
        out.write(text.length());
        // acc holds bits not yet written, and bits counts them.
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            // The character's low 7 bits go above the bits still waiting.
            acc |= (c & 0x7F) << bits;
            // Whole bytes are written from the bottom as soon as 8 bits are ready. For "AB", A
            // (0x41) gives 7 bits and nothing is written. B adds 0x42 shifted left by 7 for 0x2141
            // and 14 bits, so 0x41 is written and 0x21 is kept with 6 bits.
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) out.write(acc & 0xFF);
        }
        // The last partial byte is flushed. For "AB" this writes 0x21, so two characters take two
        // bytes.
        if (bits > 0) out.write(acc & 0xFF);
        return out.toByteArray();
    }

    @Test
    public void aNewCustomerSignsUpWithTheBusinesssFieldsAndThePhoneCodeFromTheSms() throws Exception {
        // The business is opened without signing in, so the form starts for a new guest.
        BizActivity biz = openBusiness();
        // Module 24's Registration screen.
        CustomerFormFragment form = open(biz, "24", "Registration", CustomerFormFragment.class);
        LinearLayout fields = (LinearLayout) form.getView().findViewById(R.id.listBtnFields);
        // One form row per field the server defines.
        assertEquals(served("customer_fields").length(), fields.getChildCount());
        // The first row is labelled with its field's name.
        assertEquals("Full name", ((TextView) fields.getChildAt(0).findViewById(R.id.textLabel)).getText().toString());

        // an empty required field stops the save with its message
        form.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("Please fill in Full name", ShadowToast.getTextOfLatestToast());

        // a new guest's phone reads as not yet verified
        assertEquals("Phone not verified", ((TextView) fields.getChildAt(2).findViewById(R.id.validText)).getText().toString());
        // The third row is the phone field, and its verify button opens the credentials dialog.
        fields.getChildAt(2).findViewById(R.id.verifyPhoneButton).performClick();
        // Signs up with a name and phone but does not type the code, so the dialog keeps waiting.
        giveCredentials("Avi Ben", "0509998877", false);
        // the code comes by SMS
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The SMS text carries the first code the server issued, the one from this sign-up.
        sms.putExtra("pdus", new Object[]{pdu("15555550100", "Your code " + served("phone_codes").getJSONObject(0).getString("code"))});
        // The format extra tells the platform how to parse the raw pdus.
        sms.putExtra("format", "3gpp");
        // The receiver is called directly rather than through a broadcast.
        new SmsReceiver().onReceive(RuntimeEnvironment.getApplication(), sms);
        // The code read from the SMS completes the sign-in.
        waitFor(AppState.Session::isRegistered);
        // The newest customer record is the one just created.
        JSONObject customer = served("customers").getJSONObject(served("customers").length() - 1);
        assertEquals("0509998877", customer.getString("cust_phone1"));
        // The record carries the device id set in setUp.
        assertEquals("a1b2c3d4e5f6", customer.getString("device_id"));

        // the form shows the verified phone; the rest is filled and saved on the server
        waitFor(() -> fields.getChildCount() == 3 && "0509998877".equals(((EditText) fields.getChildAt(2).findViewById(R.id.textBox)).getText().toString()));
        ((EditText) fields.getChildAt(0).findViewById(R.id.textBox)).setText("Avi Ben");
        ((EditText) fields.getChildAt(1).findViewById(R.id.textBox)).setText("avi@demo.local");
        // Saving with the other fields filled sends the customer's details to the server.
        form.getView().findViewById(R.id.btn_ok).performClick();
        // Polls the customer object taken above until it holds the saved email.
        waitFor(() -> "avi@demo.local".equals(customer.optString("cust_email")));
        assertEquals("Avi Ben", customer.getString("cust_first_name"));
    }

    @Test
    public void aNewCustomerJoinsTheClubFromTheBusinesssActionsAndIsSignedUpOnTheServer() throws Exception {
        // a business whose form leaves the phone to the customer
        served("customer_fields").getJSONObject(2).put("cf_required", "0");
        // The phone field was made optional on the served data just before this, so the form this
        // business loads can be sent without a phone.
        BizActivity biz = openBusiness();
        // BizSessionTest.tapAction taps the business action with that label.
        BizSessionTest.tapAction(biz, "Join our club");
        // The action starts ActionPopUp, which is built from the started intent.
        ActionPopUp popUp = Robolectric.buildActivity(ActionPopUp.class, shadowOf(biz).getNextStartedActivity()).setup().get();
        // The pop-up hosts the customer form in its own mainLayout, so shown works on it too.
        waitFor(() -> shown(popUp) instanceof CustomerFormFragment && shown(popUp).getView() != null);
        View form = shown(popUp).getView();
        LinearLayout fields = (LinearLayout) form.findViewById(R.id.listBtnFields);
        ((EditText) fields.getChildAt(0).findViewById(R.id.textBox)).setText("Avi Ben");
        ((EditText) fields.getChildAt(1).findViewById(R.id.textBox)).setText("avi@demo.local");
        JSONArray customers = served("customers");
        // The new customer will be the entry at the old count.
        int before = customers.length();
        form.findViewById(R.id.btn_ok).performClick();
        // Both the new server record and the pop-up's result code 123 are waited for.
        waitFor(() -> customers.length() == before + 1 && shadowOf(popUp).getResultCode() == 123);
        JSONObject joined = customers.getJSONObject(before);
        assertEquals("Avi Ben", joined.getString("cust_first_name"));
        assertEquals("avi@demo.local", joined.getString("cust_email"));
        // The joined record carries the device id.
        assertEquals("a1b2c3d4e5f6", joined.getString("device_id"));
    }

    /** The text of the share sheet that the business opens next. */
    private static String sharedText(BizActivity biz) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Keeps the first started intent, since getNextStartedActivity removes it.
        waitFor(() -> next[0] != null || (next[0] = shadowOf(biz).getNextStartedActivity()) != null);
        // Sharing goes through the chooser, and the text is in the wrapped intent's EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, next[0].getAction());
        return ((Intent) next[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aCustomerSharesTheAppRatesItAndInvitesAFriendFromTheBusinesssActions() throws Exception {
        BizActivity biz = openBusinessSignedIn();
        BizSessionTest.tapAction(biz, "Share our app");
        String shared = sharedText(biz);
        // The share text opens with the business's share message.
        assertTrue(shared.startsWith("Coffee, cakes and deals at Demo Cafe"));
        // It contains the server's share path for business 3901.
        assertTrue(shared.contains(DemoServer.url() + "/s/3901"));

        BizSessionTest.tapAction(biz, "Rate us");
        // The rating dialog is the latest alert dialog.
        AlertDialog rating = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.RatingBar) rating.findViewById(R.id.rateRating)).setRating(4);
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Rates are kept under the first business in the market data.
        JSONArray rates = DemoServer.data().getJSONObject("market").getJSONArray("businesses").getJSONObject(0).getJSONArray("rates");
        // Waits for three rates, the new one being third, and for the dialog to close.
        waitFor(() -> rates.length() == 3 && !rating.isShowing());
        // The new rate holds the score of 4 given on the bar.
        assertEquals("4", rates.getJSONObject(2).getString("rate_score"));

        BizSessionTest.tapAction(biz, "Invite a friend");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the invite opens a share that contains the invite path for the business and
        // this device's id.
        assertTrue(sharedText(biz).contains(DemoServer.url() + "/i/3901/a1b2c3d4e5f6"));
    }

    /** Taps the details' Set meeting, a word on its button's colour; the app's answer shows as its toast, the spinner and the slots go. */
    private static void setMeeting(BizActivity biz, String toast) throws InterruptedException {
        // the pop-up is laid out
        waitFor(() -> biz.findViewById(R.id.btn_setmeet) != null && !biz.findViewById(R.id.btn_setmeet).isLayoutRequested());
        // The details page shows its Time label.
        assertEquals("Time:", ((TextView) biz.findViewById(R.id.txtTimeDetailsLabel)).getText().toString());
        TextView setMeeting = (TextView) biz.findViewById(R.id.btn_setmeet);
        assertEquals("Set meeting", setMeeting.getText().toString());
        assertInWindow(setMeeting);
        // The text colour must differ from the button's plain colour background. The cast requires
        // that background to be a ColorDrawable.
        assertNotEquals(((ColorDrawable) setMeeting.getBackground()).getColor(), setMeeting.getCurrentTextColor());
        // A real tap at the drawn centre, so a view covering the button would take the touch
        // instead.
        BizAppTest.tapOnScreen(setMeeting);
        // Done when the answer's toast shows and the slots screen is gone.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && !(shown(biz) instanceof AppointmentFragment));
        // The latest dialog, the spinner, has closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSignedUpCustomerBooksAFreeSlotAndSeesTheMeetingInTheirCalendar() throws Exception {
        // Bookings need a signed-in customer.
        BizActivity biz = openBusinessSignedIn();
        // Entries added or removed in this array change the server's answers.
        JSONArray meetings = served("meetings");
        // another customer takes Maya's days while the slots are up: the booking is refused with its text
        tapLastSlot(biz, "602", "Cake order talk");
        // A copy of the first meeting spanning timestamp 0 to Long.MAX_VALUE overlaps every slot,
        // so the server's booking check finds a clash.
        meetings.put(new JSONObject(meetings.getJSONObject(0).toString()).put("meet_start_timestamp", "0").put("meet_end_timestamp", String.valueOf(Long.MAX_VALUE)));
        setMeeting(biz, "Fully booked");
        // Removes that copy, at index 1, so the slot is free again.
        meetings.remove(1);
        // The slots are opened again now that the clash is gone.
        tapLastSlot(biz, "602", "Cake order talk");
        setMeeting(biz, "Saved");
        // The original meeting plus the new booking.
        assertEquals(2, meetings.length());
        // The booking belongs to the signed-in customer, 1001.
        assertEquals("1001", meetings.getJSONObject(1).getString("cust_id"));
        // It is for service 602.
        assertEquals("602", meetings.getJSONObject(1).getString("meet_type_id"));

        // Module 16's calendar view lists the customer's meetings, and one is expected.
        EventsFragment calendar = open(biz, "16", "My_Calendar", EventsFragment.class);
        RecyclerView events = (RecyclerView) calendar.getView().findViewById(R.id.listBtnList);
        waitFor(() -> events.getAdapter() != null && events.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aSignedUpCustomerBookingAPricedServiceGoesOnToThePurchasePopUp() throws Exception {
        BizActivity biz = openBusinessSignedIn();
        // Service 601 has a price, so picking a slot starts a purchase.
        tapLastSlot(biz, "601", "Coffee tasting");
        // The slot's click starts ActionPopUp directly.
        Intent purchase = shadowOf(biz).getNextStartedActivity();
        assertEquals(ActionPopUp.class.getName(), purchase.getComponent().getClassName());
        // the pop-up lists the slot at the service's price
        ActionPopUp popUp = Robolectric.buildActivity(ActionPopUp.class, purchase).setup().get();
        LinearLayout lines = popUp.findViewById(R.id.productsLayout);
        waitFor(() -> lines.getChildCount() == 1);
        // The line shows the price with two decimals, followed by its currency.
        assertTrue(((TextView) lines.getChildAt(0).findViewById(R.id.totalUnitPrice)).getText().toString().startsWith("12.00 "));
    }

    @Test
    public void theChatShowsTheStoredMessageOfTheDevicesCustomer() throws Exception {
        BizActivity biz = openBusiness();
        // Opened without signing in, yet the chat shows the stored message of the device's
        // customer.
        ChatFragment chat = open(biz, "20", "Chat", ChatFragment.class);
        ListView list = (ListView) chat.getView().findViewById(R.id.listBtnList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The row's text equals the first served chat message.
        assertEquals(served("chat").getJSONObject(0).getString("ch_message"),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtMess)).getText().toString());
    }

    /** The push list, once the personal zone has brought the business's pushes. */
    private static RecyclerView pushList(BizActivity biz) throws InterruptedException {
        // Loading the personal zone brings the business's pushes onto the device.
        open(biz, "31", "PersonalZone", PersonalZoneFragment.class);
        // Waits until the device's push list for business 3901 holds any push, passing 10
        // unchanged.
        waitFor(() -> !PushNotifications.loadPushList("3901", 10).isEmpty());
        // Then the Push screen, module 29, reads them.
        return (RecyclerView) open(biz, "29", "Push", PushListFragment.class).getView().findViewById(R.id.listBtnList);
    }

    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void theBusinesssPushesComeWithThePersonalZoneAndFillThePushList() throws Exception {
        RecyclerView list = pushList(openBusiness());
        // One row per served push.
        assertEquals(served("pushes").length(), list.getAdapter().getItemCount());
    }

    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void thePushAboutTheCoffeeCardOpensTheCardWithItsTitle() throws Exception {
        BizActivity biz = openBusiness();
        RecyclerView list = pushList(biz);
        // the newest first: the card's push is the oldest, at the end of the list
        int last = list.getAdapter().getItemCount() - 1;
        // Scrolls so the last row gets a holder, since rows off screen have none.
        list.scrollToPosition(last);
        // The holder exists once the scroll's layout has run.
        waitFor(() -> list.findViewHolderForAdapterPosition(last) != null);
        View push = list.findViewHolderForAdapterPosition(last).itemView;
        TextView message = (TextView) push.findViewById(R.id.txtMess), sent = (TextView) push.findViewById(R.id.txtTime);
        // The oldest push is the one about the card.
        assertEquals("See the stamps on your Coffee card", message.getText().toString());
        // the row's time is when the push was sent
        assertEquals("09/12/2026 09:00", sent.getText().toString());
        // The time view is drawn with a size.
        assertOnScreen(sent);
        // Tapping the message opens the card the push is about.
        BizAppTest.tapOnScreen(message);
        // Also waits for the card's header text, which arrives after the card loads.
        waitFor(() -> shown(biz) instanceof LoyaltyCardFragment && shown(biz).getView() != null
                && ((TextView) shown(biz).getView().findViewById(R.id.cardHeader)).length() > 0);
        TextView title = (TextView) shown(biz).getView().findViewById(R.id.cardHeader);
        assertEquals("Coffee card", title.getText().toString());
        assertOnScreen(title);
        // the card draws its 9 stamps with the customer's 3 collected, then the free one
        JSONObject card = served("loyalty").getJSONObject(0), mine = served("customer_cards").getJSONObject(0);
        // The numbers come from the served card and the customer's card: stamps collected and the
        // card's stamp count.
        assertStamps(shown(biz).getView(), mine.getInt("stamps"), card.getInt("stamp_number"));
    }

    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void theCardsPushLeftBeforeTheCardArrivesOrAboutARemovedCardLeavesTheAppRunning() throws Exception {
        BizActivity biz = openBusiness();
        RecyclerView list = pushList(biz);
        // The push list fragment instance, compared by identity later.
        Fragment pushes = shown(biz);
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        waitFor(() -> list.findViewHolderForAdapterPosition(last) != null);
        // the user goes back before the card arrives (the stand-in waits on its lock meanwhile): the push list stays
        synchronized (DemoServer.class) {
            // The tap sends the card request while the lock is held, so the card cannot arrive
            // before back is pressed.
            BizAppTest.tapOnScreen(list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.txtMess));
            // Back is pressed before the card's data arrives.
            biz.navigateBack(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the lock is released, the card request reaches the server.
        waitFor(() -> DemoServer.lastRequest("get_loyalty.php") != null);
        // Half a second of real time plus an idle lets the late answer arrive and be handled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The late answer must not change the screen; the same push list instance still shows.
        assertTrue(shown(biz) == pushes);
        // a push about a card that the business has since removed opens no card
        served("loyalty").remove(0);
        // The card the push names was just removed from the served data. The list is found again
        // from the push list's current view.
        RecyclerView again = (RecyclerView) pushes.getView().findViewById(R.id.listBtnList);
        again.scrollToPosition(last);
        waitFor(() -> again.findViewHolderForAdapterPosition(last) != null);
        // The last recorded request, kept so the wait below can tell a new one by identity.
        Object sent = DemoServer.lastRequest("get_loyalty.php");
        BizAppTest.tapOnScreen(again.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.txtMess));
        // Waits until a newer card request is recorded.
        waitFor(() -> DemoServer.lastRequest("get_loyalty.php") != sent);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen shown has an empty card header, so no card opened and the app kept running.
        assertEquals("", ((TextView) shown(biz).getView().findViewById(R.id.cardHeader)).getText().toString());
    }

    @Test
    public void aCustomFormShowsTheBusinesssFieldsAndIsSent() throws Exception {
        BizActivity biz = openBusiness();
        // Opens the form with row_id 115 in module 25.
        CustomFormFragment form = open(biz, "25", "CustomForms", CustomFormFragment.class, "row_id", "115");
        // Fields are built after the form loads. field_6 is the last one used here, so its
        // presence means the others are there too.
        waitFor(() -> form.getView().findViewWithTag("field_6") != null);
        ((EditText) form.getView().findViewWithTag("field_1")).setText("Dana Levi");
        ((EditText) form.getView().findViewWithTag("field_2")).setText("dana@demo.local");
        ((EditText) form.getView().findViewWithTag("field_5")).setText("A table for eight");
        // a tap on the date's box opens the picker, whose Done takes today's date into the box
        TextView date = (TextView) form.getView().findViewWithTag("field_4");
        // Tapping the date box opens the date picker fragment.
        BizAppTest.tapOnScreen(date);
        // The picker is found by its fragment tag.
        DatePickerDialog picker = (DatePickerDialog) biz.getSupportFragmentManager().findFragmentByTag("datepicker");
        // Done in the picker writes today's date into the box.
        BizAppTest.tapOnScreen(picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done));
        assertTrue(date.length() > 0);
        CheckBox news = (CheckBox) form.getView().findViewWithTag("field_6");
        assertEquals("Send me the cafe's news", news.getText().toString());
        // Ticks the news box with a real tap.
        BizAppTest.tapOnScreen(news);
        // Save in the main layout's bar sends the form.
        BizAppTest.tapOnScreen(biz.findViewById(R.id.btnSaveMainLayout));
        JSONArray sent = served("form_data");
        // The server holds one submission and the form screen has closed.
        waitFor(() -> sent.length() == 1 && !(shown(biz) instanceof CustomFormFragment));
        // Values are keyed by field number, the number after field_ in each tag.
        JSONObject values = sent.getJSONObject(0).getJSONObject("values");
        assertEquals("Dana Levi", values.getString("1"));
        // The date is sent in the ISO form that LocalDate.toString gives, yyyy-MM-dd.
        assertEquals(java.time.LocalDate.now().toString(), values.getString("4"));
        assertEquals("A table for eight", values.getString("5"));
        // A ticked box is sent as 1.
        assertEquals("1", values.getString("6"));
    }

    @Test
    public void aSignedUpCustomerChoosingAPricedClassDateGoesOnToPaymentWhichStaysUnpaid() throws Exception {
        BizActivity biz = openBusinessSignedIn();
        // The Classes module, 15.
        ClassListFragment classes = open(biz, "15", "Classes", ClassListFragment.class);
        ListView list = (ListView) classes.getView().findViewById(R.id.listClasses);
        waitFor(() -> list.getCount() > 0);
        shadowOf(list).performItemClick(0);
        // Waits for the class's dates, each of which has a choose button.
        waitFor(() -> shown(biz) instanceof ClassDetailFragment && shown(biz).getView() != null
                && ((ViewGroup) shown(biz).getView().findViewById(R.id.datesWrapper)).getChildCount() > 0);
        ((ViewGroup) shown(biz).getView().findViewById(R.id.datesWrapper)).getChildAt(0).findViewById(R.id.btn_choose).performClick();
        Intent[] payment = new Intent[1];
        // Takes started intents one by one and drops those that are not ActionPopUp. Once one is
        // found, no more are taken.
        waitFor(() -> {
            Intent next = payment[0] != null ? null : shadowOf(biz).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(ActionPopUp.class.getName())) payment[0] = next;
            return payment[0] != null;
        });
        // The pop-up opens on its purchase page.
        assertEquals("purchase", payment[0].getStringExtra("Layout"));
        // nothing is paid, so no seat is taken
        assertEquals(1, served("classes").getJSONObject(0).getJSONArray("dates").getJSONObject(0).getInt("taken_slots"));
    }

    @Test
    public void theLoyaltyCardShowsTheCustomersMemberCodeAndItsQr() throws Exception {
        BizActivity biz = openBusiness();
        // The LoyaltyCards module, 13, where the customer has one card.
        LoyaltyCardListFragment cards = open(biz, "13", "LoyaltyCards", LoyaltyCardListFragment.class);
        RecyclerView list = (RecyclerView) cards.getView().findViewById(R.id.cardList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // A holder is made and bound by hand, so its click works without a layout pass.
        RecyclerView.ViewHolder card = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(card, 0);
        card.itemView.performClick();
        waitFor(() -> shown(biz) instanceof LoyaltyCardFragment && shown(biz).getView() != null);
        View info = shown(biz).getView();
        // The page shows the customer's card code from the served customer card.
        assertEquals(served("customer_cards").getJSONObject(0).getString("customer_card_code"),
                ((TextView) info.findViewById(R.id.loyaltyCodeNumber)).getText().toString());
        // The QR image is visible.
        assertEquals(View.VISIBLE, info.findViewById(R.id.qrCode).getVisibility());
        // The QR image has a drawable set.
        assertNotNull(((android.widget.ImageView) info.findViewById(R.id.qrCode)).getDrawable());
        // back on the list, the card is drawn once
        biz.navigateBack(true);
        // Back returns to the same list fragment instance.
        waitFor(() -> shown(biz) == cards && cards.getView() != null);
        RecyclerView again = (RecyclerView) cards.getView().findViewById(R.id.cardList);
        // The list is laid out again after back.
        waitFor(() -> again.findViewHolderForAdapterPosition(0) != null);
        // One child view means the card was not added a second time.
        assertEquals(1, again.getChildCount());
    }

    @Test
    public void aSignedUpCustomerClaimsAPointsShopItem() throws Exception {
        BizActivity biz = openBusinessSignedIn();
        // The PointsShop module, 22, with two items.
        PointsShopFragment shop = open(biz, "22", "PointsShop", PointsShopFragment.class);
        RecyclerView list = (RecyclerView) shop.getView().findViewById(R.id.gridview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        RecyclerView.ViewHolder item = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(item, 0);
        // The first item's cost text starts with 50.
        assertTrue(((TextView) item.itemView.findViewById(R.id.costText)).getText().toString().startsWith("50 "));
        item.itemView.performClick();
        // Clicking the item asks for confirmation in an alert.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject customer = served("customers").getJSONObject(0);
        // The balance of 120 shown in the points tests, less the item's 50, leaves 70 on the
        // server's customer.
        waitFor(() -> customer.optInt("points") == 70);
        // The claim adds a second history entry, for item 301.
        assertEquals("301", served("points_history").getJSONObject(1).getString("item_id"));
    }

    @Test
    public void aProductsRowInTheProductsModuleOpensTheProduct() throws Exception {
        BizActivity biz = openBusiness();
        // The Products module, 9, shows product rows in a grid.
        ShopCategoriesFragment products = open(biz, "9", "Products", ShopCategoriesFragment.class);
        RecyclerView grid = (RecyclerView) products.getView().findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(0) != null);
        // A real tap on the first row.
        BizAppTest.tapOnScreen(grid.findViewHolderForAdapterPosition(0).itemView);
        // the product's page under its name
        String name = served("products").getJSONObject(0).getString("name");
        // The product page is a BizInfoFragment headed with the first product's name, and the
        // header fills after the fragment appears.
        waitFor(() -> shown(biz) instanceof BizInfoFragment && shown(biz).getView() != null
                && ((TextView) shown(biz).getView().findViewById(R.id.infoHeader)).getText().toString().equals(name));
        assertOnScreen(shown(biz).getView().findViewById(R.id.infoHeader));
    }

    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void theShopsProductGoesThroughTheCartToAnOrderShownInThePersonalZone() throws Exception {
        BizActivity biz = openBusinessSignedIn();
        ShopCategoriesFragment products = open(biz, "9", "Products", ShopCategoriesFragment.class);
        RecyclerView grid = (RecyclerView) products.getView().findViewById(R.id.gridview);
        // Every served product is expected in both grids.
        int count = served("products").length();
        // Waits until module 9's grid holds them all.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == count);

        // The MobileShop module, 23, lists the same products.
        MobileShopFragment shop = open(biz, "23", "MobileShop", MobileShopFragment.class);
        RecyclerView shopGrid = (RecyclerView) shop.getView().findViewById(R.id.productGrid);
        waitFor(() -> shopGrid.getAdapter() != null && shopGrid.getAdapter().getItemCount() == count);
        // Made and bound by hand, and its click adds the first product to the cart.
        RecyclerView.ViewHolder product = shopGrid.getAdapter().createViewHolder(shopGrid, shopGrid.getAdapter().getItemViewType(0));
        shopGrid.getAdapter().bindViewHolder(product, 0);
        product.itemView.performClick();
        // The cart badge now reads one item.
        ActionPopUp popup = openCart(biz);
        // the cart line and the total are on the page, then Checkout opens the form under them
        assertOnScreen(line(popup, R.id.txtProductName), popup.findViewById(R.id.totalValue));
        // Checkout shows the buyer's form.
        popup.findViewById(R.id.checkoutBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertOnScreen(popup.findViewById(R.id.nameEdit), popup.findViewById(R.id.emailEdit), popup.findViewById(R.id.phoneEdit),
                popup.findViewById(R.id.termsCheckBox), popup.findViewById(R.id.btn_ok_buy));
        // The buy button reads BUY.
        assertEquals("BUY", ((TextView) popup.findViewById(R.id.btn_ok_buy)).getText().toString());
        // a shipping name with an apostrophe
        ((EditText) popup.findViewById(R.id.nameShippingEdit)).setText("Sean O'Brien");
        // The shipping name typed just above contains an apostrophe, and the device's customer row
        // checked below must hold it unchanged.
        JSONObject placed = buyOrder(popup);
        // The order's first item carries the first product's name.
        assertEquals(served("products").getJSONObject(0).getString("name"), placed.getJSONArray("items").getJSONObject(0).getString("tri_name"));
        // the customer's shipping details on the device keep it as typed
        assertEquals("Sean O'Brien", new devTools.DatabaseHelper(popup).querySingleValue("select cust_ship_name from tbl_Customers where cust_biz_id=3901"));

        // The personal zone shows the order once it is in the session.
        PersonalZoneFragment zone = open(biz, "31", "PersonalZone", PersonalZoneFragment.class);
        // Waits for one order in the session and its card built in the orders tab.
        waitFor(() -> AppState.Session.getOrders("").size() == 1 && zone.getView().findViewById(R.id.tabOrdersContent) != null
                && zone.getView().findViewById(R.id.tabOrdersContent).findViewById(R.id.card_view) != null);
        ((android.widget.TabHost) zone.getView().findViewById(R.id.tabHost)).getTabWidget().findViewWithTag("orders").performClick();
        // Runs the tab switch.
        shadowOf(Looper.getMainLooper()).idle();
        // the order's card: each label with its value on one row
        View card = zone.getView().findViewById(R.id.tabOrdersContent).findViewById(R.id.card_view);
        // under the tab's Show all, the user scrolls to it
        card.requestRectangleOnScreen(new Rect(0, 0, card.getWidth(), card.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        // Order id, status, then amount with currency, each label left of its value on one row.
        assertRow(card, R.id.txtIDLabel, R.id.txtID, placed.getString("recordID"));
        assertRow(card, R.id.txtStatusLabel, R.id.txtStatus, placed.getString("status_name"));
        assertRow(card, R.id.txtTotalLabel, R.id.txtTotal, placed.getString("cto_amount") + " " + placed.getString("cto_currency"));
        // The card opens the order's detail screen.
        card.performClick();
        waitFor(() -> shown(biz) instanceof OrderDetailFragment && shown(biz).getView() != null);
        // The order_data argument is a ShopConfig whose getStoreName returns the order's recordID.
        assertEquals(placed.getString("recordID"), ((com.app.model.ShopConfig) shown(biz).getArguments().getSerializable("order_data")).getStoreName());
        // The detail shows the same amount and currency.
        assertEquals(placed.getString("cto_amount") + " " + placed.getString("cto_currency"), ((TextView) shown(biz).getView().findViewById(R.id.txtAmount)).getText().toString());
        assertEquals("VAT:", ((TextView) shown(biz).getView().findViewById(R.id.txtVatLabel)).getText().toString());
    }

    @Test
    public void theThankYouPageListsTheVatDiscountAndTotalOnceEach() throws Exception {
        BizActivity biz = openBusinessSignedIn();
        // Opens the mobile shop.
        RecyclerView shopGrid = (RecyclerView) open(biz, "23", "MobileShop", MobileShopFragment.class).getView().findViewById(R.id.productGrid);
        waitFor(() -> shopGrid.findViewHolderForAdapterPosition(0) != null);
        // A real tap adds the first product to the cart.
        BizAppTest.tapOnScreen(shopGrid.findViewHolderForAdapterPosition(0).itemView);
        ActionPopUp popup = openCart(biz);
        // a second one of the line: the total then shown is the amount sent for payment
        BizAppTest.tapOnScreen(line(popup, R.id.plusLayout));
        // Checkout opens the payment page.
        BizAppTest.tapOnScreen(popup.findViewById(R.id.checkoutBtn));
        // the payment page shows its own total above Buy
        assertOnScreen(popup.findViewById(R.id.totalLabel2), popup.findViewById(R.id.totalValue2));
        // The shown total, amount then currency.
        String total = ((TextView) popup.findViewById(R.id.totalValue2)).getText().toString();
        buyOrder(popup);
        // The parameters of the last order request the server received.
        java.util.Map<String, String> sent = DemoServer.lastRequest("set_customer_order.php");
        // The amount and currency sent, joined by a space, must equal the shown total.
        assertEquals(total, sent.get("amount") + " " + sent.get("currency"));
        // The thank-you page shows once the order is placed.
        waitFor(() -> popup.findViewById(R.id.okLayout).isShown());
        // the thank-you page draws each total's label once
        for (String label : new String[]{"VAT:", "Discount", "Total:"}) {
            // findViewsWithText matches case-insensitively on part of the text. The list is
            // therefore cut to views that are shown, have height, and whose text is exactly the
            // label.
            ArrayList<View> drawn = new ArrayList<>();
            popup.getWindow().getDecorView().findViewsWithText(drawn, label, View.FIND_VIEWS_WITH_TEXT);
            drawn.removeIf(view -> !view.isShown() || view.getHeight() == 0 || !label.equals(((TextView) view).getText().toString()));
            // The label itself is the failure message.
            assertEquals(label, 1, drawn.size());
        }
    }

    @Test
    public void theCalendarsSearchWithoutAnEmployeeOrServiceAsksForOneAndWithAnEmployeeAloneListsHisFreeTimes() throws Exception {
        BizActivity biz = openBusiness();
        // The Calendar module, 17, with no employee or service chosen.
        AddAppointmentFragment calendar = open(biz, "17", "Calendar", AddAppointmentFragment.class);
        // Searching with nothing chosen is refused with a toast.
        calendar.getView().findViewById(R.id.searchButton).performClick();
        assertEquals("Please choose an employee or a service", ShadowToast.getTextOfLatestToast());
        // a finger on the second employee's name chooses him: he shows beside With
        ArrayList<View> tom = new ArrayList<>();
        waitFor(() -> {
            // Called on every poll, and each call adds its matches, so the list grows once the
            // employee's name is drawn.
            calendar.getView().findViewById(R.id.scheduleWithMainLayout).findViewsWithText(tom, "Tom", View.FIND_VIEWS_WITH_TEXT);
            return !tom.isEmpty();
        });
        // A real tap on the first view carrying that name.
        BizAppTest.tapOnScreen(tom.get(0));
        ViewGroup with = (ViewGroup) calendar.getView().findViewById(R.id.employeeLocation);
        // Up to 20 steps of 100 ms of looper time, until the chosen employee is placed beside
        // With.
        for (int i = 0; i < 20 && with.getChildCount() == 0; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Another second of looper time runs anything delayed by up to a second.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The chosen employee's name shows in employeeLocation.
        assertEquals("Tom", ((TextView) with.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
        assertOnScreen(with.getChildAt(0).findViewById(R.id.nameTextView), calendar.getView().findViewById(R.id.withText));

        // no service chosen: his free times over the service he gives
        BizAppTest.tapOnScreen(calendar.getView().findViewById(R.id.searchButton));
        // Searching with only the employee opens the slots screen.
        waitFor(() -> shown(biz) instanceof AppointmentFragment && shown(biz).getView() != null);
        RecyclerView times = (RecyclerView) shown(biz).getView().findViewById(R.id.listBtnList);
        waitFor(() -> times.getAdapter() != null && times.findViewHolderForAdapterPosition(0) != null);
        View first = times.findViewHolderForAdapterPosition(0).itemView;
        // The first slot names the service the employee gives.
        assertEquals("Cake order talk", ((TextView) first.findViewById(R.id.txtEventName)).getText().toString());
        assertOnScreen(first.findViewById(R.id.txtDateFrom), first.findViewById(R.id.btn_choose));
        // two of his times read different days or hours, each its day, month, weekday and hour on one whole line
        times.scrollToPosition(1);
        // Scrolls so row 1 also gets a holder.
        waitFor(() -> times.findViewHolderForAdapterPosition(1) != null);
        TextView firstTime = (TextView) first.findViewById(R.id.txtDateFrom);
        TextView secondTime = (TextView) times.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txtDateFrom);
        // The two rows must show different times.
        assertNotEquals(firstTime.getText().toString(), secondTime.getText().toString());
        for (TextView time : new TextView[]{firstTime, secondTime}) {
            // The pattern is a one or two digit day and a space, then three word characters, a
            // comma and a space. Three more word characters follow, then a space, then hours and
            // minutes of two digits each.
            assertTrue(time.getText().toString().matches("\\d{1,2} \\w{3}, \\w{3} \\d{2}:\\d{2}"));
            assertOnScreen(time);
            // One line whose drawn width fits within the view, so nothing is cut off.
            assertTrue(time.getLineCount() == 1 && time.getLayout().getLineWidth(0) <= time.getWidth());
        }
    }

    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void aDocumentIsAddedFromThePersonalZonesDocumentsAndShowsThere() throws Exception {
        // Documents need a signed-in customer.
        BizActivity biz = openBusinessSignedIn();
        PersonalZoneFragment zone = open(biz, "31", "PersonalZone", PersonalZoneFragment.class);
        // the tabs are filled once the server's answer is in
        ViewGroup documents = (ViewGroup) zone.getView().findViewById(R.id.tabDocumentsContent);
        // The documents tab has children once the server's answer is in.
        waitFor(() -> documents.getChildCount() > 0);
        ((android.widget.TabHost) zone.getView().findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(zone.documentsTabIndex).performClick();
        // The documents tab shows the floating add button.
        assertTrue(biz.findViewById(R.id.floatingButton).isShown());
        // The add button opens the upload screen.
        biz.findViewById(R.id.floatingButtonIcon).performClick();
        waitFor(() -> shown(biz) instanceof AddDocumentFragment && shown(biz).getView() != null);
        AddDocumentFragment upload = (AddDocumentFragment) shown(biz);
        // A small file written to the cache directory, starting with a PDF header, is what gets
        // uploaded.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "quote.pdf");
        java.nio.file.Files.write(file.toPath(), "%PDF-1.4 quote".getBytes());
        // the file the picker hands back
        upload.onActivityResult(61, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        ((EditText) upload.getView().findViewById(R.id.textBox)).setText("My quote");
        // Save in the main layout sends the document.
        biz.findViewById(R.id.btnSaveMainLayout).performClick();
        JSONArray kept = served("documents");
        // Waits for two documents on the server and for the screen to return to the same zone
        // fragment.
        waitFor(() -> kept.length() == 2 && shown(biz) == zone);
        // The new document, second on the server, has the typed title.
        assertEquals("My quote", kept.getJSONObject(1).getString("title"));
        // first in the zone's documents
        waitFor(() -> {
            // The tab's first child is read again on each poll, since the tab is rebuilt.
            View first = ((ViewGroup) zone.getView().findViewById(R.id.tabDocumentsContent)).getChildAt(0);
            return first != null && first.findViewById(R.id.txtTitle) != null && "My quote".equals(((TextView) first.findViewById(R.id.txtTitle)).getText().toString());
        });
    }

    @Test
    public void aSignedUpCustomerBuysAPricedCouponThroughTheCart() throws Exception {
        BizActivity biz = openBusinessSignedIn();
        // The Coupons module, 12.
        RecyclerView list = (RecyclerView) open(biz, "12", "Coupons", CouponListFragment.class).getView().findViewById(R.id.listCoupons);
        int coupons = served("coupons").length();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == coupons);
        // One holder is made with the last coupon's view type and rebound to each position in
        // turn.
        RecyclerView.ViewHolder coupon = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(coupons - 1));
        // each coupon's button shows its price, a free one the free label
        for (int i = 0; i < coupons; i++) {
            // Binding position i sets the holder's texts from coupon i.
            list.getAdapter().bindViewHolder(coupon, i);
            String price = served("coupons").getJSONObject(i).getString("price");
            // A price of "0" shows the free label string, and any other price shows the number
            // followed by USD.
            assertEquals(price.equals("0") ? biz.getString(R.string.menu_label_270) : price + " USD", ((TextView) coupon.itemView.findViewById(R.id.btn_ok)).getText().toString());
        }
        // After the loop the holder shows the last coupon, so this click opens that one.
        coupon.itemView.performClick();
        waitFor(() -> shown(biz) instanceof CouponFragment && shown(biz).getView() != null);
        // The floating button adds the priced coupon to the cart.
        biz.findViewById(R.id.floatingButtonIcon).performClick();
        // the cart shows beside the coupon's own header too
        ActionPopUp popup = openCart(biz);
        assertEquals("Cake box", ((TextView) line(popup, R.id.txtProductName)).getText().toString());
        // Checkout shows the form that buyOrder fills.
        popup.findViewById(R.id.checkoutBtn).performClick();
        JSONObject bought = buyOrder(popup).getJSONArray("items").getJSONObject(0);
        assertEquals("Cake box", bought.getString("tri_name"));
        // The order item carries the coupon's name and a price of 15.
        assertEquals("15", bought.getString("tri_price"));
    }

    @Test
    public void aFreeCouponWithoutItsOwnCodeShowsTheCodeItsClaimMadeWhenOpenedAgain() throws Exception {
        BizActivity biz = openBusinessSignedIn();
        RecyclerView list = (RecyclerView) open(biz, "12", "Coupons", CouponListFragment.class).getView().findViewById(R.id.listCoupons);
        // Waits for the first coupon's holder in the laid-out list.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // the first coupon is free and has no code of its own
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> shown(biz) instanceof CouponFragment && shown(biz).getView() != null);
        // The floating button claims the coupon.
        biz.findViewById(R.id.floatingButtonIcon).performClick();
        // The claim's success toast is the menu_label_228 string.
        waitFor(() -> biz.getString(R.string.menu_label_228).equals(ShadowToast.getTextOfLatestToast()));
        // opened again from the list, it shows the code made for it and offers no second claim
        biz.navigateBack(true);
        // After back, the coupon list is opened again as a fresh screen.
        RecyclerView again = (RecyclerView) open(biz, "12", "Coupons", CouponListFragment.class).getView().findViewById(R.id.listCoupons);
        waitFor(() -> again.findViewHolderForAdapterPosition(0) != null);
        again.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> shown(biz) instanceof CouponFragment && shown(biz).getView() != null);
        TextView code = (TextView) biz.findViewById(R.id.cuponCodeNumber);
        // The code made for the claim is 5001 followed by eight digits, polled until it loads.
        waitFor(() -> code.getText().toString().matches("5001\\d{8}"));
        assertTrue(code.isShown());
        // The floating button is hidden, so no second claim is offered.
        assertFalse(biz.findViewById(R.id.floatingButton).isShown());
    }

    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void aSignedUpCustomerPaysTheirPaymentRequestFromThePersonalZone() throws Exception {
        BizActivity biz = openBusinessSignedIn();
        // The personal zone for the signed-in customer.
        PersonalZoneFragment zone = open(biz, "31", "PersonalZone", PersonalZoneFragment.class);
        // Waits for the requests tab's first card.
        waitFor(() -> zone.getView().findViewById(R.id.tabRequestsContent).findViewById(R.id.card_view) != null);
        ((android.widget.TabHost) zone.getView().findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(zone.requestsTabIndex).performClick();
        // Runs the tab switch so the card is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // the request's card: each label with its value on one row
        View card = zone.getView().findViewById(R.id.tabRequestsContent).findViewById(R.id.card_view);
        assertRow(card, R.id.txtDateLabel, R.id.txtDate, "08/12/2026 10:00");
        assertRow(card, R.id.txtIDLabel, R.id.txtID, "20/12/2026");
        // The total shows two decimals and the currency.
        assertRow(card, R.id.txtTotalLabel, R.id.txtTotal, "24.00 USD");
        // An unpaid request reads Not paid.
        assertRow(card, R.id.txtStatusLabel, R.id.txtStatus, "Not paid");
        // The card opens the order detail.
        card.performClick();
        waitFor(() -> shown(biz) instanceof OrderDetailFragment && shown(biz).getView() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // the order page too, and its pay button under it with its word
        View page = shown(biz).getView();
        // The detail page shows the request's id and status on their rows too.
        assertRow(page, R.id.txtIDLabel, R.id.txtID, "DC-R9601");
        assertRow(page, R.id.txtStatusLabel, R.id.txtStatus, "Not paid");
        TextView pay = (TextView) biz.findViewById(R.id.purchaseBtn);
        assertEquals("Pay", pay.getText().toString());
        assertInWindow(pay);
        // Pay starts the purchase pop-up.
        pay.performClick();
        ActionPopUp popup = purchasePopUp(shadowOf(biz).getNextStartedActivity());
        // the request's line: its item and price
        assertOnScreen(line(popup, R.id.txtProductName), line(popup, R.id.totalTxtPrice));
        assertEquals("Chocolate cake", ((TextView) line(popup, R.id.txtProductName)).getText().toString());
        // The price starts with the request's amount in two decimals.
        assertTrue(((TextView) line(popup, R.id.totalTxtPrice)).getText().toString().startsWith("24.00"));
        // The served request, polled until its payment status field reads 1.
        JSONObject request = served("requests").getJSONObject(0);
        buy(popup, () -> request.optString("tr_paymentMethodStatus").equals("1"));
        // The thank-you layout shows after payment.
        assertTrue(popup.findViewById(R.id.okLayout).isShown());
    }

    @Test
    public void aSignedUpCustomerSeesTheirPointsAndLevelOverPager3sCards() throws Exception {
        BizActivity biz = openBusinessSignedIn();
        // Layout113 on module 37, opened as MembershipFragment2.
        View screen = open(biz, "37", "Layout113", MembershipFragment2.class).getView();
        TextView balance = (TextView) screen.findViewById(R.id.points_balance), total = (TextView) screen.findViewById(R.id.points_balance_total),
                level = (TextView) screen.findViewById(R.id.membership_name), next = (TextView) screen.findViewById(R.id.membership_points_left);
        // Waits for the balance text, filled after the customer data loads.
        waitFor(() -> balance.length() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Balance and total, joined by a space.
        assertEquals("120 (120 Total)", balance.getText() + " " + total.getText());
        assertEquals("Silver", level.getText().toString());
        // The points still needed for the next level, in words.
        assertEquals("80 points left to become Gold", next.getText().toString());
        assertOnScreen(balance, total, level, next);
    }

    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void aSignedUpCustomerSeesTheirPointsHistoryFromThePersonalZonesClub() throws Exception {
        BizActivity biz = openBusinessSignedIn();
        // The personal zone, whose club tab shows the balance.
        PersonalZoneFragment zone = open(biz, "31", "PersonalZone", PersonalZoneFragment.class);
        TextView balance = (TextView) zone.getView().findViewById(R.id.membershipBalancePoints);
        // Waits for a balance of 120.
        waitFor(() -> balance.getText().toString().equals("120"));
        ((android.widget.TabHost) zone.getView().findViewById(R.id.tabHost)).getTabWidget().findViewWithTag("membership").performClick();
        // Runs the switch to the membership tab.
        shadowOf(Looper.getMainLooper()).idle();
        // the Club tab shows the balance and the history's word
        TextView history = (TextView) zone.getView().findViewById(R.id.pointsHistory);
        assertEquals("Points history", history.getText().toString());
        assertOnScreen(balance, history);
        // Points history opens in the activity's popupData view.
        history.performClick();
        RecyclerView rows = (RecyclerView) biz.findViewById(R.id.popupData).findViewById(R.id.listBtnList);
        waitFor(() -> rows.getAdapter() != null);
        // One history entry.
        assertEquals(1, rows.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the laid-out list.
        View row = rows.getChildAt(0);
        assertEquals("Welcome gift", ((TextView) row.findViewById(R.id.itemText)).getText().toString());
        // The cost reads the points followed by the word points.
        assertEquals("120 points", ((TextView) row.findViewById(R.id.costText)).getText().toString());
        TextView header = (TextView) biz.findViewById(R.id.popupData).findViewById(R.id.header);
        // The popup header repeats the link's words.
        assertEquals("Points history", header.getText().toString());
        assertOnScreen(header, row.findViewById(R.id.itemText), row.findViewById(R.id.costText));
    }

    @Test
    public void aFingerOnHome111sProductCardOpensTheProduct() throws Exception {
        BizActivity biz = openBusiness();
        // Layout111 on module 35, a pager of cards built from the served structure elements.
        ViewPager cards = (ViewPager) open(biz, "35", "Layout111", MembershipFragment.class).getView().findViewById(R.id.pager);
        JSONArray elements = served("structure_elements");
        // The loop finds the index of the first structure element whose md_external_type is
        // product. getJSONObject throws when no such element exists.
        int product = 0;
        while (!elements.getJSONObject(product).optString("md_external_type").equals("product")) product++;
        // Copied into a variable that is never changed, since the lambda below cannot capture
        // product, which the loop changes.
        int card = product;
        // The pager must have a page at that index.
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > card);
        // false jumps there without a smooth scroll.
        cards.setCurrentItem(card, false);
        shadowOf(Looper.getMainLooper()).idle();
        // the product's card: its name, its price and the price it had, inside the page
        ViewGroup page = (ViewGroup) cards.findViewWithTag(card);
        // Pages are found by a tag equal to their index.
        TextView name = (TextView) page.findViewById(R.id.dealTitle), price = (TextView) page.findViewById(R.id.dealPrice),
                before = (TextView) page.findViewById(R.id.dealOldPrice);
        assertEquals("Coffee beans 250g", name.getText().toString());
        // Price and old price, joined by a space.
        assertEquals("USD9.90 USD12.00", price.getText() + " " + before.getText());
        // Each one is shown, has a size, and lies wholly inside the page.
        for (View shown : new View[]{name, price, before}) assertInPage(page, shown);
        // its heart wishes it under the products' category, whichever card the pager drew last
        JSONArray wishes = served("customers").getJSONObject(0).getJSONArray("wish_list");
        // A real tap on the page's heart.
        BizAppTest.tapOnScreen(page.findViewById(R.id.heartButton));
        waitFor(() -> wishes.length() == 1);
        // The wish is kept under module 9, the products module, not under the pager's module 35.
        assertEquals("9", wishes.getJSONObject(0).getString("wl_mod_id"));
        // A tap on the name opens the product's page.
        BizAppTest.tapOnScreen(name);
        waitFor(() -> shown(biz) instanceof BizInfoFragment && shown(biz).getView() != null);
        // The page's header reads the product's name.
        assertEquals("Coffee beans 250g", ((TextView) biz.findViewById(R.id.textAboutUsHeader)).getText().toString());
    }

    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void theCustomersClaimedCouponShowsInThePersonalZonesCouponsAndItsPageShowsItsCode() throws Exception {
        BizActivity biz = openBusiness();
        // The personal zone, read without signing in.
        PersonalZoneFragment zone = open(biz, "31", "PersonalZone", PersonalZoneFragment.class);
        ViewGroup coupons = (ViewGroup) zone.getView().findViewById(R.id.tabCuponContent);
        // Waits until the coupons tab holds a coupon header.
        waitFor(() -> coupons.findViewById(R.id.cuponHeader) != null);
        android.widget.TabHost tabs = (android.widget.TabHost) zone.getView().findViewById(R.id.tabHost);
        // A real tap on the tab tagged coupons selects it.
        BizAppTest.tapOnScreen(tabs.getTabWidget().findViewWithTag("coupons"));
        assertEquals("coupons", tabs.getCurrentTabTag());
        // the demo customer's claimed coupon
        TextView header = (TextView) coupons.findViewById(R.id.cuponHeader);
        // The customer's claimed coupon, by name.
        assertEquals("Free cookie", header.getText().toString());
        assertInWindow(header);
        // its price, 0, reads Free
        assertEquals("Free", ((TextView) coupons.findViewById(R.id.btn_ok)).getText().toString());
        // its corner reads its type's word (type 1), not the type's number
        TextView type = (TextView) coupons.findViewById(R.id.cuponType);
        // Type 1 shows the first entry, at index 0, of the coupon type words.
        assertEquals(biz.getResources().getStringArray(R.array.coupon_type_options)[0], type.getText().toString());
        assertInWindow(type);
        // a finger on it opens its page, which shows its code in words
        BizAppTest.tapOnScreen(coupons.findViewById(R.id.cuponHeader));
        // The tap on the header opens the coupon page.
        waitFor(() -> shown(biz) instanceof CouponFragment && shown(biz).getView() != null);
        // the free cookie's code, CK5003, under its label
        TextView label = (TextView) biz.findViewById(R.id.cuponCodeLabel), code = (TextView) biz.findViewById(R.id.cuponCodeNumber);
        // The code loads after the page, so it is polled for.
        waitFor(() -> code.getText().toString().equals("CK5003"));
        // Its label is the menu_label_123 string.
        assertEquals(biz.getString(R.string.menu_label_123), label.getText().toString());
        assertInWindow(label);
        assertInWindow(code);
    }

    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void aWishFromAHomeCardsHeartShowsInThePersonalZonesWishListAndIsRemovedThere() throws Exception {
        BizActivity biz = openBusiness();
        ViewPager cards = (ViewPager) open(biz, "35", "Layout111", MembershipFragment.class).getView().findViewById(R.id.pager);
        // Waits for the first page, tag 0, to be laid out with a height.
        waitFor(() -> cards.findViewWithTag(0) != null && cards.findViewWithTag(0).getHeight() > 0);
        // a finger on the heart of the first card, the service: the stand-in keeps the wish and the device its row
        JSONArray wishes = served("customers").getJSONObject(0).getJSONArray("wish_list");
        // A real tap on the first card's heart.
        BizAppTest.tapOnScreen(cards.findViewWithTag(0).findViewById(R.id.heartButton));
        // Done when the server's wish list has one entry and the device's list for 3901 has the
        // service first.
        waitFor(() -> wishes.length() == 1 && "Coffee tasting".equals(WishListManager.getWishList("3901").get(0).getTitle()));

        PersonalZoneFragment zone = open(biz, "31", "PersonalZone", PersonalZoneFragment.class);
        // The zone's wish list tab.
        ViewGroup wishList = (ViewGroup) zone.getView().findViewById(R.id.tabWishListContent);
        // The tab is filled once a title view exists.
        waitFor(() -> wishList.findViewById(R.id.txtTitle) != null);
        android.widget.TabHost tabs = (android.widget.TabHost) zone.getView().findViewById(R.id.tabHost);
        // A real tap selects the wishlist tab.
        BizAppTest.tapOnScreen(tabs.getTabWidget().findViewWithTag("wishlist"));
        TextView title = (TextView) wishList.findViewById(R.id.txtTitle);
        assertEquals("Coffee tasting", title.getText().toString());
        assertInWindow(title);
        // Delete takes it off the tab and off the stand-in's list
        TextView delete = (TextView) wishList.findViewById(R.id.btn_delete);
        // The row's button reads Delete.
        assertEquals("Delete", delete.getText().toString());
        BizAppTest.tapOnScreen(delete);
        // The row leaves the tab as soon as it is tapped.
        assertFalse(title.isShown());
        // The server's list empties after that.
        waitFor(() -> wishes.length() == 0);
    }

    @Test
    public void aSignedUpCustomerBooksAPaidClassFromItsCardAndPaysForIt() throws Exception {
        // Layout113 on module 37.
        bookLatteArtFromItsCard("37", "Layout113", MembershipFragment2.class);
    }

    @Test
    public void aSignedUpCustomerBooksAPaidClassFromItsCardOnPager1AndPaysForIt() throws Exception {
        // Layout111 on module 35; both pagers must book the class the same way.
        bookLatteArtFromItsCard("35", "Layout111", MembershipFragment.class);
    }

    /** Books the paid class "Latte art" from its card on that pager module, pays for it, and the stand-in holds the seat; a second booking is refused. */
    private void bookLatteArtFromItsCard(String modId, String viewType, Class<? extends Fragment> pager) throws Exception {
        BizActivity biz = openBusinessSignedIn();
        ViewPager cards = (ViewPager) open(biz, modId, viewType, pager).getView().findViewById(R.id.pager);
        // The class card is the last structure element.
        int card = served("structure_elements").length() - 1;
        // Waits until the pager has a page at that index.
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > card);
        // straight to the card: no frame is drawn here to run the pager's smooth scroll
        cards.setCurrentItem(card, false);
        shadowOf(Looper.getMainLooper()).idle();
        // the card shows its title, its date (not the start's seconds) and More, inside the page
        ViewGroup page = (ViewGroup) cards.findViewWithTag(card);
        TextView title = (TextView) page.findViewById(R.id.dealTitle), day = (TextView) page.findViewById(R.id.day),
                monthYear = (TextView) page.findViewById(R.id.month_year), more = (TextView) page.findViewById(R.id.more);
        assertEquals("Latte art", title.getText().toString());
        // Day, then month and year, joined by a space.
        assertEquals("10 01/2027", day.getText() + " " + monthYear.getText());
        assertEquals("More", more.getText().toString());
        // The description is hidden on this card.
        assertFalse(page.findViewById(R.id.dealDescription).isShown());
        // The page fills the pager's full height.
        assertEquals(cards.getHeight(), page.getHeight());
        for (View shown : new View[]{title, day, monthYear, more}) assertInPage(page, shown);
        // More starts the purchase pop-up for the class.
        more.performClick();
        Intent[] purchase = new Intent[1];
        // Keeps the first started intent, which is reused to hand the result back.
        waitFor(() -> purchase[0] != null || (purchase[0] = shadowOf(biz).getNextStartedActivity()) != null);
        ActionPopUp popup = purchasePopUp(purchase[0]);
        // the booking's line names the class's teacher
        assertTrue(((TextView) line(popup, R.id.txtVariations)).getText().toString().startsWith("With: Maya\n"));
        // The payment button opens the buy form.
        popup.findViewById(R.id.payment_button).performClick();
        // The order's item is the class.
        assertEquals("Latte art", buyOrder(popup).getJSONArray("items").getJSONObject(0).getString("tri_name"));
        // the paid booking comes back to the card's screen, which takes the seat
        waitFor(() -> shadowOf(popup).getResultCode() == 620);
        // Since the pop-up was built on its own, the result is handed to biz by hand through its
        // shadow, with the pop-up's result intent.
        shadowOf(biz).receiveResult(purchase[0], 620, shadowOf(popup).getResultIntent());
        JSONObject date = served("classes").getJSONObject(0).getJSONArray("dates").getJSONObject(0);
        // Handling that result takes a seat, bringing the first date to two taken.
        waitFor(() -> date.optInt("taken_slots") == 2);
        // The second customer on the date is 1001, the signed-in one.
        assertEquals("1001", date.getJSONArray("customers").getString(1));
        // choosing it again is refused with its words
        ((ViewGroup) cards.findViewWithTag(card)).findViewById(R.id.more).performClick();
        // Another click on More is refused with a toast.
        waitFor(() -> "You are already booked for this class".equals(ShadowToast.getTextOfLatestToast()));
    }
}
