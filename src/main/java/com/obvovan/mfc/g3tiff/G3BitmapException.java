/*
 * Signals a failed TIFF analysis or G3 decode. As an IOException, callers can handle it along with
 * ordinary file errors.
 */
package com.obvovan.mfc.g3tiff;

import java.io.IOException;

public class G3BitmapException extends IOException {
    public G3BitmapException() {
    }

    public G3BitmapException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public G3BitmapException(String detailMessage) {
        super(detailMessage);
    }
}
