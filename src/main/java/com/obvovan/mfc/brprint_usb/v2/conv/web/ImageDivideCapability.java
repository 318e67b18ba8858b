/*
 * Reports no limits for the image-divide converter: page count and maximum size return the largest
 * int or long value.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.web;

import com.obvovan.mfc.brprint_usb.v2.conv.CapabilityInterface;

public class ImageDivideCapability implements CapabilityInterface {

    public int getPageCount(int max, String mimeType) {
        return Integer.MAX_VALUE;
    }

    @Override
    public long getMaxSize(long max, String mimeType) {
        return Long.MAX_VALUE;
    }
}
