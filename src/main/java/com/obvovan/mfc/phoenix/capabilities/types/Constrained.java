/*
 * Maps constraint name strings to enum constants and back. nameValueOf turns null or empty input
 * into UNKNOWN, and anything Utility.enumNameValueOf leaves at its UNKNOWN fallback into OTHER.
 */
package com.obvovan.mfc.phoenix.capabilities.types;

import com.obvovan.mfc.phoenix.generic.Utility;

public enum Constrained {
    /**
     * UNKNOWN and OTHER share an empty name, so toString cannot tell them apart. isUnknown checks
     * identity instead.
     */
    UNKNOWN(""),
    OTHER(""),
    Forbidden("bdi:Forbidden"),
    SecureFunctionLock("bdi:SecureFunctionLock"),
    ActiveDirectory("bdi:ActiveDirectory");

    private final String nameValue;

    Constrained(String p_nameValue) {
        nameValue = p_nameValue;
    }

    @Override
    public String toString() {
        return nameValue;
    }

    public static Constrained nameValueOf(String p_constrained) {
        if ((p_constrained == null) || (p_constrained.isEmpty()))
            return UNKNOWN;
        Constrained l_constrained = Utility.enumNameValueOf(Constrained.values(), p_constrained, UNKNOWN);
        // values not among the known ones return OTHER; UNKNOWN only for a null or empty string
        if (UNKNOWN.equals(l_constrained) && (!p_constrained.isEmpty()))
            return OTHER;
        return l_constrained;
    }

    public boolean isUnknown() {
        return (this == UNKNOWN);
    }
}
