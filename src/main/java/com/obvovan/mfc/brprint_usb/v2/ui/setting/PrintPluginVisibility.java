/*
 * Returns the setting item ids visible for plugin printing, using the device-then-model-type
 * selection of the photo filter. Every list except the EsDevice one includes duplex. NfcDevice and
 * inkjet models also get a CD label print quality item. EsDevice, NfcDevice and NoDevice are
 * checked first and answered with fixed lists. Otherwise the connector is fetched once, the model
 * type defaults to PRINT_LASER and is overwritten for WifiDevice, GcpDevice and USBDevice, and
 * PRINT_INKJET selects the longer list. A NullPointerException anywhere in the try yields the
 * laser list.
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
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.obvovan.sdk.gcpprint.GcpPrinter;

import java.util.Arrays;
import java.util.List;

public class PrintPluginVisibility implements VisibilityFilterInterface {

    DeviceBase mDevice;

    public PrintPluginVisibility(DeviceBase device) {
        mDevice = device;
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

        // Same items and order as the inkjet list further down.
        if (mDevice instanceof NfcDevice) {
            return Arrays.asList(
                    SettingUtility.getItemId(CDD.MediaSize.class),
                    SettingUtility.getItemId(CDD.Copies.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(ItemMediaType.class),
                    SettingUtility.getItemId(CDD.Margins.class),
                    SettingUtility.getItemId(CDD.Color.class),
                    SettingUtility.getItemId(CDD.Duplex.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(ItemInputTrayUnit.class),
                    SettingUtility.getItemId(ItemOutputBinUnit.class),
                    SettingUtility.getItemId(ItemUseStdTrayWhenFull.class),
                    SettingUtility.getItemId(ItemCDLabelPrintQuality.class)
            );
        }

        // Same list as the laser and fallback branches; NoDevice never reaches the connector
        // lookup.
        if (mDevice instanceof NoDevice) {
            return Arrays.asList(
                    SettingUtility.getItemId(CDD.MediaSize.class),
                    SettingUtility.getItemId(CDD.Copies.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(CDD.Color.class),
                    SettingUtility.getItemId(CDD.Duplex.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(ItemInputTrayUnit.class),
                    SettingUtility.getItemId(ItemOutputBinUnit.class),
                    SettingUtility.getItemId(ItemUseStdTrayWhenFull.class)
            );
        }

        try {
            // Fetched before the type checks, so a null mDevice throws here and ends in the catch
            // rather than taking the PRINT_LASER default, with the same list as the result. A null
            // connector only throws for the three device types that dereference it.
            IConnector connector = mDevice.getConnector();

            // Kept for devices that are not WifiDevice, GcpDevice or USBDevice, so they get the
            // laser list.
            PrinterModelType modelType = PrinterModelType.PRINT_LASER;

            if (mDevice instanceof WifiDevice) {
                // A null device or printer from the connector throws NullPointerException, which
                // the catch below handles.
                modelType = connector.getDevice().printer.modelType;
            } else if (mDevice instanceof GcpDevice) {
                // The connector's device is cast to GcpPrinter, whose mModelType field supplies
                // the type.
                GcpPrinter gcpPrinter = (GcpPrinter)connector.getDevice();
                modelType = gcpPrinter.mModelType;
            } else if (mDevice instanceof USBDevice) {
                modelType = connector.getDevice().printer.modelType;
            }

            // Calling equals on the constant keeps a null modelType from throwing; it simply
            // selects the else branch.
            if (PrinterModelType.PRINT_INKJET.equals(modelType)) {
                return Arrays.asList(
                    SettingUtility.getItemId(CDD.MediaSize.class),
                    SettingUtility.getItemId(CDD.Copies.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(ItemMediaType.class),
                    SettingUtility.getItemId(CDD.Margins.class),
                    SettingUtility.getItemId(CDD.Color.class),
                    SettingUtility.getItemId(CDD.Duplex.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(ItemInputTrayUnit.class),
                    SettingUtility.getItemId(ItemOutputBinUnit.class),
                    SettingUtility.getItemId(ItemUseStdTrayWhenFull.class),
                    SettingUtility.getItemId(ItemCDLabelPrintQuality.class)
                );
            } else {
                return Arrays.asList(
                    SettingUtility.getItemId(CDD.MediaSize.class),
                    SettingUtility.getItemId(CDD.Copies.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(CDD.Color.class),
                    SettingUtility.getItemId(CDD.Duplex.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(ItemInputTrayUnit.class),
                    SettingUtility.getItemId(ItemOutputBinUnit.class),
                    SettingUtility.getItemId(ItemUseStdTrayWhenFull.class)
                );
            }

        } catch (NullPointerException e) {
            // Matches the laser list, so any null along the connector chain falls back to those
            // settings.
            return Arrays.asList(
                    SettingUtility.getItemId(CDD.MediaSize.class),
                    SettingUtility.getItemId(CDD.Copies.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(CDD.Color.class),
                    SettingUtility.getItemId(CDD.Duplex.class),
                    SettingUtility.getItemId(ItemQuality.class),
                    SettingUtility.getItemId(ItemInputTrayUnit.class),
                    SettingUtility.getItemId(ItemOutputBinUnit.class),
                    SettingUtility.getItemId(ItemUseStdTrayWhenFull.class)
            );
        }
    }
}
