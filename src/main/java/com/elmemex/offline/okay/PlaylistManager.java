/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reporting each
 * outcome through local broadcasts. It also writes a LoadStatus to SharedPreferences so other
 * components can check progress through the static helpers. A LOAD intent reads a playlist file
 * through Playlist.PlaylistFile, checks its age and stores the result in the static
 * currentPlaylist. EXPAND builds a fuller playlist from that current one and four string-array
 * resources through Playlist.PlaylistExpander, and can then save it; SAVE writes currentPlaylist
 * to a file, so both depend on an earlier load or setCurrentPlaylist. CANCEL is handled on the
 * main thread by flagging the fields that the worker checks after each step returns.
 */
package com.elmemex.offline.okay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds only the last status; getStatus reads it with any
     * ContextWrapper, so the status can be queried without a reference to the service.
     */
    private static final String PREFS_NAME = "com.elmemex.offline.okay.Audioplayer_1595130158_17f5d4c28c.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are shared between threads: onStartCommand and onDestroy run on the main
     * thread, while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcasts take EXTRA_STATUS from
     * here.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    //INTENT ACTIONS
    // - In
    private static final String ACTION_LOAD = "com.elmemex.offline.okay.Audioplayer_1595130158_17f5d4c28c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elmemex.offline.okay.Audioplayer_1595130158_17f5d4c28c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elmemex.offline.okay.Audioplayer_1595130158_17f5d4c28c.PlaylistManager.action.SAVE";
    /**
     * Handled directly in onStartCommand rather than queued behind running work, so it can
     * interrupt a load or expand in progress.
     */
    public static final String ACTION_CANCEL = "com.elmemex.offline.okay.Audioplayer_1595130158_17f5d4c28c.PlaylistManager.action.CANCEL";
    // - Out
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elmemex.offline.okay.Audioplayer_1595130158_17f5d4c28c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elmemex.offline.okay.Audioplayer_1595130158_17f5d4c28c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elmemex.offline.okay.Audioplayer_1595130158_17f5d4c28c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elmemex.offline.okay.Audioplayer_1595130158_17f5d4c28c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.elmemex.offline.okay.Audioplayer_1595130158_17f5d4c28c.PlaylistManager.broadcast.ERROR";

    // Extra keys (in)
    private static final String EXTRA_FILENAME = "com.elmemex.offline.okay.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.elmemex.offline.okay.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elmemex.offline.okay.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elmemex.offline.okay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elmemex.offline.okay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elmemex.offline.okay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elmemex.offline.okay.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int arithmetic. It applies only
     * when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    // Extra keys (out)
    public static final String EXTRA_STATUS = "com.elmemex.offline.okay.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.elmemex.offline.okay.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Matches the action and broadcast strings, but not the EXTRA keys, which use a shorter
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.elmemex.offline.okay.Audioplayer_1595130158_17f5d4c28c.PlaylistManager.";
    }

    /**
     * The playlist most recently loaded, expanded or set.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audioplayer_1595130158_17f5d4c28c_PlaylistManager");
    }

    /*************
     * LIFECYCLE *
     *************/

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so broadcaster is set before any broadcast is
        // sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, loader is the PlaylistFile doing the save, so it is not marked cancelled
        // here; a running expander is cancelled in every state.
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread, possibly while onHandleIntent is busy, so cancellation
            // works only through the flags that the worker checks after loading or expanding.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still reaches super and is queued; onHandleIntent matches none of its
        // actions for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /*****************
     * INITIAL LOAD  *
     *****************/

    /**
     * Load a playlist specification.
     *
     * @return Intent with which to start the service
     */
    static Intent createIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started through
        // this intent never report STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set by either the LOAD or the EXPAND branch; stays null on every failure path.
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, because a cancel
                    // arrives asynchronously from onStartCommand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS
                        // carries whichever status loadPlaylist set, or LOADING if the loader
                        // failed without throwing.
                        if (playlist == null) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // The static field is read once, so a concurrent setCurrentPlaylist cannot change
                // which playlist this pass expands.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalId = playlistToExpand.id;
                // All four resource IDs must be supplied; a missing extra gives 0, which is not a
                // valid resource ID, so getStringArray would throw Resources.NotFoundException.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name; a null fileName passes this test,
                // but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    final Resources resources;
                    if (playlistToExpand != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Kept in a field so that onStartCommand or onDestroy can call
                            // cancel() while expand() runs.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // Carries over track index, shuffle, repeat and position so
                                // playback resumes at the same point in the expanded playlist.
                                expander.currentTrackIndex = playlistToExpand.currentTrackIndex;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expander.playbackPosition = playlistToExpand.playbackPosition;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel() from the main thread may land during expand(); that case is reported
                // as CANCELLED_EXPANDING even if build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                } else {
                    if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            // The save runs synchronously on the same worker thread, so the final
                            // status becomes SAVED or ERROR_SAVING rather than EXPANDED.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING, so this first call only marks
                // the state early.
                setStatus(LoadStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    /**
     * The field is static, so every service instance and any other component in the process share
     * one current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets EXPAND and SAVE work on a playlist this service never loaded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field so that CANCEL or onDestroy can mark it cancelled while load() is
        // running.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // now is taken before load(), so the time spent reading the file does not add to
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.lastModified;
                    // Example: with maxAge 86,400,000 and lastModified 90,000,000 ms before now,
                    // age exceeds maxAge, so status is STALE and null is returned. A negative age,
                    // meaning the file time is in the future, is also stale; a maxAge of 0 or less
                    // skips the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // readPlaylist runs only for a file that is fresh enough, and FRESH is set
                        // only after it returns.
                        playlist = loader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**************************
     * SAVING                 *
     **************************/

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist covers SAVE or expand-then-save with no current playlist; no file is
        // touched.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // Replacing loader with a writer over the playlist means onDestroy, which sees SAVING,
            // leaves it running.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(LoadStatus.SAVED);
                    // SAVED is broadcast only after save() returns without throwing.
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Error handling
     */

    private void broadcastError(String fileName, String playlistId) {
        // EXTRA_STATUS is whatever setStatus last stored, so callers must set the status before
        // calling this.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Absent values are left out rather than sent as null extras.
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * STATUS
     */

    private void setStatus(LoadStatus newStatus) {
        // The field and the preference are updated together; the preference lets the static
        // queries see the status and keeps it after the service is destroyed.
        this.status = newStatus;
        saveStatus(PREFS_STATUS_KEY, newStatus);
    }

    static boolean isLoading(ContextWrapper c) {
        LoadStatus status = getStatus(c);
        // EXPANDING counts as loading as well.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        LoadStatus status = getStatus(c);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever saved. valueOf throws IllegalArgumentException if
     * the stored name is not a LoadStatus constant.
     */
    private static LoadStatus getStatus(ContextWrapper c) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            String statusName = prefs.getString(PREFS_STATUS_KEY, LoadStatus.UNKNOWN.name());
            status = LoadStatus.valueOf(statusName);
        }
        return status;
    }

    private void saveStatus(String key, LoadStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows, and receivers that query getStatus see it.
                editor.commit();
            }
        }
    }
}
