/*
 * Exception carrying a failed pull-print JSON response; its message is the response's "message"
 * field, and optString returns an empty string when that field is absent.
 */
package com.obvovan.mfc.handover;

import org.json.JSONObject;

import lombok.Getter;
import lombok.ToString;

@ToString
public class PullPrintResposeException extends HandOverException {

    @Getter private final JSONObject responseJsonObject;

    public PullPrintResposeException(final JSONObject responseJsonObject) {
        this.responseJsonObject = responseJsonObject;
    }

    @Override
    public String getMessage() {
        return responseJsonObject.optString("message");
    }
}
