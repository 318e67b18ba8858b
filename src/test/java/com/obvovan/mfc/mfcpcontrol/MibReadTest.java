/*
 * Reads localized alert text and a supply table over SNMP from a local device. The charset needs
 * two reads in order: first the current localization, then the character set for that
 * localization. The alert description is then decoded with that charset. The cartridge names are
 * read as a table into a map keyed by colour.
 */
package com.obvovan.mfc.mfcpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.mfcpcontrol.mib.CharsetRoman8;
import com.obvovan.mfc.mfcpcontrol.mib.brim.CMYK;
import com.obvovan.mfc.mfcpcontrol.mibx.Snmp4jAdapter;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Map;

import org.junit.Test;

import standin.device.StandinDevice;

public class MibReadTest {

    /** The alert text read in the charset the device names, and a table read up to its last row. */
    @Test
    public void readsValuesFromStandinDevice() throws Exception {
        StandinDevice device = StandinDevice.start(new File("stubs/standin/device/data"),
                StandinDevice.Ports.ephemeral()).applyClientSettings();
        try {
            // The device is told which charset to name and is given a non-ASCII ready text, so
            // choosing the wrong charset would garble the text read back.
            device.set("charset", "2004");
            device.set("status.text.ready", "Caf\u00e9");
            OidFactory oid = new OidFactory(new Snmp4jAdapter()).setInetAddress(InetAddress.getLoopbackAddress());

            Charset charset = oid.prtLocalizationCharacterSet().getValue(oid.prtGeneralCurrentLocalization().getValue());
            assertTrue(charset instanceof CharsetRoman8);
            // e-acute is 0xC5 in HP Roman-8
            assertEquals((byte) 0xC5, "\u00e9".getBytes(charset)[0]);
            // The text only comes back equal if it is decoded in the same charset the device
            // encoded it with.
            assertEquals("Caf\u00e9", oid.prtAlertDescriptionMostSerious(charset).getValue());

            Map<CMYK, String> cartridges = oid.brSupplyCartridge().getValueMap();
            // Four rows, one per colour, show that the table was read through to its last row.
            assertEquals(4, cartridges.size());
            assertEquals("INK-B100", cartridges.get(CMYK.Black));
            assertEquals("INK-C100", cartridges.get(CMYK.Cyan));
        } finally {
            device.stop();
        }
    }
}
