/*
 * Reads a single OID, making the base read public and turning a MibControlException into a
 * caller-supplied default.
 */
package com.obvovan.mfc.mfcpcontrol.mib;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

public class OidValue<V>  extends OidValueBase<OidValue<V>, V> {

    public OidValue(String oid, MibValueAdapter<V> mibValueAdapter) {
        super(oid, mibValueAdapter);
    }

    /**
     * Only MibControlException is caught; other exceptions from the adapter still propagate.
     */
    public V getValueOrDefault(V defaultValue) {
        try {
            return getValue();
        } catch (MibControlException e) {
            return defaultValue;
        }
    }
    public V getValue() throws MibControlException {
        return super.getValue();
    }

}
