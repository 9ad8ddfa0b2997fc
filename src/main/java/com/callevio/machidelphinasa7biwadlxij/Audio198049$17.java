package com.callevio.machidelphinasa7biwadlxij;

final class Audio198049$17 implements TrackInfoListener
{
	final Audio198049 outer;

	
	Audio198049$17(Audio198049 audio, AudioItem audioItem)
	{ this.outer = audio ;
	this.item = audioItem ;}

	final AudioItem item ;

	@Override
	public final void onTrackInfo(TrackDetails trackDetails)
	{
		outer.removeDialog(3);
		Audio198049.access$5100(outer);
		outer.infoTitle = item.title;
		// A null trackDetails blanks artist, album and genre, so values from an earlier track are
		// not shown.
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
		Audio198049.access$4900(outer);
		outer.trackInfoShown = true;
		Audio198049.access$5300(outer);
		outer.showDialog(2);
	}
}
