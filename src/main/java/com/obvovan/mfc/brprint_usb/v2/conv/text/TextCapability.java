/*
 * Reports no limit on page count or on input size for text conversion, whatever limit or MIME type
 * is passed in.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.text;

import com.obvovan.mfc.brprint_usb.v2.conv.CapabilityInterface;

public class TextCapability implements CapabilityInterface {
    public int getPageCount(int maxPageCount, String mimeType) {
        return Integer.MAX_VALUE;
    }

    @Override
    public long getMaxSize(long totalSize, String mimeType) {
        return Long.MAX_VALUE;
    }
}
