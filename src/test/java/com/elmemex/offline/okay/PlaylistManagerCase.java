/*
 * Shared tests for a playlist manager service, reached only through the abstract hooks a subclass
 * fills in: the action prefix, the static current playlist, and the loading, expanding and saving
 * flags. setUp clears the current playlist and registers for the five result broadcasts before any
 * request. send clears the collected broadcasts, starts the service with one intent and returns
 * the first answer, so each assertion concerns that single request. Playlists move between the
 * in-memory current playlist and files in the app's private storage, named by the FILENAME extra.
 */
package com.elmemex.offline.okay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The tests each PlaylistManager service passes; a subclass names the manager.
 */
public abstract class PlaylistManagerCase {
    /**
     * Extra keys use this fixed prefix for every subclass, unlike action names, which come from
     * prefix().
     */
    static final String EXTRA = "com.elmemex.offline.okay.PlaylistManager.extra.";

    Host host;

    /**
     * The service class every request intent is addressed to.
     */
    abstract Class<?> manager();

    abstract String prefix();

    abstract Playlist current();

    abstract void setCurrent(Playlist playlist);

    abstract boolean isLoading(ContextWrapper context);

    abstract boolean isExpanding(ContextWrapper context);

    abstract boolean isSaving(ContextWrapper context);

    @Before
    public void setUp() {
        // Starts each test with no current playlist, which the error tests for expanding, saving
        // and loading rely on.
        setCurrent(null);
        host = new Host().listen(prefix() + "broadcast.PLAYLIST_LOADED", prefix() + "broadcast.PLAYLIST_NOT_LOADED",
                prefix() + "broadcast.PLAYLIST_EXPANDED", prefix() + "broadcast.PLAYLIST_SAVED", prefix() + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    Intent request(String action, String fileName) {
        // Action names are prefix() + "action." + a verb such as LOAD; the explicit component
        // sends the intent to manager().
        Intent intent = new Intent(prefix() + "action." + action, null, host.app, manager());
        return intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Sends the request and returns the manager's first answer to it.
     */
    Intent send(Intent intent) {
        // Clearing first makes get(0) the first broadcast for this request. await fails after ten
        // seconds if nothing arrives.
        host.broadcasts.clear();
        host.start(intent);
        host.await(() -> !host.broadcasts.isEmpty());
        return host.broadcasts.get(0);
    }

    Intent expand(String fileName) {
        // Asks the manager to fill the current playlist from the sample track arrays and then save
        // it under fileName.
        return request("EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.sample_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sample_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sample_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sample_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsSavesAndLoadsBack() {
        Playlist compact = new Playlist("mix", "Mix");
        // The current playlist holds only position state and no tracks. Expanding must keep these
        // values while adding the three sample tracks.
        compact.currentTrackIndex = 2;
        compact.shuffleMode = true;
        compact.repeatMode = 1;
        compact.playbackPosition = 4500;
        setCurrent(compact);

        Intent expanded = send(expand("mix.playlist"));
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow the EXPANDED one that send
        // returned.
        host.awaitBroadcast(prefix() + "broadcast.PLAYLIST_SAVED");
        Playlist playlist = current();
        assertEquals("mix", playlist.id);
        assertEquals(3, playlist.tracks.size());
        assertEquals("Evening", playlist.tracks.get(1).title);
        assertEquals("https://example.com/audio/evening.mp3", playlist.tracks.get(1).url);
        assertEquals(2, playlist.currentTrackIndex);
        assertTrue(playlist.shuffleMode);
        assertEquals(1, playlist.repeatMode);
        assertEquals(4500, playlist.playbackPosition);

        // The player records its track in the expanded playlist.
        String url = playlist.tracks.get(0).url;
        // Robolectric's media player needs media info registered for a data source before it can
        // prepare it: a duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService.play(host.app, url, 0);
        // AudioService.play only asks for the service, and startServices starts it. Because the
        // URL played is the first track, the recorded index moves from 2 to 0.
        host.startServices();
        assertEquals(0, current().currentTrackIndex);

        // With the current playlist cleared, the 3 tracks and position 4500 can only come from
        // reading mix.playlist back.
        setCurrent(null);
        Intent loaded = send(request("LOAD", "mix.playlist"));
        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, current().tracks.size());
        assertEquals(4500, current().playbackPosition);
    }

    @Test
    public void reportsWhyNothingWasLoaded() {
        Intent missing = send(request("LOAD", "missing.playlist"));
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // An empty file name is an error, not a missing file: it gives ERROR with ERROR_LOADING
        // rather than NOT_FOUND.
        Intent unnamed = send(request("LOAD", ""));
        assertEquals(prefix() + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));

        setCurrent(new Playlist("old", "Old"));
        send(request("SAVE", "old.playlist"));
        File file = host.app.getFileStreamPath("old.playlist");
        // Back-dates the file by 7,200,000 ms (two hours), so a MAX_AGE_MILLISECS of 3,600,000
        // (one hour) makes it STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000));
        Intent stale = send(request("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60 * 60 * 1000L));
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFileWithNoPlaylistLeavesTheStatusLoading() throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, so this writes into the same private file store the
        // manager reads by FILENAME.
        try (FileOutputStream out = host.app.openFileOutput("broken.playlist", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent broken = send(request("LOAD", "broken.playlist"));
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
        // A file that does not parse gives PLAYLIST_NOT_LOADED with status LOADING. The loading
        // flag stays set, while expanding and saving stay clear.
        assertEquals("LOADING", broken.getStringExtra(EXTRA + "STATUS"));
        assertTrue(isLoading(host.app));
        assertFalse(isExpanding(host.app));
        assertFalse(isSaving(host.app));
    }

    @Test
    public void expandingOrSavingNeedsACurrentPlaylist() {
        // setUp left no current playlist, so expanding has nothing to fill.
        Intent expand = send(expand("none.playlist"));
        assertEquals(prefix() + "broadcast.ERROR", expand.getAction());
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));

        Intent save = send(request("SAVE", "none.playlist"));
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));
        // A failed save must not create the file.
        assertFalse(host.app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void aCancelMakesTheNextRequestReportCancelled() {
        setCurrent(new Playlist("kept", "Kept"));
        // Saves a real file first, so the LOAD below would succeed if there were no cancel.
        send(request("SAVE", "kept.playlist"));
        setCurrent(null);

        // CANCEL gets no wait for a broadcast. Its effect shows on the next request, which reports
        // CANCELLED_LOADING, loads nothing and clears the loading flag.
        host.start(new Intent(prefix() + "action.CANCEL", null, host.app, manager()));
        Intent load = send(request("LOAD", "kept.playlist"));
        assertEquals(prefix() + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        assertNull(current());
        assertFalse(isLoading(host.app));
    }
}
