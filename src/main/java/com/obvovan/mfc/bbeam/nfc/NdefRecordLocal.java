package com.obvovan.mfc.bbeam.nfc;

import java.nio.ByteBuffer;

/**
 * One NDEF record written as a whole message of its own (MB and ME set), as the B-Beam payload
 * places its cmd and svc records. The short-record form is used for payloads under 256 bytes.
 */
class NdefRecordLocal {
    private static final byte FLAG_MB = (byte) 0x80;
    private static final byte FLAG_ME = (byte) 0x40;
    private static final byte FLAG_SR = (byte) 0x10;
    private static final byte FLAG_IL = (byte) 0x08;

    private final short tnf;
    private final byte[] type;
    private final byte[] id;
    private final byte[] payload;

    NdefRecordLocal(short tnf, byte[] type, byte[] id, byte[] payload) {
        this.tnf = tnf;
        this.type = (type != null) ? type.clone() : new byte[0];
        this.id = (id != null) ? id.clone() : new byte[0];
        this.payload = (payload != null) ? payload.clone() : new byte[0];
    }

    byte[] toByteArray() {
        final boolean sr = payload.length < 256;
        final boolean il = id.length > 0;
        final int length = 2 + (sr ? 1 : 4) + (il ? 1 : 0) + type.length + id.length + payload.length;
        final ByteBuffer buffer = ByteBuffer.allocate(length);

        byte flags = (byte) (FLAG_MB | FLAG_ME | (sr ? FLAG_SR : 0) | (il ? FLAG_IL : 0) | (tnf & 0x07));
        buffer.put(flags);
        buffer.put((byte) type.length);
        if (sr) {
            buffer.put((byte) payload.length);
        } else {
            buffer.putInt(payload.length);
        }
        if (il) {
            buffer.put((byte) id.length);
        }
        buffer.put(type);
        buffer.put(id);
        buffer.put(payload);
        return buffer.array();
    }
}
