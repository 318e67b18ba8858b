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

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.device.StandinDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkConnectorTest {

    @Test
    public void fillsDeviceFromTheDevicesAnswers() throws Exception {
        StandinDevice device = StandinDevice.start(new File("stubs/standin/device/data"),
                StandinDevice.Ports.ephemeral()).applyClientSettings();
        NetworkConnector connector = new NetworkConnector("127.0.0.1", CountrySpec.Others);
        try {
            assertTrue(connector.validate());
            // getDevice is read only after validate() has returned true, since validation is what
            // fills it from the device's answers.
            Device d = connector.getDevice();
            assertEquals("MFC-J5555DW", d.modelName);
            assertEquals("SIMMFC5555", d.nodeName);
            assertEquals("02005e555501", d.macaddress);
            assertEquals(PrinterModelType.PRINT_INKJET, d.printer.modelType);
            assertTrue(d.printer.capabilities.duplices.contains(Duplex.FlipOnLongEdge));
            assertNotNull(d.scanner);
            assertNotNull(d.fax);
            assertEquals("127.0.0.1", connector.getConnectorIdentifier());

            // Another device now answers at the address: the connector no longer validates.
            device.set("model", "HL-L2350DW");
            // The same connector, validated again after the model changed, must now return false.
            assertFalse(connector.validate());
        } finally {
            device.stop();
        }
        // A device without answers gives no device.
        NetworkConnector silent = new NetworkConnector("127.0.0.1", CountrySpec.Others);
        assertFalse(silent.validate());
        assertNull(silent.getDevice());
    }
}
