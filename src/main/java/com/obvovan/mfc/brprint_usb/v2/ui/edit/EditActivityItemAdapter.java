/*
 * Combines the preview-store and editor-item contracts into one type without adding any members.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.edit;

import com.obvovan.mfc.brprint_usb.v2.dev.vp.edittor.PreviewStoreInterface;
import com.obvovan.mfc.edittor.util.EdittorItemInterface;

public interface EditActivityItemAdapter extends PreviewStoreInterface, EdittorItemInterface {

}
