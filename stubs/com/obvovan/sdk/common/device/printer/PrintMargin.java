/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.device.printer;

import com.obvovan.sdk.common.device.MediaSize;

/** Margin modes of a print job. */
public enum PrintMargin {
    Normal,
    Borderless,
    PrintableArea,
    CDLabel;

    /** The area of a sheet that is printed, in inches. */
    public static class PrintableArea {
        public final double width;
        public final double height;

        public PrintableArea(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The printed area of a sheet of this size: the whole sheet when borderless or for a CD
     * label; otherwise the sheet less a margin on each side (1/6 inch for laser and LED engines,
     * 1/8 inch for the others).
     */
    public PrintableArea getPrintableArea(MediaSize size, PrinterModelType modelType) {
        if (this == Borderless || this == CDLabel) {
            return new PrintableArea(size.width, size.height);
        }
        double margin = (modelType == PrinterModelType.PRINT_LASER || modelType == PrinterModelType.PRINT_LED)
                ? 1.0 / 6.0 : 1.0 / 8.0;
        return new PrintableArea(Math.max(0, size.width - 2 * margin), Math.max(0, size.height - 2 * margin));
    }
}
