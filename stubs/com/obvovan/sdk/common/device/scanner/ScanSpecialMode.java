/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device.scanner;

public enum ScanSpecialMode {
    NORMAL_SCAN,
    CORNER_SCAN,
    COPYQUALITY_SCAN,
    LABEL_SCAN_SQUARE,
    LABEL_SCAN_CIRCLE,
    LABEL_COPYQUALITY_SCAN
}
