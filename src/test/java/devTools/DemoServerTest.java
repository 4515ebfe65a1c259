package devTools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.app.model.AppSettings;
import com.app.model.BusinessProfile;
import com.biz.BizHelper;
import com.biz.ResponseParser;
import com.paptap.pt390037.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.DemoServer;

/** The app's requests (HttpRequestTask) against the backend's stand-in, stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class DemoServerTest {
    private Context context;
    /**
     * Each entry is "id:json". JUnit creates a new instance per test, so the list starts empty in
     * each test and grows with every request inside it.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        DemoServer.start();
        context = RuntimeEnvironment.getApplication();
        AppUtils.saveSetting("paptapUrl", String.format("https://%s", context.getString(R.string.paptap_domain)), context);
    }

    /**
     * Builds "<paptapUrl>/api/<path>" and passes "3901" as the task's second parameter. It then
     * returns the newest reply with its id prefix stripped, so "1:{...}" becomes "{...}". The
     * check expects the task's id 1; a reply reported under any other id fails it.
     */
    private String request(String path) throws Exception {
        HttpRequestTask task = new HttpRequestTask(1, (id, json) -> replies.add(id + ":" + json), context);
        task.execute(new String[]{String.format("%s/api/%s", AppUtils.getSetting("paptapUrl", context), path), "3901"});
        // get only waits for the background work. The callback is posted to the main looper, so
        // the idle below is what delivers it.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        String reply = replies.get(replies.size() - 1);
        assertEquals("1:", reply.substring(0, 2));
        return reply.substring(2);
    }

    @Test
    public void marketFeaturedListsTheSeededBusinessesAndDeals() throws Exception {
        JSONObject root = new JSONObject(request("app_market.php?action=getMarketFeatured"));

        ArrayList<BusinessProfile> editors = ResponseParser.parseBizList(root.getJSONArray("editors_app"));
        assertEquals(1, editors.size());
        assertEquals("Demo Cafe", editors.get(0).getDescription());
        assertEquals(5, ResponseParser.parseDealList(root.getJSONArray("deals")).size());
    }

    @Test
    public void pointsShopClaimTakesThePointsAndRefusesWhatTheBalanceCannotPay() throws Exception {
        // Claiming item 301 succeeds with code "1" and leaves a balance of 70.
        JSONObject claim = new JSONObject(request("user_api.php?action=claimFromPointsShop&bizid=3901&id=301"));
        assertEquals("1", claim.getString("code"));
        assertEquals("70", claim.getString("points_balance"));

        // Item 302 is refused with code "0", and the customer's points in the server's data stay
        // at 70, so a refused claim takes nothing.
        assertEquals("0", new JSONObject(request("user_api.php?action=claimFromPointsShop&bizid=3901&id=302")).getString("code"));
        assertEquals(70, DemoServer.data().getJSONObject("biz").getJSONArray("customers").getJSONObject(0).getInt("points"));
    }

    @Test
    public void adminLoginChecksThePasswordAndListsTheAccountsApps() throws Exception {
        // "%40" is the URL encoding of "@".
        assertEquals("0", new JSONObject(request("app_admin.php?action=login&username=owner%40demo.local&password=wrong&type=email")).getString("response"));

        JSONObject ok = new JSONObject(request("app_admin.php?action=login&username=owner%40demo.local&password=demo1234&type=email"));
        ArrayList<AppSettings> apps = BizHelper.parseBizList(ok.getJSONArray("data"));
        assertEquals(2, apps.size());
        assertEquals("Demo Cafe", apps.get(0).getBizName());
    }

    @Test
    public void aFullClassCannotBeBookedAndABookingTakesASeat() throws Exception {
        // Per the test's name, date 452 is already full and is refused with code "0". Booking date
        // 451 succeeds and reports 2 taken slots.
        assertEquals("0", new JSONObject(request("user_class.php?action=setClassesDates&bizid=3901&classId=401&dateId=452")).getString("code"));
        assertEquals(2, new JSONObject(request("user_class.php?action=setClassesDates&bizid=3901&classId=401&dateId=451")).getInt("taken_slots"));
    }
}
