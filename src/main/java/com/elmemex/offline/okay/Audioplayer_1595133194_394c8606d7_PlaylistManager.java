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

/**
 * Runs every action on the IntentService's single worker thread, one intent at a time. Fields that
 * onStartCommand and onDestroy read from the main thread are volatile for that reason.
 */
public class Audioplayer_1595133194_394c8606d7_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.elmemex.offline.okay.Audioplayer_1595133194_394c8606d7.PlaylistManager.";

    // Name of the preferences holding the latest status
    private static final String PREFERENCES_NAME = "com.elmemex.offline.okay.Audioplayer_1595133194_394c8606d7.PlaylistManager";

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Read the latest playlist loading status.
     *
     * @param wrapper The context whose preferences hold the status.
     * @return The load status.
     */
    private static LoadStatus readStatus(ContextWrapper wrapper)
    {
        LoadStatus status = LoadStatus.UNKNOWN;

        // Check the storage for the "status" key
        SharedPreferences sharedPreferences = wrapper
                .getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        // Stored names must match LoadStatus constants. valueOf throws IllegalArgumentException
        // otherwise, so renaming a constant breaks reading a status stored under the old name.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            status = LoadStatus.valueOf(sharedPreferences.getString("STATUS",
                    LoadStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Actions of the Intents the service broadcasts.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Load intent broadcast Actions
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Save intent broadcast Action
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Expand intent broadcast Action
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Any error or cancellation intent broadcast Action
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Components send PlaylistManager Intents to load, save and add more content to the current
     * playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1595133194_394c8606d7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so a playlist loaded through this intent
        // is never declared STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String EXTRA_PREFIX = "com.elmemex.offline.okay.PlaylistManager.extra.";

    // Parameters sent with broadcasts
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    // A parameter sent with a load Intent to check whether the playlist is too stale to use.
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Parameter sent with an expand Intent, to add resources containing audio files.
    private static final String EXTRA_FILES_RESOURCE_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    // Parameters sent with an expand Intent, to add resources containing names and descriptions
    private static final String EXTRA_TITLES_RESOURCE_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    // Parameter sent with an expand Intent, to add resources containing track types
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // A parameter sent with an expand Intent to indicate whether the playlist, after expansion,
    // needs to be saved
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. Used only when a load intent carries no
     * max-age extra.
     */
    static private final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    // The current status of the playlist.
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Playlist operations take place on a thread.
     */
    public Audioplayer_1595133194_394c8606d7_PlaylistManager()
    {
        super("Audioplayer_1595133194_394c8606d7_PlaylistManager");
    }

    /**
     * Delegate to establish the PlaylistManager's role as IntentService
     * @param intent The intent to process.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Persisted before any work, so isLoading() reports true to other components while
                // the file is being read.
                setStatus(LoadStatus.LOADING);

                // Load the playlist file from intent parameters.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips the file entirely and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    // Cancellation is checked only after this returns. A cancelled load still runs
                    // to the end, but its result is dropped rather than broadcast.
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Broadcast playlist and mark 'current-ness'.
                    // If the service, the PlaylistFile or the PlaylistExpander was cancelled,
                    // discard the playlist loaded.
                    // Otherwise, broadcast the playlist information to all interested receivers.

                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled()) )
                    {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent loadSuccessBroadcastIntent = new Intent();
                            loadSuccessBroadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            loadSuccessBroadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers calling
                            // getCurrentPlaylist() already see the new playlist.
                            currentPlaylist = playlist;
                            loadSuccessBroadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            loadSuccessBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(loadSuccessBroadcastIntent);
                        }
                        else
                        {
                            Intent loadFailBroadcastIntent = new Intent();
                            loadFailBroadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadFailBroadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist last set: STALE, NOT_FOUND or
                            // ERROR_LOADING. It is still LOADING when the file reported cancel or
                            // failure without throwing.
                            loadFailBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            loadFailBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(loadFailBroadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(LoadStatus.EXPANDING);

                // Expanding needs a playlist already loaded or set in this process. Without one,
                // the action ends in ERROR_EXPANDING and no playlist id is sent.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null)
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
                else
                {
                    String playlistId = playlistToExpand.id;
                    // All four ids are required. The default 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // An empty filename forces no save. A null filename falls through to the
                    // extra, and savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(filename))
                    {
                        saveAfterExpanding = false;
                    }
                    else
                    {
                        saveAfterExpanding = intent
                                .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Do the expansion
                    Playlist updatedPlaylist = null;

                    // Once set, this flag stays true for the rest of this service instance, so
                    // every later expand here is reported as cancelled.
                    if (cancelled)
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistToExpand.id);
                        return;
                    }
                    else
                    {
                        if (playlistToExpand != null)
                        {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                        playlistToExpand.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(
                                            descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(
                                            trackTypesResId);
                                    // Copies the playback state so the expanded playlist resumes
                                    // at the same track, modes and position.
                                    expander.currentTrackIndex = playlistToExpand.currentTrackIndex;
                                    expander.shuffleMode = playlistToExpand.shuffleMode;
                                    expander.repeatMode = playlistToExpand.repeatMode;
                                    expander.playbackPosition = playlistToExpand.playbackPosition;
                                    // Expand and get the resultant playlist
                                    updatedPlaylist = expander.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // If the PlaylistExpander was cancelled, discard the updatedPlaylist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else
                    {
                        if (updatedPlaylist != null)
                        {
                            setStatus(LoadStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(updatedPlaylist);

                            // Broadcast playlist and mark 'current-ness'.
                            Intent updatedPlaylistBroadcastIntent = new Intent();
                            updatedPlaylistBroadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            updatedPlaylistBroadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, matching the load path, so
                            // receivers read the expanded playlist.
                            currentPlaylist = updatedPlaylist;
                            updatedPlaylistBroadcastIntent
                                    .putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
                            broadcaster.sendBroadcast(updatedPlaylistBroadcastIntent);

                            // The save overwrites EXPANDED with SAVED or ERROR_SAVING and sends
                            // its own broadcast.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(updatedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(LoadStatus.SAVING);
                // Saves whatever playlist is current. If there is none, or the filename is missing
                // or empty, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // We've already cancelled.
            }
        }
    }

    // Load a playlist from file
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Returns null for stale, missing, cancelled, failed or unreadable files. The status set here
     * tells these cases apart.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds)
    {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Read before loading, so the time spent reading the file does not count toward
                // its age.
                final long nowInMilliseconds = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Age is now minus the file timestamp. With the default max age of 86,400,000 ms,
                // a file written 25 h earlier (90,000,000 ms) is STALE. A timestamp in the future
                // (negative age) is also STALE. A max age of 0 or less accepts any age.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // Determine age of the playlist file in milliseconds
                    long ageInMilliseconds = nowInMilliseconds - playlistFile.lastModified;

                    // If the file is too old, load nothing.
                    // Otherwise, load the serialized Playlist from the file.
                    if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 ||
                            ageInMilliseconds > maxAgeInMilliseconds))
                    {
                        // Declare the Playlist stale
                        setStatus(LoadStatus.STALE);
                    }
                    else
                    {
                        // Create playlist from file
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex1)
            {
                // Caught before IOException because it is a subclass. Swapping the two catches
                // would report missing files as ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Expand a playlist
    private volatile Playlist.PlaylistExpander expander;

    // Save a playlist
    private void savePlaylist(Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before playlistFile is replaced, so onDestroy sees SAVING and leaves
            // the save running.
            setStatus(LoadStatus.SAVING);

            // Create a PlaylistFile to load with the Playlist and to use to save the Playlist.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);

                    setStatus(LoadStatus.SAVED);
                    sendPlaylistSaved(filename);
                }
                catch (IOException exception)
                {
                    exception.printStackTrace();

                    setStatus(LoadStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
        else
        {
            setStatus(LoadStatus.ERROR_SAVING);
            // The error broadcast carries the filename only when it is non-null.
            sendError(filename, null);
        }
    }

    // Update our latest knowledge of playlist status
    private void setStatus(final LoadStatus status)
    {
        // The field feeds sendError and onDestroy. The persisted copy lets the static isLoading,
        // isSaving and isExpanding answer without a service instance.
        this.status = status;
        persistStatus("STATUS", status);
    }

    // Is the PlaylistManager expanding the playlist?
    static boolean isExpanding(ContextWrapper wrapper)
    {
        // Reads the persisted status, so it reflects the last setStatus of any instance, including
        // one since destroyed.
        return (readStatus(wrapper) == LoadStatus.EXPANDING);
    }

    // Current Playlist
    private static Playlist currentPlaylist = null;

    /**
     * Static so the playlist survives the service stopping between intents once its queue is
     * empty.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // Broadcast completion of saving
    private void sendPlaylistSaved(final String filename)
    {
        Intent savedBroadcastIntent = new Intent();
        savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedBroadcastIntent);
    }

    // Persist the load status under the given key
    private void persistStatus(String key, final LoadStatus loadStatus)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, loadStatus.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it.
                edit.commit();
            }
        }
    }

    // Is the PlaylistManager loading a playlist?
    static boolean isLoading(ContextWrapper wrapper)
    {
        LoadStatus status = readStatus(wrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    // Is the PlaylistManager saving the playlist?
    static boolean isSaving(ContextWrapper wrapper)
    {
        LoadStatus status = readStatus(wrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    // Local broadcasts only
    private LocalBroadcastManager broadcaster;

    // Broadcast an error or cancellation
    private void sendError(String filename, String playlistId)
    {
        // EXTRA_STATUS is read from the field, so callers must call setStatus before sendError.
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorBroadcastIntent);
    }

    // Has the PlaylistManager been asked to stop?
    private volatile boolean cancelled;

    // Plumbing for service behavior.
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before any intent reaches onHandleIntent, because every broadcast path
        // dereferences it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued. That is why cancel is handled here:
     * onHandleIntent would only see it after the queued work finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If a cancellation is requested, cancel the expander or file which will stop what is
        // happening before the completion of an intent.
        // The intent may only be queued. In any event, it will stop sometime in the near future.
        // When the service has finished processing the request to cancel, the service will stop.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null) {
                    // Marks the file cancelled so the load path discards its result. Setting the
                    // flag first also covers a load that has not yet created its file.
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Leads to onDestroy, which also cancels pending or running work.
                stopSelf();
            }
        }
        // The cancel intent is still queued. onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // If the status is not SAVING, stop the PlaylistFile from loading.
        // If the status is SAVING, the PlaylistFile is saving. Do not stop it.
        if (!(status == LoadStatus.SAVING) && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning()))
        {
            // A file being saved is left alone so the save is not cut short.
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // If the expander is pending or running, cancel it
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
}
