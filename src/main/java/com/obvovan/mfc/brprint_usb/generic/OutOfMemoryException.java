/*
 * Checked exception type with no state of its own beyond a fixed serialVersionUID.
 */
package com.obvovan.mfc.brprint_usb.generic;

public class OutOfMemoryException extends Exception {
    private static final long serialVersionUID = -6517805820984731940L;

}
