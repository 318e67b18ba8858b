/*
 * Static helpers for lists of preview and editor items that manage which URI each item prints
 * from. setToPrintableBitmapFileUri copies each item's source image into a temp file and points
 * the printable URI at it. setToCheckAndRestorePrintableBitmapFileUri falls back to the source URI
 * when that file has vanished, and removePrintableBitmapFiles repoints items to a given URI and
 * deletes their old files. Only URIs with the "file" scheme are turned into File objects or
 * deleted; other schemes are left alone.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.scan;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.UUIDInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.edittor.PreviewStoreInterface;
import com.obvovan.mfc.brprint_usb.v2.ui.copy.EdittorItem;
import com.obvovan.mfc.edittor.edit.paper.EdittorPaperSize;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.edit.paper.PointFF;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class EdittorItemUtil {
    private static final String TAG = "" + EdittorItemUtil.class.getSimpleName();
    /**
     * Deletes the local file behind each file-scheme URI and returns the same list so calls can be
     * chained; content and other URIs are skipped.
     */
    public static List<Uri> deleteFiles(List<Uri> uris) {
        for (Uri uri : uris) {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                FileUtility.deleteFileOrFailThrowable(new File(uri.getPath()));
            }
        }
        return uris;
    }

    /**
     * Returns a new list holding only the checked items in their original order; the input list is
     * not changed.
     */
    public static <T extends PreviewItemInterface> List<T> sublistChecked(List<T> list) {
        List<T> res = new ArrayList<T>();
        for (T item : list) {
            if (item.isChecked()) {
                res.add(item);
            }
        }
        return res;
    }

    /**
     * Returns the argument itself when it is already an ArrayList, so later changes reach the
     * caller's list; any other List is copied into a new ArrayList.
     */
    public static <T> ArrayList<T> castArrayList(List<T> list) {
        return (list instanceof ArrayList)
                ? (ArrayList<T>) list : new ArrayList<T>(list);
    }

    /**
     * Linear search for the first non-null item whose UUID equals targetUuid, returning its index,
     * or -1 when none match or the list is empty.
     */
    public static int indexOfUUID(List<? extends UUIDInterface> list, UUID targetUuid) {
        final int listSize = list.size();
        int found = -1;
        for (int i = 0; i < listSize; i++) {
            UUIDInterface item = list.get(i);
            if ((item != null) && (item.getUuid().equals(targetUuid))) {
                found = i;
                break;
            }
        }
        return found;
    }

    /**
     * For each item still printing straight from its source, reads the image bounds and builds a
     * paper size from those pixels at baseDpi. It lays the bitmap out to fit that page, copies the
     * source bytes into a new temp file in outDir, and makes that file the printable URI. Returns
     * the same list it was given.
     */
    public static <T extends EdittorItem> List<T> setToPrintableBitmapFileUri(
                Context context, PointFF baseDpi, List<T> items, File outDir,
                String prefix , String suffix ) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        for (T item : items) {
            Uri itemOrig = item.getSourceBitmapUri();
            // Items whose printable URI already differs from the source were copied earlier and
            // are left as they are, so repeated calls do not make duplicate copies.
            if (!item.getPrintableBitmapUri().equals(itemOrig)) {
                continue;
            }
            //copy the source image into a temp file in outDir
            BitmapFactory.Options options = BitmapUtil.getBitmapFactoryOptions(context, itemOrig);

            EdittorPaperSize paperSize = EdittorPaperSize.fromPixel(
                    options.outWidth, options.outHeight, baseDpi,
                    String.format("generic#%d,%d", options.outWidth, options.outHeight));
            PaperViewParam p = new PaperViewParam(Preconditions.checkNotNull(paperSize), baseDpi);
            p.setBitmapAutoLayout(options, PaperViewParam.FitInMode.FIT_TO_PAGE);
            item.setPaperViewParam(p);

            // The file name is the prefix, a generated middle part, then the suffix, created
            // inside outDir.
            File toFile = File.createTempFile(prefix, suffix, outDir);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(toFile);
                InputStream is = null;
                try {
                    is = contentResolver.openInputStream(itemOrig);
                    // If the resolver gives no stream, the temp file stays empty but is still set
                    // as the printable URI below.
                    if (is != null) {
                        IOUtils.copy(is, out);
                    }
                    item.setPrintableBitmapUri(Preconditions.checkNotNull(Uri.fromFile(toFile)));
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
        return items;
    }

    /**
     * For file-scheme printable URIs whose file no longer exists, resets the printable URI to the
     * source URI; items with other schemes or with existing files are untouched.
     */
    public static <T extends EdittorItem> List<T> setToCheckAndRestorePrintableBitmapFileUri(ArrayList<T> items) {
        for (T item : items) {
            Uri editBimap = item.getPrintableBitmapUri();
            if ("file".equalsIgnoreCase(editBimap.getScheme())) {
                File editBitmapFile = new File(editBimap.getPath());
                if (!editBitmapFile.exists()) {
                    item.setPrintableBitmapUri(item.getSourceBitmapUri());
                }
            }
        }
        return items;
    }

    /**
     * Points every item's printable URI at sourceTo and deletes the file it printed from before,
     * when that was a file-scheme URI. Items already at sourceTo are skipped, so sourceTo itself
     * is never deleted here.
     */
    public static <T extends PreviewItemInterface & PreviewStoreInterface> void removePrintableBitmapFiles(
                List<T> items, Uri sourceTo) {
        for (T item : items) {
            Uri editBimap = item.getPrintableBitmapUri();
            if (sourceTo.equals(editBimap)) {
                continue;
            }
            // The URI is switched before the delete, so the item stops referring to the old file
            // whatever the delete does.
            item.setPrintableBitmapUri(sourceTo);
            if (editBimap != null && "file".equalsIgnoreCase(editBimap.getScheme())) {
                FileUtility.deleteFileOrFailThrowable(new File(editBimap.getPath()));
            }
        }
    }

    /**
     * Collects the files behind file-scheme printable URIs; items with a null or non-file URI are
     * left out, so the result can be shorter than items.
     */
    public static List<File> toPrintableBitmapList(List<? extends PreviewItemInterface> items) {
        List<File> res = new ArrayList<File>();
        for (PreviewItemInterface item : items) {
            Uri source = item.getPrintableBitmapUri();
            if (source != null && "file".equalsIgnoreCase(source.getScheme())) {
                res.add(new File(source.getPath()));
            }
        }
        return res;
    }
}
