package com.callevio.machidelphinasa7biwadlxij;

/**
 * The track list of Audio198050_PlaylistManager's current playlist.
 */
public final class Audio198050 extends AudioScreen
{
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription;
	boolean trackInfoVisible;
	String errorMessage;

	@Override
	Class<?> getPlaylistManager()
	{
		return Audio198050_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio198050_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio198050_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioSource.AudioSourceListener newPlayListener(AudioItem item)
	{
		return new Audio198050$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new Audio198050$17(this, item);
	}

	@Override
	Runnable newNoTrackInfo(AudioItem item)
	{
		return new Audio198050$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailed()
	{
		return new Audio198050$19(this);
	}

	// drops the old info dialog, so that dialog 2 is built anew from the new fields
	static void access$5100(Audio198050 owner)
	{
		owner.removeDialog(2);
	}

	// composes the info dialog's text from the fields
	static void access$4900(Audio198050 owner)
	{
		owner.infoText = lines(owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoYear, owner.trackInfoComment, owner.trackInfoDescription);
	}

	// ends the pending info request
	static void access$5300(Audio198050 owner)
	{
		owner.pendingInfoItem = null;
	}
}
