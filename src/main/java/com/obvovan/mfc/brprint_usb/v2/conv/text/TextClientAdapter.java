/*
 * Converts an uploaded plain text document into page bitmaps while acting as a conversion client.
 * cmdUpload opens the source stream. The first call to cmdGetPageCount or cmdStartConvert reads
 * the whole text once into a cached list of laid-out pages, using the charset and layout from a
 * TextJobTicket. cmdStartConvert must run before cmdGetConvertedData, which draws one page,
 * compresses it into the output adapter's stream and frees its bitmaps. onDone and
 * cmdCancelProcess close the stream and drop the cached pages.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.ClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudClientException;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.DocumentInfo;
import com.obvovan.mfc.brprint_usb.v2.conv.OutputAdapter;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.json.JSONException;

public class TextClientAdapter implements ClientAdapter<TextCapability> {
    private static final String TAG = "" + com.obvovan.mfc.brprint_usb.v2.conv.text.TextClientAdapter.class.getSimpleName();
    private final Context context;

    /**
     * Source stream set by cmdUpload. Closing the page reader also closes it, and onDone closes it
     * again with any error ignored.
     */
    private InputStream refIn;
    /**
     * Pages built from the text. Null means they are not built yet, and both cmdUpload and onDone
     * reset it so the next call parses again.
     */
    private List<TextPrinter> refTextPrinterList;
    /**
     * Set only by cmdStartConvert; cmdGetConvertedData refuses to run while it is null.
     */
    private TextJobTicket refJobTicket;
    public TextClientAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void cmdUpload(String id, Uri url, String filename, String mimetype) throws IOException, HttpException, JSONException {
        // Clears the cached pages so they are rebuilt from this new stream.
        refIn = Preconditions.checkNotNull(context.getContentResolver().openInputStream(url));
        refTextPrinterList = null;
    }

    private final TextCapability CAPABILITY = new TextCapability();

    @Override
    public TextCapability cmdGetCapability() throws IOException, HttpException, JSONException {
        return CAPABILITY;
    }

    @Override
    public DocumentInfo cmdGetPageCount(String jc_id, CloudConvertJobTicket jobTicket) throws IOException, HttpException, JSONException {
        List<TextPrinter> textPrinterList = getOrCreateTextPrinterList(refIn, jobTicket);
        return new DocumentInfo(textPrinterList.size());
    }

    @Override
    public String cmdStartConvert(String id, int jobPages, CloudConvertJobTicket jobTicket) throws HttpException, IOException, JSONException, ClassCastException {
        // Pages are built before the type check below. If cmdGetPageCount already built them, a
        // wrong ticket type is caught only by that check.
        getOrCreateTextPrinterList(refIn, jobTicket);
        if (jobTicket instanceof TextJobTicket) {
            refJobTicket = (TextJobTicket) jobTicket;
        } else {
            throw new IOException("wrong jobTicket type(i needs TextJobTicket)");
        }
        return id + ":CID_DUMMY";
    }

    private List<TextPrinter> getOrCreateTextPrinterList(InputStream in, CloudConvertJobTicket jobTicket) throws IOException {
        // Once the list is built it is returned even for a different ticket, so later charset or
        // layout changes have no effect until cmdUpload or onDone resets it.
        if (refTextPrinterList != null) {
            return refTextPrinterList;
        }
        if (in == null) {
            throw new IOException("maybe cmdUpload(in)=null");
        }
        if (!(jobTicket instanceof TextJobTicket)) {
            throw new IOException("wrong jobTicket type(i needs TextJobTicket)");
        }
        Charset charset = ((TextJobTicket) jobTicket).getCharset();

        // Closing this reader in the finally block also closes the uploaded stream, so the text
        // can be read only once per upload.
        BufferedReaderEx reader = new BufferedReaderEx(new InputStreamReader(in, charset));
        try {
            refTextPrinterList = createTextPrinterList(reader, ((TextJobTicket) jobTicket));
            return refTextPrinterList;
        } finally {
            reader.close();
        }
    }

    /**
     * Fills one TextPrinter per page from the shared reader until a page receives no text. That
     * empty page is dropped, so empty input gives an empty list.
     */
    private List<TextPrinter> createTextPrinterList(BufferedReaderEx reader, TextJobTicket jobTicket) throws IOException {
        List<TextPrinter> resultlist = new ArrayList<>();

        // The capability reports Integer.MAX_VALUE, so only the end of the text ends the loop.
        int pagecount = CAPABILITY.getPageCount(Integer.MAX_VALUE, "text/plain");
        for (int pageNo = 0; pageNo < pagecount; pageNo++) {
            Log.d(TAG, "try create page=" + pageNo);
            TextPrinter tp = new TextPrinter(context, jobTicket.getTextPrinterParams());
            // Page numbers are one-based, so loop index 0 prints as page 1.
            tp = (TextPrinter) tp.printPageNo(pageNo + 1);
            TextPrinterBase.EmailHeaderParams emailHeader = jobTicket.getEmailHeader();
            // The mail header goes only on the first page, before any body text.
            if (pageNo == 0 && emailHeader != null) {
                tp.printMailHeader(emailHeader);
            }
            try {
                // appendText takes the same reader each time, so each page continues where the
                // previous page stopped.
                tp.appendText(reader);
                if (!tp.isExistData()) {
                    break;
                }
            } catch (InterruptedException e) {
                // An interruption is wrapped in CloudClientException with its cause kept.
                throw new CloudClientException("break found", e);
            } catch (IOException e) {
                Log.w(TAG, "TextPrinter#appendText error");
                throw e;
            }
            resultlist.add(tp);
        }

        return resultlist;
    }

    @Override
    public String cmdGetFileId() throws IOException, HttpException, JSONException {
        return "#FID_DUMMY";
    }

    @Override
    public void cmdGetConvertedData(OutputAdapter adapter, String id, int index) throws HttpException, IOException, JSONException {
        // Fields are copied into locals so the null check and the uses below see the same values.
        TextJobTicket jobTicket = refJobTicket;
        List<TextPrinter> textPrinterList = refTextPrinterList;
        if (textPrinterList == null || jobTicket == null) {
            throw new CloudClientException("please before call cmdStartConvert()");
        }
        // An index past the last page ends with EOFException, and no output stream is created for
        // it.
        if (index < textPrinterList.size()) {
            TextPrinter textPrinter = textPrinterList.get(index);
            OutputStream oout = adapter.createConvertedDataStream(index);
            try {
                // A page is drawn only when it is requested. Its bitmap is recycled right after
                // compression, so this method holds at most one page bitmap at a time.
                final Bitmap bitmap = textPrinter.draw();
                bitmap.compress(jobTicket.getCompressFormat(), jobTicket.getCompressQuality(), oout);
                bitmap.recycle();
                textPrinter.recycle();
            } finally {
                // The output stream is closed even if drawing or compression throws.
                if (oout != null) {
                    oout.close();
                }
            }
        } else {
            throw new EOFException("TextClientAdapter source text ETX.");
        }
    }

    @Override
    public void cmdCancelProcess(String id) {
        onDone();
    }

    /**
     * Closes the upload stream with errors ignored and clears the cached pages. The job ticket
     * from cmdStartConvert is kept.
     */
    public void onDone() {
        ignoreClose(refIn);
        refIn = null;
        refTextPrinterList = null;
    }

    /**
     * Catches every Throwable, including errors, so cleanup itself never throws; a null argument
     * is skipped.
     */
    private static void ignoreClose(Closeable obj) {
        if (obj == null) {
            return;
        }
        try {
            obj.close();
        } catch (Throwable ignore) {
            // nop
        }
    }
}
