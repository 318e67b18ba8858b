/*
 * Reads a device table as paired columns, a type column and a value column, and returns it as a
 * list of pairs or as a map. An optional count OID gives the number of rows. Without it, up to 256
 * rows are tried and the first failing row ends the scan. With it, any failing row aborts the
 * whole read. setInetAddress and setMibPortAdapter pass the target to each column object, and SELF
 * lets them return the concrete subclass for chaining.
 */
package com.obvovan.mfc.mfcpcontrol.mib;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.func.MibConnectionInterface;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OidStructArrayBase<SELF extends OidStructArrayBase<SELF, VT, VV>, VT, VV>
        implements MibConnectionInterface<SELF> {

    /**
     * Null means the table size is unknown, so getSize falls back to 256.
     */
    private final OidValueBase<?, Integer> mibOidCount;
    private final OidArrayBase<?, VT> mibOidType;
    private final OidArrayBase<?, VV> mibOidValue;

    public OidStructArrayBase(OidValueBase<?, Integer> mibOidCount, OidArrayBase<?, VT> mibOidType, OidArrayBase<?, VV> mibOidValue) {
        this.mibOidCount = mibOidCount;
        this.mibOidType = mibOidType;
        this.mibOidValue = mibOidValue;
    }

    public SELF setInetAddress(InetAddress addr) {
        if (mibOidCount != null) {
            mibOidCount.setInetAddress(addr);
        }
        mibOidType.setInetAddress(addr);
        mibOidValue.setInetAddress(addr);
        return (SELF) this;
    }

    public Integer getSize() throws MibControlException {
        // For example, with no count OID the loops try rows 1 through 256; with a count OID they
        // use the size the device reports.
        return mibOidCount == null ? Integer.valueOf(256) : mibOidCount.getValue();
    }

    /**
     * Reads one row from both columns; if either read throws, no pair is returned.
     */
    protected TypeValuePair<VT, VV> getValue(Integer index) throws MibControlException {
        TypeValuePair<VT, VV> tv = new TypeValuePair<VT, VV>();
        tv.type = mibOidType.getValue(index);
        tv.value = mibOidValue.getValue(index);
        return tv;
    }

    protected List<TypeValuePair<VT, VV>> getValueList() throws MibControlException {
        List<TypeValuePair<VT, VV>> ret = new ArrayList<TypeValuePair<VT, VV>>();
        // Rows are numbered from 1, so indexes 1 through maxSubIndex are read, and a size of 0
        // yields an empty list.
        int maxSubIndex = getSize();
        int i;
        for (i = 1; i <= maxSubIndex; i++) {
            try {
                TypeValuePair<VT, VV> tvp = getValue(i);
                ret.add(tvp);
            } catch (MibControlException e) {
                // With a count, a failed row is an error whose message names the index and the
                // total. Without one, a failure marks the end of the table, and the rows read so
                // far are returned.
                if (mibOidCount != null) {
                    throw new MibControlException("read fault index=" + i + " maxSubIndex="+maxSubIndex, e);
                } else {
                    break;
                }
            }
        }

        return ret;
    }

    protected Map<VT, VV> getValueMap() throws MibControlException {
        Map<VT, VV> ret = new HashMap<VT, VV>();
        int maxSubIndex = getSize();
        int i;
        for (i = 1; i <= maxSubIndex; i++) {
            try {
                TypeValuePair<VT, VV> tvp = getValue(i);
                // A repeated type replaces the earlier entry, so the map keeps the last value read
                // for each type.
                ret.put(tvp.type, tvp.value);
            } catch (MibControlException e) {
                if (mibOidCount != null) {
                    throw new MibControlException("read fault index=" + i + " maxSubIndex="+maxSubIndex, e);
                } else {
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public SELF setMibPortAdapter(MibPortAdapter mibPort) {
        // Every column gets the same port adapter, and null columns are skipped.
        if (mibOidCount != null) {
            mibOidCount.setMibPortAdapter(mibPort);
        }
        if (mibOidType != null) {
            mibOidType.setMibPortAdapter(mibPort);
        }
        if (mibOidValue != null) {
            mibOidValue.setMibPortAdapter(mibPort);
        }
        return (SELF) this;
    }
}
