package com.elmemex.offline.okay;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the playback state that is saved with it.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String id;
    public final String name;
    public int currentTrackIndex;
    public boolean shuffleMode;
    public int repeatMode;
    public int playbackPosition;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist's file in the app's files folder.
     */
    public static class PlaylistFile {
        /**
         * Where a PlaylistFile or a PlaylistExpander stands. CANCELLED may be set from another
         * thread.
         */
        public enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        public volatile LoadState state = LoadState.PENDING;
        public long lastModified;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist that the file holds. A file that holds no playlist leaves the state
         * FAILED, and a load marked CANCELLED meanwhile keeps no playlist; neither throws.
         */
        public void load(Context context, String name) throws IOException {
            state = LoadState.RUNNING;
            File file = context.getFileStreamPath(name);
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            Object read = null;
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                read = in.readObject();
            } catch (ClassNotFoundException | ObjectStreamException | EOFException e) {
                // Not a playlist: read stays null and the load fails below.
            }
            if (state == LoadState.CANCELLED) {
                playlist = null;
            } else if (read instanceof Playlist) {
                playlist = (Playlist) read;
                state = LoadState.FINISHED;
            } else {
                state = LoadState.FAILED;
            }
        }

        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String name) throws IOException {
            state = LoadState.RUNNING;
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
                out.writeObject(playlist);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            state = LoadState.FINISHED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id and name from track resources, carrying over the
     * playback state set on its fields.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        public int currentTrackIndex;
        public boolean shuffleMode;
        public int repeatMode;
        public int playbackPosition;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per file, titled by the title at its index, or by the file where titles
         * run short. Stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistFile.LoadState.RUNNING;
            for (int i = 0; i < files.length && state != PlaylistFile.LoadState.CANCELLED; i++) {
                String title = i < titles.length ? titles[i] : files[i];
                String type = i < trackTypes.length ? trackTypes[i] : "";
                tracks.add(new AudioItem(title, files[i], type));
            }
            if (state != PlaylistFile.LoadState.CANCELLED) {
                state = PlaylistFile.LoadState.FINISHED;
            }
            return this;
        }

        /**
         * Returns null when there are no tracks or the expansion was cancelled.
         */
        public Playlist build() {
            if (tracks.isEmpty() || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.currentTrackIndex = currentTrackIndex;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playbackPosition = playbackPosition;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistFile.LoadState.CANCELLED;
        }
    }
}
