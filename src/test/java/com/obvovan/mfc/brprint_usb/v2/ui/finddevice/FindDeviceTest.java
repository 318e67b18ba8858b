/*
 * Drives the app from launch to the home screen and through the device finder's manual-address,
 * Wi-Fi, USB, Bluetooth and NFC tabs, checking which device ends up chosen and what the screens
 * show. Host state such as USB devices, Bluetooth pairings, NFC, Wi-Fi and permissions is set
 * through Robolectric shadows before the screens read it. StandinDevice and DeviceServicesStandin
 * answer the app's network calls. The app's work runs on the main looper, so await() and
 * returnResult() advance it. chosenOnHome() hands the finder's result to the home screen before
 * reading the chosen device from TheApp.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;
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
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.FileScanTaskBase;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyUtil;
import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.scan.ScanMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.scan.ScanPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.top.NetworkSwitchActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopActivity;
import com.obvovan.mfc.mbeam.nfc.NdefMopriaTest;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;

import com.obvovan.sdk.bluetooth.PJSeriesConnector;
import com.obvovan.sdk.esprint.PJModel;
import com.obvovan.sdk.usb.UsbConnector;

import standin.device.StandinDevice;
import standin.services.DeviceServicesStandin;

/** Finding and choosing a device, from the home screen's device button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FindDeviceTest {

    /**
     * Started only by the tests that need a device answering on the network; it stays null
     * otherwise, which stop() checks.
     */
    private StandinDevice device;
    /**
     * Created before every test in services() and stopped after it.
     */
    private DeviceServicesStandin services;

    @Before
    public void services() throws Exception {
        // The value applyClientSettings() returns is what stop() later stops.
        services = new DeviceServicesStandin(0).applyClientSettings();
    }

    @After
    public void stop() {
        // Null when the test never started a device.
        if (device != null) {
            device.stop();
        }
        // Still null if the constructor or applyClientSettings() threw in services().
        if (services != null) {
            services.stop();
        }
    }

    @Test
    public void manualAddressChoosesTheDeviceAndKeepsItAfterRestart() throws Exception {
        // The device is started first, so the loopback address typed below finds a device
        // reporting the expected model name.
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral()).applyClientSettings();
        final Activity top = home();
        final Activity find = openFinder(top);
        final Activity manual = openManual(find);
        StartApp.screenshot(manual, "wifi_manually");

        // An empty address is refused with the code's own connect-failed message.
        manual.findViewById(R.id.wifi_manually_ok).performClick();
        // await() keeps running the main looper until the connect-failed fragment is added; after
        // it is dismissed the manual screen is still open, as the next line checks.
        await(() -> (DialogFragment) ((FragmentActivity) manual).getSupportFragmentManager()
                .findFragmentByTag(ValidateDeviceTask.FMTAG_CANNOTE_CONNECT_TAG)).dismiss();
        assertTrue(!manual.isFinishing());

        ((EditText) manual.findViewById(R.id.wifi_manually_ip_address)).setText("127.0.0.1");
        // With a reachable address the manual screen finishes; returnResult then hands its result
        // to the finder, which closes with its own choice.
        manual.findViewById(R.id.wifi_manually_ok).performClick();
        await(() -> manual.isFinishing() ? manual : null);
        returnResult(find, manual);
        // chosenOnHome passes the finder's result to the home screen and reads the default device
        // that TheApp now holds.
        assertEquals("MFC-J5555DW", chosenOnHome(top, find).getFriendlyName());
        final TheApp app = TheApp.getInstance();
        // The name is in a child view of the device button, hence the two lookups.
        final TextView shown = top.findViewById(R.id.device_select_button).findViewById(R.id.device_name);
        assertTrue(shown.getText().toString().contains("MFC-J5555DW"));
        StartApp.screenshot(top, "top_device");
        // The supply-page check reached its stand-in. (BasUtil keeps the first base URL of the JVM.)
        assertEquals(SupplyUtil.CheckerResult.Exist, app.getSupplyInfo().getResult());

        // Reloading the settings from storage shows the choice was saved, as a restart would read
        // it back.
        app.loadSettings();
        assertEquals("MFC-J5555DW", ((DeviceBase) app.getDeviceList().getDefault()).getFriendlyName());
    }

    /** The finder's Wi-Fi tab, and its manual-address entry. */
    private static Activity openManual(Activity find) throws Exception {
        // The looper is idled so the Wi-Fi tab's views are in place before the manual-setup text
        // is tapped.
        find.findViewById(R.id.rb_wifi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find.findViewById(R.id.finddevices_manuall_setup_text).performClick();
        // startNext returns the activity the finder started, here the manual-address screen.
        return StartApp.startNext(find);
    }

    @Test
    public void manualConnectFailedOffersTheNetworkSwitch() throws Exception {
        final Activity manual = openManual(openFinder(home()));

        // No address is typed and no device is started, so validation fails and the connect-failed
        // dialog appears.
        manual.findViewById(R.id.wifi_manually_ok).performClick();
        final DialogFragment failed = await(() -> (DialogFragment) ((FragmentActivity) manual)
                .getSupportFragmentManager().findFragmentByTag(ValidateDeviceTask.FMTAG_CANNOTE_CONNECT_TAG));
        // The 250 ms pause clears the 200 ms window in which ActivityBase drops a second activity
        // start, which PrintFlow.pause() documents, so the neutral button's network-switch screen
        // can start.
        Thread.sleep(250);
        ((AlertDialog) await(failed::getDialog)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        final Activity networkSwitch = StartApp.startNext(manual);
        assertTrue(networkSwitch instanceof NetworkSwitchActivity);

        // Turned on, the screen records the switch only once the app is bound to the Wi-Fi network.
        final ConnectivityManager connectivity = networkSwitch.getSystemService(ConnectivityManager.class);
        // A one-slot array lets the listener lambda store the network that is bound at the moment
        // the preference is written.
        final Network[] boundWhenRecorded = new Network[1];
        final SharedPreferences.OnSharedPreferenceChangeListener recorded =
                (prefs, key) -> boundWhenRecorded[0] = connectivity.getBoundNetworkForProcess();
        networkSwitch.getSharedPreferences("shared_pref_name_network_switch", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(recorded);
        // Turning the switch on makes the app request a network and register callbacks, which the
        // loop below calls by hand.
        networkSwitch.findViewById(R.id.network_switch_switcher).performClick();
        final Network wifi = ShadowNetwork.newInstance(1);
        // The callbacks are copied into a new list first, so the loop is not iterating the
        // shadow's own list while the callbacks run.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(wifi); // the system delivers the requested network
        }
        // Equal only if the app bound the process to this network before it wrote the preference.
        assertEquals(wifi, boundWhenRecorded[0]);
    }

    @Test
    public void wifiDiscoveryListsTheDeviceWithItsIcon() throws Exception {
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral()).applyClientSettings();
        final Application app = RuntimeEnvironment.getApplication();
        // Wi-Fi enabled and connected, location permission granted and location turned on: the
        // host state is all set before the home screen opens.
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(PermissionUtil.getLocationPermissions());
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        final Activity top = home();
        final Activity find = openFinder(top);
        find.findViewById(R.id.rb_wifi).performClick();

        final ListView list = find.findViewById(R.id.finddevice_wifi_list);
        // await() polls until the list has its first row, advancing the looper in 20 ms steps for
        // up to 30 seconds.
        final View row = await(() -> list.getChildCount() > 0 ? list.getChildAt(0) : null);
        assertEquals("MFC-J5555DW", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        assertEquals("Test bench", ((TextView) row.findViewById(R.id.text_ip)).getText().toString());
        // The icon comes from the device's web server (the placeholder is not a bitmap).
        await(() -> ((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable ? row : null);
        // One more simulated second on the looper, then jumping drawables to their end state, lets
        // animations settle before the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        find.getWindow().getDecorView().jumpDrawablesToCurrentState();
        StartApp.screenshot(find, "finddevice");
    }

    @Test
    public void usbTabChoosesTheAttachedPrinterOnceAccessIsAllowed() throws Exception {
        // Attached before the home screen opens, so the finder's USB list can show it.
        final UsbDevice usb = attachUsbPrinter();
        final Activity top = home();
        final Activity find = openFinder(top); // no device chosen yet: the USB tab shows first

        final ListView list = find.findViewById(R.id.usb_device_list);
        // Clicking row 0 makes the app request USB access, which answerUsbAccess then answers.
        list.performItemClick(await(() -> list.getChildAt(0)), 0, 0);
        answerUsbAccess(usb, true);
        final DeviceBase chosen = chosenOnHome(top, find);
        assertTrue(chosen instanceof USBDevice);
        assertTrue(chosen.getFriendlyName().contains("HL-1208"));
    }

    @Test
    public void usbAccessRefusedKeepsTheConnectError() throws Exception {
        final UsbDevice usb = attachUsbPrinter();
        final Activity find = openFinder(home());

        final ListView list = find.findViewById(R.id.usb_device_list);
        list.performItemClick(await(() -> list.getChildAt(0)), 0, 0);
        // Access refused: the finder stays open and shows its cannot-connect dialog instead of
        // finishing.
        answerUsbAccess(usb, false);
        await(() -> ((FragmentActivity) find).getSupportFragmentManager()
                .findFragmentByTag("validate.usb.device.task.cannot.connect.tag"));
        assertTrue(!find.isFinishing());
    }

    /** A USB printer attached to the phone; the app has no access to it yet. */
    private static UsbDevice attachUsbPrinter() {
        // A printer-class interface with one bulk endpoint at address 0x01, an OUT endpoint since
        // its direction bit is clear, with 512-byte packets, inside a single configuration.
        final UsbInterface printer = new UsbInterface(0, 0, "print", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        final UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new Parcelable[]{printer});
        // The product string given here is what the chosen device's friendly name is later checked
        // to contain.
        final UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04f9, 0x0042, 0, 0, 0, "Brother",
                "Brother HL-1208 series", "1.0", new UsbConfiguration[]{config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The false flag means the app has no permission for this device yet, so choosing it goes
        // through the access request.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, false);
        return usb;
    }

    /** The host: the app has asked for access with its PendingIntent; the user allows or refuses. */
    private static void answerUsbAccess(UsbDevice usb, boolean allowed) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE makes getBroadcast return null until the app has created a matching
        // broadcast PendingIntent, so await() waits until the app has asked for access.
        final PendingIntent asked = await(() -> PendingIntent.getBroadcast(app, 0,
                new Intent(UsbConnector.ACTION_USB_PERMISSION).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        if (allowed) {
            // Granting on the manager before the broadcast keeps hasPermission in line with the
            // granted extra sent below.
            app.getSystemService(UsbManager.class).grantPermission(usb);
        }
        // The extras carry the device and whether access was granted, the same keys the system's
        // permission broadcast uses.
        asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, usb)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allowed));
    }

    /** A paired Bluetooth printer (the host's part); the finder's Bluetooth tab, and a tap on its row. */
    private Activity tapPairedPrinter(Activity top, String address, String name) throws Exception {
        // Both runtime Bluetooth permissions, an enabled adapter, and one bonded device with the
        // given address and name are set before the finder opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice paired = adapter.getRemoteDevice(address);
        shadowOf(paired).setName(name);
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        final Activity find = openFinder(top);
        // The rb_widi_p2p tab is the one whose list, finddevice_bluetooth_device_list, holds the
        // paired row tapped below.
        find.findViewById(R.id.rb_widi_p2p).performClick();

        final ListView list = find.findViewById(R.id.finddevice_bluetooth_device_list);
        list.performItemClick(await(() -> list.getChildAt(0)), 0, 0);
        return find;
    }

    @Test
    public void bluetoothTabChoosesThePairedMobilePrinter() throws Exception {
        final Activity top = home();
        final Activity find = tapPairedPrinter(top, "00:80:77:31:01:07", "Brother PJ-763");
        final DeviceBase chosen = chosenOnHome(top, find);
        // The connector type and its identifier show that the paired address is the one that was
        // chosen.
        assertTrue(chosen.getConnector() instanceof PJSeriesConnector);
        assertEquals("00:80:77:31:01:07", chosen.getConnector().getConnectorIdentifier());
    }

    @Test
    public void genericPocketJetRowAsksForTheModel() throws Exception {
        final Activity top = home();
        // A device name that does not give the model leads to the SelectPJModel dialog awaited
        // next.
        final Activity find = tapPairedPrinter(top, "00:80:77:31:01:08", "PocketJet3 00108");
        final DialogFragment models = await(() -> (DialogFragment) ((FragmentActivity) find)
                .getSupportFragmentManager().findFragmentByTag("SelectPJModel"));
        // Item 1 of the model list; the assertion below expects it to give the PJ_563 model.
        shadowOf((AlertDialog) await(models::getDialog)).clickOnItem(1);
        final DeviceBase chosen = chosenOnHome(top, find);
        assertEquals(PJModel.PJ_563, ((PJSeriesConnector) chosen.getConnector()).getPJPrinter().model);
    }

    /** A phone with NFC on, and location access granted (the host's part). */
    private static void enableNfc() {
        final Application app = RuntimeEnvironment.getApplication();
        // The package feature, the hardware flag and the enabled adapter are all set, and location
        // permissions are granted too.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(app).grantPermissions(PermissionUtil.getLocationPermissions());
    }

    /** The finder's NFC tab, and a tap on its device row. */
    private static Activity tapNfcDevice(Activity top) throws Exception {
        final Activity find = openFinder(top);
        find.findViewById(R.id.rb_nfc).performClick();
        // Idled so the NFC tab's device view exists before it is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        find.findViewById(R.id.nfc_device_view).performClick();
        return find;
    }

    @Test
    public void nfcTabChoosesTheDeviceTouchedLater() throws Exception {
        enableNfc();
        final Activity top = home();
        // The choice is made before any touch, so the chosen device is an NfcDevice rather than a
        // network device.
        assertTrue(chosenOnHome(top, tapNfcDevice(top)) instanceof NfcDevice);
    }

    /** The system recreates the home screen (the user left the app) while the device-changed dialog shows. */
    @Test
    public void deviceChangedDialogShowsAgainWhenTheHomeScreenIsRecreated() throws Exception {
        enableNfc();
        final Activity top = home();
        chosenOnHome(top, tapNfcDevice(top));
        final Bundle state = new Bundle();
        // Pause and save state, as the system does before it destroys the activity; the bundle
        // then restores a new TopActivity built with the same intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(top);
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(top, state);
        final FragmentActivity again = Robolectric.buildActivity(TopActivity.class, top.getIntent()).setup(state).get();
        // The recreated screen must show the dialog again, with the same message text as the
        // original one.
        final DialogFragment shown = await(() -> (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("dialog_change_device"));
        assertEquals(message(((FragmentActivity) top).getSupportFragmentManager().findFragmentByTag("dialog_change_device")), message(shown));
    }

    private static String message(android.support.v4.app.Fragment dialog) {
        // Reads the message from the dialog fragment's own view; this assumes the fragment's view
        // has been created.
        return ((TextView) dialog.getView().findViewById(R.id.device_changed_message)).getText().toString();
    }

    @Test
    public void nfcTouchWithScanScansTwoPagesFromTheTouchedDevice() throws Exception {
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral()).applyClientSettings();
        enableNfc();
        final Activity top = home();
        chosenOnHome(top, tapNfcDevice(top));
        // The 250 ms pause clears ActivityBase's 200 ms guard against a second activity start, so
        // the scan button's screen can open.
        Thread.sleep(250);
        top.findViewById(R.id.Scan).findViewById(R.id.button).performClick();
        final FragmentActivity scan = (FragmentActivity) StartApp.startNext(top);
        assertTrue(scan instanceof ScanMainActivity && !scan.isFinishing());

        // The host: the phone touches the device's mark, whose record offers scan at 127.0.0.1.
        final Intent touch = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefMopriaTest.handoverSelect(0x40000000))});
        // Delivered as a new intent to the scan screen that is already open.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(scan, touch);
        // After each page the app shows the scan-next dialog; the positive button scans one more
        // page.
        DialogFragment next = await(() -> (DialogFragment) scan.getSupportFragmentManager()
                .findFragmentByTag(FileScanTaskBase.FMTAG_DIALOG_SCAN_NEXT));
        Thread.sleep(250);
        ((AlertDialog) await(next::getDialog)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first fragment is kept so the second await accepts only a new scan-next fragment
        // that already has its dialog.
        final DialogFragment first = next;
        next = await(() -> {
            final DialogFragment f = (DialogFragment) scan.getSupportFragmentManager()
                    .findFragmentByTag(FileScanTaskBase.FMTAG_DIALOG_SCAN_NEXT);
            return f != first && f != null && f.getDialog() != null ? f : null;
        });
        Thread.sleep(250);
        ((AlertDialog) next.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button ends scanning and starts the preview; its extras must hold the two
        // scanned pages.
        final Intent preview = await(() -> shadowOf(scan).getNextStartedActivity());
        assertEquals(ScanPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, preview.getParcelableArrayListExtra(ScanPreviewActivity.EXTRA_M_DATA).size());
    }

    /** The finder has closed with its choice; the home screen changes to it (device-changed dialog). */
    private static DeviceBase chosenOnHome(Activity top, Activity find) throws Exception {
        // The finder must be finishing before its result is handed on; the device-changed dialog
        // then shows that the home screen took the new device.
        await(() -> find.isFinishing() ? find : null);
        returnResult(top, find);
        await(() -> ((FragmentActivity) top).getSupportFragmentManager().findFragmentByTag("dialog_change_device"));
        return (DeviceBase) TheApp.getInstance().getDeviceList().getDefault();
    }

    private static Activity openFinder(Activity top) throws Exception {
        // The device button starts the finder, which startNext returns.
        top.findViewById(R.id.device_select_button).performClick();
        return StartApp.startNext(top);
    }

    /** From the start (EULA agreed before) to the home screen. */
    static Activity home() throws Exception {
        // The EULA is marked agreed so that launching goes on to the home screen, which the
        // assertion checks.
        StartApp.prepareHost();
        TheApp.getInstance().setEulaAgreed(true);
        final Activity top = StartApp.startNext(StartApp.launch());
        assertTrue(top instanceof TopActivity);
        return top;
    }

    /** Hands the finishing activity's result to the one that started it. */
    static void returnResult(Activity to, Activity from) {
        // The shadow delivers the result by hand, matched by the request intent of the finishing
        // activity, and idling runs the work the result triggers.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the value is there (30 seconds at most). */
    static <T> T await(Callable<T> value) throws Exception {
        // The deadline is wall-clock time; each pass advances the looper's clock by 20 ms and also
        // sleeps 20 ms of real time.
        final long end = System.currentTimeMillis() + 30000;
        T got;
        while ((got = value.call()) == null) {
            // Fails the test with "timed out" once 30 seconds have passed without a non-null
            // value.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertNotNull(got);
        return got;
    }
}
