/*
 * CloudClientException recording a file size and the size cap, both in bytes and 0 until set; each
 * setter returns this for chaining.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

public class OutOfFileSizeException extends CloudClientException {
    public OutOfFileSizeException setFileSizeByte(long fileSizeByte) {
        this.fileSizeByte = fileSizeByte;
        return this;
    }

    private long fileSizeByte = 0;

    public OutOfFileSizeException setCapsSizeByte(long capsSizeByte) {
        this.capsSizeByte = capsSizeByte;
        return this;
    }

    private long capsSizeByte = 0;
}
