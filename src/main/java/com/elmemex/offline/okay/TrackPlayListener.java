/*
 * Passes the outcome of a playlist request for one track back to the Audioplayer: a result goes to
 * Audioplayer.playFirstEntry with that track, and an error may leave its message on the activity.
 */
package com.elmemex.offline.okay;

final class TrackPlayListener implements PlaylistRequest.PlaylistListener {

	final Audioplayer activity;
	final AudioItem item;

	TrackPlayListener(final Audioplayer activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final PlaylistResult playlistResult) {
		// The activity and track are kept from construction because playFirstEntry is static and
		// takes both.
		Audioplayer.playFirstEntry(activity, item, playlistResult);
	}

	@Override
	public final void onError(final String errorMessage,
			final int errorCode) {
		// Only an empty or unreadable playlist keeps its message; other errors are dropped.
		if (errorCode == PlaylistRequest.ERROR_NO_ENTRIES || errorCode == PlaylistRequest.ERROR_UNREADABLE) {
			activity.lastErrorMessage = errorMessage;
		}
	}
}
