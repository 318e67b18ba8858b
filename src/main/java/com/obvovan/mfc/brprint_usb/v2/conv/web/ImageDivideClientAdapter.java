/*
 * Adapts a local image-splitting converter to the ClientAdapter call sequence used for cloud
 * conversion. cmdUpload opens a reader over a serialized bitmap file. cmdGetPageCount or
 * cmdStartConvert then cuts that bitmap into ImageDividePrinter pages, one strip per page, and the
 * pages stay cached for the life of the adapter. cmdGetConvertedData draws one page and writes it
 * compressed to the output stream. The reader, the page list and the job ticket kept by
 * cmdStartConvert are shared state, so cmdUpload must come first and cmdStartConvert must precede
 * any cmdGetConvertedData call. onDone and cmdCancelProcess close the reader.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.web;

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
import com.obvovan.mfc.brprint_usb.v2.conv.text.TextPrinterBase;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.json.JSONException;

public class ImageDivideClientAdapter implements ClientAdapter<ImageDivideCapability> {

    private static final String TAG = "" + ImageDivideClientAdapter.class.getSimpleName();
//**********************************************************************
// constructor
//**********************************************************************

    private final Context context;
    /**
     * Fixed capability whose page count bounds the splitting loop; it returns Integer.MAX_VALUE,
     * so splitting in practice stops only when the image runs out of rows.
     */
    private final ImageDivideCapability capability = new ImageDivideCapability();
    /**
     * Pages built once from the first job ticket seen; later calls reuse them even if a different
     * ticket is passed.
     */
    private List<ImageDividePrinter> imageDividePrinterList = null;
    /**
     * Set only by cmdStartConvert; cmdGetConvertedData refuses to run while it is null, and onDone
     * clears it.
     */
    private ImageDivideJobTicket refJobTicket = null;
    /**
     * Shared cursor over the uploaded bitmap; every page printer reads from it and advances it, in
     * page order.
     */
    private ImageDividePrinter.ImageDividerReader imageDividerReader = null;


    public ImageDivideClientAdapter(Context context) {
        this.context = context;
    }

