package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.content.Context;
import android.content.pm.PackageManager;

public class UsbUtility {
    /**
     * Judge if this android device support usb host
     */
    public static boolean isUsbHostSupported(Context context) {
        // True only when the system declares the USB host feature.
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_USB_HOST);
    }
}
