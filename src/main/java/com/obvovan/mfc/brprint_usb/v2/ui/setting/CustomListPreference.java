/*
 * ListPreference with a switch over its dialog: showDialog forwards to ListPreference only when
 * isShowFlag is false. The flag starts false and is protected, so subclasses may read or set it
 * directly.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CustomListPreference extends ListPreference {

    protected boolean isShowFlag = false;

    public CustomListPreference(Context context) {
        super(context);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowFlag(boolean isShowFlag) {
        this.isShowFlag = isShowFlag;
    }

    @Override
    protected void showDialog(Bundle state) {
        if (!isShowFlag) {
            super.showDialog(state);
        }
        return;
    }
}
