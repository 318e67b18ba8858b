/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device.scanner;

import java.io.Serializable;

/** The scanner part of a device. */
public class Scanner implements Serializable {
    private static final long serialVersionUID = 1L;

    public ScannerModelType modelType = ScannerModelType.FlatbedScanner;
    public ScanCapabilities capabilities = new ScanCapabilities();
    public boolean autoDocumentSizeScanSupport;
}
