/*
 * Checks that ColumnGridLayoutManager fits its span count to the list width in landscape and keeps
 * the asked-for count in portrait. It also checks that DetachingRecyclerView drops its adapter
 * once removed from its parent. columns() lays a fresh list out at a given width, attaches a
 * manager asking for 3 columns, then reads the count.
 */
package com.elmemex.offline.okay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    int columns(int listWidth) {
        DetachingRecyclerView list = new DetachingRecyclerView(app);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(app, 3);
        list.setLayoutManager(layout);
        // Laying out first gives the list its width by the time the manager is attached.
        list.layout(0, 0, listWidth, 400);
        layout.onAttachedToWindow(list);
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void inLandscapeTheColumnsKeepTheWidthTheScreenGives() {
        // A 1600-wide list keeps the 3 asked-for columns, while 2600 fits a fourth.
        assertEquals(3, columns(1600));
        assertEquals(4, columns(2600));

        // A layout that comes after the list changed its manager sets this manager's columns only.
        DetachingRecyclerView list = new DetachingRecyclerView(app);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(app, 3);
        list.setLayoutManager(layout);
        layout.onAttachedToWindow(list);
        LinearLayoutManager other = new LinearLayoutManager(app);
        list.setLayoutManager(other);
        list.layout(0, 0, 2600, 400);
        // Here the 2600 width arrives through the global layout pass rather than the attach.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, layout.getSpanCount());
        assertSame(other, list.getLayoutManager());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void inPortraitTheDesiredColumnsStay() {
        // Even at 2600 wide, portrait leaves the 3 asked-for columns.
        assertEquals(3, columns(2600));
    }

    @Test
    public void theListDropsItsAdapterWhenDetached() {
        Host host = new Host();
        Audioplayer screen = host.show(Audioplayer.class);
        // Waiting for the adapter ensures that the removal is what clears it.
        host.await(() -> screen.list.getAdapter() != null);
        ((ViewGroup) screen.list.getParent()).removeView(screen.list);
        assertNull(screen.list.getAdapter());
        host.close();
    }
}
