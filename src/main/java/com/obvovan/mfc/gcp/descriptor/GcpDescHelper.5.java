package com.obvovan.mfc.gcp.descriptor;
import android.util.Pair;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.StubConnector;
import com.obvovan.mfc.brprint_usb.v2.dev.print.Printers;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.PaperEjectionTray;
import com.obvovan.sdk.common.device.printer.PaperFeedingTray;
import com.obvovan.sdk.common.device.printer.PrintCapabilities;
import com.obvovan.sdk.common.device.printer.PrintColorMatching;
import com.obvovan.sdk.common.device.printer.PrintFeedMode;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.device.printer.PrintQuality;
import com.obvovan.sdk.common.device.printer.PrintResolution;
import com.obvovan.sdk.common.device.printer.PrinterCase;
import com.obvovan.sdk.esprint.PJPrintParameters;
import com.obvovan.sdk.print.PrintParameters;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * CDD を扱うヘルパークラス
 */
public class GcpDescHelper {

    private static final String TAG = "" + GcpDescHelper.class.getSimpleName();

    /**
     * CDD paper size -> Printers paper size
     */
    private static final Map<CDD.MediaSize.Name, Integer> CDD2BR_MEDIASIZE;

    /**
     * CDD color type -> Printers color mode (FullColor when not registered)
     */
    private static final Map<CDD.Color.Type, Integer> CDD2BR_COLOR =
            new EnumMap<CDD.Color.Type, Integer>(CDD.Color.Type.class) {
                // Only get is overridden: any color type without an entry reads as the FullColor
                // ordinal instead of null, while containsKey still reports only registered keys.
                // Values are ordinals into ColorProcessing.values().
                @Override
                public Integer get(Object key) {
                    return super.containsKey(key)
                            ? super.get(key)
                            : ColorProcessing.FullColor.ordinal();
                }
            };

    /**
     * CDD duplex type -> Printers duplex mode
     */
    private static final Map<CDD.Duplex.Type, Integer> CDD2BR_PRINTDUPLEX;

    /**
     * (width, height) in microns -> CDD paper size
     */
    private static final Map<Pair<Integer, Integer>, CDD.MediaSize.Name> MICRONS2MEDIASIZE;

    /**
     * Remove the printer case definition in VendorCapability.
     *
     * @return PrinterDescriptionSection builder.
     */
    private static CDD.PrinterDescriptionSection.Builder removePrinterCase(CDD.PrinterDescriptionSection.Builder oPrinterDescriptionSection) {

        // Only entries whose id is exactly "Roll_Printer_Case" are dropped. The rest keep their
        // order.
        List<CDD.VendorCapability> oVendorCapabilityList = oPrinterDescriptionSection.getVendorCapabilityList();
        List<CDD.VendorCapability> oNewVendorCapabilityList = new ArrayList<>();

        for (CDD.VendorCapability oVendorCap : oVendorCapabilityList) {
            if ("Roll_Printer_Case".equals(oVendorCap.getId())) {
                continue;
            }
            oNewVendorCapabilityList.add(oVendorCap);
        }

        // The passed builder is modified in place and the same instance is returned.
        oPrinterDescriptionSection.clearVendorCapability().addAllVendorCapability(oNewVendorCapabilityList);

        return oPrinterDescriptionSection;
    }

