/*
 * Background task that downloads one received fax as a TIFF into a cache directory and decodes
 * each page into its own bitmap cache file. It adds a FaxPreviewItem per page to a list the caller
 * supplies. The TIFF goes to a fixed file name and is deleted in finally on every path, while the
 * page bitmap files are kept for the preview. On any failure the shared list is cleared, null is
 * returned and the cause is kept for getThrowable.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.rx;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxRxFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.g3tiff.FaxPageInfo;
import com.obvovan.mfc.g3tiff.G3BitmapException;
import com.obvovan.mfc.g3tiff.G3BitmapFactory;
import com.obvovan.mfc.phoenix.fax.FaxEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public abstract class GetFaxImagesTaskBase extends ProgressDialogTaskBase<Void, List<FaxPreviewItem>> {

    private static final String TAG = GetFaxImagesTaskBase.class.getSimpleName();

    /**
     * Owned by the caller and filled in place; on success the same list object is returned, and on
     * failure it is emptied.
     */
    private final List<FaxPreviewItem> createdFaxItemList;

    private final File chacheDir;

    private final FaxRxFunc func;

    private final FaxEntry faxEntry;

    private Throwable throwable = null;

    public GetFaxImagesTaskBase(final List<FaxPreviewItem> createdFaxItemList, final File chacheDir, final FaxRxFunc func, final FaxEntry faxEntry) {
        this.createdFaxItemList = createdFaxItemList;
        this.chacheDir = chacheDir;
        this.func = func;
        this.faxEntry = faxEntry;
    }

    /** 外部キャッシュディレクトリが無ければ内部キャッシュディレクトリを使う */
    public GetFaxImagesTaskBase(final Context context, final List<FaxPreviewItem> createdFaxItemList, final FaxRxFunc func, final FaxEntry faxEntry) {
        // Falls back to the internal cache directory when the external one is unavailable.
        this(createdFaxItemList, Preconditions.checkNotNull(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir()), func, faxEntry);
    }

    @Override
    protected List<FaxPreviewItem> doInBackground(final Void... params) {

        final File tiffCacheFile = new File(chacheDir + File.separator + "faxrx.tiff.cache");
        try {
            func.getFaxTiff(tiffCacheFile, faxEntry);

            final List<FaxPreviewItem> faxItemList = tiff2images(chacheDir, createdFaxItemList, tiffCacheFile);

            return faxItemList;
        } catch (final G3BitmapException e) {
            createdFaxItemList.clear();
            throwable = e;
            return null;
        } catch (final FileNotFoundException e) {
            createdFaxItemList.clear();
            throwable = e;
            return null;
        } catch (final IOException e) {
            createdFaxItemList.clear();
            throwable = e;
            return null;
        } catch (final Throwable e) {
            TheApp.failThrowable(TAG, e);
            createdFaxItemList.clear();
            throwable = e;
            return null;
        } finally {
            FileUtility.deleteFileOrFailThrowable(tiffCacheFile);
        }
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /** tiffファイルをbmpファイルに変換します。 */
    private List<FaxPreviewItem> tiff2images(final File chacheDir, final List<FaxPreviewItem> fpil, final File tiffFile) throws IOException {
        final List<FaxPageInfo> faxPageInfos = G3BitmapFactory.getFileInfo(tiffFile);

        // The progress maximum is the page count, and progress is published before the cancel
        // check, so a three-page fax publishes 1, 2 and 3.
        super.setProgressMax(faxPageInfos.size());

        int progress = 0;

        for (final FaxPageInfo info : faxPageInfos) {
            publishProgress(++progress);

            if (super.isCancelled()) {
                throw new IOException("task canceled");
            }

            // The page number makes each file name unique, so page 2 becomes faxrx.2.bmp.cache.
            final File bitmapFile = new File(chacheDir + File.separator + "faxrx." + info.getPageNumber() + ".bmp.cache");

            FaxPreviewItem fpi = new FaxPreviewItem(bitmapFile);
            // The source and printable URIs point at the same decoded file, so the preview loads
            // the page image directly.
            fpi.setPrintableBitmapUri(fpi.getPrintableSourceBitmapUri());
            // The item is added before its page is decoded; if decoding throws, doInBackground
            // clears the whole list, so no item is left pointing at a missing file.
            fpil.add(fpi);

            G3BitmapFactory.decodeFile(bitmapFile, tiffFile, info);
        }

        return fpil;
    }
}
