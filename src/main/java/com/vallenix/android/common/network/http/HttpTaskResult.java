/*
 * Carries one api's outcome; success, set by the constructor used, tells which field holds it,
 * since a successful result may itself be null.
 */
package com.vallenix.android.common.network.http;

import com.vallenix.android.common.exception.FbException;

/**
 * Outcome of one api run in the background: the decoded result, or the exception.
 */
public class HttpTaskResult {
    public Object result;
    public boolean success;
    public FbException exception;

    public HttpTaskResult(Object result) {
        this.result = result;
        this.success = true;
    }

    public HttpTaskResult(FbException exception) {
        this.exception = exception;
        this.success = false;
    }
}
