/*
 * Carries the print settings for office-document conversion on top of CloudConvertJobTicket.
 * setCloudJobTicket reads the media size, page orientation and the "Xls_Fit_to_page" vendor value
 * from a cloud job ticket. getOptionXmlString later combines those values with a stored
 * ExcelPrinterSettingList to produce XML property settings, using the static table to turn cloud
 * media-size names into Excel page sizes. setCloudJobTicket must run before getOptionXmlString for
 * the ticket's media size and fit mode to take effect; until then the orientation stays portrait
 * and the fit mode is null, so the list is serialized unchanged.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.office;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.annotations.Uty;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

public class OfficeJobTicket extends CloudConvertJobTicket {

    /**
     * Assigned by the constructor so that getOptionXmlString can always read an orientation type,
     * even before any cloud ticket has been applied.
     */
    private static final CJT.PageOrientationTicketItem DEFAULT_ORIENTATION =
            CJT.PageOrientationTicketItem.newBuilder()
                    .setType(CDD.PageOrientation.Type.PORTRAIT)
                    .build();

    /**
     * Read only in getOptionXmlString. A media name with no entry makes get return null, and that
     * null size is passed straight to the fitting method. Several cloud names share one Excel
     * size; for example, NA_LEDGER and ISO_A4_TAB both give xlPaperTabloid.
     */
    private static final Map<CDD.MediaSize.Name, ExcelPrintSettingPageSize> MEDIASIZE_CDD2EXCEL = new HashMap<>();

    static {
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_10X14, ExcelPrintSettingPageSize.xlPaper10x14);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_A3, ExcelPrintSettingPageSize.xlPaperA3);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_A4, ExcelPrintSettingPageSize.xlPaperA4);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_A5, ExcelPrintSettingPageSize.xlPaperA5);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_B4, ExcelPrintSettingPageSize.xlPaperB4);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_B5, ExcelPrintSettingPageSize.xlPaperB5);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_DL, ExcelPrintSettingPageSize.xlPaperDsheet);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_C3, ExcelPrintSettingPageSize.xlPaperEnvelopeC3);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_C4, ExcelPrintSettingPageSize.xlPaperEnvelopeC4);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_C5, ExcelPrintSettingPageSize.xlPaperEnvelopeC5);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_C6, ExcelPrintSettingPageSize.xlPaperEnvelopeC6);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_C6C5, ExcelPrintSettingPageSize.xlPaperEnvelopeC65);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_DL, ExcelPrintSettingPageSize.xlPaperEnvelopeDL);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.OM_ITALIAN, ExcelPrintSettingPageSize.xlPaperEnvelopeItaly);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_MONARCH, ExcelPrintSettingPageSize.xlPaperEnvelopeMonarch);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_PERSONAL, ExcelPrintSettingPageSize.xlPaperEnvelopePersonal);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_E, ExcelPrintSettingPageSize.xlPaperEsheet);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_EXECUTIVE, ExcelPrintSettingPageSize.xlPaperExecutive);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_GOVT_LEGAL, ExcelPrintSettingPageSize.xlPaperFanfoldLegalGerman);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_FANFOLD_EUR, ExcelPrintSettingPageSize.xlPaperFanfoldStdGerman);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_FANFOLD_US, ExcelPrintSettingPageSize.xlPaperFanfoldUS);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.OM_FOLIO, ExcelPrintSettingPageSize.xlPaperFolio);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_LEDGER, ExcelPrintSettingPageSize.xlPaperTabloid);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_LEGAL, ExcelPrintSettingPageSize.xlPaperLegal);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_LETTER, ExcelPrintSettingPageSize.xlPaperLetter);
        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_LETTER_EXTRA, ExcelPrintSettingPageSize.xlPaperLetterSmall);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.NA_QUARTO, ExcelPrintSettingPageSize.xlPaperQuarto);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.ISO_A4_TAB, ExcelPrintSettingPageSize.xlPaperTabloid);

        MEDIASIZE_CDD2EXCEL.put(CDD.MediaSize.Name.CUSTOM, ExcelPrintSettingPageSize.xlPaperUser);
    }


    /**
     * Set only through setExcelPrinterSettingList. While it is null or empty, getOptionXmlString
     * returns null whatever the other fields hold.
     */
    private ExcelPrinterSettingList excelPrinterSettingList = null;
    /**
     * Holds the raw vendor value. Only the four strings tested in getOptionXmlString select a
     * fitting mode; null or any other text leaves the list as stored.
     */
    private String xlsFitToPage = null;


    /**
     * Filled only by setCloudJobTicket and used only to look up the Excel paper size.
     */
    private CJT.MediaSizeTicketItem cjtMediaSize;
    private CJT.PageOrientationTicketItem cjtOrientation;


    public OfficeJobTicket() {
        super();

        this.excelPrinterSettingList = null;
        this.xlsFitToPage = null;
        this.cjtOrientation = DEFAULT_ORIENTATION;
    }


    @Override
    public String toString() {
        return "OfficeJobTicket(excelPrinterSettingList=" + excelPrinterSettingList
                + ", xlsFitToPage=" + xlsFitToPage
                + ", cjtMediaSize=" + cjtMediaSize
                + ", cjtOrientation=" + cjtOrientation + ")";
    }

    /**
     * A subclass can override this to refuse equality with a plain OfficeJobTicket, which keeps
     * equals symmetric across the class hierarchy.
     */
    @Override
    protected boolean canEqual(Object other) {
        return other instanceof OfficeJobTicket;
    }

    // cjtMediaSize is not part of equality
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof OfficeJobTicket)) return false;
        final OfficeJobTicket other = (OfficeJobTicket) o;
        // The check runs in the reverse direction, so a subclass instance passed as o gets to veto
        // equality.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;

        final ExcelPrinterSettingList thisList = getExcelPrinterSettingList();
        final ExcelPrinterSettingList otherList = other.getExcelPrinterSettingList();
        if (thisList == null ? otherList != null : !thisList.equals(otherList)) return false;

        if (xlsFitToPage == null ? other.xlsFitToPage != null : !xlsFitToPage.equals(other.xlsFitToPage)) return false;

        if (cjtOrientation == null ? other.cjtOrientation != null : !cjtOrientation.equals(other.cjtOrientation)) return false;

        return true;
    }

    /**
     * Folds in exactly the fields that equals compares, so equal tickets hash alike. With all
     * three fields null and a super hash of h, the result is ((h + 59) * 59 + 43) * 59 + 43, then
     * * 59 + 43 once more.
     */
    @Override
    public int hashCode() {
        final int prime = 59;
        int result = super.hashCode() + prime;
        final ExcelPrinterSettingList list = getExcelPrinterSettingList();
        result = result * prime + (list == null ? 43 : list.hashCode());
        result = result * prime + (xlsFitToPage == null ? 43 : xlsFitToPage.hashCode());
        result = result * prime + (cjtOrientation == null ? 43 : cjtOrientation.hashCode());
        return result;
    }


    public ExcelPrinterSettingList getExcelPrinterSettingList() {
        return excelPrinterSettingList;
    }

    public void setExcelPrinterSettingList(ExcelPrinterSettingList excelPrinterSettingList) {
        this.excelPrinterSettingList = excelPrinterSettingList;
    }


    /**
     * Builds the XML from the stored setting list, adjusted by the fit mode, the mapped paper size
     * and the orientation type; returns null when there is no list or it is empty.
     */
    public String getOptionXmlString() {
        if (excelPrinterSettingList == null) return null;
        if (excelPrinterSettingList.isEmpty()) return null;

        final CDD.MediaSize.Name mediaName = GcpDescHelper.getMediaSize(cjtMediaSize);
        final ExcelPrintSettingPageSize size = MEDIASIZE_CDD2EXCEL.get(mediaName);
        final CDD.PageOrientation.Type orientation = cjtOrientation.getType();

        // Each recognized mode calls a different fitting method on the list before serializing.
        // For example, "FIT_TO_1_PAGE_WIDE" selects setToFitTo1xNPage.
        if ("FIT_TO_1_PAGE".equals(xlsFitToPage)) {
            // SerializationUtils.clone makes a deep copy, so the fitting call works on the copy
            // and the stored list is left unchanged for later calls with another mode.
            return SerializationUtils.clone(excelPrinterSettingList).setToFitTo1x1Page(size, orientation).toXmlPropertySetting();
        } else if ("FIT_TO_1_PAGE_WIDE".equals(xlsFitToPage)) {
            return SerializationUtils.clone(excelPrinterSettingList).setToFitTo1xNPage(size, orientation).toXmlPropertySetting();
        } else if ("FIT_TO_1_PAGE_TALL".equals(xlsFitToPage)) {
            return SerializationUtils.clone(excelPrinterSettingList).setToFitToNx1Page(size, orientation).toXmlPropertySetting();
        } else if ("NO_SCALING".equals(xlsFitToPage)) {
            return SerializationUtils.clone(excelPrinterSettingList).setToNoFitting(size, orientation).toXmlPropertySetting();
        } else {
            // A null or unrecognized mode serializes the stored list as it is; no paper size or
            // orientation is applied.
            return excelPrinterSettingList.toXmlPropertySetting();
        }
    }


    /**
     * Captures the three office-specific values first, then hands the same ticket to the
     * superclass for the remaining settings and returns its result.
     */
    @Override
    public CloudConvertJobTicket setCloudJobTicket(CJT.CloudJobTicket cjt) {

        final CJT.PrintTicketSectionOrBuilder pt = cjt.getPrintOrBuilder();

        // Xlsx Fit to Page
        this.cjtMediaSize = Preconditions.checkNotNull(pt.getMediaSize(), "getMediaSize()=null");
        this.cjtOrientation = Uty.nonNull(pt.getPageOrientation(), DEFAULT_ORIENTATION);

        this.xlsFitToPage = getXlsFitToPage(pt);

        return super.setCloudJobTicket(cjt);
    }

    /**
     * Returns the value of the first non-null vendor item whose id is "Xls_Fit_to_page", or null
     * when no item matches or the list is empty.
     */
    private static String getXlsFitToPage(CJT.PrintTicketSectionOrBuilder pt) {

        final List<CJT.VendorTicketItem> vtiList = pt.getVendorTicketItemList();
        int index = -1;

        for (CJT.VendorTicketItem item : vtiList) {
            if (item != null) {
                if ("Xls_Fit_to_page".equals(item.getId())) {

                    // Resolves the matched item back to a position so that its value is read after
                    // the loop.
                    index = vtiList.indexOf(item);
                    break;

                }
            }
        }

        if (index < 0) return null;

        return vtiList.get(index).getValue();
    }
}
