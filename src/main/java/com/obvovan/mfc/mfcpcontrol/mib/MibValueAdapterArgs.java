package com.obvovan.mfc.mfcpcontrol.mib;

import java.net.InetAddress;

/**
 * Where a value adapter reads from: the device address and the full OID.
 */
public class MibValueAdapterArgs {
    private final InetAddress inetAddress;
    private final String oidString;

    public MibValueAdapterArgs(InetAddress inetAddress, String oidString) {
        this.inetAddress = inetAddress;
        this.oidString = oidString;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public String getOidString() {
        return oidString;
    }
}
