package com.elmemex.offline.okay;

final class Audioplayer$18 implements Runnable {

	final Audioplayer this$0;
	final AudioItem val$item;

	Audioplayer$18(final Audioplayer activity,
			final AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer.access$5300(this.this$0);
		Audioplayer.access$5500(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoExtra = "";
		this.this$0.infoUrl = this.val$item.url;
		Audioplayer.access$5100(this.this$0);
		this.this$0.infoLoaded = true;
		this.this$0.showDialog(2);
	}
}
