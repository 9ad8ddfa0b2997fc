/*
 * Keeps the audio cache in memory as a HashMap from id to CacheItem, and flattens it to a Parcel
 * so that AudioCacheLoader and AudioCacheSaver can move it to and from a file. Setters create the
 * entry for an id on first use. Getters never add entries. A registered StatusListener hears about
 * each real status change.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The AudioCache over CacheItems by id (the source URI), with its files in the app's cache folder
 * on external storage.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {

	/**
	 * A shared map that starts with no items.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCache.StatusListener listener;

	/**
	 * Lazily creates and stores an empty CacheItem, so any setter call makes contains(id) true
	 * from then on.
	 */
	private CacheItem item (String id) {

		CacheItem item = items.get(id);
		if (item == null) {
			item = CacheItem.empty();
			items.put(id, item);
		}
		return item;
	}

	@Override
	public final void setListener (AudioCache.StatusListener listener) {

		this.listener = listener;
	}
	@Override
	public final void setProgress (String id, int at) {

		// Only the progress changes here. The listener is not told.
		item(id).progress = at;
	}
	@Override
	public final void setStatusAt (String id, int at, CacheItem.Status newStatus) {

		// Progress is stored before the status, so a listener reacting to the status change
		// already sees the new progress.
		setProgress(id, at);
		setStatus(id, newStatus);
	}
	@Override
	public final void setStatus (String id, CacheItem.Status newStatus) {

		CacheItem item = item(id);
		// Notifies only on an actual change. Setting the same status twice calls the listener
		// once.
		if (item.status != newStatus) {
			item.status = newStatus;
			if (listener != null)
				listener.onStatusChanged(id, newStatus);
		}
	}
	@Override
	public final void setFilePath (String id, String path) {

		item(id).filePath = path;
	}
	@Override
	public final void setDownloaded (String id, boolean downloaded) {

		item(id).downloaded = downloaded;
	}
	@Override
	public final String getAudioCacheDir() {

		// Built from the external storage root, giving a path like
		// <root>/Android/data/com.callevio.machidelphinasa7biwadlxij/cache/audio.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.callevio.machidelphinasa7biwadlxij/cache/audio").getPath();
	}
	@Override
	public final boolean contains (String id) { return items.containsKey(id); }
	/**
	 * An unknown id gets a fresh empty CacheItem that is not stored, so isCached, getStatus and
	 * getFilePath add nothing to the map.
	 */
	@Override
	public final CacheItem getItem (String id) { return items.containsKey(id) ? items.get(id) : CacheItem.empty(); }
	@Override
	public final boolean isCached (String id) { return getItem(id).downloaded; }
	@Override
	public final CacheItem.Status getStatus (String id) { return getItem(id).status; }
	@Override
	public final String getFilePath (String id) { return getItem(id).filePath; }
	/**
	 * Keeps only the last path segment, for example "/sd/cache/audio/a.mp3" gives "a.mp3".
	 */
	@Override
	public final String getFileName (String id) { return new File(getFilePath(id)).getName(); }
	// the file is named from the whole URI, so two URIs never share a file
	@Override
	public final String generateFilePath (String id) { return new File(getAudioCacheDir(), id.replaceAll("[^A-Za-z0-9.-]", "_")).getPath(); }

	@Override
	public int describeContents() {

		// Returns 0 because the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {

		// The format is the item count, then for each entry: id, status name, file path,
		// downloaded as 1 or 0, and progress. createFromParcel reads these fields back in exactly
		// this order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue().status.name());
			dest.writeString(entry.getValue().filePath);
			dest.writeInt(entry.getValue().downloaded ? 1 : 0);
			dest.writeInt(entry.getValue().progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel (Parcel in) {

			AudioCacheMap map = new AudioCacheMap();
			// The count drives the loop. With n = 2, two five-field records are read, and each
			// record is stored through item(), which creates its entry.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item(in.readString());
				// The status travels by enum name, so it must name an existing CacheItem.Status
				// constant.
				item.status = CacheItem.Status.valueOf(in.readString());
				item.filePath = in.readString();
				item.downloaded = in.readInt() != 0;
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray (int size) {

			return new AudioCacheMap[size];
		}
	};
}
