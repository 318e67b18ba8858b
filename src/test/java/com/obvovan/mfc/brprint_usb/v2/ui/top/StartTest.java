/*
 * Checks the start path from StartApp.prepareHost(): a fresh install reaches EulaActivity first,
 * an agreed user reaches TopActivity with NoDevice as the default and its function tiles, and a
 * saved device list comes back after a reload. collectFuncs flattens the function classes of the
 * TopFuncButtons in a view tree in child order, and newWifiDevice builds loopback WifiDevice
 * objects through the app's device factory for the save and load round trip.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.dev.ArrayUuidList;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.CopyFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.ScanFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.SettingFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButton;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start job: TheApp, splash, EULA and home screen, and the saved settings. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void host() {
        // Each test starts from a prepared host, before any launch.
        StartApp.prepareHost();
    }

    @Test
    public void freshInstallShowsEulaBeforeTop() throws Exception {
        final Activity eula = StartApp.startNext(StartApp.launch());
        assertTrue(eula instanceof EulaActivity);
        // The OK button starts disabled, so agreeing needs the steps StartApp.agree performs.
        assertFalse(eula.findViewById(R.id.eulaOkButton).isEnabled());
        // An interrupted storage permission request comes back with no results.
        eula.onRequestPermissionsResult(2003, new String[0], new int[0]);

        StartApp.agree(eula);
        assertTrue(TheApp.getInstance().isEulaAgreed());
        // After agreeing, the EULA screen finishes and the flag is stored in TheApp.
        assertTrue(eula.isFinishing());
    }

    @Test
    public void agreedUserReachesTopWithNoDeviceAndFunctionButtons() throws Exception {
        TheApp.getInstance().setEulaAgreed(true);
        final Activity top = StartApp.startNext(StartApp.launch());
        assertTrue(top instanceof TopActivity);
        // With no device chosen, the list's default is a NoDevice.
        assertTrue(TheApp.getInstance().getDeviceList().getDefault() instanceof NoDevice);
        assertEquals(View.VISIBLE, top.findViewById(R.id.device_select_button).getVisibility());
        assertTrue(((TopFuncButton) top.findViewById(R.id.Print)).getFunc() instanceof PrintFunc);
        assertTrue(((TopFuncButton) top.findViewById(R.id.Scan)).getFunc() instanceof ScanFunc);
        // The pager's page holds the small functions: copy, fax and settings.
        final List<Class<?>> small = new ArrayList<>();
        collectFuncs(top.findViewById(R.id.pager), small);
        // List equality checks the order as well and rules out any other tile on the pager's
        // pages.
        assertEquals(Arrays.asList(CopyFunc.class, FaxFunc.class, SettingFunc.class), small);
    }

    @Test
    public void savedDeviceComesBackAfterRestart() throws Exception {
        final TheApp app = StartApp.ready();
        final WifiDevice chosen = newWifiDevice(app, "MFC-T100");
        final WifiDevice other = newWifiDevice(app, "MFC-T200");
        final ArrayUuidList<DeviceBase> devices = app.getDeviceList();
        devices.add(chosen);
        devices.add(other);
        // The first device, not the second, is made the default, so the reload must restore that
        // choice rather than the list order.
        devices.setDefault(chosen);
        app.saveSettings();

        // A restart: LoadTask resets the lists to the factory defaults, then loads the saved ones.
        app.loadSettings();
        final ArrayUuidList<DeviceBase> loaded = app.getDeviceList();
        // Compared by UUID and name rather than by reference, with the second device checked only
        // for membership.
        assertEquals(chosen.getUuid(), loaded.getDefault().getUuid());
        assertEquals("MFC-T100", loaded.getDefault().getFriendlyName());
        assertTrue(loaded.containsUuid(other.getUuid()));
    }

    /**
     * A TopFuncButton's own children are not searched; any other ViewGroup is walked in child
     * order, so the result keeps the on-screen order.
     */
    private static void collectFuncs(View view, List<Class<?>> out) {
        if (view instanceof TopFuncButton) {
            out.add(((TopFuncButton) view).getFunc().getClass());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFuncs(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static WifiDevice newWifiDevice(TheApp app, String model) throws Exception {
        // Built through the app's factory by class, so the device is set up the way the app
        // creates it.
        final WifiDevice device = (WifiDevice) app.getDeviceFactory().createDevice(WifiDevice.class);
        device.setFriendlyName(model);
        device.setNodeName("BRN" + model);
        // Loopback, so no real device is needed for saving and loading.
        device.setInetAddress(InetAddress.getLoopbackAddress());
        return device;
    }
}
