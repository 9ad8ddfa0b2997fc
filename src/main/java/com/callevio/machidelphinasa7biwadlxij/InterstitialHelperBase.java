package com.callevio.machidelphinasa7biwadlxij;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for interstitial helpers.
 */
public abstract class InterstitialHelperBase {

    boolean enabled = true;
    static Context appContext;

    static final String ACTION_STATE_CHANGED =
            "com.callevio.machidelphinasa7biwadlxij.broadcast.STATE_CHANGED";
    static final String EXTRA_STATE = "com.callevio.machidelphinasa7biwadlxij.extra.STATE";

    static final String EXTRA_CURRENT_ITEM = "com.callevio.machidelphinasa7biwadlxij.extra.CURRENT_ITEM";

    static boolean adIsVisible;
    private static AudioServiceReceiver stateReceiver;
    static AudioItem currentItem;
    static boolean awaitingCurrentItem;

    private Runnable pendingAction;

    /**
     * Keeps the current item only from a Paused broadcast, and only while awaitingCurrentItem is
     * set. Other states are ignored.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null) {
                if (ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    String statusId = intent.getStringExtra(EXTRA_STATE);
                    // valueOf throws if the state extra is missing or names no PlaybackStatus
                    // constant.
                    switch (AudioService.PlaybackStatus.valueOf(statusId)) {
                        case Paused:
                            if (awaitingCurrentItem) {
                                currentItem = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
                                // Cleared so later Paused broadcasts do not overwrite the item
                                // already captured.
                                awaitingCurrentItem = false;
                            }
                    }
                }
            }
        }
    }

    static void registerStateReceiver(Context context) {
        // The guard means repeated calls register at most one receiver.
        if (stateReceiver == null) {
            IntentFilter iFilter = new IntentFilter(ACTION_STATE_CHANGED);
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, iFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            // Unregistering a receiver the context does not hold throws IllegalArgumentException.
            // It is caught so the reference below is still cleared.
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so the next registerStateReceiver registers
            // again.
            stateReceiver = null;
        }
    }

    /**
     * Returns true if ads can be displayed.
     */
    protected abstract boolean isAvailable(Activity context);

    /**
     * Returns true if ad is loaded and ready to show.
     */
    protected abstract boolean isLoaded();

    /**
     * Gets the current state, where the states are defined in {@link ActionTiming}.
     */
    protected abstract int getState();

    /**
     * Shows the ad, returns true if the ad was successfully shown or will be shown.
     */
    protected abstract boolean showAd(Activity activity);

    /**
     * Helper method to run the pending action if one exists, then clear it.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running so an action runs at most once per show, even if both close
            // and fail are reported.
            pendingAction = null;
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onShowing(Activity activity) {
    }

    /**
     * An override should call this method when this ad closes.
     */
    protected final void onClosed() {
        // ON_CLOSE_OR_FAIL also runs the action here, so one state covers both ways the ad can
        // end.
        if (getState() == ActionTiming.ON_CLOSE ||
                getState() == ActionTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AppEvents.refresh();
    }

    /**
     * An override should call this method when this ad fails.
     */
    protected final void onFailed() {
        // Under ON_CLOSE a failure leaves the action pending. It then runs only on a later close,
        // or is overwritten by the next show.
        if (getState() == ActionTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AppEvents.refresh();
    }

    /**
     * Attempts to show the ad. The action runs at the point chosen by {@link #getState()},
     * or right away if the ad could not be shown.
     *
     * @return the result of {@link #showAd(Activity)}.
     */
    public final boolean show(Activity activity, Runnable action) {
        // Replaces any action still pending from an earlier show, which then never runs.
        pendingAction = action;

        if (getState() == ActionTiming.BEFORE_SHOW) {
            // The action runs first under BEFORE_SHOW. The later check finds it already cleared,
            // so it cannot run twice.
            runPendingAction();
            AppEvents.refresh();
        }

        boolean adIsLoading = showAd(activity);
        // If the ad cannot be shown, the action runs at once. No close or fail callback is
        // awaited.
        if (!adIsLoading ||
                getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AppEvents.refresh();
        }
        return adIsLoading;
    }
}
