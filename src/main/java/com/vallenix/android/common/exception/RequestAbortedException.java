/*
 * Thrown by AbstractApi.syncCall once its api is cancelled; deliver only logs it and still runs
 * onFinish.
 */
package com.vallenix.android.common.exception;

/**
 * The request was cancelled (see RequestManager.cancelAll). Deliberately not an ApiException.
 */
public class RequestAbortedException extends FbException {
    public RequestAbortedException() {
        super();
    }

    public RequestAbortedException(Throwable cause) {
        super(cause);
    }
}
