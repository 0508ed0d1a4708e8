/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome by local broadcast. A load reads a file
 * into a Playlist only if the file is young enough. An expand rebuilds the static current playlist
 * from four string-array resources and can then save it. A save writes the current playlist to a
 * file. Each status change is kept both in a volatile field and in private SharedPreferences,
 * which the static isLoading, isSaving and isExpanding helpers read from other components. A
 * cancel intent takes effect in onStartCommand on the main thread, by flagging the running loader
 * or expander.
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

public class Audioplayer_1595131962_37e51facd6_PlaylistManager extends IntentService {

	/**
	 * Used both as the base of every action string and as the SharedPreferences file name, so
	 * changing it changes the broadcast actions and loses the stored status.
	 */
	private static final String NAME = "com.elmemex.offline.okay.Audioplayer_1595131962_37e51facd6" + ".PlaylistManager";

	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist.
	 * Expand and save read it, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker. The same field holds the loader during a load and the writer during a
	 * save, so a cancel reaches whichever one is running.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Mirrors the last value written to preferences. Its name is sent as the status extra in error
	 * and not-loaded broadcasts.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives, later intents handled by the same service
	 * instance also see it.
	 */
	private volatile boolean cancelled;

	/**
	 * Must stay declared above the ACTION_ constants that append to it, because static fields are
	 * initialized in textual order and this one is not a compile-time constant.
	 */
	private final static String ACTION_BASE = getActionPrefix() + "action.";

