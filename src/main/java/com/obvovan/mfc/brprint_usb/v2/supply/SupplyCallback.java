/*
 * Contract through which a finished supply-page check reports its site and result.
 */
package com.obvovan.mfc.brprint_usb.v2.supply;

import com.obvovan.mfc.brprint_usb.v2.supply.SupplyUtil.CheckerResult;

public interface SupplyCallback {
    void onChecked(String site, CheckerResult result);
}
