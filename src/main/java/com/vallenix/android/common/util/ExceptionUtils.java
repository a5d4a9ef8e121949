/*
 * Extracts an HTTP status code from a failure; -1 marks errors that carry no status, including
 * null, because instanceof is false for null.
 */
package com.vallenix.android.common.util;

import com.vallenix.android.common.exception.HttpStatusException;

public class ExceptionUtils {

    /**
     * @return the HTTP status of an HttpStatusException, -1 for any other error
     */
    public static int getHttpStatusCode(Throwable e) {
        if (e instanceof HttpStatusException) {
            return ((HttpStatusException) e).getStatusCode();
        }
        return -1;
    }
}
