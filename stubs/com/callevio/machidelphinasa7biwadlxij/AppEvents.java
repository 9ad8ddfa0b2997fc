package com.callevio.machidelphinasa7biwadlxij;

import android.app.Activity;

/**
 * Stand-in for the app's ad and analytics event reporting, an outside service that is not part of
 * this build. Its calls are accepted and nothing is reported.
 */
final class AppEvents {

    static void refresh() {
    }

    static void activityStopped(Activity activity) {
    }
}
