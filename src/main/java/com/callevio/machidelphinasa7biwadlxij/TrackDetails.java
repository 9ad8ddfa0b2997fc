package com.callevio.machidelphinasa7biwadlxij;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track, as MediaMetadataRetriever reads them from its location; a missing tag is
 * empty.
 */
final class TrackDetails
{
	String artist;
	String album;
	String genre;
	String year;

	// throws when the location can't be read
	static TrackDetails read(String location) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(location, new HashMap<String, String>());
			TrackDetails details = new TrackDetails();
			details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			details.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return details;
		}
		finally
		{
			retriever.release();
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
