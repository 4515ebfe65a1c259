/*
 * Opens PackList for the demo server's seeded pack and checks that its grid shows one item per app
 * in the pack. It then taps the first item's name and checks the activity it starts. The server
 * address that DemoServer.start returns is saved as the paptapUrl setting before the activity is
 * built. The grid fills asynchronously, so each check waits behind waitFor, which idles the main
 * looper while it polls.
 */
package com.pack;

import static com.jaltaTix.BizAppTest.tapOnScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.paptap.pt390037.R;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devTools.AppUtils;
import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class PackListTest {

    /**
     * Polls up to 200 times with a 25 ms sleep, about five seconds in all, and idles the main
     * looper after each sleep so posted callbacks run. It fails the test if the condition is still
     * false at the end.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void packFromTheServerListsItsApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.initContext(app);
        AppUtils.saveSetting("paptapUrl", DemoServer.start(), app);
        JSONObject pack = DemoServer.data().getJSONObject("pack");

        Intent intent = new Intent(app, PackList.class);
        intent.putExtra("layout", "applist");
        intent.putExtra("packid", pack.getString("pack_id"));
        PackList list = Robolectric.buildActivity(PackList.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        final GridView grid = (GridView) list.findViewById(R.id.appsList);
        // The adapter is only set once the pack's data has arrived, so the count below is read
        // only after it exists.
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(pack.getJSONArray("apps").length(), grid.getAdapter().getCount());

        // a tap on the first app's name opens that app
        JSONArray businesses = DemoServer.data().getJSONObject("market").getJSONArray("businesses");
        JSONObject first = null;
        for (int i = 0; i < businesses.length(); i++) {
            if (businesses.getJSONObject(i).getString("biz_id").equals(pack.getJSONArray("apps").getString(0))) first = businesses.getJSONObject(i);
        }
        // A non-null adapter does not yet mean child views exist, so this waits until the grid
        // holds at least one child.
        waitFor(() -> grid.getChildCount() > 0);
        TextView name = (TextView) grid.getChildAt(0).findViewById(R.id.griditemtext);
        assertEquals(first.getString("biz_short_name"), name.getText().toString());
        tapOnScreen(name);
        Intent opened = shadowOf(list).getNextStartedActivity();
        // The expected class name is the prefix followed by biz_layout, so a biz_layout of "7"
        // gives com.jaltaTix.Layout7.
        assertEquals("com.jaltaTix.Layout" + first.getString("biz_layout"), opened.getComponent().getClassName());
        assertEquals(first.getString("biz_id"), opened.getStringExtra("biz_id"));
    }
}
