package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for the OAuth2 responses.
 */
final class JsonUtil {

    private JsonUtil() {
    }

    /** The string value of field, or null when the object has no such field. */
    static String getStringIfDefined(JSONObject json, String field) throws JSONException {
        if (!json.has(field)) {
            return null;
        }
        return json.getString(field);
    }
}
