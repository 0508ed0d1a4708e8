package com.elmemex.offline.okay;

final class Audioplayer_1595133194_394c8606d7$18 implements Runnable {
	
	final Audioplayer_1595133194_394c8606d7 activity;
	final AudioItem item;
	
	Audioplayer_1595133194_394c8606d7$18(Audioplayer_1595133194_394c8606d7 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		// Runs when no info is available. It fills the same fields as the info path, with
		// everything but the title and path left blank.
		activity.removeDialog(3);
		Audioplayer_1595133194_394c8606d7.access$5300(activity);
		Audioplayer_1595133194_394c8606d7.access$5500(activity);
		// Unlike $17, access$5500 runs here before the fields are set.
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackPath = item.url;
		Audioplayer_1595133194_394c8606d7.access$5100(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
