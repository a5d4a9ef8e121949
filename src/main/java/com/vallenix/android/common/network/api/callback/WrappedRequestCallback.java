/*
 * Follows a wrapped request; success carries a single untyped result.
 */
package com.vallenix.android.common.network.api.callback;

public interface WrappedRequestCallback {
    void onStart();

    void onSuccess(Object result);

    void onFail();

    void onFinish();
}
