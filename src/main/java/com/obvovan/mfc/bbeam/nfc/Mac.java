/*
 * Holds a six-byte hardware address and converts between it and colon-separated hex text. An
 * all-0xFF array stands for "any", both in text and in equals, where it matches every address.
 * Null text gives the all-zero address.
 */
package com.obvovan.mfc.bbeam.nfc;

import java.util.Arrays;

public class Mac {    
    /**
     * Each -1 byte is 0xFF.
     */
    private static final byte[] ANY_MAC_ARRAYS = new byte[] { -1, -1, -1, -1, -1, -1, };
    private static final byte[] NULL_MAC_ARRAYS = new byte[] { 0, 0, 0, 0, 0, 0, };
    private final byte[] array6;
    /**
     * The cleaned text given to fromString, and empty otherwise; equals and toString ignore it.
     */
    private final String refFromString;
        
    public Mac(final byte[] bssid) {
        this(bssid,"");
    }

    public Mac(final byte[] bssid, String mac) {
        if (bssid.length != 6) {
            throw new IllegalArgumentException("wrong mac length ="+bssid.length);
        }
        // The array is cloned here and in toArray, so callers cannot change an instance's bytes.
        this.array6 = bssid.clone();
        this.refFromString = mac;
    }

    @Override
    public String toString() {
        return toString(this.array6);
    }
    
     public byte[] toArray() {
         return this.array6.clone();
     }

    public static String toString(byte[] bssid6) {
        // Arrays longer than six are accepted, and only their first six bytes are printed.
        if (bssid6.length < 6) {
            throw new IllegalArgumentException("wrong args bssid");
        }
        if (Arrays.equals(bssid6, ANY_MAC_ARRAYS)) {
            return String.valueOf("any");
        }
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", bssid6[0],
                bssid6[1], bssid6[2], bssid6[3], bssid6[4], bssid6[5]);
    }

    public static Mac fromString(final String bssid) {
        if (bssid == null) {
            return new Mac(NULL_MAC_ARRAYS);
        }
        if ("any".equalsIgnoreCase(bssid)) {
            return new Mac(ANY_MAC_ARRAYS);
        }
        // For example "\"0a:1b:2c:3d:4e:5f\"" loses its spaces and quotes, and the pairs are then
        // read at offsets 0, 3, 6, 9, 12 and 15, so the separator character itself is never
        // checked.
        final String str = bssid.trim().replace("\"", "");
        final byte[] arrays = new byte[6];
        final int offset = 3;
        for (int i = 0; i < arrays.length; i++) {
            // The byte cast wraps values above 127, so "FF" (255) is stored as -1.
            arrays[i] = (byte) Integer.parseInt(str.substring(offset*i, offset*i+2), 16);
        }
        return new Mac(arrays, str);
    }
    
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Mac)) {
            return false;
        }
        if (this == object) {
            return true;
        }
        Mac target = (Mac) object;
        // "any" matches every address
        if(Arrays.equals(this.array6,ANY_MAC_ARRAYS) || Arrays.equals(target.array6,ANY_MAC_ARRAYS)) {
            return true;
        }
        if (target.hashCode() != hashCode()) {
            return false;
        }
        return Arrays.equals(this.array6, target.array6);
    }

    @Override
    public int hashCode() {
        // "any" equals every address, so every address must share one hash value.
        return 0;
    }
}
