/*
 * Holds one editable image: an identity, a source and a printable bitmap URI, the paper layout
 * parameters and a checked flag. Observers are notified when the checked flag changes. The
 * printable bitmap is decoded on demand from its URI through BitmapUtil. Custom serialization
 * writes the URIs as strings and the other fields in a fixed order, and readObject must read them
 * back in that same order.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.copy;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.UUIDInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.edittor.PreviewStoreInterface;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.edittor.util.EdittorItemInterface;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Observable;
import java.util.UUID;

public class EdittorItem extends Observable implements UUIDInterface, PreviewStoreInterface,
        EdittorItemInterface, PreviewItemInterface, Serializable {

    /**
     * Identity of the item; serialized and restored as is.
     */
    private UUID uuid;

    private Uri sourceBitmapUri;

    private Uri printableBitmapUri;

    /**
     * {@inheritDoc}
     */
    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public Uri getSourceBitmapUri() {
        return sourceBitmapUri;
    }

    @Override
    public Uri getPrintableBitmapUri() {
        return printableBitmapUri;
    }

    /**
     * Replaced by the constructor argument, so this default only matters if another path creates
     * the object.
     */
    private PaperViewParam paperViewParam = new PaperViewParam();

    /**
     * New items start checked; the flag is serialized, so a restored item keeps its last state.
     */
    private boolean checked = true;

    /**
     * No setter is shown and the field is not serialized, so it reads false both after
     * construction and after deserialization.
     */
    private boolean cdLabelImage = false;

    public EdittorItem(@NonNull UUID uuid, @NonNull Uri srcBitmapUri, @NonNull Uri printableBitmapUri, @NonNull PaperViewParam paperViewParam) {
        this.uuid = uuid;
        this.sourceBitmapUri = srcBitmapUri;
        this.printableBitmapUri = printableBitmapUri;
        this.paperViewParam = paperViewParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PaperViewParam getPaperViewParam() {
        return paperViewParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPaperViewParam(@NonNull PaperViewParam paperViewParam) {
        // The annotation is not enforced at run time, so the null check is made explicitly here.
        if (paperViewParam == null) {
            throw new NullPointerException("paperViewParam");
        }

        this.paperViewParam = paperViewParam;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCdLabelImage() {
        return cdLabelImage;
    }

    /**
     * android.net.Uri is not Serializable, so both URIs are written as strings. The write order
     * (uuid, source, printable, paper parameters, checked) must match readObject exactly.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.uuid);
        out.writeObject(sourceBitmapUri.toString());
        out.writeObject(printableBitmapUri.toString());
        out.writeObject(this.paperViewParam);
        out.writeBoolean(this.checked);
    }

    /**
     * Observable is not Serializable, so its no-arg constructor runs on deserialization and the
     * restored item starts with no observers registered. Each URI string is parsed back with
     * Uri.parse.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.uuid = (UUID) in.readObject();
        this.sourceBitmapUri = Preconditions.checkNotNull(Uri.parse((String) in.readObject()));
        this.printableBitmapUri = Preconditions.checkNotNull(Uri.parse((String) in.readObject()));
        this.paperViewParam = Preconditions.checkNotNull((PaperViewParam) in.readObject());
        this.checked = in.readBoolean();
    }

    @Override
    public Bitmap getPrintableBitmap(@NonNull Context context) throws IOException {
        // Decodes the printable image at full size from its URI; I/O failures propagate to the
        // caller.
        return BitmapUtil.loadBitmap(context, this.printableBitmapUri);
    }

    @Override
    public Bitmap getPrintableBitmap(@NonNull Context context, int reqWidth, int reqHeight) throws IOException {
        // Same source as the full-size overload, but the size requested for decoding is passed to
        // BitmapUtil.
        return BitmapUtil.loadBitmap(context, this.printableBitmapUri, reqWidth, reqHeight);
    }

    @Override
    public void setPrintableBitmapUri(Uri printableBitmapUri) {
        // No null check here, unlike setPaperViewParam.
        this.printableBitmapUri = printableBitmapUri;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // setChanged must come first, because Observable.notifyObservers does nothing unless the
        // object is marked as changed.
        setChanged();
        notifyObservers();
    }


}
