/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.usb.discovery;

import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.usb.BrUsbDevice;
import com.obvovan.sdk.usb.UsbConnector;

/** A USB printer found on the host; its identifier is its serial number. */
public class UsbConnectorDescriptor extends ConnectorDescriptor {
    private final BrUsbDevice usbDevice;

    UsbConnectorDescriptor(BrUsbDevice usbDevice) {
        this.usbDevice = usbDevice;
        values.put(DeviceQueryKey.ModelName, usbDevice.mModelName);
    }

    @Override
    public String getDescriptorIdentifier() {
        return usbDevice.mSerialNumber;
    }

    /** A validated connector, or null when the printer is gone or not permitted. */
    @Override
    public IConnector createConnector(CountrySpec countrySpec) {
        UsbConnector connector = new UsbConnector(usbDevice, countrySpec);
        return connector.validate() ? connector : null;
    }

    /** USB printers here print only. */
    @Override
    public boolean support(Function function) {
        return function == Function.Print;
    }
}
