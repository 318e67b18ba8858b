/*
 * Decodes a verb record payload into a version byte, a verb ID, a verb type and a map from 32-bit
 * OUI values to ASCII strings, alongside the id kept by NdefADR. parse reads these fields in a
 * fixed big-endian order and fills a new instance through private fluent setters. The lookup
 * tables turn unmapped bytes into UNKNOWN. toString merges the fields into the JSON produced by
 * the superclass.
 */
package com.obvovan.mfc.mbeam.nfc;

import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NdefVRecord extends NdefADR {

    private static final String TAG = NdefVRecord.class.getSimpleName();

    // b0: version number
    private byte versionNumber;
    public byte getVersionNumber() {
        return versionNumber;
    }
    private NdefVRecord setVersionNumber(byte versionNumber) {
        this.versionNumber = versionNumber;
        return this;
    }

    // b1: verb ID
    private VerbID verbID = VerbID.UNKNOWN;
    public VerbID getVerbID() {
        return verbID;
    }
    private NdefVRecord setVerbID(VerbID verbID) {
        this.verbID = verbID;
        return this;
    }

    // b2: verb type
    private VerbType verbType = VerbType.UNKNOWN;
    public VerbType getVerbType() {
        return verbType;
    }
    private NdefVRecord setVerbType(VerbType verbType) {
        this.verbType = verbType;
        return this;
    }

    public enum VerbID {
        UNKNOWN,
        NFCToPrint,
        NFCToSend,
        NFCToPlay,
        NFCToDisplay,
        NFCToConnect,
        NFCToGetApp,
        NFCToScan,
        NFCToAuthenticate,
        NFCToConfigure,
        NFCToSetUp,
    }

    /**
     * get is overridden to return UNKNOWN instead of null for bytes not put below, so 0x00 or 0x0B
     * give UNKNOWN; only get is overridden.
     */
    private static final Map<Byte, VerbID> V2VID = new HashMap<Byte, VerbID>() {
        @Override
        public VerbID get(Object key) {
            return containsKey(key) ? super.get(key) : VerbID.UNKNOWN;
        }
    };

    static {
        V2VID.put((byte) 0x01, VerbID.NFCToPrint);
        V2VID.put((byte) 0x02, VerbID.NFCToSend);
        V2VID.put((byte) 0x03, VerbID.NFCToPlay);
        V2VID.put((byte) 0x04, VerbID.NFCToDisplay);
        V2VID.put((byte) 0x05, VerbID.NFCToConnect);
        V2VID.put((byte) 0x06, VerbID.NFCToGetApp);
        V2VID.put((byte) 0x07, VerbID.NFCToScan);
        V2VID.put((byte) 0x08, VerbID.NFCToAuthenticate);
        V2VID.put((byte) 0x09, VerbID.NFCToConfigure);
        V2VID.put((byte) 0x0A, VerbID.NFCToSetUp);
    }

    public enum VerbType {
        UNKNOWN,
        Requested,
        Selected,
        Available,
    }

    private static final Map<Byte, VerbType> V2VT = new HashMap<Byte, VerbType>() {
        @Override
        public VerbType get(Object key) {
            return containsKey(key) ? super.get(key) : VerbType.UNKNOWN;
        }
    };

    static {
        V2VT.put((byte) 0x01, VerbType.Requested);
        V2VT.put((byte) 0x02, VerbType.Selected);
        V2VT.put((byte) 0x03, VerbType.Available);
    }

    public enum OUI {
        UNKNOWN(-1),
        BROTHER(0x001BA900),
        HP(0x08000900),
        WifiAllience(0x506F9A00);

        private final long value;
        public long getValue() {
            return value;
        }

        /**
         * Stored as unsigned 32 bits, so UNKNOWN's -1 becomes 0xFFFFFFFF. Its low byte is nonzero,
         * so valueOf never matches it in the loop and returns it only as the fallback.
         */
        OUI(long u32value) {
            value = 0xFFFFFFFFL & u32value;
        }

        /**
         * Drops the low byte before comparing. For example, 0x001BA903 becomes 0x001BA900 and
         * matches the constant with that value, while getIndex returns the dropped 3.
         */
        public static OUI valueOf(long u32value) {
            u32value = (u32value & 0xFFFFFF00L); // keep only 24bit OUI
            for (OUI oui : OUI.values()) {
                if (oui.getValue() == u32value) { return oui; }
            }
            return UNKNOWN;
        }

        public static int getIndex(long u32value) {
            return (int)(0xFF & u32value); // return only the low 8 bits
        }
    }

    /**
     * Filled only by parse. A repeated OUI overwrites the earlier string, and because of HashMap
     * iteration order, toString need not list entries in payload order.
     */
    private Map<Long, String> ouiMap = new HashMap<Long, String>();

    @Override
    public String toString() {
        try {
            // Builds on the superclass string, which must itself be JSON; otherwise the catch
            // below returns that string quoted inside a one-key object.
            JSONObject json = new JSONObject(super.toString());
            {
                JSONObject obj = new JSONObject();
                json.put("version", getVersionNumber());
                json.put("verbID", getVerbID());
                json.put("verbType", getVerbType());
                for (Map.Entry<Long, String> oui : ouiMap.entrySet()) {
                    OUI o = OUI.valueOf(oui.getKey());
                    if (OUI.UNKNOWN.equals(o)) {
                        // Unmatched OUIs are keyed by unpadded hex, so 0x00001234 gives "0x1234".
                        // Matched OUIs become the constant name plus the index, such as the name
                        // followed by ".3".
                        obj.put("0x" + Long.toHexString(oui.getKey()), oui.getValue());
                    } else {
                        int index = OUI.getIndex(oui.getKey());
                        obj.put(o.name() + "." + index, oui.getValue());
                    }
                }
                json.put("OUI", obj);
            }
            return json.toString(2); // indent=2
        } catch (JSONException e) {
            return "{ \"" + getClass().getSimpleName() + "\" : \"" + super.toString() + "\" }";
        }
    }

    public static NdefVRecord parse(NdefRecord record) throws FormatException {
        Log.d(TAG, "parse id=" + MyUty.byteArrayToString(record.getId()));

        NdefVRecord ndefVRecord = new NdefVRecord();
        ndefVRecord.setId(record.getId());

        // Any missing byte throws BufferUnderflowException from ByteBuffer, and parse does not
        // convert it to FormatException.
        ByteBuffer payload = ByteBuffer.wrap(record.getPayload()).order(ByteOrder.BIG_ENDIAN);
        // b0: version number
        ndefVRecord.setVersionNumber(payload.get());
        // b1: verb ID
        ndefVRecord.setVerbID(V2VID.get(payload.get()));
        // b2: verb type
        ndefVRecord.setVerbType(V2VT.get(payload.get()));
        // b3: number of OUI entries
        byte numVSLVs = payload.get();
        // entries 1..n: 32bit OUI followed by an SLV value
        for (int i = 0; i < numVSLVs; i++) {
            // The count is a signed byte, so 0x80 to 0xFF read as negative and the loop reads no
            // entries. Otherwise each entry is four OUI bytes followed by whatever MyUty.getSLV
            // consumes.
            long u32oui = payload.getInt() & 0xFFFFFFFFL;
            byte[] bytes = MyUty.getSLV(payload);
            try {
                // Bytes are decoded as US-ASCII, so values outside 0 to 127 become replacement
                // characters rather than an error.
                String ascii = new String(bytes, "US-ASCII");
                ndefVRecord.ouiMap.put(u32oui, ascii);
            } catch (UnsupportedEncodingException e) {
                throw new FormatException(String.format("V id=%08X UnsupportedEncodingException " + e.getMessage(), u32oui));
            }
        }

        return ndefVRecord;
    }

}
