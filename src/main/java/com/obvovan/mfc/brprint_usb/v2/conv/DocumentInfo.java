/*
 * Holds the result of analyzing a document: its page count, fixed at construction, an Excel
 * printer setting list and a conversion id set later. The one-argument constructor supplies a
 * fresh empty setting list.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrinterSettingList;

public class DocumentInfo {

    private String convertId;
    public String getConvertId() {
        return convertId;
    }
    public void setConvertId(String convertId) {
        this.convertId = convertId;
    }

    private int pages;
    public int getPages() { return pages; }

    private ExcelPrinterSettingList excelPrinterSettingsList;
    public ExcelPrinterSettingList getExcelPrinterSettingsList() {
        return excelPrinterSettingsList;
    }

    public DocumentInfo(int pages, ExcelPrinterSettingList excelPrinterSettingsList) {
        this.pages = pages;
        this.excelPrinterSettingsList = excelPrinterSettingsList;
    }
    public DocumentInfo(int pages) {
        this(pages, new ExcelPrinterSettingList());
    }
}
