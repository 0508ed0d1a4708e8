/*
 * A screen that shows its playlist as a two-column grid. onCreate registers a local receiver for
 * the manager's broadcasts and starts LOAD. After LOADED, or after NOT_LOADED plus a fresh
 * playlist, it asks for EXPAND with the sample track arrays. After EXPANDED it shows the tracks. A
 * tap runs a PlaylistRequest on the track URL and hands its first entry to AudioService. A long
 * press reads the track's metadata on a worker thread, behind progress dialog 3, and then shows
 * dialog 2. Subclasses swap the manager and listeners through the hook methods.
 */
package com.elmemex.offline.okay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: loads its playlist through its PlaylistManager, expands it with the sample
 * tracks, lists them, plays a tapped track and shows a long-pressed track's info. A screen of
 * another PlaylistManager extends it and overrides the methods that name the manager, its own
 * fields and its own listeners.
 */
public class Audioplayer extends Activity {

	/**
	 * The prefix of the extras that are sent to the manager.
	 */
	static final String EXTRA_PREFIX = "com.elmemex.offline.okay.PlaylistManager.extra.";
	static final int MENU_RATE_APP = 1;

	String lastErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoExtra;
	String infoUrl;
	boolean infoLoaded;

	/**
	 * The message of dialog 2, made from the info fields.
	 */
	String infoText;
	/**
	 * Reads the info of a long-pressed track; null when no reading is under way.
	 */
	volatile Thread infoReader;
	/**
	 * The list is empty until the EXPANDED broadcast, and the adapter reads its size.
	 */
	List<AudioItem> tracks = Collections.emptyList();
	/**
	 * Only the latest request is kept: a new tap or onDestroy cancels the one before it.
	 */
	PlaylistRequest request;
	RecyclerView list;

