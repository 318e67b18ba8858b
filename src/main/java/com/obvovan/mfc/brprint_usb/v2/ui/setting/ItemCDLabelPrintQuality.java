/*
 * Memberless class; nothing beyond the type itself is defined.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

public class ItemCDLabelPrintQuality {
}
