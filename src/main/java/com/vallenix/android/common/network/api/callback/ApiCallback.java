/*
 * Receives the lifecycle of one api call: its start and finish, the decoded result, and failure as
 * an ApiException or an HTTP status error, which it may claim by returning true.
 */
package com.vallenix.android.common.network.api.callback;

import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.HttpStatusException;

/**
 * Observer of one AbstractApi.call(); every method runs on the UI thread.
 */
public interface ApiCallback {
    void onStart();

    void onFinish();

    void afterDecode(Object result);

    void onSuccess(Object result);

    void onFailed(ApiException e);

    /**
     * @return true if the status error is handled here
     */
    boolean onHttpStatusException(HttpStatusException e);
}
