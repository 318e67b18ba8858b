/*
 * Exposes a table column's row reads as public methods: each getValue(index) reads base.index
 * through the column's port adapter, and getValueList collects rows from index 1 until the first
 * failed read or the row cap.
 */
package com.obvovan.mfc.mfcpcontrol.mib;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

import java.util.List;

/**
 * Read-only table column.
 */
public class OidArrayReadOnly<V> extends OidArrayBase<OidArrayReadOnly<V>, V> {
    public OidArrayReadOnly(String oid, MibValueAdapter<V> mibValueAdapter) {
        super(oid, mibValueAdapter);
    }

    public V getValue(Integer index) throws MibControlException {
        return super.getValue(index);
    }

    /**
     * Returns defaultValue only on MibControlException. Other exceptions propagate.
     */
    public V getValueOrDefault(Integer index, V defaultValue) {
        try {
            return getValue(index);
        } catch (MibControlException e) {
            return defaultValue;
        }
    }

    /**
     * Stops quietly at the first unreadable row, so an empty list can mean an empty table or that
     * no port adapter was set.
     */
    public List<V> getValueList() {
        return super.getValueList();
    }
}
