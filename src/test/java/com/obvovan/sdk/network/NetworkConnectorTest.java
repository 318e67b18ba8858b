package com.obvovan.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.printer.PrinterModelType;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkConnectorTest {
    private Snmp agent;

    @After
    public void stop() throws Exception {
        System.clearProperty("sdk.snmp.port");
        if (agent != null) {
            agent.close();
        }
    }

    @Test
    public void fillsDeviceFromTheAgentsAnswers() throws Exception {
        Map<String, Variable> mib = new HashMap<>();
        mib.put("1.3.6.1.2.1.25.3.2.1.3.1", new OctetString("Maker MFC-L2710DW series"));
        mib.put("1.3.6.1.4.1.1240.2.3.4.1.1.0", new OctetString("NODE01"));
        mib.put("1.3.6.1.2.1.2.2.1.6.1", new OctetString(new byte[] {0x00, 0x1b, (byte) 0xa9, 0x01, 0x02, 0x03}));
        startAgent(mib);

        NetworkConnector connector = new NetworkConnector("127.0.0.1", CountrySpec.Others);
        assertTrue(connector.validate());
        Device d = connector.getDevice();
        assertEquals("Maker MFC-L2710DW series", d.modelName);
        assertEquals("NODE01", d.nodeName);
        assertEquals("001ba9010203", d.macaddress);
        assertEquals(PrinterModelType.PRINT_LASER, d.printer.modelType);
        assertTrue(d.printer.capabilities.duplices.contains(Duplex.FlipOnLongEdge));
        assertNotNull(d.scanner);
        assertNotNull(d.fax);
        assertEquals("127.0.0.1", connector.getConnectorIdentifier());

        // Another device now answers at the address: the connector no longer validates.
        mib.put("1.3.6.1.2.1.25.3.2.1.3.1", new OctetString("Maker HL-L2350DW series"));
        assertFalse(connector.validate());
        // A device without answers gives no device.
        agent.close();
        agent = null;
        NetworkConnector silent = new NetworkConnector("127.0.0.1", CountrySpec.Others);
        assertFalse(silent.validate());
        assertNull(silent.getDevice());
    }

    private void startAgent(final Map<String, Variable> mib) throws Exception {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        agent = new Snmp(transport);
        agent.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
                PDU req = event.getPDU();
                if (req == null || req.getType() != PDU.GET) {
                    return;
                }
                PDU resp = (PDU) req.clone();
                resp.setType(PDU.RESPONSE);
                for (int i = 0; i < resp.size(); i++) {
                    VariableBinding vb = resp.get(i);
                    Variable v = mib.get(vb.getOid().toDottedString());
                    if (v == null) {
                        resp.setErrorStatus(PDU.noSuchName);
                        resp.setErrorIndex(i + 1);
                    } else {
                        vb.setVariable(v);
                    }
                }
                try {
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                            event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), resp,
                            event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                event.setProcessed(true);
            }
        });
        transport.listen();
        System.setProperty("sdk.snmp.port", String.valueOf(transport.getListenAddress().getPort()));
    }
}
