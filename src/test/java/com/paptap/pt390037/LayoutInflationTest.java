/*
 * Inflates every layout resource that has a source file under src/main/res/layout. It gathers each
 * failure's innermost cause into one assertion message, so a single run reports every broken
 * layout instead of stopping at the first.
 */
package com.paptap.pt390037;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    @Test
    public void everyLayoutOfTheAppInflates() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout parent = new FrameLayout(activity);
        List<String> failures = new ArrayList<>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            // R.layout also holds the support libraries' layouts; only the app's own are read here.
            File file = new File("src/main/res/layout", field.getName() + ".xml");
            if (!file.exists()) continue;
            count++;
            try {
                // A layout with a <fragment> adds it to the activity, so each one gets its own activity.
                FragmentActivity host = new String(Files.readAllBytes(file.toPath())).contains("<fragment")
                        ? Robolectric.buildActivity(FragmentActivity.class).setup().get() : activity;
                // field.getInt(null) reads the static resource id. Passing false keeps the view
                // out of parent, which only supplies layout params, so parent never accumulates
                // children.
                host.getLayoutInflater().inflate(field.getInt(null), parent, false);
            } catch (Throwable e) {
                // Walks down to the last cause so that the message names the underlying error and
                // not the exception that wraps it.
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failures.add(field.getName() + ": " + cause);
            }
        }
        // The threshold catches a run that silently matched few or no files, which would otherwise
        // pass with no failures.
        assertTrue("no layouts found", count > 200);
        assertTrue(failures.size() + " layouts fail:\n" + String.join("\n", failures), failures.isEmpty());
    }
}
