/*
 * Produces a scan result without any scanner. scan takes the page size from the ticket, reports
 * the start of page 0, writes one white JPEG into the output format's folder under its first file
 * name, and then reports completion and returns that file's Uri. The cancel flag is read only at
 * the start of scan. It is never cleared, so after cancel every later scan returns an empty list.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.stub;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericTaskProgressListener;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.BrScanException;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.SubmitParams;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.WifiScannerAdapter;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.sdk.common.IConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Scanner adapter of NoDevice and StubDevice. It is a WifiScannerAdapter, as the scan screens cast
 * it to one, but a scan asks no device: it writes one blank page of the ticket's size (A4 when the
 * ticket has none) at 100 dpi into the output folder.
 */
public class StubScannerAdapter extends WifiScannerAdapter {

    private static final int DPI = 100;
    private static final int A4_WIDTH_MICRONS = 210000;
    private static final int A4_HEIGHT_MICRONS = 297000;

    /**
     * Set by cancel and read once, at the start of each scan.
     */
    private volatile boolean isCanceled = false;

    public StubScannerAdapter(final IConnector connector) {
        super(null, connector);
    }

    @Override
    public List<Uri> scan(final SubmitParams params, final GenericTaskProgressListener listener)
            throws BrScanException {
        final List<Uri> results = new ArrayList<>();
        if (isCanceled) {
            return results;
        }
        final SubmitParams.FileOutputFormat format = Preconditions.checkNotNull(params.getFileOutputFormat());
        int widthMicrons = A4_WIDTH_MICRONS;
        int heightMicrons = A4_HEIGHT_MICRONS;
        final CJT.CloudJobTicket ticket = params.getCloudJobTicket();
        // The ticket's size replaces the A4 defaults only when both of its sides are positive.
        if (ticket != null && ticket.getScan().hasMediaSize()) {
            final CJT.MediaSizeTicketItem size = ticket.getScan().getMediaSize();
            if (size.getWidthMicrons() > 0 && size.getHeightMicrons() > 0) {
                widthMicrons = size.getWidthMicrons();
                heightMicrons = size.getHeightMicrons();
            }
        }
        if (listener != null) {
            listener.onNextPageStarted(0);
            listener.onProgressChanged(25);
        }
        // The file name comes from the format's pattern and start number: a pattern of
        // "scan%03d.jpg" with start 1 gives scan001.jpg.
        final File dest = new File(format.getOutputDir(),
                String.format(format.getFileNameFormat(), format.getStartNumber()));
        // At 100 dpi, A4 becomes round(826.77) = 827 by round(1169.29) = 1169 pixels.
        final Bitmap page = Bitmap.createBitmap(
                (int) Math.round(widthMicrons / 25400.0 * DPI),
                (int) Math.round(heightMicrons / 25400.0 * DPI),
                Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        try {
            // A folder that can't be created becomes an IOException, so it takes the same path as
            // a failed write.
            if (!format.getOutputDir().isDirectory() && !format.getOutputDir().mkdirs()) {
                throw new IOException("cannot create " + format.getOutputDir());
            }
            try (OutputStream out = new FileOutputStream(dest)) {
                page.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The Uri is added only after the stream has closed without error, so the list
            // attached to the BrScanException below is always empty.
            results.add(Uri.fromFile(dest));
        } catch (IOException e) {
            final BrScanException exception = new BrScanException(e.getMessage());
            exception.setList(results);
            throw exception;
        } finally {
            // The bitmap is recycled on both success and failure, after compress has finished with
            // it.
            page.recycle();
        }
        if (listener != null) {
            listener.onProgressChanged(100);
            listener.onPageCompleted();
            listener.onAllOfPagesCompleted();
        }
        return results;
    }

    @Override
    public void cancel() {
        isCanceled = true;
        // The flag is set before the superclass cancel runs.
        super.cancel();
    }
}
