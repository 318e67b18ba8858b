/*
 * Keeps an ordered list of preview items and offers bulk operations over it: filtering down to the
 * checked items, collecting their printable bitmap files, and deleting the files the items refer
 * to. Filtering builds a new list through createInstance, so a subclass gets back its own type.
 * The delete methods act on this list in place and return it, so calls can be chained.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.print;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractImagePrintPreviewItemList<V extends ImagePrintPreviewItem> extends ArrayList<V> {

    public AbstractImagePrintPreviewItemList() {
    }

    /**
     * The new list holds the same item objects, not copies, in their original order.
     */
    public AbstractImagePrintPreviewItemList<V> sublistChecked() {
        AbstractImagePrintPreviewItemList<V> newList = createInstance();
        for (V item : this) {
            Uri printableBitmapUri = item.getPrintableBitmapUri();
            if (item.isChecked() && printableBitmapUri != null) {
                newList.add(item);
            }
        }
        return newList;
    }

    public List<File> toPrintableBitmapList() {
        return toPrintableBitmapList(this);
    }

    private List<File> toPrintableBitmapList(AbstractImagePrintPreviewItemList<V> src) {
        List<File> files = new ArrayList<>();
        for (V item : src) {
            Uri uri = item.getPrintableBitmapUri();
            // Items whose printable URI renders as empty text add no file.
            if (uri.toString().equals("")) {
                continue;
            }
            files.add(new File(uri.getPath()));
        }
        return files;
    }

    /**
     * Each item resets its printable URI after the delete, so a later toPrintableBitmapList treats
     * it as having none.
     */
    public AbstractImagePrintPreviewItemList<V> removePrintableBitmapFiles() {
        removePrintableBitmapFiles(this);
        return this;
    }

    private void removePrintableBitmapFiles(AbstractImagePrintPreviewItemList<V> src) {
        for (V item : src) {
            item.deletePrintableBitmapFile();
        }
    }

    public AbstractImagePrintPreviewItemList<V> removeFiles() {
        removeFiles(this);
        return this;
    }

    private void removeFiles(AbstractImagePrintPreviewItemList<V> src) {
        for (V item : src) {
            item.deleteFile();
        }
    }

    /**
     * Subclasses return a fresh empty list of their own type.
     */
    protected abstract AbstractImagePrintPreviewItemList<V> createInstance();
}
