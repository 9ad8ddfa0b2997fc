package com.callevio.machidelphinasa7biwadlxij;

/**
 * The track list of Audio198052_PlaylistManager's current playlist.
 */
public final class Audio198052 extends AudioScreen
{
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
	boolean infoReady;
	String statusMessage;

	@Override
	Class<?> getPlaylistManager()
	{
		return Audio198052_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audio198052_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audio198052_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioSource.AudioSourceListener newPlayListener(AudioItem item)
	{
		return new Audio198052$16(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new Audio198052$17(this, item);
	}

	@Override
	Runnable newNoTrackInfo(AudioItem item)
	{
		return new Audio198052$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailed()
	{
		return new Audio198052$19(this);
	}

	static void access$3100(Audio198052 owner, AudioItem item, LoadedTrack track)
	{
		owner.streamAudio(item, track);
	}

	// drops the old info dialog, so that dialog 2 is built anew from the new fields
	static void access$5100(Audio198052 owner)
	{
		owner.removeDialog(2);
	}

	// composes the info dialog's text from the fields
	static void access$4900(Audio198052 owner)
	{
		owner.infoText = lines(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoYear, owner.infoComment, owner.infoDescription);
	}

	// ends the pending info request
	static void access$5300(Audio198052 owner)
	{
		owner.pendingInfoItem = null;
	}
}
