package com.obvovan.mfc.gcp.descriptor;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.ModelUtility;
import com.obvovan.sdk.bluetooth.PJSeriesConnector;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.PaperEjectionTray;
import com.obvovan.sdk.common.device.printer.PaperFeedingTray;
import com.obvovan.sdk.common.device.printer.PrintCapabilities;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.obvovan.sdk.common.presets.BrotherDeviceMasterSpec;
import com.obvovan.sdk.common.presets.BrotherDevicePresets;
import com.obvovan.sdk.common.presets.SkipTrayConstraint;
import com.obvovan.sdk.esprint.PJModel;
import com.obvovan.sdk.esprint.PJPrinter;
import com.obvovan.sdk.gcpprint.GcpPrinter;
import com.obvovan.sdk.gcpprint.connector.GcpPrintConnector;
import com.obvovan.sdk.network.NetworkConnector;
import com.obvovan.sdk.network.NetworkDelayConnector;
import com.obvovan.sdk.network.PJSeriesNetConnector;
import com.obvovan.sdk.usb.UsbConnector;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GcpDescHelper {

    /**
     * CDDのPrinterDescriptionSectionを生成して返す.
     * IConnector#Device#printer#capabilitiesと合成する.
     *
     * @return CDDから取り出したPrinterDescriptionSection
     */
    public static CDD.PrinterDescriptionSection.Builder createPrinterDescriptionSection(final IConnector connector) {
        // The section starts from the full-spec CDD, and every step below only narrows or
        // overrides it with what the device reports.
        CDD.PrinterDescriptionSection.Builder builder = CDD.PrinterDescriptionSection.newBuilder(getCDD_FULLSPEC().getPrinter());
        PrintCapabilities copyCapabilities;
        // P series (USB and network) and GCP printers take capabilities from their own device
        // classes and skip all paper-size and region adjustment below.
        if (connector instanceof PJSeriesConnector) { // P Series printer for usb
            copyCapabilities = ((PJPrinter) connector.getDevice()).capabilities;
        } else if (connector instanceof PJSeriesNetConnector) { // P series printer for esprint network
            copyCapabilities = ((PJPrinter) connector.getDevice()).capabilities;
        } else if (connector instanceof GcpPrintConnector) {
            copyCapabilities = ((GcpPrinter) connector.getDevice()).capabilities;
        } else {
            copyCapabilities = connector.getDevice().printer.capabilities;
            if (connector instanceof NetworkConnector ||
                    connector instanceof NetworkDelayConnector ||
                    connector instanceof UsbConnector) {
                // The list is replaced by a new ArrayList before any removal, so the removals and
                // additions below act on this new list and not on the list object it was built
                // from. Only network, delayed-network and USB connectors get this region
                // adjustment; other connectors keep the device's sizes as reported.
                copyCapabilities.paperSizes = new ArrayList<>(copyCapabilities.paperSizes);
                // B4, B5, JIS B4, JIS B5 and Hagaki are always stripped first and then added back
                // only where the region and model rules below allow. List.remove drops just the
                // first equal entry, so a size listed twice by the device keeps one copy.
                copyCapabilities.paperSizes.remove(MediaSize.B4);
                copyCapabilities.paperSizes.remove(MediaSize.B5);
                copyCapabilities.paperSizes.remove(MediaSize.JISB4);
                copyCapabilities.paperSizes.remove(MediaSize.JISB5);
                copyCapabilities.paperSizes.remove(
                        MediaSize.Hagaki);

                // The region comes from the phone's default locale, not from the printer. A
                // country that maps to none of Japan, China or EastAsia gets no extra sizes in any
                // branch.
                CountrySpec countrySpec = CountrySpec.fromISO_3166_1_Alpha2(Locale.getDefault().getCountry());

                BrotherDeviceMasterSpec brotherDeviceMasterSpec = BrotherDeviceMasterSpec.getBrotherDeviceMasterSpec(connector.getDevice().modelName);
                // Models flagged for extra checks are split into ink and laser. The other models
                // get the ink preset lists, chosen by whether the master spec says they support
                // A3.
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
                        // For delayed-network laser models, sizes are added one by one: Hagaki
                        // only for Japan, and the four B sizes for all three regions. Other
                        // connectors get the preset laser list instead.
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
                        // A flag of 1 adds B4 and 2 adds JIS B4. Any other value adds nothing.
                        // This runs for every model that needs extra checks, ink or laser, after
                        // the per-type additions above.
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
                // This must run before the input-tray filter at the end of the method, because
                // that filter reads skipTrayConstraint from the capabilities. For a skip-tray
                // model with no constraint set, the whole Input_Tray_unit capability is dropped.
                fixSkipTrayMediaSizesByLocale(connector, countrySpec);
                // This runs after the region additions, so Legal is removed even if a preset list
                // above added it. Only the first Legal entry is removed.
                fixMediaSizeByUSBOnlyModelName(connector);
            }
        }
        boolean useFixedDefaultPrintMarginForPJSeries = false;
        if (!(connector instanceof NetworkDelayConnector)) {
            // A null printer or null model type counts as inkjet here, so margins are not fixed
            // unless the connector is a P series USB connector.
            if ((connector.getDevice().printer != null && connector.getDevice().printer.modelType != null
                    && !connector.getDevice().printer.modelType.equals(PrinterModelType.PRINT_INKJET)) ||
                    connector instanceof PJSeriesConnector) {
                useFixedDefaultPrintMarginForPJSeries = true;
            } else {
                useFixedDefaultPrintMarginForPJSeries = false;
            }
        }

        boolean isNetworkDelayConnector = connector instanceof NetworkDelayConnector;
        // checkNotNull makes a template that lacks the color, media size or margins section fail
        // here with the given message, rather than later.
        builder.setColor(filteringCddColor(copyCapabilities, Preconditions.checkNotNull(builder.getColor(), "color not found")));
        builder.setMediaSize(filteringCddMediaSize(copyCapabilities, Preconditions.checkNotNull(builder.getMediaSize(), "mediasize not found")));
        // Fixed default margins apply to delayed-network connectors, to P series USB connectors,
        // and to any printer whose model type is known and is not inkjet. For a delayed-network
        // connector the flag above stays false, and the second operand decides instead.
        builder.setMargins(filteringCddMargins(copyCapabilities, Preconditions.checkNotNull(builder.getMargins(), "margins not found"), (useFixedDefaultPrintMarginForPJSeries || isNetworkDelayConnector)));
        builder.setDuplex(filteringCddDuplex(copyCapabilities, Preconditions.checkNotNull(builder.getDuplex())));
        // The template's copies section is replaced as a whole, so only the maximum from the
        // device is kept.
        builder.setCopies(CDD.Copies.newBuilder()
                .setMax(copyCapabilities.maxCopyCount)
                .build());

        // MediaTypeを定義する
        CDD.VendorCapability.Builder vendorCapbuilder = CDD.VendorCapability.newBuilder()
                .setId("PageMediaType")
                .setType(CDD.VendorCapability.Type.SELECT);
        CDD.SelectCapability.Builder vendorSelectCapbuilder = CDD.SelectCapability.newBuilder();

        if (copyCapabilities.mediaTypes.contains(PrintMediaType.Photographic)) {
            vendorSelectCapbuilder.addOptionBuilder().setValue("PhotographicGlossy"); // 光沢紙
        }
        if (copyCapabilities.mediaTypes.contains(PrintMediaType.InkjetPaper) && Locale
                .getDefault().equals(Locale.JAPAN)) {
            vendorSelectCapbuilder.addOptionBuilder().setValue("Inkjet"); // インクジェット紙
        }
        if (copyCapabilities.mediaTypes.contains(PrintMediaType.Plain)) {
            vendorSelectCapbuilder.addOptionBuilder().setValue("Plain"); // 普通紙
        }

        // This replaces whatever the full-spec template holds at index 0, so the template's first
        // vendor capability must be the media type slot. The options keep this order:
        // PhotographicGlossy, Inkjet, Plain. A device with none of these media types gets an empty
        // option list.
        builder.setVendorCapability(0, vendorCapbuilder.setSelectCap(vendorSelectCapbuilder).build());
        // Only the PJ-7xx models listed below over USB, and every P series network printer, keep
        // the printer case capability.
        if (!isEsPJ700Printer(connector)) {
            builder = removePrinterCase(builder);
        }
        // Each filter rebuilds the vendor capability list from the output of the one before, so
        // the media type entry set above passes through unchanged.
        builder = ModelUtility.isSkipTray3BinModel(connector) ? filterInputTrayUnitForSkipTray3BinModel(builder, copyCapabilities) : filterInputTrayUnit(builder, copyCapabilities);
        builder = filterOutputBinUnit(builder, copyCapabilities);
        builder = filterCDLabelPrintQuality(builder, copyCapabilities);
        return builder;
    }

    private static void fixSkipTrayMediaSizesByLocale(final IConnector connector, final CountrySpec countrySpec) {
        if (!ModelUtility.isSkipTray3BinModel(connector)) {
            return;
        }

        if (connector.getDevice().printer != null && connector.getDevice().printer.capabilities != null) {
            // The constraint is rebuilt from the model name and region each time, replacing any
            // earlier one. A null printer or null capabilities leaves it unset.
            connector.getDevice().printer.capabilities.skipTrayConstraint =
                    SkipTrayConstraint.createSkipTrayConstraint(connector.getDevice().modelName, countrySpec);
        }
    }

    private static void fixMediaSizeByUSBOnlyModelName(final IConnector connector) {
        if (!ModelUtility.isUnsupportLegalUSBModel(connector)) {
            return;
        }

        // Without printer capabilities there is no list to change, so the call does nothing.
        if (connector.getDevice().printer != null && connector.getDevice().printer.capabilities != null) {
            connector.getDevice().printer.capabilities.paperSizes.remove(MediaSize.Legal);
        }
    }

    /**
     * For USB, only the listed PJ models count. Every P series network connector counts, whatever
     * its model.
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
     * This replaces the list with a copy that has the size appended, so the caller's original list
     * object is left as it was. A size already present is added again. The same capabilities
     * object is changed and returned.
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
        // Entries are replaced at their first equal position in the list. PageMediaType loses all
        // its options on laser models. FeedMode and Density lose theirs on any model that is not
        // LED.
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
        List<CDD.VendorCapability> origin = builder.getVendorCapabilityList();
        List<CDD.VendorCapability> newVendorCapabilityList = new ArrayList<>();     // 新規に作成するVendorCapabilityList
        for (CDD.VendorCapability capability : origin) {
            // A template option whose value matches none of the names below is always dropped. If
            // no tray matches, the capability stays in the list with no options rather than being
            // removed.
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
                vendorSelectCapbuilder.clearOption();
                vendorSelectCapbuilder.addAllOption(new_Option);

                // 新しくVendorCapability.Builderを作成してnewVendorCapabilityListに追加する。
                CDD.VendorCapability.Builder vendorCapbuilder = CDD.VendorCapability.newBuilder()
                        .setId(capability.getId())
                        .setType(CDD.VendorCapability.Type.SELECT);
                vendorCapbuilder.setSelectCap(vendorSelectCapbuilder);
                newVendorCapabilityList.add(vendorCapbuilder.build());
            }else{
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
     * Option一覧から利用可能なトレイのみ残しする
     */
    private static CDD.PrinterDescriptionSection.Builder filterOutputBinUnit(CDD.PrinterDescriptionSection.Builder builder, PrintCapabilities copyCapabilities){
        List<CDD.VendorCapability> origin = builder.getVendorCapabilityList();
        List<CDD.VendorCapability> newVendorCapabilityList = new ArrayList<>();     // 新規に作成するVendorCapabilityList
        for (CDD.VendorCapability capability : origin) {
            // A template option with an unknown value is dropped. If nothing matches, the
            // capability stays with an empty option list.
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
                    // This is inserted directly after Output_Bin_unit. Any Use_StdTray_When_Full
                    // entry from the template is discarded below, so the setting appears only when
                    // Mailbox1 is supported. It is missing entirely if the template has no
                    // Output_Bin_unit.
                    newVendorCapabilityList.add(createStdTrayVendorCap());
                }
            }else{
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

    private static CDD.PrinterDescriptionSection.Builder filterCDLabelPrintQuality(CDD.PrinterDescriptionSection.Builder builder, PrintCapabilities copyCapabilities) {
        List<CDD.VendorCapability> origin = builder.getVendorCapabilityList();
        List<CDD.VendorCapability> newVendorCapabilityList = new ArrayList<>();     // 新規に作成するVendorCapabilityList
        for (CDD.VendorCapability capability : origin) {
            if ("CDLabelPrintQuality".equals(capability.getId())) {
                List<CDD.SelectCapability.Option> origin_Option = capability.getSelectCap().getOptionList();
                List<CDD.SelectCapability.Option> new_Option = new ArrayList<>();                            // 新規に作成するOption

                for (CDD.SelectCapability.Option option : origin_Option) {
                    // Both quality options are kept or both are dropped, depending only on whether
                    // CDLabel is among the device's paper sizes. Other option values are always
                    // dropped.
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
        List<CDD.VendorCapability> origin = builder.getVendorCapabilityList();
        List<CDD.VendorCapability> newVendorCapabilityList = new ArrayList<>();     // 新規に作成するVendorCapabilityList
        for (CDD.VendorCapability capability : origin) {
            if ("Input_Tray_unit".equals(capability.getId())) {

                // スキップトレイ制約の給紙トレイがない場合はこのVendorCapabilityを除外する
                if ((null == copyCapabilities.skipTrayConstraint) ||
                        (null == copyCapabilities.skipTrayConstraint.getFeedingTrays()) ||
                        (0 == copyCapabilities.skipTrayConstraint.getFeedingTrays().size())) {
                    continue;
                }
                // Trays are checked against the skip-tray constraint's feeding trays, not the
                // device's paperFeedingTrays.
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
}
