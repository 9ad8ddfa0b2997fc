package com.callevio.machidelphinasa7biwadlxij;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitials, an outside service that is not part of this build.
 * It never has an ad, so show runs the action at once.
 */
final class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean isAvailable(Activity context) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected int getState() {
        return ActionTiming.ON_CLOSE;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }
}
