package com.callevio.machidelphinasa7biwadlxij;

/**
 * The track list of Audio198049_PlaylistManager's current playlist.
 */
public final class Audio198049 extends AudioScreen
{
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	boolean trackInfoShown;
	String lastErrorMessage;

	@Override
	Class<?> getPlaylistManager()
	{
		return Audio198049_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio198049_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio198049_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioSource.AudioSourceListener newPlayListener(AudioItem item)
	{
		return new Audio198049$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new Audio198049$17(this, item);
	}

	@Override
	Runnable newNoTrackInfo(AudioItem item)
	{
		return new Audio198049$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailed()
	{
		return new Audio198049$19(this);
	}

	static void access$3100(Audio198049 owner, AudioItem item, LoadedTrack track)
	{
		owner.streamAudio(item, track);
	}

	// drops the old info dialog, so that dialog 2 is built anew from the new fields
	static void access$5100(Audio198049 owner)
	{
		owner.removeDialog(2);
	}

	// composes the info dialog's text from the fields
	static void access$4900(Audio198049 owner)
	{
		owner.infoText = lines(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoPath);
	}

	// ends the pending info request
	static void access$5300(Audio198049 owner)
	{
		owner.pendingInfoItem = null;
	}
}
