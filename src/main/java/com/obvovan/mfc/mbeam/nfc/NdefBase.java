package com.obvovan.mfc.mbeam.nfc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed NDEF record. The id is the record's id field as text; Ac records refer to other
 * records by it.
 */
public abstract class NdefBase {

    private String id;

    public String getId() {
        return id;
    }

    protected NdefBase setId(byte[] id) {
        this.id = MyUty.byteArrayToString(id);
        return this;
    }

    /**
     * JSON object text; subclasses add their fields to it.
     */
    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", getId());
            return jsonObject.toString(2);
        } catch (JSONException e) {
            return "{}";
        }
    }
}
