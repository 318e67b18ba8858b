/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.usb;

import android.hardware.usb.UsbDevice;

import java.io.Serializable;

/**
 * What identifies a USB printer across attach/detach: its serial number, with the vendor/product
 * ids and the product name it reported. Kept plain so connectors can be saved (Gson, Serializable).
 */
public class BrUsbDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mSerialNumber;
    public String mModelName;
    public int mVendorId;
    public int mProductId;
    /** The host's name of the device (its path under /dev/bus/usb); changes with each attach. */
    public String mDeviceName;

    public BrUsbDevice() {
    }

    public BrUsbDevice(UsbDevice device) {
        mSerialNumber = device.getSerialNumber();
        mModelName = modelName(device.getProductName());
        mVendorId = device.getVendorId();
        mProductId = device.getProductId();
        mDeviceName = device.getDeviceName();
    }

    /** True when the attached device is this printer (same ids, and same serial when both give one). */
    boolean matches(UsbDevice device) {
        if (device.getVendorId() != mVendorId || device.getProductId() != mProductId) {
            return false;
        }
        String serial = device.getSerialNumber();
        return mSerialNumber == null || serial == null ? mDeviceName != null && mDeviceName.equals(device.getDeviceName())
                : mSerialNumber.equals(serial);
    }

    /** The model part of a product string ("Brother HL-1208 series" gives "HL-1208"). */
    static String modelName(String product) {
        if (product == null) {
            return "";
        }
        String s = product.trim();
        if (s.startsWith("Brother ")) {
            s = s.substring("Brother ".length());
        }
        if (s.endsWith(" series")) {
            s = s.substring(0, s.length() - " series".length());
        }
        return s.trim();
    }
}
