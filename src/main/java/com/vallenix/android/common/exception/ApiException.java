/*
 * Checked failure of an api call, extended by HttpStatusException and DecodeResponseException;
 * AbstractApi hands it to onFailed.
 */
package com.vallenix.android.common.exception;

/**
 * A failed api call: network error, bad status or undecodable response.
 */
public class ApiException extends FbException {
    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
