/*
 * Tracks which of the app's activities is current and which is resumed, fed by FbActivity's
 * lifecycle calls. Push, login, signing and update checks are left to the app's subclass. Both
 * references are weak, so an activity that is never reported destroyed can still be collected, and
 * the getters then return null. All tracking methods synchronize on the instance, so lifecycle
 * reports and queries from other threads see consistent values.
 */
package com.vallenix.android.common;

import android.os.Handler;
import android.os.Looper;

import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.exception.HttpStatusException;
import com.vallenix.android.common.util.L;

import java.lang.ref.WeakReference;

/**
 * Runtime state of the app: the current activity, foreground state and app-specific hooks.
 * The app's subclass sets {@link #me} in its init.
 */
public abstract class FbRuntime {
    private static final String TAG = "FbRuntime";

    protected static FbRuntime me;

    /**
     * Overwritten on both start and resume, so whichever activity started or resumed last is
     * current.
     */
    private WeakReference<FbActivity> currentActivity;
    /**
     * Cleared only when the activity being paused or destroyed is the one stored. A late report
     * from another activity therefore cannot wipe a newer resumed one.
     */
    private WeakReference<FbActivity> resumedActivity;

    public static FbRuntime getInstance() {
        return me;
    }

    public abstract void startNotifyService();

    public abstract void stopNotifyService();

    public abstract boolean isUserLogin();

    public abstract String getLoginUserIdentity();

    public abstract String generateSignByUrl(String url);

    public abstract void checkClientUpdate();

    /**
     * Called for an http status error that neither the api nor its callback handled.
     */
    public void onHttpStatusCodeError(HttpStatusException e, boolean dealwithServerError) {
        // The base only logs, and the dealwithServerError flag is not used here; subclasses
        // override to react.
        L.e(TAG, "unhandled http status " + e.getStatusCode(), e);
    }

    /**
     * The activity started or resumed last; null when none is alive.
     */
    public synchronized FbActivity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * True while one of the app's activities is resumed.
     */
    public synchronized boolean isCurrentlyForeground() {
        return resumedActivity != null && resumedActivity.get() != null;
    }

    public void postRunnableDelayed(Runnable r, long delayMs) {
        // Creates a Handler on the main looper each time, so r runs on the main thread after
        // delayMs whatever thread posts it.
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    // Lifecycle reports from FbActivity.

    public synchronized void onActivityStarted(FbActivity activity) {
        currentActivity = new WeakReference<FbActivity>(activity);
    }

    public synchronized void onActivityResumed(FbActivity activity) {
        currentActivity = new WeakReference<FbActivity>(activity);
        resumedActivity = new WeakReference<FbActivity>(activity);
    }

    public synchronized void onActivityPaused(FbActivity activity) {
        if (resumedActivity != null && resumedActivity.get() == activity) {
            resumedActivity = null;
        }
    }

    public synchronized void onActivityDestroyed(FbActivity activity) {
        // Compared by identity. Example: A starts B, then A is destroyed; current still holds B,
        // so the reference to B is kept.
        if (currentActivity != null && currentActivity.get() == activity) {
            currentActivity = null;
        }
        if (resumedActivity != null && resumedActivity.get() == activity) {
            resumedActivity = null;
        }
    }
}
