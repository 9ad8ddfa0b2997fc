package com.callevio.machidelphinasa7biwadlxij;

/**
 * Fills the owner's track fields from the fetched details, then shows dialog 2.
 */
final class Audio198051$17 implements TrackInfoListener {
	final /* synthetic */ Audio198051 owner;
	final /* synthetic */ AudioItem item;

	Audio198051$17(final Audio198051 audio198051, final AudioItem item) {
		this.owner = audio198051;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackDetails trackDetails) {
		this.owner.removeDialog(3);
		Audio198051.access$5100(this.owner);
		this.owner.trackTitle = this.item.title;
		// Null details leave artist, album and genre as empty strings instead of null.
		if (trackDetails != null) {
			this.owner.trackArtist = trackDetails.artist;
			this.owner.trackAlbum = trackDetails.album;
			this.owner.trackGenre = trackDetails.genre;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
		}
		this.owner.trackComment = "";
		this.owner.trackUrl = this.item.url;
		Audio198051.access$4900(this.owner);
		// Fields and flag are set before showDialog(2), so the dialog reads the new values.
		this.owner.trackInfoLoaded = true;
		Audio198051.access$5300(this.owner);
		this.owner.showDialog(2);
	}
}
