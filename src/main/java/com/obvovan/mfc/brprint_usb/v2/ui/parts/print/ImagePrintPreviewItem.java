/*
 * One image in the print preview: it links the source image, the editor's layout parameters, the
 * rendered printable bitmap and a checked flag, and acts as the page source for the virtual
 * printer. Absent URIs and parameters are held as the shared sentinels NULL_URI and
 * NULL_PAPER_VIEW_PARAM, so setters reject null and checks compare against the sentinels. With no
 * edit parameters set, the printer reads the raw source image; otherwise it renders through the
 * paper view. The printer reports the rendered bitmap back through onPrintableBitmapCreated, and
 * the delete methods reset URIs to the sentinel. Custom serialization writes the transient URIs
 * and parameters explicitly.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.generic.StorageFileType;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterException;
import com.obvovan.mfc.brprint_usb.v2.ui.edit.EditActivityItemAdapter;
import com.obvovan.mfc.edittor.edit.paper.PaperViewInfo;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.edit.paper.PaperViewPrinter;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;
import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImagePrintPreviewItem
        implements VirtualPrinterAdapter, EditActivityItemAdapter, PreviewItemInterface, Serializable {

    protected static final long serialVersionUID = -1L;

    private static final String TAG = ImagePrintPreviewItem.class.getSimpleName();

    /**
     * An empty URI used as the no-value marker; every check in this class compares against it with
     * equals.
     */
    private static final Uri NULL_URI = Preconditions.checkNotNull(new Uri.Builder().build());

    /**
     * A shared sentinel whose layout setters do nothing, so edits applied to an item without real
     * parameters leave it unchanged; the virtual printer methods compare it by identity.
     */
    private static final PaperViewParam NULL_PAPER_VIEW_PARAM = new NullPaperViewParam();

    //
    // CD label
    //

    private boolean cdLabelImage; // default value is false
    /**
     * Unlike the other URIs this one may be null, and it is serialized as a nullable string.
     */
    private transient Uri tempCdPrintUri;

    //
    // transient
    //

    private transient Uri sourceBitmapUri = NULL_URI;

    private transient Uri editBitmapUri = NULL_URI;

    // 非編集画像URI
    private transient List<Uri> sourceBitmapUriList = new ArrayList<>();
    
    private transient PaperViewParam paperViewParam = NULL_PAPER_VIEW_PARAM;
    
    private transient Uri printableBitmapUri = NULL_URI;

    //
    // state
    //

    private boolean checked = true; // default checked

    //
    // Publics
    //

    public ImagePrintPreviewItem() {
    }

    @Override
    public Uri getSourceBitmapUri() {
        return sourceBitmapUri;
    }

    /**
     * Null is refused so that the field only ever holds a real URI or the NULL_URI sentinel.
     */
    public void setSourceBitmapUri(Uri sourceBitmapUri) {
        if (sourceBitmapUri == null)
            throw new NullPointerException("sourceBitmapUri");
        this.sourceBitmapUri = sourceBitmapUri;
    }

    // 非編集画像URIのゲッター
    public List<Uri> getSourceBitmapUriList() {
        // Returns the live list, so changes a caller makes affect this item.
        return sourceBitmapUriList;
    }

    @Override
    public PaperViewParam getPaperViewParam() {
        return paperViewParam;
    }

    @Override
    public void setPaperViewParam(PaperViewParam paperViewParam) {
        if (paperViewParam == null)
            throw new NullPointerException("paperViewParam");
        this.paperViewParam = paperViewParam;
    }

    @Override
    public Uri getPrintableBitmapUri() {
        return printableBitmapUri;
    }

    @Override
    public void setPrintableBitmapUri(Uri printableBitmapUri) {

        if (printableBitmapUri == null)
            throw new NullPointerException("printableBitmapUri");
        this.printableBitmapUri = printableBitmapUri;
    }

    // Set the path of the temp image for CDLabel
    public void setTempCdPrintUri(Uri tempCdPrintUri){
        this.tempCdPrintUri = tempCdPrintUri;
    }

    // Get the path of the temp image for CDLabel
    public Uri getTempCdPrintUri(){
        return tempCdPrintUri;
    }

    public void setCdLabelImage(boolean cdLabelImage) {
        this.cdLabelImage = cdLabelImage;
    }

    @Override
    public boolean isCdLabelImage(){
        return cdLabelImage;
    }

    @Override
    public Bitmap getPrintableBitmap(Context context) throws IOException {
        // Without a printable URI, the shared empty bitmap from BitmapUtil is returned instead of
        // null.
        if (hasPrintableBitmap())
            return BitmapUtil.loadBitmap(context, getPrintableBitmapUri());
        else
            return BitmapUtil.NULL_BITMAP;
    }

    @Override
    public Bitmap getPrintableBitmap(Context context, int previewWidth, int previewHeight) throws IOException {
        // Same as the one-argument form, but the preview size is passed on to the loader.
        if (hasPrintableBitmap())
            return BitmapUtil.loadBitmap(context, getPrintableBitmapUri(), previewWidth, previewHeight);
        else
            return BitmapUtil.NULL_BITMAP;
    }

    public boolean hasPrintableBitmap() {
        return !NULL_URI.equals(getPrintableBitmapUri());
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * After the default fields (cdLabelImage, checked), writes source URI,
     * printable URI, paper param, then the CD label temp URI. readObject must read them in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        writeObject(out, sourceBitmapUri);
        writeObject(out, printableBitmapUri);
        writeObject(out, paperViewParam);
        // Written as a plain string or null, so this nullable URI needs no sentinel.
        out.writeObject(tempCdPrintUri == null ? null : tempCdPrintUri.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // readObjectPaperViewParam hands back the NULL_PAPER_VIEW_PARAM instance itself, so the
        // identity checks in the virtual printer methods still hold after deserialization.
        sourceBitmapUri = readObjectUri(in);
        printableBitmapUri = readObjectUri(in);
        paperViewParam = readObjectPaperViewParam(in);
        // Transient field initializers do not run during deserialization, so the list has to be
        // created here.
        sourceBitmapUriList = new ArrayList<>();
        try {
            Object cdUri = in.readObject();
            tempCdPrintUri = (cdUri instanceof String) ? Uri.parse((String) cdUri) : null;
        } catch (OptionalDataException e) {
            // If the stream ends before this trailing object, OptionalDataException is raised with
            // eof set; that case is accepted and tempCdPrintUri stays null, while any other
            // optional-data error is rethrown.
            if (!e.eof)
                throw e;
        }
    }

    private static void writeObject(ObjectOutputStream out, Uri uri) throws IOException {
        // The sentinel is written as a zero-length UTF string, which readObjectUri turns back into
        // NULL_URI.
        out.writeUTF(NULL_URI.equals(uri) ? "" : uri.toString());
    }

    private static void writeObject(ObjectOutputStream out, PaperViewParam paperViewParam) throws IOException {
        // The sentinel is written as null; on reading, null or any object that is not a
        // PaperViewParam becomes the sentinel again.
        out.writeObject(NULL_PAPER_VIEW_PARAM.equals(paperViewParam) ? null : paperViewParam);
    }

    private static Uri readObjectUri(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String uriStr = in.readUTF();
        return uriStr.length() > 0 ? Uri.parse(uriStr) : NULL_URI;
    }

    private static PaperViewParam readObjectPaperViewParam(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Object param = in.readObject();
        return (param instanceof PaperViewParam) ? (PaperViewParam) param : NULL_PAPER_VIEW_PARAM;
    }

    /**
     * Deletes the printable file first and then the source, resetting both URIs.
     */
    public void deleteFile() {
        deletePrintableBitmapFile();
        deleteSourceBitmapFile();
    }

    public void deletePrintableBitmapFile() {
        deleteFile(printableBitmapUri);
        // The URI is reset even when deleteFile skipped the file, so the item no longer reports a
        // printable bitmap.
        this.printableBitmapUri = NULL_URI;
    }

    public void deleteSourceBitmapFile() {
        deleteFile(sourceBitmapUri);
        sourceBitmapUri = NULL_URI;
    }

    private void deleteFile(Uri uri) {
        if (NULL_URI.equals(uri))
            return;
        // Only file-scheme URIs are touched; content and other schemes return without deleting
        // anything.
        if (!"file".equalsIgnoreCase(uri.getScheme()))
            return;

        File f = new File(uri.getPath());

        // 画像ファイル、および種類不明のファイルは削除しない
        String ext = CloudBase.getExtByFilename(f.getName());
        final String mime;
        if(ext != null) {
            mime = StorageFileType.EXT2MIME.get(ext);
        } else {
            mime = null;
        }
        // A file is kept when its extension is missing from EXT2MIME or maps to an image type;
        // only files of other known types go on to be removed.
        if (mime == null || (mime != null && mime.contains("image/"))) {
            return;
        }

        // A missing file is ignored, and a failed delete only logs a warning.
        if (f.exists() && !f.delete())
            Log.w(TAG, String.format("File ( %s ) delete failed", f.getPath()));
    }

    //
    // VirtualPrinterAdapter
    //

    @Override
    public boolean hasPrintableSource(VirtualPrinter vPrinter, int pageIndex) {
        if (NULL_URI.equals(sourceBitmapUri))
            return false;
        // Local files must still exist, while other schemes count as printable without being
        // opened.
        if ("file".equalsIgnoreCase(sourceBitmapUri.getScheme()))
            return new File(sourceBitmapUri.getPath()).exists();
        return true;
    }

    @Override
    public Point getPrintableSourceBitmapSize(VirtualPrinter vPrinter, int pageIndex)
            throws VirtualPrinterException {
        // This is an identity check against the shared sentinel, which holds because the setters
        // reject null and deserialization restores the same instance.
        if (paperViewParam == NULL_PAPER_VIEW_PARAM) {
            try {
                BitmapFactory.Options o = BitmapUtil.getBitmapFactoryOptions(
                        vPrinter.getContext(), sourceBitmapUri);
                return new Point(o.outWidth, o.outHeight);
            } catch (IOException e) {
                throw new VirtualPrinterException("can't get bitmap size srcPageno0=" + pageIndex, e);
            }
        } else {
            // With edit parameters the size is the paper size truncated to whole pixels, so a
            // paper 2480.7 wide gives 2480.
            return new Point((int) paperViewParam.getPaperWidth(),
                    (int) paperViewParam.getPaperHeight());
        }
    }

    @Override
    public Bitmap getPrintableSourceBitmap(VirtualPrinter vPrinter, int pageIndex,
            CJT.FitToPageTicketItem fitToPageItem, Point margenPx, int orientation)
            throws VirtualPrinterException, OutOfMemoryError {
        if (paperViewParam == NULL_PAPER_VIEW_PARAM) {
            try {
                BitmapFactory.Options o = BitmapUtil.getBitmapFactoryOptions(
                        vPrinter.getContext(), sourceBitmapUri);
                // The unedited source is loaded at its own full size and rotated by the given
                // orientation.
                return BitmapUtil.loadBitmapWithRotate(
                        vPrinter.getContext(), sourceBitmapUri, o.outWidth, o.outHeight, orientation);
            } catch (IOException e) {
                throw new VirtualPrinterException("can't rotate("
                        + orientation + ") bitmap srcPageno0=" + pageIndex, e);
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError reaches the caller unwrapped, kept apart from the
                // VirtualPrinterException raised for I/O failures.
                throw e;
            }
        } else {
            try {
                Context c = vPrinter.getContext();
                // The edited path renders the source through the paper view parameters.
                PaperViewInfo info = new PaperViewInfo(paperViewParam).setBitmap(c, sourceBitmapUri);
                Bitmap b = PaperViewPrinter.createBitmap(c, info);
                // The info is released once the rendered bitmap exists and before that bitmap is
                // rotated.
                info.recycle();
                return BitmapUtil.rotateBitmap(b, orientation, true);
            } catch (IOException e) {
                throw new VirtualPrinterException(
                        "can't rotate(" + orientation + ") bitmap srcPageno0=" + pageIndex, e);
            } catch (OutOfMemoryError e) {
                throw e;
            }
        }
    }

    @Override
    public void recyclePrintableSource(VirtualPrinter vPrinter, Bitmap b) {
        // The guard makes passing null or an already recycled bitmap harmless.
        if (b != null && !b.isRecycled())
            b.recycle();
    }

    @Override
    public Uri getPrintableBitmapUri(VirtualPrinter vPrinter, int pageIndex, int copies) {
        // The printer receives null for a missing printable bitmap, not the sentinel.
        return NULL_URI.equals(printableBitmapUri) ? null : printableBitmapUri;
    }

    @Override
    public void onPrintableBitmapCreated(VirtualPrinter vPrinter, Uri printableBitmapUri, int pageno0, int copies)
            throws VirtualPrinterException {
        Log.i(TAG, "onPrintableBitmapCreated(" + printableBitmapUri);
        this.printableBitmapUri = printableBitmapUri;
    }

    public void addSourceBitmapUriList(Uri uri){
        // Appends without checking for duplicates.
        sourceBitmapUriList.add(uri);
    }

    public void clearSourceBitmapUriList(){
        sourceBitmapUriList.clear();
    }
}
