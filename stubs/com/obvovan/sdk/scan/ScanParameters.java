/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.scan;

import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.Resolution;
import com.obvovan.sdk.common.device.scanner.ScanPaperSource;
import com.obvovan.sdk.common.device.scanner.ScanSpecialMode;

import java.io.Serializable;

/** Settings of one scan job. */
public class ScanParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    public MediaSize documentSize = MediaSize.A4;
    public Resolution resolution = new Resolution(300, 300);
    public ColorProcessing colorType = ColorProcessing.FullColor;
    public Duplex duplex = Duplex.Simplex;
    public ScanPaperSource paperSource = ScanPaperSource.AUTO;
    /** Null for a normal scan. */
    public ScanSpecialMode specialScanMode;
    public boolean autoDocumentSizeScan;
}
