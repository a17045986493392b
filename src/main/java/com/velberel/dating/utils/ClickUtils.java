/*
 * One static timestamp throttles taps across all callers.
 */
package com.velberel.dating.utils;

import android.os.SystemClock;

public class ClickUtils {

    private static final long MIN_DELAY = 1000;
    /**
     * Starts in the past so the first call passes, and refused taps leave it unchanged. Taps at
     * 5000, 5600 and 6000 ms pass, fail and pass.
     */
    private static long lastClickTime = -MIN_DELAY;

    /** True when the click may proceed: the first tap, not a repeat within MIN_DELAY ms. */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_DELAY) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
