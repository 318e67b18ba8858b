package com.obvovan.mfc.phoenix.serio;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;

import java.io.Closeable;
import java.io.IOException;

/**
 * HTTP primitives of the device controls: requests sent with the factories of the subclasses and
 * the cleanup of their responses.
 */
public class HttpControl {

    private final String ua;

    /**
     * The response being read, so that another thread can abort it.
     */
    private volatile HttpResponse responseForAbort = null;

    public HttpControl(String ua) {
        this.ua = ua;
    }

    public String getUA() {
        return ua;
    }

    protected HttpResponse exeucteGet(HttpRequestFactory factory, GenericUrl url) throws IOException {
        HttpResponse response = factory.buildGetRequest(url).execute();
        setResponseForAbort(response);
        return response;
    }

    protected HttpResponse exeuctePut(HttpRequestFactory factory, GenericUrl url, HttpContent content) throws IOException {
        HttpResponse response = factory.buildPutRequest(url, content).execute();
        setResponseForAbort(response);
        return response;
    }

    protected void setResponseForAbort(HttpResponse response) {
        responseForAbort = response;
    }

    /**
     * Disconnects the response being read, which makes its reader fail with an IOException.
     */
    public void abort() {
        safeDisconnect(responseForAbort);
    }

    protected void safeDisconnect(HttpResponse response) {
        if (response == null) {
            return;
        }
        if (responseForAbort == response) {
            responseForAbort = null;
        }
        try {
            response.disconnect();
        } catch (IOException | RuntimeException ignored) {
            // already closed or broken: nothing left to release
        }
    }

    protected static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }
}
