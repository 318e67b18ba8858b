package com.obvovan.mfc.mfcpcontrol.mib;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

/**
 * Reads one value through a port adapter and turns it into V.
 */
public interface MibValueAdapter<V> {
    V getValue(MibPortAdapter mibPort, MibValueAdapterArgs oa) throws MibControlException;
}
