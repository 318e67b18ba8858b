/*
 * Picks the setting items for fax printing by device type. An EsDevice gets seven ids including
 * density, feed mode and roll printer case. Any other device gets eight, including duplex and the
 * tray and bin items.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.gcp.descriptor.CDD;

import java.util.Arrays;
import java.util.List;

public class FaxPrintVisibility implements VisibilityFilterInterface {
	DeviceBase mDevice;

	@SuppressWarnings("unused")
	private FaxPrintVisibility() {
	}

	public FaxPrintVisibility(DeviceBase device) {
		mDevice = device;
	}

	@Override
	public List<Integer> getVisibleItemId() {
		// instanceof is false for null, so a null mDevice gets the eight-id list.
		if (mDevice instanceof EsDevice) {
			return Arrays.asList(SettingUtility.getItemId(CDD.MediaSize.class),
					SettingUtility.getItemId(CDD.Copies.class),
					SettingUtility.getItemId(ItemDensity.class),
					SettingUtility.getItemId(ItemFeedMode.class),
					SettingUtility.getItemId(ItemLayout.class),
					SettingUtility.getItemId(ItemQuality.class),
					SettingUtility.getItemId(ItemRollPrinterCase.class));
		} else {
			return Arrays.asList(SettingUtility.getItemId(CDD.MediaSize.class),
					SettingUtility.getItemId(CDD.Copies.class),
					SettingUtility.getItemId(CDD.Duplex.class),
					SettingUtility.getItemId(ItemLayout.class),
					SettingUtility.getItemId(ItemQuality.class),
					SettingUtility.getItemId(ItemInputTrayUnit.class),
					SettingUtility.getItemId(ItemOutputBinUnit.class),
					SettingUtility.getItemId(ItemUseStdTrayWhenFull.class));
		}
	}

}
