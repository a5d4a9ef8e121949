/*
 * Wraps a JSON parse error; FbPrefStore throws it when stored JSON won't decode.
 */
package com.vallenix.android.common.exception;

/**
 * Stored JSON could not be read or written.
 */
public class JsonException extends FbException {
    public JsonException(Throwable cause) {
        super(cause);
    }
}
