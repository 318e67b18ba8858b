/*
 * MIB port adapter that answers no query: every getValue call throws MibControlException naming
 * the requested method, whatever address, type or value class is passed.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.stub;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.mib.MibPortAdapter;

import java.net.InetAddress;

/**
 * Stubs for MIB.
 */
public class NullMibAdapter implements MibPortAdapter {

    /**
     * The class holds no instance state, so this one shared object can serve every caller.
     */
    public static final NullMibAdapter SELF = new NullMibAdapter();

    @Override
    public <T> T getValue(final InetAddress address,
            final String methodName,
            final MibType type,
            final Class<T> valueClass) throws MibControlException {
        /*
         * throw an exception that means no such method.
         */
        throw new MibControlException("no such method " + methodName);
    }


}
