/*
 * Raised for failed or malformed Phoenix replies and unusable fax entries, optionally wrapping the
 * underlying cause.
 */
package com.obvovan.mfc.phoenix;

import com.obvovan.mfc.phoenix.serio.SerioIOException;

public class PhoenixIOException extends SerioIOException {

    public PhoenixIOException(String detailMessage) {
        super(detailMessage);
    }

    public PhoenixIOException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
