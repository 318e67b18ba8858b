package com.obvovan.mfc.brprint_usb.v2.dev.stub;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.exception.MibControlNoSuchMethodException;
import com.obvovan.mfc.mfcpcontrol.mib.MibPortAdapter;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * MIB adapter of StubDevice: answers every lookup with the empty value of the requested type
 * (0, "", an empty octet string, the loopback address), so the stub device reads as a device
 * that reports nothing in particular.
 */
public class StubMibAdapter implements MibPortAdapter {

    @Override
    public <T> T getValue(final InetAddress address,
            final String methodName,
            final MibType type,
            final Class<T> valueClass) throws MibControlException {
        final Object value;
        switch (type) {
            case Integer32:
                value = Integer.valueOf(0);
                break;
            case UnisgnedInteger:
            case Counter32:
            case Gauge32:
            case TimeTicks:
                value = Long.valueOf(0L);
                break;
            case OctetString:
            case PhysicalAddress:
                value = ByteBuffer.allocate(0);
                break;
            case DisplayString:
            case OID:
                value = "";
                break;
            case NetworkAddress:
                value = InetAddress.getLoopbackAddress();
                break;
            default:
                return null;
        }
        if (!valueClass.isInstance(value)) {
            throw new MibControlNoSuchMethodException("stub has no " + valueClass.getSimpleName() + " for " + methodName);
        }
        return valueClass.cast(value);
    }
}
