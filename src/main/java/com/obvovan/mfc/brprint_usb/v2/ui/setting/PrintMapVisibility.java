/*
 * Returns the visible setting item ids for map printing. An EsDevice gets one list, and every
 * other device gets a second list, including a null device since instanceof is false for null.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.gcp.descriptor.CDD;

import java.util.Arrays;
import java.util.List;

public class PrintMapVisibility implements VisibilityFilterInterface {

    DeviceBase mDevice;

    public PrintMapVisibility(DeviceBase device) {
        mDevice = device;
    }

    @Override
    public List<Integer> getVisibleItemId() {

        // The EsDevice list has density, feed mode and roll printer case but no color or tray
        // items, and the other list is the reverse; neither has layout or duplex.
        if (mDevice instanceof EsDevice) {
            return Arrays.asList(
                SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Copies.class),
                SettingUtility.getItemId(ItemDensity.class),
                SettingUtility.getItemId(ItemFeedMode.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(ItemRollPrinterCase.class)
            );
        } else {
            return Arrays.asList(
                SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Copies.class),
                SettingUtility.getItemId(CDD.Color.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(ItemInputTrayUnit.class),
                SettingUtility.getItemId(ItemOutputBinUnit.class),
                SettingUtility.getItemId(ItemUseStdTrayWhenFull.class)
            );
        }
    }
}
