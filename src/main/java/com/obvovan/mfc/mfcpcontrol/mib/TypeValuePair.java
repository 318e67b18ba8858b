package com.obvovan.mfc.mfcpcontrol.mib;

/**
 * One row of a table read as a type column and a value column.
 */
public class TypeValuePair<VT, VV> {
    public VT type;
    public VV value;

    @Override
    public String toString() {
        return type + "=" + value;
    }
}
