/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.print;

import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.Resolution;
import com.obvovan.sdk.common.device.printer.PaperEjectionTray;
import com.obvovan.sdk.common.device.printer.PaperFeedingTray;
import com.obvovan.sdk.common.device.printer.PrintCollate;
import com.obvovan.sdk.common.device.printer.PrintColorMatching;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.device.printer.PrintQuality;

import java.io.Serializable;

/** Settings of one print job. */
public class PrintParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    public MediaSize paperSize = MediaSize.A4;
    public PrintMediaType mediaType = PrintMediaType.Plain;
    public ColorProcessing color = ColorProcessing.FullColor;
    public int copyCount = 1;
    public PrintCollate collate = PrintCollate.OFF;
    public Duplex duplex = Duplex.Simplex;
    public PrintMargin margin = PrintMargin.Normal;
    public PrintQuality quality = PrintQuality.Document;
    /** Resolution the pages are rendered at. */
    public Resolution resolution = new Resolution(300, 300);
    /** Resolution the device prints at, when it gives one per media type and quality. */
    public Resolution outputResolution;
    /** "Auto", "Portrait" or "Landscape" (as in PrintCapabilities.orientations). */
    public String orientation = "Auto";
    public PaperFeedingTray paperFeedingTray = PaperFeedingTray.AutoTray;
    public PaperEjectionTray paperEjectionTray = PaperEjectionTray.Auto_Output;
    public boolean useStdTrayWhenFull;
    public PrintColorMatching colorMatching = PrintColorMatching.Normal;
    public PrintColorMatching cdLabelPrintQuality = PrintColorMatching.Normal;
    public boolean isUSBPrint;
}
