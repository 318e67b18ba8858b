/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.esprint;

import com.obvovan.sdk.common.device.printer.PrintFeedMode;
import com.obvovan.sdk.common.device.printer.PrinterCase;
import com.obvovan.sdk.print.PrintParameters;

/** Settings of a mobile-printer job: the print settings plus density, feed mode and roll case. */
public class PJPrintParameters extends PrintParameters {
    private static final long serialVersionUID = 1L;

    /** Print density, -5 (light) to 5 (dark); 0 is the printer's default. */
    public int density;
    public PrintFeedMode feedMode = PrintFeedMode.FixedPage;
    public PrinterCase printerCase = PrinterCase.RollCaseOff;
}
