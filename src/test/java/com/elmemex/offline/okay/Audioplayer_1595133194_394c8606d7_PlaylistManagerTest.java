/*
 * Binds the shared PlaylistManagerCase tests to Audioplayer_1595133194_394c8606d7_PlaylistManager.
 * Each hook forwards to the manager's static method of the same meaning, so the inherited tests
 * build their action names from its prefix and read its current playlist and flags.
 */
package com.elmemex.offline.okay;

import android.content.ContextWrapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1595133194_394c8606d7_PlaylistManagerTest extends PlaylistManagerCase {
    @Override
    Class<?> manager() {
        return Audioplayer_1595133194_394c8606d7_PlaylistManager.class;
    }

    @Override
    String prefix() {
        return Audioplayer_1595133194_394c8606d7_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist current() {
        return Audioplayer_1595133194_394c8606d7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrent(Playlist playlist) {
        Audioplayer_1595133194_394c8606d7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoading(ContextWrapper context) {
        return Audioplayer_1595133194_394c8606d7_PlaylistManager.isLoading(context);
    }

    @Override
    boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1595133194_394c8606d7_PlaylistManager.isExpanding(context);
    }

    @Override
    boolean isSaving(ContextWrapper context) {
        // The saving hook asks isSaving alone. The inherited broken-file test expects it to be
        // false after a failed load.
        return Audioplayer_1595133194_394c8606d7_PlaylistManager.isSaving(context);
    }
}
