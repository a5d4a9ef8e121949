/*
 * Follows a multi-api request, getting all results together on success.
 */
package com.vallenix.android.common.network.api.callback;

import com.vallenix.android.common.network.api.WebRequestResult;

public interface WebRequestCallback {
    void onStart();

    void onSuccess(WebRequestResult result);

    void onFail();

    void onFinish();
}
