/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.gcpprint;

import com.obvovan.sdk.common.device.printer.PrintCapabilities;

/** What a cloud printer offers, as the cloud print queue lists it. */
public class GcpPrintCapabilities extends PrintCapabilities {
    private static final long serialVersionUID = 1L;
}
