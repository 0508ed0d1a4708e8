/*
 * Fills the activity's info fields for an item whose metadata it does not read: title and URL come
 * from the item and the other fields are empty. It then closes dialog 3, builds the info text and
 * shows dialog 2.
 */
package com.elmemex.offline.okay;

final class NoTrackInfoTask implements Runnable {

	final Audioplayer activity;
	final AudioItem item;

	NoTrackInfoTask(final Audioplayer activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer.endInfoReading(activity);
		Audioplayer.dropInfoDialog(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoExtra = "";
		activity.infoUrl = item.url;
		Audioplayer.makeInfoText(activity);
		activity.infoLoaded = true;
		activity.showDialog(2);
	}
}
