/*
 * Visibility filter for copy-print settings that always returns the same eleven item ids, each
 * resolved by SettingUtility.getItemId from a CDD descriptor class or an Item marker class.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import com.obvovan.mfc.gcp.descriptor.CDD;

import java.util.Arrays;
import java.util.List;

public class CopyPrintVisibility implements VisibilityFilterInterface {

    @Override
    public List<Integer> getVisibleItemId() {
        // Arrays.asList gives a fixed-size list in argument order, so callers can't add or remove
        // ids; scaling and orientation are keyed by ItemExcelScaling and ItemExcelOrientation
        // here.
        return Arrays
                .asList(SettingUtility.getItemId(CDD.MediaSize.class),
                        SettingUtility.getItemId(CDD.Copies.class),
                        SettingUtility.getItemId(CDD.Duplex.class),
                        SettingUtility.getItemId(CDD.Color.class),
                        SettingUtility.getItemId(ItemQuality.class),
                        SettingUtility.getItemId(ItemExcelScaling.class),
                        SettingUtility.getItemId(ItemExcelOrientation.class),
                        SettingUtility.getItemId(ItemMediaType.class),
                        SettingUtility.getItemId(ItemInputTrayUnit.class),
                        SettingUtility.getItemId(ItemOutputBinUnit.class),
                        SettingUtility.getItemId(ItemUseStdTrayWhenFull.class));
    }
}
