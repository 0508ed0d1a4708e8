/*
 * Handles a failed track-info read by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string. The activity's track fields are left as they were.
 */
package com.elmemex.offline.okay;

import android.widget.Toast;

final class Audioplayer_1595133194_394c8606d7_TrackInfoFailedTask implements Runnable {
	
	final Audioplayer_1595133194_394c8606d7 activity;
	
	Audioplayer_1595133194_394c8606d7_TrackInfoFailedTask(Audioplayer_1595133194_394c8606d7 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
