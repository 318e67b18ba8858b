/*
 * Capability holding one boolean, mUseStdTrayWhenFull, which is false until setMUseStdTrayWhenFull
 * sets it.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

public class TypedValueCaps extends Capabilities {
    private boolean mUseStdTrayWhenFull = false;

    public TypedValueCaps(){}

    public void setMUseStdTrayWhenFull(boolean useStdTrayWhenFull) {
        this.mUseStdTrayWhenFull = useStdTrayWhenFull;
    }

    public boolean isMUseStdTrayWhenFull(){
        return mUseStdTrayWhenFull;
    }
}
