package com.obvovan.mfc.gcp.descriptor;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Pair;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrintSettingPageSize;
import com.obvovan.mfc.brprint_usb.v2.dev.StubConnector;
import com.obvovan.mfc.brprint_usb.v2.dev.print.Printers;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.ModelUtility;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.DeviceModelType;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.Resolution;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.obvovan.sdk.common.device.scanner.ScanCapabilities;
import com.obvovan.sdk.common.device.scanner.ScanResolution;
import com.obvovan.sdk.common.device.scanner.ScanSpecialMode;
import com.obvovan.sdk.common.device.scanner.ScanType;
import com.obvovan.sdk.common.device.scanner.Scanner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.protobuf.ProtoTypeAdapter;
import com.google.protobuf.GeneratedMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static helpers that build and read cloud device descriptions (CDD) and convert between CDD media
 * size names, micron pairs and the SDK MediaSize enum.
 */
public class GcpDescHelper {

    private static CDD.CloudDeviceDescription cddFullSpec = null;

    /**
     * Null until init has run, so any full-spec lookup before that fails with the init message.
     */
    private static CDD.CloudDeviceDescription getCDD_FULLSPEC() {
        return Preconditions.checkNotNull(
                cddFullSpec,
                "please call #init() on TheApp"
        );
    }

    /**
     * Loads the full-spec description from assets into the static field, and must run before
     * createPrinterDescriptionSection.
     */
    public static void init(final Context context) throws IOException {
        // Gson cannot construct protobuf messages reflectively. The adapter maps JSON onto the
        // generated message builders for GeneratedMessage and its subclasses.
        final Gson gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(GeneratedMessage.class, new ProtoTypeAdapter())
                .create();

        final AssetManager assets = context.getResources().getAssets();
        final InputStream is = assets.open("stub/cdd_fullspec.json");
        final BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        cddFullSpec = gson.fromJson(br, CDD.CloudDeviceDescription.class);
    }

    /**
     * capsFormat must be "cdd". capabilities may already be a parsed description (returned as is),
     * JSON text, or a JSONObject whose toString gives JSON text. Any other type is rejected.
     */
    public static CDD.CloudDeviceDescription getCloudDeviceDescription(final Printers printer) {
        Preconditions.checkArgument("cdd".equals(printer.capsFormat), "wrong printers.capsFormat=" + printer.capsFormat);

        Preconditions.checkNotNull(printer.capabilities, "printers.capabilities=null");

        if (printer.capabilities instanceof CDD.CloudDeviceDescription) {
            return Preconditions.checkNotNull((CDD.CloudDeviceDescription) printer.capabilities);
        } else if (printer.capabilities instanceof String) {
            return getCloudDeviceDescription(new StringReader((String) printer.capabilities));
        } else if (printer.capabilities instanceof JSONObject) {
            return getCloudDeviceDescription(new StringReader(printer.capabilities.toString()));
        } else {
            throw new IllegalArgumentException("not support type printers.capabilities=" + printer.capabilities.getClass());
        }
    }

    public static CDD.CloudDeviceDescription getCloudDeviceDescription(final Reader reader) {
        final Gson gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(GeneratedMessage.class, new ProtoTypeAdapter())
                .create();

        // Gson returns null for empty input, and that null goes to checkNotNull instead of being
        // returned.
        return Preconditions.checkNotNull(
                gson.fromJson(reader, CDD.CloudDeviceDescription.class),
                "cdd not created"
        );
    }

