/*
 * Checked base exception with an optional message and cause; ApiException, JsonException and
 * RequestAbortedException extend it, so one catch covers them all.
 */
package com.vallenix.android.common.exception;

/**
 * Root of the framework's checked exceptions.
 */
public class FbException extends Exception {
    public FbException() {
        super();
    }

    public FbException(String message) {
        super(message);
    }

    public FbException(Throwable cause) {
        super(cause);
    }

    public FbException(String message, Throwable cause) {
        super(message, cause);
    }
}
