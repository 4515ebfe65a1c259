/*
 * Drives the app from its start screen against the demo server and checks the work that runs off
 * the main thread. It covers choosing the market route, reporting a location fix to the server,
 * showing the first in-app message, and marking a received push as opened. setUp starts the server
 * and fixes the device id before each test. startMarket relies on start to run the splash screen
 * and return the activity it launched. waitFor polls a condition while idling the main looper, so
 * results posted back from worker threads get delivered before the assertions.
 */
package com.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.elroZo.MainMarket;
import com.google.firebase.messaging.RemoteMessage;
import com.paptap.pt390037.R;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devTools.AppGlobals;
import devTools.AppUtils;
import location.CurrentLocation;
import stubs.server.DemoServer;

/** The start's market route, the market's location fixes and in-app messages, and a Firebase push's read report. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * The Robolectric application, set anew in each setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        DemoServer.start();
        app = RuntimeEnvironment.getApplication();
        // Gives the host a fixed Android id, the same value that is put into
        // AppGlobals.Device.deviceId below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "demo-device-1");
        // deviceId is static and shared. It is only filled when empty, so a value already set is
        // kept.
        if (AppGlobals.Device.deviceId == null) {
            AppGlobals.Device.deviceId = "demo-device-1";
        }
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 s in all, and idles the main looper after
     * each sleep. If the condition still fails after that, the final assertion fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the start screen as the host does and returns the screen it opens. */
    private Intent start() throws Exception {
        // Each round sleeps 200 ms of real time for worker threads and moves the main looper clock
        // on by 500 ms, so the splash screen's delayed messages fire. Twenty-five rounds cover
        // 12.5 s of looper time. If no activity is started in that time, the result is null.
        Robolectric.buildActivity(SplashScreen.class).setup();
        for (int i = 0; i < 25 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return shadowOf(app).getNextStartedActivity();
    }

    private MainMarket startMarket() throws Exception {
        // A user id of 0 is the value under which the next assertion expects the splash screen to
        // pick MainMarket. commit writes it synchronously, before the splash screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("user_id", 0).commit();
        Intent market = start();
        // A null intent from start makes this line throw, so a splash screen that opens nothing
        // fails here.
        assertEquals(MainMarket.class.getName(), market.getComponent().getClassName());
        // Builds the market from the intent that the splash screen itself made, extras included.
        return Robolectric.buildActivity(MainMarket.class, market).setup().get();
    }

    @Test
    public void theMarketIsStillChosenOnTheSecondStart() throws Exception {
        startMarket();
        // the market user is fetched and kept on the device
        String userName = DemoServer.data().getJSONObject("market").getJSONObject("user").getString("usr_name");
        waitFor(() -> userName.equals(AppUtils.getSetting("usr_name", app)));

        // The second start has the stored user from the first one and must still route to the
        // market.
        assertEquals(MainMarket.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void aLocationFixInTheMarketIsSent() throws Exception {
        MainMarket market = startMarket();
        // Grants the permissions first and then reports the answer to the market directly, with
        // request code 1, as if the permission dialog had returned.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        market.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The market is expected to answer the grant by starting LocationService, and this takes
        // that intent from the queue.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        // The fix below comes from the network provider, so that provider has to be enabled.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(32.0853);
        fix.setLongitude(34.7818);
        fix.setTime(System.currentTimeMillis());
        // Hands the fix to the location manager's listeners, as a real update would.
        shadowOf(manager).simulateLocation(fix);

        // Waits until the last request that the server logged for user_api.php carries action
        // setLocation.
        waitFor(() -> {
            Map<String, String> sent = DemoServer.lastRequest("user_api.php");
            return sent != null && "setLocation".equals(sent.get("action"));
        });
        // The longitude arrives as text, so it is compared as a string. The latitude is read from
        // CurrentLocation as a double, within 1e-6.
        assertEquals("34.7818", DemoServer.lastRequest("user_api.php").get("lng"));
        assertEquals(32.0853, CurrentLocation.latitude, 1e-6);
    }

    @Test
    public void theMarketsInAppMessageShowsFromTheAppsStart() throws Exception {
        MainMarket market = startMarket();
        // The message is ready only when all three hold: the fragment tagged "inapp" exists, its
        // dialog has been created, and its text view is not empty.
        waitFor(() -> market.getFragmentManager().findFragmentByTag("inapp") != null
                && ((DialogFragment) market.getFragmentManager().findFragmentByTag("inapp")).getDialog() != null
                && ((TextView) ((DialogFragment) market.getFragmentManager().findFragmentByTag("inapp")).getDialog().findViewById(R.id.msgTextview)).length() > 0);
        // The first message in the server's in-app data is the one expected on screen.
        JSONObject first = DemoServer.data().getJSONObject("inapp").getJSONArray("messages").getJSONObject(0);
        TextView message = ((DialogFragment) market.getFragmentManager().findFragmentByTag("inapp")).getDialog().findViewById(R.id.msgTextview);
        assertEquals(first.getString("msg"), message.getText().toString());
    }

    @Test
    public void aFirebasePushIsMarkedOpened() throws Exception {
        AppUtils.initContext(app);
        AppUtils.saveSetting("paptapUrl", DemoServer.url(), app);
        // This JSONObject belongs to the server's live data. The wait below then sees
        // push_open_time appear in it once the server records the open.
        JSONObject push = DemoServer.data().getJSONObject("biz").getJSONArray("pushes").getJSONObject(0);
        Bundle data = new Bundle();
        data.putString("push_type", push.getString("push_type"));
        data.putString("push_id", push.getString("push_id"));
        data.putString("biz_id", push.getString("biz_id"));
        data.putString("biz_name", "Demo Cafe");
        data.putString("biz_icon", "icon_3901.png");
        data.putString("push_message", push.getString("push_message"));
        data.putString("extra_params", "{}");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        // An empty or missing push_open_time means the server has not recorded the open yet.
        waitFor(() -> !push.optString("push_open_time").isEmpty());
        assertEquals(push.getString("push_id"), DemoServer.lastRequest("get_push.php").get("push_id"));
    }
}
