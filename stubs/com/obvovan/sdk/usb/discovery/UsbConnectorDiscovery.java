/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.usb.discovery;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obvovan.sdk.BrotherAndroidLib;
import com.obvovan.sdk.common.ConnectorManager;
import com.obvovan.sdk.common.util.ThreadPoolManager;
import com.obvovan.sdk.usb.BrUsbDevice;

import java.lang.reflect.Constructor;

/** Lists the printers attached to the USB host (devices with a printer-class interface). */
public class UsbConnectorDiscovery {
    private volatile boolean running;

    public UsbConnectorDiscovery() {
    }

    /** Reports each attached printer once, in the background. */
    public void startDiscover(final ConnectorManager.OnDiscoverConnectorListener listener) {
        running = true;
        ThreadPoolManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Context context = BrotherAndroidLib.getContext();
                if (context == null) {
                    return;
                }
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (manager == null) {
                    return;
                }
                for (UsbDevice d : manager.getDeviceList().values()) {
                    if (!running) {
                        return;
                    }
                    if (isPrinter(d) && listener != null) {
                        listener.onDiscover(new UsbConnectorDescriptor(new BrUsbDevice(d)));
                    }
                }
            }
        });
    }

    public void stopDiscover() {
        running = false;
    }

    private static boolean isPrinter(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }
}
