/*
 * ApiException carrying the numeric status of a non-2xx response, readable through getStatusCode.
 */
package com.vallenix.android.common.exception;

/**
 * The server answered with a status outside 2xx (redirects included).
 */
public class HttpStatusException extends ApiException {
    private final int statusCode;

    public HttpStatusException(int statusCode, String message) {
        // Builds, for example, "HTTP 404 Not Found", or just "HTTP 404" when the reason is null.
        super("HTTP " + statusCode + (message == null ? "" : " " + message));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
