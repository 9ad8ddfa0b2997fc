/*
 * Persists an AudioCacheMap on a worker thread. It parcels the map, writes the marshalled bytes to
 * a private app file and broadcasts the outcome with the same FILENAME. AudioCacheLoader reads
 * that file back.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap AUDIO_CACHE as the file FILENAME in the app's private files, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {

		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent (Intent intent) {

		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME");
		// The map arrives as a Parcelable extra. Its own writeToParcel defines the bytes that go
		// to the file.
		AudioCacheMap cache = intent.getParcelableExtra("com.callevio.machidelphinasa7biwadlxij.extra.AUDIO_CACHE");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME", filename);
		Parcel parcel = Parcel.obtain();
		try {
			// Flags of 0 write the same format that AudioCacheMap.CREATOR expects on load.
			cache.writeToParcel(parcel, 0);
			// MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
			FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			}
			finally {
				out.close();
			}
			result.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCacheSaver.broadcast.SAVED");
		}
		catch (IOException e) {
			// Only I/O failures are turned into ERROR here.
			result.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCacheSaver.broadcast.ERROR");
		}
		finally {
			parcel.recycle();
		}
		// A reply is broadcast for every non-null intent.
		sendBroadcast(result);
	}
}
