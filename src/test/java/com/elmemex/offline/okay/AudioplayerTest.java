/*
 * Runs the inherited AudioplayerCase screen tests against Audioplayer, with the current playlist
 * set through PlaylistManager.
 */
package com.elmemex.offline.okay;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest extends AudioplayerCase {
    @Override
    Class<? extends Audioplayer> screen() {
        return Audioplayer.class;
    }

    @Override
    void setCurrent(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }
}
