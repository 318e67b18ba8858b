/*
 * Capability for a value picked on a slider: minimum, maximum, current value and dialog title. The
 * setters store values as given, with no range check between them, and the int fields are 0 until
 * set.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

public class SlideItemCaps extends Capabilities {
    private static final long serialVersionUID = -5059386869477225375L;
    int mMinValue;
    int mMaxValue;
    int mCurrentValue;
    String mDialogTitle;

    public SlideItemCaps() {}

    public void setMinValue(int minValue){
        this.mMinValue = minValue;
    }
    public void setMaxValue(int maxValue) {
        this.mMaxValue = maxValue;
    }
    public void setCurrentValue(int currentValue) {
        this.mCurrentValue = currentValue;
    }
    public int getMinValue() {
        return this.mMinValue;
    }
    public int getMaxValue(){
        return this.mMaxValue;
    }
    public int getCurrentValue(){
        return this.mCurrentValue;
    }

    public String getDialogTitle() {
        return mDialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.mDialogTitle = dialogTitle;
    }

}
