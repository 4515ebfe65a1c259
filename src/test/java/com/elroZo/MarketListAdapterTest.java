/*
 * Checks that the list adapter calls its load callback exactly once when scrolling reaches the end
 * of a 20-row list, and not again while that request stays flagged. A bare Robolectric activity
 * hosts a RecyclerView with a linear layout manager. The adapter gets a counting lambda, and the
 * test scrolls and counts the calls. The main looper is idled after the activity turns visible and
 * after each jump, so that layout has run before the next scroll.
 */
package com.elroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.app.model.CalendarEvent;
import com.paptap.pt390037.R;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MarketListAdapterTest {

    @Test
    public void scrollingNearTheEndAsksForTheNextPageOnce() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        // null rows are the loading rows; each fills the list's height
        ArrayList<CalendarEvent> items = new ArrayList<>(Collections.nCopies(20, (CalendarEvent) null));
        // A one-element array lets the lambda raise a count that the test reads afterwards,
        // because a lambda may only capture effectively final locals.
        int[] loads = {0};
        MarketListAdapter adapter = new MarketListAdapter(activity, items, R.layout.layout_loading_item, null, null, list, () -> loads[0]++);
        list.setAdapter(adapter);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        // Two small scrolls at the top keep the visible row far from row 19, so the callback must
        // not run yet.
        list.scrollBy(0, 50);
        list.scrollBy(0, 50);
        assertEquals(0, loads[0]);

        // Jumps to row 18 of 20. Idling lets that layout pass finish, so the next scroll starts
        // from near the end.
        list.scrollToPosition(18);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollBy(0, 50);
        assertEquals(1, loads[0]);
        assertTrue(adapter.loadRequested);

        // A further scroll while loadRequested is still set must leave the count at 1.
        list.scrollBy(0, 50);
        assertEquals(1, loads[0]);
    }
}