    /**
     * StdTray 自動切替機能の判定
     */
    private static CDD.VendorCapability createStdTrayVendorCap() {
        // The id must stay equal to the "Use_StdTray_When_Full" key read in setToPrintParameters.
        // A ticket without it is read as false, which matches this default.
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
     * The id must stay equal to the "CDLabelCopy" key read in setToPrintParameters. The default
     * here is false.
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
     * The full-spec printer section is copied without any capability filtering.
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
        List<CDD.Color.Option> optionTypes = colorTypeItem.getOptionList();
        CDD.Color.Builder colorTypeBuilder = Preconditions.checkNotNull(CDD.Color.newBuilder());

        // Color types other than the three checked pass through unfiltered. Input order is kept.
        // printCaps must be non-null here.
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

        Locale locale = Locale.getDefault();
        // With no PrintCapabilities, sizes are filtered only by whether they are registered in
        // CDD2BR_MEDIASIZE and by locale.
        List<MediaSize> caps = printCaps != null ? printCaps.paperSizes : null;
        List<CDD.MediaSize.Option> optionTypes = mediaSizeItem.getOptionList();
        CDD.MediaSize.Builder mediaSizeBuilder = CDD.MediaSize.newBuilder();
        int maxHeight = 0;
        int maxWidth = 0;

        for (CDD.MediaSize.Option option : optionTypes) {

            final CDD.MediaSize.Name name = option.getName();

            // The && binds tighter than ||, so an option is dropped when it has no entry in
            // CDD2BR_MEDIASIZE, or when capabilities are present and the mapped size is missing
            // from them. The mapped value is an ordinal into MediaSize.values(), so that enum's
            // order must match the map.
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

            // The two maxima come from the kept options only, and each is tracked on its own.
            // Options of 100000x300000 and 200000x150000 give 200000x300000, which no single
            // option has. If nothing is kept, both stay 0.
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
        List<CDD.Duplex.Option> optionTypes = duplexItem.getOptionList();
        CDD.Duplex.Builder duplexTypeBuilder = Preconditions.checkNotNull(CDD.Duplex.newBuilder());

        // Unlike the color filter, duplex types other than the three listed are always dropped.
        // printCaps must be non-null.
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
        List<CDD.Margins.Option> optionTypes = marginItem.getOptionList();
        CDD.Margins.Builder marginTypeBuilder = Preconditions.checkNotNull(CDD.Margins.newBuilder());

        for (CDD.Margins.Option option : optionTypes) {

            CDD.Margins.Type optionType = option.getType();

            // STANDARD and CUSTOM both need Normal margin support and exclude each other by
            // isCustomSize. BORDERLESS is offered whatever isCustomSize is. Any other margin type
            // is dropped.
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
        // The hash comes from this instance's hashCode at this point, before capabilities is
        // assigned, so it does not reflect the CDD content.
        printer.capsHash = Integer.toString(printer.hashCode());
        printer.createTime = 0;
        printer.updateTime = System.currentTimeMillis();
        // Access and update times share the same millisecond value.
        printer.accessTime = printer.updateTime;
        printer.numberOfDocuments = 0;
        printer.numberOfPages = 0;
        printer.capsFormat = "cdd";
        printer.tags = new ArrayList<>();
        printer.capabilities = capabilities;

        return printer;
    }

    public static Printers createPrinters(IConnector connector) {
        CDD.PrinterDescriptionSection pdSection = createPrinterDescriptionSection(connector).build();
        CDD.CloudDeviceDescription capabilities =
                Preconditions.checkNotNull(CDD.CloudDeviceDescription.newBuilder().setPrinter(pdSection).build());

        Printers printer = new Printers();
        printer.id = "";
        // Both name and displayName come from the connected device's model name.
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

        // The key must match a registered pair exactly, width first. A rotated size, such as
        // height 210000 with width 297000 instead of the reverse, is a different key.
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

        // Density and feed mode are only read for PJPrintParameters. Integer.parseInt throws
        // NumberFormatException if the density value is not a decimal integer.
        if (parameters instanceof PJPrintParameters) {
            // VendorTicketItem-Density
            String densityKey = Preconditions.checkNotNull("Density");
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
            // An unrecognized feed mode string leaves feedMode as it was on entry.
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
            // A missing item, or an unlisted value, leaves printerCase as it was on entry.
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
        // Only the horizontal dpi is checked. Any value other than 600 or 300, including 0, falls
        // to 150x150.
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
        // The quality rules depend on paperSize, which is set earlier in this method. A missing
        // item or "Normal" gives Draft. Photo-sized papers force Photographic whatever the value.
        // Otherwise "Web_Photographic" gives WebPage and any other value gives Document.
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
        // Presence alone selects CopyQuality, whatever the item's value. The CDLabelCopy check
        // below can also set CopyQuality, but nothing here resets colorMatching to another value.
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

        // The CDLabel variants depend on paperSize, which is set earlier in this method. An
        // unrecognized value falls to Plain without a log entry.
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
        // A missing tray item and an unrecognized value both give AutoTray.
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
        // A missing bin item gives Unknown, but an unrecognized value gives Auto_Output. The two
        // cases stay distinct.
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
        // Boolean.valueOf is true only for "true" in any letter case. Every other string gives
        // false.
        if (useStdTray != null && useStdTray.getValue() != null) {
            parameters.useStdTrayWhenFull = Boolean.valueOf(useStdTray.getValue());
        } else {
            parameters.useStdTrayWhenFull = false;
        }

        // CDLabel コピー時の色合わせ
        CJT.VendorTicketItem cdLabelCopy =
                getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()), "CDLabelCopy");
        if (cdLabelCopy != null && cdLabelCopy.getValue() != null) {
            if (Boolean.valueOf(cdLabelCopy.getValue())) {
                parameters.colorMatching = PrintColorMatching.CopyQuality;
            }
        }

        // CDLabel の印刷品質
        CJT.VendorTicketItem cdLabelPrintQuality =
                getVendorTicketItem(Preconditions.checkNotNull(ticketTaxes.getVendorTicketItemList()), "CDLabelPrintQuality");
        // An unlisted value leaves cdLabelPrintQuality as it was on entry.
        if (cdLabelPrintQuality != null && cdLabelPrintQuality.getValue() != null) {
            if (cdLabelPrintQuality.getValue().equals("CDLabelMediaNormal")) {
                parameters.cdLabelPrintQuality = PrintColorMatching.ContentOriginal;
            } else if (cdLabelPrintQuality.getValue().equals("CDLabelMediaSlowDrying")) {
                parameters.cdLabelPrintQuality = PrintColorMatching.SlowDryPrint;
            }
        }

        // Margin の設定
        CJT.MarginsTicketItem marginTicket = ticketTaxes.getMargins();
        // This replaces the margin chosen above from the top margin alone. CDLabel paper always
        // gets CDLabel margins, and Borderless needs all four sides at zero. For example, top 0
        // with bottom 3000 now gives Normal.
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

}
