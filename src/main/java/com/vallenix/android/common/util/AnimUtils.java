/*
 * Holds a helper that sets the system fade animations as the next activity transition.
 */
package com.vallenix.android.common.util;

import android.app.Activity;

public class AnimUtils {

    /**
     * Transition for an activity that was opened from the bottom and now leaves: the screen
     * below fades in while the finishing one fades out. Call right after finish().
     */
    public static void activityExitAnimTopDown(Activity activity) {
        // overridePendingTransition affects only the transition that follows, so it takes effect
        // only right after finish() or startActivity.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
