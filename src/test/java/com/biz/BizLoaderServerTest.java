/*
 * Runs BizLoader.loadBizData for business 3901 against DemoServer. It checks what the call leaves
 * in the app settings: the theme, the customer's points balance and the customer's server id. It
 * also checks the bizid sent in the request to user_api.php.
 */
package com.biz;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.paptap.pt390037.R;

import devTools.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.DemoServer;

/** BizLoader's initial business call against the backend's stand-in, stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class BizLoaderServerTest {

    @Test
    public void loadBizDataStoresTheBusinessSettingsAndTheCustomersBalance() throws Exception {
        DemoServer.start();
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.saveSetting("paptapUrl", String.format("https://%s", context.getString(R.string.paptap_domain)), context);
        // The points are changed in the server data before the call, so a stored "95" can only
        // come from this response.
        DemoServer.data().getJSONObject("biz").getJSONArray("customers").getJSONObject(0).put("points", 95);

        BizLoader.loadBizData(3901);

        assertEquals("classic", AppUtils.getSetting("biz_theme", context));
        assertEquals("95", AppUtils.getSetting("points_balance", context));
        assertEquals("1001", AppUtils.getSetting("customer_server_id", context));
        assertEquals("3901", DemoServer.lastRequest("user_api.php").get("bizid"));
    }
}
