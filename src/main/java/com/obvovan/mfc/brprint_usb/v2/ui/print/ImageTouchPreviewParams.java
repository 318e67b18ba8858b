/*
 * Holds the touch preview settings for image printing: an item list passed to the base params and
 * a preview-bitmap loader built from a cloud job ticket. Both non-copy constructors install that
 * loader through setCloudJobTicket.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.v2.ui.parts.preview.CjtPreviewBitmapLoadAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.ImagePrintPreviewItemList;
import com.obvovan.mfc.edittor.preview.TouchPreviewParams;
import com.obvovan.mfc.gcp.descriptor.CJT;

class ImageTouchPreviewParams extends TouchPreviewParams {

    ImageTouchPreviewParams(ImageTouchPreviewParams src) {
        super(src);
    }

    ImageTouchPreviewParams(Context context, CJT.CloudJobTicket srcCjt) {
        // Starts from a new, empty item list that items can be added to later.
        this(context, new ImagePrintPreviewItemList(), srcCjt);
    }

    ImageTouchPreviewParams(Context context, ImagePrintPreviewItemList itemList, CJT.CloudJobTicket srcCjt) {
        super(itemList);

        setCloudJobTicket(context, srcCjt);
    }

    ImageTouchPreviewParams setCloudJobTicket(Context context, CJT.CloudJobTicket cjt) {
        super.setPreviewBitmapLoadAdapter(new CjtPreviewBitmapLoadAdapter(cjt));
        return this;
    }

}
