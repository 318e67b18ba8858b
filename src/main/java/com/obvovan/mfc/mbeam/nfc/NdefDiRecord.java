/*
 * Decodes a "Di" auxiliary record into a version number, a vendor name and a model name, and
 * renders them as JSON.
 */
package com.obvovan.mfc.mbeam.nfc;

import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class NdefDiRecord extends NdefADR {
    private static final String TAG = NdefDiRecord.class.getSimpleName();

    private int version = 0;
    private String vendorName = "";
    private String modelName = "";


    public int getVersion() {
        return version;
    }

    private NdefDiRecord setVersion(int version) {
        this.version = version;
        return this;
    }

    public String getVendorName() {
        return vendorName;
    }

    private NdefDiRecord setVendorName(String vendorName) {
        this.vendorName = vendorName;
        return this;
    }

    public String getModelName() {
        return modelName;
    }

    private NdefDiRecord setModelName(String modelName) {
        this.modelName = modelName;
        return this;
    }

    /**
     * Builds a new JSON object from only the three decoded fields, without the base class text,
     * and falls back to wrapping the base string when a put fails.
     */
    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", getVersion());
            jsonObject.put("vendorName", getVendorName());
            jsonObject.put("modelName", getModelName());
            return jsonObject.toString(2);
        } catch (JSONException e) {
        }
        return "{ \"" + getClass().getSimpleName() + "\" : \"" + super.toString() + "\" }";
    }

    public static NdefDiRecord parse(NdefRecord record) throws FormatException {
        Log.d(TAG, "parse id=" + MyUty.byteArrayToString(record.getId()));
        NdefDiRecord ndef = new NdefDiRecord();
        ndef.setId(record.getId());
        final ByteBuffer buffer = ByteBuffer.wrap(record.getPayload()).order(ByteOrder.BIG_ENDIAN);
        // The payload starts with an unsigned version byte and an unsigned entry count, so between
        // 0 and 255 entries are read.
        ndef.setVersion((buffer.get() & 0xff));
        final int count = (buffer.get() & 0xff);
        for (int i = 0; i < count; i++) {
            // Each entry is an id byte and a value; the value is read before the switch, so ids
            // other than 0x01 and 0x02 are still read and then dropped, and a repeated id
            // overwrites the earlier name.
            final byte iD = buffer.get();
            byte[] value = MyUty.getBLV(buffer);
            switch (iD) {
                case 0x01:  // VENDOR-NAME
                    ndef.setVendorName(MyUty.byteArrayToString(value));
                    break;
                case 0x02:  // MODEL-NAME
                    ndef.setModelName(MyUty.byteArrayToString(value));
                    break;
            }
        }
        return ndef;
    }

}
