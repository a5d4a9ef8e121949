/*
 * Connects activities to TrumanActivityManager: each start registers the activity with the shared
 * manager, and each stop asks the manager to run its check.
 */
package com.vallenix.truman.delegate.context;

import com.vallenix.android.common.delegate.context.FbActivityDelegate;
import com.vallenix.truman.activity.base.BaseActivity;
import com.vallenix.truman.activity.base.TrumanActivityManager;

public class BaseActivityDelegate<T extends BaseActivity> extends FbActivityDelegate<T> {
    protected TrumanActivityManager activityManager;

    public BaseActivityDelegate(T activity) {
        super(activity);
        // The manager is captured once at construction and used by every later lifecycle call.
        activityManager = TrumanActivityManager.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        activityManager.add(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        activityManager.check();
    }

    @Override
    public T getActivity() {
        return super.getActivity();
    }
}
