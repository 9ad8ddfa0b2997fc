package com.callevio.machidelphinasa7biwadlxij;

/**
 * The track list of Audio198051_PlaylistManager's current playlist.
 */
public final class Audio198051 extends AudioScreen
{
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
	boolean trackInfoLoaded;
	String errorMessage;

	@Override
	Class<?> getPlaylistManager()
	{
		return Audio198051_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio198051_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio198051_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioSource.AudioSourceListener newPlayListener(AudioItem item)
	{
		return new Audio198051$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new Audio198051$17(this, item);
	}

	@Override
	Runnable newNoTrackInfo(AudioItem item)
	{
		return new Audio198051$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailed()
	{
		return new Audio198051$19(this);
	}

	static void access$3100(Audio198051 owner, AudioItem item, LoadedTrack track)
	{
		owner.streamAudio(item, track);
	}

	// drops the old info dialog, so that dialog 2 is built anew from the new fields
	static void access$5100(Audio198051 owner)
	{
		owner.removeDialog(2);
	}

	// composes the info dialog's text from the fields
	static void access$4900(Audio198051 owner)
	{
		owner.infoText = lines(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackGenre, owner.trackComment, owner.trackUrl);
	}

	// ends the pending info request
	static void access$5300(Audio198051 owner)
	{
		owner.pendingInfoItem = null;
	}
}
