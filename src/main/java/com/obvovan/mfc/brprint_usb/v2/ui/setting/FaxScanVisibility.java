/*
 * Fax-scan filter that always yields two ids, for CDD.MediaSize then CDD.Duplex.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import com.obvovan.mfc.gcp.descriptor.CDD;

import java.util.Arrays;
import java.util.List;

public class FaxScanVisibility implements VisibilityFilterInterface {
    @Override
    public List<Integer> getVisibleItemId() {
        return Arrays.asList(SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Duplex.class));
    }
}
