/*
 * Serializable preview entry for one fax page image referenced by a Uri. It implements
 * PreviewItemInterface, the item type MakePdfTaskBase accepts. Because the Uri field is transient,
 * writeObject and readObject save and restore it as a UTF string after the default fields, and the
 * two must keep that order.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.edittor.PreviewStoreInterface;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FaxTxEntryPreviewItem implements PreviewStoreInterface, PreviewItemInterface, Serializable {
    private static final long serialVersionUID = -1530412428442674164L;

    /**
     * Transient because android.net.Uri is not Serializable; it is written as a string instead.
     */
    private transient Uri printableImageUri;
    /**
     * Items start checked. cdLabelImage is never set here, so isCdLabelImage returns false.
     */
    private boolean checked = true;
    private boolean cdLabelImage = false;

    public FaxTxEntryPreviewItem(final Uri printableImageUri) {
        this.printableImageUri = printableImageUri;
    }

    @Override
    public boolean isCdLabelImage() {
        return cdLabelImage;
    }

    /**
     * Null Uris are dropped, so [a, null, b] gives two items; a null list throws.
     */
    public static FaxTxEntryPreviewItem[] createItemArray(final List<Uri> uriList) {
        final List<FaxTxEntryPreviewItem> faxItems = new ArrayList<>();
        for(Uri uri : uriList){
            if(uri == null) continue;

            faxItems.add(new FaxTxEntryPreviewItem(uri));
        }

        return faxItems.toArray(new FaxTxEntryPreviewItem[faxItems.size()]);
    }

    @Override
    public Bitmap getPrintableBitmap(Context context) throws IOException {
        return BitmapUtil.loadBitmap(context, printableImageUri, BitmapUtil.NULL_BITMAP);
    }

    @Override
    public Bitmap getPrintableBitmap(Context context, int max_pixel_w, int max_pixel_h) throws IOException {
        return BitmapUtil.loadBitmap(context, printableImageUri, max_pixel_w, max_pixel_h, BitmapUtil.NULL_BITMAP);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(final boolean checked) {
        this.checked = checked;
    }

    @Override
    public Uri getPrintableBitmapUri() {
        return printableImageUri;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // printableImageUri must be non-null here, and writeUTF limits the encoded string to
        // 65,535 bytes.
        out.writeUTF(printableImageUri.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads the string written by writeObject and rejects a null parse result through
        // checkNotNull.
        printableImageUri = Preconditions.checkNotNull(Uri.parse(in.readUTF()), "FaxItem sdeserialize err");
    }

    @Override
    public void setPrintableBitmapUri(Uri uri) {
        this.printableImageUri = uri;
    }
}
