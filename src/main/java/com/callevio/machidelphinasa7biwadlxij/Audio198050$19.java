package com.callevio.machidelphinasa7biwadlxij;

import android.widget.Toast;

final class Audio198050$19 implements Runnable {
    final Audio198050 outer;

    Audio198050$19(Audio198050 arg1) {
        super();
        this.outer = arg1;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
