/*
 * A player screen bound to Audioplayer_1595133194_394c8606d7_PlaylistManager. Each hook returns
 * that manager's class, action prefix and playlist accessors, and this screen's own listener and
 * task classes, so the base flow runs unchanged against another manager and another playlist file
 * named after this class. Dialog 2's text is built from the track fields here instead of the base
 * info fields.
 */
package com.elmemex.offline.okay;

/**
 * The player screen of Audioplayer_1595133194_394c8606d7_PlaylistManager, with its own fields and
 * listeners.
 */
public class Audioplayer_1595133194_394c8606d7 extends Audioplayer {

	/**
	 * The no-info task and the info listener set these fields just before they call makeInfoText.
	 */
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
		return new Audioplayer_1595133194_394c8606d7_TrackPlayListener(this, item);
	}

	@Override
	DialogListener infoListener(AudioItem item) {
		return new Audioplayer_1595133194_394c8606d7_TrackInfoListener(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audioplayer_1595133194_394c8606d7_NoTrackInfoTask(this, item);
	}

	@Override
	Runnable infoFailed() {
		return new Audioplayer_1595133194_394c8606d7_TrackInfoFailedTask(this);
	}

	/**
	 * Makes dialog 2's message from this screen's track fields.
	 */
	static void makeInfoText(Audioplayer_1595133194_394c8606d7 activity) {
		// This static method hides the base makeInfoText, and it is reached because this screen's
		// listeners call it through this class name.
		activity.setInfoText(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
				activity.trackComment, activity.trackPath);
	}
}
