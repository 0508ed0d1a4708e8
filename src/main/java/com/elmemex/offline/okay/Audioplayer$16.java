package com.elmemex.offline.okay;

final class Audioplayer$16 implements PlaylistRequest.PlaylistListener {

	final Audioplayer this$0;
	final AudioItem val$item;

	Audioplayer$16(final Audioplayer activity,
			final AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	/**
	 * Forwards the result together with the item captured at construction.
	 */
	@Override
	public final void onResult(final PlaylistResult playlistResult) {
		Audioplayer.access$3300(this.this$0, this.val$item, playlistResult);
	}

	@Override
	public final void onError(final String errorMessage,
			final int errorCode) {
		// Only codes -3 and -1 keep the message; all other errors are dropped silently.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastErrorMessage = errorMessage;
		}
	}
}
