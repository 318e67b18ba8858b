/*
 * Checked IOException subtype thrown when a device lacks a requested capability, as
 * USBDevice.getPrinterAdapter does.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import java.io.IOException;

/**
 * 必要となる機能を持っていない場合にスローされる例外。
 * 例えば、プリント機能を持たないデバイスのprinterAdapterを取得しようとした場合など。
 *
 */
public class NotHasCapabilityException extends IOException {

    private static final long serialVersionUID = 1L;

    public NotHasCapabilityException(String detailMessage) {
        super(detailMessage);
    }
}
