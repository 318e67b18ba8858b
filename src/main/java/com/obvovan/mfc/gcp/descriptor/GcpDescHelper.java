package com.obvovan.mfc.gcp.descriptor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.protobuf.ProtoTypeAdapter;
import com.google.protobuf.GeneratedMessage;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrintSettingPageSize;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.StubConnector;
import com.obvovan.mfc.brprint_usb.v2.dev.print.Printers;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.ModelUtility;
import com.obvovan.mfc.gcp.descriptor.CDD.Copies;
import com.obvovan.mfc.gcp.descriptor.CDD.FitToPage;
import com.obvovan.mfc.gcp.descriptor.CDD.Margins;
import com.obvovan.mfc.gcp.descriptor.CDD.PageOrientation;
import com.obvovan.mfc.gcp.descriptor.CDD.PrinterDescriptionSection;
import com.obvovan.mfc.gcp.descriptor.CDD.RangeCapability;
import com.obvovan.mfc.gcp.descriptor.CDD.SelectCapability;
import com.obvovan.mfc.gcp.descriptor.CDD.TypedValueCapability;
import com.obvovan.mfc.gcp.descriptor.CDD.VendorCapability;
import com.obvovan.sdk.bluetooth.PJSeriesConnector;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.DeviceModelType;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.Resolution;
import com.obvovan.sdk.common.device.printer.PaperEjectionTray;
import com.obvovan.sdk.common.device.printer.PaperFeedingTray;
import com.obvovan.sdk.common.device.printer.PrintCapabilities;
import com.obvovan.sdk.common.device.printer.PrintColorMatching;
import com.obvovan.sdk.common.device.printer.PrintFeedMode;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.device.printer.PrintQuality;
import com.obvovan.sdk.common.device.printer.PrintResolution;
import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.device.printer.PrinterCase;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.obvovan.sdk.common.device.printer.PrinterPDL;
import com.obvovan.sdk.common.device.scanner.ScanCapabilities;
import com.obvovan.sdk.common.device.scanner.ScanPaperSource;
import com.obvovan.sdk.common.device.scanner.ScanResolution;
import com.obvovan.sdk.common.device.scanner.ScanSpecialMode;
import com.obvovan.sdk.common.device.scanner.ScanType;
import com.obvovan.sdk.common.device.scanner.Scanner;
import com.obvovan.sdk.common.presets.BrotherDeviceMasterSpec;
import com.obvovan.sdk.common.presets.BrotherDevicePresets;
import com.obvovan.sdk.common.presets.SkipTrayConstraint;
import com.obvovan.sdk.esprint.PJModel;
import com.obvovan.sdk.esprint.PJPrintParameters;
import com.obvovan.sdk.esprint.PJPrinter;
import com.obvovan.sdk.gcpprint.GcpPrinter;
import com.obvovan.sdk.gcpprint.connector.GcpPrintConnector;
import com.obvovan.sdk.network.NetworkConnector;
import com.obvovan.sdk.network.NetworkDelayConnector;
import com.obvovan.sdk.network.PJSeriesNetConnector;
import com.obvovan.sdk.print.PrintParameters;
import com.obvovan.sdk.scan.ScanParameters;
import com.obvovan.sdk.usb.UsbConnector;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

/*
 * Constants, the cloud device description holder and the lookup tables that map cloud print
 * description values (colour, media size, duplex) to Brother device values and paper
 * dimensions in microns.
 *
 * Static lookup tables that map values from the cloud device description to Brother SDK color,
 * media size, duplex and micron-dimension values, together with the static initializers that fill them.
 *
 * Static helpers that build and read cloud device descriptions (CDD) and convert between CDD media
 * size names, micron pairs and the SDK MediaSize enum.
 *
 * CDD を扱うヘルパークラス
 *
 * Converts between cloud job tickets and device descriptions (CDD/CJT) and the SDK's scan and
 * print parameters, using the fixed lookup tables below.
 *
 * Static helpers for narrowing one printer description to the options that another description
 * also supports.
 */
public class GcpDescHelper {

    /**
     * Log tag used by the warning in setToPrintParameters when a print ticket has no PageMediaType
     * item.
     */
    private static final String TAG = GcpDescHelper.class.getSimpleName() + "";

    /**
     * Full-spec description set by init and read only through getCDD_FULLSPEC. The printer-section
     * builders copy its printer section with newBuilder, so every one of them starts from all the
     * options listed here and only narrows from there. It is shared by the whole process, and a
     * later init call replaces it for every caller that follows.
     */
    private static CDD.CloudDeviceDescription cddFullSpec;

    /**
     * These literals equal the substrings that isChineseLocale searches for on API 24 and later,
     * where Locale.toString can carry a script suffix such as zh_CN_#Hans that the lower-cased
     * search still matches.
     */
    private static final String LOCALE_ZH_CN = "zh_cn";
    private static final String LOCALE_ZH_TW = "zh_tw";

    /**
     * Same value as Build.VERSION_CODES.N, the level that isChineseLocale compares
     * Build.VERSION.SDK_INT against.
     */
    private static final int SDK_VERSION_NOUGAT = 24;

    /**
     * Margins in the units of the MediaSize width and height fields. The TRUE values are the
     * borderless case and the negative FALSE values the bordered case; getPaperMargin and
     * getPaperMarginLaser return the same numbers as literals, and getDrawWidthInch and
     * getDrawHeightInch add them to the paper size, so a bordered page comes out smaller than the
     * sheet.
     */
    public static final double PAPER_MARGIN_TRUE_LASER = 0.3;
    public static final double PAPER_MARGIN_TRUE_INK = 0.2;
    public static final double PAPER_MARGIN_FALSE_LASER = -0.33622;
    public static final double PAPER_MARGIN_FALSE_INK = -0.23622;

    // Colour types without a mapping fall back to full colour.
    /**
     * Only get is overridden. A missing key yields the FullColor ordinal instead of null, but
     * getOrDefault, entrySet and the like still see only the two entries put below. Values are
     * ordinals, so they follow the declaration order of ColorProcessing.
     *
     * CDD color type -> Printers color mode (FullColor when not registered)
     */
    private static final Map<CDD.Color.Type, Integer> CDD2BR_COLOR = new EnumMap<CDD.Color.Type, Integer>(CDD.Color.Type.class) {
        // super.containsKey is the EnumMap key test, which is false for null and for a key of
        // another class, so those also reach the FullColor fallback. setToPrintParameters uses the
        // result directly as an index into ColorProcessing.values().
        @Override
        public Integer get(Object key) {

            if (super.containsKey(key)) {
                return super.get(key);
            }

            return ColorProcessing.FullColor.ordinal();
        }
    };

    static {
        // Only these two types are stored. Every other CDD colour type, CUSTOM_COLOR included,
        // which the scanner section uses for its FastColor option, reaches the fallback in get and
        // is printed as FullColor.
        CDD2BR_COLOR.put(CDD.Color.Type.STANDARD_COLOR, ColorProcessing.FullColor.ordinal());
        CDD2BR_COLOR.put(CDD.Color.Type.STANDARD_MONOCHROME, ColorProcessing.BlackAndWhite.ordinal());

    }

    /**
     * Any name without an entry falls back to the A4 ordinal, so get never returns null for a
     * missing key.
     *
     * Integer values here and in CDDMICRONS2BR_SCANMEDIASIZE are MediaSize ordinals, not sizes.
     *
     * CDD paper size -> Printers paper size
     *
     * Values are positions in MediaSize.values(), so they only stay correct while that enum keeps
     * its order.
     *
     * Values are indexes into MediaSize.values(), so they follow the declaration order of the
     * MediaSize enum; reordering that enum silently changes which size each name maps to.
     */
    private static final Map<CDD.MediaSize.Name, Integer> CDD2BR_MEDIASIZE = new EnumMap<CDD.MediaSize.Name, Integer>(CDD.MediaSize.Name.class) {
        @Override
        public Integer get(Object key) {
            return containsKey(key) ? super.get(key) : MediaSize.A4.ordinal();
        }
    };

