/*
 * Checked exception raised by MibCheckClient, carrying an ID that tells whether opening the socket
 * or the SNMP exchange failed.
 */
package com.obvovan.mfc.firmupdate;

public class MibCheckException extends Exception {

    public enum ID {
        EXP_OPEN,
        EXP_IO,
        EXP_DATA_IS_INVALID,
        EXP_INTERNAL,
    }
    ID mId;

    public MibCheckException(ID id) {
        mId = ID.EXP_INTERNAL;
        mId = id;
    }
}
