/*
 * Chooses which setting items are visible for email printing and returns them as ids built by
 * SettingUtility.getItemId from setting classes. The device given at construction is tested first.
 * An EsDevice or an NfcDevice gets a fixed list whatever the email type. Only other devices reach
 * the EmailType choice, and that includes a null device, since instanceof is false for null. Each
 * call builds a new fixed-size list with Arrays.asList, so callers cannot add or remove entries.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.gcp.descriptor.CDD;

import java.util.Arrays;
import java.util.List;

public class PrintEmailVisibility implements VisibilityFilterInterface {

    /**
     * Picks between the two lists for devices that are neither EsDevice nor NfcDevice: Html
     * inserts CDD.Color before Duplex, and the Text list otherwise holds the same items in the
     * same order.
     */
    public enum EmailType {
        Text,
        Html
    }

    DeviceBase mDevice;
    /**
     * The constructor always replaces this initial Text with the type it receives, null included.
     */
    EmailType mType = EmailType.Text;

    public PrintEmailVisibility(DeviceBase device, EmailType type) {
        mDevice = device;
        mType = type;
    }

    @Override
    public List<Integer> getVisibleItemId() {
        // Type tests run in order and the first match decides the list; this list is the only one
        // here with density, feed mode and roll printer case items.
        if (mDevice instanceof EsDevice) {
            return Arrays.asList(
                SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Copies.class),
                SettingUtility.getItemId(ItemDensity.class),
                SettingUtility.getItemId(ItemFeedMode.class),
                SettingUtility.getItemId(ItemLayout.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(ItemRollPrinterCase.class)
            );
        }

        // Same items as the Html list below, so an NfcDevice shows color even for a Text email.
        if (mDevice instanceof NfcDevice) {
            return Arrays.asList(
                SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Copies.class),
                SettingUtility.getItemId(ItemLayout.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(CDD.Color.class),
                SettingUtility.getItemId(CDD.Duplex.class),
                SettingUtility.getItemId(ItemInputTrayUnit.class),
                SettingUtility.getItemId(ItemOutputBinUnit.class),
                SettingUtility.getItemId(ItemUseStdTrayWhenFull.class)
            );
        }

        // A null mType fails this comparison and takes the else branch, which returns the Html
        // list.
        if (mType == EmailType.Text) {
            return Arrays.asList(
                SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Copies.class),
                SettingUtility.getItemId(ItemLayout.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(CDD.Duplex.class),
                SettingUtility.getItemId(ItemInputTrayUnit.class),
                SettingUtility.getItemId(ItemOutputBinUnit.class),
                SettingUtility.getItemId(ItemUseStdTrayWhenFull.class)
            );
        } else {
            return Arrays.asList(
                SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Copies.class),
                SettingUtility.getItemId(ItemLayout.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(CDD.Color.class),
                SettingUtility.getItemId(CDD.Duplex.class),
                SettingUtility.getItemId(ItemInputTrayUnit.class),
                SettingUtility.getItemId(ItemOutputBinUnit.class),
                SettingUtility.getItemId(ItemUseStdTrayWhenFull.class)
            );
        }
    }
}
