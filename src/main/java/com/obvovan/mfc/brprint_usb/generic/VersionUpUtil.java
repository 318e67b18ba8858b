/*
 * Refreshes the stored default device after the app's version changes or on a first install, and
 * on demand for CD label data. A version check against a stored preference gates the main entry.
 * For a Wi-Fi default device, the code then either swaps a delayed network connector for a freshly
 * built preset one, or waits for an address and refreshes tray or label details over the network.
 * It then loads a cached icon and saves the device as current through the application object.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.device.scanner.Scanner;
import com.obvovan.sdk.common.presets.BrotherDevicePresets;
import com.obvovan.sdk.network.NetworkDelayConnector;
import com.obvovan.sdk.network.discovery.mfc.BrotherMFCNetworkConnectorDescriptor;

import java.io.File;
import java.io.IOException;

public class VersionUpUtil {

    // application
    private static TheApp theApp = TheApp.getInstance();

    // Refreshes the default device only after a version change or new install.
    public static void updateDeviceIfVersionUp() {
        // The check also records the new version, so this refresh runs once per version change.
        if (isVersionUpOrNewInstall()) {
            // default printer search
            DeviceBase devNow = theApp.getDeviceList().getDefault();
            // Only a Wi-Fi default device is updated; any other type, or no default at all, is
            // left as it is.
            if (devNow instanceof WifiDevice) {
                // A delayed connector is replaced with a new one built from preset capabilities
                // instead of being queried over the network.
                if (devNow.getConnector() instanceof NetworkDelayConnector) {
                    updateNfcDeviceInfo();
                } else {
                    updateWifiDeviceNewInfo((WifiDevice)devNow);
                }
            }
        }
    }
    /**
     * Unlike the entry above, this runs on every call with no version check.
     */
    public static void updateDeviceIfVersionUpForCdLabel() {
        DeviceBase devNow = theApp.getDeviceList().getDefault();
        if (devNow instanceof WifiDevice) {
            updateWifiDeviceCdLabelInfo((WifiDevice) devNow);
        }
    }

    /**
     * Compares the installed versionName with the one saved last time and saves the installed one
     * when they differ. On a new install the stored value is the empty default, so an installed
     * name X returns true and stores X, and the next call returns false. If the package lookup
     * fails, versionName stays "", which matches an unset preference.
     */
    private static boolean isVersionUpOrNewInstall() {
        // version
        String versionName = "";
        try {
            PackageInfo i = theApp.getPackageManager().getPackageInfo(theApp.getPackageName(), 0);
            versionName = i.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        // preference
        SharedPreferences pref = theApp.getSharedPreferences("package.version", Context.MODE_PRIVATE);
        // record version
        final String KEY_PACKAGE_VERSION = "package_version";
        String versionPref = pref.getString(KEY_PACKAGE_VERSION, "");
        // version comparison
        boolean result = versionPref.equals(versionName);
        if (!result) {
            // save to preference
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_PACKAGE_VERSION, versionName);
            // commit writes synchronously, so the saved version is in place before the caller goes
            // on.
            editor.commit();
        }
        // return
        return !result;
    }

    private static void updateWifiDeviceNewInfo(WifiDevice devNow) {
        // get ip address
        String ip = TheApp.createNullInet().getHostAddress();
        {
            // Polls for a resolved address up to 20 times, waiting about 200 ms after each miss,
            // so it gives up after roughly 4 seconds. A found address breaks out before the
            // counter drops, which keeps the counter above zero.
            int count = 20;
            do {
                ip = devNow.getInetAddress().getHostAddress();
                if (!ip.equals(TheApp.createNullInet().getHostAddress())) {
                    break;
                }
                synchronized (ip) {
                    try {
                        ip.wait(200);
                    } catch (InterruptedException e) {
                    }
                    count--;
                }
            } while (count > 0);
            // Zero means every attempt saw the null address, and then nothing is refreshed or
            // saved.
            if (count <= 0) {
                return;
            }
        }
        // refresh
        BrotherMFCNetworkConnectorDescriptor ex = new BrotherMFCNetworkConnectorDescriptor(ip, true);
        // Tray and output bin details are refreshed on the existing connector before it is saved
        // as current.
        ex.refreshTrayBinInfo(devNow.getConnector());
        // device validate
        validateDevice(devNow.getConnector(), "WiFiDevice", getIconBitmap(ip));
    }

    public static void updateWifiDeviceCdLabelInfo(WifiDevice devNow) {

        // get ip address
        String ip = TheApp.createNullInet().getHostAddress();
        {
            // This uses the same polling as the tray update: at most 20 tries about 200 ms apart.
            int count = 20;
            do {
                ip = devNow.getInetAddress().getHostAddress();
                if (!ip.equals(TheApp.createNullInet().getHostAddress())) {
                    break;
                }
                synchronized (ip) {
                    try {
                        ip.wait(200);
                    } catch (InterruptedException e) {
                    }
                    count--;
                }
            } while (count > 0);
            if (count <= 0) {
                return;
            }
        }
        // refresh
        BrotherMFCNetworkConnectorDescriptor ex = new BrotherMFCNetworkConnectorDescriptor(ip, true);
        // Only the CD label details are refreshed here; saving follows the same path as the tray
        // update.
        ex.refreshCdLabelInfo(devNow.getConnector());
        // device validate
        validateDevice(devNow.getConnector(), "WiFiDevice", getIconBitmap(ip));
    }

    private static void updateNfcDeviceInfo() {
        // device validate
        validateDevice(newNfcDeviceInfo(), "NFCDevice",  null);
    }


    /**
     * @param ip IP address
     * @return bitmap
     */
    private static Bitmap getIconBitmap(String ip) {
        // full url
        String url = String.format("http://%s/ipp/%s", ip, "printer-icons-128.png");
        // path
        String path = TheDir.IconCache.getDir().getAbsolutePath() + File.separator + String.valueOf(url.hashCode());
        // option
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // create image
        Bitmap b = BitmapFactory.decodeFile(path, opts);
        // return
        return b;
    }


    private static void validateDevice(IConnector connector, final String deviceType, Bitmap bitmap) {
        // device validate
        try {
            // Errors from setting or saving are printed and not rethrown, so the update ends
            // quietly on failure.
            theApp.setCurrentDevice(connector, deviceType, bitmap);
            theApp.saveSettings();
         } catch (ClassNotFoundException e) {e.printStackTrace();
         } catch (IOException e) {e.printStackTrace();
        }
    }

    private static NetworkDelayConnector newNfcDeviceInfo() {
        // capability
        Device dev = new Device();

        // print capability
        Printer printerCapability = new Printer();
        // Every printer capability comes from shared presets, with the copy count capped at 100.
        printerCapability.capabilities.paperSizes = BrotherDevicePresets.PrintPaperSizes.ALL_MODELS;
        printerCapability.capabilities.mediaTypes = BrotherDevicePresets.PrintMediaTypes.INK_MODELS;
        printerCapability.capabilities.colorTypes = BrotherDevicePresets.ColorTypes.COLOR_MODELS;
        printerCapability.capabilities.duplices = BrotherDevicePresets.Duplices.DUPLEX_MODELS;
        printerCapability.capabilities.qualities = BrotherDevicePresets.PrintQualities.DEFAULT_MODELS;
        printerCapability.capabilities.resolutions = BrotherDevicePresets.PrintResolutions.DEFAULT_MODELS;
        printerCapability.capabilities.margins = BrotherDevicePresets.PrintMargins.INK_MODELS;
        printerCapability.capabilities.colorMatchings = BrotherDevicePresets.PrintColorMatchings.DEFAULT_MODELS;
        printerCapability.capabilities.orientations = BrotherDevicePresets.PrintOrientations.DEFAULT_MODELS;
        printerCapability.capabilities.scales = BrotherDevicePresets.PrintScales.DEFAULT_MODELS;
        printerCapability.capabilities.printableContents = BrotherDevicePresets.PrintContents.DEFAULT_MODELS;
        printerCapability.capabilities.maxCopyCount = 100;
        printerCapability.capabilities.paperFeedingTrays = BrotherDevicePresets.PaperFeedingTrays.ALL_SELECT_MODELS;
        printerCapability.capabilities.paperEjectionTray = BrotherDevicePresets.PaperEjectionTrays.ALL_SELECT_MODELS;

        // scan capability
        Scanner scannerCapability = new Scanner();
        // Scanner capabilities likewise come from presets, with automatic document size detection
        // turned on.
        scannerCapability.capabilities.colorTypes = BrotherDevicePresets.ColorTypes.COLOR_MODELS;
        scannerCapability.capabilities.duplices = BrotherDevicePresets.Duplices.DUPLEX_MODELS;
        scannerCapability.capabilities.resolutions = BrotherDevicePresets.ScanResolutions.DEFAULT_MODELS;
        scannerCapability.capabilities.paperSources = BrotherDevicePresets.ScanPaperSources.DEFAULT_MODELS;
        scannerCapability.capabilities.specialScanModes = BrotherDevicePresets.ScanSpecialModes.DEFAULT_MODELS;
        scannerCapability.autoDocumentSizeScanSupport = true;

        // capability
        dev.printer = printerCapability;
        dev.scanner = scannerCapability;

        // connector
        String country = theApp.getResources().getConfiguration().locale.getCountry();
        // The country code of the current locale picks the country spec for the new connector.
        NetworkDelayConnector connector = new NetworkDelayConnector(dev, CountrySpec.fromISO_3166_1_Alpha2(country));

        // return
        return connector;
    }
}
