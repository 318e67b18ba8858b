/*
 * Returns the setting item ids visible for photo printing, chosen first by device type and then by
 * the printer model type read through the device's connector. EsDevice, NfcDevice and NoDevice are
 * matched in that order, and each returns a fixed list without touching the connector. For any
 * other device, the model type starts as PRINT_LASER and is replaced only for WifiDevice,
 * GcpDevice and USBDevice. An inkjet model gets media type and margins items, while every other
 * outcome gets the shorter laser list. That includes a NullPointerException on the connector
 * chain.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.GcpDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.obvovan.sdk.gcpprint.GcpPrinter;

import java.util.Arrays;
import java.util.List;

public class PrintPhotoVisibility implements VisibilityFilterInterface {

    DeviceBase mDevice;

    public PrintPhotoVisibility(DeviceBase printer) {
        mDevice = printer;
    }

    @Override
    public List<Integer> getVisibleItemId() {

        if (mDevice instanceof EsDevice) {
            return Arrays.asList(
                SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Copies.class),
                SettingUtility.getItemId(ItemDensity.class),
                SettingUtility.getItemId(ItemFeedMode.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(ItemRollPrinterCase.class)
            );
        }

        // The NfcDevice list matches the inkjet list below, media type and margins included.
        if (mDevice instanceof NfcDevice) {
            return Arrays.asList(
                SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Copies.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(ItemMediaType.class),
                SettingUtility.getItemId(CDD.Margins.class),
                SettingUtility.getItemId(CDD.Color.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(ItemInputTrayUnit.class),
                SettingUtility.getItemId(ItemOutputBinUnit.class),
                SettingUtility.getItemId(ItemUseStdTrayWhenFull.class)
            );
        }

        // NoDevice gets the same list as the laser and fallback branches, without any connector
        // lookup.
        if (mDevice instanceof NoDevice) {
            return Arrays.asList(
                SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Copies.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(CDD.Color.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(ItemInputTrayUnit.class),
                SettingUtility.getItemId(ItemOutputBinUnit.class),
                SettingUtility.getItemId(ItemUseStdTrayWhenFull.class)
            );
        }

        try {
            // This default stands when the device is none of the three types handled below. A null
            // mDevice also keeps it, because every instanceof test is false, so no exception is
            // thrown and the laser list is returned.
            PrinterModelType modelType = PrinterModelType.PRINT_LASER;

            if (mDevice instanceof WifiDevice) {
                // A null connector, device or printer in this chain throws NullPointerException,
                // and the catch below turns that into the laser list.
                modelType = ((WifiDevice)mDevice).getConnector().getDevice().printer.modelType;
            } else if (mDevice instanceof GcpDevice) {
                // For GcpDevice the connector's device is cast to GcpPrinter, and the type comes
                // from its mModelType field rather than from a printer object.
                GcpPrinter gcpPrinter = (GcpPrinter)((GcpDevice)mDevice).getConnector().getDevice();
                modelType = gcpPrinter.mModelType;
            } else if (mDevice instanceof USBDevice) {
                // Calls getConnector on DeviceBase directly without a cast; the path to modelType
                // is otherwise the one the WifiDevice branch uses.
                modelType = mDevice.getConnector().getDevice().printer.modelType;
            }

            // The constant is the receiver of equals, so a null modelType compares false and
            // selects the laser list instead of throwing.
            if (PrinterModelType.PRINT_INKJET.equals(modelType)) {
                return Arrays.asList(
                    SettingUtility.getItemId(CDD.MediaSize.class),
                    SettingUtility.getItemId(CDD.Copies.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(ItemMediaType.class),
                    SettingUtility.getItemId(CDD.Margins.class),
                    SettingUtility.getItemId(CDD.Color.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(ItemInputTrayUnit.class),
                    SettingUtility.getItemId(ItemOutputBinUnit.class),
                    SettingUtility.getItemId(ItemUseStdTrayWhenFull.class)
                );
            } else {
                return Arrays.asList(
                    SettingUtility.getItemId(CDD.MediaSize.class),
                    SettingUtility.getItemId(CDD.Copies.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(CDD.Color.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(ItemInputTrayUnit.class),
                    SettingUtility.getItemId(ItemOutputBinUnit.class),
                    SettingUtility.getItemId(ItemUseStdTrayWhenFull.class)
                );
            }

        } catch (NullPointerException e) {
            // Same list as the non-inkjet branch, so a missing connector, device or printer yields
            // the laser settings.
            return Arrays.asList(
                SettingUtility.getItemId(CDD.MediaSize.class),
                SettingUtility.getItemId(CDD.Copies.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(CDD.Color.class),
                SettingUtility.getItemId(ItemQuality.class),
                SettingUtility.getItemId(ItemInputTrayUnit.class),
                SettingUtility.getItemId(ItemOutputBinUnit.class),
                SettingUtility.getItemId(ItemUseStdTrayWhenFull.class)
            );
        }
    }
}
