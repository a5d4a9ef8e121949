/*
 * Context delegate that holds one typed activity from construction and returns it from
 * getActivity; onStart and onStop are empty hooks for subclasses to override.
 */
package com.vallenix.android.common.delegate.context;

import com.vallenix.android.common.activity.FbActivity;

/**
 * The delegate of an activity; FbActivity forwards onStart and onStop to it.
 */
public class FbActivityDelegate<T extends FbActivity> extends FbContextDelegate {
    private final T activity;

    public FbActivityDelegate(T activity) {
        this.activity = activity;
    }

    @Override
    public T getActivity() {
        return activity;
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
