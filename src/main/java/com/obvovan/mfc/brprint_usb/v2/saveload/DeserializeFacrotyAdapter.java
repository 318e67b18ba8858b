/*
 * Supplies the Android Context and the device and function factories that the load-time instance
 * creators and adapters build objects with.
 */
package com.obvovan.mfc.brprint_usb.v2.saveload;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.v2.dev.DeviceFactory;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncFactory;

public interface DeserializeFacrotyAdapter {

    Context getContext();

    DeviceFactory getDeviceFactory();

    FuncFactory getFuncFactory();

}
