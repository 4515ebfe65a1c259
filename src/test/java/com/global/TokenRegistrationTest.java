/*
 * Checks that a push token reaches the demo server from both token paths: a Firebase token
 * refresh, and a GCM registration callback later undone by an unregister. Each test points the
 * app's server address setting at a freshly started demo server and starts the service under
 * Robolectric. It then polls with waitFor until the server's data shows the change.
 */
package com.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devTools.AppGlobals;
import devTools.AppUtils;
import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

    /**
     * Polls up to 200 times, 25 ms apart (about five seconds), and runs the main looper's queued
     * work each round. The final assert fails the test if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void refreshedTokenIsRegisteredOnTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.initContext(app);
        AppUtils.saveSetting("paptapUrl", DemoServer.start(), app);

        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();

        waitFor(() -> DemoServer.lastRequest("gsm_reg.php") != null);
        // The token sent in the gsm_reg.php request must equal the one the Firebase instance
        // reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), DemoServer.lastRequest("gsm_reg.php").get("token"));
    }

    @Test
    public void gcmRegistrationIsKeptOnTheServerUntilGcmUnregisters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.saveSetting("paptapUrl", DemoServer.start(), app);
        AppGlobals.Device.deviceId = "demo-device-1";
        // The waits below read the length of this array object: one entry after registration and
        // none after the unregister.
        JSONArray tokens = DemoServer.data().getJSONObject("biz").getJSONArray("device_tokens");

        Intent registered = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK).putExtra("registration_id", "gcm-token-1");
        // Each service run gets its own start id, 1 here and 2 below.
        Robolectric.buildService(GCMIntentService.class, registered).create().startCommand(0, 1);
        waitFor(() -> tokens.length() == 1);
        assertEquals("gcm-token-1", tokens.getJSONObject(0).getString("token"));
        // The stored entry must carry the device id set above, next to the registration id.
        assertEquals("demo-device-1", tokens.getJSONObject(0).getString("deviceID"));

        // An unregistered extra on the same callback action drives the service's unregister path,
        // which must empty the token list.
        Intent unregistered = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK).putExtra("unregistered", "1");
        Robolectric.buildService(GCMIntentService.class, unregistered).create().startCommand(0, 2);
        waitFor(() -> tokens.length() == 0);
    }
}
