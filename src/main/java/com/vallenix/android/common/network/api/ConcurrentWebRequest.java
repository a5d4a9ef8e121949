/*
 * Runs every added api in parallel from one AsyncTask and delivers all their results together on
 * the UI thread. onPreExecute starts the callback, registers each api with the activity's request
 * manager and may show a loading dialog. doInBackground runs the subclass hook, submits each api's
 * syncCall to a shared cached thread pool and collects the results in list order. onPostExecute
 * dismisses the dialog, unregisters the apis, hands each non-null result to its api and then
 * reports success or failure and finish to the callback. While the dialog is shown, the background
 * step lasts at least MIN_COST milliseconds.
 */
package com.vallenix.android.common.network.api;

import android.os.AsyncTask;
import android.os.SystemClock;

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
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Usage example:
 * <pre>
 *   new ConcurrentWebRequest(callback)
 *      .addApi(api1)
 *      .addApi(api2)
 *      .call(fbActivity);
 * </pre>
 *
 */
public abstract class ConcurrentWebRequest implements IRequest {
    /**
     * Shared by all instances. A cached pool starts a new thread whenever none is idle, so the
     * syncCalls of one batch can all run at the same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private WebRequestCallback callback;
    private Class<? extends FbDialogFragment> dialogClass;
    private List<AbstractApi> apis = new ArrayList<AbstractApi>();

    public ConcurrentWebRequest() {
        this(null);
    }

    public ConcurrentWebRequest(WebRequestCallback callback) {
        this.callback = callback;
        dialogClass = getLoadingDialogClass();
    }

    public ConcurrentWebRequest addApi(AbstractApi api) {
        apis.add(api);
        return this;
    }

    @Override
    public void call(FbActivity activity) {
        // execute() runs the wrapper task on the default AsyncTask executor, and only the api
        // calls themselves go to EXECUTOR.
        new WrapTask(activity).execute();
    }

    /**
     * Subclass hook that runs on the background thread before any api is submitted. Anything it
     * throws makes the whole result null.
     */
    protected void doInBackground() {
    }

    protected abstract Class<? extends FbProgressDialogFragment> getLoadingDialogClass();

    private class WrapTask extends AsyncTask<Void, Void, WebRequestResult> {
        /**
         * Minimum time in milliseconds that the background work takes, measured from the moment
         * the loading dialog was shown.
         */
        private static final long MIN_COST = 600;
        private WeakReference<FbActivity> activityRef;
        private boolean progressDialogShowing;
        /**
         * Set only when the dialog is shown. If it stays at zero, usedTime in doInBackground is
         * the full epoch time, so no sleep happens.
         */
        private long startTime = 0;

        public WrapTask(FbActivity activity) {
            activityRef = new WeakReference<FbActivity>(activity);
        }

        @Override
        protected WebRequestResult doInBackground(Void... params) {
            try {
                ConcurrentWebRequest.this.doInBackground();
                WebRequestResult webRequestResult = new WebRequestResult();

                List<Future<HttpTaskResult>> results = new ArrayList<Future<HttpTaskResult>>();
                for (int i = 0; i < apis.size(); ++i) {
                    final AbstractApi api = apis.get(i);
                    results.add(EXECUTOR.submit(new Callable<HttpTaskResult>() {
                        @Override
                        public HttpTaskResult call() throws Exception {
                            HttpTaskResult taskResult;
                            try {
                                // The weak reference is read on the pool thread, so syncCall may
                                // receive null. Only ApiException and RequestAbortedException
                                // become error results. Any other exception surfaces from
                                // Future.get below and ends the task with no results.
                                taskResult = new HttpTaskResult(api.syncCall(activityRef.get()));
                            } catch (ApiException e) {
                                taskResult = new HttpTaskResult(e);
                                L.e(this, e);
                            } catch (RequestAbortedException e) {
                                taskResult = new HttpTaskResult(e);
                                L.e(this, e);
                            }
                            return taskResult;
                        }
                    }));
                }

                // Future.get blocks until each api is done. Reading the futures in submission
                // order keeps result i matched to apis.get(i), which onPostExecute relies on.
                for (Future<HttpTaskResult> futureResult : results) {
                    webRequestResult.addHttpResult(futureResult.get());
                }

                long usedTime = System.currentTimeMillis() - startTime;
                // For example, if the dialog is shown and all results are ready 250 ms later,
                // usedTime is 250, so the thread sleeps 350 ms more and the dialog stays up about
                // 600 ms.
                if (usedTime < MIN_COST) {
                    SystemClock.sleep(MIN_COST - usedTime);
                }
                return webRequestResult;
            } catch (Exception e) {
                // A null result skips every api.onSuccess; the callback gets onFail and onFinish.
                L.e(this, e);
                return null;
            }
        }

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
                // Registration happens on the UI thread before the background work starts and is
                // undone in onPostExecute. If the activity reference is already cleared, no api is
                // registered and no dialog is shown.
                for (AbstractApi api : apis) {
                    activity.getRequestManager().register(api);
                }
                if (dialogClass != null) {
                    if (!isAllCached() && !activity.getContextDelegate().isActivityDestroyed()) {
                        progressDialogShowing = true;
                        startTime = System.currentTimeMillis();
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
                // Unregistering and api.onSuccess happen only while the activity is still
                // reachable. getHttpResult(i) relies on the results having been added in list
                // order.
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
                // One non-null result is enough to report success, and onSuccess receives the
                // whole result, failed entries included. onFinish follows in either case.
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
