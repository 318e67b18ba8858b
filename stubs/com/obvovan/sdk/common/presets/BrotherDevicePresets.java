/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.presets;

import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.Resolution;
import com.obvovan.sdk.common.device.printer.PaperEjectionTray;
import com.obvovan.sdk.common.device.printer.PaperFeedingTray;
import com.obvovan.sdk.common.device.printer.PrintColorMatching;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.device.printer.PrintQuality;
import com.obvovan.sdk.common.device.printer.PrintResolution;
import com.obvovan.sdk.common.device.scanner.ScanPaperSource;
import com.obvovan.sdk.common.device.scanner.ScanResolution;
import com.obvovan.sdk.common.device.scanner.ScanSpecialMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Capability lists shared by groups of models. The lists are shared: a caller that changes one
 * copies it first (NetworkConnector does).
 */
public final class BrotherDevicePresets {
    private BrotherDevicePresets() {
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    public static final class PrintPaperSizes {
        /** Sizes of an A4 inkjet outside the regions with extra sizes. */
        public static final List<MediaSize> A4INK_MODELS = list(MediaSize.A4, MediaSize.Letter, MediaSize.Legal,
                MediaSize.A5, MediaSize.A6, MediaSize.Executive, MediaSize.Index4x6, MediaSize.PhotoL,
                MediaSize.Photo2L);
        /** An A3 inkjet adds A3 and Ledger. */
        public static final List<MediaSize> A3INK_MODELS = list(MediaSize.A4, MediaSize.Letter, MediaSize.Legal,
                MediaSize.A3, MediaSize.Ledger, MediaSize.A5, MediaSize.A6, MediaSize.Executive, MediaSize.Index4x6,
                MediaSize.PhotoL, MediaSize.Photo2L);
        public static final List<MediaSize> LASER_MODELS = list(MediaSize.A4, MediaSize.Letter, MediaSize.Legal,
                MediaSize.A5, MediaSize.A6, MediaSize.Executive);
        public static final List<MediaSize> ALL_MODELS = list(MediaSize.values());

        public static final List<MediaSize> EXTRA_JP_A4INK_MODELS = list(MediaSize.Hagaki, MediaSize.B5, MediaSize.JISB5);
        public static final List<MediaSize> EXTRA_ESA_A4INK_MODELS = list(MediaSize.B5, MediaSize.JISB5);
        public static final List<MediaSize> EXTRA_JP_A3INK_MODELS = list(MediaSize.Hagaki, MediaSize.B4, MediaSize.JISB4,
                MediaSize.B5, MediaSize.JISB5);
        public static final List<MediaSize> EXTRA_ESA_A3INK_MODELS = list(MediaSize.B4, MediaSize.JISB4, MediaSize.B5,
                MediaSize.JISB5);
        public static final List<MediaSize> EXTRA_ESA_LASER_MODELS = list(MediaSize.B5, MediaSize.JISB5);
    }

    public static final class PrintMediaTypes {
        public static final List<PrintMediaType> INK_MODELS = list(PrintMediaType.Plain, PrintMediaType.InkjetPaper,
                PrintMediaType.Photographic);
        public static final List<PrintMediaType> LASER_MODELS = list(PrintMediaType.Plain);
    }

    public static final class ColorTypes {
        public static final List<ColorProcessing> COLOR_MODELS = list(ColorProcessing.FullColor,
                ColorProcessing.BlackAndWhite);
        public static final List<ColorProcessing> MONOCHROME_MODELS = list(ColorProcessing.BlackAndWhite);
    }

    public static final class Duplices {
        public static final List<Duplex> DUPLEX_MODELS = list(Duplex.Simplex, Duplex.FlipOnLongEdge,
                Duplex.FlipOnShortEdge);
        public static final List<Duplex> SIMPLEX_MODELS = list(Duplex.Simplex);
    }

    public static final class PrintQualities {
        public static final List<PrintQuality> DEFAULT_MODELS = list(PrintQuality.Photographic, PrintQuality.Document,
                PrintQuality.WebPage, PrintQuality.Draft);
    }

    public static final class PrintResolutions {
        public static final List<Resolution> DEFAULT_MODELS = list(PrintResolution.DPI_150x150.getResolution(),
                PrintResolution.DPI_300x300.getResolution(), PrintResolution.DPI_600x600.getResolution());
    }

    public static final class PrintMargins {
        public static final List<PrintMargin> INK_MODELS = list(PrintMargin.Normal, PrintMargin.Borderless);
        public static final List<PrintMargin> LASER_MODELS = list(PrintMargin.Normal);
    }

    public static final class PrintColorMatchings {
        public static final List<PrintColorMatching> DEFAULT_MODELS = list(PrintColorMatching.Normal);
    }

    public static final class PrintOrientations {
        public static final List<String> DEFAULT_MODELS = list("Portrait", "Landscape", "Auto");
    }

    public static final class PrintScales {
        public static final List<String> DEFAULT_MODELS = list("FitToPage", "Original");
    }

    public static final class PrintContents {
        public static final List<String> DEFAULT_MODELS = list("Photo", "Document", "WebPage");
    }

    public static final class PaperFeedingTrays {
        public static final List<PaperFeedingTray> ALL_SELECT_MODELS = list(PaperFeedingTray.values());
        public static final List<PaperFeedingTray> AUTO_ONLY_MODELS = list(PaperFeedingTray.AutoTray);
    }

    public static final class PaperEjectionTrays {
        public static final List<PaperEjectionTray> ALL_SELECT_MODELS = list(PaperEjectionTray.Auto_Output,
                PaperEjectionTray.Tray1_Output, PaperEjectionTray.Mailbox1_Output, PaperEjectionTray.Mailbox2_Output,
                PaperEjectionTray.Mailbox3_Output, PaperEjectionTray.Mailbox4_Output, PaperEjectionTray.Mx_Stacker,
                PaperEjectionTray.Mx_Sorter);
        public static final List<PaperEjectionTray> AUTO_ONLY_MODELS = list(PaperEjectionTray.Auto_Output);
    }

    public static final class ScanPaperSizes {
        public static final List<MediaSize> FLATBED_A4_MODELS = list(MediaSize.A4, MediaSize.Letter, MediaSize.B5,
                MediaSize.JISB5, MediaSize.A5, MediaSize.A6, MediaSize.Index4x6, MediaSize.PhotoL, MediaSize.Photo2L,
                MediaSize.Hagaki, MediaSize.BusinessCard);
        public static final List<MediaSize> ADF_A4_MODELS = list(MediaSize.A4, MediaSize.Letter, MediaSize.Legal,
                MediaSize.B5, MediaSize.JISB5, MediaSize.A5);
    }

    public static final class ScanResolutions {
        public static final List<Resolution> DEFAULT_MODELS = list(ScanResolution.DPI_100x100.getResolution(),
                ScanResolution.DPI_150x150.getResolution(), ScanResolution.DPI_200x200.getResolution(),
                ScanResolution.DPI_300x300.getResolution(), ScanResolution.DPI_600x600.getResolution());
    }

    public static final class ScanPaperSources {
        public static final List<ScanPaperSource> DEFAULT_MODELS = list(ScanPaperSource.AUTO, ScanPaperSource.FB,
                ScanPaperSource.ADF);
        public static final List<ScanPaperSource> FLATBED_MODELS = list(ScanPaperSource.FB);
        public static final List<ScanPaperSource> ADF_MODELS = list(ScanPaperSource.ADF);
    }

    public static final class ScanSpecialModes {
        public static final List<ScanSpecialMode> DEFAULT_MODELS = list(ScanSpecialMode.NORMAL_SCAN);
    }
}
