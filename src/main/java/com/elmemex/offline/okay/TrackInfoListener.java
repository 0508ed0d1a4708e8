/*
 * Takes a track's metadata and fills the activity's info fields from it and from the item captured
 * at construction. Artist, album and genre become empty strings when info is null. It then builds
 * the info text, drops the old info dialog and shows dialog 2.
 */
package com.elmemex.offline.okay;

final class TrackInfoListener implements DialogListener {

	final Audioplayer activity;
	final AudioItem item;

	TrackInfoListener(final Audioplayer activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Closes dialog 3 before filling the fields shown in dialog 2.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		Audioplayer.endInfoReading(activity);
		activity.infoTitle = item.title;
		// A null info is not an error here; the dialog still shows the title and URL.
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoGenre = info.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoExtra = "";
		activity.infoUrl = item.url;
		Audioplayer.makeInfoText(activity);
		// Set only after every info field is filled.
		activity.infoLoaded = true;
		Audioplayer.dropInfoDialog(activity);
		activity.showDialog(2);
	}
}
