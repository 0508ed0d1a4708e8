package com.elmemex.offline.okay;

final class Audioplayer_1595133194_394c8606d7$16 implements PlaylistRequest.PlaylistListener {
	
	final Audioplayer_1595133194_394c8606d7 activity;
	final AudioItem item;
	
	Audioplayer_1595133194_394c8606d7$16(Audioplayer_1595133194_394c8606d7 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(PlaylistResult result) {
		Audioplayer_1595133194_394c8606d7.access$3300(activity, item, result);
	}

	@Override
	public final void onError(String url, int duration) {
		// Only durations -3 and -1 record the url. Other values are ignored.
		if(duration == -3 || duration == -1)
			activity.lastUrl = url;
	}
}
