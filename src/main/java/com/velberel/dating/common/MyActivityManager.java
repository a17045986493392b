/*
 * Remembers the most recently resumed activity through a weak reference, so a finished activity is
 * not kept alive. getCurrentActivity returns null before the first resume or once that activity is
 * collected, and the reference is not cleared on pause.
 */
package com.velberel.dating.common;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Keeps the screen in front, set by AchatApplication's lifecycle callbacks. */
public class MyActivityManager {

    private static final MyActivityManager sInstance = new MyActivityManager();
    private WeakReference<Activity> currentActivity;

    public static MyActivityManager getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }
}
