/*
 * Base fragment that keeps its root view from onCreateView until onDestroyView. Subclasses supply
 * the view in innerCreateView and finish their setup in afterViewsInflate. The kept root is what
 * showEmptyView and dismissEmptyView draw into, and a context delegate created with the fragment
 * gives access to shared dialog and request helpers.
 */
package com.vallenix.android.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.annotation.Injector;
import com.vallenix.android.common.delegate.context.FbFragmentDelegate;
import com.vallenix.android.common.util.UIUtils;

/**
 * Base fragment. onCreateView runs innerCreateView, injects the {@code @ViewId} fields, then
 * calls afterViewsInflate.
 */
public abstract class FbFragment extends SherlockFragment {
    protected FbFragmentDelegate mContextDelegate = new FbFragmentDelegate(this);

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = innerCreateView(inflater, container, savedInstanceState);
        // A subclass may return null for a fragment without UI; injection is then skipped, but
        // afterViewsInflate still runs.
        if (rootView != null) {
            Injector.inject(this, rootView);
        }
        afterViewsInflate();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the reference lets the old views be collected and makes the empty-view methods
        // do nothing until a new view exists.
        rootView = null;
    }

    protected abstract View innerCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Runs after the views are inflated and injected.
     */
    protected void afterViewsInflate() {
    }

    public FbActivity getFbActivity() {
        // Null when the fragment is not attached.
        return (FbActivity) getActivity();
    }

    /**
     * Shows a text over the fragment's root view, which must be a ViewGroup.
     */
    protected void showEmptyView(String text) {
        if (rootView instanceof ViewGroup) {
            UIUtils.showEmptyView((ViewGroup) rootView, text);
        }
    }

    protected void dismissEmptyView() {
        if (rootView instanceof ViewGroup) {
            UIUtils.dismissEmptyView((ViewGroup) rootView);
        }
    }
}
