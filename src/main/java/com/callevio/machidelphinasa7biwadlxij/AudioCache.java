package com.callevio.machidelphinasa7biwadlxij;

/**
 * The audio cache: one CacheItem for each source URI, with its status, file path and progress.
 */
public interface AudioCache {

	interface StatusListener {
		void onStatusChanged (String id, CacheItem.Status newStatus);
	}

	void setListener (StatusListener listener);
	void setProgress (String id, int at);
	void setStatusAt (String id, int at, CacheItem.Status newStatus);
	void setStatus (String id, CacheItem.Status newStatus);
	void setFilePath (String id, String path);
	void setDownloaded (String id, boolean downloaded);
	String getAudioCacheDir();
	boolean contains (String id);
	CacheItem getItem (String id);
	boolean isCached (String id);
	CacheItem.Status getStatus (String id);
	String getFilePath (String id);
	String getFileName (String id);
	String generateFilePath (String id);
}
