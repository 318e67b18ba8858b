package com.obvovan.mfc.edittor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

/**
 * A page shown by the touch preview: its printable image and whether it is checked.
 */
public interface PreviewItemInterface {

    boolean isChecked();

    void setChecked(boolean checked);

    /**
     * CD label pages are drawn on a transparent background.
     */
    boolean isCdLabelImage();

    /**
     * May be null while no printable image has been made yet.
     */
    Uri getPrintableBitmapUri();

    Bitmap getPrintableBitmap(Context context) throws IOException;

    /**
     * Loads the printable image no larger than needed for the given size.
     */
    Bitmap getPrintableBitmap(Context context, int reqWidth, int reqHeight) throws IOException;
}
