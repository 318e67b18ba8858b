/*
 * Lets a function supply the badge its top button shows; NULL_OBJ means none.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts;

public interface TopFuncButtonAdapter {
    TopFuncBadge NULL_OBJ = new TopFuncBadge();

    TopFuncBadge onGetBadge();
}
