/*
 * Builds NFC handover-select messages by hand and checks three parsers. NdefMopria reads the Hs
 * record together with the carrier, address and device-info records it links to. NdefBrother reads
 * the bitmaps in the vendor external record, and NdefPullPrint reads an encrypted external record.
 * handoverSelect is public and static so MBeamHoEventTest can reuse it with its own capability
 * bitmap; wellKnown, bytes and concat only assemble bytes.
 */
package com.obvovan.mfc.mbeam.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefRecord;

import java.nio.ByteBuffer;
import java.util.EnumSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NdefMopriaTest {

    /**
     * Type and id are taken as platform-default bytes; the id is what carrier references point to,
     * so an empty id leaves the record unreferenced.
     */
    static NdefRecord wellKnown(String type, String id, byte[] payload) {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type.getBytes(), id.getBytes(), payload);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // The cast keeps the low eight bits, so values from 128 to 255 can be written as plain
        // ints.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    static byte[] concat(byte[]... parts) {
        // The parts must total at most 512 bytes, or put throws BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate(512);
        for (byte[] p : parts) bb.put(p);
        // Only the written prefix up to the buffer position is returned, not the whole backing
        // array.
        return java.util.Arrays.copyOf(bb.array(), bb.position());
    }

    /** Hs (version 1.2) holding one Ac: active carrier "N" with auxiliary records "n" and "d". */
    public static NdefRecord[] handoverSelect(int capabilityBitmap) {
        // The ids N, n and d written here must equal the ids of the Cc, Ni and Di records below,
        // since that match is how the parser links them.
        byte[] ac = concat(bytes(0x01, 1), "N".getBytes(), bytes(2, 1), "n".getBytes(), bytes(1), "d".getBytes());
        // The Ac length is stored in a single byte, so the Ac payload must stay under 256 bytes;
        // the leading 0x12 is read back as version 1.2.
        byte[] hs = concat(bytes(0x12, 0xD1, 2, ac.length), "Ac".getBytes(), ac);
        byte[] cc = concat(bytes(0x02, 3), "LAN".getBytes(), bytes(0xAA));
        // The address and MAC asserted in the first test are read from this payload.
        byte[] ni = bytes(1, 0, 0x03, 4, 127, 0, 0, 1, 0x04, 4, 255, 255, 255, 0, 0x05, 6, 0x00, 0x1B, 0xA9, 0x12, 0x34, 0x56);
        byte[] di = concat(bytes(1, 2, 0x01, 6), "Vendor".getBytes(), bytes(0x02, 8), "MFC-X100".getBytes());
        // Ten bytes hold two single bytes, two shorts and the int bitmap. ByteBuffer writes
        // big-endian, so bit 31 of the bitmap lands in the first bitmap byte, and the first two
        // bytes read back as version 1.1.
        ByteBuffer vendor = ByteBuffer.allocate(10).put((byte) 1).put((byte) 1)
                .putShort((short) 1).putShort((short) 4).putInt(capabilityBitmap);
        return new NdefRecord[] {
                wellKnown("Hs", "", hs),
                wellKnown("Cc", "N", cc),
                wellKnown("Ni", "n", ni),
                wellKnown("Di", "d", di),
                NdefRecord.createExternal("mfc.obvovan.com", "nfc", vendor.array()),
        };
    }

    @Test
    public void handoverSelectLinksCarrierToAddressAndModel() throws Exception {
        NdefRecord[] records = handoverSelect(0x80000000);
        assertTrue(NdefMopria.has(records));

        NdefHsRecord hs = NdefMopria.parse(records);
        assertEquals("1.2", hs.getVersionString());
        // The carrier record is reached through the Hs record's list rather than read directly,
        // which checks that the N reference resolved.
        NdefCcRecord cc = (NdefCcRecord) hs.getNdefCDRListPriorCC().get(0);
        assertEquals("N", cc.getId());
        assertEquals("LAN", cc.getCarrierType());
        assertEquals(2, cc.getCarrierTypeFormat());
        assertArrayEquals(bytes(0xAA), cc.getCarrierData());
        assertEquals(NdefAcRecord.CarrierPowerState.Active, cc.getCarrierPowerState());

        // Auxiliary records are looked up by class from the carrier's reference list.
        NdefNiRecord ni = cc.getAuxiliaryDataReferenceList().get(NdefNiRecord.class);
        assertEquals("127.0.0.1", ni.getInetAddress().getHostAddress());
        assertEquals("00:1B:A9:12:34:56", ni.getMacAddressString());
        NdefDiRecord di = cc.getAuxiliaryDataReferenceList().get(NdefDiRecord.class);
        assertEquals("MFC-X100", di.getModelName());
        assertEquals("Vendor", di.getVendorName());
        // toString is JSON through every level
        new org.json.JSONObject(hs.toString());
    }

    @Test
    public void vendorRecordBitmaps() throws Exception {
        // bits 31 and 29: Print and Gcp; bits 0, 1: disabled by power and settings; bit 3: client mode
        NdefBrother brother = NdefBrother.parse(handoverSelect(0xA000000B));
        assertEquals("1.1", brother.getMajorVersion() + "." + brother.getMinorVersion());
        // EnumSet equality ignores order, so the expected members can be listed in any order.
        assertEquals(EnumSet.of(NdefBrother.CapableFunc.Gcp, NdefBrother.CapableFunc.Print), brother.getCapable());
        assertEquals(EnumSet.of(NdefBrother.DisableBy.Power, NdefBrother.DisableBy.Settings), brother.getDisableBy());
        assertEquals(EnumSet.of(NdefBrother.CantConnectBy.CltMode), brother.getCantConnectBy());
    }

    @Test
    public void vendorRecordSkipsOtherFields() throws Exception {
        // a field of type 2 with one byte of value comes before the capability field
        byte[] payload = bytes(1, 1, 0x00, 0x02, 0x00, 0x01, 0x00, 0x00, 0x01, 0x00, 0x04, 0x80, 0, 0, 0);
        // The parser steps over the unknown type-2 field using its length, so the capability field
        // after it still yields Print.
        NdefBrother brother = NdefBrother.parse(
                new NdefRecord[] {NdefRecord.createExternal("mfc.obvovan.com", "nfc", payload)});
        assertEquals(EnumSet.of(NdefBrother.CapableFunc.Print), brother.getCapable());
    }

    @Test
    public void pullPrintRecordIsDecrypted() throws Exception {
        // The payload is sealed with AES in CBC mode and PKCS5 padding, so parse can only read it
        // with the same key and IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"),
                new IvParameterSpec(bytes(0, 5, 2, 2, 0, 7, 2, 5, 0, 3, 1, 1, 0, 3, 3, 0)));
        byte[] sealed = cipher.doFinal("{\"success\":true,\"message\":\"queued\"}".getBytes());
        NdefRecord[] records = {NdefRecord.createExternal("mfc.obvovan.com", "pullprint", sealed)};

        assertTrue(NdefPullPrint.has(records));
        NdefPullPrint pullPrint = NdefPullPrint.parse(records);
        // The decrypted bytes are parsed as JSON, and the message field comes back exactly as it
        // was encrypted.
        assertEquals("queued", pullPrint.getJsonObject().getString("message"));
    }
}