    /**
     * The micron pair comes from CDDMEDIASIZE2MICRONS. A name with no entry gives a null pair, and
     * reading microns.first then throws NullPointerException.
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
     * The option is always named CUSTOM. The key, such as "Auto" or "CDLabel", selects only the
     * micron pair and must have an entry in CDDCUSTOMSIZE2MICRONS.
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
     * A missing connector, device or printer part gives false, not an exception. Only PRINT_INKJET
     * counts as ink.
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

    public static boolean isLaser(IConnector connector) {
        boolean isLaser = false;
        if (connector == null || connector.getDevice() == null || connector.getDevice().printer == null) {
            return false;
        }
        PrinterModelType printModelType = connector.getDevice().printer.modelType;

        // LED printers are treated as laser.
        if (printModelType == PrinterModelType.PRINT_LASER || printModelType == PrinterModelType.PRINT_LED) {
            isLaser = true;
        }
        return isLaser;
    }

    /**
     * Returns null when the capabilities hold no size list for scanType. The duplex, colour and
     * resolution lists are read without a null check. Options are added in the order of the blocks
     * below, and that order is the order the description lists them in.
     */
    public static CDD.ScannerDescriptionSection getScannerDescriptionSection(
            final IConnector connector, final ScanType scanType) {

        final Locale locale = Locale.getDefault();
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

        // Flatbed also offers every ADF simplex size. The flatbed sizes stay first, and only new
        // ADF sizes are appended.
        if (scanType == ScanType.FlatbedScan) {
            List<MediaSize> tmpFlatbedSizes = tmpScanSizes.get(ScanType.ADFSimplexScan);
            if (tmpFlatbedSizes != null) {
                locSizes = GcpDescHelper.mergeScanSize(locSizes, tmpFlatbedSizes);
            }
        }
        // The "Auto" custom size goes first and is offered only when the scanner detects size or
        // supports corner scan and is none of the four excluded scanner families.
        if ((scannerInfo.autoDocumentSizeScanSupport || scannerInfo.capabilities.specialScanModes.contains(ScanSpecialMode.CORNER_SCAN))
                && (!ModelUtility.isADS2Scanner(connector) && !ModelUtility.isADS3Scanner(connector)
                && !ModelUtility.isCDS2Scanner(connector) && !ModelUtility.isMDS3Scanner(connector))) {
            addCustomSizeOption(builder, "Auto");
        }
        if (locSizes.contains(MediaSize.A4)) {
            addSizeOption(builder, CDD.MediaSize.Name.ISO_A4);
        }
        // B5 and JIS B5 are offered only for Japanese, Korean or Chinese locales, and Hagaki only
        // for Japan.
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
        // PhotoL is offered under the NA_INDEX_3X5 name and Photo2L under NA_5X7.
        if (locSizes.contains(MediaSize.PhotoL)) {
            addSizeOption(builder, CDD.MediaSize.Name.NA_INDEX_3X5);
        }
        if (locSizes.contains(MediaSize.Photo2L)) {
            addSizeOption(builder, CDD.MediaSize.Name.NA_5X7);
        }
        if (locSizes.contains(MediaSize.BusinessCard) || locSizes.contains(MediaSize.BusinessCardLandscape)) {
            addCustomSizeOption(builder, "BusinessCard");
        }
        if (locSizes.contains(MediaSize.Hagaki) && locale.equals(java.util.Locale.JAPAN)) {
            addSizeOption(builder, CDD.MediaSize.Name.JPN_HAGAKI);
        }
        if (locSizes.contains(MediaSize.Legal)) {
            addSizeOption(builder, CDD.MediaSize.Name.NA_LEGAL);
        }
        if (locSizes.contains(MediaSize.A3) && checkMediaSizeAvailable(connector, scanType, MediaSize.A3)) {
            addSizeOption(builder, CDD.MediaSize.Name.ISO_A3);
        }
        // B4 and JIS B4 test TAIWAN and CHINA by exact equality, not isChineseLocale, so a Chinese
        // locale with a script suffix gets B5 but not B4.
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
        if (locSizes.contains(MediaSize.CDLabel)) {
            addCustomSizeOption(builder, "CDLabel");
        }
        if (locSizes.contains(MediaSize.CDJacket)) {
            addCustomSizeOption(builder, "CDJacket");
        }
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
        // Full colour yields two options, a standard "Color" and a custom "FastColor".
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
        if (colorTypes.contains(ColorProcessing.BlackAndWhite)) {
            final CDD.Color.Option opt =
                    CDD.Color.Option.newBuilder()
                            .setType(CDD.Color.Type.STANDARD_MONOCHROME)
                            .setVendorId("Monochrome")
                            .build();
            Preconditions.checkNotNull(builder).getColorBuilder().addOption(opt);
        }
        // Only these five square resolutions are offered. Any other device resolution is left out.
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
     * On API 24 and above, toString may carry a script suffix: zh-Hans-CN prints as "zh_CN_#Hans".
     * That contains "zh_cn" but does not equal Locale.CHINA. Below 24 only exact equality with
     * TAIWAN or CHINA counts.
     */
    private static boolean isChineseLocale(Locale locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return (locale.toString().toLowerCase().contains("zh_cn") || locale.toString().toLowerCase().contains("zh_tw"));
        } else {
            return (locale.equals(java.util.Locale.TAIWAN) || locale.equals(java.util.Locale.CHINA));
        }
    }

