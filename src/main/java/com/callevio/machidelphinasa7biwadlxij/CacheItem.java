package com.callevio.machidelphinasa7biwadlxij;

/**
 * One cached file: its status, where it is stored, whether it has been downloaded, and the
 * download's progress.
 */
public final class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	public Status status = Status.NONE;
	public String filePath = "";
	public boolean downloaded;
	public int progress;

	public static CacheItem empty() {

		return new CacheItem();
	}
}
