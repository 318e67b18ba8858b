/*
 * Builds a PDF from preview items on a background thread, while the base task shows a horizontal
 * progress dialog. doInBackground hands the items to createPdf. createPdf opens the PDF writer,
 * turns each item into a JPEG temp file and appends it as a page at pdfDpi, publishing 1..n as
 * pages finish. Failures are stored in a field instead of thrown, so the caller sees a null result
 * and then reads getThrowable. progressMax is set on the worker thread and read back through
 * getProgressMax.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.rx;

import android.content.Context;
import android.graphics.Bitmap;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.conv.pdfmake.BrImgPDFCreate;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

public class MakePdfTaskBase<ITEM extends PreviewItemInterface> extends ProgressDialogTaskBase<ITEM,File>{

    private final static String TAG = "" + MakePdfTaskBase.class.getName();
    private final Context context;
    private final File pdfFile;
    /**
     * JPEG quality used for every page; no setter changes it.
     */
    private int quality = 50;
    private int pdfDpi = 300;
    private Throwable throwable = null;

    private int progressMax = 0;

    public MakePdfTaskBase(final Context context, final File pdfFile) {
        this.context = context;
        this.pdfFile = pdfFile;
    }

    /**
     * Chainable. Call it before the task starts, because createPdf reads pdfDpi on the worker
     * thread.
     */
    public MakePdfTaskBase<ITEM> setPdfDpi(final int pdfDpi){
        this.pdfDpi = pdfDpi;
        return this;
    }

    /**
     * Returns the PDF, or null with the cause stored. An IOException, which includes a cancel, is
     * only stored; any other Throwable is also reported to TheApp.failThrowable.
     */
    @Override
    protected File doInBackground(final ITEM... params) {
        try {
            return createPdf(params);
        } catch (final IOException e) {
            throwable = e;
        } catch (final Throwable e) {
            TheApp.failThrowable(TAG, e);
            throwable = e;
        }
        return null;
    }

    public Throwable getThrowable() {
        return this.throwable;
    }

    @Override
    public int getProgressMax() {
        return progressMax;
    }


    /**
     * A null item array returns the opened PDF with no pages. An empty array also skips the
     * dialog, because progressMax stays 0.
     */
    @SuppressFBWarnings(justification = "In Exception case, Throw Exception regardless of PDF File Deletion Result.",
            value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    private File createPdf(final ITEM... items) throws IOException {
        BrImgPDFCreate bipc = null;
        try {
            bipc = new BrImgPDFCreate();
            bipc.brImgPdfOpen(this.pdfFile.getAbsolutePath());

            if (items == null) {
                return this.pdfFile;
            }
            progressMax = items.length;
            if(getProgressMax() != 0){
                showHorizontalProgressDialog();
            }

            final int n = items.length;
            for (int i = 0, progress = 0; i < n; i++) {
                final ITEM item = items[i];

                // Checked before each page, so a cancel goes through the IOException path below
                // and the partial PDF is deleted.
                if(super.isCancelled()){
                    throw new IOException("task canceled");
                }

                final Bitmap bitmap = item.getPrintableBitmap(context);
                final File tmpFile = File.createTempFile("faxtemp", ".jpg.cache.jpq");

                FileOutputStream fos = new FileOutputStream(tmpFile);

                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, this.quality, fos);
                    // The stream is closed and the bitmap recycled before the writer reads the
                    // temp file, so the JPEG is complete on disk and the pixel memory is already
                    // freed.
                    fos.close();
                    bitmap.recycle();
                    bipc.brImgPdfFileWrite(tmpFile.getAbsolutePath(), pdfDpi);
                    FileUtility.deleteFileOrFailThrowable(tmpFile);
                    publishProgress(++progress);
                } finally {
                    if (Collections.singletonList(fos).get(0) != null) {
                        fos.close();
                    }
                    // Removes the temp file when a step above threw before the normal delete ran.
                    if (tmpFile.exists() && !tmpFile.delete()) {
                        Log.w(TAG, String.format("%s delete failde", tmpFile.getPath()));
                    }
                }
            }
            return this.pdfFile;
        } catch (final IOException e) {
            // discard the incomplete PDF
            bipc.brImgPdfClose();
            // The unfinished PDF is deleted before the IOException is rethrown to doInBackground.
            if (!this.pdfFile.delete()) {
                Log.w(TAG, String.format("%s delete failde", this.pdfFile.getPath()));
            }
            throw e;
        } finally {
            if (bipc != null) {
                bipc.brImgPdfClose();
            }
        }
    }
}