    /**
     * A null connector gives false. A device without a printer part gives true whenever it has a
     * scanner. Flatbed and ADF simplex always give true. For other scan types, Ledger, A3, B4 and
     * JIS B4 are refused for the four listed model types.
     */
    private static boolean checkMediaSizeAvailable(IConnector connector, ScanType scanType, MediaSize mdeiaSize) {
        if (connector == null) {
            return false;
        } else if (connector.getDevice().printer == null) {
            return (connector.getDevice().scanner != null);
        } else {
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
     * Keeps every entry of dds in its own order, duplicates included, then appends the entries of
     * cds not yet present. [A4, Letter] with [Letter, Legal] gives [A4, Letter, Legal]. Neither
     * input is modified.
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
     * The fax section is fixed and does not read the connector. Sizes are A4 and Letter only.
     */
    public static CDD.PrinterDescriptionSection getFaxPrinterDescriptionSection(final IConnector connector) {
        final CDD.PrinterDescriptionSection.Builder builder =
                CDD.PrinterDescriptionSection.newBuilder();

        addSizeOption(builder, CDD.MediaSize.Name.ISO_A4);
        addSizeOption(builder, CDD.MediaSize.Name.NA_LETTER);

        final CDD.Dpi.Option fine = CDD.Dpi.Option.newBuilder().
                setHorizontalDpi(200).setVerticalDpi(200).setVendorId("FINE").build();
        Preconditions.checkNotNull(builder).getDpiBuilder().addOption(fine);

        // "STD" halves vertical resolution only: 200 horizontal by 100 vertical, against 200 by
        // 200 for "FINE".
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

        // Vendor select capability "pdf_convert_mode" with the choices "Cloud" and "Local".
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

    public static MediaSize getMediaSize(int widthMicrons, int heightMicrons) {
        Pair<Integer, Integer> microns = new Pair<>(widthMicrons, heightMicrons);
        // The table value is an ordinal index into MediaSize.values(), so reordering that enum
        // changes the result. A pair with no entry gives null, and unboxing it throws
        // NullPointerException.
        return MediaSize.values()[CDDMICRONS2BR_SCANMEDIASIZE.get(microns)];
    }

    public static MediaSize getMediaSizeFromCDDName(CDD.MediaSize.Name name) {
        // The value is an ordinal into MediaSize.values(), and an unmapped name fails on unboxing
        // the same way.
        return MediaSize.values()[CDD2BR_MEDIASIZE.get(name)];
    }

    /**
     * A null item looks up the pair (0, 0). A pair with no entry returns null.
     */
    public static CDD.MediaSize.Name getMediaSize(final CJT.MediaSizeTicketItem item) {
        final Pair<Integer, Integer> microns = new Pair<>(
                item != null ? item.getWidthMicrons() : 0,
                item != null ? item.getHeightMicrons() : 0
        );
        return MICRONS2MEDIASIZE.get(microns);
    }

    public static Pair<Integer, Integer> getMicrons(final ExcelPrintSettingPageSize settingPageSize) {
        return EXCELMEDIASIZE2MICRONS.get(settingPageSize);
    }

    /**
     * Integer values here and in CDDMICRONS2BR_SCANMEDIASIZE are MediaSize ordinals, not sizes.
     */
    private static final Map<CDD.MediaSize.Name, Integer> CDD2BR_MEDIASIZE;

    private static final Map<String, Pair<Integer, Integer>> CDDCUSTOMSIZE2MICRONS;

    /**
     * Pair compares first and second with equals, so a freshly built Pair finds an entry that was
     * stored under an equal pair.
     */
    private static final Map<Pair<Integer, Integer>, CDD.MediaSize.Name>
            MICRONS2MEDIASIZE;
    private static final Map<Pair<Integer, Integer>, Integer> CDDMICRONS2BR_SCANMEDIASIZE;
    private static final Map<CDD.MediaSize.Name, Pair<Integer, Integer>>
            CDDMEDIASIZE2MICRONS;
    private static final Map<ExcelPrintSettingPageSize, Pair<Integer, Integer>>
            EXCELMEDIASIZE2MICRONS;

    /**
     * Starts from a copy of the full-spec printer section and replaces only its media size list
     * with one filtered against the device capabilities. The builder is returned so callers can
     * adjust it further.
     */
    public static CDD.PrinterDescriptionSection.Builder createPrinterDescriptionSection(final StubConnector stubConnector) {
        final CDD.PrinterDescriptionSection.Builder printerDescSectionBuilder =
                CDD.PrinterDescriptionSection.newBuilder(GcpDescHelper.getCDD_FULLSPEC().getPrinter());


        final CDD.MediaSize mediaSizeBuilder =
                Preconditions.checkNotNull(printerDescSectionBuilder.getMediaSize(), "mediasize not found");
        final CDD.MediaSize.Builder filteringMediaSizeBuilder =
                GcpDescHelper.filteringCddMediaSize(stubConnector.getDevice().printer.capabilities, mediaSizeBuilder);
        printerDescSectionBuilder.setMediaSize(filteringMediaSizeBuilder);


        return printerDescSectionBuilder;
    }
}
