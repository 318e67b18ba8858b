/*
 * Returns one fixed list of 18 setting item ids with no device or type input, so every call yields
 * the same ids in the same order. It is the widest list among these filters. It adds page
 * orientation, fit-to-page, borderless, Xls scaling and orientation and PDF convert mode items
 * that no device-based filter returns. It omits margins, use-standard-tray-when-full and CD label
 * quality.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import com.obvovan.mfc.gcp.descriptor.CDD;

import java.util.Arrays;
import java.util.List;

public class PrintVisibility implements VisibilityFilterInterface {
    @Override
    public List<Integer> getVisibleItemId() {
        // Arrays.asList gives a fixed-size list, so callers can replace entries but cannot add or
        // remove them.
        return Arrays.asList(
                SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Copies.class),
                SettingUtility.getItemId(CDD.Duplex.class),
                SettingUtility.getItemId(CDD.Color.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(ItemMediaType.class),
                SettingUtility.getItemId(ItemLayout.class),
                SettingUtility.getItemId(ItemBorderLess.class),
                SettingUtility.getItemId(ItemDensity.class),
                SettingUtility.getItemId(ItemFeedMode.class),
                SettingUtility.getItemId(CDD.PageOrientation.class),
                SettingUtility.getItemId(CDD.FitToPage.class),
                SettingUtility.getItemId(ItemXlsScaling.class),
                SettingUtility.getItemId(ItemXlsOrientation.class),
                SettingUtility.getItemId(ItemInputTrayUnit.class),
                SettingUtility.getItemId(ItemOutputBinUnit.class),
                SettingUtility.getItemId(ItemRollPrinterCase.class),
                SettingUtility.getItemId(ItemPdfConvertMode.class)
        );
    }
}
