/*
 * Reports a failure in Serio HTTP traffic as an HttpIOException that also carries an error code
 * taken from the response body. The shorter constructors chain into the four-argument one, passing
 * null for a missing cause or response and -1 for no code.
 */
package com.obvovan.mfc.phoenix.serio;

import com.google.api.client.http.HttpResponse;

/**
 * Serio IO exception.
 */
public class SerioIOException extends HttpIOException {
    private int errorCode = -1;

    /**
     * @param response      encapsulate http response.
     */
    public SerioIOException(String detailMessage, Throwable throwable, HttpResponse response, int errorCodeInBody) {
        super(detailMessage, throwable, response);
        this.errorCode = errorCodeInBody;
    }

    public SerioIOException(String detailMessage, HttpResponse response) {
        this(detailMessage, null, response, -1);
    }

    public SerioIOException(String detailMessage, Throwable throwable) {
        this(detailMessage, throwable, null, -1);
    }

    public SerioIOException(String detailMessage) {
        this(detailMessage, null, null, -1);
    }
}
