/*
 * Runs the inherited AudioplayerCase tests on the Audioplayer_1595133194_394c8606d7 screen,
 * setting its current playlist through Audioplayer_1595133194_394c8606d7_PlaylistManager.
 */
package com.elmemex.offline.okay;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1595133194_394c8606d7Test extends AudioplayerCase {
    @Override
    Class<? extends Audioplayer> screen() {
        return Audioplayer_1595133194_394c8606d7.class;
    }

    @Override
    void setCurrent(Playlist playlist) {
        Audioplayer_1595133194_394c8606d7_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
