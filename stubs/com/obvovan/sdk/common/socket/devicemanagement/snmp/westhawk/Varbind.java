/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.socket.devicemanagement.snmp.westhawk;

/**
 * One OID and its value from an SNMP response: AsnOctets for an OCTET STRING, Integer for an
 * INTEGER, Long for the unsigned types, otherwise the value's text.
 */
public class Varbind {
    private final String oid;
    private final Object value;

    public Varbind(String oid, Object value) {
        this.oid = oid;
        this.value = value;
    }

    public String getOid() {
        return oid;
    }

    public Object getValue() {
        return value;
    }
}
