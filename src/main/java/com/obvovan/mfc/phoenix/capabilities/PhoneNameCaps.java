/*
 * Marker for phone name capabilities that adds nothing to ScaleCaps.
 */
package com.obvovan.mfc.phoenix.capabilities;

public interface PhoneNameCaps extends ScaleCaps {
}
