/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.gcpprint;

import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.printer.PrinterModelType;

/** A printer of the account on the cloud print queue. */
public class GcpPrinter extends Device {
    private static final long serialVersionUID = 1L;

    public String mPrinterId;
    public PrinterModelType mModelType;
    public GcpPrintCapabilities capabilities = new GcpPrintCapabilities();
}
