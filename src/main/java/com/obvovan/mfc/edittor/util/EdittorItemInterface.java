package com.obvovan.mfc.edittor.util;

import android.net.Uri;

import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;

/**
 * An editable page: the source image and how it is laid out on the paper.
 */
public interface EdittorItemInterface {

    /**
     * The image the layout is applied to.
     */
    Uri getSourceBitmapUri();

    PaperViewParam getPaperViewParam();

    void setPaperViewParam(PaperViewParam paperViewParam);
}
