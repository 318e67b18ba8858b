/*
 * Marks a conversion job ticket as a PDF one. It adds no fields, so equality and hashing rest on
 * the parent's. equals also requires the other object to be a PdfJobTicket.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.pdf;

import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;

public class PdfJobTicket extends CloudConvertJobTicket {
    private static final long serialVersionUID = 3071953481228192904L;

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof PdfJobTicket;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PdfJobTicket)) return false;
        PdfJobTicket other = (PdfJobTicket) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Starts from 1, so the hash is 59 plus the parent's hash. For example, a parent hash of
        // 10 gives 69. This matches equals, which also defers to the parent.
        result = result * 59 + super.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "PdfJobTicket()";
    }
}
