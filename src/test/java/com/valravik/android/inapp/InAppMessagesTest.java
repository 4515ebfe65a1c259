/*
 * Fetches undelivered in-app messages from the demo server and shows them in
 * InAppNotificationFragment. It pages forward and back through them and checks what the server
 * recorded in its inapp events: one delivered report per shown message and one button action.
 * setUp starts the server, builds a fresh activity and initializes Pyze with it before each test.
 */
package com.valravik.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.paptap.pt390037.R;
import com.valravik.android.InAppActions;
import com.valravik.android.Pyze;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.dto.InAppMessageList;
import com.valravik.android.inapp.templates.ui.InAppNotificationFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class InAppMessagesTest {
    private Activity activity;

    @Before
    public void setUp() {
        DemoServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Pyze.initialize(activity);
    }

    /**
     * Same polling as elsewhere: up to 200 rounds of a 25 ms sleep, each followed by idling the
     * main looper, then an assertion on the final result.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }


    /**
     * Returns the server's recorded events as JSON text. If the data lacks them it returns "", so
     * the waits below keep polling instead of throwing.
     */
    private String events() {
        try {
            return DemoServer.data().getJSONObject("inapp").getJSONArray("events").toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Test
    public void fetchedMessagesAreShownPagedAndTheirActionsSent() throws Exception {
        AtomicReference<InAppMessageList> fetched = new AtomicReference<>();
        // The callback may be set from another thread. The AtomicReference makes the list visible
        // to the test thread, which waits until it is non-null.
        InAppManager.getInstance().fetchUndeliveredMessages(activity, "pak", "paid", "paid2", fetched::set);
        waitFor(() -> fetched.get() != null);
        InAppMessageList messages = fetched.get();
        int served = DemoServer.data().getJSONObject("inapp").getJSONArray("messages").length();
        assertEquals(served, messages.size());

        List<InAppActions.ActionEvent> actions = new ArrayList<>();
        // Pyze.actionCallback is static, so this collector stays in place after the test ends.
        Pyze.actionCallback = actions::add;
        InAppNotificationFragment fragment = new InAppNotificationFragment();
        Bundle args = new Bundle();
        // The fetched list itself is passed as the fragment's metadataList, so the dialog shows
        // exactly the messages the server served.
        args.putParcelableArrayList("metadataList", messages);
        CustomMessage custom = new CustomMessage();
        custom.accentColor = "#FF0000";
        args.putSerializable("customMsg", custom);
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "inapp");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = fragment.getDialog();
        TextView counter = dialog.findViewById(R.id.counter_textview);
        TextView message = dialog.findViewById(R.id.msgTextview);
        // The counter reads position/total starting at 1. With three served messages the first
        // page shows "1/3".
        assertEquals("1/" + served, counter.getText().toString());
        assertEquals(DemoServer.data().getJSONObject("inapp").getJSONArray("messages").getJSONObject(0).getString("msg"),
                message.getText().toString());

        dialog.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/" + served, counter.getText().toString());
        assertEquals(DemoServer.data().getJSONObject("inapp").getJSONArray("messages").getJSONObject(1).getString("msg"),
                message.getText().toString());

        // each shown message is reported delivered once
        waitFor(() -> events().split("\"delivered\"", -1).length == 3);
        assertTrue(events().contains(messages.get(1).mid));

        // Goes back to the first message so that the button tapped next belongs to message 0.
        dialog.findViewById(R.id.btn_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Button first = dialog.findViewById(R.id.firstButton);
        first.performClick();
        waitFor(() -> events().contains("Reach out action taken"));
        assertEquals(1, actions.size());
        assertEquals(messages.get(0).mid, actions.get(0).messageId);
        // firstButton reports buttonIndex 1, not 0.
        assertEquals(1, actions.get(0).buttonIndex);
    }
}
