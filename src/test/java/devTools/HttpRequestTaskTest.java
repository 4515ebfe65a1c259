/*
 * Checks HttpRequestTask against the demo server. A reply reaches the callback under the task's
 * id, and the server sees bizid, lang and deviceID parameters added to the request. queryApi
 * builds its URL from the stored paptapUrl. A failed connection reaches the callback with id 0
 * instead of the task's id.
 */
package devTools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {

    @Test
    public void theServersReplyReachesTheCallbackWithTheCommonParameters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String server = DemoServer.start();
        AppUtils.saveSetting("lang", "en", app);
        JSONObject biz = DemoServer.data().getJSONObject("biz").getJSONObject("info");
        String bizId = biz.getString("biz_id");
        // A lambda cannot assign local variables, so the results go into array slots: slot 0 for
        // the id, slot 1 for the JSON.
        final String[] reply = new String[2];

        HttpRequestTask task = new HttpRequestTask(7, (id, json) -> { reply[0] = String.valueOf(id); reply[1] = json; }, app);
        // The second execute argument is the business id, which the server receives as the bizid
        // parameter.
        task.execute(String.format("%s/api/user_api.php?action=bizInfo", server), bizId).get();
        // get returns once the background work ends, and idling runs the callback that was posted
        // to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("7", reply[0]);
        JSONObject info = new JSONArray(reply[1]).getJSONObject(0);
        assertEquals(biz.getString("biz_short_name"), info.getString("biz_short_name"));
        // Gives the parameters of the latest request made to that script, covering the ones the
        // task added itself.
        Map<String, String> sent = DemoServer.lastRequest("user_api.php");
        assertEquals(bizId, sent.get("bizid"));
        assertEquals("en", sent.get("lang"));
        assertEquals(String.valueOf(AppGlobals.Device.deviceId), sent.get("deviceID"));
    }

    @Test
    public void queryApiReadsFromTheStoredServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.saveSetting("paptapUrl", DemoServer.start(), app);

        // queryApi runs on the test thread and returns the reply text directly, with no callback
        // and no idling.
        String status = new HttpRequestTask(app).queryApi("user_api", "getBizStatus");

        assertEquals(DemoServer.data().getJSONObject("biz").getJSONObject("info").getString("biz_status"), new JSONObject(status).getString("status"));
    }

    @Test
    public void anUnreachableServerIsReportedAsRequestZero() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final String[] reply = new String[1];

        // Port 1 on localhost is expected to refuse the connection, and the callback is still
        // called, with id 0 rather than 7.
        new HttpRequestTask(7, (id, json) -> reply[0] = String.valueOf(id), app).execute("https://localhost:1/api/user_api.php?action=bizInfo", "1").get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0", reply[0]);
    }
}
