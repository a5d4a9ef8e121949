/*
 * Process-wide list of BaseActivity instances, held through weak references so it does not keep a
 * collected activity alive. Entries are appended in creation order. check and isEmpty first prune
 * entries that are null, cleared or stopped.
 */
package com.vallenix.truman.activity.base;

import com.vallenix.android.common.util.CollectionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TrumanActivityManager {
    private static TrumanActivityManager me;

    // order is from old to new
    public final List<WeakReference<BaseActivity>> activities = new ArrayList<WeakReference<BaseActivity>>();

    /**
     * Lazy creation; the lock is taken only while me is still null.
     */
    public static TrumanActivityManager getInstance() {
        if (me == null) {
            synchronized (TrumanActivityManager.class) {
                if (me == null) {
                    me = new TrumanActivityManager();
                }
            }
        }

        return me;
    }

    public void add(BaseActivity activity) {
        activities.add(new WeakReference<BaseActivity>(activity));
    }

    public void check() {
        removeStopped();
    }

    public boolean isEmpty() {
        removeStopped();
        return CollectionUtils.isEmpty(activities);
    }

    private void removeStopped() {
        // Steps back after each removal so the element that shifts into slot i is still tested.
        // Example: removing index 1 of [a,b,c] moves c to index 1, and i-- makes the next pass
        // check it. Because stopped activities are dropped, isEmpty is true when no tracked
        // activity is started.
        for (int i = 0; i < activities.size(); i++) {
            WeakReference<BaseActivity> activityRef = activities.get(i);
            if (activityRef == null) {
                activities.remove(i);
                i--;
                continue;
            }

            BaseActivity activity = activityRef.get();
            if (activity == null) {
                activities.remove(i);
                i--;
                continue;
            }

            if (activity.isStopped()) {
                activities.remove(i);
                i--;
                continue;
            }
        }
    }

}
