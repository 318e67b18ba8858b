/*
 * Outcome of one easy-setup run: a connector on success or an exception on failure, plus a device
 * type string that stays "UnknownDevice" until a successful handover sets it.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.base;

import com.obvovan.sdk.common.IConnector;

public class EasySetupResult {
    public IConnector connector;
    public EasySetupException exception;
    public String deviceType;

    public EasySetupResult() {
        super();
        deviceType = "UnknownDevice";
    }

    @Override
    public String toString() {
        return "EasySetupResult(connector=" + connector + ", exception=" + exception +
            ", deviceType=" + deviceType + ")";
    }
}
