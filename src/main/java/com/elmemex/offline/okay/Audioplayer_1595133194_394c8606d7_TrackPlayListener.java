/*
 * Connects a PlaylistRequest for one tapped track to its screen. A result starts playback, and
 * some errors leave a message for the screen to show.
 */
package com.elmemex.offline.okay;

final class Audioplayer_1595133194_394c8606d7_TrackPlayListener implements PlaylistRequest.PlaylistListener {
	
	final Audioplayer_1595133194_394c8606d7 activity;
	final AudioItem item;
	
	Audioplayer_1595133194_394c8606d7_TrackPlayListener(Audioplayer_1595133194_394c8606d7 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(PlaylistResult result) {
		// The tapped item is passed on so that its position in the screen's tracks reaches
		// AudioService.
		Audioplayer_1595133194_394c8606d7.playFirstEntry(activity, item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only an empty or unreadable playlist records the message. Other codes are ignored.
		if(errorCode == PlaylistRequest.ERROR_NO_ENTRIES || errorCode == PlaylistRequest.ERROR_UNREADABLE)
			activity.lastErrorMessage = errorMessage;
	}
}
