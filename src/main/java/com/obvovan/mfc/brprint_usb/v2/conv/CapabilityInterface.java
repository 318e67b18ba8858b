/*
 * Lets a converter ask a capability object for a maximum input size per MIME type.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

public interface CapabilityInterface {
    long getMaxSize(long defValue, String mime);
}
