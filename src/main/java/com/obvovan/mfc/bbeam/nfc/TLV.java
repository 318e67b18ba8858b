/*
 * Reads one type-length-value entry from a ByteBuffer, two unsigned 16-bit headers followed by the
 * value bytes, and reads a short back out of a value. Byte order is whatever the caller set on the
 * buffer.
 */
package com.obvovan.mfc.bbeam.nfc;

import com.obvovan.mfc.bbeam.nfc.exception.NdefParseException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

// Type Length Value の略                                                   
// 拡張型：与えられたデータの要素
class TLV {
    int type   = -1; // u16
    int length = -1; // u16
    byte[] value = null;  // u8[n]
    
    static TLV parse(ByteBuffer bb) throws NdefParseException {
        TLV svcNwTypeBuf = new TLV();
        try
        {
            // Masking with 0xffff keeps type and length unsigned, 0–65535; without it a length
            // above 32767 would come out negative.
            svcNwTypeBuf.type = bb.getShort() & 0xffff;
            svcNwTypeBuf.length = bb.getShort() & 0xffff;
            svcNwTypeBuf.value = new byte[svcNwTypeBuf.length];
            bb.get(svcNwTypeBuf.value);
        }
        catch (BufferUnderflowException e) {
            // A short header or value becomes NdefParseException, so callers see one exception
            // type for any truncated entry.
            throw new NdefParseException("TLV parse error", e);
        }
        return svcNwTypeBuf;
    }
    
    /**
     * Returns the first two value bytes as a signed short in BBeam byte order, or defaultValue
     * when the value is null or shorter than 2; bytes 0xFF,0xFF give -1, not 65535.
     */
    int getShortValue(int defaultValue) {
        if (null == value || value.length < 2) {
            return defaultValue;
        }
        ByteBuffer bb = ByteBuffer.wrap(value).order(NdefBBeam.BBEAM_ENDIAN);
        try {            
            return bb.getShort();
        } catch (BufferUnderflowException e) {
            return defaultValue;
        }
    }
}
