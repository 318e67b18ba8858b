package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.BasUtil;
import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopActivity;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import standin.device.StandinDevice;
import standin.services.DeviceServicesStandin;

/** Finding and choosing a device, from the home screen's device button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = FindDeviceTest.ShadowPeerSearch.class)
public class FindDeviceTest {

    /** The phone's Wi-Fi Direct peer search, which Robolectric's WifiP2pManager lacks; no peer answers. */
    @Implements(WifiP2pManager.class)
    public static class ShadowPeerSearch extends ShadowWifiP2pManager {
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }
    }

    private StandinDevice device;
    private DeviceServicesStandin services;

    @After
    public void stop() {
        if (device != null) {
            device.stop();
        }
        if (services != null) {
            services.stop();
        }
    }

    @Test
    public void manualAddressChoosesTheDeviceAndKeepsItAfterRestart() throws Exception {
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral())
                .applyClientSettings();
        services = new DeviceServicesStandin(0).applyClientSettings();
        final Activity top = home();
        top.findViewById(R.id.device_select_button).performClick();
        final Activity find = StartApp.startNext(top);
        find.findViewById(R.id.rb_wifi).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        find.findViewById(R.id.finddevices_manuall_setup_text).performClick();
        final Activity manual = StartApp.startNext(find);
        StartApp.screenshot(manual, "wifi_manually");

        // An empty address is refused with the code's own connect-failed message.
        manual.findViewById(R.id.wifi_manually_ok).performClick();
        final DialogFragment refused = await(() -> (DialogFragment) ((FragmentActivity) manual)
                .getSupportFragmentManager().findFragmentByTag(ValidateDeviceTask.FMTAG_CANNOTE_CONNECT_TAG));
        assertTrue(refused.isAdded());
        refused.dismiss();
        assertTrue(!manual.isFinishing());

        ((EditText) manual.findViewById(R.id.wifi_manually_ip_address)).setText("127.0.0.1");
        manual.findViewById(R.id.wifi_manually_ok).performClick();
        await(() -> manual.isFinishing() ? manual : null);
        returnResult(find, manual);
        assertTrue(find.isFinishing());
        returnResult(top, find);

        await(() -> ((FragmentActivity) top).getSupportFragmentManager().findFragmentByTag("dialog_change_device"));
        final TheApp app = TheApp.getInstance();
        assertEquals("MFC-J5555DW", ((DeviceBase) app.getDeviceList().getDefault()).getFriendlyName());
        final TextView shown = top.findViewById(R.id.device_select_button).findViewById(R.id.device_name);
        assertTrue(shown.getText().toString().contains("MFC-J5555DW"));
        // The supply-page check and the service registration reached their stand-in.
        assertEquals(SupplyUtil.CheckerResult.Exist, app.getSupplyInfo().getResult());
        assertTrue(BasUtil.getRegistrationUrl(app, BasUtil.RegistrationUrlType.TeaserPage).startsWith("http://127.0.0.1:"));

        app.loadSettings();
        assertEquals("MFC-J5555DW", ((DeviceBase) app.getDeviceList().getDefault()).getFriendlyName());
    }

    @Test
    public void wifiDiscoveryListsTheDeviceWithItsIcon() throws Exception {
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral())
                .applyClientSettings();
        final Application app = RuntimeEnvironment.getApplication();
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(PermissionUtil.getLocationPermissions());
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        final Activity top = home();
        top.findViewById(R.id.device_select_button).performClick();
        final Activity find = StartApp.startNext(top);
        find.findViewById(R.id.rb_wifi).performClick();

        final ListView list = find.findViewById(R.id.finddevice_wifi_list);
        final View row = await(() -> list.getChildCount() > 0 ? list.getChildAt(0) : null);
        assertEquals("MFC-J5555DW", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        assertEquals("Test bench", ((TextView) row.findViewById(R.id.text_ip)).getText().toString());
        // The icon comes from the device's web server (the placeholder is not a bitmap).
        await(() -> ((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable ? row : null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        find.getWindow().getDecorView().jumpDrawablesToCurrentState();
        StartApp.screenshot(find, "finddevice");
    }

    /** From the start (EULA agreed before) to the home screen. */
    static Activity home() throws Exception {
        StartApp.prepareHost();
        TheApp.getInstance().setEulaAgreed(true);
        final Activity top = StartApp.startNext(StartApp.launch());
        assertTrue(top instanceof TopActivity);
        return top;
    }

    /** Hands the finishing activity's result to the one that started it. */
    static void returnResult(Activity to, Activity from) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the value is there (30 seconds at most). */
    static <T> T await(Callable<T> value) throws Exception {
        final long end = System.currentTimeMillis() + 30000;
        T got;
        while ((got = value.call()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(got);
        return got;
    }
}
