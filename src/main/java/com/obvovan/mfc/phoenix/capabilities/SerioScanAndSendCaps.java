/*
 * Scan-and-send capability marker on ConstrainedCaps, implemented by BdiScanAndSend.
 */
package com.obvovan.mfc.phoenix.capabilities;

public interface SerioScanAndSendCaps extends ConstrainedCaps {
}
