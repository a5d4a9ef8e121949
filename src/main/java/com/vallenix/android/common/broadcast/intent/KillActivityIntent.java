/*
 * Carries one target extra, either ALL or an activity class name. match compares it with the exact
 * class name of the receiving activity, so subclasses of a named class are not finished.
 */
package com.vallenix.android.common.broadcast.intent;

import android.app.Activity;
import android.content.Intent;

import com.vallenix.android.common.constant.FbBroadcastConst;

/**
 * Asks activities to finish: all of them ("all"), or those of one class.
 */
public class KillActivityIntent extends BaseBroadcastIntent {
    public static final String ALL = "all";
    private static final String KEY_TARGET = "kill.target";

    /**
     * @param target "all" or an activity class name
     */
    public KillActivityIntent(String target) {
        super(FbBroadcastConst.ACTION_KILL_ACTIVITY);
        intent.putExtra(KEY_TARGET, target);
    }

    public KillActivityIntent(Class<?> activityClass) {
        this(activityClass.getName());
    }

    public KillActivityIntent(Intent received) {
        super(received);
    }

    public boolean match(Activity activity) {
        String target = intent.getStringExtra(KEY_TARGET);
        // A missing target extra matches neither branch, so nothing finishes.
        return ALL.equals(target) || activity.getClass().getName().equals(target);
    }
}
