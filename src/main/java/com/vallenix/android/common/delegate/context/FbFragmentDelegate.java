/*
 * Context delegate for a fragment: getActivity is read from the fragment on each call, so it
 * follows attach and detach, and the loader manager is the fragment's own.
 */
package com.vallenix.android.common.delegate.context;

import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;

import com.vallenix.android.common.activity.FbActivity;

/**
 * The delegate of a fragment; works through the activity the fragment is attached to.
 */
public class FbFragmentDelegate extends FbContextDelegate {
    private final Fragment fragment;

    public FbFragmentDelegate(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public FbActivity getActivity() {
        // The host must be an FbActivity, or the cast throws ClassCastException; a detached
        // fragment yields null.
        return (FbActivity) fragment.getActivity();
    }

    public LoaderManager getLoaderManager() {
        return fragment.getLoaderManager();
    }
}
