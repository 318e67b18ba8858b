package com.obvovan.mfc.mfcpcontrol;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP responder on 127.0.0.1 answering GETs from a fixed table (noSuchName for other OIDs); sets
 * the mfc.snmp.port setting to its port.
 */
public class SnmpTestAgent implements CommandResponder, AutoCloseable {
    private final Map<String, Variable> values;
    private final Snmp snmp;

    public SnmpTestAgent(Map<String, Variable> values) throws IOException {
        this.values = values;
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), 0));
        snmp = new Snmp(transport);
        snmp.addCommandResponder(this);
        snmp.listen();
        System.setProperty("mfc.snmp.port", String.valueOf(transport.getListenAddress().getPort()));
    }

    @Override
    public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU response = (PDU) event.getPDU().clone();
        response.setType(PDU.RESPONSE);
        for (int i = 0; i < response.size(); i++) {
            VariableBinding vb = response.get(i);
            Variable v = values.get(vb.getOid().toDottedString());
            if (v == null) {
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
                break;
            }
            vb.setVariable(v);
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        event.setProcessed(true);
    }

    @Override
    public void close() throws IOException {
        snmp.close();
        System.clearProperty("mfc.snmp.port");
    }
}
