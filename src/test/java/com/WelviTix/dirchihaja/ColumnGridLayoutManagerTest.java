/*
 * Checks under Robolectric how ColumnGridLayoutManager sets its column count from the screen
 * configuration, and that DetachingRecyclerView drops its adapter when it leaves the window.
 * layOut puts the view in a 2000 by 500 pixel frame in a set-up activity. It then idles the main
 * looper so layout has run before the count is read.
 */
package com.WelviTix.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private ColumnGridLayoutManager layOut(DetachingRecyclerView view, int spanCount) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, spanCount);
        view.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        // At mdpi one pixel is one dp, which the worked numbers in the tablet test depend on.
        root.addView(view, new FrameLayout.LayoutParams(2000, 500));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1600dp-h1000dp-mdpi")
    public void tabletPicksTheColumnCountNearestTheTargetWidth() {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        DetachingRecyclerView view = new DetachingRecyclerView(context);
        ColumnGridLayoutManager manager = layOut(view, 4);
        // 1600 dp / 4 gives a 400 px target: a 2000 px view is nearest it at 5 columns.
        assertEquals(5, manager.getSpanCount());
        // Attached again, it computes from the given 4 columns, not from the 5 it chose.
        ViewGroup root = (ViewGroup) view.getParent();
        // Removing the view and adding it back detaches and reattaches it, and the count must
        // still be 5.
        root.removeView(view);
        root.addView(view, new FrameLayout.LayoutParams(2000, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneKeepsTheGivenCount() {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        assertEquals(4, layOut(new DetachingRecyclerView(context), 4).getSpanCount());
    }

    @Test
    public void detachingRecyclerViewGivesUpItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        // Attached first so that the later removal takes the view out of a window.
        layOut(view, 1);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        assertNotNull(view.getAdapter());
        ((ViewGroup) view.getParent()).removeView(view);
        // Removing it from its parent took it out of the window: the adapter is gone and no child
        // views are left.
        assertNull(view.getAdapter());
        assertEquals(0, view.getChildCount());
    }
}
