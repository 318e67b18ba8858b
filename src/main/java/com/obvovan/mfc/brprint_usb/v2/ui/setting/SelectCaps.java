/*
 * Capability describing a choice among options: the list to choose from, the option now selected
 * and the title for the selection dialog. All of these are plain fields with getters and setters.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import java.util.ArrayList;
import java.util.List;

public class SelectCaps extends Capabilities {
    private static final long serialVersionUID = -1521437745700374733L;

    /**
     * Starts empty; setOptions replaces the list reference instead of adding to it.
     */
    List<Option> mOptions = new ArrayList<Option>();
    Option mCurrentOption;
    String mDialogTitle;

    public SelectCaps(){}

    public List<Option> getOptions() {
        return mOptions;
    }

    public void setOptions(List<Option> options) {
        this.mOptions = options;
    }

    public Option getCurrentOption() {
        return mCurrentOption;
    }

    public void setCurrentOption(Option currentOption) {
        this.mCurrentOption = currentOption;
    }

     public String getDialogTitle() {
        return mDialogTitle;
    }

     public void setDialogTitle(String dialogTitle) {
         this.mDialogTitle = dialogTitle;
     }
}
