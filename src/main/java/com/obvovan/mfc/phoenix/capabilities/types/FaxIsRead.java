/*
 * Maps the read-state strings of a fax entry to constants. nameValueOf delegates to
 * Utility.enumNameValueOf with UNKNOWN as the fallback, and toString gives back the prefixed
 * string.
 */
package com.obvovan.mfc.phoenix.capabilities.types;

import com.obvovan.mfc.phoenix.generic.Utility;

public enum FaxIsRead {
    UNKNOWN("bf:unknown"),
    Read("bf:read"),
    Unread("bf:unread");

    private final String nameValue;

    FaxIsRead(String p_nameValue) {
        nameValue = p_nameValue;
    }

    @Override
    public String toString() {
        return nameValue;
    }

    public static FaxIsRead nameValueOf(String p_isRead) {
        return Utility.enumNameValueOf(FaxIsRead.values(), p_isRead, UNKNOWN);
    }
}
