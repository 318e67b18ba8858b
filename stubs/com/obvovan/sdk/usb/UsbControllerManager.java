/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obvovan.sdk.BrotherAndroidLib;

import java.util.ArrayList;
import java.util.List;

/** Home of the one USB controller of the app. */
public class UsbControllerManager {
    private static final UsbController CONTROLLER = new UsbController();

    private UsbControllerManager() {
    }

    public static UsbController getUsbController() {
        return CONTROLLER;
    }

    /**
     * Watches the USB host while a screen that uses USB is shown (startControl/stopControl): a
     * printer that is detached has its open connections closed, so a running job fails at once
     * instead of waiting on a gone device. stopControl closes whatever is still open.
     */
    public static class UsbController {
        private final List<UsbPrintSocket> open = new ArrayList<>();
        private Context registeredOn;
        private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice gone = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (gone != null) {
                    closeAll(gone.getDeviceName());
                }
            }
        };

        UsbController() {
        }

        public synchronized void startControl() {
            Context context = BrotherAndroidLib.getContext();
            if (registeredOn != null || context == null) {
                return;
            }
            context.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            registeredOn = context;
        }

        public synchronized void stopControl() {
            if (registeredOn != null) {
                registeredOn.unregisterReceiver(detachReceiver);
                registeredOn = null;
            }
            closeAll(null);
        }

        synchronized void opened(UsbPrintSocket socket) {
            open.add(socket);
        }

        synchronized void closed(UsbPrintSocket socket) {
            open.remove(socket);
        }

        /** Closes the connections to the named device (all when null). */
        private void closeAll(String deviceName) {
            List<UsbPrintSocket> toClose = new ArrayList<>();
            synchronized (this) {
                for (UsbPrintSocket s : open) {
                    if (deviceName == null || deviceName.equals(s.deviceName())) {
                        toClose.add(s);
                    }
                }
            }
            for (UsbPrintSocket s : toClose) {
                s.close();
            }
        }
    }
}
