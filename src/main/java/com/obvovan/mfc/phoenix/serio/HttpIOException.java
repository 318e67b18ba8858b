package com.obvovan.mfc.phoenix.serio;

import com.google.api.client.http.HttpResponse;

import java.io.IOException;

/**
 * IOException that keeps the HTTP response it was raised for (null when there was none).
 */
public class HttpIOException extends IOException {

    private final transient HttpResponse response;

    public HttpIOException(String detailMessage, Throwable throwable, HttpResponse response) {
        super(detailMessage, throwable);
        this.response = response;
    }

    public HttpResponse getResponse() {
        return response;
    }
}
