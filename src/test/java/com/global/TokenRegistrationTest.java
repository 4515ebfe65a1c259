package com.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devTools.AppUtils;
import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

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
        assertEquals(FirebaseInstanceId.getInstance().getToken(), DemoServer.lastRequest("gsm_reg.php").get("token"));
    }
}
