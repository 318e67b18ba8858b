package com.obvovan.mfc.bbeam.nfc.exception;

/**
 * The device answered with an empty service record: it does not support the B-Beam exchange.
 */
public class NFCUnsupportedBrotherDevice extends Exception {

    public NFCUnsupportedBrotherDevice(String detailMessage) {
        super(detailMessage);
    }
}
