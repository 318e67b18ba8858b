/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device;

public enum ColorProcessing {
    FullColor,
    BlackAndWhite,
    Grayscale
}
