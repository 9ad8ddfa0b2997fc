package com.callevio.machidelphinasa7biwadlxij;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Gives its listener the playable track of an AudioItem, or an error: -1 when the item has no
 * location, -3 when it is not audio. The track is streamed from the item's url, or in the DOWNLOAD
 * play mode played from the audio cache.
 */
final class AudioSource
{
	interface AudioSourceListener
	{
		void onTrackLoaded(LoadedTrack loadedTrack);

		void onError(String errorMessage, int errorType);
	}

	private static final String CACHE = "com.callevio.machidelphinasa7biwadlxij.AudioCache.";
	private static final String EXTRA = "com.callevio.machidelphinasa7biwadlxij.extra.";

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
		else if (PodcastPreferences.getDefaultPlayMode(context) == PlayMode.DOWNLOAD && StorageHelper.isStorageAvailable())
		{
			download(item, listener);
		}
		else
		{
			listener.onTrackLoaded(new LoadedTrack(item.url));
		}
	}

	// the audio cache downloads the track, or finds it there, and the track is its file; a failed
	// download is error -2
	private void download(final AudioItem item, final AudioSourceListener listener)
	{
		final Context app = context.getApplicationContext();
		IntentFilter filter = new IntentFilter(CACHE + "broadcast.DOWNLOADED");
		filter.addAction(CACHE + "broadcast.ALREADY_IN_CACHE");
		filter.addAction(CACHE + "broadcast.STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context receiverContext, Intent intent)
			{
				if (item.url.equals(intent.getStringExtra(EXTRA + "FROM_URI")))
				{
					app.unregisterReceiver(this);
					listener.onTrackLoaded(new LoadedTrack(intent.getStringExtra(EXTRA + "TO_PATH")));
				}
				else if (item.url.equals(intent.getStringExtra(EXTRA + "FILE"))
						&& CacheItem.Status.ERROR.name().equals(intent.getStringExtra(EXTRA + "STATUS")))
				{
					app.unregisterReceiver(this);
					listener.onError(context.getString(R.string.unable_to_download, item.title), -2);
				}
			}
		}, filter);
		app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", item.url)
				.putExtra(EXTRA + "AUTOPLAY", true));
	}
}
