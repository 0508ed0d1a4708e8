/*
 * Fills the activity's track fields from the AudioItem alone when no track info is available.
 * Title and path come from the item, and artist, album, genre and comment are blanked. It then
 * ends the info read, builds the info text, marks it ready and shows dialog 2.
 */
package com.elmemex.offline.okay;

final class Audioplayer_1595133194_394c8606d7_NoTrackInfoTask implements Runnable {
	
	final Audioplayer_1595133194_394c8606d7 activity;
	final AudioItem item;
	
	Audioplayer_1595133194_394c8606d7_NoTrackInfoTask(Audioplayer_1595133194_394c8606d7 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1595133194_394c8606d7.endInfoReading(activity);
		Audioplayer_1595133194_394c8606d7.dropInfoDialog(activity);
		// Unlike the info listener, dropInfoDialog runs here before the fields are set.
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackPath = item.url;
		Audioplayer_1595133194_394c8606d7.makeInfoText(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
