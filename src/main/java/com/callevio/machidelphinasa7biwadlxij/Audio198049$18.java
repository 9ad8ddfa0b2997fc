package com.callevio.machidelphinasa7biwadlxij;

final class Audio198049$18 implements Runnable
{
	final Audio198049 outer;

	
	Audio198049$18(Audio198049 audio, AudioItem audioItem)
	{ this.outer = audio ;
	this.item = audioItem ;}

	final AudioItem item ;

	@Override
	public final void run()
	{
		// This is the path with no details: only title and path come from the item, and the other
		// fields are blanked.
		outer.removeDialog(3);
		Audio198049.access$5100(outer);
		Audio198049.access$5300(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audio198049.access$4900(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
