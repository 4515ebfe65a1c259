/*
 * Drives SplashScreen under Robolectric against DemoServer and checks which screen it starts for
 * each stored user id and pack id. It also checks what the screen leaves in the database, the
 * settings and the server's request log. Each test stores the ids in the default shared
 * preferences, lets start run the activity until it hands off or finishes, and then reads the
 * started intent. setUp starts the demo server and gives the host an Android id before any screen
 * runs.
 */
package com.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import com.elroZo.MainMarket;
import com.lormeDex.AdminPreview;
import com.pack.PackList;
import com.paptap.pt390037.R;
import devTools.AppGlobals;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.server.DemoServer;

/** The start screen's routes, as the host starts it, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * Stored as user_id; the business route hands it on as the biz_id extra, in string form.
     */
    private static final int BIZ_ID = 3901;
    private Application app;

    @Before
    public void setUp() {
        // Started before each test so the screen's requests have a server to answer them.
        DemoServer.start();
        app = RuntimeEnvironment.getApplication();
        // A device has an Android id; the host has none until it is given one
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "demo-device-1");
        // The device id is a static field that lives across tests in the same process, so it is
        // set only when nothing set it before.
        if (AppGlobals.Device.deviceId == null) {
            AppGlobals.Device.deviceId = "demo-device-1";
        }
    }

    /** Starts the screen with the stored ids and runs it until it starts another (or 10 s pass). */
    private SplashScreen start(int userId, int packId) throws Exception {
        // Uses commit rather than apply, so both ids are written before the activity reads them
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("user_id", userId).putInt("pack", packId).commit();
        // setup takes the activity through create, start and resume, so the screen's start-up code
        // runs here.
        SplashScreen screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Up to 25 rounds. Each sleeps 200 ms of real time so background threads can answer, then
        // advances the main looper by 500 ms so their posted results and any delayed hand-off run.
        // At most 5 s of real time and 12.5 s of looper time pass. peek leaves the intent in place
        // for the test to take.
        for (int i = 0; i < 25 && shadowOf(app).peekNextStartedActivity() == null && !screen.isFinishing(); i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return screen;
    }

    private String next() {
        // Takes and removes the next started intent, so a second call moves on to the one after;
        // null means nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstRunFillsTheDatabaseRegistersThePushTokenAndOpensTheBusiness() throws Exception {
        start(BIZ_ID, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShortCut.class.getName(), intent.getComponent().getClassName());
        assertEquals(String.valueOf(BIZ_ID), intent.getStringExtra("biz_id"));
        DatabaseHelper db = new DatabaseHelper(app);
        // After a first run, the INFO table records that the first run is over.
        assertEquals("NO", db.querySingleValue("SELECT MYVALUE FROM INFO WHERE MYNAME = 'FIRSTRUN'"));
        // A first run stores language id 1, which the next check expects to read as the eng
        // setting.
        assertEquals("1", db.querySingleValue("select USR_DEFAULT_LNG from tbl_settings"));
        assertEquals("eng", AppUtils.getSetting("lang", app));
        assertEquals("1", AppUtils.getSetting("country", app));
        // The push token registration reached the server.
        assertNotNull(DemoServer.lastRequest("gsm_reg.php"));
    }

    @Test
    public void theStartScreenStartsTheMessagingAgentThatReportsEachScreenShown() throws Exception {
        start(BIZ_ID, 0);
        String events = "";
        // Polls up to 40 times, 50 ms apart, until the server's in-app events hold an onResume
        // entry. On failure, the last events string becomes the assertion's message.
        for (int i = 0; i < 40 && !events.contains("Activity onResume"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            events = DemoServer.data().getJSONObject("inapp").getJSONArray("events").toString();
        }
        assertTrue(events, events.contains("{\"activity\":\"com.global.SplashScreen\"}"));
    }

    @Test
    public void laterRunTakesTheStoredLanguage() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app);
        // Marks the first run as done and stores language id 3, so the screen takes the stored
        // language, expected as rus, instead of doing first-run setup.
        db.executeSql("update INFO set MYVALUE='NO' WHERE MYNAME = 'FIRSTRUN'");
        db.executeSql("update tbl_settings set USR_DEFAULT_LNG='3'");
        start(BIZ_ID, 0);
        assertEquals("rus", AppUtils.getSetting("lang", app));
        assertEquals(ShortCut.class.getName(), next());
    }

    @Test
    public void adminIdOpensTheAdminLogin() throws Exception {
        // User id 2 takes the admin route.
        start(2, 0);
        assertEquals(AdminPreview.class.getName(), next());
    }

    @Test
    public void marketIdOpensTheMarketWithTheServersData() throws Exception {
        // User id 0 takes the market route, and the market's accent colour from the server is
        // saved as appManagerColor.
        start(0, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainMarket.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getSerializableExtra("market_data"));
        assertEquals(DemoServer.data().getJSONObject("market").getJSONObject("app").getString("accent_color"),
                AppUtils.getSetting("appManagerColor", app));
    }

    @Test
    public void packIdWinsOverTheBusiness() throws Exception {
        // A non-zero pack id sends the user to the pack list even though a business id is stored.
        start(BIZ_ID, 61);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PackList.class.getName(), intent.getComponent().getClassName());
        assertEquals("61", intent.getStringExtra("packid"));
    }

    @Test
    public void offlineFirstRunSaysSoAndCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device reads as offline, so a first run cannot fetch its
        // data.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreen screen = start(BIZ_ID, 0);
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    @Test
    public void businessWithStatusZeroStaysOnTheUnavailableScreen() throws Exception {
        // Changed on the served data before start, so the business info the screen fetches carries
        // status 0.
        DemoServer.data().getJSONObject("biz").getJSONObject("info").put("biz_status", "0");
        SplashScreen screen = start(BIZ_ID, 0);
        assertNull(next());
        // The loading text is hidden even though no next screen starts.
        assertEquals(View.GONE, screen.findViewById(R.id.loading_text).getVisibility());
        // The loading dialog has closed, so the unavailable picture shows and Back can leave.
        assertTrue(ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }
}
