/*
 * Tests NdefBBeam in both directions. A push request is built, compared byte for byte with its
 * expected payload, and parsed back. Replies built by hand are parsed to check the network
 * entries, error entries and exceptions that checkNotError throws. The helpers nest from the
 * inside out: tlv frames a value, svc wraps a command byte and TLVs, and reply puts the fixed
 * command block in front and places everything in one record.
 */
package com.obvovan.mfc.bbeam.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.obvovan.mfc.bbeam.nfc.exception.BBeamPrintErrorException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamUnknownErrorException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamWrongNwInfoException;
import com.obvovan.mfc.bbeam.nfc.exception.NFCUnsupportedBrotherDevice;

import java.net.Inet4Address;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NdefBBeamTest {

    /** cmd record (flags MB|SR, unknown TNF) then svc record (flags ME|SR), as the device sends. */
    static NdefMessage reply(int cmdType, byte[] svc) {
        // The command block is 12 bytes, with cmdType at index 6.
        byte[] cmd = {(byte) 0x95, 0, 9, 0, 2, 0x55, (byte) cmdType, 0x01, 0x02, 0, 1, 0x01};
        ByteBuffer bb = ByteBuffer.allocate(cmd.length + 3 + svc.length)
                .put(cmd).put(new byte[] {0x55, 0, (byte) svc.length}).put(svc);
        return new NdefMessage(new NdefRecord[] {
                new NdefRecord(NdefRecord.TNF_UNKNOWN, new byte[0], new byte[0], bb.array())});
    }

    static byte[] svc(int svcCmd, byte[]... tlvs) {
        // The header is the command byte, the shorts 0 and 2, then the TLV count. Everything must
        // fit in the 256-byte buffer.
        ByteBuffer bb = ByteBuffer.allocate(256).put((byte) svcCmd)
                .putShort((short) 0).putShort((short) 2).putShort((short) tlvs.length);
        for (byte[] tlv : tlvs) bb.put(tlv);
        // Trims the buffer to the bytes written. With one 8-byte TLV, that is 7 header bytes plus
        // 8, giving 15.
        return Arrays.copyOf(bb.array(), bb.position());
    }

    static byte[] tlv(int type, byte[] value) {
        // ByteBuffer writes big-endian, so tlv(4, four bytes) gives 0,4,0,4 followed by the four
        // value bytes.
        return ByteBuffer.allocate(4 + value.length).putShort((short) type)
                .putShort((short) value.length).put(value).array();
    }

    @Test
    public void pushRequestIsBuiltAndReadBack() throws Exception {
        NwInfo wifi = new NwInfo();
        wifi.setSvcNwType(NdefBBeam.NwType.INFRASTRUCTURE);
        wifi.setApSSID("ap");
        wifi.setIpAddr((Inet4Address) Inet4Address.getByAddress(new byte[] {127, 0, 0, 1}));
        NdefBBeam request = new NdefBBeam().initRequestConfig().setRequestSvcCmd(NdefBBeam.RequestSvcCmd.PRINT);
        request.addNwInfo(wifi);
        NdefMessage msg = request.toNdefMessage();

        byte[] payload = msg.getRecords()[0].getPayload();
        assertArrayEquals(new byte[] {(byte) 0x95, 0, 9, 0, 2, 0x55, (byte) 0x80, 0x02, 0x01, 0, 0, 0,
                0x55, 0, 26, 0x02, 0, 0, 0, 2, 0, 1, (byte) 0x80, 0x01, 0, 15,
                0, 1, 0, 3, 'a', 'p', 0, 0, 4, 0, 4, 127, 0, 0, 1}, payload);

        // Parsing the built message must give back the same command, function and network list
        // (compared with equals).
        NdefBBeam read = NdefBBeam.parse(msg);
        assertEquals(NdefBBeam.RequestSvcCmd.PRINT, read.getRequestSvcCmd());
        assertEquals(NdefBBeam.CmdFunction.IPS, read.getCmdFunctionMaster());
        assertEquals(request.getNwInfoList(), read.getNwInfoList());
    }

    @Test
    public void replyNetworkInfoAndErrorTlvs() throws Exception {
        // The network TLVs sit nested inside the value of the 0x8001 TLV.
        byte[] nw = concat(tlv(1, new byte[] {'a', 'p', 0}), tlv(4, new byte[] {127, 0, 0, 1}));
        NdefBBeam reply = NdefBBeam.parse(reply(0x40, svc(0x02,
                tlv(0x8001, nw), tlv(0x101, new byte[] {0, 4}), tlv(0x1A0, new byte[] {0, 9}))));

        NwInfo info = reply.getNwInfoList().get(0);
        assertEquals(NdefBBeam.NwType.INFRASTRUCTURE, info.getSvcNwType());
        assertEquals("ap", info.getApSSID());
        assertEquals("127.0.0.1", info.getIpAddr().getHostAddress());
        assertEquals(NdefBBeam.ResponseSvcCmd.OK_HANDOVER, reply.getResponseSvcCmd());
        // Index 1 is the TLV typed 0x1A0. The test expects an unknown-error entry for it.
        assertEquals(BBeamUnknownErrorException.class, reply.getErrorExceptionList().get(1).getClass());
        try {
            // Even so, checkNotError reports the print error from the 0x101 TLV.
            reply.checkNotError();
            fail();
        } catch (BBeamPrintErrorException e) {
            assertEquals(BBeamPrintErrorException.ErrorType.MEMORY_SECURITY, e.getError());
        }
    }

    @Test
    public void replyWithoutAddressOrServiceIsRefused() throws Exception {
        // The service block's only network entry holds just a type-1 TLV, which gave the SSID
        // above, and no address.
        NdefBBeam reply = NdefBBeam.parse(reply(0x40, svc(0x01, tlv(0x8002, tlv(1, new byte[] {'x', 0})))));
        try {
            reply.checkNotError();
            fail();
        } catch (BBeamWrongNwInfoException e) {
            // The exception points to the first, and only, network entry and to the parsed reply.
            assertEquals(0, e.getIndex0());
            assertSame(reply, e.getNdefBBeam());
        }
        try {
            // An empty service block is rejected while parsing, not later by checkNotError.
            NdefBBeam.parse(reply(0x40, new byte[0]));
            fail();
        } catch (NFCUnsupportedBrotherDevice expected) {
        }
    }

    @Test
    public void replyWithEmptyNodeNameAndNoAddressIsRefused() throws Exception {
        // A name TLV holding only a zero byte reads back as the empty string, and the entry still
        // has no address.
        NdefBBeam reply = NdefBBeam.parse(reply(0x40, svc(0x02, tlv(0x8001, tlv(5, new byte[] {0})))));
        assertEquals("", reply.getNwInfoList().get(0).getNodeName());
        try {
            reply.checkNotError();
            fail();
        } catch (BBeamWrongNwInfoException expected) {
        }
    }

    /**
     * Joins two arrays so that two TLVs can be nested in one value.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
