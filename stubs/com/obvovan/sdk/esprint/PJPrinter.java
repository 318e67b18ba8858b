/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.esprint;

import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.Resolution;
import com.obvovan.sdk.common.device.printer.PaperEjectionTray;
import com.obvovan.sdk.common.device.printer.PaperFeedingTray;
import com.obvovan.sdk.common.device.printer.PrintCapabilities;
import com.obvovan.sdk.common.device.printer.PrintColorMatching;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.device.printer.PrintQuality;
import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.obvovan.sdk.common.device.printer.PrinterPDL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * A mobile (thermal, monochrome, simplex) printer: its model and what it can print. Its printer
 * part carries the same capabilities, so the SDK's print job renders for it as for any printer.
 */
public class PJPrinter extends Device {
    private static final long serialVersionUID = 1L;

    public PJModel model;
    public PrintCapabilities capabilities;

    public PJPrinter(PJModel model) {
        this.model = model;
        this.modelName = model == null ? "" : model.modelName;
        PrintCapabilities c = new PrintCapabilities();
        boolean legal = model != PJModel.PJ_562 && model != PJModel.PJ_563;
        c.paperSizes = new ArrayList<>(legal ? Arrays.asList(MediaSize.A4, MediaSize.Letter, MediaSize.Legal)
                : Arrays.asList(MediaSize.A4, MediaSize.Letter));
        c.mediaTypes = new ArrayList<>(Collections.singletonList(PrintMediaType.Plain));
        c.colorTypes = new ArrayList<>(Collections.singletonList(ColorProcessing.BlackAndWhite));
        c.duplices = new ArrayList<>(Collections.singletonList(Duplex.Simplex));
        c.qualities = new ArrayList<>(Collections.singletonList(PrintQuality.Document));
        c.resolutions = new ArrayList<>(Collections.singletonList(new Resolution(300, 300)));
        c.margins = new ArrayList<>(Collections.singletonList(PrintMargin.Normal));
        c.colorMatchings = new ArrayList<>(Collections.singletonList(PrintColorMatching.Normal));
        c.orientations = new ArrayList<>(Arrays.asList("Portrait", "Landscape", "Auto"));
        c.scales = new ArrayList<>(Arrays.asList("FitToPage", "Original"));
        c.printableContents = new ArrayList<>(Arrays.asList("Document", "WebPage"));
        c.maxCopyCount = 99;
        c.paperFeedingTrays = new ArrayList<>(Collections.singletonList(PaperFeedingTray.AutoTray));
        c.paperEjectionTray = new ArrayList<>(Collections.singletonList(PaperEjectionTray.Auto_Output));
        capabilities = c;
        Printer p = new Printer();
        p.modelType = PrinterModelType.THERMAL_SENSITIVE;
        p.printerPDL = PrinterPDL.PCL_BrotherMonochrome;
        p.capabilities = c;
        printer = p;
    }
}
