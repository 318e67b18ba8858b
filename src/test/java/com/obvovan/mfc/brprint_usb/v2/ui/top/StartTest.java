package com.obvovan.mfc.brprint_usb.v2.ui.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.dev.ArrayUuidList;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start job: TheApp, splash, EULA and home screen, and the saved settings. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void host() {
        StartApp.prepareHost();
    }

    @Test
    public void freshInstallShowsEulaBeforeTop() throws Exception {
        final Activity eula = StartApp.startNext(StartApp.launch());
        assertTrue(eula instanceof EulaActivity);
        assertFalse(eula.findViewById(R.id.eulaOkButton).isEnabled());

        StartApp.agree(eula);
        assertTrue(TheApp.getInstance().isEulaAgreed());
        assertTrue(eula.isFinishing());
    }

    @Test
    public void agreedUserReachesTopWithNoDeviceAndFunctionButtons() throws Exception {
        TheApp.getInstance().setEulaAgreed(true);
        final Activity top = StartApp.startNext(StartApp.launch());
        assertTrue(top instanceof TopActivity);
        assertTrue(TheApp.getInstance().getDeviceList().getDefault() instanceof NoDevice);
        for (int id : new int[]{R.id.device_select_button, R.id.Print, R.id.Scan}) {
            assertEquals(View.VISIBLE, top.findViewById(id).getVisibility());
        }
    }

    @Test
    public void savedDeviceComesBackAfterRestart() throws Exception {
        final TheApp app = TheApp.getInstance();
        app.waitForReady();
        final WifiDevice chosen = newWifiDevice(app, "MFC-T100");
        final WifiDevice other = newWifiDevice(app, "MFC-T200");
        final ArrayUuidList<DeviceBase> devices = app.getDeviceList();
        devices.add(chosen);
        devices.add(other);
        devices.setDefault(chosen);
        app.saveSettings();

        // A restart: LoadTask resets the lists to the factory defaults, then loads the saved ones.
        app.loadSettings();
        final ArrayUuidList<DeviceBase> loaded = app.getDeviceList();
        assertEquals(chosen.getUuid(), loaded.getDefault().getUuid());
        assertEquals("MFC-T100", loaded.getDefault().getFriendlyName());
        assertTrue(loaded.containsUuid(other.getUuid()));
    }

    private static WifiDevice newWifiDevice(TheApp app, String model) throws Exception {
        final WifiDevice device = (WifiDevice) app.getDeviceFactory().createDevice(WifiDevice.class);
        device.setFriendlyName(model);
        device.setNodeName("BRN" + model);
        device.setInetAddress(InetAddress.getLoopbackAddress());
        return device;
    }
}
