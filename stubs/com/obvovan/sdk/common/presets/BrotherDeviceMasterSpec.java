/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.presets;

import com.obvovan.sdk.common.device.DeviceModelType;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.PrinterModelType;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fixed facts of a model, read from its name: "<maker> <series>-<letters><number><suffix>",
 * e.g. "MFC-L2710DW". The series says which parts the model has (MFC: printer, scanner and fax;
 * DCP: printer and scanner; HL: printer; ADS, DS, MDS: scanner), the letter before the number the
 * engine (L or a bare number: laser, J or T: inkjet), the suffix C colour and D duplex (for
 * laser; every inkjet prints colour), an inkjet number from 6000 up an A3 engine.
 */
public class BrotherDeviceMasterSpec {
    private static final Pattern NAME = Pattern.compile("([A-Z]+)-([A-Z]*)(\\d+)([A-Z]*)");

    public DeviceModelType deviceModelType = DeviceModelType.Generic;
    public MediaSize printPaperSizeSupport = MediaSize.A4;
    /** Null for a model without printer. */
    public PrinterModelType printerModelType;
    public boolean hasScanner;
    public boolean hasFax;
    public boolean color;
    public boolean duplex;
    public boolean adf;

    public static BrotherDeviceMasterSpec getBrotherDeviceMasterSpec(String modelName) {
        BrotherDeviceMasterSpec spec = new BrotherDeviceMasterSpec();
        String name = modelName == null ? "" : modelName.toUpperCase(Locale.ROOT);
        Matcher m = NAME.matcher(name);
        if (!m.find()) {
            spec.printerModelType = PrinterModelType.PRINT_INKJET;
            spec.color = true;
            return spec;
        }
        String series = m.group(1);
        String engine = m.group(2);
        String suffix = m.group(4);
        int number;
        try {
            number = Integer.parseInt(m.group(3));
        } catch (NumberFormatException e) {
            number = 0;
        }
        boolean scannerOnly = series.equals("ADS") || series.equals("DS") || series.equals("MDS");
        spec.hasScanner = scannerOnly || series.equals("MFC") || series.equals("DCP");
        spec.hasFax = series.equals("MFC") || series.equals("FAX");
        spec.adf = spec.hasScanner && (scannerOnly || suffix.contains("W") || suffix.contains("N"));
        if (!scannerOnly) {
            boolean inkjet = engine.startsWith("J") || engine.startsWith("T");
            spec.printerModelType = inkjet ? PrinterModelType.PRINT_INKJET : PrinterModelType.PRINT_LASER;
            spec.color = inkjet || suffix.contains("C");
            spec.duplex = suffix.contains("D");
            if (inkjet && number >= 6000) {
                spec.printPaperSizeSupport = MediaSize.A3;
            }
        } else {
            spec.duplex = suffix.contains("D") || series.equals("ADS");
            spec.color = true;
        }
        return spec;
    }
}
