/*
 * Closes dialog 3 and shows a long toast with the message that the track info could not be read.
 */
package com.elmemex.offline.okay;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

	final Audioplayer activity;

	TrackInfoFailedTask(final Audioplayer activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
