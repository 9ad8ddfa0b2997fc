package com.callevio.machidelphinasa7biwadlxij;

import android.widget.Toast;

final class Audio198052$19
    implements
        Runnable
{
    final Audio198052 owner;

    Audio198052$19(final Audio198052 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
