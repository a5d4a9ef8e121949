/*
 * ApiException raised when a 2xx body cannot be decoded; the decoders and syncCall give it the
 * api's name as message and the parse error as cause.
 */
package com.vallenix.android.common.exception;

/**
 * The response body could not be turned into the api's result.
 */
public class DecodeResponseException extends ApiException {
    public DecodeResponseException(String message) {
        super(message);
    }

    public DecodeResponseException(Throwable cause) {
        super(cause);
    }

    public DecodeResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
