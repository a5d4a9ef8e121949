/*
 * Wraps a single api around a background step that a subclass supplies and reports its outcome on
 * the UI thread. call stores the activity and runs a WrapTask. Its onPreExecute tells the callback
 * and then the api that the request has started and shows the loading dialog, its doInBackground
 * delegates to the subclass, and its onPostExecute dismisses the dialog and passes the result on.
 * Success needs a non-null result whose success flag is set.
 */
package com.vallenix.android.common.network.api;

import android.os.AsyncTask;
import android.os.Build;

import com.vallenix.android.common.DeviceConfig;
import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.fragment.dialog.FbDialogFragment;
import com.vallenix.android.common.fragment.dialog.FbProgressDialogFragment;
import com.vallenix.android.common.network.api.callback.WrappedRequestCallback;
import com.vallenix.android.common.network.http.HttpTaskResult;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class WrappedRequest implements IRequest {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    protected AbstractApi api;
    protected WrappedRequestCallback callback;
    protected Class<? extends FbDialogFragment> dialogClass;
    /**
     * Assigned by WrapTask's constructor, so it stays null until call() runs. Subclasses can read
     * it from their doInBackground.
     */
    protected WeakReference<FbActivity> activityRef;

    /**
     * Leaves callback null, so only the api is notified.
     */
    public WrappedRequest(AbstractApi api) {
        this.api = api;
        dialogClass = getLoadingDialogClass();
    }

    public WrappedRequest(AbstractApi api, WrappedRequestCallback callback) {
        this.api = api;
        this.callback = callback;
        dialogClass = getLoadingDialogClass();
    }

    @Override
    public void call(FbActivity activity) {
        /*
         * Run the task on our own thread pool where executeOnExecutor is available.
         */
        WrapTask wrapTask = new WrapTask(activity);
        if (DeviceConfig.getInstance().getPlatformCode() >= Build.VERSION_CODES.HONEYCOMB) {
            wrapTask.executeOnExecutor(EXECUTOR);
        } else {
            wrapTask.execute();
        }
    }

    /**
     * The default null means no loading dialog is shown or dismissed.
     */
    protected Class<? extends FbProgressDialogFragment> getLoadingDialogClass() {
        return null;
    }

    /**
     * Runs on the background thread. A null return is treated as failure.
     */
    protected abstract HttpTaskResult doInBackground();

    private class WrapTask extends AsyncTask<Void, Void, HttpTaskResult> {
        public WrapTask(FbActivity activity) {
            activityRef = new WeakReference<FbActivity>(activity);
        }

        @Override
        protected HttpTaskResult doInBackground(Void... params) {
            return WrappedRequest.this.doInBackground();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.onStart();
            }
            api.onStart();
            FbActivity activity = activityRef.get();
            // Unlike the list-based requests, the dialog is shown without checking for cached
            // results.
            if (activity != null && dialogClass != null) {
                if (!activity.getContextDelegate().isActivityDestroyed()) {
                    activity.getContextDelegate().showDialog(dialogClass);
                }
            }
        }

        @Override
        protected void onPostExecute(HttpTaskResult httpTaskResult) {
            super.onPostExecute(httpTaskResult);
            FbActivity activity = activityRef.get();
            if (activity != null && dialogClass != null) {
                if (!activity.getContextDelegate().isActivityDestroyed()) {
                    activity.getContextDelegate().dismissDialog(dialogClass);
                }
            }
            boolean success = httpTaskResult != null && httpTaskResult.success;
            // api.onSuccess runs before callback.onSuccess, and api.onFinish runs before
            // callback.onFinish. api.onFinish runs whether or not a callback was given.
            if (success) {
                api.onSuccess(httpTaskResult.result);
            }
            if (callback != null) {
                if (success) {
                    callback.onSuccess(httpTaskResult.result);
                } else {
                    callback.onFail();
                }
                api.onFinish();
                callback.onFinish();
            } else {
                api.onFinish();
            }
        }
    }
}
