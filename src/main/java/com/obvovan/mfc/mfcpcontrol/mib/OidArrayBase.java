package com.obvovan.mfc.mfcpcontrol.mib;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

import java.util.ArrayList;
import java.util.List;

/**
 * A table column: the OID is the column's base and each row is read at base.index, indexes
 * counting from 1.
 */
public class OidArrayBase<SELF extends OidArrayBase<SELF, V>, V> extends OidValueBase<SELF, V> {
    /** Rows read at most when the table has no count. */
    private static final int MAX_INDEX = 256;

    public OidArrayBase(String oid, MibValueAdapter<V> mibValueAdapter) {
        super(oid, mibValueAdapter);
    }

    protected V getValue(Integer index) throws MibControlException {
        return getValueOf(getOidString() + "." + index);
    }

    /**
     * Rows from index 1 up to the first row that cannot be read.
     */
    protected List<V> getValueList() {
        List<V> ret = new ArrayList<V>();
        for (int i = 1; i <= MAX_INDEX; i++) {
            try {
                ret.add(getValue(i));
            } catch (MibControlException e) {
                break;
            }
        }
        return ret;
    }
}
