/*
 * Serializable numeric setting that adds minimum, maximum and current integer values and a dialog
 * title to the base title, id and visibility. Each setter stores its value unchanged and does not
 * relate the three numbers, so their ordering is up to the caller.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

public class NumberCaps extends Capabilities {
    private static final long serialVersionUID = -5651167050261531151L;
    int mMinValue;
    int mMaxValue;
    int mCurrentValue;
    String mDialogTitle;

    public void setMinValue(int minValue) {
        mMinValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }

    public void setCurrentValue(int currentValue) {
        mCurrentValue = currentValue;
    }

    public int getMinValue() {
        return mMinValue;
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public int getCurrentValue() {
        return mCurrentValue;
    }

    public String getDialogTitle() {
        return mDialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        mDialogTitle = dialogTitle;
    }

}
