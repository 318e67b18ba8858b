/*
 * Enumerates address-book kinds, each with a sub-URL segment, a type parameter and a name
 * parameter. isGroup is true only for Group, the one constant whose segment is "groups".
 */
package com.obvovan.mfc.phoenix.vcards;

public enum PhoneBookType {
    UNKNOWN("", "", ""),
    Speed("dials", "speed", Def.PB_NAME_STD),
    OneTouch("dials", "onetouch", Def.PB_NAME_STD),
    Group("groups", null, Def.PB_NAME_STD);

    /**
     * Enum constants cannot read the enum's own static fields in their constructor arguments, so
     * the shared name lives in this nested class.
     */
    private static class Def {
        static String PB_NAME_STD = "standard";
    }

    private final String subUrl;
    private final String prmType;
    private final String prmName;

    PhoneBookType(final String subUrl, final String prmType, final String prmName) {
        this.subUrl = subUrl;
        this.prmType = prmType;
        this.prmName = prmName;
    }

    public String getType() {
        return prmType;
    }

    public String getName() {
        return prmName;
    }

    public boolean isGroup() {
        return subUrl != null && subUrl.equals("groups");
    }
}
