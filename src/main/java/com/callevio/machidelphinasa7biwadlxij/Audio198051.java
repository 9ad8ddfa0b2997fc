/*
 * Binds AudioScreen's playlist hooks to Audio198051_PlaylistManager's static current playlist and
 * builds the callbacks that AudioScreen requests. PlayListener passes a loaded track to
 * streamAudio and records the text of some load errors. TrackInfoDisplay and NoTrackInfo fill six
 * track fields, compose infoText, set trackInfoLoaded and show dialog 2. TrackInfoFailed shows a
 * toast instead. This screen uses the genre tag and the item's url, and each static callback holds
 * the screen in owner.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.widget.Toast;

/**
 * The track list of Audio198051_PlaylistManager's current playlist.
 */
public final class Audio198051 extends AudioScreen {
	/**
	 * Read by composeInfoText in this order. Title and url come from the item, artist, album and
	 * genre come from TrackDetails or are blank, and comment is blank on both fill paths.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
	boolean trackInfoLoaded;
	/**
	 * Keeps only the text of -1 and -3 errors.
	 */
	String errorMessage;

	@Override
	Class<?> getPlaylistManager() {
		return Audio198051_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio198051_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio198051_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioSource.AudioSourceListener newPlayListener(AudioItem item) {
		return new PlayListener(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new TrackInfoDisplay(this, item);
	}

	@Override
	Runnable newNoTrackInfo(AudioItem item) {
		return new NoTrackInfo(this, item);
	}

	@Override
	Runnable newTrackInfoFailed() {
		return new TrackInfoFailed(this);
	}

	// composes the info dialog's text from the fields
	void composeInfoText() {
		infoText = lines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
	}

	static final class PlayListener implements AudioSource.AudioSourceListener {
		final Audio198051 owner;
		final AudioItem item;

		PlayListener(final Audio198051 audio198051, final AudioItem item) {
			this.owner = audio198051;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(final LoadedTrack track) {
			this.owner.streamAudio(this.item, track);
		}

		@Override
		public final void onError(final String errorMessage, final int errorType) {
			// With no default branch, -2 from a failed cache download and any other code are
			// ignored. An item with a null or empty url gives -1, so its message is stored.
			switch (errorType) {
				case -3:
				case -1: {
					this.owner.errorMessage = errorMessage;
					break;
				}
			}
		}
	}

	static final class TrackInfoDisplay implements TrackInfoListener {
		final Audio198051 owner;
		final AudioItem item;

		TrackInfoDisplay(final Audio198051 audio198051, final AudioItem item) {
			this.owner = audio198051;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackDetails trackDetails) {
			this.owner.removeDialog(3);
			this.owner.dropInfoDialog();
			this.owner.trackTitle = this.item.title;
			// Null details blank the three tag fields instead of leaving an earlier track's
			// values. TrackDetails.read gives an empty string for a missing tag.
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
			// Runs only after all six fields are assigned, since it reads them together.
			this.owner.composeInfoText();
			this.owner.trackInfoLoaded = true;
			this.owner.endInfoRequest();
			this.owner.showDialog(2);
		}
	}

	static final class NoTrackInfo implements Runnable {
		final Audio198051 owner;
		final AudioItem item;

		NoTrackInfo(final Audio198051 audio198051, final AudioItem item) {
			this.owner = audio198051;
			this.item = item;
		}

		@Override
		public final void run() {
			this.owner.removeDialog(3);
			this.owner.dropInfoDialog();
			// Runs before trackInfoLoaded is set, unlike in TrackInfoDisplay.
			this.owner.endInfoRequest();
			this.owner.trackTitle = this.item.title;
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
			this.owner.trackComment = "";
			this.owner.trackUrl = this.item.url;
			this.owner.composeInfoText();
			this.owner.trackInfoLoaded = true;
			this.owner.showDialog(2);
		}
	}

	static final class TrackInfoFailed implements Runnable {
		final Audio198051 owner;

		TrackInfoFailed(final Audio198051 audio198051) {
			this.owner = audio198051;
		}

		@Override
		public final void run() {
			// The track fields, infoText and trackInfoLoaded keep their old values, and dialog 2
			// is not shown.
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
