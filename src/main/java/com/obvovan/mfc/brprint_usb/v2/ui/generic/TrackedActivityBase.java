package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;

/**
 * Base of the simple screens (license, accounts, masked screens): an ActivityBase.
 */
public class TrackedActivityBase extends ActivityBase {
}
