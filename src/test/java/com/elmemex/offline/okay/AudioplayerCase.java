/*
 * Before each test the current playlist is cleared and the screen shown. The test waits for the
 * list's adapter, then lays the list out so its rows exist. Tests click rows or call play, then
 * wait for the shadow MediaPlayer, the latest alert dialog or the latest toast. They cover listing
 * and playing sample tracks, playing a .m3u playlist's first entry or a toast saying why not, and
 * long-press track info or its failure toast.
 */
package com.elmemex.offline.okay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The tests each player screen passes; a subclass names the screen and its manager.
 */
public abstract class AudioplayerCase {
    /**
     * The URLs of the first two sample tracks, as the tests expect them.
     */
    static final String MORNING = "https://example.com/audio/morning.mp3";
    static final String EVENING = "https://example.com/audio/evening.mp3";

    Host host;
    Audioplayer screen;
    /**
     * Every MediaPlayer created, in order; played() reads the last one.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    abstract Class<? extends Audioplayer> screen();

    abstract void setCurrent(Playlist playlist);

    @Before
    public void setUp() {
        // With no current playlist, the screen lists its three sample tracks.
        setCurrent(null);
        host = new Host();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        screen = host.show(screen());
        host.await(() -> screen.list.getAdapter() != null);
        // RecyclerView creates view holders only during layout; without this,
        // findViewHolderForAdapterPosition returns null.
        screen.list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.list.layout(0, 0, 1080, 1920);
    }

    @After
    public void tearDown() {
        host.close();
    }

    View track(int position) {
        // Only positions laid out in the 1080 by 1920 area have a holder.
        return screen.list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Waits for AudioService to play, and returns what its MediaPlayer plays.
     */
    String played() {
        // Playing goes through AudioService, so this waits until the newest player reaches
        // STARTED.
        host.await(() -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        return players.get(players.size() - 1).getDataSource().toString();
    }

    /**
     * The message of the dialog shown last.
     */
    String dialog() {
        // Gives "" when no dialog has been shown, so await conditions using startsWith can poll
        // safely.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void listsTheSampleTracksAndPlaysATappedOne() {
        assertEquals(3, screen.list.getAdapter().getItemCount());
        assertEquals("Morning", ((TextView) track(0)).getText().toString());
        assertEquals("Live radio", ((TextView) track(2)).getText().toString());

        // Media info is registered before the click, since the shadow player needs it to play
        // EVENING.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EVENING), new ShadowMediaPlayer.MediaInfo(60000, 0));
        track(1).performClick();
        assertEquals(DataSource.toDataSource(EVENING).toString(), played());
    }

    @Test
    public void playsAPlaylistsFirstEntryOrShowsWhyItCannot() throws IOException {
        // An .m3u with a comment line and two relative entries, so the first entry resolves to
        // /first.mp3 on the same server.
        HttpServer server = Host.serve(200, "audio/x-mpegurl", "#EXTM3U\n/first.mp3\n/second.mp3\n".getBytes(), "/radio.m3u");
        String first = Host.url(server, "/first.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(60000, 0));
        screen.play(new AudioItem("Radio", Host.url(server, "/radio.m3u"), "stream"));
        assertEquals(DataSource.toDataSource(first).toString(), played());

        String missing = Host.url(server, "/missing.m3u");
        // /missing.m3u is not among the served paths, so the read fails and the
        // unable_to_read_playlist toast names the URL.
        screen.play(new AudioItem("Gone", missing, "stream"));
        String message = screen.getString(R.string.unable_to_read_playlist, missing);
        host.await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        server.stop(0);
    }

    @Test
    public void showsALongPressedTracksInfoOrWhyItCannot() {
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        track(0).performLongClick();
        // The info message starts with the title and a newline, holds the metadata, and ends with
        // the URL.
        host.await(() -> dialog().startsWith("Morning\n"));
        String info = dialog();
        assertTrue(info, info.contains("The Larks") && info.contains("Dawn") && info.contains("Folk") && info.endsWith(MORNING));

        // Reading EVENING's metadata throws, which leads to the unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EVENING), new IllegalArgumentException("unreadable"));
        track(1).performLongClick();
        host.await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));

        // No metadata is registered for the live radio track, yet its info dialog still opens with
        // its title.
        track(2).performLongClick();
        host.await(() -> dialog().startsWith("Live radio\n"));
    }
}
