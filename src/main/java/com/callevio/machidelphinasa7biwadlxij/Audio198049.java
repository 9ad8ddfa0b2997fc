/*
 * Binds AudioScreen's playlist hooks to Audio198049_PlaylistManager's static current playlist and
 * builds the callback objects that AudioScreen asks for. PlayListener hands a loaded track to
 * streamAudio and keeps some error text. TrackInfoDisplay and NoTrackInfo fill the six info
 * fields, compose infoText, set trackInfoShown, remove dialog 3 and show dialog 2. TrackInfoFailed
 * only removes dialog 3 and shows a toast. Each callback class is static and reaches the screen
 * through its outer field.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.widget.Toast;

/**
 * The track list of Audio198049_PlaylistManager's current playlist.
 */
public final class Audio198049 extends AudioScreen
{
	/**
	 * composeInfoText joins these in this order. Title and path come from the item, artist, album
	 * and genre come from TrackDetails or are blank, and comment is blank on both paths in this
	 * file.
	 */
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
		return new PlayListener(this, item);
	}

	@Override
	TrackInfoListener newTrackInfoListener(AudioItem item)
	{
		return new TrackInfoDisplay(this, item);
	}

	@Override
	Runnable newNoTrackInfo(AudioItem item)
	{
		return new NoTrackInfo(this, item);
	}

	@Override
	Runnable newTrackInfoFailed()
	{
		return new TrackInfoFailed(this);
	}

	// composes the info dialog's text from the fields
	void composeInfoText()
	{
		infoText = lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	static final class PlayListener implements AudioSource.AudioSourceListener
	{
		final Audio198049 outer;

		PlayListener(Audio198049 audio, AudioItem audioItem)
		{
			this.outer = audio;
			this.item = audioItem;
		}

		final AudioItem item;

		@Override
		public final void onTrackLoaded(LoadedTrack loadedTrack)
		{
			outer.streamAudio(item, loadedTrack);
		}

		@Override
		public final void onError(String errorMessage, int errorType)
		{
			// Only -1 (empty or null url) and -3 (a type not starting with audio/) from
			// AudioSource.load are kept. A failed cache download arrives as -2 and leaves
			// lastErrorMessage unchanged.
			switch (errorType)
			{
				case -1:
				case -3:
					
					outer.lastErrorMessage = errorMessage;
					
					break;
				
				default:
					
					break;
			}
		}
	}

	static final class TrackInfoDisplay implements TrackInfoListener
	{
		final Audio198049 outer;

		TrackInfoDisplay(Audio198049 audio, AudioItem audioItem)
		{
			this.outer = audio;
			this.item = audioItem;
		}

		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackDetails trackDetails)
		{
			outer.removeDialog(3);
			outer.dropInfoDialog();
			outer.infoTitle = item.title;
			// Null details blank the three tag fields, so values from an earlier track do not
			// stay. TrackDetails.read already turns a missing tag into an empty string.
			if (null != trackDetails)
			{
				outer.infoArtist = trackDetails.artist;
				outer.infoAlbum = trackDetails.album;
				outer.infoGenre = trackDetails.genre;
			}
			else
			{
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			outer.infoComment = "";
			outer.infoPath = item.path;
			outer.composeInfoText();
			outer.trackInfoShown = true;
			// Here endInfoRequest follows the filled fields and the flag, while NoTrackInfo calls
			// it before filling them.
			outer.endInfoRequest();
			outer.showDialog(2);
		}
	}

	static final class NoTrackInfo implements Runnable
	{
		final Audio198049 outer;

		NoTrackInfo(Audio198049 audio, AudioItem audioItem)
		{
			this.outer = audio;
			this.item = audioItem;
		}

		final AudioItem item;

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.dropInfoDialog();
			outer.endInfoRequest();
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoComment = "";
			outer.infoPath = item.path;
			outer.composeInfoText();
			outer.trackInfoShown = true;
			outer.showDialog(2);
		}
	}

	static final class TrackInfoFailed implements Runnable
	{
		final Audio198049 outer;

		TrackInfoFailed(Audio198049 audio)
		{
			this.outer = audio;
		}

		@Override
		public final void run()
		{
			// Failure leaves the info fields, infoText and trackInfoShown as they were, and dialog
			// 2 is not shown.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
