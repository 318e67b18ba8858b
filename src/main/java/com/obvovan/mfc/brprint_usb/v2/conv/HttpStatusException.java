/*
 * HttpException that also carries the status code of a failed reply; the setter returns this for
 * chaining, and the code reads 0 until set.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

import org.apache.http.HttpException;

public class HttpStatusException extends HttpException {
    @Override
    public String toString() {
        return "HttpStatusException(super=" + super.toString()
                + ", statusCode=" + getStatusCode() + ")";
    }

    public HttpStatusException() {
        super();
    }

    public HttpStatusException(String message) {
        super(message);
    }

    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public HttpStatusException setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }
}
