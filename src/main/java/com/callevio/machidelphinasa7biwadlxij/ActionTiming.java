package com.callevio.machidelphinasa7biwadlxij;

/**
 * When an interstitial runs its pending action: before the ad shows, after it shows, when it
 * closes, or when it closes or fails.
 */
final class ActionTiming {

    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_CLOSE = 2;
    static final int ON_CLOSE_OR_FAIL = 3;
}
