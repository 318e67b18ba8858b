package com.obvovan.mfc.brprint_usb.v2.dev.vp;

/**
 * A source could not be read or a printable page could not be made by the virtual printer.
 */
public class VirtualPrinterException extends Exception {

    private static final long serialVersionUID = 1L;

    public VirtualPrinterException(String message) {
        super(message);
    }

    public VirtualPrinterException(String message, Throwable cause) {
        super(message, cause);
    }

    public VirtualPrinterException(Throwable cause) {
        super(cause);
    }
}
