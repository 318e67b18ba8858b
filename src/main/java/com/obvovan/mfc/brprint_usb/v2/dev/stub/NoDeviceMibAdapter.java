package com.obvovan.mfc.brprint_usb.v2.dev.stub;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.exception.MibControlNoSuchMethodException;
import com.obvovan.mfc.mfcpcontrol.mib.MibPortAdapter;

import java.net.InetAddress;

/**
 * MIB adapter of NoDevice: there is no device to ask, so every lookup fails as "no such method"
 * and callers fall back to their defaults.
 */
public class NoDeviceMibAdapter implements MibPortAdapter {

    @Override
    public <T> T getValue(final InetAddress address,
            final String methodName,
            final MibType type,
            final Class<T> valueClass) throws MibControlException {
        throw new MibControlNoSuchMethodException("no device: " + methodName);
    }
}
