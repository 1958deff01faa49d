/*
 * Checks how ColumnGridLayoutManager turns a base column count into a span count from the
 * RecyclerView's measured width and the screen size. The wide-screen cases expect the count to
 * change and the narrow-screen case expects it to stay as given. Every test sets the screen
 * through the Config qualifiers and lets the main looper run so layout passes happen.
 */
package com.evrodex.moreandmore.vgz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** Puts the RecyclerView, 1600 px wide, in the real activity's window. */
    private static RecyclerView attach(Activity activity, RecyclerView recyclerView) {
        FrameLayout root = new FrameLayout(activity);
        // The view is 1600 px wide in every test, so the wide and narrow cases differ only in the
        // screen qualifier.
        root.addView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        activity.setContentView(root);
        return recyclerView;
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-land-mdpi")
    public void wideScreenTakesTheColumnCountNearestTheReferenceWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = attach(activity, new RecyclerView(activity));
        // Idling the main looper runs the layout pass, so the view already has its 1600 px width
        // before the manager is set.
        shadowOf(Looper.getMainLooper()).idle();

        // Reference 1200 px (the narrower side) over 3 columns is 400 px; 1600 / 4 = 400.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        assertEquals(4, manager.getSpanCount());

        // Detached and attached again, as a pager page scrolled away and back.
        ((FrameLayout) recyclerView.getParent()).removeView(recyclerView);
        attach(activity, recyclerView);
        // Removing the view and adding it back must leave the count at 4, neither reset to 3 nor
        // worked out again to something else.
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-land-mdpi")
    public void viewWithoutWidthYetChangesItsCountOnTheNextGlobalLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        attach(activity, recyclerView);
        // The manager is set before the view has been laid out, so it has no width to work from
        // yet and keeps the given 3.
        assertEquals(3, manager.getSpanCount());

        // Idling runs the layout pass and the global-layout callback that follows it, after which
        // the 1600 px width gives 4 columns.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void narrowScreenKeepsTheGivenCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = attach(activity, new RecyclerView(activity));
        // On a 360 by 640 screen the view is still laid out at 1600 px before the manager is set,
        // yet the count must stay at 3.
        shadowOf(Looper.getMainLooper()).idle();

        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());
    }
}
