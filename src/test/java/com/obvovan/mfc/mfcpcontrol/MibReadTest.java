package com.obvovan.mfc.mfcpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.mfcpcontrol.mib.CharsetRoman8;
import com.obvovan.mfc.mfcpcontrol.mib.brim.CMYK;
import com.obvovan.mfc.mfcpcontrol.mibx.Snmp4jAdapter;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class MibReadTest {

    /** The alert text read in the charset the device names, and a table read up to its last row. */
    @Test
    public void readsValuesFromSnmpResponder() throws Exception {
        Map<String, Variable> mib = new HashMap<>();
        mib.put("1.3.6.1.2.1.43.5.1.1.2.1", new Integer32(1));
        mib.put("1.3.6.1.2.1.43.7.1.1.4.1.1", new Integer32(2004));
        // "Café" in HP Roman-8: e-acute is 0xC5
        mib.put("1.3.6.1.2.1.43.18.1.1.8.1.1", new OctetString(new byte[] {'C', 'a', 'f', (byte) 0xC5}));
        mib.put("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.1.1.2.1", new Integer32(1));
        mib.put("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.1.1.2.2", new Integer32(3));
        mib.put("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.1.1.3.1", new OctetString("TN-K"));
        mib.put("1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.70.1.1.3.2", new OctetString("TN-C"));

        try (SnmpTestAgent agent = new SnmpTestAgent(mib)) {
            OidFactory oid = new OidFactory(new Snmp4jAdapter()).setInetAddress(InetAddress.getLoopbackAddress());

            Charset charset = oid.prtLocalizationCharacterSet().getValue(oid.prtGeneralCurrentLocalization().getValue());
            assertTrue(charset instanceof CharsetRoman8);
            assertEquals("Caf\u00e9", oid.prtAlertDescriptionMostSerious(charset).getValue());

            Map<CMYK, String> cartridges = oid.brSupplyCartridge().getValueMap();
            assertEquals(2, cartridges.size());
            assertEquals("TN-K", cartridges.get(CMYK.Black));
            assertEquals("TN-C", cartridges.get(CMYK.Cyan));
        }
    }
}
