/*
 * Decides which print settings appear for a document from the device kind and the file type. For
 * an EsDevice the shared items are media size, copies, density, feed mode, layout, quality and
 * roll printer case. For other devices they are media size, copies, layout, quality, color, duplex
 * and the tray and bin items. Excel adds xls scaling and page orientation, Pdf adds PDF convert
 * mode, and Others or any other value gets only the shared items.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.gcp.descriptor.CDD;

import java.util.Arrays;
import java.util.List;

public class PrintDocumentVisibility implements VisibilityFilterInterface {
    /**
     * Define file type.
     */
    public enum FileType {
        /**
         * FaxSendVisibility also reads this enum and adds an item only for Pdf.
         */
        Excel, Pdf, Others
    }

    DeviceBase mDevice;
    /**
     * The constructor always replaces this default with its argument, which may be null; a null
     * type matches neither comparison and gets the shared list.
     */
    FileType mType = FileType.Others;

    /**
     * getVisibleItemId derives its list from these two values alone.
     */
    public PrintDocumentVisibility(DeviceBase device, FileType type) {
        mDevice = device;
        mType = type;
    }

    /**
     * Each branch returns a fixed-size Arrays.asList list whose order is the argument order, so
     * callers cannot add or remove ids.
     */
    @Override
    public List<Integer> getVisibleItemId() {
        // instanceof is false for null, so a null device gets the non-EsDevice lists.
        if (mDevice instanceof EsDevice) {
            if (mType == FileType.Excel) {
                // EsDevice with Excel gives nine ids: the seven shared ones with xls scaling and
                // page orientation placed before roll printer case.
                return Arrays
                        .asList(SettingUtility.getItemId(CDD.MediaSize.class),
                                SettingUtility.getItemId(CDD.Copies.class),
                                SettingUtility.getItemId(ItemDensity.class),
                                SettingUtility.getItemId(ItemFeedMode.class),
                                SettingUtility.getItemId(ItemLayout.class),
                                SettingUtility.getItemId(ItemQuality.class),
                                SettingUtility.getItemId(ItemXlsScaling.class),
                                SettingUtility.getItemId(CDD.PageOrientation.class),
                                SettingUtility.getItemId(ItemRollPrinterCase.class));
            } else if (mType == FileType.Pdf) {
                // Pdf keeps the shared order and appends ItemPdfConvertMode as the eighth id.
                return Arrays.asList(SettingUtility.getItemId(CDD.MediaSize.class),
                        SettingUtility.getItemId(CDD.Copies.class),
                        SettingUtility.getItemId(ItemDensity.class),
                        SettingUtility.getItemId(ItemFeedMode.class),
                        SettingUtility.getItemId(ItemLayout.class),
                        SettingUtility.getItemId(ItemQuality.class),
                        SettingUtility.getItemId(ItemRollPrinterCase.class),
                        SettingUtility.getItemId(ItemPdfConvertMode.class));
            } else {
                // Shared EsDevice list of seven ids, for Others or a null type.
                return Arrays.asList(SettingUtility.getItemId(CDD.MediaSize.class),
                        SettingUtility.getItemId(CDD.Copies.class),
                        SettingUtility.getItemId(ItemDensity.class),
                        SettingUtility.getItemId(ItemFeedMode.class),
                        SettingUtility.getItemId(ItemLayout.class),
                        SettingUtility.getItemId(ItemQuality.class),
                        SettingUtility.getItemId(ItemRollPrinterCase.class));
            }
        } else {
            // These Excel lists key scaling by ItemXlsScaling and orientation by
            // CDD.PageOrientation, while CopyPrintVisibility uses ItemExcelScaling and
            // ItemExcelOrientation.
            if (mType == FileType.Excel) {
                // Other devices with Excel give eleven ids, with xls scaling and page orientation
                // between duplex and the tray items.
                return Arrays.asList(SettingUtility.getItemId(CDD.MediaSize.class),
                        SettingUtility.getItemId(CDD.Copies.class),
                        SettingUtility.getItemId(ItemLayout.class),
                        SettingUtility.getItemId(ItemQuality.class),
                        SettingUtility.getItemId(CDD.Color.class),
                        SettingUtility.getItemId(CDD.Duplex.class),
                        SettingUtility.getItemId(ItemXlsScaling.class),
                        SettingUtility.getItemId(CDD.PageOrientation.class),
                        SettingUtility.getItemId(ItemInputTrayUnit.class),
                        SettingUtility.getItemId(ItemOutputBinUnit.class),
                        SettingUtility.getItemId(ItemUseStdTrayWhenFull.class));
            } else if (mType == FileType.Pdf) {
                // Other devices with Pdf give ten ids: the nine shared ones, then
                // ItemPdfConvertMode last.
                return Arrays.asList(SettingUtility.getItemId(CDD.MediaSize.class),
                        SettingUtility.getItemId(CDD.Copies.class),
                        SettingUtility.getItemId(ItemLayout.class),
                        SettingUtility.getItemId(ItemQuality.class),
                        SettingUtility.getItemId(CDD.Color.class),
                        SettingUtility.getItemId(CDD.Duplex.class),
                        SettingUtility.getItemId(ItemInputTrayUnit.class),
                        SettingUtility.getItemId(ItemOutputBinUnit.class),
                        SettingUtility.getItemId(ItemUseStdTrayWhenFull.class),
                        SettingUtility.getItemId(ItemPdfConvertMode.class));
            } else {
                // Shared list of nine ids for other devices, ending with the input tray, output
                // bin and standard-tray-when-full items.
                return Arrays.asList(SettingUtility.getItemId(CDD.MediaSize.class),
                        SettingUtility.getItemId(CDD.Copies.class),
                        SettingUtility.getItemId(ItemLayout.class),
                        SettingUtility.getItemId(ItemQuality.class),
                        SettingUtility.getItemId(CDD.Color.class),
                        SettingUtility.getItemId(CDD.Duplex.class),
                        SettingUtility.getItemId(ItemInputTrayUnit.class),
                        SettingUtility.getItemId(ItemOutputBinUnit.class),
                        SettingUtility.getItemId(ItemUseStdTrayWhenFull.class));
            }
        }
    }
}
