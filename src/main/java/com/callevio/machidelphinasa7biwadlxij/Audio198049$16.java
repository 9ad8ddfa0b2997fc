package com.callevio.machidelphinasa7biwadlxij;

final class Audio198049$16 implements AudioSource.AudioSourceListener
{
	final Audio198049 outer;

	
	Audio198049$16(Audio198049 audio, AudioItem audioItem)
	{ this.outer = audio ;
	this.item = audioItem ;}

	final AudioItem item ;

	@Override
	public final void onTrackLoaded(LoadedTrack loadedTrack)
	{
		Audio198049.access$3100(outer, item, loadedTrack);
	}

	@Override
	public final void onError(String errorMessage, int errorType)
	{
		// Only error types -1 and -3 keep their message in lastErrorMessage; all others are
		// ignored.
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
