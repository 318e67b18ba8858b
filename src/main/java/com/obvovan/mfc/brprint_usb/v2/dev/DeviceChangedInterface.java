/*
 * A single callback that receives the DeviceBase that changed and returns a boolean.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

public interface DeviceChangedInterface {
    public boolean onDeviceChanged(DeviceBase deviceBase);
}
