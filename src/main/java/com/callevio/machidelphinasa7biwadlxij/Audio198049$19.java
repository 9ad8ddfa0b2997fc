package com.callevio.machidelphinasa7biwadlxij;

import android.widget.Toast;

final class Audio198049$19 implements Runnable
{
	final Audio198049 outer;

	
	Audio198049$19(Audio198049 audio)
	{ this.outer = audio ;
	}

	@Override
	public final void run()
	{
		// This dismisses dialog 3, as the other handlers do, and then shows the failure as a long
		// toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
