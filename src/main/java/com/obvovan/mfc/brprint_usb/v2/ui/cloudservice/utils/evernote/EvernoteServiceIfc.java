/*
 * Marks the Evernote storage service type; it adds nothing to the common storage-service
 * interface.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote;

import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceIfc;

public interface EvernoteServiceIfc extends StorageServiceIfc {
}
