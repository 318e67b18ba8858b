/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device.printer;

/**
 * Output bins. pclCommand is the PJL OUTBIN value, psCommand the PostScript page-device entry
 * that selects the bin (empty for the device's choice).
 */
public enum PaperEjectionTray {
    Unknown("AUTO", ""),
    Auto_Output("AUTO", ""),
    Tray1_Output("UPPER", "/OutputType (STANDARD)"),
    Mailbox1_Output("MAILBOX1", "/OutputType (MAILBOX1)"),
    Mailbox2_Output("MAILBOX2", "/OutputType (MAILBOX2)"),
    Mailbox3_Output("MAILBOX3", "/OutputType (MAILBOX3)"),
    Mailbox4_Output("MAILBOX4", "/OutputType (MAILBOX4)"),
    Mx_Stacker("STACKER", "/OutputType (STACKER)"),
    Mx_Sorter("SORTER", "/OutputType (SORTER)");

    public final String pclCommand;
    public final String psCommand;

    PaperEjectionTray(String pclCommand, String psCommand) {
        this.pclCommand = pclCommand;
        this.psCommand = psCommand;
    }
}
