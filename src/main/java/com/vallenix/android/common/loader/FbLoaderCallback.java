/*
 * Connects LoaderManager to a subclass that owns the data: each start first asks getData, and a
 * background load runs only when that holds nothing. A fromCache flag on the loader tells
 * onLoadFinished whether the result is fresh and must go through saveData. A dialogShowing flag
 * pairs each shown progress dialog with exactly one dismissal, on finish or on reset.
 */
package com.vallenix.android.common.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.vallenix.android.common.FbApplication;
import com.vallenix.android.common.delegate.context.FbContextDelegate;
import com.vallenix.android.common.fragment.dialog.FbProgressDialogFragment;
import com.vallenix.android.common.util.L;

import java.util.Collection;

/**
 * Loader callbacks around an AsyncTaskLoader. On start, data held by getData() is handed over
 * as it is; otherwise innerLoadData() runs in the background (with getDialogClass() shown),
 * and its result goes to saveData() before onLoaded().
 */
public abstract class FbLoaderCallback<T> implements LoaderManager.LoaderCallbacks<T> {
    private static final String TAG = "FbLoaderCallback";

    /**
     * Set when the dialog is requested and cleared on dismissal, so repeated starts show it once,
     * and a finish without a load dismisses nothing.
     */
    private boolean dialogShowing;

    protected abstract FbContextDelegate getContextDelegate();

    /**
     * null means no dialog while loading.
     */
    protected abstract Class<? extends FbProgressDialogFragment> getDialogClass();

    /**
     * Runs in the background.
     */
    protected abstract T innerLoadData() throws Exception;

    /**
     * Takes a freshly loaded result; null when loading failed.
     */
    protected abstract void saveData(T data);

    /**
     * The data already held; null (or an empty collection) means load it.
     */
    protected abstract T getData();

    protected abstract void onLoaded();

    @Override
    public Loader<T> onCreateLoader(int id, Bundle args) {
        return new InnerLoader<T>(FbApplication.getInstance(), this);
    }

    @Override
    public void onLoadFinished(Loader<T> loader, T data) {
        // Cached data came from getData and is not written back; a fresh result, including null
        // after a failure, goes to saveData before onLoaded runs.
        if (!((InnerLoader<?>) loader).fromCache) {
            saveData(data);
        }
        onLoaded();
        dismissLoadingDialog();
    }

    @Override
    public void onLoaderReset(Loader<T> loader) {
        dismissLoadingDialog();
    }

    private void showLoadingDialog() {
        Class<? extends FbProgressDialogFragment> dialogClass = getDialogClass();
        if (dialogClass != null && !dialogShowing) {
            dialogShowing = true;
            getContextDelegate().showDialog(dialogClass);
        }
    }

    private void dismissLoadingDialog() {
        if (dialogShowing) {
            dialogShowing = false;
            // getDialogClass is asked again here, so it must return the same class as when the
            // dialog was shown, since that class name is the tag.
            getContextDelegate().dismissDialog(getDialogClass());
        }
    }

    private static boolean hasData(Object data) {
        // A non-collection counts as data whenever it is non-null; an empty ArrayList counts as
        // missing and triggers a load.
        return data != null && !(data instanceof Collection && ((Collection<?>) data).isEmpty());
    }

    // Static: the support LoaderManager refuses loaders that are inner member classes.
    private static class InnerLoader<T> extends AsyncTaskLoader<T> {
        private final FbLoaderCallback<T> callback;
        // Whether the last result handed over came from getData().
        boolean fromCache;

        InnerLoader(Context context, FbLoaderCallback<T> callback) {
            super(context);
            this.callback = callback;
        }

        @Override
        protected void onStartLoading() {
            T data = callback.getData();
            if (hasData(data)) {
                // Set before deliverResult, because delivery can reach onLoadFinished at once, and
                // that method reads the flag.
                fromCache = true;
                deliverResult(data);
            } else {
                fromCache = false;
                // The dialog is requested on the main thread here, before forceLoad hands the work
                // to a background thread.
                callback.showLoadingDialog();
                forceLoad();
            }
        }

        @Override
        public T loadInBackground() {
            try {
                return callback.innerLoadData();
            } catch (Exception e) {
                // Any failure is logged and becomes a null result, so the callback sees a failure
                // only as null in saveData.
                L.e(TAG, e);
                return null;
            }
        }
    }
}
