/*
 * Robolectric tests that start a local demo server, open the business app through its shortcut
 * activity, then drive two popup activities and check what they draw and what they send to the
 * server. setUp waits until AppState.Session holds business 3901, so each test begins with that
 * session loaded. waitFor polls by sleeping and idling the main looper, because the popups and the
 * server answer asynchronously.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.ProductItem;
import com.app.model.Voucher;
import com.biz.OrderApi;
import com.global.ShortCut;
import com.paptap.pt390037.R;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class PopupsTest {

    @Before
    public void setUp() throws InterruptedException {
        DemoServer.start();
        // The business app is open, as it is when its screens start these popups.
        Intent shortcut = new Intent();
        shortcut.putExtra("biz_id", "3901");
        ShortCut shortCut = Robolectric.buildActivity(ShortCut.class, shortcut).setup().get();
        // Waits until ShortCut has started another activity, then launches Layout1 with that same
        // intent so the app opens the way the shortcut directs.
        waitFor(() -> shadowOf(shortCut).peekNextStartedActivity() != null);
        Intent next = shadowOf(shortCut).getNextStartedActivity();
        Robolectric.buildActivity(Layout1.class, next).setup();
        waitFor(() -> "3901".equals(AppState.Session.appSettings.getBizId()));
    }

    /**
     * Polls at most 400 times with 25 ms sleeps, roughly ten seconds plus looper work. Each pass
     * idles the main looper so that callbacks posted by the activities run.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final check fails the test if the condition never became true, rather than returning
        // silently after the last try.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theBookingCartIsDrawnAndItsOrderSent() throws Exception {
        // A meeting slot put in the booking cart as the appointments screen does.
        Voucher slot = new Voucher();
        slot.setImageUrl("3");
        slot.setDiscount(40f);
        slot.setCode("");
        slot.setBarcode("Haircut");
        slot.setTerms("Dana");
        // Category holds the current Unix time in whole seconds.
        slot.setCategory(String.valueOf(System.currentTimeMillis() / 1000));
        OrderApi.insertBookingCartItem(slot);
        // a shop product waits in the shop's own cart
        ProductItem product = new ProductItem();
        product.setCode("7");
        product.setModel("12");
        product.setShortDescription("1");
        // A separate item goes into the shop cart so that the last assertion can show that paying
        // the booking leaves it untouched.
        OrderApi.insertCartItem(product);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionPopUp.class);
        intent.putExtra("Label", "Booking");
        intent.putExtra("Layout", "purchase");
        intent.putExtra("isMeeting", true);
        ActionPopUp popup = Robolectric.buildActivity(ActionPopUp.class, intent).setup().get();

        LinearLayout products = popup.findViewById(R.id.productsLayout);
        // The list fills asynchronously. Exactly one row is expected: the booking item, not the
        // shop product.
        waitFor(() -> products.getChildCount() == 1);
        assertEquals("Haircut", ((TextView) products.getChildAt(0).findViewById(R.id.txtProductName)).getText().toString());
        // The 40f discount is drawn with two decimals and the currency, as "40.00 USD".
        assertEquals("40.00 USD", ((TextView) products.getChildAt(0).findViewById(R.id.totalUnitPrice)).getText().toString());

        popup.findViewById(R.id.payment_button).performClick();
        ((EditText) popup.findViewById(R.id.nameEdit)).setText("Dana Levi");
        ((EditText) popup.findViewById(R.id.emailEdit)).setText("dana@example.com");
        ((EditText) popup.findViewById(R.id.phoneEdit)).setText("0501234567");
        ((CheckBox) popup.findViewById(R.id.termsCheckBox)).setChecked(true);
        JSONArray orders = DemoServer.data().getJSONObject("biz").getJSONArray("orders");
        // The order count is read before paying, so the new order is found at index before.
        int before = orders.length();
        popup.findViewById(R.id.btn_ok_buy).performClick();
        // Waits for exactly one new order to reach the demo server after the buy button is
        // clicked.
        waitFor(() -> orders.length() == before + 1);
        assertEquals("Haircut", orders.getJSONObject(before).getJSONArray("items").getJSONObject(0).getString("tri_name"));
        // paying the booking leaves the shop's cart as it was
        assertEquals(1, OrderApi.loadCartItems("3901", "tbl_cart").size());
    }

    @Test
    public void aGreetingPushShowsItsGreeting() throws Exception {
        // The push list opens a greeting push (type 6) with the push's id as md_parent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopUp.class);
        intent.putExtra("Layout", "push");
        intent.putExtra("biz_id", "3901");
        intent.putExtra("md_parent", "902");
        intent.putExtra("frompush", "1");
        PopUp popup = Robolectric.buildActivity(PopUp.class, intent).setup().get();
        // The greeting view is looked up until it appears, since push 902 loads after setup
        // returns.
        waitFor(() -> popup.findViewById(R.id.greatings) != null);
        assertEquals("Happy holidays!", ((TextView) popup.findViewById(R.id.greatings)).getText().toString());
        assertEquals("The Demo Cafe team", ((TextView) popup.findViewById(R.id.signuture)).getText().toString());
    }
}
