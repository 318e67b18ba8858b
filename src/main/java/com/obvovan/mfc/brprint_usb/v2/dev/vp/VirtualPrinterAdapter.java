package com.obvovan.mfc.brprint_usb.v2.dev.vp;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;

import com.obvovan.mfc.gcp.descriptor.CJT;

/**
 * The sources a virtual printer prints. Source index n is the adapter's page n; the printer asks
 * for sources from index 0 up while hasPrintableSource answers true. One printable page holds
 * N-in-1 sources: it is reported once, with the index of its first source and the number of
 * sources on it.
 */
public interface VirtualPrinterAdapter {

    boolean hasPrintableSource(VirtualPrinter vp, int index);

    /**
     * Size in pixels of the source before rotation.
     */
    Point getPrintableSourceBitmapSize(VirtualPrinter vp, int index) throws VirtualPrinterException;

    /**
     * The source bitmap, rotated clockwise by rotateDegrees (0 or 90). maxBitmapSize is the size,
     * before rotation, the printer draws the source at; the adapter may load it smaller or larger.
     */
    Bitmap getPrintableSourceBitmap(VirtualPrinter vp, int index, CJT.FitToPageTicketItem fitToPageTicketItem,
                                    Point maxBitmapSize, int rotateDegrees) throws VirtualPrinterException, OutOfMemoryError;

    /**
     * Called once the printer has drawn the bitmap got from getPrintableSourceBitmap.
     */
    void recyclePrintableSource(VirtualPrinter vp, Bitmap src);

    /**
     * Where the printable page starting at source index is written, or null to let the printer
     * make a new file in its output folder.
     */
    Uri getPrintableBitmapUri(VirtualPrinter vp, int index, int pages);

    /**
     * The printable page holding the sources index .. index + pages - 1 has been written.
     */
    void onPrintableBitmapCreated(VirtualPrinter vp, Uri printableBitmapUri, int index, int pages) throws VirtualPrinterException;
}
