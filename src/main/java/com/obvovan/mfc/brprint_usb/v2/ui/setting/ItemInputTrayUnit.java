/*
 * Empty marker whose class key yields an item id via SettingUtility.getItemId.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

public class ItemInputTrayUnit {
}
