/*
 * An event that carries a Statuses list parsed from the "Statuses" key and adds it to the JSON
 * built by the base class. toString returns that JSON text. If building the JSON fails, toString
 * falls back to the plain Throwable form.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.google.api.client.util.Key;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStatusChangedEvent extends SerioEventException {
    @Key("Statuses")
    private Statuses statuses;

    @Override
    public String toString() {
        try {
            return toJSONObject().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    /**
     * Builds on the parent's object first, so a parent's keys can be overwritten by a later put
     * here.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = super.toJSONObject();
        // The key is the simple class name, "Statuses". With a null value, org.json removes the
        // key rather than storing null.
        jsonObj.put(Statuses.class.getSimpleName(),
                statuses != null ? statuses.toJSONObject() : null);
        return jsonObj;
    }
}
