/*
 * Downloads a file over HTTP on the IntentService worker, one intent at a time, and broadcasts
 * each stage with FROM_URI and TO_PATH attached. Cancels arrive on the main thread through
 * onStartCommand, which records the URI before queueing. The worker skips the queued cancel intent
 * and checks the recorded URI between buffer writes. Responses of 400 or above, refused content
 * types and I/O errors delete the partial file and broadcast ERROR with the exception message.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. A CANCEL action with FROM_URI stops that download.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.callevio.machidelphinasa7biwadlxij.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.callevio.machidelphinasa7biwadlxij.FileDownloader.broadcast.";
	private static final String EXTRA = "com.callevio.machidelphinasa7biwadlxij.extra.";

	// the URI whose download is to stop; written on the main thread, read on the worker
	private volatile String cancelledURI;

	public FileDownloader() {

		super("FileDownloader");
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

		// Recorded here rather than in onHandleIntent, because the worker is busy with the running
		// download and would only reach the cancel intent after it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelledURI = intent.getStringExtra(EXTRA + "FROM_URI");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent) {

		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA + "FROM_URI", fromURI);
		result.putExtra(EXTRA + "TO_PATH", toPath);
		File file = new File(toPath);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			try {
				if (connection.getResponseCode() >= 400)
					throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
				// Parameters are stripped, so "audio/mpeg; charset=x" is compared as "audio/mpeg";
				// a missing header compares as the empty string.
				String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
				ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (refused != null && refused.contains(type))
					throw new IOException("Unacceptable content type " + type);

				sendBroadcast(new Intent(result).setAction(BROADCAST + "DOWNLOADING"));
				boolean cancelled = false;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						// Checked after each read, so a cancel stops the download within one
						// buffer; a cancel for a different URI leaves this one running.
						if (fromURI.equals(cancelledURI)) {
							cancelled = true;
							break;
						}
						out.write(buffer, 0, n);
					}
				}
				finally {
					out.close();
					in.close();
				}
				if (cancelled) {
					// Cleared so that a later download of the same URI is not cancelled at once.
					cancelledURI = null;
					file.delete();
					sendBroadcast(result.setAction(BROADCAST + "CANCELLED"));
				}
				else {
					// AUTOPLAY is passed through to the listener, and is false when the request
					// left it out.
					result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
					sendBroadcast(result.setAction(BROADCAST + "DOWNLOADED"));
				}
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			file.delete();
			result.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
			sendBroadcast(result.setAction(BROADCAST + "ERROR"));
		}
	}
}
