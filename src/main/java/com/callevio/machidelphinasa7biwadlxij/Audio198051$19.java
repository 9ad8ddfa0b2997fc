package com.callevio.machidelphinasa7biwadlxij;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track fields are changed.
 */
final class Audio198051$19 implements Runnable {
	final /* synthetic */ Audio198051 owner;

	Audio198051$19(final Audio198051 audio198051) {
		this.owner = audio198051;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
