/*
 * Lets a VirtualPrinter render the preview of one fax page held by a FaxTxSendPreviewItem. The
 * source image is read from the item's colour printable bitmap URI, and only page 0 is reported as
 * available. Other page indexes are ignored by the size and bitmap methods. Once the printer has
 * produced its bitmap, the URI is stored on the item as the result and the item is converted to
 * black and white.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxSendPreviewItem;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterException;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.IOException;

/**
 * VirtualPrinter Adapter for Fax sending preview.
 */
public class VirtualPrinterFaxAdapter implements VirtualPrinterAdapter {

    private static final String TAG = VirtualPrinterFaxAdapter.class.getSimpleName() + "";

    private final FaxTxSendPreviewItem item;

    VirtualPrinterFaxAdapter(FaxTxSendPreviewItem item) {
        this.item = item;
    }

    @Override
    public Point getPrintableSourceBitmapSize(VirtualPrinter virtualPrinter, int pageIndex) throws VirtualPrinterException {
        try {
            BitmapFactory.Options options = BitmapUtil.getBitmapFactoryOptions(virtualPrinter.getContext(), item.getColorPrintableBitmapUri());
            return new Point(options.outWidth, options.outHeight);
        } catch (IOException e) {
            throw new VirtualPrinterException(e);
        }
    }

    @Override
    public Bitmap getPrintableSourceBitmap(VirtualPrinter virtualPrinter, int pageIndex, CJT.FitToPageTicketItem item, Point expectedSize, int rotateLevel) throws VirtualPrinterException, OutOfMemoryError {
        try {
            return BitmapUtil.loadBitmapWithRotate(virtualPrinter.getContext(), this.item.getColorPrintableBitmapUri(), expectedSize.x, expectedSize.y, rotateLevel);
        } catch (IOException e) {
            throw new VirtualPrinterException(TAG + "#getPrintableSourceBitmap() in loadBitmapWithRotate", e);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is passed straight up to the caller instead of being wrapped like
            // IOException.
            throw e;
        }
    }

    @Override
    public void recyclePrintableSource(VirtualPrinter virtualPrinter, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }


    @Override
    public Uri getPrintableBitmapUri(VirtualPrinter virtualPrinter, int pageIndex, int rotateLevel) {
        return item.getResultBitmapUri();
    }

    @Override
    public void onPrintableBitmapCreated(VirtualPrinter virtualPrinter, Uri printableBitmapUri, int pageIndex, int rotateLevel) throws VirtualPrinterException {
        try {
            item.setResultBitmapUri(printableBitmapUri);
            item.convertColorToBW(item, virtualPrinter, true);
        } catch (IOException e) {
            throw new VirtualPrinterException(TAG + "#onPrintableBitmapCreated() in convertColorToBW", e);
        }
    }

    @Override
    public boolean hasPrintableSource(VirtualPrinter virtualPrinter, int pageIndex) {
        // Page 0 is the only page reported as having a source, so the printer only renders a
        // single page.
        return pageIndex == 0;
    }
}
