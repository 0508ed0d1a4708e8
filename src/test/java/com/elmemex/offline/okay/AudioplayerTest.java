package com.elmemex.offline.okay;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startsAndListsTheSampleTracks() {
        final Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        host.await(() -> activity.list.getAdapter() != null);
        assertEquals(3, activity.list.getAdapter().getItemCount());
    }
}
