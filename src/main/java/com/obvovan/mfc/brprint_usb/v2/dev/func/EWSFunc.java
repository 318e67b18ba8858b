/*
 * Offers the device's embedded web page as a top-screen button. onDeviceChanged shows it only for
 * a WifiDevice that reports EWS and has no Phoenix adapter, and it caches the device address and
 * page URL. A click re-reads the address and checks with a MIB query that the device answers. It
 * then opens the URL in a viewer activity, or shows an error dialog naming the current Wi-Fi SSID.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.mib.MibExecuteCallbackIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.mib.MibQueryThread;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncBadge;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter;
import com.obvovan.mfc.firmupdate.MibCheckException;

public class EWSFunc extends FuncBase implements TopFuncButtonAdapter {
    /**
     * Null until a WifiDevice with EWS has been seen; other device types leave both fields as they
     * were.
     */
    private Uri ewsUrl = null;

    private String ipAddress = null;

    @Override
    public TopFuncBadge onGetBadge() {
        return TopFuncButtonAdapter.NULL_OBJ;
    }

    /**
     * Returns whether visibility changed, so a NoDevice after a visible EWS device gives true.
     * Device types other than the three tested keep their previous visibility.
     */
    @Override
    public boolean onDeviceChanged(DeviceBase newDevice) {
        final int oldVisibility = getVisibility();

        setDevice(newDevice);

        if (newDevice instanceof NoDevice) {
            super.setVisibility(View.GONE);
        } else if (newDevice instanceof USBDevice) {
            super.setVisibility(View.GONE);
        } else if (newDevice instanceof WifiDevice) {
            final WifiDevice device = (WifiDevice) newDevice;

            if (!device.hasPhoenixAdapter()) {
                super.setVisibility(device.isHasEWS() ? View.VISIBLE : View.GONE);
            } else {
                super.setVisibility(View.GONE);
            }

            // The address and URL are set whenever EWS is reported, even when a Phoenix adapter
            // hides the button.
            if (device.isHasEWS()) {
                ipAddress = (String) device.getConnector().getConnectorIdentifier();
                ewsUrl = pageUrl(ipAddress);
            }
        }

        final int newVisibility = getVisibility();

        return oldVisibility != newVisibility;
    }

    @Override
    public void onClickTopFuncButton(final FragmentManager fragmentManager, final Context context) {
        // Acts only once ewsUrl has been set; getDevice() must then be a WifiDevice, or the cast
        // throws.
        if (ewsUrl != null) {
            final WifiDevice device = (WifiDevice) getDevice();

            // Re-read at click time, so a device whose address changed since onDeviceChanged is
            // still reached.
            ipAddress = (String) device.getConnector().getConnectorIdentifier();
            ewsUrl = pageUrl(ipAddress);

            // Checks that the device answers the MIB query before opening its web page
            new MibQueryThread(device.getHandler(), new MibExecuteCallbackIfc() {
                @Override
                public void onMibQueryResultSuccess(final String result) {
                    openEWS(context);
                }

                // Builds the message from three string resources, with the SSID formatted into the
                // middle one.
                @Override
                public void onMibQueryResultFailure(final MibCheckException e) {
                    final String ssid = InetUtil.getSSIDOfAP(context);
                    final String errorMessage = context.getString(2131624515) + String.format(context.getString(2131624516), ssid) + context.getString(2131624514);
                    final String errorTitle = context.getString(2131624172);
                    showDeviceFuncLockedDialog(fragmentManager, context, errorMessage, errorTitle, "EWS.open.error.dialog");
                }
            }, ipAddress, "1.3.6.1.4.1.1240.2.3.4.1.1.0", 300, 1).start();
        }
    }

    /** The device's web page; the setting mfc.device.http.port, when set, names its port. */
    private static Uri pageUrl(String ipAddress) {
        final String port = System.getProperty("mfc.device.http.port");
        return Uri.parse(String.format("http://%s%s/", ipAddress, port == null ? "" : ":" + port));
    }

    /**
     * The new-task flag lets the activity start from a Context that is not an Activity.
     */
    private void openEWS(final Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(ewsUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    @Override
    public boolean hasEntryActivityClass() {
        return true;
    }
}
