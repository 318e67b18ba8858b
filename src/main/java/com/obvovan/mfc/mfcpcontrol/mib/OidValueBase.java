package com.obvovan.mfc.mfcpcontrol.mib;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.func.MibConnectionInterface;

import java.net.InetAddress;

/**
 * One MIB object: its OID, the adapter that converts its value, and the device and port it is read
 * from. Subclasses decide which reads are public.
 */
public class OidValueBase<SELF extends OidValueBase<SELF, V>, V> implements MibConnectionInterface<SELF> {
    private final String oid;
    private final MibValueAdapter<V> mibValueAdapter;
    private InetAddress inetAddress;
    private MibPortAdapter mibPort;

    public OidValueBase(String oid, MibValueAdapter<V> mibValueAdapter) {
        this.oid = oid;
        this.mibValueAdapter = mibValueAdapter;
    }

    @SuppressWarnings("unchecked")
    public SELF setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
        return (SELF) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SELF setMibPortAdapter(MibPortAdapter mibPort) {
        this.mibPort = mibPort;
        return (SELF) this;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public String getOidString() {
        return oid;
    }

    protected V getValue() throws MibControlException {
        return getValueOf(oid);
    }

    /**
     * Reads the object at oidString (this OID, or a row below it) with this value's adapter.
     */
    protected V getValueOf(String oidString) throws MibControlException {
        if (mibPort == null) {
            throw new MibControlException("no port adapter").setOidString(oidString);
        }
        return mibValueAdapter.getValue(mibPort, new MibValueAdapterArgs(inetAddress, oidString));
    }
}
