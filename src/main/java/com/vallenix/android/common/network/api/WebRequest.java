/*
 * Runs every added api one after another in a single background task and delivers all their
 * results together on the UI thread. onPreExecute starts the callback, registers each api with the
 * activity's request manager and shows a loading dialog unless every api has a cached result.
 * doInBackground runs the subclass hook and then each syncCall in list order. onPostExecute
 * dismisses the dialog, unregisters the apis, passes each non-null result to its api and reports
 * success or failure and finish to the callback.
 */
package com.vallenix.android.common.network.api;

import android.os.AsyncTask;
import android.os.Build;

import com.vallenix.android.common.DeviceConfig;
import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.RequestAbortedException;
import com.vallenix.android.common.fragment.dialog.FbDialogFragment;
import com.vallenix.android.common.fragment.dialog.FbProgressDialogFragment;
import com.vallenix.android.common.network.api.callback.WebRequestCallback;
import com.vallenix.android.common.network.http.HttpTaskResult;
import com.vallenix.android.common.util.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Usage example:
 * <pre>
 *   new WebRequest(callback)
 *      .addApi(api1)
 *      .addApi(api2)
 *      .call(fbActivity);
 * </pre>
 *
 */
public abstract class WebRequest implements IRequest {
    /**
     * Used only at or above HONEYCOMB, where executeOnExecutor exists. Its threads are separate
     * from the default AsyncTask executor.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    private WebRequestCallback callback;
    private Class<? extends FbDialogFragment> dialogClass;
    private List<AbstractApi> apis = new ArrayList<AbstractApi>();

    public WebRequest() {
        this(null);
    }

    public WebRequest(WebRequestCallback callback) {
        super();
        this.callback = callback;
        dialogClass = getLoadingDialogClass();
    }

    public WebRequest addApi(AbstractApi api) {
        apis.add(api);
        return this;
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
     * Runs on the background thread inside the same try as the api calls, so anything it throws
     * ends the task with no results.
     */
    protected void doInBackground() {
        // hook for subclasses, runs before the apis are called
    }

    protected abstract Class<? extends FbProgressDialogFragment> getLoadingDialogClass();

    private class WrapTask extends AsyncTask<Void, Void, WebRequestResult> {
        private WeakReference<FbActivity> activityRef;
        private boolean progressDialogShowing;

        public WrapTask(FbActivity activity) {
            activityRef = new WeakReference<FbActivity>(activity);
        }

        @Override
        protected WebRequestResult doInBackground(Void... params) {
            try {
                WebRequest.this.doInBackground();
                WebRequestResult webRequestResult = new WebRequestResult();
                // Calls run strictly in list order, each waiting for the previous one, so the
                // result at index i belongs to apis.get(i).
                for (int i = 0; i < apis.size(); ++i) {
                    AbstractApi api = apis.get(i);
                    HttpTaskResult taskResult;
                    try {
                        // A failing api only yields an error result, and the loop goes on with the
                        // next one. syncCall gets null if the activity reference was cleared.
                        taskResult = new HttpTaskResult(api.syncCall(activityRef.get()));
                    } catch (ApiException e) {
                        taskResult = new HttpTaskResult(e);
                        L.e(this, e);
                    } catch (RequestAbortedException e) {
                        taskResult = new HttpTaskResult(e);
                        L.e(this, e);
                    }
                    webRequestResult.addHttpResult(taskResult);
                }
                return webRequestResult;
            } catch (Exception e) {
                // Any other exception discards all results. onPostExecute then skips api.onSuccess
                // and the callback gets onFail and onFinish.
                L.e(this, e);
                return null;
            }
        }

        /**
         * Returns true for an empty list, and false at the first api without a cached result.
         */
        private boolean isAllCached() {
            for (int i = 0; i < apis.size(); ++i) {
                AbstractApi api = apis.get(i);
                if (api.getCachedResultWithTryCatch() == null) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.onStart();
            }
            FbActivity activity = activityRef.get();
            if (activity != null) {
                for (AbstractApi api : apis) {
                    activity.getRequestManager().register(api);
                }
                if (dialogClass != null) {
                    // The flag records that this task showed the dialog, so onPostExecute
                    // dismisses only a dialog it showed.
                    if (!isAllCached() && !activity.getContextDelegate().isActivityDestroyed()) {
                        progressDialogShowing = true;
                        activity.getContextDelegate().showDialog(dialogClass);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(WebRequestResult requestResult) {
            super.onPostExecute(requestResult);
            FbActivity activity = activityRef.get();
            if (activity != null) {
                if (dialogClass != null && progressDialogShowing && !activity.getContextDelegate().isActivityDestroyed()) {
                    activity.getContextDelegate().dismissDialog(dialogClass);
                }
                // Apis are unregistered and given their results only while the activity is still
                // reachable. Otherwise unregister is never called for them.
                for (int i = 0; i < apis.size(); ++i) {
                    AbstractApi api = apis.get(i);
                    activity.getRequestManager().unregister(api);
                    if (requestResult != null) {
                        HttpTaskResult result = requestResult.getHttpResult(i);
                        if (result.result != null) {
                            api.onSuccess(result.result);
                        }
                    }
                }
            }
            if (callback != null && requestResult != null) {
                // For example, with three apis where only the second returned a result, success is
                // true and callback.onSuccess gets all three entries, two of them errors.
                boolean success = false;
                for (HttpTaskResult result : requestResult.getHttpResults()) {
                    if (result.result != null) {
                        success = true;
                        break;
                    }
                }
                if (success) {
                    callback.onSuccess(requestResult);
                } else {
                    callback.onFail();
                }
                callback.onFinish();
            } else if (callback != null) {
                // No results (an unchecked exception in the background): the request failed.
                callback.onFail();
                callback.onFinish();
            }
        }
    }
}