//**********************************************************************
// impl ClientAdapter
//**********************************************************************

    @Override
    public ImageDivideCapability cmdGetCapability() throws IOException, HttpException, JSONException {
        return capability;
    }

    @Override
    public void cmdUpload(String fileId, Uri srcUri, String fileName, String mimeType) throws IOException, HttpException, JSONException {
        Log.d(TAG, "cmdUpload");
        // Only file URIs are accepted; the reader parses the bitmap header now and throws
        // IOException if the file is not an RGB_565 serialized bitmap.
        imageDividerReader = new ImageDividePrinter.ImageDividerReaderFromDeserializeBitmap(context, srcUri);
    }

    @Override
    public DocumentInfo cmdGetPageCount(String fileId, CloudConvertJobTicket jobTicket) throws IOException, HttpException, JSONException {
        Log.d(TAG, "cmdGetPageCount");
        if (imageDividerReader == null) {
            throw new IOException("imageDividerReader=null please before call cmdUpload");
        }
        // The page count is the number of printers built, so this call may run the whole splitting
        // pass.
        return new DocumentInfo(getOrCreateTextPrinterList(imageDividerReader, jobTicket).size());
    }

    @Override
    public String cmdStartConvert(String fileId, int page0, CloudConvertJobTicket jobTicket) throws HttpException, IOException, JSONException {
        Log.d(TAG, "cmdStartConvert");
        if (imageDividerReader == null) {
            throw new IOException("imageDividerReader=null please before call cmdUpload");
        }
        // Pages are built or reused before the ticket type check, so a wrong ticket type fails
        // inside getOrCreateTextPrinterList first unless pages were already cached.
        getOrCreateTextPrinterList(imageDividerReader, jobTicket);
        if (!(jobTicket instanceof ImageDivideJobTicket)) {
            throw new IOException("jobTicket is not instance of ImageDivideJobTicket, please check it");
        }
        refJobTicket = (ImageDivideJobTicket) jobTicket;
        // The returned conversion id is the file id with a fixed suffix; cmdGetConvertedData does
        // not read it.
        return fileId + ':' + "CID_DUMMY"; // dummy
    }

    /**
     * Returns the cached list when present without checking the ticket; otherwise the ticket must
     * be an ImageDivideJobTicket.
     */
    private List<ImageDividePrinter> getOrCreateTextPrinterList(ImageDividePrinter.ImageDividerReader reader, CloudConvertJobTicket jobTicket) throws IOException {
        if (imageDividePrinterList != null) {
            return imageDividePrinterList; //cache
        }
        if (!(jobTicket instanceof ImageDivideJobTicket)) {
            throw new IOException("wrong jobTicket type(i needs " + ImageDivideJobTicket.class.getSimpleName() + ")");
        }
        imageDividePrinterList = createTextPrinterList(reader, (ImageDivideJobTicket) jobTicket);
        return imageDividePrinterList;
    }

    private List<ImageDividePrinter> createTextPrinterList(
            ImageDividePrinter.ImageDividerReader reader,
            ImageDivideJobTicket jobTicket) throws IOException {

        final List<ImageDividePrinter> list = new ArrayList<>();
        // Upper bound of the loop; with the capability's Integer.MAX_VALUE the real end is the
        // break when addImage reports no rows left.
        final int pageSize = capability.getPageCount(Integer.MAX_VALUE, "image/*");
        for (int page0 = 0; page0 < pageSize; page0++) {
            Log.d(TAG, "try create page=" + page0);
            ImageDividePrinter printer = new ImageDividePrinter(context, jobTicket.getImageDividePrinterParams());
            TextPrinterBase.EmailHeaderParams emailheader = jobTicket.getEmailHeader();
            String subject = jobTicket.getSubject();
            // Only the first page gets a header, and an email header takes precedence over a plain
            // subject.
            if (page0 == 0) {
                if (emailheader != null) {
                    printer.printMailHeader(emailheader);
                } else if (subject != null) {
                    printer.printHeader(subject);
                }
            }
            // Printed page numbers are 1-based.
            printer.printPageNo(page0 + 1);

            // addImage advances the shared reader past this page's strip, so creation order fixes
            // which rows each page shows. The page is added even when it returns false, because
            // that page holds the final rows.
            boolean canAddImage = printer.addImage(reader);
            list.add(printer);
            if (!canAddImage) {
                break; // completed
            }
        }

        Log.d(TAG, "createTextPrinterList() created=" + list.size());
        return list;
    }

    @Override
    public void cmdGetConvertedData(OutputAdapter outputAdapter, String cid, int page0) throws HttpException, IOException, JSONException {
        Log.d(TAG, "cmdGetConvertedData page0=" + page0);
        final ImageDivideJobTicket jobTicket = this.refJobTicket;
        final List<ImageDividePrinter> list = this.imageDividePrinterList;
        // Both the pages and the ticket from cmdStartConvert are required; the ticket supplies the
        // compression format and quality.
        if (list == null || jobTicket == null) {
            throw new CloudClientException("please before call cmdStartConvert()");
        } else if (page0 < 0 || page0 >= list.size()) {
            throw new IOException("out of range page number page0=" + page0 + " size=" + list.size());
        }

        // The cid argument is not consulted; the page is found by index alone.
        final ImageDividePrinter printer = Preconditions.checkNotNull(list.get(page0));
        final OutputStream output = outputAdapter.createConvertedDataStream(page0);
        try {
            // Each page is drawn on demand by reading its rows from the reader, so the reader must
            // still be open at this point.
            Bitmap bitmap = printer.draw();
            bitmap.compress(jobTicket.getCompressFormat(), jobTicket.getCompressQuality(), output);
            // The page bitmap is released and the printer's image cleared once the compressed data
            // is written.
            bitmap.recycle();
            printer.recycle();
        } finally {
            // The stream from the output adapter is closed here even if drawing or compression
            // throws.
            if (output != null) {
                output.close();
            }
        }
    }

    @Override
    public void cmdCancelProcess(String cid) {
        onDone(); // close file
    }

    public void onDone() {
        // Closes the file and forgets the reader and ticket; the page list is not cleared, and
        // cmdGetConvertedData throws until cmdUpload and cmdStartConvert run again.
        if (imageDividerReader != null) {
            imageDividerReader.close();
        }
        imageDividerReader = null;
        refJobTicket = null;
    }

    @Override
    public String cmdGetFileId() throws IOException, HttpException, JSONException {
        // Returns a fixed file id.
        return "#FID_DUMMY";
    }
}
