/*
 * Adapts a list of editor items into virtual-printer sources and collects the preview items built
 * from the results. Each source index maps to one editor item: its paper size gives the bitmap
 * size, and getPrintableSourceBitmap loads the item's image and renders it onto its paper layout.
 * When the printer reports a printable bitmap covering a run of pages, onPrintableBitmapCreated
 * passes the matching slice of items to the subclass's createPreviewItem and appends the result to
 * the destination list, which is the list the caller passed in.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.vp.edittor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterException;
import com.obvovan.mfc.edittor.edit.paper.PaperViewInfo;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.edit.paper.PaperViewPrinter;
import com.obvovan.mfc.edittor.edit.paper.RectFF;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.edittor.util.EdittorItemInterface;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;
import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class VirtualPrinterEdittorAdapter<DEST_V extends PreviewItemInterface> implements VirtualPrinterAdapter {

    private final List<? extends EdittorItemInterface> srcItemList;
    /**
     * The empty list here is replaced by the constructor argument, so every preview item is added
     * to the caller's own list, and getDestList returns that same list.
     */
    private List<DEST_V> destList = new ArrayList<>();

    public VirtualPrinterEdittorAdapter(final List<DEST_V> params, final List<? extends EdittorItemInterface> srcItemList) {
        this.destList = params;
        this.srcItemList = srcItemList;
    }

    public List<DEST_V> getDestList() {
        return destList;
    }

    @Override
    public boolean hasPrintableSource(final VirtualPrinter vp, final int index) {
        return index < srcItemList.size();
    }

    @Override
    public Point getPrintableSourceBitmapSize(VirtualPrinter vp, int index) throws VirtualPrinterException {
        final PaperViewParam param = srcItemList.get(index).getPaperViewParam();
        final float w = param.getPaperWidth();
        final float h = param.getPaperHeight();
        // The paper size is held as floats and rounded to whole pixels, so 595.3 x 841.9 becomes
        // 595 x 842.
        return new Point(Math.round(w), Math.round(h));
    }

    @Override
    public Bitmap getPrintableSourceBitmap(final VirtualPrinter vp, final int index, CJT.FitToPageTicketItem fitToPageTicketItem, Point maxBitmapSize, int margin) throws VirtualPrinterException {
        final Context context = vp.getContext();

        Bitmap sourceBitmap = null;
        EdittorItemInterface srcItem = srcItemList.get(index);
        PaperViewParam param = srcItem.getPaperViewParam();
        Uri bitmapUri = srcItem.getSourceBitmapUri();
        try {
            RectFF rect = param.getBitmapRect();
            // The source image is decoded at the rounded size of the item's bitmap rectangle.
            sourceBitmap = BitmapUtil.loadBitmap(context, bitmapUri, Math.round(rect.width()), Math.round(rect.height()));
            return PaperViewPrinter.createBitmap(context, new PaperViewInfo(srcItem.getPaperViewParam(), sourceBitmap));
        } catch (IOException e) {
            throw new VirtualPrinterException("can't load src bitmap uri=" + bitmapUri, e);
        } finally {
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
            }
        }
    }

    @Override
    public void recyclePrintableSource(final VirtualPrinter vp, final Bitmap src) {
        if (src != null) {
            src.recycle();
        }
    }

    @Override
    public Uri getPrintableBitmapUri(final VirtualPrinter vp, final int index, final int pages) {
        return null;
    }

    @Override
    public void onPrintableBitmapCreated(final VirtualPrinter vp, final Uri printableBitmapUri, final int index, final int pages) throws VirtualPrinterException {
        // The slice is clamped to the list size, so with 5 items, index 4 and pages 3 it is
        // subList(4, 5), one item; subList returns a view backed by srcItemList.
        final List<? extends EdittorItemInterface> subList = Preconditions.checkNotNull(this.srcItemList.subList(index, Math.min(index + pages, this.srcItemList.size())));
        destList.add(createPreviewItem(printableBitmapUri, subList));
    }

    protected abstract DEST_V createPreviewItem(Uri printableBitmapUri, List<? extends EdittorItemInterface> itemList) throws VirtualPrinterException;

}
