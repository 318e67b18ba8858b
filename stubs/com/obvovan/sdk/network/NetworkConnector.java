/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network;

import com.obvovan.sdk.BrotherAndroidLib;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.IUnknown;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.fax.Fax;
import com.obvovan.sdk.common.device.printer.PrintCapabilities;
import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.obvovan.sdk.common.device.printer.PrinterPDL;
import com.obvovan.sdk.common.device.scanner.ScanCapabilities;
import com.obvovan.sdk.common.device.scanner.ScanType;
import com.obvovan.sdk.common.device.scanner.Scanner;
import com.obvovan.sdk.common.device.scanner.ScannerModelType;
import com.obvovan.sdk.common.presets.BrotherDeviceMasterSpec;
import com.obvovan.sdk.common.presets.BrotherDevicePresets;
import com.obvovan.sdk.common.presets.SkipTrayConstraint;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Variable;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

/**
 * A device at an IP address. validate reads the device's identity over SNMP (model, node name,
 * MAC, location); getDevice gives the device as last read, with the capabilities the presets
 * give for its model. Ports (queryInterface): "print" (raw TCP, setting sdk.print.port), "scan"
 * (TCP, setting sdk.scan.port), "snmp" (UDP, setting mfc.snmp.port).
 */
public class NetworkConnector implements IConnector {
    private static final long serialVersionUID = 1L;
    public static final String PORT_PRINT = "print";
    public static final String PORT_SCAN = "scan";
    public static final String PORT_SNMP = "snmp";
    private static final int SNMP_TIMEOUT = 1500;
    private static final int SNMP_RETRIES = 1;

    private final String ipAddress;
    private final CountrySpec countrySpec;
    private Device device;

    public NetworkConnector(String ipAddress, CountrySpec countrySpec) {
        this.ipAddress = ipAddress;
        this.countrySpec = countrySpec == null ? CountrySpec.Others : countrySpec;
    }

    /**
     * Reads the device's identity. True when it answers with a model name and, once a device has
     * been read, with the same model name and MAC as before; the device is then refreshed.
     */
    @Override
    public synchronized boolean validate() {
        Map<String, Variable> values;
        try {
            values = SnmpQuery.get(InetAddress.getByName(ipAddress), SnmpQuery.IDENTITY, SNMP_TIMEOUT, SNMP_RETRIES);
        } catch (IOException e) {
            return false;
        }
        if (values == null) {
            return false;
        }
        String model = SnmpQuery.text(values, SnmpQuery.OID_MODEL);
        if (model == null || model.isEmpty()) {
            return false;
        }
        String mac = SnmpQuery.mac(values);
        if (device != null && (!model.equals(device.modelName)
                || (device.macaddress != null && mac != null && !device.macaddress.equals(mac)))) {
            return false;
        }
        Variable pdl = values.get(SnmpQuery.OID_PDL);
        device = createDevice(model, SnmpQuery.text(values, SnmpQuery.OID_NODE_NAME), mac,
                SnmpQuery.text(values, SnmpQuery.OID_LOCATION),
                pdl instanceof Integer32 && ((Integer32) pdl).getValue() == 6, countrySpec);
        return true;
    }

    /** The device as last read; null before the first successful validate. */
    @Override
    public synchronized Device getDevice() {
        return device;
    }

    /** The IP address, as String. */
    @Override
    public Object getConnectorIdentifier() {
        return ipAddress;
    }

    CountrySpec getCountrySpec() {
        return countrySpec;
    }

