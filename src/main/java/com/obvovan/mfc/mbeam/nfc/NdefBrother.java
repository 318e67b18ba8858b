/*
 * Decodes the vendor external record of type "mfc.obvovan.com:nfc" into version numbers and three
 * flag sets. The payload is two unsigned version bytes followed by entries of a two-byte
 * big-endian type, a two-byte length and the value. Only type 0x0001 is interpreted; its 32-bit
 * bitmap is split into capability flags in the top five bits and disable and connect-blocking
 * flags in the low five bits. parse(NdefRecord[]) picks the record, parse(NdefRecord) fills the
 * fields through private setters, and toString renders the result as JSON.
 */
package com.obvovan.mfc.mbeam.nfc;

import android.annotation.TargetApi;
import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the external record "mfc.obvovan.com:nfc". It holds two version bytes and then
 * type-tagged fields.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class NdefBrother extends NdefBase {
    public enum DisableBy {UndefinedSomething, Power, Settings}

    public enum CapableFunc {UndefinedSomething, Gcp, Scan, Print, NfcConnect, NfcSelect}

    public enum CantConnectBy {UndefinedSomething, GoMax, CltMode, Popup}

    private int majorVersion = 0;
    private int minorVersion = 0;
    private long bmSupportedNfcApplication = 0;
    /**
     * These sets start empty and only grow from type 0x0001 entries, so a payload with several
     * such entries accumulates flags from all of them. The getters return the sets themselves, so
     * a caller changing them changes this record.
     */
    private Set<CapableFunc> capable = EnumSet.noneOf(CapableFunc.class);
    private Set<DisableBy> disableBy = EnumSet.noneOf(DisableBy.class);
    private Set<CantConnectBy> cantConnectBy = EnumSet.noneOf(CantConnectBy.class);

    public int getMajorVersion() {
        return majorVersion;
    }

    private NdefBrother setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
        return this;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    private NdefBrother setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
        return this;
    }

    private NdefBrother setBmSupportedNfcApplication(long bmSupportedNfcApplication) {
        this.bmSupportedNfcApplication = bmSupportedNfcApplication;
        return this;
    }

    public Set<CapableFunc> getCapable() {
        return capable;
    }

    public Set<DisableBy> getDisableBy() {
        return disableBy;
    }

    public Set<CantConnectBy> getCantConnectBy() {
        return cantConnectBy;
    }

    /**
     * Extends the base class's JSON text with the version and the three sets; if that text is not
     * a JSON object or a put fails, the JSONException is swallowed and the plain base string is
     * returned.
     */
    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject(super.toString());
            JSONArray capableJsonArray = new JSONArray();
            JSONArray disableByJsonArray = new JSONArray();
            JSONArray cantConnectByJsonArray = new JSONArray();
            for (CapableFunc capableElement : getCapable()) {
                capableJsonArray.put(capableElement);
            }
            for (DisableBy disableByElement : getDisableBy()) {
                disableByJsonArray.put(disableByElement);
            }
            for (CantConnectBy cantConnectByElement : getCantConnectBy()) {
                cantConnectByJsonArray.put(cantConnectByElement);
            }
            jsonObject.put("version", getMajorVersion() + "." + getMinorVersion());
            jsonObject.put("capableFunc", capableJsonArray);
            jsonObject.put("DisableBy", disableByJsonArray);
            jsonObject.put("CantConnectBy", cantConnectByJsonArray);
            return jsonObject.toString(2);
        } catch (JSONException e) {
        }
        return super.toString();
    }

    /**
     * Decodes the first record whose TNF is external type and whose type is the vendor name; later
     * matches are ignored, and FormatException is thrown when none match.
     */
    public static NdefBrother parse(NdefRecord[] ndefRecords) throws FormatException {
        for (NdefRecord ndefRecord : ndefRecords) {
            if (ndefRecord.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE && "mfc.obvovan.com:nfc".equals(MyUty.byteArrayToString(ndefRecord.getType()))) {
                return parse(ndefRecord);
            }
        }
        throw new FormatException("not found brother record");
    }

    public static NdefBrother parse(NdefRecord ndefRecord) throws FormatException {
        NdefBrother brother = new NdefBrother();
        brother.setId(ndefRecord.getId());
        // Big-endian order makes every two-byte and four-byte field read most significant byte
        // first.
        final ByteBuffer buffer = ByteBuffer.wrap(ndefRecord.getPayload()).order(ByteOrder.BIG_ENDIAN);
        brother.setMajorVersion(buffer.get() & 0xff);
        brother.setMinorVersion(buffer.get() & 0xff);
        while (buffer.hasRemaining()) {
            // Types and lengths are masked to 0..65535 so values with the top bit set are not read
            // as negative.
            int type = (buffer.getShort() & 0xffff);
            switch (type) {
                case 0x0001:
                    // The bitmap entry must declare exactly four value bytes; any other length is
                    // rejected before the value is read.
                    if ((buffer.getShort() & 0xffff) != 4) {
                        throw new FormatException("NdefBrother wrong length type=" + type);
                    }
                    // Masking with 0xFFFFFFFFL keeps the bitmap unsigned in a long, so the int
                    // masks below, which sign-extend when widened, still test only the low 32
                    // bits. Example: 0xC0000005 yields Print and Scan from the top bits and Power
                    // and GoMax from 0x01 and 0x04.
                    final long bmSupportedNfcApplication = (buffer.getInt() & 0xFFFFFFFFL);
                    brother.setBmSupportedNfcApplication(bmSupportedNfcApplication);
                    if ((bmSupportedNfcApplication & 0x20000000) != 0) {
                        brother.capable.add(CapableFunc.Gcp);
                    }
                    if ((bmSupportedNfcApplication & 0x40000000) != 0) {
                        brother.capable.add(CapableFunc.Scan);
                    }
                    if ((bmSupportedNfcApplication & 0x80000000) != 0) {
                        brother.capable.add(CapableFunc.Print);
                    }
                    if ((bmSupportedNfcApplication & 0x10000000) != 0) {
                        brother.capable.add(CapableFunc.NfcConnect);
                    }
                    if ((bmSupportedNfcApplication & 0x08000000) != 0) {
                        brother.capable.add(CapableFunc.NfcSelect);
                    }
                    if ((bmSupportedNfcApplication & 0xF8000000) != 0 && brother.capable.isEmpty()) {
                        brother.capable.add(CapableFunc.UndefinedSomething);
                    }

                    // The two lowest bits give the reasons in disableBy.
                    if ((bmSupportedNfcApplication & 0x01) != 0) {
                        brother.disableBy.add(DisableBy.Power);
                    }
                    if ((bmSupportedNfcApplication & 0x02) != 0) {
                        brother.disableBy.add(DisableBy.Settings);
                    }

                    // Bits 0x04, 0x08 and 0x10 give the reasons in cantConnectBy.
                    if ((bmSupportedNfcApplication & 0x04) != 0) {
                        brother.cantConnectBy.add(CantConnectBy.GoMax);
                    }
                    if ((bmSupportedNfcApplication & 0x08) != 0) {
                        brother.cantConnectBy.add(CantConnectBy.CltMode);
                    }
                    if ((bmSupportedNfcApplication & 0x10) != 0) {
                        brother.cantConnectBy.add(CantConnectBy.Popup);
                    }
                    if ((bmSupportedNfcApplication & 0x1C) != 0 && brother.cantConnectBy.isEmpty()) {
                        brother.cantConnectBy.add(CantConnectBy.UndefinedSomething);
                    }

                    if ((bmSupportedNfcApplication & 0x03) != 0 && brother.disableBy.isEmpty()) {
                        brother.disableBy.add(DisableBy.UndefinedSomething);
                    }
                    break;
                default:
                    // Unknown entry types are skipped by moving past their declared length, so
                    // later entries are still read.
                    final int length = (buffer.getShort() & 0xffff);
                    buffer.position(buffer.position() + length);
                    break;
            }
        }
        return brother;
    }
}
