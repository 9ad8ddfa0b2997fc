package com.callevio.machidelphinasa7biwadlxij;

/**
 * Fallback that shows dialog 2 with only the item's title and URL. Every other track field is left
 * empty.
 */
final class Audio198051$18 implements Runnable {
	final /* synthetic */ Audio198051 owner;
	final /* synthetic */ AudioItem item;

	Audio198051$18(final Audio198051 audio198051, final AudioItem item) {
		this.owner = audio198051;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio198051.access$5100(this.owner);
		// Runs before trackInfoLoaded is set, unlike in Audio198051$17.
		Audio198051.access$5300(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.trackComment = "";
		this.owner.trackUrl = this.item.url;
		Audio198051.access$4900(this.owner);
		this.owner.trackInfoLoaded = true;
		this.owner.showDialog(2);
	}
}