	/**
	 * Creates an intent that loads a playlist from a file, regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595131962_37e51facd6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check. Leaving the extra out would apply
		// MAX_AGE_DEFAULT instead.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the specified file, unless the file is older than maxAge (when maxAge > 0).
	 * Exceptions are trapped.  Intended for use while IntentService is running in background.
	 * Returns loaded playlist, or null if failed to load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistFile();

		if (playlistLoader != null) {

			try {

				//determine age of existing file (if any)

				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					//nothing to load
				}
				else {
					// Example: with maxAge 86,400,000 and a file modified two hours ago, age is
					// 7,200,000 and the playlist is read. A modification time in the future gives
					// a negative age, which is rejected as STALE unless maxAge is 0 or less.
					long age = now - playlistLoader.lastModified;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told before onHandleIntent replaces currentPlaylist and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						//file is too old
						setStatus(LoadStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or a missing file would be reported as ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Common prefix for intent actions and message broadcasts.
	 */
	public static String getActionPrefix() {
		return NAME+".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audioplayer_1595131962_37e51facd6_PlaylistManager() {
		super("Audioplayer_1595131962_37e51facd6_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Handled here rather than in onHandleIntent because that method would only see the cancel
		// after the running job finished. The intent is still passed to super and queued, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				//stop the running load or save
				playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// A save in progress is not cancelled on destroy, so a file being written is not
		// interrupted.
		if (status != LoadStatus.SAVING
			&& playlistLoader != null
			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
	  		//stop the running load
	  		playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null
			&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(LoadStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means the one-day default applies, not "any age".
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_DEFAULT);
				Playlist playlist = null;

				// A null or empty filename skips the load and reports ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns. A cancel through any of
					// the three flags reports CANCELLED_LOADING, even if a playlist was read.
					if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
						return;
					}
				}
				else {
					setStatus(LoadStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(LoadStatus.EXPANDING);

				// Expanding needs a playlist already set by a load or by setCurrentPlaylist.
				// Without one, it reports ERROR_EXPANDING.
				final Playlist compact = currentPlaylist;
				if (compact == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				Playlist expanded = null;

				String playlistId = null;

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				String filename = null;
				boolean save = false;

				if (compact != null) {

					playlistId = compact.id;

					// Each resource id defaults to 0 when its extra is absent. getStringArray
					// throws Resources.NotFoundException for an id that does not exist, so callers
					// must supply all four ids.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag set and a non-empty filename. A null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Checking for cancellation here avoids reading the four resource arrays at all.
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, compact.id);
					return;
				}
				else if (compact != null) {

					final Resources resources = getResources();

					if (resources != null) {

						playlistExpander = new Playlist.PlaylistExpander(compact.id, compact.name);

						if (playlistExpander != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The playback state is copied from the compact playlist so the
							// expanded one resumes at the same track and position.
							playlistExpander.currentTrackIndex = compact.currentTrackIndex;
							playlistExpander.repeatMode = compact.repeatMode;
							playlistExpander.shuffleMode = compact.shuffleMode;
							playlistExpander.playbackPosition = compact.playbackPosition;

							expanded = playlistExpander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancelled expander wins over any playlist it may have built.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				else if (expanded != null) {
					setStatus(LoadStatus.EXPANDED);
					// Receives the expanded playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expanded);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is replaced only after AudioService has seen it and before the
					// broadcast goes out.
					currentPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcast);
					// The save runs on the same worker after the expanded broadcast, so the status
					// moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(LoadStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The save uses the shared currentPlaylist, so with none loaded this reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// see onStartCommand()
			}
		}
	}

	/**
	 * Saves playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to the error broadcast. A
		// null filename is then left out of the extras.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// Assigned to the shared field so that a cancel intent can reach the writer.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				//report success
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//report error
		setStatus(LoadStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Helper for setting status.
	 * Updates this.status and stores status in preferences.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		// Every status change is persisted, so the static readers in other components see it
		// without talking to the service.
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcasts playlist saved notification.
	 */
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Saves status to preferences.
	 */
	private void saveStatus(String key, LoadStatus status) {
		final SharedPreferences pref = getSharedPreferences(NAME, MODE_PRIVATE);
		if (pref == null) { return; }
		final SharedPreferences.Editor editor = pref.edit();
		if (editor == null) { return; }
		// commit writes before returning, so the stored status is in place before any broadcast
		// that follows.
		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * Broadcasts error notice.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers set the status before sending the error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static final String ACTION_LOAD = ACTION_BASE+"LOAD";
	static final String ACTION_SAVE = ACTION_BASE+"SAVE";
	static final String ACTION_EXPAND = ACTION_BASE+"EXPAND";
	static final String ACTION_CANCEL = ACTION_BASE+"CANCEL";

	static final String EXTRA_STATUS = "com.elmemex.offline.okay.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.elmemex.offline.okay.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE = "com.elmemex.offline.okay.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elmemex.offline.okay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.elmemex.offline.okay.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.elmemex.offline.okay.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elmemex.offline.okay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.elmemex.offline.okay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.elmemex.offline.okay.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Default maximum age of the playlist file in milliseconds (one day).
	 */
	static final long MAX_AGE_DEFAULT = 1000*60*60*24;

	public static final String ACTION_BROADCAST_BASE = getActionPrefix() + "broadcast.";

	/**
	 * Action for a broadcast Intent that indicates playlist loaded message.
	 * (Filename and id of the loaded playlist are extras.)
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";

	/**
	 * Action for a broadcast Intent that indicates playlist saved message.
	 * (Filename of the saved playlist is an extra.)
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";

	/**
	 * Action for a broadcast Intent that indicates playlist expanded message.
	 * (Id of the expanded playlist is an extra.)
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";

	/**
	 * Action for a broadcast Intent that indicates playlist not loaded message.
	 * (Status and filename of not-loaded playlist are extras.)
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

	/**
	 * Action for a broadcast Intent that indicates an error or cancellation.
	 * (Status and, if known, filename and playlist id are extras.)
	 */
	public static final String ACTION_ERROR = ACTION_BROADCAST_BASE + "ERROR";

	/**
	 * Returns true if the stored status says a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		// EXPANDING counts as loading, because an expand also builds the current playlist.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expand can end in a save of the expanded
		// playlist.
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	private static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(NAME, MODE_PRIVATE);
		// With no stored entry, the result is UNKNOWN. valueOf throws IllegalArgumentException for
		// a stored name that is no longer a LoadStatus constant, so renaming a constant breaks
		// reading older stored values.
		if (pref != null && pref.contains("STATUS")) {
			status = LoadStatus.valueOf(pref.getString("STATUS",
					LoadStatus.UNKNOWN.name()));
		}
		return status;
	}
}
