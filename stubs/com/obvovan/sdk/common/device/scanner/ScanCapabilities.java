/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device.scanner;

import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.Resolution;
import com.obvovan.sdk.common.presets.BrotherDevicePresets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** What a scanner can do. */
public class ScanCapabilities implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Document sizes for each way of feeding the original; unless a device says otherwise, those of
     * a flatbed and ADF (simplex) scanner.
     */
    public HashMap<ScanType, List<MediaSize>> documentSizes = new HashMap<>();

    {
        documentSizes.put(ScanType.FlatbedScan, new ArrayList<>(BrotherDevicePresets.ScanPaperSizes.FLATBED_A4_MODELS));
        documentSizes.put(ScanType.ADFSimplexScan, new ArrayList<>(BrotherDevicePresets.ScanPaperSizes.ADF_A4_MODELS));
    }
    public List<ColorProcessing> colorTypes = new ArrayList<>();
    public List<Duplex> duplices = new ArrayList<>();
    public List<Resolution> resolutions = new ArrayList<>();
    public List<ScanPaperSource> paperSources = new ArrayList<>();
    public List<ScanSpecialMode> specialScanModes = new ArrayList<>();
}
