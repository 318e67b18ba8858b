package com.obvovan.mfc.mfcpcontrol.func;

import java.net.InetAddress;

/**
 * Base of the groups of device values read together (fax memory, machine status). It keeps the
 * address of the device the values belong to.
 */
public abstract class MfcFunc<SELF extends MfcFunc<SELF>> {
    private InetAddress inetAddress;

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    @SuppressWarnings("unchecked")
    public SELF setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
        return (SELF) this;
    }
}
