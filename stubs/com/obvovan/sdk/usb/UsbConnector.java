/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obvovan.sdk.BrotherAndroidLib;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.IUnknown;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.network.NetworkConnector;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A printer on the USB host (Android's UsbManager). validate finds it among the attached devices
 * (by its BrUsbDevice) and needs the user's permission for it, asked for when missing (see
 * permitted); getDevice gives the capabilities the presets give for its model. Port "print"
 * (queryInterface): bulk transfers to the printer interface, so PrintJob sends its stream over USB
 * as it does over the network.
 */
public class UsbConnector implements IConnector {
    private static final long serialVersionUID = 1L;
    /** The broadcast that answers a permission request (its PendingIntent's action). */
    public static final String ACTION_USB_PERMISSION = "com.obvovan.sdk.usb.USB_PERMISSION";

    private final BrUsbDevice usbDevice;
    private final CountrySpec countrySpec;
    private Device device;

    public UsbConnector(BrUsbDevice usbDevice, CountrySpec countrySpec) {
        this.usbDevice = usbDevice;
        this.countrySpec = countrySpec == null ? CountrySpec.Others : countrySpec;
    }

    /** True when the printer is attached, has a printer interface and may be opened. */
    @Override
    public synchronized boolean validate() {
        UsbManager manager = usbManager();
        UsbDevice attached = manager == null ? null : find(manager, usbDevice);
        if (attached == null || UsbPrintSocket.printerInterface(attached) == null || !permitted(manager, attached)) {
            return false;
        }
        usbDevice.mDeviceName = attached.getDeviceName();
        device = NetworkConnector.createDevice(usbDevice.mModelName, usbDevice.mModelName, null, null, false, countrySpec);
        return true;
    }

    /** The device as last validated; null before. */
    @Override
    public synchronized Device getDevice() {
        return device;
    }

    /** The BrUsbDevice. */
    @Override
    public Object getConnectorIdentifier() {
        return usbDevice;
    }

    /** A new connection to the printer interface for "print"; null when it cannot be opened. */
    @Override
    public IUnknown queryInterface(String portName) {
        if (!NetworkConnector.PORT_PRINT.equals(portName)) {
            return null;
        }
        UsbManager manager = usbManager();
        UsbDevice attached = manager == null ? null : find(manager, usbDevice);
        return attached == null ? null : UsbPrintSocket.open(manager, attached);
    }

    @Override
    public Job.JobState submit(Job job) {
        return job.execute(this);
    }

    static UsbManager usbManager() {
        Context context = BrotherAndroidLib.getContext();
        return context == null ? null : (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * True when the app may open the device: at once when the user allowed it before, otherwise
     * after asking the user (the system's dialog) and receiving the answer. Blocks the calling
     * thread until then; the answer is received on the main thread.
     */
    static boolean permitted(UsbManager manager, UsbDevice device) {
        if (manager.hasPermission(device)) {
            return true;
        }
        Context context = BrotherAndroidLib.getContext();
        final BlockingQueue<Boolean> answer = new ArrayBlockingQueue<>(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answer.offer(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        try {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return answer.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            context.unregisterReceiver(receiver);
        }
    }

    static UsbDevice find(UsbManager manager, BrUsbDevice wanted) {
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (wanted.matches(d)) {
                return d;
            }
        }
        return null;
    }
}
