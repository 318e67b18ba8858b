package com.obvovan.mfc.bbeam.nfc.exception;

import android.nfc.FormatException;

/**
 * A B-Beam message that does not follow the format.
 */
public class NdefParseException extends FormatException {

    public NdefParseException(String message) {
        super(message);
    }

    public NdefParseException(String message, Throwable e) {
        super(message, e);
    }
}
