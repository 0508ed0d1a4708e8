/*
 * Plays a URL through AudioService under Robolectric with a shadow MediaPlayer. It checks the
 * playlist handed to onPlaylistLoaded: the track index is recorded on play, and the position when
 * the service is destroyed.
 */
package com.elmemex.offline.okay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void playsAUrlAndRecordsTheTrackAndWherePlaybackStopped() {
        String url = "https://example.com/audio/evening.mp3";
        // 60000 ms long and ready with no preparation delay; the shadow player can play only a
        // source that has media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Playlist playlist = new Playlist("mix", "Mix");
        AudioService.onPlaylistLoaded(playlist);

        // Robolectric starts no service by itself, so the test takes the started intent and runs
        // it through a ServiceController.
        AudioService.play(RuntimeEnvironment.getApplication(), url, 1);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        // Idling the main looper 1500 ms advances the shadow player's position by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        assertEquals(1, playlist.currentTrackIndex);

        service.destroy();
        // The position saved on destroy is the 1500 ms idled above, and the player has been
        // released.
        assertEquals(1500, playlist.playbackPosition);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
