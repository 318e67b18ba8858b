package com.obvovan.mfc.gcp.descriptor;
import android.util.Pair;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.obvovan.sdk.common.device.printer.PrinterPDL;
import java.util.List;
import java.util.Map;

public class GcpDescHelper {

    /**
     * Values are indexes into MediaSize.values(), so they follow the declaration order of the
     * MediaSize enum; reordering that enum silently changes which size each name maps to.
     */
    private static final Map<CDD.MediaSize.Name, Integer> CDD2BR_MEDIASIZE;

    /**
     * Keyed by (width, height) in microns in that order, so a swapped pair for the same sheet is a
     * different key and finds nothing.
     */
    private static final Map<Pair<Integer, Integer>, CDD.MediaSize.Name> MICRONS2MEDIASIZE;

    /**
     * Returns the first capability with this id, or null if none. id must not be null, since
     * equals is called on it.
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
     * Returns the first ticket item with this id, or null if none. id must not be null.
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
     * Keeps each source option that has a match in the filter, in source order, including source
     * duplicates. Only media size, DPI, orientation, fit-to-page and pdf_convert_mode are carried
     * over; other source fields and vendor capabilities are dropped.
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
                // Matched on dimensions only; the name comes from the source option even if the
                // filter names the size differently.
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
                // DPI options are matched by vendor id alone, not by their dpi values.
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

        // If either side lacks pdf_convert_mode, no options are added, but the capability is still
        // emitted below with an empty option list.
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
     * Layout codes: 1in1 gives 0, 2in1 gives 1, 4in1 gives 2. A missing item or an unknown value
     * also gives 0.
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
     * Cloud or a missing or unknown value gives 0, and Local gives 1.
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
     * Maps layout codes 0, 1 and 2 to 1, 2 and 4 pages per sheet. doctype is returned only for any
     * other code.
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
     * Returns 1 for the Photographic or Web_Photographic page quality. A missing item or any other
     * value gives 0.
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

    public static double getDrawHeightInch(CJT.CloudJobTicket ticket, DeviceBase dev) {

        // Result is paper height plus a signed margin in inches. For a non-borderless laser,
        // height - 0.33622; for a borderless non-laser, height + 0.2.
        double drawHeightInch = 0;

        try {
            // get margins
            boolean borderless = getBorderless(ticket);
            drawHeightInch = getPaperMargin(borderless);

            PrinterModelType type = getPrinterModelType(dev);
            // EsDevice always takes the laser margin. A null device, connector or printer also
            // does, since getPrinterModelType reports PRINT_LASER for those.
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

    public static double getDrawWidthInch(CJT.CloudJobTicket ticket, DeviceBase dev) {

        double drawWidthInch = 0;

        try {
            // get margins
            boolean borderless = getBorderless(ticket);
            drawWidthInch = getPaperMargin(borderless);

            // Same margin rules as getDrawHeightInch, applied to the paper width.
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

    public static double getPaperWidthInch(CJT.CloudJobTicket ticket) {

        Pair<Integer, Integer> pair = new Pair<>(
                ticket.getPrint().getMediaSize().getWidthMicrons(),
                ticket.getPrint().getMediaSize().getHeightMicrons());

        // Precondition: the ticket's micron pair must be a key here and its name a key in
        // CDD2BR_MEDIASIZE; otherwise a null Integer is unboxed and a NullPointerException is
        // thrown.
        int index = CDD2BR_MEDIASIZE.get(GcpDescHelper.MICRONS2MEDIASIZE.get(pair));
        return MediaSize.values()[index].width;
    }

    public static double getPaperheightInch(CJT.CloudJobTicket ticket) {

        Pair<Integer, Integer> pair = new Pair<>(
                ticket.getPrint().getMediaSize().getWidthMicrons(),
                ticket.getPrint().getMediaSize().getHeightMicrons());

        int index = CDD2BR_MEDIASIZE.get(GcpDescHelper.MICRONS2MEDIASIZE.get(pair));
        return MediaSize.values()[index].height;
    }

    public static boolean getBorderless(CJT.CloudJobTicket ticket) {

        CJT.MarginsTicketItem margins = ticket.getPrint().getMargins();
        // A ticket without margins counts as bordered; borderless needs all four margins to be
        // exactly zero.
        if (margins == null) {
            return false;
        }

        return (margins.getTopMicrons() == 0)
                && (margins.getBottomMicrons() == 0)
                && (margins.getLeftMicrons() == 0)
                && (margins.getRightMicrons() == 0);
    }

    public static int getPrintDpiValue(CJT.CloudJobTicket ticket, DeviceBase dev) {

        int dpi = getDpi(ticket);

        int outputType = getOutputType(dev);
        // Resolved before the switch, so an unlisted media size throws even for PostScript and
        // PCL, which never use it.
        MediaSize mediaSize = getPaperSize(ticket);
        // Photographic quality (dpi == 1) doubles the resolution: PostScript 150 to 300, PCL 300
        // to 600. Photo-sized media on other PDLs starts at 300, e.g. Hagaki with Photographic
        // gives 600.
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
     * Any missing link in the device, connector, device or printer chain defaults to PRINT_LASER.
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
     * Codes: 1 for PostScript, 2 for PCL monochrome, 3 for either Brother common PDL page-flip
     * variant. A null link in the chain or any other PDL gives 0.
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

    public static MediaSize getPaperSize(CJT.CloudJobTicket ticket) {

        Pair<Integer, Integer> pair = new Pair<>(
                ticket.getPrint().getMediaSize().getWidthMicrons(),
                ticket.getPrint().getMediaSize().getHeightMicrons());

        // Same lookup as the width and height helpers, with the same NullPointerException for an
        // unlisted micron pair.
        int index = CDD2BR_MEDIASIZE.get(GcpDescHelper.MICRONS2MEDIASIZE.get(pair));
        return MediaSize.values()[index];
    }

    // for select capability
    public static boolean hasOption(CDD.SelectCapability selectCap, String option) {

        for (CDD.SelectCapability.Option op : selectCap.getOptionList()) {
            if (op.getValue().equals(option)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Index of the first option with this value, or -1 when absent.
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
        if (borderless) {
            return 0.2;
        } else {
            return -0.23622; // negative value
        }
    }

    public static double getPaperMarginLaser(boolean borderless) throws Exception {
        if (borderless) {
            return 0.3;
        } else {
            return -0.33622; // negative value
        }
    }


}
