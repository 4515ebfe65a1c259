/*
 * Starts LocationService directly against the demo server with GPS enabled and permissions
 * granted. It feeds the service one GPS fix and checks that the server receives a setLocation
 * request carrying that latitude. waitFor polls for the request while idling the main looper, so a
 * send made off the main thread can finish.
 */
package com.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devTools.AppUtils;
import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * About 5 s at most: 200 rounds of 25 ms, each one idling the main looper, then a failing
     * assertion if the condition is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void newFixIsSentToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.initContext(app);
        // DemoServer.start returns the server's address, which is stored here as the paptapUrl
        // setting.
        AppUtils.saveSetting("paptapUrl", DemoServer.start(), app);
        AppUtils.saveSetting("lastBizLang", "en", app);
        // The permissions are granted before the service starts, so it finds them granted from its
        // first command.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        // The GPS provider is enabled to match the provider of the simulated fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // startCommand(0, 1) gives flags 0 and start id 1, the values of a first plain start.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.0853);
        fix.setLongitude(34.7818);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);

        waitFor(() -> {
            Map<String, String> sent = DemoServer.lastRequest("user_api.php");
            return sent != null && "setLocation".equals(sent.get("action"));
        });
        // The latitude reaches the server as text and is parsed back to a double for the
        // comparison within 1e-6.
        assertEquals(32.0853, Double.parseDouble(DemoServer.lastRequest("user_api.php").get("lat")), 1e-6);
    }
}
