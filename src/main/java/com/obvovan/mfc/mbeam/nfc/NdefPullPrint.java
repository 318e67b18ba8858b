/*
 * Recognises and decodes an encrypted JSON message carried in an NFC external-type record. has and
 * parse both find the record through getRecord, which matches the TNF and the exact type bytes.
 * parse then decrypts the payload with AESUtility using the class key and IV, decodes the result
 * with the platform default charset, and wraps the parsed JSONObject. A missing record, a
 * decryption failure and a JSON failure all surface as FormatException.
 */
package com.obvovan.mfc.mbeam.nfc;

import android.annotation.TargetApi;
import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.os.Build;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamLogLevel;
import com.obvovan.mfc.mbeam.uty.AESUtility;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NdefPullPrint {
    private static final Logger log = Logger.getLogger(NdefPullPrint.class.getName());

    /**
     * Compared byte for byte against the record type, so the match is case-sensitive and depends
     * on how the default charset encodes this string.
     */
    private static final byte[] NDEF_RECORD_TYPE = "mfc.obvovan.com:pullprint".getBytes(Charset.defaultCharset());

    private static final byte[] AES_KEY = "AES_KEY_16_BYTES".getBytes(Charset.defaultCharset());

    private static final byte[] IV = { 0, 5, 2, 2, 0, 7, 2, 5, 0, 3, 1, 1, 0, 3, 3, 0 };

    private final JSONObject jsonObject;

    @Override
    public String toString() {
        return "NdefPullPrint(jsonObject=" + this.getJsonObject() + ")";
    }
    public JSONObject getJsonObject() {
        return this.jsonObject;
    }
    public NdefPullPrint(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public static boolean has(NdefRecord[] records) {
        NdefRecord record = getRecord(records, NdefRecord.TNF_EXTERNAL_TYPE, NDEF_RECORD_TYPE);
        return record != null;
    }

    /**
     * Returns the first non-null record whose TNF and type both match. Returns null when the array
     * is null, empty or has no match, and any later matching records are ignored.
     */
    private static NdefRecord getRecord(NdefRecord[] records, short tnf, byte[] type) {
        if (records == null) return null;
        for (NdefRecord record : records) {
            if (record != null) {
                if (record.getTnf() == tnf) {
                    if (Arrays.equals(record.getType(), type)) {
                        return record;
                    }
                }
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static NdefPullPrint parse(NdefRecord[] records) throws FormatException {
        NdefRecord record = NdefPullPrint.getRecord(records, NdefRecord.TNF_EXTERNAL_TYPE, NDEF_RECORD_TYPE);
        if (record == null) {
            throw new FormatException("pull print record not found");
        } else {
            try {
                byte[] payload = record.getPayload();
                // The result is plaintext despite the variable name; it is decoded as text and
                // parsed as JSON next.
                byte[] cipher = AESUtility.decrypt(AES_KEY, IV, payload);
                String jsonString = new String(cipher, Charset.defaultCharset());
                log.log(BBeamLogLevel.INFO, "receive jsonString=" + jsonString);
                JSONObject jsonObject = new JSONObject(jsonString);
                return new NdefPullPrint(jsonObject);
            } catch (GeneralSecurityException e) {
                // The FormatException constructor that takes a cause exists only from JELLY_BEAN
                // on, so older releases get the cause's text appended to the message instead.
                if (isAboveTarget(Build.VERSION_CODES.JELLY_BEAN)) {
                    throw new FormatException("pull print record parse error", e);
                }
                throw new FormatException("pull print record parse error" + e.toString());
            } catch (JSONException e) {
                if (isAboveTarget(Build.VERSION_CODES.JELLY_BEAN)) {
                    throw new FormatException("pull print record parse error", e);
                }
                throw new FormatException("pull print record parse error" + e.toString());
            }
        }
    }

    private static boolean isAboveTarget(int target) {
        return Build.VERSION.SDK_INT >= target;
    }

}
