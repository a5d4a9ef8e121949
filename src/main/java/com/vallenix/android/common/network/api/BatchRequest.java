/*
 * Starts every added api through its own asynchronous call and reports one batch finish once each
 * api has reported its finish. call puts a counting callback on each api and shows the loading
 * dialog only when some api lacks a cached result. The last counted finish dismisses that dialog
 * and forwards onFinish to the batch callback. Results, successes and failures of single apis are
 * not passed on: the batch callback only ever receives onStart and onFinish.
 */
package com.vallenix.android.common.network.api;

import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.HttpStatusException;
import com.vallenix.android.common.fragment.dialog.FbDialogFragment;
import com.vallenix.android.common.fragment.dialog.FbProgressDialogFragment;
import com.vallenix.android.common.network.api.callback.ApiCallback;
import com.vallenix.android.common.network.api.callback.WebRequestCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Usage example:
 * <pre>
 *   new BatchRequest(callback)
 *      .addApi(api1)
 *      .addApi(api2)
 *      .call(fbActivity);
 * </pre>
 *
 */
public abstract class BatchRequest implements IRequest {
    private WebRequestCallback callback;
    private Class<? extends FbDialogFragment> dialogClass;
    private List<AbstractApi> apis = new ArrayList<AbstractApi>();
    private WeakReference<FbActivity> activityRef;
    private boolean progressDialogShowing;
    /**
     * Counts api finishes for this instance. It starts at zero and this class never resets it.
     */
    private volatile int finishCount = 0;

    public BatchRequest() {
        this(null);
    }

    public BatchRequest(WebRequestCallback callback) {
        this.callback = callback;
        // The abstract hook runs inside the constructor, before any subclass field initializers,
        // so an override should not depend on subclass instance state. A null return means no
        // dialog.
        dialogClass = getLoadingDialogClass();
    }

    public BatchRequest addApi(AbstractApi api) {
        apis.add(api);
        return this;
    }

    @Override
    public void call(FbActivity activity) {
        activityRef = new WeakReference<FbActivity>(activity);
        if (callback != null) {
            callback.onStart();
        }
        FbActivity tmpActivity = activityRef.get();
        if (tmpActivity != null && dialogClass != null) {
            // No dialog is shown when every api already has a cached result. With no apis
            // isAllCached returns true, so no dialog is shown either.
            if (!isAllCached() && !tmpActivity.getContextDelegate().isActivityDestroyed()) {
                progressDialogShowing = true;
                tmpActivity.getContextDelegate().showDialog(dialogClass);
            }
        }
        for (AbstractApi api : apis) {
            api.setCallback(new ApiCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {
                    ++finishCount;
                    // The batch finishes on the finish that brings the count up to the list size.
                    // For example, with two apis the second onFinish makes finishCount 2 and
                    // triggers the batch onFinish.
                    if (finishCount >= apis.size()) {
                        BatchRequest.this.onFinish();
                    }
                }

                @Override
                public void afterDecode(Object result) {

                }

                @Override
                public void onSuccess(Object result) {

                }

                @Override
                public void onFailed(ApiException e) {

                }

                @Override
                public boolean onHttpStatusException(HttpStatusException e) {
                    return false;
                }
            });
            // tmpActivity is null here if the weak reference was already cleared, and each api is
            // still called with that value.
            api.call(tmpActivity);
        }
        if (apis.isEmpty()) {
            // No api will report its onFinish, so the batch is finished now.
            onFinish();
        }
    }

    protected abstract Class<? extends FbProgressDialogFragment> getLoadingDialogClass();

    private boolean isAllCached() {
        for (AbstractApi api : apis) {
            Object cachedResult = api.getCachedResultWithTryCatch();
            if (cachedResult == null) {
                return false;
            }
        }
        return true;
    }

    private void onFinish() {
        FbActivity activity = activityRef.get();
        if (activity != null) {
            // Only a dialog that this call showed is dismissed. callback.onFinish still runs when
            // the activity is gone.
            if (dialogClass != null && progressDialogShowing && !activity.getContextDelegate().isActivityDestroyed()) {
                activity.getContextDelegate().dismissDialog(dialogClass);
            }
        }
        if (callback != null) {
            callback.onFinish();
        }
    }
}
