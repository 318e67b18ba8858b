/*
 * Reports, as a boolean, whether verifying input and output succeeded.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

public interface ImagePreviewPrintHandoverCallback {
    void onVerifyInputAndOutputCompleted(boolean result);
}
