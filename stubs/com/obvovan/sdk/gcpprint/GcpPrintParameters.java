/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.gcpprint;

import com.obvovan.sdk.print.PrintParameters;

/** Settings of a cloud print job (sent with the job as its ticket). */
public class GcpPrintParameters extends PrintParameters {
    private static final long serialVersionUID = 1L;
}
