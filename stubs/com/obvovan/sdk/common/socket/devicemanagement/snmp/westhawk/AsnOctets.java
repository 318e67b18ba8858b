/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.socket.devicemanagement.snmp.westhawk;

import java.nio.charset.StandardCharsets;

/**
 * An SNMP OCTET STRING value. toString gives its bytes one character each (ISO-8859-1).
 */
public class AsnOctets {
    private final byte[] value;

    public AsnOctets(String value) {
        this(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    public AsnOctets(byte[] value) {
        this.value = value.clone();
    }

    public byte[] getBytes() {
        return value.clone();
    }

    @Override
    public String toString() {
        return new String(value, StandardCharsets.ISO_8859_1);
    }
}
