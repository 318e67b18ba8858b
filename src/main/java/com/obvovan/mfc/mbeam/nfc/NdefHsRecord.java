/*
 * Represents a handover "Hs" record as a version and an ordered list of carrier records. The
 * Builder parses the payload's version byte and nested records, keeping only the "Ac" entries as
 * unresolved Ac builders. build then resolves each of them against the flat list of all parsed
 * records of the message and stores the resulting carriers on the builder, which is itself the
 * returned NdefHsRecord.
 */
package com.obvovan.mfc.mbeam.nfc;

import android.annotation.TargetApi;
import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class NdefHsRecord extends NdefBase {

    public static int TNF = NdefRecord.TNF_WELL_KNOWN;

    private int version;
    private NdefList<NdefCDR> ndefCDRList = new NdefList<>();

    public int getVersion() {
        return version;
    }

    protected NdefHsRecord setVersion(int version) {
        this.version = version;
        return this;
    }

    public NdefList<NdefCDR> getNdefCDRList() {
        return ndefCDRList;
    }

    protected NdefHsRecord setNdefCDRList(NdefList<NdefCDR> ndefCDRList) {
        this.ndefCDRList = ndefCDRList;
        return this;
    }

    /**
     * Returns the Cc carriers followed by the Wsc carriers, each group in list order; matching is
     * by exact class, so carriers of any other class are left out.
     */
    public NdefList<NdefCDR> getNdefCDRListPriorCC() {
        List<NdefCDR> cdrList = new ArrayList<>();
        cdrList.addAll(ndefCDRList.subList(NdefCcRecord.class));
        cdrList.addAll(ndefCDRList.subList(NdefWscRecord.class));
        return new NdefList<>(cdrList);
    }

    /**
     * The version byte holds the major number in the high nibble and the minor in the low one:
     * 0x12, which is 18, gives 18/16 = 1 and 18%16 = 2, so "1.2".
     */
    public String getVersionString() {
        int version = getVersion();
        return (version / 16) + "." + (version % 16);
    }

    @Override
    public String toString()
    {
        try {

            JSONObject jsonObject = new JSONObject(super.toString());

            JSONArray cdrJsonArray = new JSONArray();
            // Each carrier's toString must yield JSON object text; a failure on any carrier sends
            // the whole output to the fallback string.
            for(NdefCDR cdr : getNdefCDRList()){
                JSONObject cdrJsonObject = new JSONObject(cdr.toString());
                cdrJsonObject.put("#TYPE", cdr.getClass().getSimpleName());
                cdrJsonArray.put(cdrJsonObject);
            }

            jsonObject.put("version", getVersionString());
            jsonObject.put(NdefCDR.class.getSimpleName(), cdrJsonArray);
            return jsonObject.toString(2);
        } catch (JSONException e) {
        }
        return "{ \"" + getClass().getSimpleName() + "\" : \"" + super.toString() + "\" }";
    }

    /**
     * NdefHsRecord Builder for recursive construction
     */
    static class Builder extends NdefHsRecord {
        private final static String TAG = NdefHsRecord.class.getSimpleName();

        private NdefList<NdefAcRecord.Builder> acRecordList = new NdefList<>();

        /**
         * Carrier records are added in the order the Ac records appeared, and the first unresolved
         * reference stops the build with FormatException.
         */
        public NdefHsRecord build(NdefList<NdefBase> ndefRecordList) throws FormatException {
            NdefList<NdefCDR> cdrList = new NdefList<>();
            for (NdefAcRecord.Builder builder : acRecordList) {
                cdrList.add(builder.build(ndefRecordList));
            }
            setNdefCDRList(cdrList);
            return this;
        }

        public static Builder parse(NdefRecord record) throws FormatException {
            Log.d(TAG, "parse id=" + MyUty.byteArrayToString(record.getId()));
            final Builder ndef = new Builder();
            final ByteBuffer buffer = ByteBuffer.wrap(record.getPayload()).order(ByteOrder.BIG_ENDIAN);
            ndef.setVersion((buffer.get() & 0xff));
            // A payload holding only the version byte yields a builder with no Ac records, so
            // build produces an empty carrier list.
            if (!buffer.hasRemaining()) return ndef;
            NdefRecord[] nestNdefRecords = NdefRecordUtility.parse(buffer, false);
            for (NdefRecord ndefRecord : nestNdefRecords) {
                switch (ndefRecord.getTnf()) {
                    case NdefRecord.TNF_WELL_KNOWN:
                        // Only well-known nested records whose type bytes equal "Ac" are kept;
                        // other nested records are dropped.
                        if (Arrays.equals("Ac".getBytes(Charset.defaultCharset()), ndefRecord.getType())) {
                            NdefAcRecord.Builder ac = NdefAcRecord.Builder.parse(ndefRecord);
                            ndef.acRecordList.add(ac);
                        }
                        break;
                }
            }
            return ndef;
        }
    }

}
