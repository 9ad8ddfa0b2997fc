package com.callevio.machidelphinasa7biwadlxij;

import android.os.Environment;

final class StorageHelper {

	// true when external storage is mounted and writable
	static boolean isStorageAvailable() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
