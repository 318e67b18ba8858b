/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device.printer;

import com.obvovan.sdk.common.device.DeviceModelType;

import java.io.Serializable;

/** The printer part of a device. */
public class Printer implements Serializable {
    private static final long serialVersionUID = 1L;

    public PrinterModelType modelType = PrinterModelType.PRINT_INKJET;
    public DeviceModelType deviceModel = DeviceModelType.Generic;
    public PrinterPDL printerPDL = PrinterPDL.PCL_BrotherMonochrome;
    public PrintCapabilities capabilities = new PrintCapabilities();
    /** B4 flag of the device's paper MIB: 1 for ISO B4, 2 for JIS B4, 0 for none. */
    public int brjpcMIBB4Flag;
}
