package com.obvovan.mfc.mfcpcontrol.func;

import com.obvovan.mfc.mfcpcontrol.mib.MibPortAdapter;

/**
 * Something that reads through a {@link MibPortAdapter}. The setter returns the object itself so
 * calls can be chained.
 */
public interface MibConnectionInterface<SELF> {
    SELF setMibPortAdapter(MibPortAdapter mibPort);
}
