package com.obvovan.mfc.brprint_usb.v2.ui.generic;

/**
 * Extended Exception for web browser
 */
public class WebExtendedException extends Exception {

    /** serial version UID */
    private static final long serialVersionUID = 8274367207492285536L;
}
