package com.obvovan.mfc.mbeam.nfc;

import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carrier configuration record ("Cc"). The payload is laid out like a handover carrier record: a
 * byte whose low 3 bits give the carrier type format, a carrier type length byte, the carrier
 * type, then the carrier data up to the end. An empty payload names no carrier. The device's
 * address comes from the Ni record linked through the Ac record.
 */
public class NdefCcRecord extends NdefCDR {
    private static final String TAG = NdefCcRecord.class.getSimpleName();

    private int carrierTypeFormat = 0;
    private String carrierType = "";
    private byte[] carrierData = new byte[0];

    public int getCarrierTypeFormat() {
        return carrierTypeFormat;
    }

    public String getCarrierType() {
        return carrierType;
    }

    public byte[] getCarrierData() {
        return carrierData.clone();
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject(super.toString());
            jsonObject.put("carrierTypeFormat", getCarrierTypeFormat());
            jsonObject.put("carrierType", getCarrierType());
            jsonObject.put("carrierDataLength", carrierData.length);
            return jsonObject.toString(2);
        } catch (JSONException e) {
        }
        return "{ \"" + getClass().getSimpleName() + "\" : \"" + super.toString() + "\" }";
    }

    public static NdefCcRecord parse(NdefRecord record) throws FormatException {
        Log.d(TAG, "parse id=" + MyUty.byteArrayToString(record.getId()));
        NdefCcRecord ndef = new NdefCcRecord();
        ndef.setId(record.getId());
        final ByteBuffer buffer = ByteBuffer.wrap(record.getPayload()).order(ByteOrder.BIG_ENDIAN);
        if (!buffer.hasRemaining()) {
            return ndef;
        }
        try {
            ndef.carrierTypeFormat = buffer.get() & 0x07;
            ndef.carrierType = MyUty.byteArrayToString(MyUty.getBLV(buffer));
            ndef.carrierData = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        } catch (BufferUnderflowException e) {
            throw new FormatException("Cc carrier type longer than payload id=" + ndef.getId());
        }
        return ndef;
    }
}
