/*
 * Returns a fixed three-item list of setting ids, media size, duplex and scan type, with no device
 * check and no copies or quality items.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import com.obvovan.mfc.gcp.descriptor.CDD;

import java.util.Arrays;
import java.util.List;

public class ScanVisibility implements VisibilityFilterInterface {
    @Override
    public List<Integer> getVisibleItemId() {
        return Arrays.asList(
                SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Duplex.class),
                SettingUtility.getItemId(ItemScanType.class)
        );
    }
}
