/*
 * Plays one URL per PLAY command as a started service, with a new MediaPlayer for each command.
 * The static playlist is handed in by the playlist managers and shared with every command. Each
 * command first releases the previous player, records its position, then sets the playlist's track
 * index and resets its position. A finished track, a failed setup or a command other than PLAY
 * stops the service.
 */
package com.elmemex.offline.okay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: plays one URL at a time with MediaPlayer, and records in the playlist that the
 * PlaylistManagers hand it which track plays and where playback stopped.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.elmemex.offline.okay.AudioService.action.PLAY";
    static final String EXTRA_URL = "com.elmemex.offline.okay.extra.URL";
    static final String EXTRA_TRACK_INDEX = "com.elmemex.offline.okay.extra.TRACK_INDEX";

    /**
     * The field is volatile because it is written by whatever thread calls the two setters.
     * Readers copy it into a local, so it cannot turn null between the check and its use.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * This helper packs the URL and track index into the intent that onStartCommand reads.
     */
    static void play(Context context, String url, int trackIndex) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releasing first means only one MediaPlayer exists at a time, even when a command arrives
        // mid-playback.
        stopPlayer();
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            Playlist current = playlist;
            if (current != null) {
                // Without a TRACK_INDEX extra, the playlist keeps its current index.
                current.currentTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, current.currentTrackIndex);
                current.playbackPosition = 0;
            }
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_URL));
                // prepareAsync returns at once, and onPrepared starts playback. Returning here
                // keeps the service running until completion.
                player.prepareAsync();
                return START_NOT_STICKY;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                // A bad data source releases the player and falls through to stopSelf.
                stopPlayer();
            }
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPlayer();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    /**
     * Records where playback stopped, then releases the player.
     */
    private void stopPlayer() {
        if (player != null) {
            Playlist current = playlist;
            // Before preparation finishes, or after completion, isPlaying is false, so no position
            // is recorded.
            if (current != null && player.isPlaying()) {
                current.playbackPosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
