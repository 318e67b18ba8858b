/*
 * Shows fax-number error dialogs as fragments on the given context. That context must be an
 * ActivityBase, since its support fragment manager is used.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;

public class FaxTxUtil {
    private Context mContext;

    /**
     * コンストラクタ
     *
     * @param mContext 通知を出すActivityのContext
     */
    public FaxTxUtil(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Shown with a fixed fragment tag; the add-button handler calls this when the list is full.
     */
    public void showNumTooMuchDialog() {
        DialogFactory.createFaxNumErrorDialog(mContext)
                .show(((ActivityBase) mContext).getSupportFragmentManager(), "fax.number.over.10");
    }

    public void showCannotAddNumDialog() {
        DialogFactory.createFaxTxCannotAddNumErrorDialog(mContext)
                .show(((ActivityBase) mContext).getSupportFragmentManager(), "fax.number.cannot.add");
    }
}
