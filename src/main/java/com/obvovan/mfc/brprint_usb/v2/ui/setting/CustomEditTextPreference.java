/*
 * EditTextPreference with a switch over its dialog: showDialog calls the base implementation only
 * while the flag set through setShowFlag is false, and it starts false.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;

public class CustomEditTextPreference extends EditTextPreference {


    /**
     * When true, the dialog is not shown.
     */
    private boolean isShowFlag = false;

    public CustomEditTextPreference(final Context context) {
        super(context);
    }

    public void setShowFlag(boolean flag) {
        isShowFlag = flag;
    }

    @Override
    protected void showDialog(final Bundle state) {
        if (!isShowFlag) {
            super.showDialog(state);
        }
        return;
    }

}
