/*
 * Carries out the client adapter steps by converting a PDF on the device instead of on a server.
 * cmdUpload must run first: it opens a renderer on the given uri, and both the page count and the
 * page data are read from that renderer. The file id and convert id are fixed placeholder strings.
 * Each page is rendered to a bitmap and written as PNG into the stream that the output adapter
 * creates for that page index.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.pdf;

import android.graphics.Bitmap;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.ClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.DocumentInfo;
import com.obvovan.mfc.brprint_usb.v2.conv.OutputAdapter;
import com.obvovan.sdk.pdflocal.PdfLocalConverter;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpException;
import org.json.JSONException;

public class PdfLocalAdapter implements ClientAdapter<PdfLocalCapability> {
    private PdfLocalCapability capability;
    private PdfLocalConverter pdfLocalConverter;

    @Override
    public PdfLocalCapability cmdGetCapability() throws IOException, HttpException, JSONException {
        // A new capability is built on each call; it has no size limit.
        this.capability = new PdfLocalCapability();
        return capability;
    }

    @Override
    public void cmdUpload(String srcFile, Uri uri, String ticket, String filename) throws IOException, HttpException, JSONException {
        // Replaces any earlier converter. The source file, ticket and filename arguments are not
        // used.
        this.pdfLocalConverter = new PdfLocalConverter(uri);
        this.pdfLocalConverter.openRenderer();
    }

    @Override
    public String cmdGetFileId() {
        return "#FID_DUMMY";
    }

    @Override
    public DocumentInfo cmdGetPageCount(String unused, CloudConvertJobTicket ticket) throws IOException, HttpException, JSONException {
        // Needs cmdUpload to have set the converter first.
        int pages = Preconditions.checkNotNull(this.pdfLocalConverter).getPdfPageCount();
        return new DocumentInfo(pages);
    }

    @Override
    public String cmdStartConvert(String unused, int index, CloudConvertJobTicket ticket) throws HttpException, IOException, JSONException {
        // Joins the file id to a fixed suffix; for example, "#FID_DUMMY" gives
        // "#FID_DUMMY:CID_DUMMY". The index and ticket are ignored.
        return unused + ":" + "CID_DUMMY";
    }

    @Override
    public void cmdCancelProcess(String url) {
    }

    @Override
    public void cmdGetConvertedData(OutputAdapter outputAdapter, String unused, int index) throws HttpException, IOException, JSONException {
        OutputStream ost = outputAdapter.createConvertedDataStream(index);
        try {
            // Without a converter, nothing is written and the stream is just closed.
            if (this.pdfLocalConverter != null) {
                Bitmap bitmap = this.pdfLocalConverter.getConvertedData(index, 1);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100 /* Ignored for PNGs */, ost);
                // Recycled right after compressing, so the page's pixel memory is released before
                // the next page is rendered.
                bitmap.recycle();
            }
        } finally {
            // Sits in finally so the stream is closed even if rendering or compressing throws.
            if (ost != null) {
                ost.close();
            }
        }
    }
}
