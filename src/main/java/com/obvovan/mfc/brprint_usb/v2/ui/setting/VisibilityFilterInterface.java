package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import java.util.List;

/**
 * Supplies the ids of the preference items that should be shown.
 */
public interface VisibilityFilterInterface {

    /**
     *
     * @return visible preference item ids' list
     */
    List<Integer> getVisibleItemId();
}
