/*
 * Receives the Uri of a bitmap that is ready to print.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.vp.edittor;

import android.net.Uri;

public interface PreviewStoreInterface {

    void setPrintableBitmapUri(Uri uri);
}
