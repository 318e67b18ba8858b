/*
 * Base for events that report an integer ErrorInfo code. Subclasses extend its toJSONObject, which
 * adds the raw code and a derived Success flag to the parent's object.
 */
package com.obvovan.mfc.phoenix.serio.event;

import com.obvovan.mfc.phoenix.generic.Utility;
import com.google.api.client.util.Key;

import org.json.JSONException;
import org.json.JSONObject;

class ErrorInfoEvent extends SerioEventException {
    /**
     * Starts at -1, so an event whose data has no ErrorInfo, or one built by a constructor,
     * reports -1.
     */
    @Key("ErrorInfo")
    private int errorInfo = -1;

    /**
     * Only the exact value 1 counts as success; -1, 0 and 2 all give false.
     */
    public boolean isSuccess() {
        return errorInfo == 1;
    }
    public int getErrorInfo() {
        return errorInfo;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = super.toJSONObject();
        jsonObj.put("ErrorInfo", Utility.numOrNull(getErrorInfo(), -1));
        jsonObj.put("Success", isSuccess());
        return jsonObj;
    }
}
