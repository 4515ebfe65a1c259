/*
 * Follows one favourite through the market screens. Opening a business through ShortCut stores it
 * on the device, and the market's Favorites list then shows it. The row's Restore icon action pins
 * a shortcut carrying the business id and name. Remove, after its confirm dialog, hides the list,
 * disables the pinned shortcut and keeps the favourite gone when the market reopens. Background
 * work is awaited by polling, with the main looper idled between checks.
 */
package com.elroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.biz.ResponseParser;
import com.global.ShortCut;
import com.paptap.pt390037.R;

import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devTools.AppUtils;
import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class FavoritesShortcutTest {

    /**
     * Polls up to 400 times, 25 ms apart (about ten seconds), idling the main looper each pass so
     * posted results arrive; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds the activity with the given intent through create, start and resume, and drains the
     * main looper before returning it.
     */
    private static <T> T open(Class<T> type, Intent intent) {
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity((Class) type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Searches a view tree depth-first for the first ListView, which reaches the list inside a
     * popup's content; returns null when there is none.
     */
    public static ListView firstList(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView found = firstList(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void restoringTheIconOfAFavoriteAddsItsShortcutWithTheBusinesssNameAndRemovingItLasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = DemoServer.start();
        AppUtils.initContext(app);
        AppUtils.saveSetting("lang", "eng", app);
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        // The shadow manager is set to report pin support before any shortcut is asked for.
        shadowOf(manager).setIsRequestPinShortcutSupported(true);
        // the business opened on the device (not one of the market's own favourites) is among its favourites
        ShortCut shortCut = open(ShortCut.class, new Intent().putExtra("biz_id", "3902"));
        Intent[] layout = new Intent[1];
        // The started intent is kept in a one-element array because the lambda can only assign
        // through a final reference; polling stops once the intent is caught.
        waitFor(() -> layout[0] != null || (layout[0] = shadowOf(shortCut).getNextStartedActivity()) != null);
        // The layout activity's class is taken from the intent, so the test opens whichever
        // activity ShortCut started.
        open(Class.forName(layout[0].getComponent().getClassName()), layout[0]);
        waitFor(() -> AppUtils.isBizStored("3902", app));
        String json = new String(new URL(url + "/api/app_market.php?action=getMarketData").openStream().readAllBytes(), "UTF-8");
        // The market data is fetched from DemoServer, parsed, and handed to MainMarket as an
        // extra.
        Intent market = new Intent(app, MainMarket.class).putExtra("market_data", ResponseParser.parseAppManager(new JSONObject(json)));
        open(MainMarket.class, market);
        waitFor(() -> AppUtils.loadObject("Favorites") != null);
        Intent favorites = new Intent(app, MarketSimple.class).putExtras(market.getExtras())
                .putExtra("fragment", "Favorites_Fragment").putExtra("label", "Favorites");
        RecyclerView list = (RecyclerView) open(MarketSimple.class, favorites).findViewById(R.id.appsList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // A RecyclerView lays out no children until it is measured and laid out, so without this
        // the holder at position 0 would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewOptions).performClick();
        PopupWindow actions = shadowOf(app).getLatestPopupWindow();
        ListView items = firstList(actions.getContentView());
        shadowOf(items).performItemClick(1); // Restore icon
        shadowOf(Looper.getMainLooper()).idle();

        List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("3902", pinned.get(0).getId());
        assertEquals("Demo Salon", pinned.get(0).getShortLabel().toString());

        // removing the favourite takes its shortcut off (a pinned one is disabled)
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewOptions).performClick();
        shadowOf(firstList(shadowOf(app).getLatestPopupWindow().getContentView())).performItemClick(2); // Remove
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getVisibility() == android.view.View.GONE);
        // the host keeps a disabled pinned shortcut apart
        java.util.Map<String, ShortcutInfo> disabled = org.robolectric.util.ReflectionHelpers.getStaticField(
                org.robolectric.shadows.ShadowShortcutManager.class, "disabledPinnedShortcuts");
        assertTrue(disabled.containsKey("3902"));
        // it stays gone when the market starts again
        open(MainMarket.class, market);
        // After the market restarts, the stored favourites read back empty, so the removal
        // outlived the activity.
        assertTrue(ResponseParser.loadFavorites().isEmpty());
        RecyclerView again = (RecyclerView) open(MarketSimple.class, favorites).findViewById(R.id.appsList);
        assertEquals(android.view.View.GONE, again.getVisibility());
    }
}