    static {
        // filteringCddMediaSize asks containsKey on this map, which the override does not touch,
        // so a CDD name left out of these puts is dropped from printer descriptions instead of
        // being treated as A4.
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_INDEX_4X6, MediaSize.Index4x6.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_INDEX_3X5, MediaSize.PhotoL.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_5X7, MediaSize.Photo2L.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_LETTER, MediaSize.Letter.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.ISO_A4, MediaSize.A4.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_LEGAL, MediaSize.Legal.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.ISO_A3, MediaSize.A3.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_LEDGER, MediaSize.Ledger.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.ISO_B4, MediaSize.B4.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.JPN_HAGAKI, MediaSize.Hagaki.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.ISO_B5, MediaSize.B5.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.JIS_B4, MediaSize.JISB4.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.JIS_B5, MediaSize.JISB5.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.ISO_A5, MediaSize.A5.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.ISO_A6, MediaSize.A6.ordinal());
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.NA_5X7, MediaSize.Photo2L.ordinal());
        // CUSTOM maps to CDLabel here. Since MICRONS2MEDIASIZE sends business card, label and
        // jacket micron pairs all to CUSTOM, the print paths (getMediaSizeFromCDDName,
        // setToPrintParameters and the getPaper helpers) turn every one of those pairs into
        // CDLabel, and filteringCddMediaSize keeps a CUSTOM option only when the device lists
        // CDLabel.
        CDD2BR_MEDIASIZE.put(CDD.MediaSize.Name.CUSTOM, MediaSize.CDLabel.ordinal());
    }

    /**
     * Scan-side counterpart of CDD2BR_MEDIASIZE with the same A4 fallback. Here CUSTOM maps to
     * BusinessCard, and ISO_A5 and ISO_A6 have no entry, so a scan lookup of either name returns
     * the A4 ordinal.
     */
    private static final Map<CDD.MediaSize.Name, Integer> CDD2BR_SCANMEDIASIZE = new EnumMap<CDD.MediaSize.Name, Integer>(CDD.MediaSize.Name.class) {
        @Override
        public Integer get(Object key) {
            return containsKey(key) ? super.get(key) : MediaSize.A4.ordinal();
        }
    };

    static {
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.ISO_A3, MediaSize.A3.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.ISO_A4, MediaSize.A4.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.ISO_B4, MediaSize.B4.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.ISO_B5, MediaSize.B5.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.JIS_B4, MediaSize.JISB4.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.JIS_B5, MediaSize.JISB5.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.JPN_HAGAKI, MediaSize.Hagaki.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.CUSTOM, MediaSize.BusinessCard.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.NA_INDEX_4X6, MediaSize.Index4x6.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.NA_INDEX_3X5, MediaSize.PhotoL.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.NA_LEDGER, MediaSize.Ledger.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.NA_LEGAL, MediaSize.Legal.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.NA_LETTER, MediaSize.Letter.ordinal());
        CDD2BR_SCANMEDIASIZE.put(CDD.MediaSize.Name.NA_5X7, MediaSize.Photo2L.ordinal());
    }

    /**
     * Reverse of CDD2BR_SCANMEDIASIZE, keyed by MediaSize ordinal; the annotation silences the
     * lint advice to use SparseArray for Integer keys. Ordinals with no entry, for example those
     * of CDLabel, CDJacket or BusinessCardLandscape, come back as ISO_A4, which is what
     * getScanMediaSize then returns.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, CDD.MediaSize.Name> BR_SCANMEDIASIZE2CDDSIZE = new HashMap<Integer, CDD.MediaSize.Name>() {
        @Override
        public CDD.MediaSize.Name get(Object key) {
            return containsKey(key) ? super.get(key) : CDD.MediaSize.Name.ISO_A4;
        }
    };

    static {
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.A3.ordinal(), CDD.MediaSize.Name.ISO_A3);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.A4.ordinal(), CDD.MediaSize.Name.ISO_A4);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.B4.ordinal(), CDD.MediaSize.Name.ISO_B4);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.B5.ordinal(), CDD.MediaSize.Name.ISO_B5);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.JISB4.ordinal(), CDD.MediaSize.Name.JIS_B4);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.JISB5.ordinal(), CDD.MediaSize.Name.JIS_B5);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.Hagaki.ordinal(), CDD.MediaSize.Name.JPN_HAGAKI);
        // BusinessCard maps to CUSTOM, the reverse of the CDD2BR_SCANMEDIASIZE row, so this pair
        // round-trips: CUSTOM gives the BusinessCard ordinal, which gives CUSTOM again.
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.BusinessCard.ordinal(), CDD.MediaSize.Name.CUSTOM);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.Index4x6.ordinal(), CDD.MediaSize.Name.NA_INDEX_4X6);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.PhotoL.ordinal(), CDD.MediaSize.Name.NA_INDEX_3X5);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.Ledger.ordinal(), CDD.MediaSize.Name.NA_LEDGER);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.Letter.ordinal(), CDD.MediaSize.Name.NA_LETTER);
        BR_SCANMEDIASIZE2CDDSIZE.put(MediaSize.Photo2L.ordinal(), CDD.MediaSize.Name.NA_5X7);

    }

    /**
     * Holds the same entries as CDD2BR_PRINTDUPLEX, but editing one table does not affect the
     * other. Types without an entry give the Simplex ordinal.
     *
     * Values are positions in Duplex.values(), so they depend on that enum's order in the same
     * way.
     */
    private static final Map<CDD.Duplex.Type, Integer> CDD2BR_SCANDUPLEX = new EnumMap<CDD.Duplex.Type, Integer>(CDD.Duplex.Type.class) {
        @Override
        public Integer get(Object key) {
            return containsKey(key) ? super.get(key) : Duplex.Simplex.ordinal();
        }
    };

    static {
        CDD2BR_SCANDUPLEX.put(CDD.Duplex.Type.NO_DUPLEX, Duplex.Simplex.ordinal());
        CDD2BR_SCANDUPLEX.put(CDD.Duplex.Type.SHORT_EDGE, Duplex.FlipOnShortEdge.ordinal());
        CDD2BR_SCANDUPLEX.put(CDD.Duplex.Type.LONG_EDGE, Duplex.FlipOnLongEdge.ordinal());

    }

    /**
     * CDD duplex type -> Printers duplex mode
     */
    private static final Map<CDD.Duplex.Type, Integer> CDD2BR_PRINTDUPLEX = new EnumMap<CDD.Duplex.Type, Integer>(CDD.Duplex.Type.class) {
        @Override
        public Integer get(Object key) {
            // containsKey on an EnumMap is false for null, so a null duplex type also yields the
            // Simplex ordinal, which setToPrintParameters uses as an index into Duplex.values().
            return containsKey(key) ? super.get(key) : Duplex.Simplex.ordinal();
        }
    };

    static {
        CDD2BR_PRINTDUPLEX.put(CDD.Duplex.Type.NO_DUPLEX, Duplex.Simplex.ordinal());
        CDD2BR_PRINTDUPLEX.put(CDD.Duplex.Type.SHORT_EDGE, Duplex.FlipOnShortEdge.ordinal());
        CDD2BR_PRINTDUPLEX.put(CDD.Duplex.Type.LONG_EDGE, Duplex.FlipOnLongEdge.ordinal());
    }

    /**
     * Width and height in microns for each CDD name, used to fill size options and by getMicrons.
     * A name with no row gets the A4 pair 210000 by 297000 while addSizeOption keeps the name it
     * was given. CUSTOM is stored as 91000 by 55000, wider than tall.
     */
    private static final Map<CDD.MediaSize.Name, Pair<Integer, Integer>> CDDMEDIASIZE2MICRONS = new EnumMap<CDD.MediaSize.Name, Pair<Integer, Integer>>(CDD.MediaSize.Name.class) {
        @Override
        public Pair<Integer, Integer> get(Object key) {
            return containsKey(key) ? super.get(key) : Pair.create(210000, 297000);

        }
    };

    static {
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.ISO_A3, Pair.create(297000, 420000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.ISO_A4, Pair.create(210000, 297000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.ISO_A5, Pair.create(148000, 210000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.ISO_A6, Pair.create(105000, 148000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.ISO_B4, Pair.create(250000, 353000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.ISO_B5, Pair.create(176000, 250000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.JIS_B4, Pair.create(257000, 364000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.JIS_B5, Pair.create(182000, 257000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.JPN_HAGAKI, Pair.create(100000, 148000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.CUSTOM, Pair.create(91000, 55000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.NA_INDEX_4X6, Pair.create(101600, 152400));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.NA_INDEX_3X5, Pair.create(89000, 127000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.NA_LEDGER, Pair.create(279000, 432000));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.NA_LEGAL, Pair.create(215900, 355600));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.NA_LETTER, Pair.create(215900, 279400));
        CDDMEDIASIZE2MICRONS.put(CDD.MediaSize.Name.NA_5X7, Pair.create(127000, 178000));
    }

    /**
     * Micron sizes for the string keys that addCustomSizeOption receives. All of them are emitted
     * under the CUSTOM name, so only these dimensions tell them apart. "Auto" is 0 by 0, the pair
     * setToScanParameters reads back as automatic document size, and any other string gets the A4
     * pair.
     */
    private static final Map<String, Pair<Integer, Integer>> CDDCUSTOMSIZE2MICRONS = new HashMap<String, Pair<Integer, Integer>>() {
        @Override
        public Pair<Integer, Integer> get(Object key) {
            return containsKey(key) ?super.get(key) : Pair.create(210000, 297000);
        }
    };

    static {
        CDDCUSTOMSIZE2MICRONS.put("BusinessCard", Pair.create(91000, 55000));
        CDDCUSTOMSIZE2MICRONS.put("Auto", Pair.create(0,0));
        CDDCUSTOMSIZE2MICRONS.put("CDLabel", Pair.create(120000, 120000));
        CDDCUSTOMSIZE2MICRONS.put("CDJacket", Pair.create(240000, 120000));
    }

    /**
     * Pair keys compare both elements by equality, so a lookup finds an entry only when both
     * micron values match exactly.
     *
     * Pair compares first and second with equals, so a freshly built Pair finds an entry that was
     * stored under an equal pair.
     *
     * (width, height) in microns -> CDD paper size
     *
     * Keyed by (width, height) in microns in that order, so a swapped pair for the same sheet is a
     * different key and finds nothing.
     */
    private static final Map<Pair<Integer, Integer>, CDD.MediaSize.Name> MICRONS2MEDIASIZE = new HashMap<Pair<Integer, Integer>, CDD.MediaSize.Name>() {
        // Looks the pair up by scanning every key with intValue comparisons rather than by
        // hashing, so the cost grows with the table size. A non-Pair argument, or a Pair whose
        // elements are not Integer, ends in the ClassCastException catch; that case, null and any
        // unmatched pair all return ISO_A4.
        @Override
        public CDD.MediaSize.Name get(Object point) {
            if (point != null) {
                try {
                    Pair<Integer, Integer> key = (Pair<Integer, Integer>) Preconditions.checkNotNull(point);
                    for (Pair<Integer, Integer> entry: keySet()) {
                        if (entry.first.intValue() == key.first.intValue() && entry.second.intValue() == key.second.intValue()) {
                            CDD.MediaSize.Name result = super.get(entry);
                            // A matching key whose value were null would break out of the loop and
                            // fall through to ISO_A4; every value put below is non-null, so a
                            // match always returns its name.
                            if (result != null) {
                                return result;
                            }
                            break;
                        }
                    }
                } catch (ClassCastException e) {
                    // nothing to do.
                }
            }
            return CDD.MediaSize.Name.ISO_A4;
        }
    };

    static {
        // Keys are ordered (width, height): a ticket giving 297000 by 420000 finds ISO_A3, while
        // the same sheet given as 420000 by 297000 matches no row and returns ISO_A4.
        MICRONS2MEDIASIZE.put(Pair.create(297000, 420000), CDD.MediaSize.Name.ISO_A3);
        MICRONS2MEDIASIZE.put(Pair.create(210000, 297000), CDD.MediaSize.Name.ISO_A4);
        MICRONS2MEDIASIZE.put(Pair.create(148000, 210000), CDD.MediaSize.Name.ISO_A5);
        MICRONS2MEDIASIZE.put(Pair.create(105000, 148000), CDD.MediaSize.Name.ISO_A6);
        MICRONS2MEDIASIZE.put(Pair.create(250000, 353000), CDD.MediaSize.Name.ISO_B4);
        MICRONS2MEDIASIZE.put(Pair.create(176000, 250000), CDD.MediaSize.Name.ISO_B5);
        MICRONS2MEDIASIZE.put(Pair.create(182000, 257000), CDD.MediaSize.Name.JIS_B5);
        MICRONS2MEDIASIZE.put(Pair.create(257000, 364000), CDD.MediaSize.Name.JIS_B4);
        MICRONS2MEDIASIZE.put(Pair.create(100000, 148000), CDD.MediaSize.Name.JPN_HAGAKI);
        // Three rows map to CUSTOM (91000 by 55000 and the two 120000-high entries), so the CDD
        // name alone cannot tell them apart; the scan path uses CDDMICRONS2BR_SCANMEDIASIZE, which
        // keeps them as distinct SDK sizes.
        MICRONS2MEDIASIZE.put(Pair.create(91000, 55000), CDD.MediaSize.Name.CUSTOM);
        MICRONS2MEDIASIZE.put(Pair.create(120000, 120000), CDD.MediaSize.Name.CUSTOM); // Label
        MICRONS2MEDIASIZE.put(Pair.create(240000, 120000), CDD.MediaSize.Name.CUSTOM); // Jacket
        MICRONS2MEDIASIZE.put(Pair.create(101600, 152400), CDD.MediaSize.Name.NA_INDEX_4X6);
        MICRONS2MEDIASIZE.put(Pair.create(89000, 127000),  CDD.MediaSize.Name.NA_INDEX_3X5);
        MICRONS2MEDIASIZE.put(Pair.create(279000, 432000), CDD.MediaSize.Name.NA_LEDGER);
        MICRONS2MEDIASIZE.put(Pair.create(215900, 355600), CDD.MediaSize.Name.NA_LEGAL);
        MICRONS2MEDIASIZE.put(Pair.create(215900, 279400), CDD.MediaSize.Name.NA_LETTER);
        MICRONS2MEDIASIZE.put(Pair.create(127000, 178000), CDD.MediaSize.Name.NA_5X7);
    }

    /**
     * Maps a micron pair straight to a MediaSize ordinal for scanning, skipping the CDD name step,
     * which keeps the label, jacket and business-card sizes apart. It uses the same linear
     * intValue scan and ClassCastException fallback as MICRONS2MEDIASIZE, and returns the A4
     * ordinal when nothing matches. Example: (0, 0), the "Auto" custom size, matches no row and
     * yields A4.
     */
    private static final Map<Pair<Integer, Integer>, Integer> CDDMICRONS2BR_SCANMEDIASIZE = new HashMap<Pair<Integer, Integer>, Integer>() {
        @Override
        public Integer get(Object point) {
            if (point != null) {
                try {
                    Pair<Integer, Integer> key = (Pair<Integer, Integer>)point;
                    for (Pair<Integer, Integer> entry: keySet()) {
                        if (entry.first.intValue() == key.first.intValue() && entry.second.intValue() == key.second.intValue()) {
                            return super.get(entry);
                        }
                    }
                } catch (ClassCastException e) {
                    // nothing to do.
                }
            }
            return MediaSize.A4.ordinal();
        }
    };

    static {
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(297000, 420000), MediaSize.A3.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(210000, 297000), MediaSize.A4.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(250000, 353000), MediaSize.B4.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(176000, 250000), MediaSize.B5.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(182000, 257000), MediaSize.JISB5.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(257000, 364000), MediaSize.JISB4.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(100000, 148000), MediaSize.Hagaki.ordinal());
        // 91000 by 55000 maps to BusinessCardLandscape here, while CDD2BR_SCANMEDIASIZE maps the
        // CUSTOM name to BusinessCard; setToScanParameters and getMediaSize(int, int) go through
        // this table and so get the landscape value.
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(91000, 55000), MediaSize.BusinessCardLandscape.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(101600, 152400), MediaSize.Index4x6.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(89000, 127000), MediaSize.PhotoL.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(279000, 432000), MediaSize.Ledger.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(215900, 355600), MediaSize.Legal.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(215900, 279400), MediaSize.Letter.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(127000, 178000), MediaSize.Photo2L.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(120000, 120000), MediaSize.CDLabel.ordinal());
        CDDMICRONS2BR_SCANMEDIASIZE.put(Pair.create(240000, 120000), MediaSize.CDJacket.ordinal());
    }

    /**
     * Micron pairs for the ExcelPrintSettingPageSize values read by getMicrons. xlPaperTabloid
     * shares the pair stored for NA_LEDGER, and a value with no row, or null, gets the A4 pair.
     */
    private static final Map<ExcelPrintSettingPageSize, Pair<Integer, Integer>> EXCELMEDIASIZE2MICRONS = new EnumMap<ExcelPrintSettingPageSize, Pair<Integer, Integer>>(ExcelPrintSettingPageSize.class) {
        @Override
        public Pair<Integer, Integer> get(Object key) {
            return containsKey(key) ? super.get(key) : Pair.create(210000, 297000);
        }
    };

    static {
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperA3, Pair.create(297000, 420000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperA4, Pair.create(210000, 297000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperA5, Pair.create(148000, 210000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperA6, Pair.create(105000, 148000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperB4, Pair.create(250000, 353000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperB5, Pair.create(176000, 250000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperTabloid, Pair.create(279000, 432000));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperLegal, Pair.create(215900, 355600));
        EXCELMEDIASIZE2MICRONS.put(ExcelPrintSettingPageSize.xlPaperLetter, Pair.create(215900, 279400));
    }

    /**
     * Every printer-section builder goes through this getter, so init must already have run in the
     * process; the checkNotNull message names init for the case where the field is still unset.
     */
    private static CDD.CloudDeviceDescription getCDD_FULLSPEC() {
        return Preconditions.checkNotNull(
                cddFullSpec,
                "please call #init() on TheApp"
        );
    }

    /**
     * Reads the full-spec description from the app assets and stores it in cddFullSpec.
     * ProtoTypeAdapter is registered for the whole GeneratedMessage hierarchy so that Gson can
     * fill the protobuf CDD classes from JSON. A missing asset makes open throw IOException, which
     * propagates before the field is touched.
     */
    public static void init(final Context context) throws IOException {
        final Gson gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(GeneratedMessage.class, new ProtoTypeAdapter())
                .create();

        final AssetManager assets = context.getResources().getAssets();
        final InputStream is = assets.open("stub/cdd_fullspec.json");
        try {
            // The asset is decoded as UTF-8 rather than the platform charset, so non-ASCII labels
            // in the JSON read the same on every device.
            final BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            // Whatever Gson returns is stored as it is; it meets its null check only later, when
            // getCDD_FULLSPEC reads the field.
            cddFullSpec = gson.fromJson(br, CDD.CloudDeviceDescription.class);
        } finally {
            // Closing the underlying asset stream in finally releases it even when parsing throws;
            // the readers wrapped around it hold no other resource.
            is.close();
        }
    }

    /**
     * Requires capsFormat "cdd"; the literal is the receiver of equals, so a null capsFormat fails
     * the argument check instead of throwing NullPointerException. The capabilities object may
     * already be a parsed description, or JSON text held in a String or a JSONObject, which is
     * parsed again on every call; any other type raises IllegalArgumentException.
     */
    public static CDD.CloudDeviceDescription getCloudDeviceDescription(final Printers printer) {
        Preconditions.checkArgument("cdd".equals(printer.capsFormat), "wrong printers.capsFormat=" + printer.capsFormat);

        Preconditions.checkNotNull(printer.capabilities, "printers.capabilities=null");

        if (printer.capabilities instanceof CDD.CloudDeviceDescription) {
            return Preconditions.checkNotNull((CDD.CloudDeviceDescription) printer.capabilities);
        } else if (printer.capabilities instanceof String) {
            return getCloudDeviceDescription(new StringReader((String) printer.capabilities));
        } else if (printer.capabilities instanceof JSONObject) {
            // The JSONObject is turned back into text so the same Gson path parses it; nothing is
            // cached, so a caller that needs the description repeatedly can keep the returned
            // object.
            return getCloudDeviceDescription(new StringReader(printer.capabilities.toString()));
        } else {
            throw new IllegalArgumentException("not support type printers.capabilities=" + printer.capabilities.getClass());
        }
    }

    /**
     * Builds a fresh Gson with the protobuf adapter on every call and parses the whole reader. The
     * reader is not closed here, so the caller keeps ownership of it.
     */
    public static CDD.CloudDeviceDescription getCloudDeviceDescription(final Reader reader) {
        final Gson gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(GeneratedMessage.class, new ProtoTypeAdapter())
                .create();

        return Preconditions.checkNotNull(
                gson.fromJson(reader, CDD.CloudDeviceDescription.class),
                "cdd not created"
        );
    }

    /**
     * Appends one named size to the scanner section with dimensions from CDDMEDIASIZE2MICRONS.
     * Example: ISO_B5 adds 176000 by 250000. Options are appended, so calling it twice for one
     * name lists the size twice; getScannerDescriptionSection calls it at most once per name.
     */
    static void addSizeOption(CDD.ScannerDescriptionSection.Builder scanSection,
                              CDD.MediaSize.Name sizeName) {

        final Pair<Integer, Integer> microns = CDDMEDIASIZE2MICRONS.get(sizeName);
        final CDD.MediaSize.Option opt =
                CDD.MediaSize.Option.newBuilder()
                        .setName(sizeName)
                        .setWidthMicrons(microns.first)
                        .setHeightMicrons(microns.second)
                        .build();
        Preconditions.checkNotNull(scanSection).getSizeBuilder().addOption(opt);
    }

    /**
     * Custom sizes all carry the CUSTOM name and differ only in dimensions: "BusinessCard" gives
     * 91000 by 55000, "Auto" gives 0 by 0, "CDLabel" gives 120000 by 120000, and an unknown string
     * gives the A4 pair.
     */
    static void addCustomSizeOption(CDD.ScannerDescriptionSection.Builder scanSection, String customSizeName) {

        final Pair<Integer, Integer> microns = CDDCUSTOMSIZE2MICRONS.get(customSizeName);
        final CDD.MediaSize.Option opt =
                CDD.MediaSize.Option.newBuilder()
                        .setName(CDD.MediaSize.Name.CUSTOM)
                        .setWidthMicrons(microns.first)
                        .setHeightMicrons(microns.second)
                        .build();
        Preconditions.checkNotNull(scanSection).getSizeBuilder().addOption(opt);
    }

    /**
     * Print-section twin of the scanner overload; getFaxPrinterDescriptionSection uses it for its
     * fixed A4 and Letter options.
     */
    static void addSizeOption(
            CDD.PrinterDescriptionSection.Builder printSection,
            CDD.MediaSize.Name sizeName) {

        final Pair<Integer, Integer> microns = CDDMEDIASIZE2MICRONS.get(sizeName);
        final CDD.MediaSize.Option opt =
                CDD.MediaSize.Option.newBuilder()
                        .setName(sizeName)
                        .setWidthMicrons(microns.first)
                        .setHeightMicrons(microns.second)
                        .build();
        Preconditions.checkNotNull(printSection).getMediaSizeBuilder().addOption(opt);
    }

    /**
     * True only for the inkjet model type. A missing connector, device or printer reads as false
     * rather than failing, so a caller cannot tell an absent printer from a non-inkjet one.
     */
    public static boolean isInk(IConnector connector) {
        boolean isInk = false;
        if (connector == null || connector.getDevice() == null || connector.getDevice().printer == null) {
            return false;
        }
        PrinterModelType printModelType = connector.getDevice().printer.modelType;

        if (printModelType == PrinterModelType.PRINT_INKJET) {
            isInk = true;
        }
        return isInk;
    }

    /**
     * PRINT_LED counts as laser here as well as PRINT_LASER. Missing links in the connector chain
     * give false, so a device can be neither ink nor laser by these two helpers.
     */
    public static boolean isLaser(IConnector connector) {
        boolean isLaser = false;
        if (connector == null || connector.getDevice() == null || connector.getDevice().printer == null) {
            return false;
        }
        PrinterModelType printModelType = connector.getDevice().printer.modelType;

        if (printModelType == PrinterModelType.PRINT_LASER || printModelType == PrinterModelType.PRINT_LED) {
            isLaser = true;
        }
        return isLaser;
    }

    /**
     * Builds the scanner section for one scan type from the device's reported sizes, duplex modes,
     * colour modes and resolutions, gating some sizes by the default locale and by model. It
     * returns null when the device lists no sizes for scanType, so callers must handle a missing
     * section. Options appear in the fixed order of the checks below, not in the device's list
     * order.
     */
    public static CDD.ScannerDescriptionSection getScannerDescriptionSection(
            final IConnector connector, final ScanType scanType) {

        final Locale locale = Locale.getDefault();
        // connector is dereferenced straight after the check; getDevice().scanner and its
        // capabilities are expected to be present, as are the duplices, colorTypes and resolutions
        // lists read further down.
        final Scanner scannerInfo = Preconditions.checkNotNull(connector).getDevice().scanner;
        final ScanCapabilities cap = Preconditions.checkNotNull(connector).getDevice().scanner.capabilities;
        final CDD.ScannerDescriptionSection.Builder builder =
                CDD.ScannerDescriptionSection.newBuilder();

        List<MediaSize> locSizes = null;
        HashMap<ScanType, List<MediaSize>> tmpScanSizes = cap.documentSizes;
        if (tmpScanSizes != null) {
            locSizes = tmpScanSizes.get(scanType);
        }
        if (locSizes == null) {
            return null;
        }

        // For flatbed the ADF simplex sizes are merged in, so a size only the feeder supports
        // still appears as an option; setPaperSource later picks flatbed or ADF for the size a
        // ticket chooses. Example: flatbed [A4, Letter] with ADF [Letter, Legal] gives [A4,
        // Letter, Legal].
        if (scanType == ScanType.FlatbedScan) {
            List<MediaSize> tmpFlatbedSizes = tmpScanSizes.get(ScanType.ADFSimplexScan);
            if (tmpFlatbedSizes != null) {
                locSizes = GcpDescHelper.mergeScanSize(locSizes, tmpFlatbedSizes);
            }
        }
        // Adds the 0 by 0 "Auto" size when the device can detect document size or supports corner
        // scanning, except for the four scanner families that ModelUtility checks;
        // setToScanParameters turns a 0 by 0 ticket size into autoDocumentSizeScan.
        if ((scannerInfo.autoDocumentSizeScanSupport || scannerInfo.capabilities.specialScanModes.contains(ScanSpecialMode.CORNER_SCAN))
                && (!ModelUtility.isADS2Scanner(connector) && !ModelUtility.isADS3Scanner(connector)
                && !ModelUtility.isCDS2Scanner(connector) && !ModelUtility.isMDS3Scanner(connector))) {
            addCustomSizeOption(builder, "Auto");
        }
        // A4 and Letter are offered wherever the device lists them; the regional checks below
        // apply only to the B sizes and Hagaki.
        if (locSizes.contains(MediaSize.A4)) {
            addSizeOption(builder, CDD.MediaSize.Name.ISO_A4);
        }
        // B5 and JIS B5 use isChineseLocale, which on API 24 and later also accepts script-tagged
        // Chinese locales, while B4 and JIS B4 below compare with Locale.TAIWAN and Locale.CHINA
        // exactly. Example: zh_CN_#Hans passes this check but not the B4 ones.
        if (locSizes.contains(MediaSize.B5) && (locale.equals(java.util.Locale.JAPAN) || locale.equals(java.util.Locale.KOREA) || isChineseLocale(locale))) {
            addSizeOption(builder, CDD.MediaSize.Name.ISO_B5);
        }
        if (locSizes.contains(MediaSize.JISB5) && (locale.equals(java.util.Locale.JAPAN) || locale.equals(java.util.Locale.KOREA) || isChineseLocale(locale))) {
            addSizeOption(builder, CDD.MediaSize.Name.JIS_B5);
        }
        if (locSizes.contains(MediaSize.Letter)) {
            addSizeOption(builder, CDD.MediaSize.Name.NA_LETTER);
        }
        if (locSizes.contains(MediaSize.Index4x6)) {
            addSizeOption(builder, CDD.MediaSize.Name.NA_INDEX_4X6);
        }
        if (locSizes.contains(MediaSize.PhotoL)) {
            addSizeOption(builder, CDD.MediaSize.Name.NA_INDEX_3X5);
        }
        if (locSizes.contains(MediaSize.Photo2L)) {
            addSizeOption(builder, CDD.MediaSize.Name.NA_5X7);
        }
        // Either orientation of business card in the device list yields a single CUSTOM option of
        // 91000 by 55000.
        if (locSizes.contains(MediaSize.BusinessCard) || locSizes.contains(MediaSize.BusinessCardLandscape)) {
            addCustomSizeOption(builder, "BusinessCard");
        }
        // Hagaki needs the locale to equal Locale.JAPAN exactly, so a Japanese language tag with
        // another country, or with no country, leaves it out.
        if (locSizes.contains(MediaSize.Hagaki) && locale.equals(java.util.Locale.JAPAN)) {
            addSizeOption(builder, CDD.MediaSize.Name.JPN_HAGAKI);
        }
        if (locSizes.contains(MediaSize.Legal)) {
            addSizeOption(builder, CDD.MediaSize.Name.NA_LEGAL);
        }
        // The large sizes must also pass checkMediaSizeAvailable, which can refuse them for scan
        // types other than ADF simplex and flatbed on some printer models.
        if (locSizes.contains(MediaSize.A3) && checkMediaSizeAvailable(connector, scanType, MediaSize.A3)) {
            addSizeOption(builder, CDD.MediaSize.Name.ISO_A3);
        }
        if (locSizes.contains(MediaSize.B4) && checkMediaSizeAvailable(connector, scanType, MediaSize.B4) && (locale.equals(java.util.Locale.JAPAN) || locale.equals(java.util.Locale.KOREA) ||
                locale.equals(java.util.Locale.TAIWAN) || locale.equals(java.util.Locale.CHINA))) {
            addSizeOption(builder, CDD.MediaSize.Name.ISO_B4);
        }
        if (locSizes.contains(MediaSize.JISB4) && checkMediaSizeAvailable(connector, scanType, MediaSize.JISB4) && (locale.equals(java.util.Locale.JAPAN) || locale.equals(java.util.Locale.KOREA) ||
                locale.equals(java.util.Locale.TAIWAN) || locale.equals(java.util.Locale.CHINA))) {
            addSizeOption(builder, CDD.MediaSize.Name.JIS_B4);
        }
        if (locSizes.contains(MediaSize.Ledger) && checkMediaSizeAvailable(connector, scanType, MediaSize.Ledger)) {
            addSizeOption(builder, CDD.MediaSize.Name.NA_LEDGER);
        }
        // CD label and jacket come from the custom-size table as 120000 by 120000 and 240000 by
        // 120000 under the CUSTOM name; setToScanParameters maps those microns back to CDLabel and
        // CDJacket.
        if (locSizes.contains(MediaSize.CDLabel)) {
            addCustomSizeOption(builder, "CDLabel");
        }
        if (locSizes.contains(MediaSize.CDJacket)) {
            addCustomSizeOption(builder, "CDJacket");
        }
        // Each reported duplex mode maps to one CDD type; the order here is no duplex, long edge,
        // short edge, whatever order the device list has.
        final List<Duplex> duplices = cap.duplices;
        if (duplices.contains(Duplex.Simplex)) {
            final CDD.Duplex.Option opt =
                    CDD.Duplex.Option.newBuilder()
                            .setType(CDD.Duplex.Type.NO_DUPLEX)
                            .build();
            Preconditions.checkNotNull(builder).getDuplexBuilder().addOption(opt);
        }
        if (duplices.contains(Duplex.FlipOnLongEdge)) {
            final CDD.Duplex.Option opt =
                    CDD.Duplex.Option.newBuilder()
                            .setType(CDD.Duplex.Type.LONG_EDGE)
                            .build();
            Preconditions.checkNotNull(builder).getDuplexBuilder().addOption(opt);
        }
        if (duplices.contains(Duplex.FlipOnShortEdge)) {
            final CDD.Duplex.Option opt =
                    CDD.Duplex.Option.newBuilder()
                            .setType(CDD.Duplex.Type.SHORT_EDGE)
                            .build();
            Preconditions.checkNotNull(builder).getDuplexBuilder().addOption(opt);
        }
        final List<ColorProcessing> colorTypes = cap.colorTypes;
        // Full colour yields two options: STANDARD_COLOR with vendor id "Color" and CUSTOM_COLOR
        // with "FastColor". setScanType reads the vendor id back, giving DPI_300x300 or
        // DPI_200x200 for "Color" and DPI_100x100 for "FastColor", so these ids must stay in step
        // with it.
        if (colorTypes.contains(ColorProcessing.FullColor)) {
            final CDD.Color.Option opt =
                    CDD.Color.Option.newBuilder()
                            .setType(CDD.Color.Type.STANDARD_COLOR)
                            .setVendorId("Color")
                            .build();
            Preconditions.checkNotNull(builder).getColorBuilder().addOption(opt);

            final CDD.Color.Option fastopt =
                    CDD.Color.Option.newBuilder()
                            .setType(CDD.Color.Type.CUSTOM_COLOR)
                            .setVendorId("FastColor")
                            .build();
            Preconditions.checkNotNull(builder).getColorBuilder().addOption(fastopt);
        }
        // Monochrome carries vendor id "Monochrome"; setScanType maps any id other than the two
        // colour ids to black and white at DPI_200x200.
        if (colorTypes.contains(ColorProcessing.BlackAndWhite)) {
            final CDD.Color.Option opt =
                    CDD.Color.Option.newBuilder()
                            .setType(CDD.Color.Type.STANDARD_MONOCHROME)
                            .setVendorId("Monochrome")
                            .build();
            Preconditions.checkNotNull(builder).getColorBuilder().addOption(opt);
        }
        // Only the five square resolutions below are offered, and any other resolution the device
        // reports is left out. Matching relies on Resolution equality with the ScanResolution
        // constants.
        final List<Resolution> resolutions = cap.resolutions;
        if (resolutions.contains(ScanResolution.DPI_100x100.getResolution())) {
            final CDD.Dpi.Option opt =
                    CDD.Dpi.Option.newBuilder()
                            .setVerticalDpi(100)
                            .setHorizontalDpi(100)
                            .build();
            Preconditions.checkNotNull(builder).getDpiBuilder().addOption(opt);
        }
        if (resolutions.contains(ScanResolution.DPI_150x150.getResolution())) {
            final CDD.Dpi.Option opt =
                    CDD.Dpi.Option.newBuilder()
                            .setVerticalDpi(150)
                            .setHorizontalDpi(150)
                            .build();
            Preconditions.checkNotNull(builder).getDpiBuilder().addOption(opt);
        }
        if (resolutions.contains(ScanResolution.DPI_200x200.getResolution())) {
            final CDD.Dpi.Option opt =
                    CDD.Dpi.Option.newBuilder()
                            .setVerticalDpi(200)
                            .setHorizontalDpi(200)
                            .build();
            Preconditions.checkNotNull(builder).getDpiBuilder().addOption(opt);
        }
        if (resolutions.contains(ScanResolution.DPI_300x300.getResolution())) {
            final CDD.Dpi.Option opt =
                    CDD.Dpi.Option.newBuilder()
                            .setVerticalDpi(300)
                            .setHorizontalDpi(300)
                            .build();
            Preconditions.checkNotNull(builder).getDpiBuilder().addOption(opt);
        }
        if (resolutions.contains(ScanResolution.DPI_600x600.getResolution())) {
            final CDD.Dpi.Option opt =
                    CDD.Dpi.Option.newBuilder()
                            .setVerticalDpi(600)
                            .setHorizontalDpi(600)
                            .build();
            Preconditions.checkNotNull(builder).getDpiBuilder().addOption(opt);
        }
        return Preconditions.checkNotNull(
                builder.build()
        );
    }

    /**
     * Before API 24 only locales equal to TAIWAN or CHINA count. From API 24 the lower-cased
     * toString is searched for zh_cn or zh_tw, so script or extension suffixes still match; for
     * example zh_TW_#Hant lower-cases to zh_tw_#hant and passes.
     */
    private static boolean isChineseLocale(Locale locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return (locale.toString().toLowerCase().contains("zh_cn") || locale.toString().toLowerCase().contains("zh_tw"));
        } else {
            return (locale.equals(java.util.Locale.TAIWAN) || locale.equals(java.util.Locale.CHINA));
        }
    }

    /**
     * Decides whether a large scan size may be offered. No connector gives false, and a device
     * without a printer part gives true when it has a scanner. With a printer part, ADF simplex
     * and flatbed always pass; for other scan types Ledger, A3, B4 and JIS B4 are refused on the
     * four listed model types and every other size passes. getDevice() itself is expected to be
     * non-null.
     */
    private static boolean checkMediaSizeAvailable(IConnector connector, ScanType scanType, MediaSize mdeiaSize) {
        if (connector == null) {
            return false;
        } else if (connector.getDevice().printer == null) {
            return (connector.getDevice().scanner != null);
        } else {
            // Example: ADFDuplexScan with A3 on a BHM11 model returns false, while FlatbedScan
            // with A3 on the same model returns true here.
            if (scanType == ScanType.ADFSimplexScan || scanType == ScanType.FlatbedScan) {
                return true;
            }
            if (mdeiaSize.equals(MediaSize.Ledger) || mdeiaSize.equals(MediaSize.A3) || mdeiaSize.equals(MediaSize.B4) || mdeiaSize.equals(MediaSize.JISB4)) {
                DeviceModelType modelType = connector.getDevice().printer.deviceModel;
                if (DeviceModelType.BHM11.equals(modelType) || DeviceModelType.BHL11.equals(modelType)
                        || DeviceModelType.BHM9.equals(modelType) || DeviceModelType.BHL9.equals(modelType)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns a new list holding every entry of dds in order, then each entry of cds not already
     * present. Neither input is modified, and duplicates already inside dds stay. Example: [A4,
     * Letter] and [Letter, A3] give [A4, Letter, A3].
     */
    public static List<MediaSize> mergeScanSize(List<MediaSize> dds, List<MediaSize> cds) {
        List<MediaSize> nds = new ArrayList<MediaSize>();
        nds.addAll(dds);
        for (MediaSize mediaSize : cds) {
            if (!nds.contains(mediaSize)) {
                nds.add(mediaSize);
            }
        }
        return nds;
    }

    /**
     * Builds a fixed fax description whatever the device reports: A4 and Letter, two DPI options,
     * three orientations, two fit modes and a pdf_convert_mode select capability.
     */
    public static CDD.PrinterDescriptionSection getFaxPrinterDescriptionSection(final IConnector connector) {
        final CDD.PrinterDescriptionSection.Builder builder =
                CDD.PrinterDescriptionSection.newBuilder();

        addSizeOption(builder, CDD.MediaSize.Name.ISO_A4);
        addSizeOption(builder, CDD.MediaSize.Name.NA_LETTER);

        // FINE is 200 by 200 and STD is 200 horizontal by 100 vertical;
        // getFilteredFaxPrinterDescriptionSection later matches DPI options by these vendor ids,
        // not by their numbers.
        final CDD.Dpi.Option fine = CDD.Dpi.Option.newBuilder().
                setHorizontalDpi(200).setVerticalDpi(200).setVendorId("FINE").build();
        Preconditions.checkNotNull(builder).getDpiBuilder().addOption(fine);

        final CDD.Dpi.Option basic = CDD.Dpi.Option.newBuilder().
                setHorizontalDpi(200).setVerticalDpi(100).setVendorId("STD").build();
        Preconditions.checkNotNull(builder).getDpiBuilder().addOption(basic);

        final CDD.PageOrientation.Option portrait =
                CDD.PageOrientation.Option.newBuilder()
                        .setType(CDD.PageOrientation.Type.PORTRAIT)
                        .build();
        Preconditions.checkNotNull(builder).getPageOrientationBuilder().addOption(portrait);

        final CDD.PageOrientation.Option landscape =
                CDD.PageOrientation.Option.newBuilder()
                        .setType(CDD.PageOrientation.Type.LANDSCAPE)
                        .build();
        Preconditions.checkNotNull(builder).getPageOrientationBuilder().addOption(landscape);

        final CDD.PageOrientation.Option auto =
                CDD.PageOrientation.Option.newBuilder()
                        .setType(CDD.PageOrientation.Type.AUTO)
                        .build();
        Preconditions.checkNotNull(builder).getPageOrientationBuilder().addOption(auto);

        final CDD.FitToPage.Option fitToPage =
                CDD.FitToPage.Option.newBuilder()
                        .setType(CDD.FitToPage.Type.FIT_TO_PAGE)
                        .build();
        Preconditions.checkNotNull(builder).getFitToPageBuilder().addOption(fitToPage);

        final CDD.FitToPage.Option fillPage =
                CDD.FitToPage.Option.newBuilder()
                        .setType(CDD.FitToPage.Type.FILL_PAGE)
                        .build();
        Preconditions.checkNotNull(builder).getFitToPageBuilder().addOption(fillPage);

        // The option values "Cloud" and "Local" are the ones getPdfConvertModeItemFromTicket maps
        // to 0 and 1.
        final CDD.VendorCapability.Builder pdfConvertMode =
                CDD.VendorCapability.newBuilder()
                        .setId("pdf_convert_mode")
                        .setType(CDD.VendorCapability.Type.SELECT);

        final CDD.SelectCapability.Builder selectCapBuilder =
                CDD.SelectCapability.newBuilder();
        selectCapBuilder.addOptionBuilder().setValue("Cloud");
        selectCapBuilder.addOptionBuilder().setValue("Local");

        final CDD.VendorCapability vc =
                pdfConvertMode.setSelectCap(selectCapBuilder).build();

        Preconditions.checkNotNull(builder).addVendorCapability(vc);

        return Preconditions.checkNotNull(builder.build());
    }

    /**
     * Micron pair to SDK size through the scan table, so the label, jacket and business-card sizes
     * stay distinct. Example: 240000 by 120000 gives CDJacket; 0 by 0 or any unlisted pair gives
     * A4.
     */
    public static MediaSize getMediaSize(int widthMicrons, int heightMicrons) {
        Pair<Integer, Integer> microns = new Pair<>(widthMicrons, heightMicrons);
        return MediaSize.values()[CDDMICRONS2BR_SCANMEDIASIZE.get(microns)];
    }

    /**
     * Goes through the print table, so CUSTOM gives CDLabel, and a name with no row, or null,
     * gives A4.
     */
    public static MediaSize getMediaSizeFromCDDName(CDD.MediaSize.Name name) {
        return MediaSize.values()[CDD2BR_MEDIASIZE.get(name)];
    }

    /**
     * A null item becomes the pair (0, 0), which matches no row and returns ISO_A4; so does any
     * size that is not listed in MICRONS2MEDIASIZE.
     */
    public static CDD.MediaSize.Name getMediaSize(final CJT.MediaSizeTicketItem item) {
        final Pair<Integer, Integer> microns = new Pair<>(
                item != null ? item.getWidthMicrons() : 0,
                item != null ? item.getHeightMicrons() : 0
        );
        return MICRONS2MEDIASIZE.get(microns);
    }

    /**
     * Returns the stored pair for a listed value and a new A4 pair otherwise; Pair fields are
     * final, so sharing the stored pairs with callers cannot change the table.
     */
    public static Pair<Integer, Integer> getMicrons(final ExcelPrintSettingPageSize settingPageSize) {
        return EXCELMEDIASIZE2MICRONS.get(settingPageSize);
    }

    /**
     * Stub-device variant: starts from the full-spec printer section and narrows only the media
     * sizes, to those the stub device's printer capabilities list, so colour, margins, duplex and
     * vendor capabilities stay as in the full spec. The builder is returned unbuilt so callers can
     * still change it.
     */
    public static CDD.PrinterDescriptionSection.Builder createPrinterDescriptionSection(final StubConnector stubConnector) {
        final CDD.PrinterDescriptionSection.Builder printerDescSectionBuilder =
                CDD.PrinterDescriptionSection.newBuilder(GcpDescHelper.getCDD_FULLSPEC().getPrinter());


        final CDD.MediaSize mediaSizeBuilder =
                Preconditions.checkNotNull(printerDescSectionBuilder.getMediaSize(), "mediasize not found");
        // If the stub's capabilities are null, filteringCddMediaSize skips the device check and
        // keeps every size with a CDD2BR_MEDIASIZE row, apart from Hagaki outside Locale.JAPAN.
        final CDD.MediaSize.Builder filteringMediaSizeBuilder =
                GcpDescHelper.filteringCddMediaSize(stubConnector.getDevice().printer.capabilities, mediaSizeBuilder);
        printerDescSectionBuilder.setMediaSize(filteringMediaSizeBuilder);


        return printerDescSectionBuilder;
    }

    /**
     * CDDのPrinterDescriptionSectionを生成して返す.
     * IConnector#Device#printer#capabilitiesと合成する.
     *
     * @return CDDから取り出したPrinterDescriptionSection
     */
    public static CDD.PrinterDescriptionSection.Builder createPrinterDescriptionSection(final IConnector connector) {
        // The builder starts as a copy of the full-spec printer section. Every later step removes
        // or replaces options, apart from Copies, which is set from the device's maximum, and the
        // PageMediaType capability, which is rebuilt from the device's media types.
        CDD.PrinterDescriptionSection.Builder builder = CDD.PrinterDescriptionSection.newBuilder(getCDD_FULLSPEC().getPrinter());
        PrintCapabilities copyCapabilities;
        // PJ connectors and the cloud connector keep their capabilities on a device subclass, so
        // the device is cast rather than read through device.printer; these connectors skip the
        // regional size rules below.
        if (connector instanceof PJSeriesConnector) { // P Series printer for usb
            copyCapabilities = ((PJPrinter) connector.getDevice()).capabilities;
        } else if (connector instanceof PJSeriesNetConnector) { // P series printer for esprint network
            copyCapabilities = ((PJPrinter) connector.getDevice()).capabilities;
        } else if (connector instanceof GcpPrintConnector) {
            copyCapabilities = ((GcpPrinter) connector.getDevice()).capabilities;
        } else {
            // This is the capabilities object held by the device's printer field, not a copy of
            // it, so the field assignments below change that object and are seen by anything else
            // that reads it.
            copyCapabilities = connector.getDevice().printer.capabilities;
            if (connector instanceof NetworkConnector ||
                    connector instanceof NetworkDelayConnector ||
                    connector instanceof UsbConnector) {
                // A fresh list is assigned before any add or remove, so the list object the field
                // held before this call is left as it was; the next call starts from whatever list
                // the field holds by then.
                copyCapabilities.paperSizes = new ArrayList<>(copyCapabilities.paperSizes);
                // B4, B5, JIS B4, JIS B5 and Hagaki are always stripped first and then added back
                // only where the region and model rules below allow. Every equal entry is
                // removed, so sizes added by an earlier call do not accumulate.
                removeSize(copyCapabilities, MediaSize.B4);
                removeSize(copyCapabilities, MediaSize.B5);
                removeSize(copyCapabilities, MediaSize.JISB4);
                removeSize(copyCapabilities, MediaSize.JISB5);
                removeSize(copyCapabilities,
                        MediaSize.Hagaki);

                // The region comes from the default locale's country code. Countries other than
                // Japan, China and EastAsia get none of the regional additions below, so after the
                // strip above they end with no B4, B5, JIS B4, JIS B5 or Hagaki.
                CountrySpec countrySpec = CountrySpec.fromISO_3166_1_Alpha2(Locale.getDefault().getCountry());

                BrotherDeviceMasterSpec brotherDeviceMasterSpec = BrotherDeviceMasterSpec.getBrotherDeviceMasterSpec(connector.getDevice().modelName);
                // Models flagged for an extra check choose sizes by print technology: inkjet takes
                // the A4 ink preset lists, and other models take the laser preset list or, over
                // NetworkDelayConnector, an explicit Hagaki and B-size set. China and EastAsia
                // share the same preset list in each case.
                if (brotherDeviceMasterSpec.deviceModelType.mustCheckDevicePrintFunctionAdditionally()) {
                    if (GcpDescHelper.isInk(connector)) {
                        if (countrySpec == CountrySpec.Japan) {
                            copyCapabilities.paperSizes.addAll(BrotherDevicePresets.PrintPaperSizes.EXTRA_JP_A4INK_MODELS);
                        } else if (countrySpec == CountrySpec.China) {
                            copyCapabilities.paperSizes.addAll(BrotherDevicePresets.PrintPaperSizes.EXTRA_ESA_A4INK_MODELS);
                        } else if (countrySpec == CountrySpec.EastAsia) {
                            copyCapabilities.paperSizes.addAll(BrotherDevicePresets.PrintPaperSizes.EXTRA_ESA_A4INK_MODELS);
                        }
                    } else {
                        // Over NetworkDelayConnector the sizes are added one by one; in Japan this
                        // yields Hagaki, B4, JIS B4, B5 and JIS B5, and in China or EastAsia the
                        // four B sizes without Hagaki.
                        if (connector instanceof NetworkDelayConnector) {
                            if (countrySpec == CountrySpec.Japan) {
                                copyCapabilities.paperSizes.add(MediaSize.Hagaki);
                            }
                            if (countrySpec == CountrySpec.Japan ||
                                    countrySpec == CountrySpec.China ||
                                    countrySpec == CountrySpec.EastAsia) {
                                copyCapabilities.paperSizes.add(MediaSize.B4);
                                copyCapabilities.paperSizes.add(MediaSize.JISB4);
                                copyCapabilities.paperSizes.add(MediaSize.B5);
                                copyCapabilities.paperSizes.add(MediaSize.JISB5);
                            }
                        } else {
                            if (countrySpec == CountrySpec.Japan ||
                                    countrySpec == CountrySpec.China ||
                                    countrySpec == CountrySpec.EastAsia) {
                                copyCapabilities.paperSizes.addAll(BrotherDevicePresets.PrintPaperSizes.EXTRA_ESA_LASER_MODELS);
                            }
                        }
                    }
                    if (countrySpec == CountrySpec.Japan ||
                            countrySpec == CountrySpec.China ||
                            countrySpec == CountrySpec.EastAsia) {
                        // brjpcMIBB4Flag picks one B4 variant: 1 adds B4, 2 adds JIS B4, and any
                        // other value adds neither. It can add a size already added above; the
                        // later checks only use contains, so a repeat does not change the result.
                        int mibb4Flag = connector.getDevice().printer.brjpcMIBB4Flag;
                        if (mibb4Flag == 1) { //B4
                            copyCapabilities.paperSizes.add(MediaSize.B4);
                        } else if (mibb4Flag == 2) { //JIS B4
                            copyCapabilities.paperSizes.add(MediaSize.JISB4);
                        }
                    }
                } else if (brotherDeviceMasterSpec.printPaperSizeSupport == MediaSize.A3) {
                    if (countrySpec == CountrySpec.Japan) {
                        copyCapabilities.paperSizes.addAll(BrotherDevicePresets.PrintPaperSizes.EXTRA_JP_A3INK_MODELS);
                    } else if (countrySpec == CountrySpec.China) {
                        copyCapabilities.paperSizes.addAll(BrotherDevicePresets.PrintPaperSizes.EXTRA_ESA_A3INK_MODELS);
                    } else if (countrySpec == CountrySpec.EastAsia) {
                        copyCapabilities.paperSizes.addAll(BrotherDevicePresets.PrintPaperSizes.EXTRA_ESA_A3INK_MODELS);
                    }
                } else {    // for A4 devices
                    if (countrySpec == CountrySpec.Japan) {
                        copyCapabilities.paperSizes.addAll(BrotherDevicePresets.PrintPaperSizes.EXTRA_JP_A4INK_MODELS);
                    } else if (countrySpec == CountrySpec.China) {
                        copyCapabilities.paperSizes.addAll(BrotherDevicePresets.PrintPaperSizes.EXTRA_ESA_A4INK_MODELS);
                    } else if (countrySpec == CountrySpec.EastAsia) {
                        copyCapabilities.paperSizes.addAll(BrotherDevicePresets.PrintPaperSizes.EXTRA_ESA_A4INK_MODELS);
                    }
                }
                // These two run after the size list is rebuilt and before the filters below:
                // filterInputTrayUnitForSkipTray3BinModel reads the skip-tray constraint set here,
                // and Legal is removed for the models listed by ModelUtility. Both write through
                // connector.getDevice().printer.capabilities, the same path copyCapabilities was
                // read from.
                fixSkipTrayMediaSizesByLocale(connector, countrySpec);
                fixMediaSizeByUSBOnlyModelName(connector);
            }
        }
        // True for printers whose model type is known and not inkjet, and for PJ USB connectors,
        // unless the connector is NetworkDelayConnector; together with that case at setMargins it
        // makes filteringCddMargins keep CUSTOM instead of STANDARD. Example: a laser over USB
        // keeps CUSTOM, and an inkjet over NetworkConnector keeps STANDARD.
        boolean useFixedDefaultPrintMarginForPJSeries = false;
        if (!(connector instanceof NetworkDelayConnector)) {
            if ((connector.getDevice().printer != null && connector.getDevice().printer.modelType != null
                    && !connector.getDevice().printer.modelType.equals(PrinterModelType.PRINT_INKJET)) ||
                    connector instanceof PJSeriesConnector) {
                useFixedDefaultPrintMarginForPJSeries = true;
            } else {
                useFixedDefaultPrintMarginForPJSeries = false;
            }
        }

        boolean isNetworkDelayConnector = connector instanceof NetworkDelayConnector;
        // Each CDD section is replaced by its filtered copy. The filters read the printCaps fields
        // directly, so copyCapabilities and its colorTypes, paperSizes, margins and duplices lists
        // must be non-null here.
        builder.setColor(filteringCddColor(copyCapabilities, Preconditions.checkNotNull(builder.getColor(), "color not found")));
        builder.setMediaSize(filteringCddMediaSize(copyCapabilities, Preconditions.checkNotNull(builder.getMediaSize(), "mediasize not found")));
        builder.setMargins(filteringCddMargins(copyCapabilities, Preconditions.checkNotNull(builder.getMargins(), "margins not found"), (useFixedDefaultPrintMarginForPJSeries || isNetworkDelayConnector)));
        builder.setDuplex(filteringCddDuplex(copyCapabilities, Preconditions.checkNotNull(builder.getDuplex())));
        // Copies is rebuilt with only max, so any default the full spec held is dropped.
        builder.setCopies(CDD.Copies.newBuilder()
                .setMax(copyCapabilities.maxCopyCount)
                .build());

        // MediaTypeを定義する
        CDD.VendorCapability.Builder vendorCapbuilder = CDD.VendorCapability.newBuilder()
                .setId("PageMediaType")
                .setType(CDD.VendorCapability.Type.SELECT);
        // PageMediaType options are listed in this order; setToPrintParameters reads the chosen
        // value back and treats anything it does not recognise as plain paper.
        CDD.SelectCapability.Builder vendorSelectCapbuilder = CDD.SelectCapability.newBuilder();

        if (copyCapabilities.mediaTypes.contains(PrintMediaType.Photographic)) {
            vendorSelectCapbuilder.addOptionBuilder().setValue("PhotographicGlossy"); // 光沢紙
        }
        // Inkjet paper is offered only when the default locale equals Locale.JAPAN exactly.
        if (copyCapabilities.mediaTypes.contains(PrintMediaType.InkjetPaper) && Locale
                .getDefault().equals(Locale.JAPAN)) {
            vendorSelectCapbuilder.addOptionBuilder().setValue("Inkjet"); // インクジェット紙
        }
        if (copyCapabilities.mediaTypes.contains(PrintMediaType.Plain)) {
            vendorSelectCapbuilder.addOptionBuilder().setValue("Plain"); // 普通紙
        }

        // Replaces whatever capability sits at index 0 of the full spec's vendor list, so that
        // list must hold at least one entry and its first entry is lost here.
        builder.setVendorCapability(0, vendorCapbuilder.setSelectCap(vendorSelectCapbuilder).build());
        // Roll_Printer_Case survives only for the PJ models that isEsPJ700Printer accepts.
        if (!isEsPJ700Printer(connector)) {
            builder = removePrinterCase(builder);
        }
        // Order matters: the tray filter sees the vendor list with PageMediaType rebuilt above,
        // filterOutputBinUnit adds or removes Use_StdTray_When_Full, and the CD-label filter reads
        // the final paperSizes.
        builder = ModelUtility.isSkipTray3BinModel(connector) ? filterInputTrayUnitForSkipTray3BinModel(builder, copyCapabilities) : filterInputTrayUnit(builder, copyCapabilities);
        builder = filterOutputBinUnit(builder, copyCapabilities);
        builder = filterCDLabelPrintQuality(builder, copyCapabilities);
        return builder;
    }

    /**
     * Acts only for skip-tray 3-bin models: stores a constraint built from model name and country
     * on the device's printer capabilities, replacing any earlier one; other models, and devices
     * without printer capabilities, are left as they are.
     */
    private static void fixSkipTrayMediaSizesByLocale(final IConnector connector, final CountrySpec countrySpec) {
        if (!ModelUtility.isSkipTray3BinModel(connector)) {
            return;
        }

        if (connector.getDevice().printer != null && connector.getDevice().printer.capabilities != null) {
            connector.getDevice().printer.capabilities.skipTrayConstraint =
                    SkipTrayConstraint.createSkipTrayConstraint(connector.getDevice().modelName, countrySpec);
        }
    }

    /**
     * Acts only for models that ModelUtility.isUnsupportLegalUSBModel accepts, and only when the
     * device has printer capabilities.
     */
    private static void fixMediaSizeByUSBOnlyModelName(final IConnector connector) {
        if (!ModelUtility.isUnsupportLegalUSBModel(connector)) {
            return;
        }

        if (connector.getDevice().printer != null && connector.getDevice().printer.capabilities != null) {
            // List.remove(Object) takes out only the first Legal entry; the lists built by
            // createPrinterDescriptionSection hold Legal at most as often as the device reported
            // it.
            connector.getDevice().printer.capabilities.paperSizes.remove(MediaSize.Legal);
        }
    }

    /**
     * USB PJ connectors qualify only for the five listed models, while every PJSeriesNetConnector
     * qualifies; all other connectors return false.
     */
    private static boolean isEsPJ700Printer(IConnector connector) {
        if (connector instanceof PJSeriesConnector) {
            PJModel model = ((PJSeriesConnector) connector).getPJPrinter().model;
            if (model.equals(PJModel.PJ_722) ||
                    model.equals(PJModel.PJ_723) ||
                    model.equals(PJModel.PJ_763) ||
                    model.equals(PJModel.PJ_762) ||
                    model.equals(PJModel.PJ_763MFi)) {
                return true;
            }
        } else if (connector instanceof PJSeriesNetConnector) {
            return true;
        }
        return false;
    }

    /**
     * Appends to a copy of paperSizes and assigns the copy back, so the previous list object is
     * not changed; no duplicate check is made, so adding a listed size lists it twice.
     */
    private static PrintCapabilities addCapabilitiesPaperSize(PrintCapabilities modifiedCapabilities, MediaSize mediaSize) {
        List<MediaSize> paperSizes = modifiedCapabilities.paperSizes;
        List<MediaSize> copyPaperSizes = new ArrayList<>();
        copyPaperSizes.addAll(paperSizes);
        copyPaperSizes.add(mediaSize);
        modifiedCapabilities.paperSizes = copyPaperSizes;
        return modifiedCapabilities;
    }

    //has Specific Paper Size
    private static boolean hasPaperSize(PrintCapabilities modifiedCapabilities, MediaSize mediaSize) {
        // Returns true on the first entry equal to mediaSize and false for an empty list.
        List<MediaSize> paperSizes = modifiedCapabilities.paperSizes;
        for (MediaSize size : paperSizes) {
            if (size.equals(mediaSize)) {
                return true;
            }
        }
        return false;
    }

    //remove specific paper size
    private static PrintCapabilities removeSize(PrintCapabilities modifiedCapabilities, MediaSize mediaSize) {
        // Builds a new list without any entry equal to mediaSize and assigns it back, so every
        // copy goes and the old list object is not modified. Example: [A4, B4, Letter, B4] with B4
        // gives [A4, Letter].
        List<MediaSize> paperSizes = modifiedCapabilities.paperSizes;
        List<MediaSize> copyPaperSizes = new ArrayList<>();
        for (MediaSize size : paperSizes) {
            if (size.equals(mediaSize)) {
                continue;
            }
            copyPaperSizes.add(size);
        }
        modifiedCapabilities.paperSizes = copyPaperSizes;
        return modifiedCapabilities;
    }

    //filtering print type
    private static CDD.PrinterDescriptionSection.Builder filterCddPrintType(CDD.PrinterDescriptionSection.Builder builder, IConnector connector, List<CDD.VendorCapability> vendorCapabilities){
        // For PageMediaType on laser models, and for FeedMode and Density on every model but LED,
        // the capability is replaced in place by one with the same id, the type shown and an empty
        // select capability; other capabilities keep their place and content.
        List<CDD.VendorCapability> origin = builder.getVendorCapabilityList();
        for (CDD.VendorCapability capability : origin) {
            if("PageMediaType".equals(capability.getId())){
                if (PrinterModelType.PRINT_LASER.equals(connector.getDevice().printer.modelType)) {
                    CDD.VendorCapability.Builder vendorCapbuilder = CDD.VendorCapability.newBuilder()
                            .setId(capability.getId())
                            .setType(CDD.VendorCapability.Type.SELECT);
                    CDD.SelectCapability.Builder vendorSelectCapbuilder = CDD.SelectCapability.newBuilder();
                    builder.setVendorCapability(origin.indexOf(capability), vendorCapbuilder.setSelectCap(vendorSelectCapbuilder).build());
                }
            }else if("FeedMode".equals(capability.getId())){
                if (!PrinterModelType.PRINT_LED.equals(connector.getDevice().printer.modelType)) {
                    CDD.VendorCapability.Builder vendorCapbuilder = CDD.VendorCapability.newBuilder()
                            .setId(capability.getId())
                            .setType(CDD.VendorCapability.Type.SELECT);
                    CDD.SelectCapability.Builder vendorSelectCapbuilder = CDD.SelectCapability.newBuilder();
                    builder.setVendorCapability(origin.indexOf(capability), vendorCapbuilder.setSelectCap(vendorSelectCapbuilder).build());
                }
            }else if("Density".equals(capability.getId())){
                if (!PrinterModelType.PRINT_LED.equals(connector.getDevice().printer.modelType)) {
                    CDD.VendorCapability.Builder vendorCapbuilder = CDD.VendorCapability.newBuilder()
                            .setId(capability.getId())
                            .setType(CDD.VendorCapability.Type.RANGE);
                    CDD.SelectCapability.Builder vendorSelectCapbuilder = CDD.SelectCapability.newBuilder();
                    builder.setVendorCapability(origin.indexOf(capability), vendorCapbuilder.setSelectCap(vendorSelectCapbuilder).build());
                }
            }
        }
        return builder;
    }

    /**
     * Option一覧から利用可能なトレイのみ残しする
     */
    private static CDD.PrinterDescriptionSection.Builder filterInputTrayUnit(CDD.PrinterDescriptionSection.Builder builder, PrintCapabilities copyCapabilities){
        // Keeps Input_Tray_unit options whose value names a tray listed in paperFeedingTrays, in
        // their original order; values other than Auto, MPTray and Tray1 to Tray5 are always
        // dropped. Example: options [Auto, Tray1, Tray2] with trays [AutoTray, Tray1] leave [Auto,
        // Tray1].
        List<CDD.VendorCapability> origin = builder.getVendorCapabilityList();
        List<CDD.VendorCapability> newVendorCapabilityList = new ArrayList<>();     // 新規に作成するVendorCapabilityList
        for (CDD.VendorCapability capability : origin) {
            if("Input_Tray_unit".equals(capability.getId())){
                List<CDD.SelectCapability.Option> origin_Option = capability.getSelectCap().getOptionList();
                List<CDD.SelectCapability.Option> new_Option = new ArrayList<>();                            // 新規に作成するOption

                for (CDD.SelectCapability.Option option : origin_Option) {
                    if (option.getValue().equals("Auto")){
                        // 自動選択が含まれるか判定
                        if (copyCapabilities.paperFeedingTrays.contains(PaperFeedingTray.AutoTray)) {
                            new_Option.add(option);
                        }
                    }else if (option.getValue().equals("MPTray")){
                        // MPトレイが含まれるか判定
                        if (copyCapabilities.paperFeedingTrays.contains(PaperFeedingTray.MPTray)) {
                            new_Option.add(option);
                        }
                    }else if (option.getValue().equals("Tray1")){
                        // トレイ1が含まれるか判定
                        if (copyCapabilities.paperFeedingTrays.contains(PaperFeedingTray.Tray1)) {
                            new_Option.add(option);
                        }
                    }else if (option.getValue().equals("Tray2")){
                        // トレイ2が含まれるか判定
                        if (copyCapabilities.paperFeedingTrays.contains(PaperFeedingTray.Tray2)) {
                            new_Option.add(option);
                        }
                    }
                    else if (option.getValue().equals("Tray3")){
                        // トレイ3が含まれるか判定
                        if (copyCapabilities.paperFeedingTrays.contains(PaperFeedingTray.Tray3)) {
                            new_Option.add(option);
                        }
                    }else if (option.getValue().equals("Tray4")){
                        // トレイ4が含まれるか判定
                        if (copyCapabilities.paperFeedingTrays.contains(PaperFeedingTray.Tray4)) {
                            new_Option.add(option);
                        }
                    }else if (option.getValue().equals("Tray5")){
                        // トレイ5が含まれるか判定
                        if (copyCapabilities.paperFeedingTrays.contains(PaperFeedingTray.Tray5)) {
                            new_Option.add(option);
                        }
                    }
                }

                // 新しくSelectCapability.Builderを作成する
                CDD.SelectCapability.Builder vendorSelectCapbuilder = capability.getSelectCap().toBuilder();
                // toBuilder keeps any other fields of the select capability and only its option
                // list is replaced. The VendorCapability around it is rebuilt with id, SELECT type
                // and this select capability alone, so any other field the original carried is not
                // kept.
                vendorSelectCapbuilder.clearOption();
                vendorSelectCapbuilder.addAllOption(new_Option);

                // 新しくVendorCapability.Builderを作成してnewVendorCapabilityListに追加する。
                CDD.VendorCapability.Builder vendorCapbuilder = CDD.VendorCapability.newBuilder()
                        .setId(capability.getId())
                        .setType(CDD.VendorCapability.Type.SELECT);
                vendorCapbuilder.setSelectCap(vendorSelectCapbuilder);
                // An empty option list still yields an Input_Tray_unit entry with no options;
                // unlike the skip-tray variant, this filter never removes the capability.
                newVendorCapabilityList.add(vendorCapbuilder.build());
            }else{
                //INPUT_TRAY_UNITじゃない場合はそのまま追加する
                newVendorCapabilityList.add(capability);
            }
        }

        //builderの生成済みを一度クリアしてからnewVendorCapabilityListをbuilderに設定する。
        builder.clearVendorCapability();
        // The rebuilt list keeps every capability in its original position, with the
        // Input_Tray_unit entry replaced where it stood.
        builder.addAllVendorCapability(newVendorCapabilityList);
        return builder;
    }

    /**
     * Option一覧から利用可能なトレイのみ残しする
     */
    private static CDD.PrinterDescriptionSection.Builder filterOutputBinUnit(CDD.PrinterDescriptionSection.Builder builder, PrintCapabilities copyCapabilities){
        // Filters Output_Bin_unit the same way against paperEjectionTray, with eight recognised
        // values. Any Use_StdTray_When_Full already in the list is dropped, and a fresh one is
        // inserted right after Output_Bin_unit when Mailbox1 is supported, so repeated runs do not
        // pile up copies of it.
        List<CDD.VendorCapability> origin = builder.getVendorCapabilityList();
        List<CDD.VendorCapability> newVendorCapabilityList = new ArrayList<>();     // 新規に作成するVendorCapabilityList
        for (CDD.VendorCapability capability : origin) {
            if("Output_Bin_unit".equals(capability.getId())){
                List<CDD.SelectCapability.Option> origin_Option = capability.getSelectCap().getOptionList();
                List<CDD.SelectCapability.Option> new_Option = new ArrayList<>();                            // 新規に作成するOption

                for (CDD.SelectCapability.Option option : origin_Option) {
                    if (option.getValue().equals("Auto")){
                        // 自動選択が含まれるか判定
                        if (copyCapabilities.paperEjectionTray.contains(PaperEjectionTray.Auto_Output)) {
                            new_Option.add(option);
                        }
                    }else if (option.getValue().equals("Tray1_Output")) {
                        // 排紙トレイ1が含まれるか判定
                        if (copyCapabilities.paperEjectionTray.contains(PaperEjectionTray.Tray1_Output)) {
                            new_Option.add(option);
                        }
                    }else if (option.getValue().equals("Output_Mailbox1")){
                        // メールボックス1が含まれるか判定
                        if (copyCapabilities.paperEjectionTray.contains(PaperEjectionTray.Mailbox1_Output)) {
                            new_Option.add(option);
                        }
                    }else if (option.getValue().equals("Output_Mailbox2")){
                        // メールボックス2が含まれるか判定
                        if (copyCapabilities.paperEjectionTray.contains(PaperEjectionTray.Mailbox2_Output)) {
                            new_Option.add(option);
                        }
                    }else if (option.getValue().equals("Output_Mailbox3")){
                        // メールボックス3が含まれるか判定
                        if (copyCapabilities.paperEjectionTray.contains(PaperEjectionTray.Mailbox3_Output)) {
                            new_Option.add(option);
                        }
                    }else if (option.getValue().equals("Output_Mailbox4")){
                        // メールボックス4が含まれるか判定
                        if (copyCapabilities.paperEjectionTray.contains(PaperEjectionTray.Mailbox4_Output)) {
                            new_Option.add(option);
                        }
                    }else if (option.getValue().equals("Output_Sorter")){
                        // ソーターが含まれるか判定
                        if (copyCapabilities.paperEjectionTray.contains(PaperEjectionTray.Mx_Sorter)) {
                            new_Option.add(option);
                        }
                    }else if (option.getValue().equals("Output_Stacker")){
                        // スタッカーが含まれるか判定
                        if (copyCapabilities.paperEjectionTray.contains(PaperEjectionTray.Mx_Stacker)) {
                            new_Option.add(option);
                        }
                    }
                }

                // 新しくSelectCapability.Builderを作成する
                CDD.SelectCapability.Builder vendorSelectCapbuilder = capability.getSelectCap().toBuilder();
                vendorSelectCapbuilder.clearOption();
                vendorSelectCapbuilder.addAllOption(new_Option);

                // 新しくVendorCapability.Builderを作成してnewVendorCapabilityListに追加する。
                CDD.VendorCapability.Builder vendorCapbuilder = CDD.VendorCapability.newBuilder()
                        .setId(capability.getId())
                        .setType(CDD.VendorCapability.Type.SELECT);
                vendorCapbuilder.setSelectCap(vendorSelectCapbuilder);
                newVendorCapabilityList.add(vendorCapbuilder.build());

                // メールボックス1をサポートしていれば、満杯時に標準トレイを使う設定を追加する
                if (copyCapabilities.paperEjectionTray.contains(PaperEjectionTray.Mailbox1_Output)) {
                    // Inserted directly after Output_Bin_unit with default "false"; with no
                    // Output_Bin_unit in the input, the switch is neither kept nor added.
                    newVendorCapabilityList.add(createStdTrayVendorCap());
                }
            }else{
                // Every incoming Use_StdTray_When_Full is discarded wherever it sits, including
                // one from the full spec, so its presence follows only the Mailbox1 check above.
                if (!"Use_StdTray_When_Full".equals(capability.getId())) {
                    newVendorCapabilityList.add(capability);
                }
            }
        }

        //builderの生成済みを一度クリアしてからnewVendorCapabilityListをbuilderに設定する。
        builder.clearVendorCapability();
        builder.addAllVendorCapability(newVendorCapabilityList);
        return builder;
    }

    /**
     * Keeps the two CD-label quality values only when paperSizes lists CDLabel, and drops any
     * other value in every case. Without CDLabel the capability stays in its place with no options
     * rather than being removed.
     */
    private static CDD.PrinterDescriptionSection.Builder filterCDLabelPrintQuality(CDD.PrinterDescriptionSection.Builder builder, PrintCapabilities copyCapabilities) {
        List<CDD.VendorCapability> origin = builder.getVendorCapabilityList();
        List<CDD.VendorCapability> newVendorCapabilityList = new ArrayList<>();     // 新規に作成するVendorCapabilityList
        for (CDD.VendorCapability capability : origin) {
            if ("CDLabelPrintQuality".equals(capability.getId())) {
                List<CDD.SelectCapability.Option> origin_Option = capability.getSelectCap().getOptionList();
                List<CDD.SelectCapability.Option> new_Option = new ArrayList<>();                            // 新規に作成するOption

                for (CDD.SelectCapability.Option option : origin_Option) {
                    if (option.getValue().equals("CDLabelMediaNormal") || option.getValue().equals("CDLabelMediaSlowDrying")) {
                        // cd label is supported and 通常スピードor高画質選択が含まれているか判定
                        if (copyCapabilities.paperSizes.contains(MediaSize.CDLabel)) {
                            new_Option.add(option);
                        }
                    }
                }

                // 新しくSelectCapability.Builderを作成する
                CDD.SelectCapability.Builder vendorSelectCapbuilder = capability.getSelectCap().toBuilder();
                vendorSelectCapbuilder.clearOption();
                vendorSelectCapbuilder.addAllOption(new_Option);

                // 新しくVendorCapability.Builderを作成してnewVendorCapabilityListに追加する。
                CDD.VendorCapability.Builder vendorCapbuilder = CDD.VendorCapability.newBuilder()
                        .setId(capability.getId())
                        .setType(CDD.VendorCapability.Type.SELECT);
                vendorCapbuilder.setSelectCap(vendorSelectCapbuilder);
                newVendorCapabilityList.add(vendorCapbuilder.build());
            } else {
                //上記条件以外はそのまま追加する
                newVendorCapabilityList.add(capability);
            }
        }

        //builderの生成済みを一度クリアしてからnewVendorCapabilityListをbuilderに設定する。
        builder.clearVendorCapability();
        builder.addAllVendorCapability(newVendorCapabilityList);
        return builder;
    }

    /**
     * Option一覧から利用可能なトレイのみ残しする スキップトレイ制約の給紙トレイで判定する版
     */
    private static CDD.PrinterDescriptionSection.Builder filterInputTrayUnitForSkipTray3BinModel(
                                        CDD.PrinterDescriptionSection.Builder builder,
                                        PrintCapabilities copyCapabilities) {
        // Variant for skip-tray 3-bin models that checks the trays of skipTrayConstraint instead
        // of paperFeedingTrays. When the constraint is absent or its tray list is null or empty,
        // the whole Input_Tray_unit capability is left out rather than kept empty.
        List<CDD.VendorCapability> origin = builder.getVendorCapabilityList();
        List<CDD.VendorCapability> newVendorCapabilityList = new ArrayList<>();     // 新規に作成するVendorCapabilityList
        for (CDD.VendorCapability capability : origin) {
            if ("Input_Tray_unit".equals(capability.getId())) {

                // スキップトレイ制約の給紙トレイがない場合はこのVendorCapabilityを除外する
                if ((null == copyCapabilities.skipTrayConstraint) ||
                        (null == copyCapabilities.skipTrayConstraint.getFeedingTrays()) ||
                        (0 == copyCapabilities.skipTrayConstraint.getFeedingTrays().size())) {
                    // continue skips the add at the end of this branch, so the capability
                    // disappears from the rebuilt list and tickets for this device carry no input
                    // tray choice.
                    continue;
                }
                List<PaperFeedingTray> paperFeedingTrays = copyCapabilities.skipTrayConstraint.getFeedingTrays();

                List<CDD.SelectCapability.Option> origin_Option = capability.getSelectCap().getOptionList();
                List<CDD.SelectCapability.Option> new_Option = new ArrayList<>();                            // 新規に作成するOption

                for (CDD.SelectCapability.Option option : origin_Option) {
                    if (option.getValue().equals("Auto")) {
                        // 自動選択が含まれるか判定
                        if (paperFeedingTrays.contains(PaperFeedingTray.AutoTray)) {
                            new_Option.add(option);
                        }
                    } else if (option.getValue().equals("MPTray")) {
                        // MPトレイが含まれるか判定
                        if (paperFeedingTrays.contains(PaperFeedingTray.MPTray)) {
                            new_Option.add(option);
                        }
                    } else if (option.getValue().equals("Tray1")) {
                        // トレイ1が含まれるか判定
                        if (paperFeedingTrays.contains(PaperFeedingTray.Tray1)) {
                            new_Option.add(option);
                        }
                    } else if (option.getValue().equals("Tray2")) {
                        // トレイ2が含まれるか判定
                        if (paperFeedingTrays.contains(PaperFeedingTray.Tray2)) {
                            new_Option.add(option);
                        }
                    } else if (option.getValue().equals("Tray3")) {
                        // トレイ3が含まれるか判定
                        if (paperFeedingTrays.contains(PaperFeedingTray.Tray3)) {
                            new_Option.add(option);
                        }
                    } else if (option.getValue().equals("Tray4")) {
                        // トレイ4が含まれるか判定
                        if (paperFeedingTrays.contains(PaperFeedingTray.Tray4)) {
                            new_Option.add(option);
                        }
                    } else if (option.getValue().equals("Tray5")) {
                        // トレイ5が含まれるか判定
                        if (paperFeedingTrays.contains(PaperFeedingTray.Tray5)) {
                            new_Option.add(option);
                        }
                    }
                }

                // 新しくSelectCapability.Builderを作成する
                CDD.SelectCapability.Builder vendorSelectCapbuilder = capability.getSelectCap().toBuilder();
                vendorSelectCapbuilder.clearOption();
                vendorSelectCapbuilder.addAllOption(new_Option);

                // 新しくVendorCapability.Builderを作成してnewVendorCapabilityListに追加する。
                CDD.VendorCapability.Builder vendorCapbuilder = CDD.VendorCapability.newBuilder()
                        .setId(capability.getId())
                        .setType(CDD.VendorCapability.Type.SELECT);
                vendorCapbuilder.setSelectCap(vendorSelectCapbuilder);
                newVendorCapabilityList.add(vendorCapbuilder.build());
            } else {
                //INPUT_TRAY_UNITじゃない場合はそのまま追加する
                newVendorCapabilityList.add(capability);
            }
        }

        //builderの生成済みを一度クリアしてからnewVendorCapabilityListをbuilderに設定する。
        builder.clearVendorCapability();
        builder.addAllVendorCapability(newVendorCapabilityList);
        return builder;
    }

    /**
     * Remove the printer case definition in VendorCapability.
     *
     * @return PrinterDescriptionSection builder.
     */
    private static CDD.PrinterDescriptionSection.Builder removePrinterCase(CDD.PrinterDescriptionSection.Builder oPrinterDescriptionSection) {

        // Drops every Roll_Printer_Case entry and keeps the others in order; the builder passed in
        // is modified and returned.
        List<CDD.VendorCapability> oVendorCapabilityList = oPrinterDescriptionSection.getVendorCapabilityList();
        List<CDD.VendorCapability> oNewVendorCapabilityList = new ArrayList<>();

        for (CDD.VendorCapability oVendorCap : oVendorCapabilityList) {
            if ("Roll_Printer_Case".equals(oVendorCap.getId())) {
                continue;
            }
            oNewVendorCapabilityList.add(oVendorCap);
        }

        oPrinterDescriptionSection.clearVendorCapability().addAllVendorCapability(oNewVendorCapabilityList);

        return oPrinterDescriptionSection;
    }

    /**
     * StdTray 自動切替機能の判定
     */
    private static CDD.VendorCapability createStdTrayVendorCap() {
        // Boolean typed value with default "false". setToPrintParameters parses the ticket value
        // with Boolean.valueOf, so only "true" in any letter case turns the switch on.
        return CDD.VendorCapability.newBuilder()
                                    .setId("Use_StdTray_When_Full")
                                    .setType(CDD.VendorCapability.Type.TYPED_VALUE)
                                    .setTypedValueCap(
                                            CDD.TypedValueCapability.newBuilder()
                                                    .setDefault("false")
                                                    .setValueType(CDD.TypedValueCapability.ValueType.BOOLEAN))
                                    .build();
    }

    /**
     * Same boolean shape for CDLabelCopy; a true ticket value selects CopyQuality colour matching
     * in setToPrintParameters and LABEL_COPYQUALITY_SCAN in setToScanParameters.
     */
    private static CDD.VendorCapability createCDLabelCopyVendorCap() {
        return CDD.VendorCapability.newBuilder()
                                    .setId("CDLabelCopy")
                                    .setType(CDD.VendorCapability.Type.TYPED_VALUE)
                                    .setTypedValueCap(
                                            CDD.TypedValueCapability.newBuilder()
                                                    .setDefault("false")
                                                    .setValueType(CDD.TypedValueCapability.ValueType.BOOLEAN))
                                    .build();
    }

    /**
     * Returns the full-spec printer section as an editable builder; unlike
     * createPrinterDescriptionSection, no option is removed or rebuilt.
     */
    public static CDD.PrinterDescriptionSection.Builder createFaxPrinterDescriptionSection(IConnector connector) {
        return Preconditions.checkNotNull(CDD.PrinterDescriptionSection.newBuilder(getCDD_FULLSPEC()
                .getPrinter()));
    }

    /**
     * PrintCapabilities のサポート状態に基づいて CDD の ColorTicketItemType をフィルタリングする。
     *
     * @param printCaps     サポート状態情報
     * @param colorTypeItem CDD オブジェクト
     * @return フィルタリングした情報を持つ CDD オブジェクト
     */
    private static CDD.Color.Builder filteringCddColor(
            PrintCapabilities printCaps,
            CDD.Color colorTypeItem
    ) {
        // Starts a fresh Color builder, so only the kept options carry over. STANDARD_COLOR and
        // CUSTOM_COLOR need FullColor; STANDARD_MONOCHROME needs BlackAndWhite or Grayscale; any
        // other type passes whatever the device reports. Example: colorTypes [Grayscale] keeps
        // monochrome and drops both colour options.
        List<CDD.Color.Option> optionTypes = colorTypeItem.getOptionList();
        CDD.Color.Builder colorTypeBuilder = Preconditions.checkNotNull(CDD.Color.newBuilder());

        for (CDD.Color.Option option : optionTypes) {
            CDD.Color.Type optionType = option.getType();
            if ((CDD.Color.Type.CUSTOM_COLOR.equals(optionType) || CDD.Color.Type.STANDARD_COLOR.equals(optionType))
                    && !printCaps.colorTypes.contains(ColorProcessing.FullColor)) {
                continue;
            } else if (CDD.Color.Type.STANDARD_MONOCHROME.equals(optionType) &&
                    !printCaps.colorTypes.contains(ColorProcessing.BlackAndWhite)
                    && !printCaps.colorTypes.contains(ColorProcessing.Grayscale)) {
                continue;
            }

            colorTypeBuilder.addOption(option);
        }

        return colorTypeBuilder;
    }

    /**
     * PrintCapabilities のサポート状態に基づいて CDD の MediaSize をフィルタリングする。
     *
     * @param printCaps     サポート状態情報
     * @param mediaSizeItem CDD オブジェクト
     * @return フィルタリングした情報を持つ CDD オブジェクト
     */
    private static CDD.MediaSize.Builder filteringCddMediaSize(
            PrintCapabilities printCaps,
            CDD.MediaSize mediaSizeItem
    ) {

        // Keeps options whose CDD name maps to an SDK size the device lists, in the full spec's
        // order, and records the largest width and height among them. A null printCaps skips the
        // device check but not the name or Hagaki checks.
        Locale locale = Locale.getDefault();
        List<MediaSize> caps = printCaps != null ? printCaps.paperSizes : null;
        List<CDD.MediaSize.Option> optionTypes = mediaSizeItem.getOptionList();
        CDD.MediaSize.Builder mediaSizeBuilder = CDD.MediaSize.newBuilder();
        int maxHeight = 0;
        int maxWidth = 0;

        for (CDD.MediaSize.Option option : optionTypes) {

            final CDD.MediaSize.Name name = option.getName();

            // && binds tighter than ||, so a name with no CDD2BR_MEDIASIZE row is dropped on its
            // own, and a mapped name is dropped only when caps exist and lack the mapped size.
            // Example: NA_LETTER maps to Letter and survives only if paperSizes contains Letter.
            if (!CDD2BR_MEDIASIZE.containsKey(name)
                    || caps != null       // check printer's paper size capabilities if there are any in PrintCapabilities
                    && !caps.contains(MediaSize.values()[CDD2BR_MEDIASIZE
                    .get(name)])) {
                continue;
            }

            // Filter out the following paper sizes if the locale is not in Japan
            if (!locale.equals(Locale.JAPAN) && name.equals(CDD.MediaSize.Name.JPN_HAGAKI)) {
                continue;
            }
            mediaSizeBuilder.addOption(option);

            // Maximum width and height are tracked separately, so they can come from different
            // options. Example: keeping A4 (210000 by 297000) and Letter (215900 by 279400) gives
            // maximum width 215900 and maximum height 297000. With nothing kept, both stay 0.
            if (maxHeight < option.getHeightMicrons()) {
                maxHeight = option.getHeightMicrons();
            }
            if (maxWidth < option.getWidthMicrons()) {
                maxWidth = option.getWidthMicrons();
            }
        }

        mediaSizeBuilder.setMaxHeightMicrons(maxHeight)
                .setMaxWidthMicrons(maxWidth);

        return mediaSizeBuilder;
    }

    /**
     * PrintCapabilities のサポート状態に基づいて CDD の Duplex をフィルタリングする。
     *
     * @param printCaps  サポート状態情報
     * @param duplexItem CDD オブジェクト
     * @return フィルタリングした情報を持つ CDD オブジェクト
     */
    private static CDD.Duplex.Builder filteringCddDuplex(
            PrintCapabilities printCaps,
            CDD.Duplex duplexItem
    ) {
        // Only NO_DUPLEX, LONG_EDGE and SHORT_EDGE can pass, each when the matching SDK mode is
        // listed in duplices; any other type is dropped, and printCaps and its duplices must be
        // non-null.
        List<CDD.Duplex.Option> optionTypes = duplexItem.getOptionList();
        CDD.Duplex.Builder duplexTypeBuilder = Preconditions.checkNotNull(CDD.Duplex.newBuilder());

        for (CDD.Duplex.Option option : optionTypes) {
            CDD.Duplex.Type optionType = option.getType();
            if (optionType.equals(CDD.Duplex.Type.NO_DUPLEX)) {
                if (printCaps.duplices.contains(Duplex.Simplex)) {
                    duplexTypeBuilder.addOption(option);
                }
            } else if (optionType.equals(CDD.Duplex.Type.LONG_EDGE)) {
                if (printCaps.duplices.contains(Duplex.FlipOnLongEdge)) {
                    duplexTypeBuilder.addOption(option);
                }
            } else if (optionType.equals(CDD.Duplex.Type.SHORT_EDGE)) {
                if (printCaps.duplices.contains(Duplex.FlipOnShortEdge)) {
                    duplexTypeBuilder.addOption(option);
                }
            }
        }

        return duplexTypeBuilder;
    }

    /**
     * PrintCapabilities のサポート状態に基づいて CDD の Margin をフィルタリングする。
     *
     * @param printCaps    サポート状態情報
     * @param marginItem   CDD オブジェクト
     * @param isCustomSize CDD オブジェクトのカスタムモード
     * @return フィルタリングした情報を持つ CDD オブジェクト
     */
    private static CDD.Margins.Builder filteringCddMargins(
            PrintCapabilities printCaps,
            CDD.Margins marginItem,
            boolean isCustomSize
    ) {
        // STANDARD and CUSTOM both need PrintMargin.Normal and exclude each other through
        // isCustomSize; BORDERLESS needs Borderless support and ignores the flag. Example: margins
        // [Normal, Borderless] with isCustomSize false keep STANDARD and BORDERLESS and drop
        // CUSTOM.
        List<CDD.Margins.Option> optionTypes = marginItem.getOptionList();
        CDD.Margins.Builder marginTypeBuilder = Preconditions.checkNotNull(CDD.Margins.newBuilder());

        for (CDD.Margins.Option option : optionTypes) {

            CDD.Margins.Type optionType = option.getType();

            if (optionType.equals(CDD.Margins.Type.STANDARD)) {
                if (printCaps.margins.contains(PrintMargin.Normal)
                        && !isCustomSize) {
                    marginTypeBuilder.addOption(option);
                }
            } else if (optionType.equals(CDD.Margins.Type.CUSTOM)) {
                if (printCaps.margins.contains(PrintMargin.Normal)
                        && isCustomSize) {
                    marginTypeBuilder.addOption(option);
                }
            } else if (optionType.equals(CDD.Margins.Type.BORDERLESS)) {
                if (printCaps.margins.contains(PrintMargin.Borderless)) {
                    marginTypeBuilder.addOption(option);
                }
            }
        }

        return marginTypeBuilder;
    }

    /**
     * Wraps the stub's filtered printer section in a description and fills a Printers record with
     * fixed name, display name and proxy, with capsFormat "cdd" and the parsed description, so
     * getCloudDeviceDescription can return it without parsing.
     */
    public static Printers createPrintersStub(StubConnector connector) {
        CDD.PrinterDescriptionSection pdSection = createPrinterDescriptionSection(connector).build();
        CDD.CloudDeviceDescription capabilities = CDD.CloudDeviceDescription.newBuilder().setPrinter(pdSection).build();

        Printers printer = new Printers();
        printer.id = "";
        printer.name = "MFC-STUB123";
        printer.displayName = "MFC-STUB123M";
        printer.proxy = "localhost";
        printer.description = "";

        printer.type = "BROTHER";

        printer.status = "";
        // capsHash is taken from printer.hashCode() while capabilities and the other later fields
        // are still unset.
        printer.capsHash = Integer.toString(printer.hashCode());
        printer.createTime = 0;
        // updateTime and accessTime share one timestamp taken here; createTime stays 0.
        printer.updateTime = System.currentTimeMillis();
        printer.accessTime = printer.updateTime;
        printer.numberOfDocuments = 0;
        printer.numberOfPages = 0;
        printer.capsFormat = "cdd";
        printer.tags = new ArrayList<>();
        printer.capabilities = capabilities;

        return printer;
    }

    /**
     * Same record as the stub version but named after the device's model name and built through
     * the full connector path, including its regional size rules and its writes to the device's
     * capabilities.
     */
    public static Printers createPrinters(IConnector connector) {
        CDD.PrinterDescriptionSection pdSection = createPrinterDescriptionSection(connector).build();
        CDD.CloudDeviceDescription capabilities =
                Preconditions.checkNotNull(CDD.CloudDeviceDescription.newBuilder().setPrinter(pdSection).build());

        Printers printer = new Printers();
        printer.id = "";
        printer.name = connector.getDevice().modelName;
        printer.displayName = connector.getDevice().modelName;
        printer.proxy = "localhost";
        printer.description = "";

        printer.type = "BROTHER";

        printer.status = "";
        printer.capsHash = Integer.toString(printer.hashCode());
        printer.createTime = 0;
        printer.updateTime = System.currentTimeMillis();
        printer.accessTime = printer.updateTime;
        printer.numberOfDocuments = 0;
        printer.numberOfPages = 0;
        printer.capsFormat = "cdd";
        printer.tags = new ArrayList<>();
        printer.capabilities = capabilities;

        return printer;
    }


    /**
     * CloudJobTicket を PrintParameters に変換する。
     *
     * @param parameters  出力先の PrintParameters。
     * @param ticketTaxes 変換元の CloudJobTicket。
     */
    public static PrintParameters setToPrintParameters(PrintParameters parameters, CJT.PrintTicketSection ticketTaxes) {

        // PrintParameters に設定する paperSize、margin は TicketTaxのMediaSize、Margins の情報を使用して作成する。

        // PrintPraameters.paperSize
        Pair<Integer, Integer> keyMicrons =
                new Pair<Integer, Integer>(ticketTaxes.getMediaSize().getWidthMicrons(),
                        ticketTaxes.getMediaSize().getHeightMicrons());

        // Fills parameters field by field from the print ticket and returns the same object; most
        // fields get fixed defaults when their item is absent, but feedMode, printerCase and
        // cdLabelPrintQuality keep their prior values. Paper size goes from microns to CDD name to
        // SDK size, each step falling back to A4: 215900 by 279400 gives NA_LETTER then Letter,
        // and any CUSTOM pair gives CDLabel.
        CDD.MediaSize.Name cddName = MICRONS2MEDIASIZE.get(keyMicrons);
        parameters.paperSize = MediaSize.values()[CDD2BR_MEDIASIZE.get(cddName)];

        // 余白の種類
        parameters.margin =
                ticketTaxes.hasMargins() && ticketTaxes.getMargins().getTopMicrons() == 0
                        ? PrintMargin.Borderless
                        : PrintMargin.Normal;

        // PrintParameters.color
        parameters.color = ColorProcessing.values()[CDD2BR_COLOR.get(ticketTaxes.getColor().getType())];

        // PrintParameters.copyCount
        parameters.copyCount = ticketTaxes.getCopies().getCopies();

        // Density, FeedMode and Roll_Printer_Case are read only for PJ parameters. Density goes
        // through Integer.parseInt, so a non-numeric value throws NumberFormatException; a
        // FeedMode value outside the four listed names leaves feedMode as it was.
        if (parameters instanceof PJPrintParameters) {
            // VendorTicketItem-Density
            String densityKey = Preconditions.checkNotNull("Density");
            // Density and FeedMode are required items: getVendorTicketItem returns null when one
            // is absent, and that null goes into checkNotNull before getValue is called.
            String density =
                    Preconditions.checkNotNull(
                            getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()),
                                    densityKey)).getValue();
            ((PJPrintParameters) parameters).density = Integer.parseInt(density);

            // VendorTicketItem-Feed Mode
            String feedModeKey = Preconditions.checkNotNull("FeedMode");
            String feedMode =
                    Preconditions.checkNotNull(
                            getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()),
                                    feedModeKey)).getValue();
            if ("NoFeedRollPaper".equals(feedMode)) {
                ((PJPrintParameters) parameters).feedMode = PrintFeedMode.Free;
            } else if ("FixedPageSizeFeed".equals(feedMode)) {
                ((PJPrintParameters) parameters).feedMode = PrintFeedMode.FixedPage;
            } else if ("PageFeedCutPaper".equals(feedMode)) {
                ((PJPrintParameters) parameters).feedMode = PrintFeedMode.EndOfPage;
            } else if ("PageFeedRollPaperWithMark".equals(feedMode)) {
                ((PJPrintParameters) parameters).feedMode = PrintFeedMode.EndOfPageRetract;
            }

            // VendorTicketItem-Printer Case.
            String printerCaseKey = Preconditions.checkNotNull("Roll_Printer_Case");
            CJT.VendorTicketItem printerCaseItem =
                    getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()), printerCaseKey);
            // Roll_Printer_Case is optional because removePrinterCase strips it from most
            // descriptions; an unrecognised value leaves printerCase as it was.
            if (printerCaseItem != null) {   // Define only if present
                String printerCase = printerCaseItem.getValue();
                if ("None".equals(printerCase)) {
                    ((PJPrintParameters) parameters).printerCase = PrinterCase.RollCaseOff;
                } else if ("PA-RC-001".equals(printerCase)) {
                    ((PJPrintParameters) parameters).printerCase = PrinterCase.RollCaseOn;
                } else if ("PA-RC-001_Without_Anti".equals(printerCase)) {
                    ((PJPrintParameters) parameters).printerCase = PrinterCase.RollCaseOnWithAnticurl;
                }
            }
        }

        // PrintParameters.resolution
        int resolution = ticketTaxes.getDpi().getHorizontalDpi();
        // Only the horizontal DPI is read; 600 and 300 map to their own resolutions and every
        // other value, such as 200, becomes DPI_150x150.
        if (resolution == 600) {
            parameters.resolution = PrintResolution.DPI_600x600.getResolution();
        } else if (resolution == 300) {
            parameters.resolution = PrintResolution.DPI_300x300.getResolution();
        } else {
            parameters.resolution = PrintResolution.DPI_150x150.getResolution();
        }

        // PrintParameters.quality
        String outputQualityKey = Preconditions.checkNotNull("PageOutputQuality");
        CJT.VendorTicketItem outputQuality = getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()),
                                                          outputQualityKey);
        // Draft is used when the quality item is missing or "Normal". Otherwise the paper decides
        // first: Index4x6, PhotoL, Photo2L and Hagaki always get Photographic, and other sizes get
        // WebPage for "Web_Photographic" and Document for anything else, "Photographic" included.
        // This check needs paperSize set above.
        if (outputQuality == null) {
            parameters.quality = PrintQuality.Draft;
        } else if (outputQuality.getValue().equals("Normal")) {
            parameters.quality = PrintQuality.Draft;
        } else {
            if (parameters.paperSize.equals(MediaSize.Index4x6)
                    || parameters.paperSize.equals(MediaSize.PhotoL)
                    || parameters.paperSize.equals(MediaSize.Photo2L)
                    || parameters.paperSize.equals(MediaSize.Hagaki)) {
                parameters.quality = PrintQuality.Photographic;
            } else {
                if (outputQuality.getValue().equals("Web_Photographic")) {
                    parameters.quality = PrintQuality.WebPage;
                } else {
                    parameters.quality = PrintQuality.Document;
                }
            }
        }

        // PrintParameters.colorMatching
        String colorMode = "com.obvovan.mfc.brprint.vendorid.CopyPrint";
        CJT.VendorTicketItem printAdjustmentMode =
                getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()), colorMode);
        // Only the presence of this vendor id counts and its value is ignored; nothing here resets
        // colorMatching when it is absent, and the CDLabelCopy check below can also set
        // CopyQuality.
        if (printAdjustmentMode != null) {
            parameters.colorMatching = PrintColorMatching.CopyQuality;
        }

        // Print Duplex
        parameters.duplex = Duplex.values()[CDD2BR_PRINTDUPLEX.get(ticketTaxes
                .getDuplex().getType())];

        // Media Type
        String mediaTypeKey = Preconditions.checkNotNull("PageMediaType");
        CJT.VendorTicketItem mediaType =
                getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()), mediaTypeKey);

        // A missing PageMediaType logs a warning and falls back to plain paper, as does any
        // unrecognised value. On CDLabel paper the ink and glossy choices switch to their CD-label
        // media types, which is why paperSize must be set before this point.
        if (mediaType == null) {
            // If not found, use plain paper
            Log.w(TAG, "setToPrintSettingInfo VendorTicketItem(" + mediaTypeKey
                    + ") is null. set PRINT_SETTING_PLAINPAPER");
            parameters.mediaType = PrintMediaType.Plain;
        } else if (mediaType.getValue().equals("Inkjet")) {
            if (parameters.paperSize == MediaSize.CDLabel) {
                parameters.mediaType = PrintMediaType.NormalCDLabel;
            } else {
                parameters.mediaType = PrintMediaType.InkjetPaper;
            }
        } else if (mediaType.getValue().equals("PhotographicGlossy")) {
            if (parameters.paperSize == MediaSize.CDLabel) {
                parameters.mediaType = PrintMediaType.PhotographicCDLabel;
            } else {
                parameters.mediaType = PrintMediaType.Photographic;
            }
        } else {
            parameters.mediaType = PrintMediaType.Plain;
        }

        // Input Tray
        CJT.VendorTicketItem inputTray =
                getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()), "Input_Tray_unit");
        // A missing item and an unrecognised value both give AutoTray.
        if (inputTray != null) {
            if (inputTray.getValue().equals("Auto")) {
                parameters.paperFeedingTray = PaperFeedingTray.AutoTray;
            } else if (inputTray.getValue().equals("MPTray")) {
                parameters.paperFeedingTray = PaperFeedingTray.MPTray;
            } else if (inputTray.getValue().equals("Tray1")) {
                parameters.paperFeedingTray = PaperFeedingTray.Tray1;
            } else if (inputTray.getValue().equals("Tray2")) {
                parameters.paperFeedingTray = PaperFeedingTray.Tray2;
            } else if (inputTray.getValue().equals("Tray3")) {
                parameters.paperFeedingTray = PaperFeedingTray.Tray3;
            } else if (inputTray.getValue().equals("Tray4")) {
                parameters.paperFeedingTray = PaperFeedingTray.Tray4;
            } else if (inputTray.getValue().equals("Tray5")) {
                parameters.paperFeedingTray = PaperFeedingTray.Tray5;
            } else {
                parameters.paperFeedingTray = PaperFeedingTray.AutoTray;
            }
        } else {
            parameters.paperFeedingTray = PaperFeedingTray.AutoTray;
        }

        // Output Bin
        CJT.VendorTicketItem outputBin =
                getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()), "Output_Bin_unit");
        // Unlike the input tray, a missing output bin item gives Unknown while an unrecognised
        // value gives Auto_Output.
        if (outputBin != null) {
            if (outputBin.getValue().equals("Auto")) {
                parameters.paperEjectionTray = PaperEjectionTray.Auto_Output;
            } else if (outputBin.getValue().equals("Tray1_Output")) {
                parameters.paperEjectionTray = PaperEjectionTray.Tray1_Output;
            } else if (outputBin.getValue().equals("Output_Mailbox1")) {
                parameters.paperEjectionTray = PaperEjectionTray.Mailbox1_Output;
            } else if (outputBin.getValue().equals("Output_Mailbox2")) {
                parameters.paperEjectionTray = PaperEjectionTray.Mailbox2_Output;
            } else if (outputBin.getValue().equals("Output_Mailbox3")) {
                parameters.paperEjectionTray = PaperEjectionTray.Mailbox3_Output;
            } else if (outputBin.getValue().equals("Output_Mailbox4")) {
                parameters.paperEjectionTray = PaperEjectionTray.Mailbox4_Output;
            } else if (outputBin.getValue().equals("Output_Sorter")) {
                parameters.paperEjectionTray = PaperEjectionTray.Mx_Sorter;
            } else if (outputBin.getValue().equals("Output_Stacker")) {
                parameters.paperEjectionTray = PaperEjectionTray.Mx_Stacker;
            } else {
                parameters.paperEjectionTray = PaperEjectionTray.Auto_Output;
            }
        } else {
            parameters.paperEjectionTray = PaperEjectionTray.Unknown;
        }

        // StdTray 自動切替機能
        CJT.VendorTicketItem useStdTray =
                getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()), "Use_StdTray_When_Full");
        // Boolean.valueOf is true only for "true" in any letter case; other text and a missing
        // item give false.
        if (useStdTray != null && useStdTray.getValue() != null) {
            parameters.useStdTrayWhenFull = Boolean.valueOf(useStdTray.getValue());
        } else {
            parameters.useStdTrayWhenFull = false;
        }

        // CDLabel コピー時の色合わせ
        CJT.VendorTicketItem cdLabelCopy =
                getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()), "CDLabelCopy");
        // A true CDLabelCopy sets CopyQuality; a false one leaves whatever the earlier vendor-id
        // check chose.
        if (cdLabelCopy != null && cdLabelCopy.getValue() != null) {
            if (Boolean.valueOf(cdLabelCopy.getValue())) {
                parameters.colorMatching = PrintColorMatching.CopyQuality;
            }
        }

        // CDLabel の印刷品質
        CJT.VendorTicketItem cdLabelPrintQuality =
                getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()), "CDLabelPrintQuality");
        // An unrecognised quality value or a missing item leaves cdLabelPrintQuality as it was.
        if (cdLabelPrintQuality != null && cdLabelPrintQuality.getValue() != null) {
            if (cdLabelPrintQuality.getValue().equals("CDLabelMediaNormal")) {
                parameters.cdLabelPrintQuality = PrintColorMatching.ContentOriginal;
            } else if (cdLabelPrintQuality.getValue().equals("CDLabelMediaSlowDrying")) {
                parameters.cdLabelPrintQuality = PrintColorMatching.SlowDryPrint;
            }
        }

        // Margin の設定
        CJT.MarginsTicketItem marginTicket = ticketTaxes.getMargins();
        // Every branch here assigns margin, so this block decides the final value over the
        // top-margin check above. CDLabel paper is checked first; otherwise all four margins at 0
        // mean Borderless. Example: top 0 with left 3000 first gives Borderless, then ends as
        // Normal here.
        if (marginTicket == null) {
            parameters.margin = PrintMargin.Normal;
        } else {
            if (parameters.paperSize == MediaSize.CDLabel) {
                parameters.margin = PrintMargin.CDLabel;
            } else if (marginTicket.getTopMicrons() == 0 && marginTicket.getBottomMicrons() == 0 && marginTicket.getLeftMicrons() == 0 && marginTicket.getRightMicrons() == 0) {
                parameters.margin = PrintMargin.Borderless;
            } else {
                parameters.margin = PrintMargin.Normal;
            }
        }

        return parameters;
    }

	/**
	 * Fills scan parameters from the scan ticket and the device's scanner capabilities and returns
	 * the same object. Special scan modes are set in a fixed order in which later checks override
	 * earlier ones: label shape from document size, then copy, then CDLabelCopy; when none
	 * applies, specialScanMode keeps its prior value.
	 */
	public static ScanParameters setToScanParameters(ScanParameters scanParameters, CJT.ScanTicketSection scanTicketSection, IConnector connector) {
		// DocumentSize
		int widthInMicrons = scanTicketSection.getMediaSize().getWidthMicrons();
		int heightInMicrons = scanTicketSection.getMediaSize().getHeightMicrons();
		Pair<Integer, Integer> key = Pair.create(widthInMicrons, heightInMicrons);
		// A 0 by 0 size, the "Auto" custom option, turns on automatic size detection; documentSize
		// still gets the A4 fallback because no table row matches 0 by 0.
		if (key.first == 0 && key.second == 0) {
			scanParameters.autoDocumentSizeScan = true;
		} else {
			scanParameters.autoDocumentSizeScan = false;
		}
		// The micron table keeps label, jacket and business-card sizes apart, so the CDLabel and
		// CDJacket checks below can fire; 91000 by 55000 becomes BusinessCardLandscape.
		scanParameters.documentSize = MediaSize.values()[CDDMICRONS2BR_SCANMEDIASIZE.get(key)];
		scanParameters.duplex = Duplex.values()[CDD2BR_SCANDUPLEX.get(scanTicketSection.getDuplex().getType())];
		// Special scan mode
		if(scanParameters.documentSize==MediaSize.CDLabel){
			scanParameters.specialScanMode = ScanSpecialMode.LABEL_SCAN_CIRCLE;
		}
		if(scanParameters.documentSize==MediaSize.CDJacket){
			scanParameters.specialScanMode = ScanSpecialMode.LABEL_SCAN_SQUARE;
		}
		// setScanType runs before the copy check and reads the same copy flag, which it uses to
		// choose DPI_300x300 for colour copies.
		setScanType(scanParameters, scanTicketSection);
		if(scanTicketSection.getCopy().getIsEnable()){
			scanParameters.specialScanMode = ScanSpecialMode.COPYQUALITY_SCAN;
		}
		// CDLabel
		CJT.VendorTicketItem vendorTicketItemDpi = getVendorTicketItem(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(
				scanTicketSection.getVendorTicketItemList()), "CDLabelCopy");
		if (vendorTicketItemDpi != null) {
			if(vendorTicketItemDpi.getValue() != null){
				if(Boolean.valueOf(vendorTicketItemDpi.getValue())){
					scanParameters.specialScanMode = ScanSpecialMode.LABEL_COPYQUALITY_SCAN;
				}
			}
		}
		// The paper source is chosen only when the device has a scanner part; otherwise
		// paperSource keeps its prior value.
		Device device = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(connector).getDevice();
		if (device != null && device.scanner != null) {
			setPaperSource(scanParameters, device.scanner.capabilities);
		}
		return scanParameters;
	}

	/**
	 * Simplex tries the flatbed first, then the ADF simplex list; duplex tries only the ADF duplex
	 * list. A source is used only when the device lists it and its size list for that scan type
	 * holds documentSize, and AUTO is the fallback. Example: simplex Legal with a flatbed list
	 * lacking Legal and an ADF list holding it gives ADF.
	 */
	private static void setPaperSource(ScanParameters scanParameters, ScanCapabilities capabilities) {

		if (scanParameters.duplex == Duplex.Simplex) {
			if (capabilities.paperSources.contains(ScanPaperSource.FB) && capabilities.documentSizes.containsKey(ScanType.FlatbedScan)) {
				if (capabilities.documentSizes.get(ScanType.FlatbedScan).contains(scanParameters.documentSize)) {
					scanParameters.paperSource = ScanPaperSource.FB;
					return;
				}
			}
			if (capabilities.paperSources.contains(ScanPaperSource.ADF) && capabilities.documentSizes.containsKey(ScanType.ADFSimplexScan)) {
				if (capabilities.documentSizes.get(ScanType.ADFSimplexScan).contains(scanParameters.documentSize)) {
					scanParameters.paperSource = ScanPaperSource.ADF;
					return;
				}
			}
		} else if (capabilities.paperSources.contains(ScanPaperSource.ADF) && capabilities.documentSizes.containsKey(ScanType.ADFDuplexScan)) {
			if (capabilities.documentSizes.get(ScanType.ADFDuplexScan).contains(scanParameters.documentSize)) {
				scanParameters.paperSource = ScanPaperSource.ADF;
				return;
			}
		}
		scanParameters.paperSource = ScanPaperSource.AUTO;
	}

	/**
	 * The table always returns a pair, the A4 one for a name with no row or for null.
	 */
	public static Pair<Integer, Integer> getMicrons(CDD.MediaSize.Name mediaSize) {
		return com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(CDDMEDIASIZE2MICRONS.get(mediaSize));
	}

	/**
	 * brSize is a MediaSize ordinal; unlisted ordinals give ISO_A4. Example:
	 * MediaSize.Letter.ordinal() gives NA_LETTER.
	 */
	public static CDD.MediaSize.Name getScanMediaSize(int brSize) {
		return com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(BR_SCANMEDIASIZE2CDDSIZE.get(brSize));
	}

	/**
	 * Same lookup as the ticket-item overload; a null pair or an unlisted one gives ISO_A4.
	 */
	public static CDD.MediaSize.Name getMediaSize(Pair<Integer, Integer> pair) {
		return com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(MICRONS2MEDIASIZE.get(pair));
	}

	/**
	 * Derives colour and resolution from the colour option's vendor id, the same ids
	 * getScannerDescriptionSection emits. "Color" is full colour at DPI_300x300 for no duplex or
	 * copy and DPI_200x200 otherwise; "FastColor" is full colour at DPI_100x100; any other id is
	 * black and white at DPI_200x200. Example: "Color" with LONG_EDGE and copy off gives
	 * DPI_200x200.
	 */
	static void setScanType(ScanParameters scanParameters,CJT.ScanTicketSection scanTicketSection) {
		String color = scanTicketSection.getColor().getVendorId();
		CDD.Duplex.Type duplex = scanTicketSection.getDuplex().getType();
		if(color ==null){
			color = "Color";
		}
		if(color.equals("Color")){
			scanParameters.colorType = ColorProcessing.FullColor;
			if(duplex.equals(CDD.Duplex.Type.NO_DUPLEX)||scanTicketSection.getCopy().getIsEnable()){
				scanParameters.resolution = ScanResolution.DPI_300x300.getResolution();
			}else{
				scanParameters.resolution = ScanResolution.DPI_200x200.getResolution();
			}
		}else if(color.equals("FastColor")){
			scanParameters.colorType = ColorProcessing.FullColor;
			scanParameters.resolution = ScanResolution.DPI_100x100.getResolution();
		}else{
			scanParameters.colorType = ColorProcessing.BlackAndWhite;
			scanParameters.resolution = ScanResolution.DPI_200x200.getResolution();
		}
	}

	/**
	 * True when scan and print agree on DPI and on exact micron width and height. The print DPI is
	 * the height of PrintResolution.DPI_300x300 for "Photographic" or "Web_Photographic" and of
	 * DPI_150x150 otherwise. The print ticket needs a PageOutputQuality item, since its value is
	 * read straight after checkNotNull.
	 */
	public static boolean isThroughCopy(CJT.CloudJobTicket scanTicket, CJT.CloudJobTicket printTicket) {
		CJT.ScanTicketSection scanTicketSection = scanTicket.getScan();
		CJT.PrintTicketSection printTicketSection = printTicket.getPrint();
		PrintParameters printParameters = new PrintParameters();
		// Only the horizontal scan DPI is compared, against the print resolution's height field.
		int scanDPI = scanTicketSection.getDpi().getHorizontalDpi();
		int printDPI = 0;
		int scanHeight = scanTicketSection.getMediaSize().getHeightMicrons();
		int scanWidht = scanTicketSection.getMediaSize().getWidthMicrons();
		int printHeight = 0;
		int printWidth = 0;
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(printTicketSection.getMediaSize().getWidthMicrons(),printTicketSection.getMediaSize().getHeightMicrons());
		printParameters.paperSize = MediaSize.values()[CDD2BR_MEDIASIZE.get(MICRONS2MEDIASIZE.get(key))];

		String tag = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("PageOutputQuality");
		String photographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Photographic");
		String webphotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Web_Photographic");
		CJT.VendorTicketItem printpDPI = getVendorTicketItem(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(
				printTicketSection.getVendorTicketItemList()), tag);
		boolean isPrintPhotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(photographic)||
				com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(webphotographic);
		if(isPrintPhotographic ){
			printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
			printDPI = printParameters.resolution.height;
		}else{
			printParameters.resolution = PrintResolution.DPI_150x150.getResolution();
			printDPI = printParameters.resolution.height;
		}
		printHeight = printTicketSection.getMediaSize().getHeightMicrons();
		printWidth = printTicketSection.getMediaSize().getWidthMicrons();
		return scanDPI==printDPI && scanHeight==printHeight && scanWidht==printWidth;

	}

	/**
	 * Same DPI rule as isThroughCopy, but a missing PageOutputQuality is treated as
	 * "Photographic", so the result is the DPI_300x300 height unless the ticket names another
	 * quality, which gives the DPI_150x150 height, on both axes of the Point.
	 */
	public static Point getPrintDPI(CJT.CloudJobTicket printTicket) {
		CJT.PrintTicketSection printTicketSection = printTicket.getPrint();
		PrintParameters printParameters = new PrintParameters();
		int printDPI = 0;
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(printTicketSection.getMediaSize().getWidthMicrons(),printTicketSection.getMediaSize().getHeightMicrons());
		printParameters.paperSize = MediaSize.values()[CDD2BR_MEDIASIZE.get(MICRONS2MEDIASIZE.get(key))];

		String tag = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("PageOutputQuality");
		String photographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Photographic");
		String webphotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Web_Photographic");
		CJT.VendorTicketItem printpDPI = getVendorTicketItem(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(
				printTicketSection.getVendorTicketItemList()), tag);
		CJT.VendorTicketItem defaultVendorTicketItem = null;
		if(printpDPI == null){
			defaultVendorTicketItem = CJT.VendorTicketItem.newBuilder().setValue("Photographic").build();
		}
		boolean isPrintPhotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI == null ? defaultVendorTicketItem : printpDPI).getValue().equals(photographic)||
				com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI == null ? defaultVendorTicketItem : printpDPI).getValue().equals(webphotographic);
		if(isPrintPhotographic){
			printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
			printDPI = printParameters.resolution.height;
		}else{
			printParameters.resolution = PrintResolution.DPI_150x150.getResolution();
			printDPI = printParameters.resolution.height;
		}
		return new Point(printDPI,printDPI);
	}
	/**
	 * hidden forces DPI_300x300 whatever the ticket says; otherwise the rule is that of the
	 * one-argument overload, including the "Photographic" default for a missing item.
	 */
	public static Point getPrintDPI(CJT.CloudJobTicket printTicket, boolean hidden) {
		CJT.PrintTicketSection printTicketSection = printTicket.getPrint();
		PrintParameters printParameters = new PrintParameters();
		int printDPI = 0;
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(printTicketSection.getMediaSize().getWidthMicrons(),printTicketSection.getMediaSize().getHeightMicrons());
		printParameters.paperSize = MediaSize.values()[CDD2BR_MEDIASIZE.get(MICRONS2MEDIASIZE.get(key))];

		String tag = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("PageOutputQuality");
		String photographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Photographic");
		String webphotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Web_Photographic");
		CJT.VendorTicketItem printpDPI = getVendorTicketItem(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(
				printTicketSection.getVendorTicketItemList()), tag);
		CJT.VendorTicketItem defaultVendorTicketItem = null;
		if(printpDPI == null){
			defaultVendorTicketItem = CJT.VendorTicketItem.newBuilder().setValue("Photographic").build();
		}
		boolean isPrintPhotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI == null ? defaultVendorTicketItem : printpDPI).getValue().equals(photographic)||
				com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI == null ? defaultVendorTicketItem : printpDPI).getValue().equals(webphotographic);
		if(hidden){
			printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
		}else{
			if(isPrintPhotographic){
				printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
			}else{
				printParameters.resolution = PrintResolution.DPI_150x150.getResolution();
			}
		}
		printDPI = printParameters.resolution.height;
		return new Point(printDPI,printDPI);
	}

	/**
	 * Raises the DPI for small sizes: for Index4x6, PhotoL, Photo2L, Hagaki, A5 and A6,
	 * photographic quality gives DPI_600x600 and anything else DPI_300x300, while other sizes get
	 * DPI_300x300 and DPI_150x150. Unlike getPrintDPI, a missing PageOutputQuality has no default
	 * here. Example: Hagaki with "Web_Photographic" gives DPI_600x600.
	 */
	public static Point getPhotoPrintDPI(CJT.CloudJobTicket printTicket) {
		CJT.PrintTicketSection printTicketSection = printTicket.getPrint();
		PrintParameters printParameters = new PrintParameters();
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(printTicketSection.getMediaSize().getWidthMicrons(),printTicketSection.getMediaSize().getHeightMicrons());
		printParameters.paperSize = MediaSize.values()[CDD2BR_MEDIASIZE.get(MICRONS2MEDIASIZE.get(key))];

		String tag = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("PageOutputQuality");
		String photographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Photographic");
		String webphotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Web_Photographic");
		CJT.VendorTicketItem printpDPI = getVendorTicketItem(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(
				printTicketSection.getVendorTicketItemList()), tag);
		if (printParameters.paperSize.equals(MediaSize.Index4x6) || printParameters.paperSize.equals(MediaSize.PhotoL) ||
				printParameters.paperSize.equals(MediaSize.Photo2L) ||  printParameters.paperSize.equals(MediaSize.Hagaki)||
				printParameters.paperSize.equals(MediaSize.A5)
				|| printParameters.paperSize.equals(MediaSize.A6)){
			if(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(photographic)||
					com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(webphotographic)){
				printParameters.resolution = PrintResolution.DPI_600x600.getResolution();
			}else{
				printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
			}
		}else{
			if(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(photographic)||
					com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(webphotographic)){
				printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
			}else{
				printParameters.resolution = PrintResolution.DPI_150x150.getResolution();
			}
		}
		int printDPI = printParameters.resolution.height;
		return new Point(printDPI,printDPI);
	}

	/**
	 * hidden picks the higher DPI of each size group, DPI_600x600 for the small sizes and
	 * DPI_300x300 for the rest, without reading the quality item's value; without hidden the
	 * one-argument rule applies.
	 */
	public static Point getPhotoPrintDPI(CJT.CloudJobTicket printTicket, boolean hidden) {
		CJT.PrintTicketSection printTicketSection = printTicket.getPrint();
		PrintParameters printParameters = new PrintParameters();
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(printTicketSection.getMediaSize().getWidthMicrons(),printTicketSection.getMediaSize().getHeightMicrons());
		printParameters.paperSize = MediaSize.values()[CDD2BR_MEDIASIZE.get(MICRONS2MEDIASIZE.get(key))];

		String tag = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("PageOutputQuality");
		String photographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Photographic");
		String webphotographic = com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull("Web_Photographic");
		CJT.VendorTicketItem printpDPI = getVendorTicketItem(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(
				printTicketSection.getVendorTicketItemList()), tag);
		if (printParameters.paperSize.equals(MediaSize.Index4x6) || printParameters.paperSize.equals(MediaSize.PhotoL) ||
				printParameters.paperSize.equals(MediaSize.Photo2L) ||  printParameters.paperSize.equals(MediaSize.Hagaki)||
				printParameters.paperSize.equals(MediaSize.A5)
				|| printParameters.paperSize.equals(MediaSize.A6)){
			if(hidden){
				printParameters.resolution = PrintResolution.DPI_600x600.getResolution();
			}else{
				if(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(photographic)||
						com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(webphotographic)){
					printParameters.resolution = PrintResolution.DPI_600x600.getResolution();
				}else{
					printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
				}
			}
		}else{
			if(hidden){
				printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
			}else{
				if(com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(photographic)||
						com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull(printpDPI).getValue().equals(webphotographic)){
					printParameters.resolution = PrintResolution.DPI_300x300.getResolution();
				}else{
					printParameters.resolution = PrintResolution.DPI_150x150.getResolution();
				}
			}
		}
		int printDPI = printParameters.resolution.height;
		return new Point(printDPI,printDPI);
	}

	/**
	 * Loads any description asset by path with the same Gson setup as init, but returns it instead
	 * of storing it. A null parse result becomes a JsonParseException; each catch rethrows
	 * unchanged, so callers see the original exception type, and finally closes the stream
	 * whenever open succeeded.
	 */
	public static CDD.CloudDeviceDescription loadCdd(Context context, String path) throws IOException {
		Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(GeneratedMessage.class, new ProtoTypeAdapter()).create();
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(path);
			CDD.CloudDeviceDescription cdd = gson.fromJson(
                    new BufferedReader(new InputStreamReader(is, "UTF-8")), CDD.CloudDeviceDescription.class);
			if (cdd == null) {
				throw new JsonParseException("loadCdd() paused result fromJson=null");
			}
			return cdd;
		} catch (JsonSyntaxException e) {
			throw e;
		} catch (JsonParseException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Keeps the sizes, duplex modes and colour options of deviceScannerDesc that deviceDesc also
	 * lists, in deviceScannerDesc's order: sizes match by exact micron width and height, duplex by
	 * type, colour by vendor id. DPI and the other sections are not carried over. Example: a
	 * CUSTOM 91000 by 55000 size survives only if deviceDesc has an option of those microns,
	 * whatever its name.
	 */
	public static CDD.ScannerDescriptionSection getFilteredScannerDescriptionSection(CDD.ScannerDescriptionSection deviceScannerDesc,
																				 CDD.ScannerDescriptionSection deviceDesc) {
		CDD.ScannerDescriptionSection.Builder filteredScannerDescriptionSection = CDD.ScannerDescriptionSection.newBuilder();
		//Size
		List<CDD.MediaSize.Option> brSupportSizeOptions = deviceDesc.getSize().getOptionList();
		List<CDD.MediaSize.Option> deviceDescSizeOptions = deviceScannerDesc.getSize().getOptionList();
		CDD.MediaSize.Option newSizeOption;
		for (CDD.MediaSize.Option nativeSizeOption : deviceDescSizeOptions) {
			boolean mediaSizeExist = false;
			for (CDD.MediaSize.Option brSupportItem : brSupportSizeOptions) {
				if ((nativeSizeOption.getWidthMicrons() == brSupportItem.getWidthMicrons()) && (nativeSizeOption.getHeightMicrons() == brSupportItem.getHeightMicrons())) {
					mediaSizeExist = true;
					break;
				}
			}
			if (mediaSizeExist) {
				newSizeOption = CDD.MediaSize.Option.newBuilder()
						.setName(nativeSizeOption.getName())
						.setWidthMicrons(nativeSizeOption.getWidthMicrons())
						.setHeightMicrons(nativeSizeOption.getHeightMicrons())
						.build();
				// Each kept size is rebuilt with name and microns only, so other fields of the
				// source option are not copied.
				Preconditions.checkNotNull(filteredScannerDescriptionSection).getSizeBuilder().addOption(newSizeOption);
			}
		}
		//Duplex
		List<CDD.Duplex.Option> brSupportDuplexOptions = deviceDesc.getDuplex().getOptionList();
		List<CDD.Duplex.Option> deviceDescDuplexOptions = deviceScannerDesc.getDuplex().getOptionList();
		CDD.Duplex.Option newDuplexOption;
		for (CDD.Duplex.Option nativeDuplexOption : deviceDescDuplexOptions) {
			boolean exist = false;
			for (CDD.Duplex.Option brSupportItem : brSupportDuplexOptions){
				if (nativeDuplexOption.getType().equals(brSupportItem.getType())){
					exist = true;
					break;
				}
			}
			if (exist){
				newDuplexOption = CDD.Duplex.Option.newBuilder()
						.setType(nativeDuplexOption.getType())
						.build();
				Preconditions.checkNotNull(filteredScannerDescriptionSection).getDuplexBuilder().addOption(newDuplexOption);
			}
		}
		//Color
		List<CDD.Color.Option> brSupportColorOptions = deviceDesc.getColor().getOptionList();
		List<CDD.Color.Option> deviceDescColorOptions = deviceScannerDesc.getColor().getOptionList();
		CDD.Color.Option newColorOption;
		for (CDD.Color.Option nativeColorOption : deviceDescColorOptions) {
			boolean exist = false;
			for (CDD.Color.Option brSupportItem : brSupportColorOptions){
				// Matching by vendor id keeps "Color" and "FastColor" distinct even though both
				// are full colour, and the kept option takes its type and id from
				// deviceScannerDesc.
				if (nativeColorOption.getVendorId().equals(brSupportItem.getVendorId())){
					exist = true;
					break;
				}
			}
			if (exist){
				newColorOption = CDD.Color.Option.newBuilder()
						.setType(nativeColorOption.getType())
						.setVendorId(nativeColorOption.getVendorId())
						.build();
				Preconditions.checkNotNull(filteredScannerDescriptionSection).getColorBuilder().addOption(newColorOption);
			}
		}
		return Preconditions.checkNotNull(filteredScannerDescriptionSection.build());
	}

    // Builds a new PrinterDescriptionSection that keeps the MediaSize, Duplex, Color, Margins,
    // PageOrientation, FitToPage and vendor capability options that appear in both `section` and `p`,
    // and the lower of the two copy limits.
    public static PrinterDescriptionSection getFilteredPrinterDescriptionSection(PrinterDescriptionSection section, PrinterDescriptionSection p) {
        // section supplies the option data and order, and p only decides which options survive.
        // Media sizes match by microns and keep section's name; colour options are rebuilt with
        // type only, so vendor ids from section are dropped.
        PrinterDescriptionSection.Builder s = PrinterDescriptionSection.newBuilder();
        List<CDD.MediaSize.Option> sOptionList = section.getMediaSize().getOptionList();
        List<CDD.MediaSize.Option> pOptionList = p.getMediaSize().getOptionList();
        for (CDD.MediaSize.Option sOption : sOptionList) {
            boolean ifAdd = false;
            Iterator<CDD.MediaSize.Option> localIterator = pOptionList.iterator();
            while (localIterator.hasNext()) {
                CDD.MediaSize.Option pOption = localIterator.next();
                if (sOption.getWidthMicrons() == pOption.getWidthMicrons() && sOption.getHeightMicrons() == pOption.getHeightMicrons()) {
                    ifAdd = true;
                    break;
                }
            }
            if (ifAdd) {
                CDD.MediaSize.Option option = CDD.MediaSize.Option.newBuilder().setName(sOption.getName()).setWidthMicrons(sOption.getWidthMicrons()).setHeightMicrons(sOption.getHeightMicrons()).build();
                Preconditions.checkNotNull(s).getMediaSizeBuilder().addOption(option);
            }
        }
        List<CDD.Duplex.Option> sDuplexOptionList = section.getDuplex().getOptionList();
        List<CDD.Duplex.Option> pDuplexOptionList = p.getDuplex().getOptionList();
        for (CDD.Duplex.Option sDuplexOption : sDuplexOptionList) {
            boolean ifAdd = false;
            Iterator<CDD.Duplex.Option> localIterator = pDuplexOptionList.iterator();
            while (localIterator.hasNext()) {
                CDD.Duplex.Option pDuplexOption = localIterator.next();
                if (sDuplexOption.getType().equals(pDuplexOption.getType())) {
                    ifAdd = true;
                    break;
                }
            }
            if (ifAdd) {
                CDD.Duplex.Option option = CDD.Duplex.Option.newBuilder().setType(sDuplexOption.getType()).build();
                Preconditions.checkNotNull(s).getDuplexBuilder().addOption(option);
            }
        }
        List<CDD.Color.Option> sColorOptionList = section.getColor().getOptionList();
        List<CDD.Color.Option> pColorOptionList = p.getColor().getOptionList();
        for (CDD.Color.Option sColorOption : sColorOptionList) {
            boolean ifAdd = false;
            Iterator<CDD.Color.Option> localIterator = pColorOptionList.iterator();
            while (localIterator.hasNext()) {
                CDD.Color.Option pColorOption = localIterator.next();
                if (sColorOption.getType().equals(pColorOption.getType())) {
                    ifAdd = true;
                    break;
                }
            }
            if (ifAdd) {
                CDD.Color.Option option = CDD.Color.Option.newBuilder().setType(sColorOption.getType()).build();
                Preconditions.checkNotNull(s).getColorBuilder().addOption(option);
            }
        }
        Copies sCopies = section.getCopies();
        Copies pCopies = p.getCopies();
        int copiesMax = 0;
        // The maximum is the smaller of the two. The default is section's when below that maximum,
        // otherwise 1. Example: section max 99 default 2 with p max 10 gives max 10 and default 2;
        // a section default of 20 would give 1.
        if (sCopies.getMax() < pCopies.getMax()) {
            copiesMax = sCopies.getMax();
        } else {
            copiesMax = pCopies.getMax();
        }
        int copiesDefault = sCopies.getDefault();
        if (copiesDefault < copiesMax) {
            copiesDefault = sCopies.getDefault();
        } else {
            copiesDefault = 1;
        }
        Preconditions.checkNotNull(s).getCopiesBuilder().setDefault(copiesDefault).setMax(copiesMax).build();
        List<Margins.Option> sMarginsOptionList = section.getMargins().getOptionList();
        List<Margins.Option> pMarginsOptionList = p.getMargins().getOptionList();
        Margins.Builder marBuilder = Preconditions.checkNotNull(s).getMarginsBuilder();
        // Margin options are copied whole from section, not rebuilt, when p lists the same type.
        for (Margins.Option sMarginsOption : sMarginsOptionList) {
            for (Margins.Option pMarginsOption : pMarginsOptionList) {
                if (sMarginsOption.getType().equals(pMarginsOption.getType())) {
                    marBuilder.addOption(Margins.Option.newBuilder(sMarginsOption).build());
                    break;
                }
            }
        }
        // From here each select-type vendor capability is intersected by option value. Its entry
        // is added even when either side lacks the id, then with an empty option list, and it is
        // rebuilt with id and options only, so no capability type is set on it.
        List<VendorCapability> sVendorCapabilityList = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityList = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilder = VendorCapability.newBuilder();
        SelectCapability.Builder selListBuilderItem = SelectCapability.newBuilder();
        VendorCapability sVendorCapability = null;
        // Each block takes the first capability with its id on each side; a later capability with
        // the same id on either side is ignored.
        Iterator<VendorCapability> localIterator = sVendorCapabilityList.iterator();
        while (localIterator.hasNext()) {
            VendorCapability temVendorCapability = localIterator.next();
            if ("PageOutputQuality".equals(temVendorCapability.getId())) {
                sVendorCapability = temVendorCapability;
                break;
            }
        }
        VendorCapability pVendorCapability = null;
        localIterator = pVendorCapabilityList.iterator();
        while (localIterator.hasNext()) {
            VendorCapability temVendorCapability = localIterator.next();
            if ("PageOutputQuality".equals(temVendorCapability.getId())) {
                pVendorCapability = temVendorCapability;
                break;
            }
        }
        if (pVendorCapability != null && sVendorCapability != null) {
            List<SelectCapability.Option> sVoptionCapList = Preconditions.checkNotNull(sVendorCapability).getSelectCap().getOptionList();
            List<SelectCapability.Option> pVoptionCapList = Preconditions.checkNotNull(pVendorCapability).getSelectCap().getOptionList();
            for (SelectCapability.Option sVoption : sVoptionCapList) {
                boolean ifAdd = false;
                Iterator<SelectCapability.Option> localIterator2 = pVoptionCapList.iterator();
                while (localIterator2.hasNext()) {
                    SelectCapability.Option pVoption = localIterator2.next();
                    if (sVoption.getValue().equals(pVoption.getValue())) {
                        ifAdd = true;
                        break;
                    }
                }
                if (ifAdd) {
                    SelectCapability.Option option = SelectCapability.Option.newBuilder().setValue(sVoption.getValue()).build();
                    selListBuilderItem.addOption(option);
                }
            }
        }
        // PageOutputQuality is always added, as the entry that the DPI helpers read from tickets
        // built against this description.
        Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilder.setId("PageOutputQuality").setSelectCap(selListBuilderItem.build()).build());
        List<VendorCapability> sVendorCapabilityListMedia = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListMedia = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderMedia = VendorCapability.newBuilder();
        SelectCapability.Builder selLisBuilderdItemMedia = SelectCapability.newBuilder();
        VendorCapability sVendorCapabilityMedia = null;
        Iterator<VendorCapability> localIteratorMedia = sVendorCapabilityListMedia.iterator();
        while (localIteratorMedia.hasNext()) {
            VendorCapability temVendorCapabilityMedia = localIteratorMedia.next();
            if ("PageMediaType".equals(temVendorCapabilityMedia.getId())) {
                sVendorCapabilityMedia = temVendorCapabilityMedia;
                break;
            }
        }
        VendorCapability pVendorCapabilityMedia = null;
        localIteratorMedia = pVendorCapabilityListMedia.iterator();
        while (localIteratorMedia.hasNext()) {
            VendorCapability temVendorCapabilityMedia = localIteratorMedia.next();
            if ("PageMediaType".equals(temVendorCapabilityMedia.getId())) {
                pVendorCapabilityMedia = temVendorCapabilityMedia;
                break;
            }
        }
        if (pVendorCapabilityMedia != null && sVendorCapabilityMedia != null) {
            List<SelectCapability.Option> sVoptionCapList = Preconditions.checkNotNull(sVendorCapabilityMedia).getSelectCap().getOptionList();
            List<SelectCapability.Option> pVoptionCapList = Preconditions.checkNotNull(pVendorCapabilityMedia).getSelectCap().getOptionList();
            for (SelectCapability.Option sVoption : sVoptionCapList) {
                boolean ifAdd = false;
                Iterator<SelectCapability.Option> localIterator2 = pVoptionCapList.iterator();
                while (localIterator2.hasNext()) {
                    SelectCapability.Option pVoption = localIterator2.next();
                    if (sVoption.getValue().equals(pVoption.getValue())) {
                        ifAdd = true;
                        break;
                    }
                }
                if (ifAdd) {
                    SelectCapability.Option option = SelectCapability.Option.newBuilder().setValue(sVoption.getValue()).build();
                    selLisBuilderdItemMedia.addOption(option);
                }
            }
        }
        Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderMedia.setId("PageMediaType").setSelectCap(selLisBuilderdItemMedia.build()).build());
        List<VendorCapability> sVendorCapabilityListLayout = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListLayout = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderLayout = VendorCapability.newBuilder();
        SelectCapability.Builder selLisBuilderdItemLayout = SelectCapability.newBuilder();
        VendorCapability sVendorCapabilityLayout = null;
        Iterator<VendorCapability> localIteratorLayout = sVendorCapabilityListLayout.iterator();
        while (localIteratorLayout.hasNext()) {
            VendorCapability temVendorCapabilityLayout = localIteratorLayout.next();
            if ("PageLayout".equals(temVendorCapabilityLayout.getId())) {
                sVendorCapabilityLayout = temVendorCapabilityLayout;
                break;
            }
        }
        VendorCapability pVendorCapabilityLayout = null;
        localIteratorLayout = pVendorCapabilityListLayout.iterator();
        while (localIteratorLayout.hasNext()) {
            VendorCapability temVendorCapabilityLayout = localIteratorLayout.next();
            if ("PageLayout".equals(temVendorCapabilityLayout.getId())) {
                pVendorCapabilityLayout = temVendorCapabilityLayout;
                break;
            }
        }
        if (pVendorCapabilityLayout != null && sVendorCapabilityLayout != null) {
            List<SelectCapability.Option> sVoptionCapList = Preconditions.checkNotNull(sVendorCapabilityLayout).getSelectCap().getOptionList();
            List<SelectCapability.Option> pVoptionCapList = Preconditions.checkNotNull(pVendorCapabilityLayout).getSelectCap().getOptionList();
            for (SelectCapability.Option sVoption : sVoptionCapList) {
                boolean ifAdd = false;
                Iterator<SelectCapability.Option> localIterator2 = pVoptionCapList.iterator();
                while (localIterator2.hasNext()) {
                    SelectCapability.Option pVoption = localIterator2.next();
                    if (sVoption.getValue().equals(pVoption.getValue())) {
                        ifAdd = true;
                        break;
                    }
                }
                if (ifAdd) {
                    SelectCapability.Option option = SelectCapability.Option.newBuilder().setValue(sVoption.getValue()).build();
                    selLisBuilderdItemLayout.addOption(option);
                }
            }
        }
        Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderLayout.setId("PageLayout").setSelectCap(selLisBuilderdItemLayout.build()).build());
        List<VendorCapability> sVendorCapabilityListXlsFitToPage = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListXlsFitToPage = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderXlsFitToPage = VendorCapability.newBuilder();
        SelectCapability.Builder selLisBuilderdItemXlsFitToPage = SelectCapability.newBuilder();
        VendorCapability sVendorCapabilityXlsFitToPage = null;
        Iterator<VendorCapability> localIteratorXlsFitToPage = sVendorCapabilityListXlsFitToPage.iterator();
        while (localIteratorXlsFitToPage.hasNext()) {
            VendorCapability temVendorCapabilityXlsFitToPage = localIteratorXlsFitToPage.next();
            if ("Xls_Fit_to_page".equals(temVendorCapabilityXlsFitToPage.getId())) {
                sVendorCapabilityXlsFitToPage = temVendorCapabilityXlsFitToPage;
                break;
            }
        }
        VendorCapability pVendorCapabilityXlsFitToPage = null;
        localIteratorXlsFitToPage = pVendorCapabilityListXlsFitToPage.iterator();
        while (localIteratorXlsFitToPage.hasNext()) {
            VendorCapability temVendorCapabilityXlsFitToPage = localIteratorXlsFitToPage.next();
            if ("Xls_Fit_to_page".equals(temVendorCapabilityXlsFitToPage.getId())) {
                pVendorCapabilityXlsFitToPage = temVendorCapabilityXlsFitToPage;
                break;
            }
        }
        if (pVendorCapabilityXlsFitToPage != null && sVendorCapabilityXlsFitToPage != null) {
            List<SelectCapability.Option> sVoptionCapList = Preconditions.checkNotNull(sVendorCapabilityXlsFitToPage).getSelectCap().getOptionList();
            List<SelectCapability.Option> pVoptionCapList = Preconditions.checkNotNull(pVendorCapabilityXlsFitToPage).getSelectCap().getOptionList();
            for (SelectCapability.Option sVoption : sVoptionCapList) {
                boolean ifAdd = false;
                Iterator<SelectCapability.Option> localIterator2 = pVoptionCapList.iterator();
                while (localIterator2.hasNext()) {
                    SelectCapability.Option pVoption = localIterator2.next();
                    if (sVoption.getValue().equals(pVoption.getValue())) {
                        ifAdd = true;
                        break;
                    }
                }
                if (ifAdd) {
                    SelectCapability.Option option = SelectCapability.Option.newBuilder().setValue(sVoption.getValue()).build();
                    selLisBuilderdItemXlsFitToPage.addOption(option);
                }
            }
        }
        Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderXlsFitToPage.setId("Xls_Fit_to_page").setSelectCap(selLisBuilderdItemXlsFitToPage.build()).build());
        List<VendorCapability> sVendorCapabilityListXlsPageOrientation = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListXlsPageOrientation = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderXlsPageOrientation = VendorCapability.newBuilder();
        SelectCapability.Builder selLisBuilderdItemXlsPageOrientation = SelectCapability.newBuilder();
        VendorCapability sVendorCapabilityXlsPageOrientation = null;
        Iterator<VendorCapability> localIteratorXlsPageOrientation = sVendorCapabilityListXlsPageOrientation.iterator();
        while (localIteratorXlsPageOrientation.hasNext()) {
            VendorCapability temVendorCapabilityXlsPageOrientation = localIteratorXlsPageOrientation.next();
            if ("Xls_Page_orientation".equals(temVendorCapabilityXlsPageOrientation.getId())) {
                sVendorCapabilityXlsPageOrientation = temVendorCapabilityXlsPageOrientation;
                break;
            }
        }
        VendorCapability pVendorCapabilityXlsPageOrientation = null;
        localIteratorXlsPageOrientation = pVendorCapabilityListXlsPageOrientation.iterator();
        while (localIteratorXlsPageOrientation.hasNext()) {
            VendorCapability temVendorCapabilityXlsPageOrientation = localIteratorXlsPageOrientation.next();
            if ("Xls_Page_orientation".equals(temVendorCapabilityXlsPageOrientation.getId())) {
                pVendorCapabilityXlsPageOrientation = temVendorCapabilityXlsPageOrientation;
                break;
            }
        }
        if (pVendorCapabilityXlsPageOrientation != null && sVendorCapabilityXlsPageOrientation != null) {
            List<SelectCapability.Option> sVoptionCapList = Preconditions.checkNotNull(sVendorCapabilityXlsPageOrientation).getSelectCap().getOptionList();
            List<SelectCapability.Option> pVoptionCapList = Preconditions.checkNotNull(pVendorCapabilityXlsPageOrientation).getSelectCap().getOptionList();
            for (SelectCapability.Option sVoption : sVoptionCapList) {
                boolean ifAdd = false;
                Iterator<SelectCapability.Option> localIterator2 = pVoptionCapList.iterator();
                while (localIterator2.hasNext()) {
                    SelectCapability.Option pVoption = localIterator2.next();
                    if (sVoption.getValue().equals(pVoption.getValue())) {
                        ifAdd = true;
                        break;
                    }
                }
                if (ifAdd) {
                    SelectCapability.Option option = SelectCapability.Option.newBuilder().setValue(sVoption.getValue()).build();
                    selLisBuilderdItemXlsPageOrientation.addOption(option);
                }
            }
        }
        Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderXlsPageOrientation.setId("Xls_Page_orientation").setSelectCap(selLisBuilderdItemXlsPageOrientation.build()).build());
        List<VendorCapability> sVendorCapabilityListPdfConvertMode = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListPdfConvertMode = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderPdfConvertMode = VendorCapability.newBuilder();
        SelectCapability.Builder selLisBuilderdItemPdfConvertMode = SelectCapability.newBuilder();
        VendorCapability sVendorCapabilityPdfConvertMode = null;
        Iterator<VendorCapability> localIteratorPdfConvertMode = sVendorCapabilityListPdfConvertMode.iterator();
        while (localIteratorPdfConvertMode.hasNext()) {
            VendorCapability temVendorCapabilityPdfConvertMode = localIteratorPdfConvertMode.next();
            if ("pdf_convert_mode".equals(temVendorCapabilityPdfConvertMode.getId())) {
                sVendorCapabilityPdfConvertMode = temVendorCapabilityPdfConvertMode;
                break;
            }
        }
        VendorCapability pVendorCapabilityPdfConvertMode = null;
        localIteratorPdfConvertMode = pVendorCapabilityListPdfConvertMode.iterator();
        while (localIteratorPdfConvertMode.hasNext()) {
            VendorCapability temVendorCapabilityPdfConvertMode = localIteratorPdfConvertMode.next();
            if ("pdf_convert_mode".equals(temVendorCapabilityPdfConvertMode.getId())) {
                pVendorCapabilityPdfConvertMode = temVendorCapabilityPdfConvertMode;
                break;
            }
        }
        if (pVendorCapabilityPdfConvertMode != null && sVendorCapabilityPdfConvertMode != null) {
            List<SelectCapability.Option> sVoptionCapList = Preconditions.checkNotNull(sVendorCapabilityPdfConvertMode).getSelectCap().getOptionList();
            List<SelectCapability.Option> pVoptionCapList = Preconditions.checkNotNull(pVendorCapabilityPdfConvertMode).getSelectCap().getOptionList();
            for (SelectCapability.Option sVoption : sVoptionCapList) {
                boolean ifAdd = false;
                Iterator<SelectCapability.Option> localIterator2 = pVoptionCapList.iterator();
                while (localIterator2.hasNext()) {
                    SelectCapability.Option pVoption = localIterator2.next();
                    if (sVoption.getValue().equals(pVoption.getValue())) {
                        ifAdd = true;
                        break;
                    }
                }
                if (ifAdd) {
                    SelectCapability.Option option = SelectCapability.Option.newBuilder().setValue(sVoption.getValue()).build();
                    selLisBuilderdItemPdfConvertMode.addOption(option);
                }
            }
        }
        Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderPdfConvertMode.setId("pdf_convert_mode").setSelectCap(selLisBuilderdItemPdfConvertMode.build()).build());
        List<VendorCapability> sVendorCapabilityListDensity = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListDensity = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderDensity = VendorCapability.newBuilder();
        SelectCapability.newBuilder();
        VendorCapability sVendorCapabilityDensity = null;
        Iterator<VendorCapability> it2 = sVendorCapabilityListDensity.iterator();
        while (it2.hasNext()) {
            VendorCapability temVendorCapabilityDensity = it2.next();
            if ("Density".equals(temVendorCapabilityDensity.getId())) {
                sVendorCapabilityDensity = temVendorCapabilityDensity;
                break;
            }
        }
        VendorCapability pVendorCapabilityDensity = null;
        Iterator<VendorCapability> it3 = pVendorCapabilityListDensity.iterator();
        while (it3.hasNext()) {
            VendorCapability temVendorCapabilityDensity = it3.next();
            if ("Density".equals(temVendorCapabilityDensity.getId())) {
                pVendorCapabilityDensity = temVendorCapabilityDensity;
                break;
            }
        }
        // Density is added only when both sides have it and section's max is non-empty. Both
        // maxima and section's default go through Integer.parseInt, so non-numeric text throws.
        // The smaller maximum wins, and section's default is kept when below it, otherwise the
        // fixed string "5" is used. Example: section max "10" default "3" with p max "8" gives max
        // "8" and default "3".
        if (!(pVendorCapabilityDensity == null || sVendorCapabilityDensity == null)) {
            RangeCapability sRangeCap = Preconditions.checkNotNull(sVendorCapabilityDensity).getRangeCap();
            RangeCapability pRangeCap = Preconditions.checkNotNull(pVendorCapabilityDensity).getRangeCap();
            if (!(sRangeCap.getMax() == null || "".equals(sRangeCap.getMax()))) {
                String max = null;
                if (Integer.parseInt(sRangeCap.getMax()) < Integer.parseInt(pRangeCap.getMax())) {
                    max = sRangeCap.getMax();
                } else {
                    max = pRangeCap.getMax();
                }
                String def = null;
                if (Integer.parseInt(sRangeCap.getDefault()) < Integer.parseInt(max)) {
                    def = sRangeCap.getDefault();
                } else {
                    def = "5";
                }
                Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderDensity.setId("Density").setRangeCap(RangeCapability.getDefaultInstance().toBuilder().setDefault(def).setMax(max).build()).build());
            }
        }
        List<VendorCapability> sVendorCapabilityListRollPrinterCase = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListRollPrinterCase = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderRollPrinterCase = VendorCapability.newBuilder();
        SelectCapability.Builder selLisBuilderdItemRollPrinterCase = SelectCapability.newBuilder();
        VendorCapability sVendorCapabilityRollPrinterCase = null;
        Iterator<VendorCapability> localIteratorRollPrinterCase = sVendorCapabilityListRollPrinterCase.iterator();
        while (localIteratorRollPrinterCase.hasNext()) {
            VendorCapability temVendorCapabilityRollPrinterCase = localIteratorRollPrinterCase.next();
            if ("Roll_Printer_Case".equals(temVendorCapabilityRollPrinterCase.getId())) {
                sVendorCapabilityRollPrinterCase = temVendorCapabilityRollPrinterCase;
                break;
            }
        }
        VendorCapability pVendorCapabilityRollPrinterCase = null;
        localIteratorRollPrinterCase = pVendorCapabilityListRollPrinterCase.iterator();
        while (localIteratorRollPrinterCase.hasNext()) {
            VendorCapability temVendorCapabilityRollPrinterCase = localIteratorRollPrinterCase.next();
            if ("Roll_Printer_Case".equals(temVendorCapabilityRollPrinterCase.getId())) {
                pVendorCapabilityRollPrinterCase = temVendorCapabilityRollPrinterCase;
                break;
            }
        }
        if (pVendorCapabilityRollPrinterCase != null && sVendorCapabilityRollPrinterCase != null) {
            List<SelectCapability.Option> sVoptionCapList = Preconditions.checkNotNull(sVendorCapabilityRollPrinterCase).getSelectCap().getOptionList();
            List<SelectCapability.Option> pVoptionCapList = Preconditions.checkNotNull(pVendorCapabilityRollPrinterCase).getSelectCap().getOptionList();
            for (SelectCapability.Option sVoption : sVoptionCapList) {
                boolean ifAdd = false;
                Iterator<SelectCapability.Option> localIterator2 = pVoptionCapList.iterator();
                while (localIterator2.hasNext()) {
                    SelectCapability.Option pVoption = localIterator2.next();
                    if (sVoption.getValue().equals(pVoption.getValue())) {
                        ifAdd = true;
                        break;
                    }
                }
                if (ifAdd) {
                    SelectCapability.Option option = SelectCapability.Option.newBuilder().setValue(sVoption.getValue()).build();
                    selLisBuilderdItemRollPrinterCase.addOption(option);
                }
            }
        }
        // Like the other select capabilities, Roll_Printer_Case is added even when section or p
        // lacks it; createPrinterDescriptionSection strips it from most devices, so here it can
        // end with no options.
        Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderRollPrinterCase.setId("Roll_Printer_Case").setSelectCap(selLisBuilderdItemRollPrinterCase.build()).build());
        List<VendorCapability> sVendorCapabilityListFeedMode = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListFeedMode = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderFeedMode = VendorCapability.newBuilder();
        SelectCapability.Builder selLisBuilderdItemFeedMode = SelectCapability.newBuilder();
        VendorCapability sVendorCapabilityFeedMode = null;
        Iterator<VendorCapability> localIteratorFeedMode = sVendorCapabilityListFeedMode.iterator();
        while (localIteratorFeedMode.hasNext()) {
            VendorCapability temVendorCapabilityFeedMode = localIteratorFeedMode.next();
            if ("FeedMode".equals(temVendorCapabilityFeedMode.getId())) {
                sVendorCapabilityFeedMode = temVendorCapabilityFeedMode;
                break;
            }
        }
        VendorCapability pVendorCapabilityFeedMode = null;
        localIteratorFeedMode = pVendorCapabilityListFeedMode.iterator();
        while (localIteratorFeedMode.hasNext()) {
            VendorCapability temVendorCapabilityFeedMode = localIteratorFeedMode.next();
            if ("FeedMode".equals(temVendorCapabilityFeedMode.getId())) {
                pVendorCapabilityFeedMode = temVendorCapabilityFeedMode;
                break;
            }
        }
        if (pVendorCapabilityFeedMode != null && sVendorCapabilityFeedMode != null) {
            List<SelectCapability.Option> sVoptionCapList = Preconditions.checkNotNull(sVendorCapabilityFeedMode).getSelectCap().getOptionList();
            List<SelectCapability.Option> pVoptionCapList = Preconditions.checkNotNull(pVendorCapabilityFeedMode).getSelectCap().getOptionList();
            for (SelectCapability.Option sVoption : sVoptionCapList) {
                boolean ifAdd = false;
                Iterator<SelectCapability.Option> localIterator2 = pVoptionCapList.iterator();
                while (localIterator2.hasNext()) {
                    SelectCapability.Option pVoption = localIterator2.next();
                    if (sVoption.getValue().equals(pVoption.getValue())) {
                        ifAdd = true;
                        break;
                    }
                }
                if (ifAdd) {
                    SelectCapability.Option option = SelectCapability.Option.newBuilder().setValue(sVoption.getValue()).build();
                    selLisBuilderdItemFeedMode.addOption(option);
                }
            }
        }
        Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderFeedMode.setId("FeedMode").setSelectCap(selLisBuilderdItemFeedMode.build()).build());
        List<VendorCapability> sVendorCapabilityListInputTrayUnit = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListInputTrayUnit = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderInputTrayUnit = VendorCapability.newBuilder();
        SelectCapability.Builder selLisBuilderdItemInputTrayUnit = SelectCapability.newBuilder();
        VendorCapability sVendorCapabilityInputTrayUnit = null;
        Iterator<VendorCapability> localIteratorInputTrayUnit = sVendorCapabilityListInputTrayUnit.iterator();
        while (localIteratorInputTrayUnit.hasNext()) {
            VendorCapability temVendorCapabilityInputTrayUnit = localIteratorInputTrayUnit.next();
            if ("Input_Tray_unit".equals(temVendorCapabilityInputTrayUnit.getId())) {
                sVendorCapabilityInputTrayUnit = temVendorCapabilityInputTrayUnit;
                break;
            }
        }
        VendorCapability pVendorCapabilityInputTrayUnit = null;
        localIteratorInputTrayUnit = pVendorCapabilityListInputTrayUnit.iterator();
        while (localIteratorInputTrayUnit.hasNext()) {
            VendorCapability temVendorCapabilityInputTrayUnit = localIteratorInputTrayUnit.next();
            if ("Input_Tray_unit".equals(temVendorCapabilityInputTrayUnit.getId())) {
                pVendorCapabilityInputTrayUnit = temVendorCapabilityInputTrayUnit;
                break;
            }
        }
        if (pVendorCapabilityInputTrayUnit != null && sVendorCapabilityInputTrayUnit != null) {
            List<SelectCapability.Option> sVoptionCapList = Preconditions.checkNotNull(sVendorCapabilityInputTrayUnit).getSelectCap().getOptionList();
            List<SelectCapability.Option> pVoptionCapList = Preconditions.checkNotNull(pVendorCapabilityInputTrayUnit).getSelectCap().getOptionList();
            for (SelectCapability.Option sVoption : sVoptionCapList) {
                boolean ifAdd = false;
                Iterator<SelectCapability.Option> localIterator2 = pVoptionCapList.iterator();
                while (localIterator2.hasNext()) {
                    SelectCapability.Option pVoption = localIterator2.next();
                    if (sVoption.getValue().equals(pVoption.getValue())) {
                        ifAdd = true;
                        break;
                    }
                }
                if (ifAdd) {
                    SelectCapability.Option option = SelectCapability.Option.newBuilder().setValue(sVoption.getValue()).build();
                    selLisBuilderdItemInputTrayUnit.addOption(option);
                }
            }
        }
        Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderInputTrayUnit.setId("Input_Tray_unit").setSelectCap(selLisBuilderdItemInputTrayUnit.build()).build());
        List<VendorCapability> sVendorCapabilityListOutputBinUnit = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListOutputBinUnit = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderOutputBinUnit = VendorCapability.newBuilder();
        SelectCapability.Builder selLisBuilderdItemOutputBinUnit = SelectCapability.newBuilder();
        VendorCapability sVendorCapabilityOutputBinUnit = null;
        Iterator<VendorCapability> localIteratorOutputBinUnit = sVendorCapabilityListOutputBinUnit.iterator();
        while (localIteratorOutputBinUnit.hasNext()) {
            VendorCapability temVendorCapabilityOutputBinUnit = localIteratorOutputBinUnit.next();
            if ("Output_Bin_unit".equals(temVendorCapabilityOutputBinUnit.getId())) {
                sVendorCapabilityOutputBinUnit = temVendorCapabilityOutputBinUnit;
                break;
            }
        }
        VendorCapability pVendorCapabilityOutputBinUnit = null;
        localIteratorOutputBinUnit = pVendorCapabilityListOutputBinUnit.iterator();
        while (localIteratorOutputBinUnit.hasNext()) {
            VendorCapability temVendorCapabilityOutputBinUnit = localIteratorOutputBinUnit.next();
            if ("Output_Bin_unit".equals(temVendorCapabilityOutputBinUnit.getId())) {
                pVendorCapabilityOutputBinUnit = temVendorCapabilityOutputBinUnit;
                break;
            }
        }
        if (pVendorCapabilityOutputBinUnit != null && sVendorCapabilityOutputBinUnit != null) {
            List<SelectCapability.Option> sVoptionCapList = Preconditions.checkNotNull(sVendorCapabilityOutputBinUnit).getSelectCap().getOptionList();
            List<SelectCapability.Option> pVoptionCapList = Preconditions.checkNotNull(pVendorCapabilityOutputBinUnit).getSelectCap().getOptionList();
            for (SelectCapability.Option sVoption : sVoptionCapList) {
                boolean ifAdd = false;
                Iterator<SelectCapability.Option> localIterator2 = pVoptionCapList.iterator();
                while (localIterator2.hasNext()) {
                    SelectCapability.Option pVoption = localIterator2.next();
                    if (sVoption.getValue().equals(pVoption.getValue())) {
                        ifAdd = true;
                        break;
                    }
                }
                if (ifAdd) {
                    SelectCapability.Option option = SelectCapability.Option.newBuilder().setValue(sVoption.getValue()).build();
                    selLisBuilderdItemOutputBinUnit.addOption(option);
                }
            }
        }
        Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderOutputBinUnit.setId("Output_Bin_unit").setSelectCap(selLisBuilderdItemOutputBinUnit.build()).build());
        List<VendorCapability> sVendorCapabilityListUseStdTray = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListUseStdTray = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderUseStdTray = VendorCapability.newBuilder();
        VendorCapability sVendorCapabilityUseStdTray = null;
        Iterator<VendorCapability> localIteratorUseStdTray = sVendorCapabilityListUseStdTray.iterator();
        while (localIteratorUseStdTray.hasNext()) {
            VendorCapability temVendorCapabilityUseStdTray = localIteratorUseStdTray.next();
            if ("Use_StdTray_When_Full".equals(temVendorCapabilityUseStdTray.getId())) {
                sVendorCapabilityUseStdTray = temVendorCapabilityUseStdTray;
                break;
            }
        }
        VendorCapability pVendorCapabilityUseStdTray = null;
        Iterator<VendorCapability> it4 = pVendorCapabilityListUseStdTray.iterator();
        while (it4.hasNext()) {
            VendorCapability temVendorCapabilityUseStdTray = it4.next();
            if ("Use_StdTray_When_Full".equals(temVendorCapabilityUseStdTray.getId())) {
                pVendorCapabilityUseStdTray = temVendorCapabilityUseStdTray;
                break;
            }
        }
        // Use_StdTray_When_Full is added only when both sides have it and section's default is
        // non-empty; default and value type come from section, and p counts only by presence.
        if (!(pVendorCapabilityUseStdTray == null || sVendorCapabilityUseStdTray == null)) {
            TypedValueCapability sTypedValueCap = Preconditions.checkNotNull(sVendorCapabilityUseStdTray).getTypedValueCap();
            if (!(sTypedValueCap.getDefault() == null || "".equals(sTypedValueCap.getDefault()))) {
                Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderUseStdTray.setId("Use_StdTray_When_Full").setTypedValueCap(TypedValueCapability.getDefaultInstance().toBuilder().setDefault(sTypedValueCap.getDefault()).setValueType(sTypedValueCap.getValueType()).build()).build());
            }
        }
        // Orientation and fit options keep section's types that p also lists; they live in their
        // own fields, so adding them here does not affect the vendor capability order.
        List<PageOrientation.Option> sOptionListPageOrientation = section.getPageOrientation().getOptionList();
        List<PageOrientation.Option> pOptionListPageOrientation = p.getPageOrientation().getOptionList();
        for (PageOrientation.Option sOptionPageOrientation : sOptionListPageOrientation) {
            boolean ifAdd = false;
            Iterator<PageOrientation.Option> localIterator3 = pOptionListPageOrientation.iterator();
            while (localIterator3.hasNext()) {
                PageOrientation.Option pOptionPageOrientation = localIterator3.next();
                if (sOptionPageOrientation.getType().equals(pOptionPageOrientation.getType())) {
                    ifAdd = true;
                    break;
                }
            }
            if (ifAdd) {
                PageOrientation.Option option = PageOrientation.Option.newBuilder().setType(sOptionPageOrientation.getType()).build();
                Preconditions.checkNotNull(s).getPageOrientationBuilder().addOption(option);
            }
        }
        List<FitToPage.Option> sOptionListFitToPage = section.getFitToPage().getOptionList();
        List<FitToPage.Option> pOptionListFitToPage = p.getFitToPage().getOptionList();
        for (FitToPage.Option sOptionFitToPage : sOptionListFitToPage) {
            boolean ifAdd = false;
            Iterator<FitToPage.Option> localIterator4 = pOptionListFitToPage.iterator();
            while (localIterator4.hasNext()) {
                FitToPage.Option pOptionFitToPage = localIterator4.next();
                if (sOptionFitToPage.getType().equals(pOptionFitToPage.getType())) {
                    ifAdd = true;
                    break;
                }
            }
            if (ifAdd) {
                FitToPage.Option option = FitToPage.Option.newBuilder().setType(sOptionFitToPage.getType()).build();
                Preconditions.checkNotNull(s).getFitToPageBuilder().addOption(option);
            }
        }
        List<VendorCapability> sVendorCapabilityListCDLabelCopy = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListCDLabelCopy = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderCDLabelCopy = VendorCapability.newBuilder();
        VendorCapability sVendorCapabilityCDLabelCopy = null;
        Iterator<VendorCapability> localIteratorCDLabelCopy = sVendorCapabilityListCDLabelCopy.iterator();
        while (localIteratorCDLabelCopy.hasNext()) {
            VendorCapability temVendorCapabilityCDLabelCopy = localIteratorCDLabelCopy.next();
            if ("CDLabelCopy".equals(temVendorCapabilityCDLabelCopy.getId())) {
                sVendorCapabilityCDLabelCopy = temVendorCapabilityCDLabelCopy;
                break;
            }
        }
        VendorCapability pVendorCapabilityCDLabelCopy = null;
        Iterator<VendorCapability> it5 = pVendorCapabilityListCDLabelCopy.iterator();
        while (it5.hasNext()) {
            VendorCapability temVendorCapabilityCDLabelCopy = it5.next();
            if ("CDLabelCopy".equals(temVendorCapabilityCDLabelCopy.getId())) {
                pVendorCapabilityCDLabelCopy = temVendorCapabilityCDLabelCopy;
                break;
            }
        }
        // CDLabelCopy follows the Use_StdTray_When_Full rule and, unlike the select capabilities,
        // is omitted when either side lacks it.
        if (!(pVendorCapabilityCDLabelCopy == null || sVendorCapabilityCDLabelCopy == null)) {
            TypedValueCapability sTypedValueCap2 = Preconditions.checkNotNull(sVendorCapabilityCDLabelCopy).getTypedValueCap();
            if (!(sTypedValueCap2.getDefault() == null || "".equals(sTypedValueCap2.getDefault()))) {
                Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderCDLabelCopy.setId("CDLabelCopy").setTypedValueCap(TypedValueCapability.getDefaultInstance().toBuilder().setDefault(sTypedValueCap2.getDefault()).setValueType(sTypedValueCap2.getValueType()).build()).build());
            }
        }
        List<VendorCapability> sVendorCapabilityListCDLabelPrintQuality = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityListCDLabelPrintQuality = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilderCDLabelPrintQuality = VendorCapability.newBuilder();
        SelectCapability.Builder selLisBuilderdItemCDLabelPrintQuality = SelectCapability.newBuilder();
        VendorCapability sVendorCapabilityCDLabelPrintQuality = null;
        Iterator<VendorCapability> localIteratorCDLabelPrintQuality = sVendorCapabilityListCDLabelPrintQuality.iterator();
        while (localIteratorCDLabelPrintQuality.hasNext()) {
            VendorCapability temVendorCapabilityCDLabelPrintQuality = localIteratorCDLabelPrintQuality.next();
            if ("CDLabelPrintQuality".equals(temVendorCapabilityCDLabelPrintQuality.getId())) {
                sVendorCapabilityCDLabelPrintQuality = temVendorCapabilityCDLabelPrintQuality;
                break;
            }
        }
        VendorCapability pVendorCapabilityCDLabelPrintQuality = null;
        localIteratorCDLabelPrintQuality = pVendorCapabilityListCDLabelPrintQuality.iterator();
        while (localIteratorCDLabelPrintQuality.hasNext()) {
            VendorCapability temVendorCapabilityCDLabelPrintQuality = localIteratorCDLabelPrintQuality.next();
            if ("CDLabelPrintQuality".equals(temVendorCapabilityCDLabelPrintQuality.getId())) {
                pVendorCapabilityCDLabelPrintQuality = temVendorCapabilityCDLabelPrintQuality;
                break;
            }
        }
        if (pVendorCapabilityCDLabelPrintQuality != null && sVendorCapabilityCDLabelPrintQuality != null) {
            List<SelectCapability.Option> sVoptionCapList = Preconditions.checkNotNull(sVendorCapabilityCDLabelPrintQuality).getSelectCap().getOptionList();
            List<SelectCapability.Option> pVoptionCapList = Preconditions.checkNotNull(pVendorCapabilityCDLabelPrintQuality).getSelectCap().getOptionList();
            for (SelectCapability.Option sVoption : sVoptionCapList) {
                boolean ifAdd = false;
                Iterator<SelectCapability.Option> localIterator2 = pVoptionCapList.iterator();
                while (localIterator2.hasNext()) {
                    SelectCapability.Option pVoption = localIterator2.next();
                    if (sVoption.getValue().equals(pVoption.getValue())) {
                        ifAdd = true;
                        break;
                    }
                }
                if (ifAdd) {
                    SelectCapability.Option option = SelectCapability.Option.newBuilder().setValue(sVoption.getValue()).build();
                    selLisBuilderdItemCDLabelPrintQuality.addOption(option);
                }
            }
        }
        // The vendor list therefore always runs PageOutputQuality, PageMediaType, PageLayout,
        // Xls_Fit_to_page, Xls_Page_orientation, pdf_convert_mode, Density when kept,
        // Roll_Printer_Case, FeedMode, Input_Tray_unit, Output_Bin_unit, Use_StdTray_When_Full and
        // CDLabelCopy when kept, then CDLabelPrintQuality last.
        Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderCDLabelPrintQuality.setId("CDLabelPrintQuality").setSelectCap(selLisBuilderdItemCDLabelPrintQuality.build()).build());
        return Preconditions.checkNotNull(s.build());
    }

    /**
     * Returns the first capability whose id equals id, or null when none does or the list is
     * empty. id is the receiver of equals, so it must be non-null.
     */
    public static CDD.VendorCapability getVendorCapability(
            List<CDD.VendorCapability> vendorCaps, String id) {
        for (CDD.VendorCapability vendorCap : vendorCaps) {
            if (id.equals(vendorCap.getId())) {
                return vendorCap;
            }
        }

        return null;
    }

    /**
     * Used for every ticket item lookup in this class; null means absent, and callers such as
     * setToPrintParameters choose their defaults from that.
     */
    public static CJT.VendorTicketItem getVendorTicketItem(
            List<CJT.VendorTicketItem> vendorTicketItems, String id) {
        for (CJT.VendorTicketItem vendorTicket : vendorTicketItems) {
            if (id.equals(vendorTicket.getId())) {
                return vendorTicket;
            }
        }

        return null;
    }

    /**
     * Fax counterpart of the printer filter: keeps sourceSection's sizes matched by microns, DPI
     * options matched by vendor id, and orientations and fit modes matched by type, in source
     * order. pdf_convert_mode is always added, with the values both sides share, or with none when
     * either side lacks it.
     */
    public static CDD.PrinterDescriptionSection getFilteredFaxPrinterDescriptionSection(
            CDD.PrinterDescriptionSection sourceSection, CDD.PrinterDescriptionSection filterSection) {
        CDD.PrinterDescriptionSection.Builder faxSection = CDD.PrinterDescriptionSection.newBuilder();

        // Media Size
        List<CDD.MediaSize.Option> optionsList1 = sourceSection.getMediaSize().getOptionList();
        List<CDD.MediaSize.Option> optionsList2 = filterSection.getMediaSize().getOptionList();

        for (CDD.MediaSize.Option mediaSizeOption : optionsList1) {
            boolean exist = false;

            // matching option
            for (CDD.MediaSize.Option option : optionsList2) {
                if (mediaSizeOption.getWidthMicrons() == option.getWidthMicrons() && mediaSizeOption.getHeightMicrons() == option.getHeightMicrons()) {
                    exist = true;
                    break;
                }
            }

            if (exist) {
                // rebuild mediasize option
                CDD.MediaSize.Option option = CDD.MediaSize.Option.newBuilder().setName(mediaSizeOption.getName())
                        .setWidthMicrons(mediaSizeOption.getWidthMicrons()).setHeightMicrons(mediaSizeOption.getHeightMicrons()).build();

                // rebuild mediasize
                Preconditions.checkNotNull(faxSection).getMediaSizeBuilder().addOption(option);
            }
        }

        // DPI
        List<CDD.Dpi.Option> dpiOptionsList1 = sourceSection.getDpi().getOptionList();
        List<CDD.Dpi.Option> dpiOptionsList2 = filterSection.getDpi().getOptionList();

        for (CDD.Dpi.Option dpiOption : dpiOptionsList1) {
            boolean exist = false;

            // matching option
            for (CDD.Dpi.Option option : dpiOptionsList2) {
                // Matching by vendor id means a filter DPI option with the same id but other
                // numbers still counts as present; the numbers kept are sourceSection's.
                if (dpiOption.getVendorId().equals(option.getVendorId())) {
                    exist = true;
                    break;
                }
            }

            if (exist) {
                // rebuild dpi option
                CDD.Dpi.Option option = CDD.Dpi.Option.newBuilder().setHorizontalDpi(dpiOption.getHorizontalDpi())
                        .setVerticalDpi(dpiOption.getVerticalDpi()).setVendorId(dpiOption.getVendorId()).build();

                // rebuild dpi
                Preconditions.checkNotNull(faxSection).getDpiBuilder().addOption(option);
            }
        }

        // PageOrientation
        List<CDD.PageOrientation.Option> pageOrientationOptionsList1 = sourceSection.getPageOrientation().getOptionList();
        List<CDD.PageOrientation.Option> pageOrientationOptionsList2 = filterSection.getPageOrientation().getOptionList();

        for (CDD.PageOrientation.Option orientationOption : pageOrientationOptionsList1) {
            boolean exist = false;

            // matching option
            for (CDD.PageOrientation.Option option : pageOrientationOptionsList2) {
                if (orientationOption.getType().equals(option.getType())) {
                    exist = true;
                    break;
                }
            }

            if (exist) {
                // rebuild page orientation option
                CDD.PageOrientation.Option option = CDD.PageOrientation.Option.newBuilder().setType(orientationOption.getType()).build();
                Preconditions.checkNotNull(faxSection).getPageOrientationBuilder().addOption(option);
            }
        }

        // FitToPage
        List<CDD.FitToPage.Option> fitToPageOptionsList1 = sourceSection.getFitToPage().getOptionList();
        List<CDD.FitToPage.Option> fitToPageOptionsList2 = filterSection.getFitToPage().getOptionList();

        for (CDD.FitToPage.Option fitToPageOption : fitToPageOptionsList1) {
            boolean exist = false;

            // matching option
            for (CDD.FitToPage.Option option : fitToPageOptionsList2) {
                if (fitToPageOption.getType().equals(option.getType())) {
                    exist = true;
                    break;
                }
            }

            if (exist) {
                // rebuild fit to page option
                CDD.FitToPage.Option option = CDD.FitToPage.Option.newBuilder().setType(fitToPageOption.getType()).build();
                Preconditions.checkNotNull(faxSection).getFitToPageBuilder().addOption(option);
            }
        }

        // Vendor Capabilities
        List<CDD.VendorCapability> vendorCapabilitiesList1 = sourceSection.getVendorCapabilityList();
        List<CDD.VendorCapability> vendorCapabilitesList2 = filterSection.getVendorCapabilityList();

        CDD.VendorCapability.Builder pdfConvertModeBuilder = CDD.VendorCapability.newBuilder();
        CDD.SelectCapability.Builder selectCapBuilder = CDD.SelectCapability.newBuilder();

        CDD.VendorCapability pdfCapabilitySource = null;
        for (CDD.VendorCapability vendorCapability : vendorCapabilitiesList1) {
            if ("pdf_convert_mode".equals(vendorCapability.getId())) {
                pdfCapabilitySource = vendorCapability;
                break;
            }
        }

        CDD.VendorCapability pdfCapabilityFilter = null;
        for (CDD.VendorCapability vendorCapability : vendorCapabilitesList2) {
            if ("pdf_convert_mode".equals(vendorCapability.getId())) {
                pdfCapabilityFilter = vendorCapability;
                break;
            }
        }

        if (pdfCapabilityFilter != null && pdfCapabilitySource != null) {

            List<CDD.SelectCapability.Option> pdfCapOptionsList1 = Preconditions.checkNotNull(pdfCapabilitySource).getSelectCap().getOptionList();
            List<CDD.SelectCapability.Option> pdfCapOptionsList2 = Preconditions.checkNotNull(pdfCapabilityFilter).getSelectCap().getOptionList();
            for (CDD.SelectCapability.Option vendorOption : pdfCapOptionsList1) {
                boolean exist = false;

                // matching option
                for (CDD.SelectCapability.Option option : pdfCapOptionsList2) {
                    if (vendorOption.getValue().equals(option.getValue())) {
                        exist = true;
                        break;
                    }
                }

                if (exist) {
                    // rebuild select capabilitiy option
                    CDD.SelectCapability.Option option = CDD.SelectCapability.Option.newBuilder().setValue(vendorOption.getValue()).build();
                    selectCapBuilder.addOption(option);
                }
            }
        }

        // build vendorcap
        CDD.VendorCapability cap = pdfConvertModeBuilder.setId("pdf_convert_mode").setSelectCap(selectCapBuilder.build()).build();
        Preconditions.checkNotNull(faxSection).addVendorCapability(cap);

        return Preconditions.checkNotNull(faxSection.build());
    }

    /**
     * Maps PageLayout "1in1", "2in1" and "4in1" to 0, 1 and 2; a missing item and any other value
     * both give 0.
     */
    public static int getLayoutItemFromTicket(CJT.PrintTicketSection section) {

        CJT.VendorTicketItem vendorItem = getVendorTicketItem(Preconditions.checkNotNull(section).getVendorTicketItemList(), "PageLayout");
        if (vendorItem == null) {
            return 0;
        }

        if (vendorItem.getValue().equals("1in1")) {
            return 0;
        } else if (vendorItem.getValue().equals("2in1")) {
            return 1;
        } else if (vendorItem.getValue().equals("4in1")) {
            return 2;
        }

        return 0;
    }

    /**
     * "Cloud", a missing item and any unrecognised value give 0, and "Local" gives 1, matching the
     * two options getFaxPrinterDescriptionSection lists.
     */
    public static int getPdfConvertModeItemFromTicket(CJT.PrintTicketSection section) {
        CJT.VendorTicketItem vendorItem = getVendorTicketItem(Preconditions.checkNotNull(section).getVendorTicketItemList(), "pdf_convert_mode");
        if (vendorItem == null) {
            return 0;
        }

        if (vendorItem.getValue().equals("Cloud")) {
            return 0;
        } else if (vendorItem.getValue().equals("Local")) {
            return 1;
        }

        return 0;
    }

    /**
     * Turns the layout index into pages per sheet. Example: "4in1" gives index 2 and returns 4,
     * while a missing PageLayout item gives index 0 and returns 1.
     */
    public static int getNin1(CJT.PrintTicketSection section, int doctype) {
        int layout = getLayoutItemFromTicket(section);
        switch (layout) {
            case 0: // 1 in 1
                return 1;
            case 1: // 2 in 1
                return 2;
            case 2: // 4 in 1
                return 4;
            default: // unknown layout item
                return doctype;
        }
    }

    /**
     * Returns a flag rather than a DPI: 1 when PageOutputQuality is "Photographic" or
     * "Web_Photographic", 0 when it holds anything else or is missing. getPrintDpiValue uses the
     * flag to pick the higher of two DPI values.
     */
    public static int getDpi(CJT.CloudJobTicket ticket) {

        String pageOutputQualityId = Preconditions.checkNotNull("PageOutputQuality");
        String photogrhpicValue = Preconditions.checkNotNull("Photographic");
        String webGraphicValue= Preconditions.checkNotNull("Web_Photographic");

        CJT.VendorTicketItem vendorTicketItem = getVendorTicketItem(
                Preconditions.checkNotNull(ticket.getPrint().getVendorTicketItemList()), pageOutputQualityId);
        if (vendorTicketItem == null) {
            return 0;
        }

        if (Preconditions.checkNotNull(vendorTicketItem).getValue().equals(photogrhpicValue)
                || Preconditions.checkNotNull(vendorTicketItem).getValue().equals(webGraphicValue)) {
            return 1;
        }

        return 0;
    }

    /**
     * Adds a margin to the ticket's paper height: the inkjet value by default, the laser value for
     * an EsDevice or a PRINT_LASER model; PRINT_LED takes the inkjet value here, although isLaser
     * counts it as laser. Bordered margins are negative, so a bordered laser page gives height
     * minus 0.33622. Any exception in the try leaves just the paper height.
     */
    public static double getDrawHeightInch(CJT.CloudJobTicket ticket, DeviceBase dev) {

        double drawHeightInch = 0;

        try {
            // get margins
            boolean borderless = getBorderless(ticket);
            drawHeightInch = getPaperMargin(borderless);

            PrinterModelType type = getPrinterModelType(dev);
            if (dev instanceof EsDevice) {
                drawHeightInch = getPaperMarginLaser(borderless);
            } else {
                if (PrinterModelType.PRINT_LASER.equals(type)) {
                    drawHeightInch = getPaperMarginLaser(borderless);
                }
            }

            drawHeightInch += getPaperheightInch(ticket);
        } catch (Exception e) {
            drawHeightInch = getPaperheightInch(ticket);
        }

        return drawHeightInch;
    }

    /**
     * Width counterpart of getDrawHeightInch with the same margin choice. Example: a borderless
     * ticket on an inkjet printer gives the paper width plus 0.2.
     */
    public static double getDrawWidthInch(CJT.CloudJobTicket ticket, DeviceBase dev) {

        double drawWidthInch = 0;

        try {
            // get margins
            boolean borderless = getBorderless(ticket);
            drawWidthInch = getPaperMargin(borderless);

            PrinterModelType type = getPrinterModelType(dev);
            if (dev instanceof EsDevice) {
                drawWidthInch = getPaperMarginLaser(borderless);
            } else {
                if (PrinterModelType.PRINT_LASER.equals(type)) {
                    drawWidthInch = getPaperMarginLaser(borderless);
                }
            }

            drawWidthInch += getPaperWidthInch(ticket);
        } catch (Exception e) {
            drawWidthInch = getPaperWidthInch(ticket);
        }

        return drawWidthInch;
    }

    /**
     * Reads the width field of the SDK size found through MICRONS2MEDIASIZE and CDD2BR_MEDIASIZE,
     * so an unmatched micron pair yields A4's width and any CUSTOM pair yields CDLabel's.
     */
    public static double getPaperWidthInch(CJT.CloudJobTicket ticket) {

        Pair<Integer, Integer> pair = new Pair<>(
                ticket.getPrint().getMediaSize().getWidthMicrons(),
                ticket.getPrint().getMediaSize().getHeightMicrons());

        int index = CDD2BR_MEDIASIZE.get(GcpDescHelper.MICRONS2MEDIASIZE.get(pair));
        return MediaSize.values()[index].width;
    }

    /**
     * Height counterpart of getPaperWidthInch with the same two-step lookup and the same A4 and
     * CDLabel outcomes.
     */
    public static double getPaperheightInch(CJT.CloudJobTicket ticket) {

        Pair<Integer, Integer> pair = new Pair<>(
                ticket.getPrint().getMediaSize().getWidthMicrons(),
                ticket.getPrint().getMediaSize().getHeightMicrons());

        int index = CDD2BR_MEDIASIZE.get(GcpDescHelper.MICRONS2MEDIASIZE.get(pair));
        return MediaSize.values()[index].height;
    }

    /**
     * True only when all four ticket margins are 0; unlike setToPrintParameters, CDLabel paper
     * gets no special case here.
     */
    public static boolean getBorderless(CJT.CloudJobTicket ticket) {

        CJT.MarginsTicketItem margins = ticket.getPrint().getMargins();
        if (margins == null) {
            return false;
        }

        return (margins.getTopMicrons() == 0)
                && (margins.getBottomMicrons() == 0)
                && (margins.getLeftMicrons() == 0)
                && (margins.getRightMicrons() == 0);
    }

    /**
     * Chooses DPI from the output type and the photographic flag of getDpi. PostScript gives 150
     * or 300, PCL monochrome 300 or 600, and every other type, the common PDL code 3 included,
     * gives 300 or 600 for PhotoL, Photo2L, Hagaki and Index4x6 and 150 or 300 otherwise. Example:
     * code 2 with "Photographic" returns 600.
     */
    public static int getPrintDpiValue(CJT.CloudJobTicket ticket, DeviceBase dev) {

        int dpi = getDpi(ticket);

        int outputType = getOutputType(dev);
        MediaSize mediaSize = getPaperSize(ticket);
        switch (outputType) {
            case 1: // PostScript
                return (dpi != 1) ? 150 : 300;
            case 2: // PCL monochrome
                return (dpi != 1) ? 300 : 600;
            default: // Brother common PDL or other
                if (mediaSize == MediaSize.PhotoL || mediaSize == MediaSize.Photo2L
                        || mediaSize == MediaSize.Hagaki || mediaSize == MediaSize.Index4x6) {
                    return (dpi != 1) ? 300 : 600;
                } else {
                    return (dpi != 1) ? 150 : 300;
                }
        }
    }

    /**
     * Any missing link from device to printer is reported as PRINT_LASER; a present printer
     * returns its modelType as it is, which may be null.
     */
    public static PrinterModelType getPrinterModelType(DeviceBase dev) {

        if (dev == null) {
            return PrinterModelType.PRINT_LASER;
        }

        IConnector conn = dev.getConnector();
        if (conn == null) {
            return PrinterModelType.PRINT_LASER;
        }

        Device device = conn.getDevice();
        if (device == null) {
            return PrinterModelType.PRINT_LASER;
        }

        Printer printer = device.printer;
        if (printer == null) {
            return PrinterModelType.PRINT_LASER;
        }

        return printer.modelType;
    }

    /**
     * Encodes the printer's PDL as 3 for either common-PDL variant, 1 for PostScript, 2 for PCL
     * monochrome and 0 for anything else or a missing link; getPrintDpiValue treats 0 and 3 the
     * same way.
     */
    public static int getOutputType(DeviceBase dev) {
        if (dev == null) {
            return 0;
        }

        IConnector conn = dev.getConnector();
        if (conn == null) {
            return 0;
        }

        Device device = conn.getDevice();
        if (device == null) {
            return 0;
        }

        Printer printer = device.printer;
        if (printer == null) {
            return 0;
        }

        PrinterPDL pdl = printer.printerPDL;
        if (PrinterPDL.BrotherCommonPDL_AutoPageFlip.equals(pdl)
                || PrinterPDL.BrotherCommonPDL_ManualPageFlip.equals(pdl)) {
            return 3;
        } else if (PrinterPDL.PostScript.equals(pdl)) {
            return 1;
        } else if (PrinterPDL.PCL_BrotherMonochrome.equals(pdl)) {
            return 2;
        }

        return 0;
    }

    /**
     * Same two-step lookup as getPaperWidthInch returning the size itself; an unmatched pair gives
     * A4 and any CUSTOM pair gives CDLabel.
     */
    public static MediaSize getPaperSize(CJT.CloudJobTicket ticket) {

        Pair<Integer, Integer> pair = new Pair<>(
                ticket.getPrint().getMediaSize().getWidthMicrons(),
                ticket.getPrint().getMediaSize().getHeightMicrons());

        int index = CDD2BR_MEDIASIZE.get(GcpDescHelper.MICRONS2MEDIASIZE.get(pair));
        return MediaSize.values()[index];
    }

    // for select capability
    public static boolean hasOption(CDD.SelectCapability selectCap, String option) {

        // Exact, case-sensitive match on option values; an empty option list gives false.
        for (CDD.SelectCapability.Option op : selectCap.getOptionList()) {
            if (op.getValue().equals(option)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Index of the first option with the value, or -1 when none matches, so duplicates resolve to
     * the earliest position.
     */
    public static int getOptionIndex(CDD.SelectCapability selectCap, String option) {

        List<CDD.SelectCapability.Option> opList = selectCap.getOptionList();
        for (int i = 0; i < opList.size(); i++) {
            if (opList.get(i).getValue().equals(option)) {
                return i;
            }
        }

        return -1;
    }

    // get own paper margin
    public static double getPaperMargin(boolean borderless) throws Exception {
        // Inkjet margins, the same numbers as PAPER_MARGIN_TRUE_INK and PAPER_MARGIN_FALSE_INK.
        // The throws clause is why getDrawWidthInch and getDrawHeightInch call it inside their
        // try.
        if (borderless) {
            return 0.2;
        } else {
            return -0.23622; // negative value
        }
    }

    /**
     * Laser margins, the same numbers as PAPER_MARGIN_TRUE_LASER and PAPER_MARGIN_FALSE_LASER; the
     * bordered value is negative, so adding it shrinks the drawable size.
     */
    public static double getPaperMarginLaser(boolean borderless) throws Exception {
        if (borderless) {
            return 0.3;
        } else {
            return -0.33622; // negative value
        }
    }
}
