package com.elmemex.offline.okay;

final class Audioplayer$17 implements DialogListener {

	final Audioplayer this$0;
	final AudioItem val$item;

	Audioplayer$17(final Audioplayer activity,
			final AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	/**
	 * Closes dialog 3 before filling the fields shown in dialog 2.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.this$0.removeDialog(3);
		Audioplayer.access$5300(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoGenre = info.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoExtra = "";
		this.this$0.infoUrl = this.val$item.url;
		Audioplayer.access$5100(this.this$0);
		// Set only after every info field is filled.
		this.this$0.infoLoaded = true;
		Audioplayer.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
