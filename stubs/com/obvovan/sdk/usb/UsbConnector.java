/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obvovan.sdk.BrotherAndroidLib;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.IUnknown;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.network.NetworkConnector;

/**
 * A printer on the USB host (Android's UsbManager). validate finds it among the attached devices
 * (by its BrUsbDevice) and needs the user's permission for it; getDevice gives the capabilities
 * the presets give for its model. Port "print" (queryInterface): bulk transfers to the printer
 * interface, so PrintJob sends its stream over USB as it does over the network.
 */
public class UsbConnector implements IConnector {
    private static final long serialVersionUID = 1L;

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
        if (attached == null || UsbPrintSocket.printerInterface(attached) == null || !manager.hasPermission(attached)) {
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

    static UsbDevice find(UsbManager manager, BrUsbDevice wanted) {
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (wanted.matches(d)) {
                return d;
            }
        }
        return null;
    }
}
