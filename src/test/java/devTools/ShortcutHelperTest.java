/*
 * Adds a pinned home-screen shortcut through ShortcutHelper while Robolectric's ShortcutManager
 * reports pinning as supported. It checks the shortcut's label, its ShortCut target and its biz_id
 * extra. It then removes the shortcut and adds one with a new label for the same business id, and
 * expects still exactly one pinned shortcut, carrying the original label.
 */
package devTools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import com.global.ShortCut;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {

    @Test
    public void pinnedShortcutOpensTheBusinessAndIsReEnabledNotDuplicated() {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.initContext(app);
        AppUtils.saveSetting("paptapUrl", DemoServer.start(), app);
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        // The shadow is told that pinning is supported before any shortcut is added.
        shadowOf(manager).setIsRequestPinShortcutSupported(true);

        new ShortcutHelper(app).addShortcut("Demo Cafe", "3901", "en");
        // Idles the main looper so that any work addShortcut posted there has run before the
        // pinned list is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Demo Cafe", pinned.get(0).getShortLabel().toString());
        Intent open = pinned.get(0).getIntent();
        assertEquals(ShortCut.class.getName(), open.getComponent().getClassName());
        assertEquals("3901", open.getStringExtra("biz_id"));

        // a pinned shortcut cannot be taken off the home screen, only disabled; adding it again re-enables
        // that one instead of pinning a second
        new ShortcutHelper(app).removeShortcut("Demo Cafe", "3901");
        new ShortcutHelper(app).addShortcut("Demo Cafe 2", "3901", "en");

        // Only the business id "3901" matches the earlier shortcut. The label stays "Demo Cafe",
        // so the re-enabled shortcut does not take the new label "Demo Cafe 2".
        assertEquals(1, manager.getPinnedShortcuts().size());
        assertEquals("Demo Cafe", manager.getPinnedShortcuts().get(0).getShortLabel().toString());
    }
}
