/*
 * Read-only single-OID value reader that makes the base read public.
 */
package com.obvovan.mfc.mfcpcontrol.mib;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

public class OidValueReadOnly<V>  extends OidValueBase<OidValueReadOnly<V>, V> {

    public OidValueReadOnly(String oid, MibValueAdapter<V> mibValueAdapter) {
        super(oid, mibValueAdapter);
    }

    public V getValue() throws MibControlException {
        return super.getValue();
    }

    /**
     * A MibControlException yields defaultValue instead; other exceptions, such as the unchecked
     * one from Utf8StringAdapter, still propagate.
     */
    public V getValueOrDefault(V defaultValue) {
        try {
            return getValue();
        } catch (MibControlException e) {
            return defaultValue;
        }
    }
}