    /** A new connection to the named port, or null when the device cannot be reached. */
    @Override
    public IUnknown queryInterface(String portName) {
        try {
            InetAddress address = InetAddress.getByName(ipAddress);
            if (PORT_PRINT.equals(portName)) {
                return new StreamSocket(address, BrotherAndroidLib.getPrintPort());
            } else if (PORT_SCAN.equals(portName)) {
                return new StreamSocket(address, BrotherAndroidLib.getScanPort());
            } else if (PORT_SNMP.equals(portName)) {
                return new BrDatagramSocket(address, 161);
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    @Override
    public Job.JobState submit(Job job) {
        return job.execute(this);
    }

    /** Re-reads the device's trays and bins (from the presets of its model). */
    synchronized void refreshCapabilities() {
        if (device != null && device.printer != null) {
            Device fresh = createDevice(device.modelName, device.nodeName, device.macaddress, device.location,
                    device.printer.printerPDL == PrinterPDL.PostScript, countrySpec);
            device.printer.capabilities = fresh.printer.capabilities;
        }
    }

    /**
     * A device with the given identity and the capabilities the presets give for the model: the
     * master spec says which parts the model has and of what kind.
     */
    public static Device createDevice(String model, String nodeName, String mac, String location, boolean postScript,
                               CountrySpec countrySpec) {
        BrotherDeviceMasterSpec spec = BrotherDeviceMasterSpec.getBrotherDeviceMasterSpec(model);
        Device d = new Device();
        d.modelName = model;
        d.nodeName = nodeName;
        d.macaddress = mac;
        d.location = location;
        d.countrySpec = countrySpec;
        if (spec.printerModelType != null) {
            boolean ink = spec.printerModelType == PrinterModelType.PRINT_INKJET;
            Printer p = new Printer();
            p.modelType = spec.printerModelType;
            p.deviceModel = spec.deviceModelType;
            p.printerPDL = postScript ? PrinterPDL.PostScript : PrinterPDL.PCL_BrotherMonochrome;
            PrintCapabilities c = p.capabilities;
            c.paperSizes = new ArrayList<>(!ink ? BrotherDevicePresets.PrintPaperSizes.LASER_MODELS
                    : spec.printPaperSizeSupport == com.obvovan.sdk.common.device.MediaSize.A3
                    ? BrotherDevicePresets.PrintPaperSizes.A3INK_MODELS : BrotherDevicePresets.PrintPaperSizes.A4INK_MODELS);
            c.mediaTypes = new ArrayList<>(ink ? BrotherDevicePresets.PrintMediaTypes.INK_MODELS
                    : BrotherDevicePresets.PrintMediaTypes.LASER_MODELS);
            c.colorTypes = new ArrayList<>(spec.color ? BrotherDevicePresets.ColorTypes.COLOR_MODELS
                    : BrotherDevicePresets.ColorTypes.MONOCHROME_MODELS);
            c.duplices = new ArrayList<>(spec.duplex ? BrotherDevicePresets.Duplices.DUPLEX_MODELS
                    : BrotherDevicePresets.Duplices.SIMPLEX_MODELS);
            c.qualities = new ArrayList<>(BrotherDevicePresets.PrintQualities.DEFAULT_MODELS);
            c.resolutions = new ArrayList<>(BrotherDevicePresets.PrintResolutions.DEFAULT_MODELS);
            c.margins = new ArrayList<>(ink ? BrotherDevicePresets.PrintMargins.INK_MODELS
                    : BrotherDevicePresets.PrintMargins.LASER_MODELS);
            c.colorMatchings = new ArrayList<>(BrotherDevicePresets.PrintColorMatchings.DEFAULT_MODELS);
            c.orientations = new ArrayList<>(BrotherDevicePresets.PrintOrientations.DEFAULT_MODELS);
            c.scales = new ArrayList<>(BrotherDevicePresets.PrintScales.DEFAULT_MODELS);
            c.printableContents = new ArrayList<>(BrotherDevicePresets.PrintContents.DEFAULT_MODELS);
            c.maxCopyCount = 99;
            c.paperFeedingTrays = new ArrayList<>(ink ? BrotherDevicePresets.PaperFeedingTrays.AUTO_ONLY_MODELS
                    : BrotherDevicePresets.PaperFeedingTrays.ALL_SELECT_MODELS);
            c.paperEjectionTray = new ArrayList<>(ink ? BrotherDevicePresets.PaperEjectionTrays.AUTO_ONLY_MODELS
                    : BrotherDevicePresets.PaperEjectionTrays.ALL_SELECT_MODELS);
            c.skipTrayConstraint = SkipTrayConstraint.createSkipTrayConstraint(model, countrySpec);
            d.printer = p;
        }
        if (spec.hasScanner) {
            Scanner s = new Scanner();
            s.modelType = spec.printerModelType == null ? ScannerModelType.DocumentScanner : ScannerModelType.FlatbedScanner;
            s.autoDocumentSizeScanSupport = spec.printerModelType == null;
            ScanCapabilities c = s.capabilities;
            c.documentSizes.clear(); // the model's own, below
            if (spec.printerModelType != null) {
                c.documentSizes.put(ScanType.FlatbedScan, new ArrayList<>(BrotherDevicePresets.ScanPaperSizes.FLATBED_A4_MODELS));
            }
            if (spec.adf) {
                c.documentSizes.put(ScanType.ADFSimplexScan, new ArrayList<>(BrotherDevicePresets.ScanPaperSizes.ADF_A4_MODELS));
                if (spec.duplex) {
                    c.documentSizes.put(ScanType.ADFDuplexScan, new ArrayList<>(BrotherDevicePresets.ScanPaperSizes.ADF_A4_MODELS));
                }
            }
            c.colorTypes = new ArrayList<>(BrotherDevicePresets.ColorTypes.COLOR_MODELS);
            c.duplices = new ArrayList<>(spec.adf && spec.duplex ? BrotherDevicePresets.Duplices.DUPLEX_MODELS
                    : BrotherDevicePresets.Duplices.SIMPLEX_MODELS);
            c.resolutions = new ArrayList<>(BrotherDevicePresets.ScanResolutions.DEFAULT_MODELS);
            c.paperSources = new ArrayList<>(spec.printerModelType == null ? BrotherDevicePresets.ScanPaperSources.ADF_MODELS
                    : spec.adf ? BrotherDevicePresets.ScanPaperSources.DEFAULT_MODELS
                    : BrotherDevicePresets.ScanPaperSources.FLATBED_MODELS);
            c.specialScanModes = new ArrayList<>(BrotherDevicePresets.ScanSpecialModes.DEFAULT_MODELS);
            d.scanner = s;
        }
        if (spec.hasFax) {
            d.fax = new Fax();
        }
        return d;
    }
}
