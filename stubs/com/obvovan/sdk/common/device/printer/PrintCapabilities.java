/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device.printer;

import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.Resolution;
import com.obvovan.sdk.common.presets.SkipTrayConstraint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What a printer can do; each list holds the choices the device offers. */
public class PrintCapabilities implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<MediaSize> paperSizes = new ArrayList<>();
    public List<MediaSize> landscapePaperSizes = new ArrayList<>();
    public List<PrintMediaType> mediaTypes = new ArrayList<>();
    public List<ColorProcessing> colorTypes = new ArrayList<>();
    public List<Duplex> duplices = new ArrayList<>();
    public List<PrintQuality> qualities = new ArrayList<>();
    public List<Resolution> resolutions = new ArrayList<>();
    public List<PrintMargin> margins = new ArrayList<>();
    public List<PrintColorMatching> colorMatchings = new ArrayList<>();
    /** Page orientations offered ("Portrait", "Landscape", "Auto"). */
    public List<String> orientations = new ArrayList<>();
    /** Scaling modes offered ("FitToPage", "Original"). */
    public List<String> scales = new ArrayList<>();
    /** Kinds of content offered ("Photo", "Document", "WebPage"). */
    public List<String> printableContents = new ArrayList<>();
    public int maxCopyCount = 1;
    public List<PaperFeedingTray> paperFeedingTrays = new ArrayList<>();
    public List<PaperEjectionTray> paperEjectionTray = new ArrayList<>();
    public SkipTrayConstraint skipTrayConstraint;
    /** Output resolution of each quality, per media type; empty when the device gives none. */
    public Map<PrintMediaType, Map<PrintQuality, Resolution>> outputResolutions = new HashMap<>();
    public boolean isBrIPrintDxNoRotateSupported;
}
