package com.elmemex.offline.okay;

/**
 * The player screen of Audioplayer_1595133194_394c8606d7_PlaylistManager, with its own fields and
 * listeners.
 */
public class Audioplayer_1595133194_394c8606d7 extends Audioplayer {

	String lastUrl;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;
	boolean trackInfoReady;

	@Override
	Class<?> managerClass() {
		return Audioplayer_1595133194_394c8606d7_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1595133194_394c8606d7_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1595133194_394c8606d7_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1595133194_394c8606d7_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistRequest.PlaylistListener playListener(AudioItem item) {
		return new Audioplayer_1595133194_394c8606d7$16(this, item);
	}

	@Override
	String lastError() {
		return lastUrl;
	}

	@Override
	DialogListener infoListener(AudioItem item) {
		return new Audioplayer_1595133194_394c8606d7$17(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audioplayer_1595133194_394c8606d7$18(this, item);
	}

	@Override
	Runnable infoFailed() {
		return new Audioplayer_1595133194_394c8606d7$19(this);
	}

	/**
	 * Makes dialog 2's message from this screen's track fields.
	 */
	static void access$5100(Audioplayer_1595133194_394c8606d7 activity) {
		activity.setInfoText(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
				activity.trackComment, activity.trackPath);
	}
}
