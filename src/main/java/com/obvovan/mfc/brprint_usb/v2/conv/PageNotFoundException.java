/*
 * CloudClientException subtype adding no state of its own.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

public class PageNotFoundException extends CloudClientException {
}
