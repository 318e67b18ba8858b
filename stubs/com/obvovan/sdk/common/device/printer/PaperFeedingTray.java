/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device.printer;

/**
 * Input trays. pclCommand is the PCL paper-source number (ESC &l#H), psCommand the PostScript
 * page-device entry that selects the tray (empty for automatic selection).
 */
public enum PaperFeedingTray {
    AutoTray(7, ""),
    Tray1(1, "/MediaPosition 0"),
    Tray2(4, "/MediaPosition 1"),
    Tray3(5, "/MediaPosition 2"),
    Tray4(20, "/MediaPosition 3"),
    Tray5(21, "/MediaPosition 4"),
    MPTray(2, "/MediaPosition 5");

    public final int pclCommand;
    public final String psCommand;

    PaperFeedingTray(int pclCommand, String psCommand) {
        this.pclCommand = pclCommand;
        this.psCommand = psCommand;
    }
}
