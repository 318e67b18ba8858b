package com.obvovan.mfc.mbeam.nfc;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Set;

import org.json.JSONArray;

/**
 * Byte helpers of the NDEF record parsers.
 */
class MyUty {
    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Decodes the bytes as UTF-8 text; null gives null.
     */
    static String byteArrayToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, CHARSET);
    }

    /**
     * Reads a byte-length-value entry: one unsigned length byte, then that many bytes.
     */
    static byte[] getBLV(ByteBuffer buffer) {
        final int length = buffer.get() & 0xff;
        final byte[] value = new byte[length];
        buffer.get(value);
        return value;
    }

    /**
     * Reads a short-length-value entry: an unsigned 16-bit length in the buffer's byte order,
     * then that many bytes.
     */
    static byte[] getSLV(ByteBuffer buffer) {
        final int length = buffer.getShort() & 0xffff;
        final byte[] value = new byte[length];
        buffer.get(value);
        return value;
    }

    /**
     * Formats a MAC address as colon-separated hex pairs, e.g. "00:1B:A9:12:34:56"; null gives
     * null.
     */
    static String byteMacToString(byte[] mac) {
        if (mac == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02X", mac[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * The constant names of the set, in the set's order.
     */
    static JSONArray enumSetToJSONArray(Set<? extends Enum<?>> set) {
        final JSONArray array = new JSONArray();
        if (set != null) {
            for (Enum<?> e : set) {
                array.put(e.name());
            }
        }
        return array;
    }
}
