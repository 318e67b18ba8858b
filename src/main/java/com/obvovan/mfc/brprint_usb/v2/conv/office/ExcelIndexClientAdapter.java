/*
 * Wraps the office conversion client so that Excel output is requested by sheet rather than by
 * page. cmdGetPageCount must run first: it asks the parent for the Excel printer settings list,
 * then keeps and returns a DocumentInfo built from that list's sublist(true). cmdGetConvertedData
 * then turns a sheet index into the first page of that sheet and passes it to the parent. It also
 * records the convert id so that cmdCancelProcess can cancel the same job.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.office;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudHttpClient;
import com.obvovan.mfc.brprint_usb.v2.conv.DocumentInfo;
import com.obvovan.mfc.brprint_usb.v2.conv.OutputAdapter;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

public class ExcelIndexClientAdapter extends OfficeClientAdapter {
    private static final String TAG = ExcelIndexClientAdapter.class.getSimpleName() + "";

    private DocumentInfo refDocumentInfoForGetConvertedData = null;
    private String refFileIdForGetConvertedData = null;
    private OfficeJobTicket refJobTicketForGetConvertedData = null;
    private String refConvertId = null;
    private int refSheet0 = -1;

    public ExcelIndexClientAdapter(Context context, CloudHttpClient clHttpClient) {
        super(context, clHttpClient);
    }

    @Override
    public DocumentInfo cmdGetPageCount(String cid, CloudConvertJobTicket jobTicket)
            throws IOException, HttpException, JSONException {
        final ExcelPrinterSettingList printerSettings = super.cmdGetPageCount(cid, jobTicket).getExcelPrinterSettingsList();
        DocumentInfo docinfo = null;
        // The count and the stored list both come from sublist(true), and a null or empty settings
        // list gives a count of 0 and a null list.
        if (printerSettings != null && !printerSettings.isEmpty()) {
            docinfo = new DocumentInfo(printerSettings.sublist(true).size(), printerSettings.sublist(true));
        }
        else {
            docinfo = new DocumentInfo(0, null);
        }
        // Kept for cmdGetConvertedData, which refuses to run while this field is still null.
        this.refDocumentInfoForGetConvertedData = docinfo;
        return docinfo;
    }

    @Override
    public void cmdGetConvertedData(OutputAdapter adapter, String cid, int pageIndex)
            throws HttpException, IOException, JSONException
    {
        // Stored before the check below, so a later cmdCancelProcess uses this cid even when this
        // call throws.
        this.refConvertId = cid;
        if (this.refDocumentInfoForGetConvertedData == null) {
            throw new IOException("cmdGetConvertedData cid=null please before cmdGetPageCount()");
        }

        // Map the sheet index to the first page of that sheet.
        super.cmdGetConvertedData(adapter, cid,
                refDocumentInfoForGetConvertedData.getExcelPrinterSettingsList().get(pageIndex).getPageCountRangeStart() - 1
        );
    }

    @Override
    public void cmdCancelProcess(String cid) {
        // Cancels with the stored convert id, or with cid before any page was fetched, then clears
        // the stored id.
        final String convertId = (this.refConvertId != null) ? this.refConvertId : cid;
        if (convertId != null) {
            super.cmdCancelProcess(convertId);
            this.refConvertId = null;
        }
    }

}
