/*
 * Starts a StandinDevice that serves the data folder on free ports, then opens a PhoenixControl
 * session against its HTTPS port as user "Public". It sets the device status to cover_open and
 * fetches once, expecting exactly one DeviceStatusChangedEvent whose text carries the alert code.
 * The device is stopped in the finally block even when an assertion fails.
 */
package com.obvovan.mfc.phoenix.serio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvovan.mfc.phoenix.PhoenixControl;
import com.obvovan.mfc.phoenix.serio.event.DeviceStatusChangedEvent;
import com.obvovan.mfc.phoenix.serio.event.SerioEventException;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.StandinDevice;

@RunWith(RobolectricTestRunner.class)
public class SerioEventFetchTest {

    /** A session's fetch delivers the device's status change, parsed from the multipart reply. */
    @Test
    public void statusChangeOfTheDeviceFetchedAsEvent() throws Exception {
        StandinDevice device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral());
        try {
            SerioControl.Config config = new SerioControl.Config()
                    .setNodeName("127.0.0.1:" + device.httpsPort()).setUA("ua");
            config.username = "Public";
            config.password = "0000";
            SerioControl pc = new PhoenixControl(config);
            pc.createSession();
            // The status changes only after createSession has returned, so it falls inside the
            // session that executeFetch reads from.
            device.setStatus("cover_open");
            SerioEvent event = pc.executeFetch();

            List<SerioEventException> events = event.getReceivedEventList();
            assertEquals(1, events.size());
            assertTrue(events.get(0) instanceof DeviceStatusChangedEvent);
            // The check is on the event's toString, so it matches the JSON fragment exactly as
            // written, with no spaces.
            assertTrue(events.get(0).toString().contains("{\"prtAlertCode\":40021}"));
        } finally {
            device.stop();
        }
    }
}
