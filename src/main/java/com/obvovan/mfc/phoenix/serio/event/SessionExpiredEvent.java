/*
 * An expiry event built directly from a session id and the HTTP error that caused it, rather than
 * parsed. Its fields have no @Key, so they are not among the parsed keys. It inherits ErrorInfo
 * -1, so isSuccess returns false.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.http.HttpResponseException;

public class SessionExpiredEvent extends ErrorInfoEvent {
    private final int sessionId;

    private final HttpResponseException causeException;

    public SessionExpiredEvent(int sessionId, HttpResponseException causeException) {
        // Runs ErrorInfoEvent's field initializer, leaving errorInfo at -1.
        super();
        this.sessionId = sessionId;
        this.causeException = causeException;
    }
}
