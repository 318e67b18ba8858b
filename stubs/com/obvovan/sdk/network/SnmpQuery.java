/*
 * Part of the stand-in for the device SDK (see README, "Stand-ins in stubs/"): the SNMP v1 GET the
 * network classes use to read a device, handed to snmp4j.
 */
package com.obvovan.sdk.network;

import com.obvovan.sdk.BrotherAndroidLib;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/** The identity OIDs a device is read by, and one GET of them (community public, v1). */
final class SnmpQuery {
    /** hrDeviceDescr.1: the model name, e.g. "&lt;maker&gt; MFC-L2710DW series". */
    static final String OID_MODEL = "1.3.6.1.2.1.25.3.2.1.3.1";
    /** The node name (the same OID the app's OidFactory.node reads). */
    static final String OID_NODE_NAME = "1.3.6.1.4.1.1240.2.3.4.1.1.0";
    /** ifPhysAddress.1: the MAC address, 6 octets. */
    static final String OID_MAC = "1.3.6.1.2.1.2.2.1.6.1";
    /** sysLocation.0. */
    static final String OID_LOCATION = "1.3.6.1.2.1.1.6.0";
    /** prtInterpreterLangFamily.1.1: 6 (langPS) for PostScript, other values PCL. */
    static final String OID_PDL = "1.3.6.1.2.1.43.15.1.1.2.1.1";

    static final String[] IDENTITY = {OID_MODEL, OID_NODE_NAME, OID_MAC, OID_LOCATION, OID_PDL};

    private SnmpQuery() {
    }

    /**
     * GETs the OIDs from the agent at address (port from the setting sdk.snmp.port). Returns the
     * answered values by OID (OIDs the agent lacks are left out), or null when it did not answer.
     */
    static Map<String, Variable> get(InetAddress address, String[] oids, int timeoutMillis, int retries)
            throws IOException {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(
                InetAddress.getByName(address.isLoopbackAddress() ? "127.0.0.1" : "0.0.0.0"), 0));
        Snmp snmp = new Snmp(transport);
        try {
            transport.listen();
            Address target = new UdpAddress(address, BrotherAndroidLib.getSnmpPort());
            CommunityTarget<Address> t = new CommunityTarget<>(target, new OctetString("public"));
            t.setVersion(SnmpConstants.version1);
            t.setTimeout(timeoutMillis);
            t.setRetries(retries);
            // v1 fails a whole request on one missing OID, so each OID is its own GET.
            Map<String, Variable> out = new LinkedHashMap<>();
            boolean answered = false;
            for (String oid : oids) {
                PDU pdu = new PDU();
                pdu.setType(PDU.GET);
                pdu.add(new VariableBinding(new OID(oid)));
                ResponseEvent<Address> ev = snmp.send(pdu, t);
                PDU resp = ev == null ? null : ev.getResponse();
                if (resp == null) {
                    if (!answered) {
                        return null;
                    }
                    continue;
                }
                answered = true;
                if (resp.getErrorStatus() != PDU.noError || resp.size() == 0) {
                    continue;
                }
                Variable v = resp.get(0).getVariable();
                if (v != null && !(v instanceof Null) && !v.isException()) {
                    out.put(oid, v);
                }
            }
            return out;
        } finally {
            snmp.close();
        }
    }

    static String text(Map<String, Variable> values, String oid) {
        Variable v = values.get(oid);
        if (v == null) {
            return null;
        }
        if (v instanceof OctetString) {
            return new String(((OctetString) v).getValue(), java.nio.charset.StandardCharsets.UTF_8);
        }
        return v.toString();
    }

    /** The MAC as twelve lower-case hex digits, null when not answered. */
    static String mac(Map<String, Variable> values) {
        Variable v = values.get(OID_MAC);
        if (!(v instanceof OctetString)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : ((OctetString) v).getValue()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
