package com.callevio.machidelphinasa7biwadlxij;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports on the main thread whether it was deleted.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	interface Callback {
		void onComplete (boolean result);
	}

	private final Callback callback;

	DeleteFileTask(Callback callback) {

		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground (String... paths) {

		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute (Boolean result) {

		callback.onComplete(result);
	}
}
