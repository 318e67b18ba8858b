/*
 * Reads device status over SNMP through OidFactory and Snmp4jAdapter from a local device. It then
 * changes the device's status and reads again, which shows that values are fetched fresh on each
 * call. The device runs on ephemeral ports and is stopped in a finally block, so a failed
 * assertion does not leave it running.
 */
package com.obvovan.mfc.mfcpcontrol;

import static org.junit.Assert.assertEquals;

import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValueList;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValues;
import com.obvovan.mfc.mfcpcontrol.mib.brim.CMYK;
import com.obvovan.mfc.mfcpcontrol.mibx.Snmp4jAdapter;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import org.junit.Test;

import standin.device.StandinDevice;

public class DeviceStatusReadTest {

    /** What the status screen reads: state and alert as they change, and the ink levels. */
    @Test
    public void statusAndInkReadFromStandinDevice() throws Exception {
        StandinDevice device = StandinDevice.start(new File("stubs/standin/device/data"),
                StandinDevice.Ports.ephemeral()).applyClientSettings();
        try {
            // The address must be set on the factory before any OID is read; the loopback address
            // reaches the device started above.
            OidFactory oid = new OidFactory(new Snmp4jAdapter()).setInetAddress(InetAddress.getLoopbackAddress());
            assertEquals(OidFactory.DeviceStatus.Running, oid.hrDeviceStatus().getValue());
            assertEquals(10001, (int) oid.prtAlertLocationMostSerious().getValue());

            // After cover_open, the same queries return Down and a different alert location, so
            // results are not cached between calls.
            device.setStatus("cover_open");
            assertEquals(OidFactory.DeviceStatus.Down, oid.hrDeviceStatus().getValue());
            assertEquals(40021, (int) oid.prtAlertLocationMostSerious().getValue());

            BrIMValueList maintenance = oid.brInfoMaintenance().getValue();
            // false keeps entries flagged not to display; four ink entries come back, with magenta
            // third at 8 percent.
            List<BrIMValues.TonerInkLife> ink = maintenance.subList(BrIMValues.TonerInkLife.class, false);
            assertEquals(4, ink.size());
            assertEquals(CMYK.Magenta, ink.get(2).getType());
            assertEquals(8, ink.get(2).getPercent());
        } finally {
            device.stop();
        }
    }
}
