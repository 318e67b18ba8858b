/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device;

import java.util.Locale;

/**
 * Paper and document sizes, width by height in inches (portrait). Callers keep ordinals of these
 * constants in tables (GcpDescHelper, conv/office/DefLocal): the order of the constants must not
 * change.
 */
public enum MediaSize {
    A4(8.27, 11.69),
    Letter(8.5, 11.0),
    Legal(8.5, 14.0),
    A3(11.69, 16.54),
    Ledger(11.0, 17.0),
    B4(9.84, 13.90),
    B5(6.93, 9.84),
    JISB4(10.12, 14.33),
    JISB5(7.17, 10.12),
    A5(5.83, 8.27),
    A6(4.13, 5.83),
    Executive(7.25, 10.5),
    Hagaki(3.94, 5.83),
    Index4x6(4.0, 6.0),
    PhotoL(3.5, 5.0),
    Photo2L(5.0, 7.0),
    BusinessCard(2.17, 3.58),
    BusinessCardLandscape(3.58, 2.17),
    CDLabel(4.72, 4.72),
    CDJacket(9.45, 4.72),
    Undefined(0.0, 0.0);

    /** Width in inches. */
    public final double width;
    /** Height in inches. */
    public final double height;
    /** The constant's name, read as a field by callers (ScanMainActivity's plug-in result URL). */
    public final String name;

    MediaSize(double width, double height) {
        this.width = width;
        this.height = height;
        this.name = name();
    }

    /** The constant with this name, ignoring case; Undefined for null or an unknown name. */
    public static MediaSize fromName(String name) {
        if (name != null) {
            for (MediaSize size : values()) {
                if (size.name().toLowerCase(Locale.ROOT).equals(name.trim().toLowerCase(Locale.ROOT))) {
                    return size;
                }
            }
        }
        return Undefined;
    }
}
