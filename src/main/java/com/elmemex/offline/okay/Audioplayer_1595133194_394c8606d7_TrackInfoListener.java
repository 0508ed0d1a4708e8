/*
 * Copies a received TrackInfo into the activity's track fields, with title and path taken from the
 * AudioItem and artist, album and genre taken from the info. It then builds the info text, marks
 * it ready, drops the info dialog and shows dialog 2.
 */
package com.elmemex.offline.okay;

final class Audioplayer_1595133194_394c8606d7_TrackInfoListener implements DialogListener {
	
	final Audioplayer_1595133194_394c8606d7 activity;
	final AudioItem item;
	
	Audioplayer_1595133194_394c8606d7_TrackInfoListener(Audioplayer_1595133194_394c8606d7 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audioplayer_1595133194_394c8606d7.endInfoReading(activity);
		activity.trackTitle = item.title;
		// A null info leaves artist, album and genre blank, the same as the no-info task.
		if(info !=null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackGenre = info.genre;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackPath = item.url;
		Audioplayer_1595133194_394c8606d7.makeInfoText(activity);
		activity.trackInfoReady = true;
		Audioplayer_1595133194_394c8606d7.dropInfoDialog(activity);
		activity.showDialog(2);
	}
}
