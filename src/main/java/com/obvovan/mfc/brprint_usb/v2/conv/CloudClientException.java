/*
 * IOException that carries an optional cause and the server's JSON reply; CloudConverter calls
 * isErrorNotYet to decide whether to wait getLeftTime seconds and retry, and this base type
 * answers false, so CloudConverter rethrows it at once.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

import java.io.IOException;

import org.json.JSONObject;

public class CloudClientException extends IOException {
    private Throwable cause;
    private JSONObject serverResult = null;

    public CloudClientException() {
    }

    public CloudClientException(final String message) {
        super(message);
    }

    /**
     * The throwable is kept in its own field rather than passed to the superclass, and getCause
     * returns that field.
     */
    public CloudClientException(final String detailMessage, final Throwable throwable) {
        super(detailMessage);
        this.cause = throwable;
    }

    public CloudClientException(CloudClientException e) {
        super(e.getMessage());
        this.cause = e.cause;
        this.serverResult = e.serverResult;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public JSONObject getServerResult() {
        return serverResult;
    }

    /**
     * Returns this so the call can be chained inside a throw expression.
     */
    public CloudClientException setServerResult(JSONObject serverResult) {
        this.serverResult = serverResult;
        return this;
    }

    public int getErrorCode() {
        return -1;
    }

    public int getLeftTime() {
        return -1;
    }

    public boolean isErrorNotYet() {
        return false;
    }
}
