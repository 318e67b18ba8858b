/*
 * A device list whose onRestore runs the restore hook on the default device first, then on each
 * listed device.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

public class DeviceList extends ArrayUuidList<DeviceBase> {
    
    public DeviceList(DeviceBase defaultDevice) {
        super(defaultDevice);
    }

    public void onRestore() {
        getDefault().onRestore();
        for(DeviceBase v : this)
            v.onRestore();
    }
}
