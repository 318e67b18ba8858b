/*
 * Reports a capability with no size limit: getMaxSize returns Long.MAX_VALUE whatever its
 * arguments.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.pdf;

import com.obvovan.mfc.brprint_usb.v2.conv.CapabilityInterface;

public class PdfLocalCapability implements CapabilityInterface {
    @Override
    public long getMaxSize(long unused1, String unused2) {
        return Long.MAX_VALUE;
    }
}
