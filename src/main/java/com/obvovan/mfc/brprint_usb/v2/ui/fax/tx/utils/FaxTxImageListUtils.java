/*
 * Keeps the fax preview pager in step with the preview image list held by the activity's func
 * object. initializeImagePagerView hands the list to a new TouchPreviewParams on the pager and
 * registers an observer, so every later notification from the list runs switchView. switchView
 * shows either the empty-state text or the pager, then refreshes the activity title. Both paths
 * apply the print section of the activity's mTicket to the pager's params.
 * initializeImagePagerView must run first, because the pager only gets its params there.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils;

import android.view.View;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxPreviewImageList;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.preview.CjtPreviewBitmapLoadAdapter;
import com.obvovan.mfc.edittor.preview.ScaleMode;
import com.obvovan.mfc.edittor.preview.TouchPreviewParams;
import com.obvovan.mfc.edittor.preview.TouchPreviewView;
import com.obvovan.mfc.gcp.descriptor.CJT;

import java.util.Observable;
import java.util.Observer;

public class FaxTxImageListUtils {

    private final FaxTxActivity faxtxContext;

    /**
     * Fires on any notification from the observed preview list, not only on additions, and
     * rebuilds the view from the list's current size.
     */
    private Observer onAddObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            switchView();
        }
    };


    public FaxTxImageListUtils(FaxTxActivity faxtxContext) {
        this.faxtxContext = faxtxContext;
    }


    public void initializeImagePagerView() {
        // Preconditions.checkNotNull is used on the activity's func object, so this must not be
        // called before that object exists.
        FaxTxPreviewImageList list = Preconditions.checkNotNull(faxtxContext.getFunc()).getPreviewImageList();

        TouchPreviewView imagePager = (TouchPreviewView) faxtxContext.findViewById(R.id.imagesPager);
        // observer
        list.addObserver(onAddObserver);

        // set params
        final TouchPreviewParams params = new TouchPreviewParams(list);
        // The params have to be on the pager before the helper runs, because the helper reads them
        // back with getParams() and changes that same object.
        imagePager.setParams(params);

        helpSettingTouchPreviewParams(imagePager);
    }

    public void switchView() {
        // With zero images the pager is hidden and the empty text shown; with one or more, the
        // pager is reconfigured each time.
        if (Preconditions.checkNotNull(faxtxContext.getFunc()).getPreviewImageList().size() <= 0) {
            faxtxContext.findViewById(R.id.text_empty).setVisibility(View.VISIBLE);
            faxtxContext.findViewById(R.id.imagesPager).setVisibility(View.GONE);
        } else {
            faxtxContext.findViewById(R.id.text_empty).setVisibility(View.GONE);

            TouchPreviewView imagePager = (TouchPreviewView) faxtxContext.findViewById(R.id.imagesPager);
            imagePager.setVisibility(View.VISIBLE);
            helpSettingTouchPreviewParams(imagePager);
        }
        faxtxContext.setTitle();
    }

    /**
     * Does nothing at all, not even a redraw, while the activity's mTicket is null. A bitmap load
     * adapter is attached only when the ticket has a print section. The scale mode is reset to
     * UNKNOWN before the view is redrawn.
     */
    private void helpSettingTouchPreviewParams(TouchPreviewView preview) {
        final TouchPreviewParams params = preview.getParams();
        CJT.CloudJobTicket ticket = faxtxContext.mTicket;
        if (ticket != null) {
            CJT.PrintTicketSection scanSettings = ticket.getPrint();
            if (scanSettings != null) {
                scanSettings.getDpi();
            }

            if (scanSettings != null) {
                params.setPreviewBitmapLoadAdapter(new CjtPreviewBitmapLoadAdapter(scanSettings));
            }

            preview.setParams(params);
            preview.setViewMode(ScaleMode.UNKNOWN);
            preview.invalidate();
        }
    }
}
