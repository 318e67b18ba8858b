/*
 * Public table view that exposes the base class's row, list and map reads and requires the count,
 * if given, to be an OidValueReadOnly. The OrDefault variants return the caller's defaults when
 * the read throws MibControlException, for example on a failing row while a count OID is set.
 */
package com.obvovan.mfc.mfcpcontrol.mib;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

import java.util.List;
import java.util.Map;

public class OidStructArrayReadOnly<VT, VV> extends OidStructArrayBase<OidStructArrayReadOnly<VT, VV>, VT, VV> {
    public OidStructArrayReadOnly(OidValueReadOnly<Integer> mibOidCount, OidArrayBase<?, VT> mibOidType, OidArrayBase<?, VV> mibOidValue) {
        super(mibOidCount, mibOidType, mibOidValue);
    }

    public TypeValuePair<VT, VV> getValue(Integer index) throws MibControlException {
        return super.getValue(index);
    }

    public List<TypeValuePair<VT, VV>> getValueList() throws MibControlException {
        return super.getValueList();
    }

    public List<TypeValuePair<VT, VV>> getValueListOrDefault(List<TypeValuePair<VT, VV>> defaults) {
        try {
            return super.getValueList();
        } catch (MibControlException e) {
            // Rows already read are discarded, and the defaults are returned exactly as passed,
            // null included.
            return defaults;
        }
    }

    public Map<VT, VV> getValueMap() throws MibControlException {
        return super.getValueMap();
    }

    public Map<VT, VV> getValueMapOrDefault(Map<VT, VV> defaults) {
        try {
            return super.getValueMap();
        } catch (MibControlException e) {
            return defaults;
        }
    }
}
