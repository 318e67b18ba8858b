/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.socket.devicemanagement.snmp;

import org.snmp4j.PDU;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * An SNMPv1 request: its PDU type (GetRequest 0xa0 unless given), community and OIDs.
 */
public class SnmpRequest {
    final PDU pdu = new PDU();
    final String community;

    public SnmpRequest() {
        this((byte) PDU.GET, "public");
    }

    /**
     * @param pduType the PDU tag, e.g. (byte) 0xa3 for a SetRequest
     */
    public SnmpRequest(byte pduType, String community) {
        pdu.setType(pduType);
        this.community = community;
    }

    public void addVarbind(String oid) {
        pdu.add(new VariableBinding(new OID(oid)));
    }

    public void addVarbind(String oid, int value) {
        pdu.add(new VariableBinding(new OID(oid), new Integer32(value)));
    }
}
