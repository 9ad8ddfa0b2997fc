package com.callevio.machidelphinasa7biwadlxij;

import android.content.Context;

/**
 * Gives its listener the playable track of an AudioItem, or an error: -1 when the item has no
 * location, -3 when it is not audio.
 */
final class AudioSource
{
	interface AudioSourceListener
	{
		void onTrackLoaded(LoadedTrack loadedTrack);

		void onError(String errorMessage, int errorType);
	}

	private final Context context;

	AudioSource(Context context)
	{
		this.context = context;
	}

	void load(AudioItem item, AudioSourceListener listener)
	{
		if (item.url == null || item.url.length() == 0)
		{
			listener.onError(context.getString(R.string.no_track_location, item.title), -1);
		}
		else if (item.type != null && !item.type.startsWith("audio/"))
		{
			listener.onError(context.getString(R.string.not_an_audio_track, item.title), -3);
		}
		else
		{
			listener.onTrackLoaded(new LoadedTrack(item.url));
		}
	}
}