	final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stripping the manager's prefix leaves a short name, for example prefix +
			// "broadcast.PLAYLIST_LOADED" becomes "broadcast.PLAYLIST_LOADED". The filter only
			// admits actions that start with that prefix.
			String broadcast = intent.getAction().substring(actionPrefix().length());
			if ("broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
				// A new adapter is set over the replaced list instead of notifying the old one.
				tracks = currentPlaylist().tracks;
				list.setAdapter(new TrackAdapter());
				return;
			}
			if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
				// The fresh playlist is named after the screen's class, and then the flow falls
				// through to the same EXPAND as LOADED.
				setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(R.string.app_name)));
			}
			Intent expand = managerIntent("EXPAND");
			expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.sample_track_files);
			expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.sample_track_titles);
			expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.sample_track_descriptions);
			expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.sample_track_types);
			expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
			startService(expand);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new DetachingRecyclerView(this);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		setContentView(list);
		IntentFilter filter = new IntentFilter();
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before LOAD starts, so a quick reply is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(managerIntent("LOAD"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		if (request != null) {
			// A pending request is cancelled so that its result no longer reaches this destroyed
			// screen.
			request.cancel(false);
		}
		super.onDestroy();
	}

	/**
	 * An intent for the manager's action, with the screen's playlist file.
	 */
	final Intent managerIntent(String action) {
		Intent intent = new Intent(actionPrefix() + "action." + action, null, getApplicationContext(), managerClass());
		// Each screen class gets its own file, for example "Audioplayer.playlist". The action is
		// the prefix plus, for example, "action.LOAD".
		intent.putExtra(EXTRA_PREFIX + "FILENAME", getClass().getSimpleName() + ".playlist");
		return intent;
	}

	/**
	 * This and the hooks below are overridden by a subclass to bind another manager and its
	 * listeners; the flow in this class calls only these hooks.
	 */
	Class<?> managerClass() {
		return PlaylistManager.class;
	}

	String actionPrefix() {
		return PlaylistManager.getActionPrefix();
	}

	Playlist currentPlaylist() {
		return PlaylistManager.getCurrentPlaylist();
	}

	void setCurrentPlaylist(Playlist playlist) {
		PlaylistManager.setCurrentPlaylist(playlist);
	}

	PlaylistRequest.PlaylistListener playListener(AudioItem item) {
		return new TrackPlayListener(this, item);
	}

	DialogListener infoListener(AudioItem item) {
		return new TrackInfoListener(this, item);
	}

	Runnable noInfo(AudioItem item) {
		return new NoTrackInfoTask(this, item);
	}

	Runnable infoFailed() {
		return new TrackInfoFailedTask(this);
	}

	/**
	 * Reads the track's URL, then plays its first entry; an error that the listener keeps is
	 * shown.
	 */
	final void play(AudioItem item) {
		if (request != null) {
			// Cancelling the earlier request lets only the latest tap start playback.
			request.cancel(false);
		}
		request = new PlaylistRequest(this, item.url, playListener(item)) {
			@Override
			protected void onPostExecute(PlaylistResult result) {
				super.onPostExecute(result);
				// A null result shows the message that the play listener's onError stored, if it
				// stored one.
				if (result == null && lastErrorMessage != null) {
					Toast.makeText(Audioplayer.this, lastErrorMessage, Toast.LENGTH_LONG).show();
				}
			}
		};
		request.execute();
	}

	/**
	 * Hands the result's first entry to AudioService, with the index of the tapped track.
	 */
	static void playFirstEntry(Audioplayer activity, AudioItem item, PlaylistResult result) {
		// indexOf gives the tapped item's position in the shown tracks, for example 2 for the
		// third track.
		AudioService.play(activity, result.entries.get(0), activity.tracks.indexOf(item));
	}

	/**
	 * Shows dialog 3 while a worker reads the track's metadata; a stream has none to read.
	 */
	final void showTrackInfo(final AudioItem item) {
		// Only one reading runs at a time: a long press while infoReader is set is ignored.
		if (infoReader != null) {
			return;
		}
		showDialog(3);
		// A stream skips the worker thread, and infoReader stays null on this path.
		if (item.isStream()) {
			runOnUiThread(noInfo(item));
			return;
		}
		final DialogListener listener = infoListener(item);
		final Runnable failed = infoFailed();
		infoReader = new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(item.url, new HashMap<String, String>());
					final TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
					// The listener runs on the main thread, and the listener ends the reading
					// through endInfoReading.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(info);
						}
					});
				} catch (RuntimeException e) {
					// On failure the worker clears infoReader itself, before the failure task
					// runs.
					infoReader = null;
					runOnUiThread(failed);
				} finally {
					try {
						// The retriever is released in finally, after both success and failure.
						retriever.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		infoReader.start();
	}

	/**
	 * The reading is over: another long press may start the next.
	 */
	static void endInfoReading(Audioplayer activity) {
		// infoReader is volatile because both the main thread and the worker write it.
		activity.infoReader = null;
	}

	/**
	 * Makes dialog 2's message from the info fields.
	 */
	static void makeInfoText(Audioplayer activity) {
		activity.setInfoText(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
				activity.infoExtra, activity.infoUrl);
	}

	/**
	 * Drops the dialog 2 of an earlier track, so that showDialog(2) makes it anew.
	 */
	static void dropInfoDialog(Audioplayer activity) {
		// removeDialog discards the cached dialog, so onCreateDialog builds it again with the
		// current infoText. Otherwise showDialog(2) would show the earlier track's message.
		activity.removeDialog(2);
	}

	final void setInfoText(String title, String artist, String album, String genre, String extra, String url) {
		// The six values fill R.string.track_info in this order.
		infoText = getString(R.string.track_info, title, artist, album, genre, extra, url);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the info message and id 3 is the progress dialog shown while reading.
		if (id == 2) {
			return new AlertDialog.Builder(this).setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_RATE_APP, Menu.NONE, R.string.rate_app);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_RATE_APP) {
			new GooglePlayLink().runIntent(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(new TextView(parent.getContext()));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			// The holder keeps its item so that its click handlers act on the row's current track.
			holder.item = tracks.get(position);
			((TextView) holder.itemView).setText(holder.item.title);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		AudioItem item;

		TrackHolder(TextView view) {
			super(view);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			play(item);
		}

		@Override
		public boolean onLongClick(View view) {
			showTrackInfo(item);
			// Returning true consumes the long press.
			return true;
		}
	}
}
