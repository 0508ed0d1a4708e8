/*
 * Runs the PlaylistManagerCase tests against PlaylistManager, forwarding each hook to the static
 * method of the same meaning.
 */
package com.elmemex.offline.okay;

import android.content.ContextWrapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends PlaylistManagerCase {
    @Override
    Class<?> manager() {
        return PlaylistManager.class;
    }

    @Override
    String prefix() {
        return PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist current() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrent(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoading(ContextWrapper context) {
        return PlaylistManager.isLoading(context);
    }

    @Override
    boolean isExpanding(ContextWrapper context) {
        return PlaylistManager.isExpanding(context);
    }

    @Override
    boolean isSaving(ContextWrapper context) {
        // The saving hook asks isSavingOrExpanding, so here an expand in progress also counts as
        // saving. The broken-file test expects it to be false.
        return PlaylistManager.isSavingOrExpanding(context);
    }
}
