/*
 * Serializable base for one setting item, holding a display title, an integer id and a visibility
 * flag that starts true; NumberCaps extends it and inherits these accessors.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import java.io.Serializable;

public abstract class Capabilities implements Serializable {
    private static final long serialVersionUID = -816819849479375124L;
    String mTitleName;
    int mId;
    boolean mIsVisible = true;

    public String getTitleName() {
        return mTitleName;
    }

    public void setTitleName(String titleName) {
        mTitleName = titleName;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }
}
