/*
 * Fetches market data from the demo server, opens MainMarket with that data, and checks the layout
 * once it is drawn. The frame that holds the tab content must take more than half of the window's
 * content height and must start below both the toolbar and the tab strip. The JSON comes over HTTP
 * from the same demo server and is parsed by ResponseParser.parseAppManager. It reaches the
 * activity as the "market_data" intent extra.
 */
package com.elroZo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.biz.ResponseParser;
import com.global.TabHostInFragmentShadow;
import com.paptap.pt390037.R;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import devTools.AppUtils;
import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class MarketMainLayoutTest {

    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void theTabsFillTheScreenUnderTheTitle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = DemoServer.start();
        AppUtils.initContext(app);
        // Stored before the activity is built, so the setting is already in place when MainMarket
        // starts.
        AppUtils.saveSetting("paptapUrl", url, app);
        // Reads the whole response body as UTF-8 text, which JSONObject then parses.
        String json = new String(new URL(url + "/api/app_market.php?action=getMarketData").openStream().readAllBytes(), "UTF-8");
        Intent intent = new Intent(app, MainMarket.class);
        intent.putExtra("market_data", ResponseParser.parseAppManager(new JSONObject(json)));
        MainMarket market = Robolectric.buildActivity(MainMarket.class, intent).setup().get();
        // Runs any posted work left on the main looper, so the views have their final sizes and
        // positions before they are measured.
        shadowOf(Looper.getMainLooper()).idle();
        View content = market.findViewById(android.R.id.tabcontent);
        View title = market.findViewById(R.id.toolbar);
        View tabs = market.findViewById(android.R.id.tabs);
        int[] at = new int[2];
        // Only at[1], the top edge in window coordinates, is used below.
        content.getLocationInWindow(at);
        // the tab's frame takes the screen's height under the title bar and the tabs
        assertTrue(content.getHeight() > market.findViewById(android.R.id.content).getHeight() / 2);
        int[] bar = new int[2];
        title.getLocationInWindow(bar);
        // Content must start at or below the toolbar's bottom plus the tabs' height. For example,
        // a toolbar at y 24 that is 56 tall, with tabs 48 tall, means the content's top must be at
        // 128 or more. A zero-height tab strip fails the check.
        assertTrue(tabs.getHeight() > 0 && at[1] >= bar[1] + title.getHeight() + tabs.getHeight());
    }
}
