package com.obvovan.mfc.gcp.descriptor;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.gcp.descriptor.CDD.Color;
import com.obvovan.mfc.gcp.descriptor.CDD.Copies;
import com.obvovan.mfc.gcp.descriptor.CDD.Duplex;
import com.obvovan.mfc.gcp.descriptor.CDD.FitToPage;
import com.obvovan.mfc.gcp.descriptor.CDD.Margins;
import com.obvovan.mfc.gcp.descriptor.CDD.MediaSize;
import com.obvovan.mfc.gcp.descriptor.CDD.PageOrientation;
import com.obvovan.mfc.gcp.descriptor.CDD.PrinterDescriptionSection;
import com.obvovan.mfc.gcp.descriptor.CDD.RangeCapability;
import com.obvovan.mfc.gcp.descriptor.CDD.SelectCapability;
import com.obvovan.mfc.gcp.descriptor.CDD.TypedValueCapability;
import com.obvovan.mfc.gcp.descriptor.CDD.VendorCapability;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers for narrowing one printer description to the options that another description
 * also supports. The class holds no state.
 */
public class GcpDescHelper {

    // Builds a new PrinterDescriptionSection that keeps the MediaSize, Duplex, Color, Margins,
    // PageOrientation, FitToPage and vendor capability options that appear in both `section` and `p`,
    // and the lower of the two copy limits.
    public static PrinterDescriptionSection getFilteredPrinterDescriptionSection(PrinterDescriptionSection section, PrinterDescriptionSection p) {
        // Both arguments must be non-null, since each is dereferenced without a check. The result
        // is built on a fresh builder, so only the capabilities set in this method appear in it.
        PrinterDescriptionSection.Builder s = PrinterDescriptionSection.newBuilder();
        // If either input has no media size options, the result has none. The same holds for every
        // option list merged below.
        List<MediaSize.Option> sOptionList = section.getMediaSize().getOptionList();
        List<MediaSize.Option> pOptionList = p.getMediaSize().getOptionList();
        // Each option list keeps the section's order and its duplicates. Every section option with
        // at least one match in p is added once per occurrence, and p's order and duplicates have
        // no effect. Each pass compares every section option against every p option.
        for (MediaSize.Option sOption : sOptionList) {
            boolean ifAdd = false;
            Iterator<MediaSize.Option> localIterator = pOptionList.iterator();
            while (localIterator.hasNext()) {
                MediaSize.Option pOption = localIterator.next();
                // Media sizes match on exact width and height in microns; names are not compared.
                // A width of 210000 does not match 210001.
                if (sOption.getWidthMicrons() == pOption.getWidthMicrons() && sOption.getHeightMicrons() == pOption.getHeightMicrons()) {
                    ifAdd = true;
                    break;
                }
            }
            if (ifAdd) {
                // Only the section's name, width and height are set on the new option. Any other
                // field of the section's option is dropped.
                MediaSize.Option option = MediaSize.Option.newBuilder().setName(sOption.getName()).setWidthMicrons(sOption.getWidthMicrons()).setHeightMicrons(sOption.getHeightMicrons()).build();
                Preconditions.checkNotNull(s).getMediaSizeBuilder().addOption(option);
            }
        }
        // Duplex options are matched by type, and only the type is copied into the result.
        List<Duplex.Option> sDuplexOptionList = section.getDuplex().getOptionList();
        List<Duplex.Option> pDuplexOptionList = p.getDuplex().getOptionList();
        for (Duplex.Option sDuplexOption : sDuplexOptionList) {
            boolean ifAdd = false;
            Iterator<Duplex.Option> localIterator = pDuplexOptionList.iterator();
            while (localIterator.hasNext()) {
                Duplex.Option pDuplexOption = localIterator.next();
                if (sDuplexOption.getType().equals(pDuplexOption.getType())) {
                    ifAdd = true;
                    break;
                }
            }
            if (ifAdd) {
                Duplex.Option option = Duplex.Option.newBuilder().setType(sDuplexOption.getType()).build();
                Preconditions.checkNotNull(s).getDuplexBuilder().addOption(option);
            }
        }
        // Color options are matched by type alone, and only the type is copied. Two section
        // options of the same type, if both are matched, therefore survive as two identical
        // type-only entries.
        List<Color.Option> sColorOptionList = section.getColor().getOptionList();
        List<Color.Option> pColorOptionList = p.getColor().getOptionList();
        for (Color.Option sColorOption : sColorOptionList) {
            boolean ifAdd = false;
            Iterator<Color.Option> localIterator = pColorOptionList.iterator();
            while (localIterator.hasNext()) {
                Color.Option pColorOption = localIterator.next();
                if (sColorOption.getType().equals(pColorOption.getType())) {
                    ifAdd = true;
                    break;
                }
            }
            if (ifAdd) {
                Color.Option option = Color.Option.newBuilder().setType(sColorOption.getType()).build();
                Preconditions.checkNotNull(s).getColorBuilder().addOption(option);
            }
        }
        Copies sCopies = section.getCopies();
        Copies pCopies = p.getCopies();
        // The merged copy maximum is the smaller of the two maxima. For example, maxima of 99 and
        // 50 give 50. On a tie p's value is taken, which is the same number.
        int tempMax = 0;
        if (sCopies.getMax() < pCopies.getMax()) {
            tempMax = sCopies.getMax();
        } else {
            tempMax = pCopies.getMax();
        }
        // The section's copy default survives only when it is strictly below the merged maximum;
        // otherwise it becomes 1. For example, a default of 5 with maxima 10 and 3 gives max 3 and
        // default 1. A default equal to the max, such as 3 with max 3, also falls back to 1. p's
        // copy default is never read.
        int temp1 = sCopies.getDefault();
        if (temp1 < tempMax) {
            temp1 = sCopies.getDefault();
        } else {
            temp1 = 1;
        }
        // The value returned by build() is not kept. The default and max stick because they are
        // set on the copies builder held inside s.
        Preconditions.checkNotNull(s).getCopiesBuilder().setDefault(temp1).setMax(tempMax).build();
        List<Margins.Option> sMarginsOptionList = section.getMargins().getOptionList();
        List<Margins.Option> pMarginsOptionList = p.getMargins().getOptionList();
        Margins.Builder marBuilder = Preconditions.checkNotNull(s).getMarginsBuilder();
        for (Margins.Option sMarginsOption : sMarginsOptionList) {
            for (Margins.Option pMarginsOption : pMarginsOptionList) {
                if (sMarginsOption.getType().equals(pMarginsOption.getType())) {
                    // Unlike the other lists, margins copy the section's whole option, not just
                    // the field that was matched. Matching is still by type only.
                    marBuilder.addOption(Margins.Option.newBuilder(sMarginsOption).build());
                    break;
                }
            }
        }
        // Vendor capabilities are appended in a fixed order, whatever their order in the inputs:
        // PageOutputQuality, PageMediaType, PageLayout, Xls_Fit_to_page, Xls_Page_orientation,
        // pdf_convert_mode, Density, Roll_Printer_Case, FeedMode, Input_Tray_unit,
        // Output_Bin_unit, Use_StdTray_When_Full, CDLabelCopy, CDLabelPrintQuality. Vendor
        // capabilities with any other id are not carried into the result.
        List<VendorCapability> sVendorCapabilityList = section.getVendorCapabilityList();
        List<VendorCapability> pVendorCapabilityList = p.getVendorCapabilityList();
        VendorCapability.Builder vendorCapBuilder = VendorCapability.newBuilder();
        SelectCapability.Builder selListBuilderItem = SelectCapability.newBuilder();
        VendorCapability sVendorCapability = null;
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
        // Options are intersected only when both inputs have a PageOutputQuality capability. The
        // lookups above take the first capability with that id in each list, so any later
        // capability with the same id is ignored.
        if (pVendorCapability != null && sVendorCapability != null) {
            List<SelectCapability.Option> sVoptionCapList = Preconditions.checkNotNull(sVendorCapability).getSelectCap().getOptionList();
            List<SelectCapability.Option> pVoptionCapList = Preconditions.checkNotNull(pVendorCapability).getSelectCap().getOptionList();
            for (SelectCapability.Option sVoption : sVoptionCapList) {
                boolean ifAdd = false;
                Iterator<SelectCapability.Option> localIterator2 = pVoptionCapList.iterator();
                while (localIterator2.hasNext()) {
                    SelectCapability.Option pVoption = localIterator2.next();
                    // Select options match on their value alone. The kept option carries only that
                    // value; no other field of the section's option is copied.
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
        // PageOutputQuality is always added to the result, even when one or both inputs lack it;
        // in that case its option list is empty. Every select-type vendor capability below follows
        // the same rule.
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
        // PageMediaType is added whether or not both inputs declare it; in that case its option
        // list is empty.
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
        // Density is a range capability, not a select capability, so it is merged by comparing
        // numbers rather than by intersecting option lists.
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
        // Density is merged only when both inputs declare it. If either lacks it, the result has
        // no Density capability.
        if (!(pVendorCapabilityDensity == null || sVendorCapabilityDensity == null)) {
            RangeCapability sRangeCap = Preconditions.checkNotNull(sVendorCapabilityDensity).getRangeCap();
            RangeCapability pRangeCap = Preconditions.checkNotNull(pVendorCapabilityDensity).getRangeCap();
            // Density is added only when the section's range has a non-null, non-empty max.
            // Otherwise Density is left out of the result entirely, unlike the select
            // capabilities, which are always added.
            if (!(sRangeCap.getMax() == null || "".equals(sRangeCap.getMax()))) {
                String max = null;
                // Both density maxima go through Integer.parseInt, so each must be a decimal
                // integer string or NumberFormatException is thrown. The null and empty test above
                // covers only the section's max. The smaller maximum is kept as its original
                // string, so "10" and "8" give "8".
                if (Integer.parseInt(sRangeCap.getMax()) < Integer.parseInt(pRangeCap.getMax())) {
                    max = sRangeCap.getMax();
                } else {
                    max = pRangeCap.getMax();
                }
                String def = null;
                // The density default is compared as an integer against the merged maximum. It is
                // replaced by the string "5" when it is not strictly below that maximum. For
                // example, a section default of "7" with a merged max of "6" gives "5", while "4"
                // with max "6" stays "4". The section's default must parse as an integer, or
                // Integer.parseInt throws NumberFormatException.
                if (Integer.parseInt(sRangeCap.getDefault()) < Integer.parseInt(max)) {
                    def = sRangeCap.getDefault();
                } else {
                    def = "5";
                }
                // The new range carries only the merged default and max. No other range field of
                // either input is copied.
                Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderDensity.setId("Density").setRangeCap(RangeCapability.getDefaultInstance().toBuilder().setDefault(def).setMax(max).build()).build());
            }
        }
        // Roll_Printer_Case is intersected by option value in the same way as PageOutputQuality.
        // It is always added, with an empty option list when either input lacks it.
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
        // Use_StdTray_When_Full and CDLabelCopy are typed-value capabilities. Unlike the select
        // capabilities, each is left out of the result when either input lacks it.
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
        // Use_StdTray_When_Full must be present in both inputs, but only the section's typed value
        // is read. p's default and value type play no part.
        if (!(pVendorCapabilityUseStdTray == null || sVendorCapabilityUseStdTray == null)) {
            TypedValueCapability sTypedValueCap = Preconditions.checkNotNull(sVendorCapabilityUseStdTray).getTypedValueCap();
            // The capability is added only when the section's default is non-null and non-empty.
            // It then carries just that default and the section's value type.
            if (!(sTypedValueCap.getDefault() == null || "".equals(sTypedValueCap.getDefault()))) {
                Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderUseStdTray.setId("Use_StdTray_When_Full").setTypedValueCap(TypedValueCapability.getDefaultInstance().toBuilder().setDefault(sTypedValueCap.getDefault()).setValueType(sTypedValueCap.getValueType()).build()).build());
            }
        }
        // Page orientation is matched and copied by type alone, as for duplex and color.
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
        // Fit-to-page follows the same type-only rule. If either input has no fit-to-page options,
        // the result has none.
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
        // CDLabelCopy follows the same rule as Use_StdTray_When_Full. It must be present in both
        // inputs, its values come from the section only, and it is added only when the section's
        // default is non-empty.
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
        // CDLabelPrintQuality is the last vendor capability appended. Like the other select
        // capabilities, it is present even when empty.
        Preconditions.checkNotNull(s).addVendorCapability(vendorCapBuilderCDLabelPrintQuality.setId("CDLabelPrintQuality").setSelectCap(selLisBuilderdItemCDLabelPrintQuality.build()).build());
        // Each call returns a newly built section. Its capabilities are the intersections and
        // limits computed above.
        return Preconditions.checkNotNull(s.build());
    }
}
