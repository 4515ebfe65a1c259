/*
 * Robolectric test that opens business 3901 the way its shortcut does and checks that the first
 * module's frame takes up most of the screen. The ShortCut activity's started intent names the
 * layout activity, which is then built and awaited until a fragment sits in R.id.mainLayout. The
 * frame must be shown and taller than half of the content root.
 */
package com.jaltaTix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.global.ShortCut;
import com.paptap.pt390037.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class BizTemplateLayoutTest {

    /**
     * Polls up to 400 rounds of a 25 ms sleep and a main-looper idle, about 10 s, then asserts the
     * condition.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theFirstModuleFillsTheScreenUnderTheBars() throws Exception {
        DemoServer.start();
        Intent shortcut = new Intent();
        shortcut.putExtra("biz_id", "3901");
        ShortCut shortCut = Robolectric.buildActivity(ShortCut.class, shortcut).setup().get();
        Intent[] next = new Intent[1];
        // The intent is cached once seen, because getNextStartedActivity returns each started
        // intent only once.
        waitFor(() -> next[0] != null || (next[0] = shadowOf(shortCut).getNextStartedActivity()) != null);
        @SuppressWarnings("unchecked")
        Class<BizActivity> layout = (Class<BizActivity>) Class.forName(next[0].getComponent().getClassName());
        BizActivity biz = Robolectric.buildActivity(layout, next[0]).setup().get();
        waitFor(() -> biz.getSupportFragmentManager().findFragmentById(R.id.mainLayout) != null);
        View content = biz.findViewById(R.id.mainLayout);
        View root = biz.findViewById(android.R.id.content);
        // the module's frame takes the screen's height but for its bars
        assertTrue(content.isShown() && content.getHeight() > root.getHeight() / 2);
    }
}
