/*
 * Loads the saved audio cache on a worker thread and reports the outcome by broadcast. The file's
 * bytes are read into memory, unmarshalled into a Parcel and rebuilt with AudioCacheMap.CREATOR.
 * This reverses what AudioCacheSaver writes. The reply intent carries the same FILENAME extra it
 * was asked for, so a receiver can match the reply to its request.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote as the file FILENAME, then broadcasts LOADED
 * with AUDIO_CACHE, or ERROR, with FILENAME. A file not yet written loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {

		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent (Intent intent) {

		// A null intent is dropped without any broadcast.
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.FILENAME", filename);
		// The Parcel is obtained outside the try so that the finally block recycles it on the
		// success, missing-file and error paths alike.
		Parcel parcel = Parcel.obtain();
		try {
			// The cache starts empty, so a FileNotFoundException leaves it empty and the outcome
			// is still LOADED.
			AudioCacheMap cache = new AudioCacheMap();
			try {
				FileInputStream in = openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					// Copies in 8192-byte chunks until read returns 0 or -1. A 20000-byte file
					// takes three reads: 8192, 8192 and 3616 bytes.
					for (int n; (n = in.read(buffer)) > 0; )
						bytes.write(buffer, 0, n);
				}
				finally {
					in.close();
				}
				parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
				// After unmarshall the position sits at the end of the data, so it must be rewound
				// before createFromParcel reads the item count.
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			catch (FileNotFoundException e) {
				// not saved yet: an empty cache
			}
			result.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCacheLoader.broadcast.LOADED");
			result.putExtra("com.callevio.machidelphinasa7biwadlxij.extra.AUDIO_CACHE", cache);
		}
		catch (IOException | RuntimeException e) {
			result.setAction("com.callevio.machidelphinasa7biwadlxij.AudioCacheLoader.broadcast.ERROR");
		}
		finally {
			parcel.recycle();
		}
		sendBroadcast(result);
	}
}
