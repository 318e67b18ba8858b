/*
 * Holds one page of an outgoing fax: a source image, a color printable image used while editing, a
 * black-and-white or grayscale image used for the send preview, and the paper layout that goes
 * with them. createBwImageInstance and convertColorToBW pick the fax resolution from the
 * activity's ticket and build the layout from the virtual printer's media height. They write the
 * converted image as a temp file under the printer's output directory through FaxBmpMng. The
 * outputMode field decides which of the two printable URIs the printable-bitmap getters and setter
 * use. Custom serialization stores the UUID, the four URIs, the layout and the checked flag, but
 * not the activity, so a deserialized item needs setFaxtxContext before any method that reads
 * faxtxContext.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.ui.edit.EditActivityItemAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxActivity;
import com.obvovan.mfc.edittor.edit.paper.EdittorPaperSize;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.edit.paper.PointFF;
import com.obvovan.mfc.edittor.edit.paper.SparseIntArraySerializable;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Observable;
import java.util.UUID;

public class FaxTxSendPreviewItem extends Observable implements EditActivityItemAdapter, PreviewItemInterface, Serializable {

    private static final long serialVersionUID = 1L;

    public enum OutputMode {
        Edit,
        SendFaxPreview
    }

    /**
     * Fax paper sizes returned by getPaperSize. The first two figures are the inch figures times
     * 25.4 (8.3 × 25.4 = 210.82). Each table entry is its key times the inch width or height, e.g.
     * 200 × 8.3 = 1660 and 400 × 11.7 = 4680.
     */
    private static final EdittorPaperSize A4_FAX
            = new EdittorPaperSize(210.82, 297.18, 8.3, 11.7,
            new SparseIntArraySerializable().appendAnd(200, 1660).writeProtect(),
            new SparseIntArraySerializable()
                    .appendAnd(200, 2340)
                    .appendAnd(100, 1170)
                    .appendAnd(400, 4680)
                    .writeProtect(), "A4.FAX(CUSTOM)");

    /**
     * Same scheme for letter: 200 × 8.5 = 1700 across, 100 × 11.0 = 1100 down.
     */
    private static final EdittorPaperSize LETTER_FAX
            = new EdittorPaperSize(215.9, 279.4, 8.5, 11.0,
            new SparseIntArraySerializable().appendAnd(200, 1700).writeProtect(),
            new SparseIntArraySerializable()
                    .appendAnd(200, 2200)
                    .appendAnd(100, 1100)
                    .appendAnd(400, 4400)
                    .writeProtect(), "LETTER.FAX(CUSTOM)");

    /**
     * Same scheme for legal: 400 × 14.0 = 5600 down.
     */
    private static final EdittorPaperSize LEGAL_FAX
            = new EdittorPaperSize(215.9, 355.6, 8.5, 14.0,
            new SparseIntArraySerializable().appendAnd(200, 1700).writeProtect(),
            new SparseIntArraySerializable()
                    .appendAnd(200, 2800)
                    .appendAnd(100, 1400)
                    .appendAnd(400, 5600)
                    .writeProtect(), "LEGAL.FAX(CUSTOM)");

    private PaperViewParam paperViewParam;
    private Uri sourceBitmapUri;
    /**
     * Printable image used outside SendFaxPreview mode; autoLayout rewrites this file.
     */
    private Uri colorPrintableBitmapUri;
    /**
     * Printable image used in SendFaxPreview mode; the factory and convertColorToBW write it under
     * the virtual printer's output directory, and it is null until one of them runs.
     */
    private Uri bwPrintableBitmapUri;
    /**
     * Image that the grayscale and black-and-white files are made from.
     */
    private Uri resultBitmapUri;
    /**
     * writeObject does not store this, so after deserialization it is null until setFaxtxContext;
     * getFaxResolution, createSentImage and setChecked all read it.
     */
    private FaxTxActivity faxtxContext;
    private boolean defaultImage = false;
    private boolean cdLabelImage = false;
    private boolean checked = true;
    /**
     * Not in the serialized form, and Java runs no field initializers for this class on
     * deserialization, so a deserialized item has no mode and reads the color URI until a mode is
     * set.
     */
    private OutputMode outputMode = OutputMode.Edit;
    /**
     * convertColorToBW copies this from the item it converts, and readObject replaces it when the
     * stream holds a non-null UUID.
     */
    private UUID imageUuid = Preconditions.checkNotNull(UUID.randomUUID());

    public UUID getImageUuid() {
        return imageUuid;
    }

    /**
     * createBwImageInstance builds items through this and then fills in the black-and-white URI
     * and the SendFaxPreview mode; until then the mode is Edit.
     */
    private FaxTxSendPreviewItem(FaxTxActivity faxtxContext, Uri sourceBitmapUri,
                                 Uri colorPrintableBitmapUri, Uri resultBitmapUri,
                                 PaperViewParam paperViewParam) {
        this.sourceBitmapUri = sourceBitmapUri;
        this.paperViewParam = paperViewParam;
        this.colorPrintableBitmapUri = colorPrintableBitmapUri;
        this.resultBitmapUri = resultBitmapUri;
        this.faxtxContext = faxtxContext;
    }

    public boolean isDefaultImage() {
        return this.defaultImage;
    }


    @Override
    public Uri getSourceBitmapUri() {
        return this.sourceBitmapUri;
    }


    public void setFaxtxContext(FaxTxActivity faxtxContext) {
        if (faxtxContext == null) {
            throw new NullPointerException("faxtxContext");
        }
        this.faxtxContext = faxtxContext;
    }

    public void setResultBitmapUri(Uri resultBitmapUri) {
        if (resultBitmapUri == null) {
            throw new NullPointerException("resultBitmapUri");
        }
        this.resultBitmapUri = resultBitmapUri;
    }

    public Uri getResultBitmapUri() {
        return this.resultBitmapUri;
    }


    @Override
    public boolean isCdLabelImage() {
        return this.cdLabelImage;
    }


    @Override
    public PaperViewParam getPaperViewParam() {
        return this.paperViewParam;
    }


    @Override
    public void setPaperViewParam(PaperViewParam paperViewParam) {
        if (paperViewParam == null) {
            throw new NullPointerException("paperViewParam");
        }
        this.paperViewParam = paperViewParam;
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }


    protected void setOutputMode(OutputMode outputMode) {
        if (outputMode == null) {
            throw new NullPointerException("outputMode");
        }
        this.outputMode = outputMode;
    }

    /**
     * The write order here is the read order in readObject, so a change to one needs the same
     * change to the other. A null black-and-white URI is written as an empty string; the source,
     * color and result URIs must be non-null or toString throws.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(getImageUuid());
        out.writeObject(sourceBitmapUri.toString());
        out.writeObject(colorPrintableBitmapUri.toString());
        out.writeObject(resultBitmapUri.toString());
        if (bwPrintableBitmapUri != null) {
            out.writeObject(bwPrintableBitmapUri.toString());
        } else {
            out.writeObject("");
        }
        out.writeObject(paperViewParam);
        out.writeBoolean(checked);
    }

    /**
     * Reads the fields back in the order writeObject wrote them; a null UUID or layout leaves the
     * field as it was. defaultImage and cdLabelImage are not in the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        final UUID uuid = (UUID) in.readObject();
        if (uuid != null) {
            this.imageUuid = uuid;
        }
        sourceBitmapUri = Uri.parse((String) in.readObject());
        colorPrintableBitmapUri = Uri.parse((String) in.readObject());
        resultBitmapUri = Uri.parse((String) in.readObject());
        bwPrintableBitmapUri = Uri.parse((String) in.readObject());
        PaperViewParam param = (PaperViewParam) in.readObject();
        if (param != null) {
            paperViewParam = param;
        }
        checked = in.readBoolean();
    }

    /**
     * Builds an item whose layout fits the source image to the page with auto-rotation and whose
     * preview image is already converted, then switches it to SendFaxPreview so the printable
     * getters return that image. With getImageFromFaxSentData the preview comes from
     * createSentImage as grayscale; otherwise the result bitmap becomes a black-and-white file.
     * The item is constructed before converting because createSentImage reads the item's activity.
     */
    public static FaxTxSendPreviewItem createBwImageInstance(FaxTxActivity faxtxContext,
                                                             Uri sourceBitmapUri, Uri colorBitmapUri, Uri resultBitmapUri,
                                                             VirtualPrinter vp, boolean getImageFromFaxSentData) throws IOException {
        FaxBmpMng.FaxResolution faxResolution = getFaxResolution(faxtxContext);
        File parent = vp.getOutDir();
        final PaperViewParam paperViewParam = createPaperViewParam(vp, faxResolution);
        paperViewParam.setBitmapAutoLayout(BitmapUtil.getBitmapFactoryOptions(faxtxContext, sourceBitmapUri), PaperViewParam.FitInMode.FIT_TO_PAGE_WITH_AUTO_ROTATE);
        final FaxTxSendPreviewItem item = new FaxTxSendPreviewItem(faxtxContext, sourceBitmapUri, colorBitmapUri, resultBitmapUri, paperViewParam);
        if (getImageFromFaxSentData) {
            item.bwPrintableBitmapUri = Uri.fromFile(item.createSentImage(parent));
        } else {
            Bitmap sourceBitmap = BitmapUtil.loadBitmap(faxtxContext, resultBitmapUri);
            File resultFile = createBwImageFile(faxtxContext, sourceBitmap, parent, faxResolution);
            item.bwPrintableBitmapUri = Uri.fromFile(resultFile);
            // At Standard resolution createBwImageFile recycles only its half-height copy, so the
            // loaded bitmap is released here.
            sourceBitmap.recycle();
        }
        item.outputMode = OutputMode.SendFaxPreview;
        return item;
    }


    /**
     * Recomputes the fit-to-page layout from the source image's decode options, then replaces the
     * color printable file with the source image re-encoded in dstFormat at quality 100. The old
     * file is deleted first with errors ignored, so a missing file does not stop it.
     */
    public void autoLayout(Context context, Bitmap.CompressFormat dstFormat) throws IOException {
        BitmapFactory.Options options = BitmapUtil.getBitmapFactoryOptions(context, sourceBitmapUri);
        paperViewParam.setBitmapAutoLayout(options, PaperViewParam.FitInMode.FIT_TO_PAGE_WITH_AUTO_ROTATE);
        FileUtility.deleteFileErrorIgnored(colorPrintableBitmapUri);
        final Bitmap autoLayoutBmp = BitmapUtil.loadBitmap(context, sourceBitmapUri);
        OutputStream os = context.getContentResolver().openOutputStream(colorPrintableBitmapUri);
        try {
            autoLayoutBmp.compress(dstFormat, 100, os);
            os.close();
            autoLayoutBmp.recycle();
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Takes identity, URIs, checked flag and layout from item, deletes this item's earlier
     * black-and-white file if it exists and is writable, and writes a fresh one the way
     * createBwImageInstance does. The resolution comes from this item's activity, not item's.
     * paperViewParam becomes the same object as item's, so the paper size set at the end changes
     * item's layout too, and item is switched to SendFaxPreview as well.
     */
    public void convertColorToBW(FaxTxSendPreviewItem item, VirtualPrinter vp, boolean getImageFromFaxSentData) throws IOException {
        imageUuid = item.imageUuid;
        sourceBitmapUri = item.sourceBitmapUri;
        colorPrintableBitmapUri = item.colorPrintableBitmapUri;
        resultBitmapUri = item.resultBitmapUri;
        File parent = vp.getOutDir();
        File resultFile = null;
        FaxBmpMng.FaxResolution faxResolution = getFaxResolution(faxtxContext);
        if (bwPrintableBitmapUri != null) {
            resultFile = new File(bwPrintableBitmapUri.getPath());
            if (resultFile.exists()) {
                if (resultFile.canWrite()) {
                    resultFile.delete();
                }
            }
        }

        if (getImageFromFaxSentData) {
            resultFile = createSentImage(parent);
        } else {
            Bitmap sourceBitmap = BitmapUtil.loadBitmap(faxtxContext, resultBitmapUri);
            resultFile = createBwImageFile(faxtxContext, sourceBitmap, parent, faxResolution);
            sourceBitmap.recycle();
        }

        resultFile.deleteOnExit();
        bwPrintableBitmapUri = Uri.fromFile(resultFile);
        checked = item.checked;
        outputMode = item.outputMode = OutputMode.SendFaxPreview;
        paperViewParam = item.paperViewParam;
        // update paperViewParam
        paperViewParam.setPaperSize(getPaperSize(vp));
    }

    static public EdittorPaperSize getFaxPaperSize(VirtualPrinter vp) {
        return getPaperSize(vp);
    }

    /**
     * Chooses by media height alone: at least 361697 microns gives legal, at least 310374 gives
     * A4, anything lower gives letter; e.g. 320000 gives A4_FAX.
     */
    private static EdittorPaperSize getPaperSize(VirtualPrinter vp) {
        if (vp.getPrintTicket().getMediaSize().getHeightMicrons() >= 361697) {
            return LEGAL_FAX;
        } else {
            if (vp.getPrintTicket().getMediaSize().getHeightMicrons() >= 310374) {
                return A4_FAX;
            } else {
                return LETTER_FAX;
            }
        }
    }

    /**
     * Standard resolution uses 200 and 100 instead of 200 and 200; the halved figure matches the
     * half-height scaling in createGrayImageFile and createBwImageFile.
     */
    private static PaperViewParam createPaperViewParam(VirtualPrinter vp, FaxBmpMng.FaxResolution faxResolution) {
        PointFF converterDpi;
        if (FaxBmpMng.FaxResolution.Standard.equals(faxResolution)) {
            converterDpi = new PointFF(200, 100);
        } else {
            converterDpi = new PointFF(200, 200);
        }
        return new PaperViewParam(getPaperSize(vp), converterDpi);
    }

    //----------------------------------------------------------------------------------------------
    // for SendFax
    //----------------------------------------------------------------------------------------------

    /**
     * create a grayscale image file from the result bitmap.
     */
    public File createSentImage(File parent) throws IOException {
        FaxTxActivity context = this.faxtxContext;
        // The loaded bitmap is copied into a new ARGB_8888 bitmap first, and getMutableBitmap
        // recycles the loaded one.
        Bitmap sourceBitmap = getMutableBitmap(BitmapUtil.loadBitmap(context, resultBitmapUri));
        File resultFile = createGrayImageFile(context, sourceBitmap, parent, getFaxResolution(context));
        sourceBitmap.recycle();
        return resultFile;
    }

    /**
     * create a black-and-white image file from the result bitmap.
     */
    public File createSentImageWithoutDate(File parent) throws IOException {
        FaxTxActivity context = this.faxtxContext;
        // Same path as createSentImage, but through the two-step black-and-white conversion.
        Bitmap sourceBitmap = getMutableBitmap(BitmapUtil.loadBitmap(context, resultBitmapUri));
        File resultFile = createBwImageFile(context, sourceBitmap, parent, getFaxResolution(context));
        sourceBitmap.recycle();

        return resultFile;
    }

    /**
     * Copies the pixels through a memory-mapped temp file in the cache directory rather than the
     * heap. The file is sized width × height × 4 bytes, e.g. 1700 × 2200 gives 14,960,000 bytes.
     * It returns a new ARGB_8888 bitmap, which Bitmap.createBitmap makes mutable. The source
     * bitmap is recycled inside, so callers must not use it afterwards.
     */
    private Bitmap getMutableBitmap(Bitmap sourceBitmap) throws IOException {
        // make buffer to save pixel data
        File result_tmp = File.createTempFile("bmpCopyRandomAccessFile", ".txt", TheDir.Cache.getDir());
        result_tmp.deleteOnExit();
        RandomAccessFile im = new RandomAccessFile(result_tmp, "rw");
        try {
        final int imWidth = sourceBitmap.getWidth();
        final int imHeight = sourceBitmap.getHeight();
        final FileChannel fc = im.getChannel();
        MappedByteBuffer rgba8888buff = fc.map(FileChannel.MapMode.READ_WRITE, 0, imWidth * imHeight * 4);
        sourceBitmap.copyPixelsToBuffer(rgba8888buff);
        sourceBitmap.recycle();

        // create Bitmap
        Bitmap output = Bitmap.createBitmap(imWidth, imHeight, Bitmap.Config.ARGB_8888);
        // copyPixelsToBuffer leaves the position at the end of the data, so the buffer is rewound
        // before copying back.
        rgba8888buff.position(0);
        output.copyPixelsFromBuffer(rgba8888buff);

        // close and delete tmp file
        fc.close();
        im.close();
        if (result_tmp.exists()) {
            boolean result_delete = result_tmp.delete();
            Log.w("findbugs", "result_delete is " + result_delete);
        }
        return output;
        } finally {
            im.close();
        }
    }

    /**
     * Fine unless the activity has a ticket whose print dpi vendor id is "STD"; a null ticket also
     * gives Fine.
     */
    private static FaxBmpMng.FaxResolution getFaxResolution(FaxTxActivity faxtxContext) {
        FaxBmpMng.FaxResolution faxResolution = FaxBmpMng.FaxResolution.Fine;
        if (faxtxContext.mTicket != null && faxtxContext.mTicket.getPrint().getDpi().getVendorId().equals("STD")) {
            faxResolution = FaxBmpMng.FaxResolution.Standard;
        }
        return faxResolution;
    }

    /**
     * Writes the bitmap as a grayscale BMP into a new temp file under parent. At Standard
     * resolution the bitmap is first squeezed to half height without filtering, e.g. 1700 × 2200
     * becomes 1700 × 1100, and integer division drops an odd last row. The bitmap written is
     * recycled here; a null bitmap leaves the temp file empty.
     */
    private static File createGrayImageFile(FaxTxActivity faxtxContext, Bitmap bitmap, File parent, FaxBmpMng.FaxResolution faxResolution) throws IOException {
        File resultFile = File.createTempFile("makegrayscale", ".bmp.cache", parent);
        resultFile.deleteOnExit();

        FaxBmpMng fax_bmp_mng = new FaxBmpMng(faxtxContext);
        if (bitmap != null) {
            if (faxResolution.equals(FaxBmpMng.FaxResolution.Standard)) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight() / 2, false);
                if (bitmap == null) {
                    throw new IOException("Cannot scale the bitmap.");
                }
            }
            fax_bmp_mng.create_GrayScale_BMP(bitmap, resultFile.getAbsolutePath());

            bitmap.recycle();
        }
        return resultFile;
    }

    /**
     * Two steps: the bitmap, possibly at half height, goes to an intermediate grayscale BMP, and
     * createBwBmp turns that into the black-and-white result file. The intermediate is deleted and
     * only the result is returned. Scaling and recycling follow createGrayImageFile, and a null
     * bitmap leaves the result file empty.
     */
    private static File createBwImageFile(FaxTxActivity faxtxContext, Bitmap bitmap, File parent, FaxBmpMng.FaxResolution faxResolution) throws IOException {

        File tmp_file = File.createTempFile("makegrayscale", ".bmp.cache", parent);
        tmp_file.deleteOnExit();
        File resultFile = File.createTempFile("makebwbmp", ".bmp.cache", parent);
        resultFile.deleteOnExit();
        FaxBmpMng fax_bmp_mng = new FaxBmpMng(faxtxContext);
        if (bitmap != null) {
            if (faxResolution.equals(FaxBmpMng.FaxResolution.Standard)) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight() / 2, false);
                if (bitmap == null) {
                    throw new IOException("Cannot scale the bitmap.");
                }
            }
            fax_bmp_mng.create_GrayScale_BMP(bitmap, tmp_file.getAbsolutePath());
            bitmap.recycle();
            fax_bmp_mng.createBwBmp(tmp_file.getAbsolutePath(), resultFile.getAbsolutePath());
        }
        tmp_file.delete();

        return resultFile;
    }


    /**
     * SendFaxPreview reads the black-and-white file; any other mode, including no mode after
     * deserialization, reads the color file.
     */
    @Override
    public Bitmap getPrintableBitmap(Context context) throws IOException {
        if (outputMode == OutputMode.SendFaxPreview) {
            return BitmapUtil.loadBitmap(context, bwPrintableBitmapUri);
        }
        return BitmapUtil.loadBitmap(context, colorPrintableBitmapUri);
    }

    @Override
    public Bitmap getPrintableBitmap(Context context, int maxWidth, int maxHeight) throws IOException {
        if (outputMode == OutputMode.SendFaxPreview) {
            return BitmapUtil.loadBitmap(context, bwPrintableBitmapUri, maxWidth, maxHeight);
        }
        return BitmapUtil.loadBitmap(context, colorPrintableBitmapUri, maxWidth, maxHeight);
    }

    /**
     * After storing the flag it calls back into the activity, so faxtxContext must be non-null.
     */
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        faxtxContext.setEnableOnSendingFaxButtonIfCanSendFax();
        faxtxContext.setEnableOnEditAndToggleFaxButton();
    }

    @Override
    public void setPrintableBitmapUri(Uri uri) {
        if (outputMode == OutputMode.SendFaxPreview) {
            this.bwPrintableBitmapUri = uri;
        } else {
            this.colorPrintableBitmapUri = uri;
        }
    }

    @Override
    public Uri getPrintableBitmapUri() {
        if (outputMode == OutputMode.SendFaxPreview) {
            return this.bwPrintableBitmapUri;
        }
        return this.colorPrintableBitmapUri;
    }

    public Uri getColorPrintableBitmapUri() {
        return this.colorPrintableBitmapUri;
    }

    /**
     * Returns true only if the color file was deleted and, when a black-and-white URI exists and
     * its file is writable, that file was deleted too. For example, a read-only color file gives
     * false even when the black-and-white file goes. canWrite is false for a missing file, so a
     * missing color file gives false and a missing black-and-white file is skipped.
     */
    public boolean deletePrintableBitmapFile() {
        File colorFile = new File(colorPrintableBitmapUri.getPath());
        boolean isDeleted = false;
        if (colorFile.canWrite()) {
            isDeleted = colorFile.delete();
        }
        if (bwPrintableBitmapUri != null) {
            File bwFile = new File(bwPrintableBitmapUri.getPath());
            if (bwFile.canWrite()) {
                isDeleted &= bwFile.delete();
            }
        }
        return isDeleted;
    }
}
