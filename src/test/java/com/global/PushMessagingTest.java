/*
 * Feeds push messages to the app's Firebase and GCM services and checks what follows from each
 * kind. Depending on the push type, the test looks at posted notifications, read reports and chat
 * fetches made to the demo server, badge counts, or a registered badge listener. receive builds
 * each Firebase push with fixed business fields, and notifications reads what the notification
 * manager holds. waitFor polls for requests made off the main thread. The server and a device id
 * are set up again before each test.
 */
package com.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.app.model.AppState;
import com.biz.LoyaltyRepository;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devTools.AppGlobals;
import devTools.AppUtils;
import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    /**
     * The Robolectric application, set anew in each setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppUtils.initContext(app);
        AppUtils.saveSetting("paptapUrl", DemoServer.start(), app);
        // A device has an Android id; the host has none until it is given one
        if (AppGlobals.Device.deviceId == null) {
            AppGlobals.Device.deviceId = "demo-device-1";
        }
    }

    /**
     * Polls up to 200 × 25 ms, idling the main looper each round, then asserts the condition.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A push as the messaging host hands it over: its data keys. */
    private void receive(String pushType, String extraParams) {
        // Every push is for business 3901 with the same name, icon, message and customer device
        // 77. Only the type and the extra parameters change between tests. Idling after delivery
        // lets main-thread work finish before the test asserts.
        Bundle data = new Bundle();
        data.putString("push_type", pushType);
        data.putString("biz_id", "3901");
        data.putString("biz_name", "Demo Cafe");
        data.putString("biz_icon", "icon_3901.png");
        data.putString("push_message", "Happy hour at 5");
        data.putString("customer_device", "77");
        data.putString("extra_params", extraParams);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads what the shadowed notification manager holds.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void plainPushIsNotifiedAndReportedRead() throws Exception {
        // Type "1" with no extra parameters, the push checked here for one notification and a read
        // report.
        receive("1", "{}");

        assertEquals(1, notifications().size());
        assertEquals("Demo Cafe", shadowOf(notifications().get(0)).getContentTitle().toString());
        assertEquals("Happy hour at 5", shadowOf(notifications().get(0)).getContentText().toString());
        // The push's customer_device value is stored as the CustDeviceId setting.
        assertEquals("77", AppUtils.getSetting("CustDeviceId", app));
        waitFor(() -> DemoServer.lastRequest("get_push.php") != null);
    }

    @Test
    public void chatPushFetchesTheChatAndIsNotified() throws Exception {
        // Type "7" with a chat id in its extra parameters.
        receive("7", "{\"chat_id\":\"3\"}");

        waitFor(() -> DemoServer.lastRequest("get_chat.php") != null);
        // The chat request carries the push's biz_id under the key bizid.
        assertEquals("3901", DemoServer.lastRequest("get_chat.php").get("bizid"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void aChatAndAPlainPushEachRaiseTheirBadgeForTheCustomerOfTheFirstStart() throws Exception {
        // the first start signs this device up as a new customer and loads the customer's badges
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("user_id", 3901).commit();
        // The map reference is kept so that the wait can tell when the start screen puts a new map
        // in place. It compares by identity, not by content.
        Map<String, String> before = AppState.Session.badgeCounts;
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor(() -> AppState.Session.badgeCounts != before && "0".equals(AppState.Session.badgeCounts.get("chat")) && LoyaltyRepository.getTotalBadgeCount() == 0);

        // Sends one push of each kind. The next two lines expect the chat's count to go from "0"
        // to "1" and the loyalty total to go from 0 to 1.
        receive("7", "{\"chat_id\":\"3\"}");
        receive("1", "{}");
        // the chat's count beside the chat module, the others' total on the header's badge
        assertEquals("1", AppState.Session.badgeCounts.get("chat"));
        assertEquals(1, LoyaltyRepository.getTotalBadgeCount());
    }

    @Test
    public void badgePushGoesToTheOpenScreenOnly() {
        List<String> badges = new ArrayList<>();
        // The listener is static. The finally block clears it so it cannot catch pushes in later
        // tests.
        MyFirebaseMessagingService.setBadgeListener((type, body) -> badges.add(type + ":" + body));
        try {
            receive("6", "{}");
        } finally {
            MyFirebaseMessagingService.clearBadgeListener();
        }

        // Type "6" reaches only the listener, as type and message joined by a colon, and posts no
        // notification.
        assertEquals(List.of("6:Happy hour at 5"), badges);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void gcmRegistrationIsSentToTheServer() throws Exception {
        // Registers with the token "gcm-reg-1". The test only checks that this value is among the
        // fields of the gsm_reg.php request.
        Robolectric.buildService(GCMIntentService.class).create().get().onRegistered(app, "gcm-reg-1");

        waitFor(() -> DemoServer.lastRequest("gsm_reg.php") != null);
        assertTrue(DemoServer.lastRequest("gsm_reg.php").containsValue("gcm-reg-1"));
    }

    @Test
    public void gcmPushIsNotifiedAndReportedRead() throws Exception {
        android.content.Intent push = new android.content.Intent("com.google.android.c2dm.intent.RECEIVE");
        // Fields are separated by "@@". The fourth one, "5", is the push_id that the read report
        // must carry in the final assertion.
        push.putExtra("message", "Demo Cafe@@3901@@Happy hour at 5@@5@@icon_3901.png@@0@@Menu@@1@@77");
        Robolectric.buildService(GCMIntentService.class).create().get().onMessage(app, push);
        // Runs the main-thread work left by onMessage before the notification is counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications().size());
        assertEquals("Demo Cafe", shadowOf(notifications().get(0)).getContentTitle().toString());
        waitFor(() -> DemoServer.lastRequest("get_push.php") != null);
        assertEquals("5", DemoServer.lastRequest("get_push.php").get("push_id"));
    }
}
