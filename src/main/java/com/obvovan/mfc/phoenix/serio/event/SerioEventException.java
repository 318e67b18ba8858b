/*
 * Root of every event type in this package. It extends Exception so that an event can be thrown,
 * and it supplies the empty JSON object that each subclass fills by calling super first.
 */
package com.obvovan.mfc.phoenix.serio.event;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SerioEventException extends Exception {
    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject();
    }
}
