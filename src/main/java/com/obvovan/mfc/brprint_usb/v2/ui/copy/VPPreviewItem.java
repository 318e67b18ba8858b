/*
 * Preview entry for a composed page that groups child editor items. It carries a printable bitmap
 * URI, a source bitmap URI, paper parameters, a checked flag and a per-instance image UUID.
 * Bitmaps are loaded lazily from the printable URI. Custom serialization stores only the UUID,
 * both URIs as strings, the parameters and the checked flag. The child list and cdLabelImage are
 * not part of the stream.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.copy;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.edittor.PreviewStoreInterface;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.edittor.util.EdittorItemInterface;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Observable;
import java.util.UUID;

public class VPPreviewItem extends Observable implements PreviewStoreInterface,
        EdittorItemInterface, PreviewItemInterface, Serializable {

    /**
     * Stream version for the custom writeObject/readObject format below.
     */
    private static final long serialVersionUID = 1L;

    private Uri printableBitmapUri;

    @Override
    public Uri getPrintableBitmapUri() {
        return printableBitmapUri;
    }

    @Override
    public void setPrintableBitmapUri(Uri printableBitmapUri) {
        this.printableBitmapUri = printableBitmapUri;
    }

    private Uri sourceBitmapUri;

    private PaperViewParam paperViewParam = new PaperViewParam();

    private boolean checked = true;

    private boolean cdLabelImage = false;

    /**
     * Not written by writeObject. Because the field is final and left unset by readObject, a
     * deserialized instance holds null here.
     */
    private final List<? extends EdittorItemInterface> childItemList;

    /**
     * Random for each new instance; readObject overwrites it with the stored value, so the
     * identity survives serialization.
     */
    private UUID imageUuid = Preconditions.checkNotNull(UUID.randomUUID());

    public VPPreviewItem(@NonNull Uri srcBitmapUri, @NonNull List<? extends EdittorItemInterface> childItemList, @NonNull Uri srcPaperViewItemBitmap, @NonNull PaperViewParam paperViewParam) {

        // Constructor arguments map across: srcBitmapUri becomes the printable URI and
        // srcPaperViewItemBitmap becomes the source URI.
        this.printableBitmapUri = srcBitmapUri;
        this.childItemList = childItemList;
        this.sourceBitmapUri = srcPaperViewItemBitmap;
        this.paperViewParam = paperViewParam;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Unlike a plain Observable subscriber pattern, this setter does not call setChanged or
        // notifyObservers, so observers hear nothing.
        this.checked = checked;
    }

    @Override
    public boolean isCdLabelImage() {
        return cdLabelImage;
    }

    public UUID getImageUuid() {
        return imageUuid;
    }

    @Override
    public Bitmap getPrintableBitmap(@NonNull Context context) throws IOException {
        return BitmapUtil.loadBitmap(context, this.printableBitmapUri);
    }

    @Override
    public Bitmap getPrintableBitmap(@NonNull Context context, int reqWidth, int reqHeight) throws IOException {
        return BitmapUtil.loadBitmap(context, this.printableBitmapUri, reqWidth, reqHeight);
    }

    /**
     * Both URIs must be set before writing: Preconditions.checkNotNull is applied before toString.
     * The field order must match readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.imageUuid);
        out.writeObject(Preconditions.checkNotNull(this.printableBitmapUri).toString());
        out.writeObject(Preconditions.checkNotNull(this.sourceBitmapUri).toString());
        out.writeObject(this.paperViewParam);
        out.writeBoolean(this.checked);
    }

    /**
     * Reads the fields in the same order as writeObject and parses each URI string back with
     * Uri.parse. Observable's constructor runs again here, so no observers are attached.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.imageUuid = Preconditions.checkNotNull((UUID) in.readObject());
        this.printableBitmapUri = Preconditions.checkNotNull(Uri.parse((String) in.readObject()));
        this.sourceBitmapUri = Preconditions.checkNotNull(Uri.parse((String) in.readObject()));
        this.paperViewParam = Preconditions.checkNotNull((PaperViewParam) in.readObject());
        this.checked = in.readBoolean();
    }

    @Override
    public Uri getSourceBitmapUri() {
        return sourceBitmapUri;
    }

    @Override
    public PaperViewParam getPaperViewParam() {
        return paperViewParam;
    }

    @Override
    public void setPaperViewParam(@NonNull PaperViewParam paperViewParam) {
        // No null check here, unlike the same setter in the sibling item classes.
        this.paperViewParam = paperViewParam;
    }
}
