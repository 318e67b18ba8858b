/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device.scanner;

import com.obvovan.sdk.common.device.Resolution;

public enum ScanResolution {
    DPI_100x100(100, 100),
    DPI_150x150(150, 150),
    DPI_200x200(200, 200),
    DPI_300x300(300, 300),
    DPI_600x600(600, 600),
    DPI_1200x1200(1200, 1200);

    private final int width;
    private final int height;

    ScanResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A new Resolution with this constant's values. */
    public Resolution getResolution() {
        return new Resolution(width, height);
    }
}
