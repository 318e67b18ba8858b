package com.obvovan.mfc.edittor.edit.cropwindow;

import com.obvovan.mfc.edittor.edit.cropwindow.handle.Handle;
import com.obvovan.mfc.edittor.edit.paper.RectFF;

/**
 * Called for each move step of a drag on the crop frame. rect_start is the frame before the step
 * and rect_end after it, both in the overlay's coordinates.
 */
public interface CropOverlayViewListener {
    void onActionMove(Handle handle, RectFF rect_start, RectFF rect_end);
}
