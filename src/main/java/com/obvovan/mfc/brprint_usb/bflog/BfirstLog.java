/*
 * Collects usage analytics into one BfLogModel and turns sections of it into flat string maps.
 * Setters such as setDeviceInfo, setFunctionInfo, setPrintInfo and setScanInfo fill fields of the
 * shared model; each send method starts from the common section, adds the sections that fit the
 * function (some chosen by the recorded callerId), hands the map to sendToBf, and most then call
 * forceUpload on the logger. Nothing in this class resets the model between jobs except the saving
 * and loading file lists, which their setters clear. So the setters for a job must run before its
 * send call, and values from earlier jobs remain until overwritten. Two lookup tables turn media
 * sizes in microns and duplex types into display strings.
 */
package com.obvovan.mfc.brprint_usb.bflog;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import com.obvovan.bflog.BfLogFactory;
import com.obvovan.bflog.BfLogger;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.bflog.models.BfLogModel;
import com.obvovan.mfc.brprint_usb.bflog.models.elements.FileInfo;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.GcpDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.obvovan.sdk.common.IConnector;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BfirstLog {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static BfirstLog instance;

    /**
     * The single model that every setter writes and every send method reads.
     */
    private BfLogModel bLogModel = new BfLogModel();

    /**
     * Stays null if theApp is null or createLogger throws, which is why each forceUpload call is
     * guarded.
     */
    private BfLogger bfLogger;

    private TheApp theApp;

    private BfirstLog() {
        theApp = TheApp.getInstance();
        // The analytics opt-in is read only here, at construction; setLogger is not called again
        // in this class.
        setLogger(theApp.isEnableAnalytics());
    }

    /**
     * The logger stores its client id in dataDir + "/clientId.txt" and its log under dataDir +
     * "/log". If setPermission throws after createLogger succeeds, bfLogger is set but the
     * permission was never applied. NoSuchMethodError is caught as well, so a missing library
     * method does not abort construction.
     */
    private void setLogger(final boolean isEnable) {
        if (theApp == null) return;
        final String dataDir = theApp.getApplicationInfo().dataDir;
        try {
            bfLogger = BfLogFactory.createLogger(
                    theApp,
                    dataDir + "/clientId.txt",
                    dataDir + "/log",
                    false);
            bfLogger.setPermission(isEnable);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static BfirstLog getInstance() {
        if (instance == null) {
            instance = new BfirstLog();
        }
        return instance;
    }

    /**
     * True only after setDeviceInfo stored a non-empty name; NoDevice and NfcDevice always store
     * "", so they leave this false.
     */
    public boolean isHasDeviceInfo() {
        return bLogModel.common.device.name != null && bLogModel.common.device.name.length() > 0;
    }

    /**
     * Base map for every send. The builders below call putAll on it, so toMap must return a
     * mutable map.
     */
    private Map<String, String> getFunctionInfo() {
        return bLogModel.common.toMap("common");
    }

    /**
     * Adds printing and loading fields; the PDF section, under prefix "pdf", is added only when
     * callerId is exactly "PDF".
     */
    private Map<String, String> getPrintInfo() {
        Map<String, String> information = getFunctionInfo();
        information.putAll(bLogModel.printing.toMap("printing"));
        information.putAll((bLogModel.loading.toMap("loading")));
        if ("PDF".equals(bLogModel.common.function.callerId)) {
            information.putAll((bLogModel.pdf.toMap("PDF".toLowerCase())));
        }
        return information;
    }

    private Map<String, String> getScanInfo() {
        Map<String, String> information = getFunctionInfo();
        information.putAll(bLogModel.scanning.toMap("scanning"));
        return information;
    }

    private Map<String, String> getScanSaveShareInfo() {
        Map<String, String> information = getScanInfo();
        information.putAll(bLogModel.saving.toMap("saving"));
        return information;
    }

    /**
     * Copy sends both the printing and scanning sections.
     */
    private Map<String, String> getCopyInfo() {
        Map<String, String> information = getFunctionInfo();
        information.putAll(bLogModel.printing.toMap("printing"));
        information.putAll(bLogModel.scanning.toMap("scanning"));
        return information;
    }

    /**
     * Copy-scan sends exactly the same fields as a plain scan.
     */
    private Map<String, String> getCopyScanInfo() {
        return getScanInfo();
    }

    /**
     * Exact, case-sensitive callerId matches: "Scan Fax" adds scanning, "PDF FAx" adds the PDF
     * section, and any other caller sends only the common fields.
     */
    private Map<String, String> getFaxTxInfo() {
        Map<String, String> information = getFunctionInfo();
        if ("Scan Fax".equals(bLogModel.common.function.callerId)) {
            information.putAll(bLogModel.scanning.toMap("scanning"));
        }
        if ("PDF FAx".equals(bLogModel.common.function.callerId)) {
            information.putAll((bLogModel.pdf.toMap("PDF".toLowerCase())));
        }
        return information;
    }

    /**
     * Every callerId except "Print FaxRx" sends the saving section, and a null callerId also
     * counts as not equal. "Print FaxRx" sends printing instead.
     */
    private Map<String, String> getFaxRxInfo() {
        Map<String, String> information = getFunctionInfo();
        if (!"Print FaxRx".equals(this.bLogModel.common.function.callerId)) {
            information.putAll(bLogModel.saving.toMap("saving"));
        } else {
            information.putAll((bLogModel.printing.toMap("printing")));
        }
        return information;
    }

    private Map<String, String> getStatusInfo() {
        Map<String, String> information = getFunctionInfo();
        // The prefix comes from the enum constant's name, "Status", not from a literal like the
        // other sections.
        information.putAll(bLogModel.status.toMap(Bfirst_Key.Status.name()));
        return information;
    }

    private Map<String, String> getFirmUpdateInfo() {
        Map<String, String> information = getFunctionInfo();
        information.putAll(bLogModel.firmUpdate.toMap("firmUpdate"));
        return information;
    }

    private Map<String, String> getTeaserPage() {
        Map<String, String> information = getFunctionInfo();
        information.putAll(bLogModel.teaserPage.toMap("teaserPage"));
        return information;
    }

    /**
     * Adds stream.available() for each file as its byte count; an unreadable file adds 0. For
     * example, files of 1200 and 800 bytes give 2000. The total is an int and wraps if the sum
     * passes Integer.MAX_VALUE.
     */
    private int getTotalSize(List<Uri> uris) {
        int total = 0;
        FileInputStream stream = null;
        for(Uri uri :uris) {
            // Uses each URI's path as a local file path, whatever its scheme.
            File file = new File(uri.getPath());
            try {
                stream = new FileInputStream(file);
                total += stream.available();
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return total;
    }

    public void sendFunctionInfo() {
        // Sends only the common section and, unlike most senders, forces no upload.
        sendToBf(getFunctionInfo());
    }

    public void sendPrintInfo() {
        sendToBf(getPrintInfo());
        if (bfLogger != null) {
            // forceUpload comes after sendToBf so the upload includes whatever this send has
            // queued.
            bfLogger.forceUpload();
        }
    }

    public void sendScanInfo() {
        // No forced upload here; the scan data goes out with the next upload.
        sendToBf(getScanInfo());
    }

    public void sendScanSaveShareInfo() {
        sendToBf(getScanSaveShareInfo());
        if (bfLogger != null) {
            bfLogger.forceUpload();
        }
    }

    public void sendCopyInfo() {
        sendToBf(getCopyInfo());
        if (bfLogger != null) {
            bfLogger.forceUpload();
        }
    }

    public void sendCopyScanInfo() {
        sendToBf(getCopyScanInfo());
        if (bfLogger != null) {
            bfLogger.forceUpload();
        }
    }

    public void sendFaxTxInfo() {
        sendToBf(getFaxTxInfo());
        if (bfLogger != null) {
            bfLogger.forceUpload();
        }
    }

    public void sendFaxRxInfo() {
        sendToBf(getFaxRxInfo());
        if (bfLogger != null) {
            bfLogger.forceUpload();
        }
    }

    public void sendStatusInfo() {
        sendToBf(getStatusInfo());
        if (bfLogger != null) {
            bfLogger.forceUpload();
        }
    }

    public void sendFirmUpdateInfo() {
        sendToBf(getFirmUpdateInfo());
        if (bfLogger != null) {
            bfLogger.forceUpload();
        }
    }

    public void sendTeaserPage() {
        sendToBf(getTeaserPage());
        if (bfLogger != null) {
            bfLogger.forceUpload();
        }
    }

    // sending the collected parameters is disabled
    private void sendToBf(final Map<String, String> params) {
    }

    /**
     * Connection type and name depend on the runtime class, tested in the order written, so if one
     * of these types extends another, the earlier test wins. Only the fallback branch reads a
     * serial number and MAC address, and it needs a non-null connector. For example, a USBDevice
     * gives "USB" with its friendly name and empty serial and MAC.
     */
    public void setDeviceInfo(DeviceBase dev) {
        String serialNo = "";
        String macAddress = "";
        String connectionType;
        String name;
        // Fetched for every device but used only in the fallback branch.
        IConnector conn = dev.getConnector();
        if (dev instanceof NoDevice) {
            connectionType = "Wifi";
            name = "";
        } else if (dev instanceof EsDevice) {
            connectionType = "BT";
            name = dev.getFriendlyName();
        } else if (dev instanceof GcpDevice) {
            connectionType = "GCP";
            name = dev.getFriendlyName();
        } else if (dev instanceof NfcDevice) {
            connectionType = "NFC";
            name = "";
        } else if (dev instanceof USBDevice) {
            connectionType = "USB";
            name = dev.getFriendlyName();
        } else {
            connectionType = "Wifi";
            name = dev.getFriendlyName();
            serialNo = dev.getSerialNo();
            macAddress = Preconditions.checkNotNull(conn).getDevice().macaddress;
        }

        bLogModel.common.device.serialNo = serialNo;
        bLogModel.common.device.connectionType = connectionType;
        bLogModel.common.device.name = name;
        bLogModel.common.device.macAddress = macAddress;
    }

    public void setMenuInfo(String menuId, String selectedItemId) {
        bLogModel.common.menu.menuId = menuId;
        bLogModel.common.menu.selectedItemId = selectedItemId;
        bLogModel.common.menu.params.put("", "");
    }

    /**
     * callerId chooses which sections getPrintInfo, getFaxTxInfo and getFaxRxInfo add, so set it
     * before calling those senders.
     */
    public void setFunctionInfo(String functionId, String callerId) {
        bLogModel.common.function.functionId = functionId;
        bLogModel.common.function.callerId = callerId;
        bLogModel.common.function.params.put("", "");
    }

    /**
     * Media type comes from the vendor ticket item keyed "PageMediaType": missing gives "",
     * "Inkjet" and "PhotographicGlossy" get their own labels, and any other value is reported as
     * "Plain Paper".
     */
    public void setPrintInfo(CJT.CloudJobTicket ticket, int pageCount) {
        String pageMediaType = Preconditions.checkNotNull("PageMediaType");
        CJT.VendorTicketItem vendorTicketItem =
                GcpDescHelper.getVendorTicketItem(
                        Preconditions.checkNotNull(ticket.getPrint().getVendorTicketItemList()),
                        pageMediaType);
        if (vendorTicketItem == null) {
            bLogModel.printing.mediaType = "";
        } else if (vendorTicketItem.getValue().equals("Inkjet")) {
            bLogModel.printing.mediaType = "Inkjet Paper";
        } else if (vendorTicketItem.getValue().equals("PhotographicGlossy")) {
            bLogModel.printing.mediaType = "Glossy Paper";
        } else {
            bLogModel.printing.mediaType = "Plain Paper";
        }

        // Needs an exact micron match: 210000 x 297000 gives "A4". The same size turned sideways
        // does not match and is stored as "".
        Pair<Integer, Integer> key = new Pair<>(
                ticket.getPrint().getMediaSize().getWidthMicrons(),
                ticket.getPrint().getMediaSize().getHeightMicrons()
        );

        String paperSize = MICRONS2MEDIASIZE.get(key);
        bLogModel.printing.paperSize = (paperSize == null) ? "" : paperSize;

        // CDD2BR_DUPLEX.get returns "OFF" for unmapped types instead of null, so duplex.equals
        // below cannot throw for a missing key.
        final String duplex
                = CDD2BR_DUPLEX.get(ticket.getPrint().getDuplex().getType());
        bLogModel.printing.duplex = duplex;

        String colorType;
        // Only STANDARD_MONOCHROME counts as "Mono"; every other color type is logged as "Color".
        if (ticket.getPrint().getColor().getType().equals(CDD.Color.Type.STANDARD_MONOCHROME)) {
            colorType = "Mono";
        } else {
            colorType = "Color";
        }
        bLogModel.printing.colorType = colorType;

        int copies = ticket.getPrint().getCopies().getCopies();
        bLogModel.printing.copies = copies;
        //if duplex is ON, re caliculate average page
        int average_page = duplex.equals("OFF") ? pageCount : (int) Math.ceil(pageCount * 1.0 / 2);
        bLogModel.printing.pages = copies * average_page;

        final String pdfConvertMode = TicketHelper.getPDFConvertMode(ticket);
        bLogModel.pdf.setConvertMode(pdfConvertMode);

        // Tray lookups get theApp as context, so they require it to be non-null.
        String inputTray = TicketHelper.getInputTrayInfo(Preconditions.checkNotNull(theApp), ticket);
        bLogModel.printing.inputTray = inputTray;

        String outputTray = TicketHelper.getOutputTrayInfo(Preconditions.checkNotNull(theApp), ticket);
        bLogModel.printing.outputTray = outputTray;

        String useStdTrayWhenFull = TicketHelper.getUseStdTrayInfo(ticket);
        bLogModel.printing.useStdTrayWhenFull = useStdTrayWhenFull;
    }

    /**
     * The size uses the same micron table as printing. A vendor id of "FastColor" or "Monochrome"
     * gets its own label, and anything else, including null, stays "Color". The equiment argument
     * goes to scanId, while setScanEquipment sets the separate equipment field.
     */
    public void setScanInfo(String equiment, CJT.ScanTicketSection scan, List<Uri> uris) {
        Pair<Integer, Integer> key = new Pair<>(scan.getMediaSize().getWidthMicrons(), scan.getMediaSize().getHeightMicrons());
        String size = MICRONS2MEDIASIZE.get(key);
        bLogModel.scanning.size = (size == null) ? "" : size;

        String color_mode = "Color";
        String vendor = scan.getColor().getVendorId();
        if (vendor != null && vendor.equals("FastColor")) {
            color_mode = "Color (Fast)";
        } else if (vendor != null && vendor.equals("Monochrome")) {
            color_mode = "Black & White";
        }
        bLogModel.scanning.colorType = color_mode;
        bLogModel.scanning.scanId = equiment;

        //file info
        bLogModel.scanning.fileInfo.size = getTotalSize(uris);
        bLogModel.scanning.count = uris.size();

    }

    public void setScanEquipment(String equiment) {
        bLogModel.scanning.equipment = equiment;
    }

    /**
     * Rebuilds the saving list with one FileInfo per URI, in order. storageType must be non-null
     * because equals is called on it, and saveTo is "external storage" only when it is exactly
     * "Save".
     */
    public void setSavingInfo(String filetype, String storageType, List<Uri> uris) {
        bLogModel.saving.file.clear();

        String saveTo = (storageType.equals("Save")) ? "external storage" : "";
        FileInputStream stream = null;

        for (Uri uri : uris) {
            int size = 0;
            File file = new File(uri.getPath());
            try {
                stream = new FileInputStream(file);
                size = stream.available();
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            FileInfo fileInfo = new FileInfo();
            fileInfo.size = size;
            fileInfo.type = filetype;
            fileInfo.storageType = storageType;
            fileInfo.saveTo = saveTo;
            bLogModel.saving.file.add(fileInfo);
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the loading list. A null list gives one entry of size 0. A null URI or any scheme
     * other than "file" or "content" also gives size 0. "file" reads the path directly, and
     * "content" resolves the path through the media store.
     */
    public void setLoadingInfo(String filetype, String storageType, String downloadFrom, List<Uri> uris) {
        bLogModel.loading.file.clear();

        if (uris == null) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.size = 0;
            fileInfo.dlFrom = downloadFrom;
            fileInfo.storageType = storageType;
            fileInfo.type = filetype;
            bLogModel.loading.file.add(fileInfo);
            return;
        }

        for (Uri uri : uris) {
            int size = 0;
            if (uri != null) {
                if ("file".equals(uri.getScheme())) {
                    size = getFileSizeFromFile(uri.getPath());
                } else if ("content".equals(uri.getScheme())) {
                    size = getFileSizeFromContent(uri);
                }
            }
            FileInfo fileInfo = new FileInfo();
            fileInfo.size = size;
            fileInfo.dlFrom = downloadFrom;
            fileInfo.storageType = storageType;
            fileInfo.type = filetype;
            bLogModel.loading.file.add(fileInfo);
        }
    }

    public void setFirmUpdateInfo(String current_model, String new_model) {
        bLogModel.firmUpdate.currentVersion = current_model;
        bLogModel.firmUpdate.latestVersion = new_model;
    }

    public void setTeaserPage(final String checkedOption) {
        bLogModel.teaserPage.teaserPageButton = checkedOption;
    }

    /**
     * Any failure is printed and leaves size at 0, or at the value already read. The stream is
     * closed in finally through a one-element loop that skips null.
     */
    @SuppressFBWarnings(value = "OBL_UNSATISFIED_OBLIGATION", justification = "use lombok cleanup to close stream")
    private int getFileSizeFromFile(final String filePath) {
        File file = new File(filePath);
        FileInputStream stream = null;
        int size = 0;
        try {
            stream = new FileInputStream(file);
            size = stream.available();
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                for (FileInputStream fileInputStream : Collections.singletonList(stream)) {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                }
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return size;
    }

    public void setStatusInfo(String cartType) {
        bLogModel.status.openShowCartoridgeType = cartType;
    }

    /** utility */
    private int getFileSizeFromContent(final Uri uri) {
        // Queries only the media store DATA column. A query exception or a null cursor yields 0,
        // and the cursor is closed once the size is read.
        Context context = Preconditions.checkNotNull(TheApp.getInstance()).getContext();
        Cursor cursor = null;
        int fileSize = 0;
        try {
            cursor = context
                    .getContentResolver()
                    .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            fileSize = getFileSize(cursor);
            cursor.close();
        }
        return fileSize;
    }

    /** utility */
    private int getFileSize(final Cursor cursor) {
        int size = 0;
        if (cursor.moveToFirst()) {
            int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (idx > -1) {
                String picturePath = cursor.getString(idx);

                if (picturePath != null) {
                    size = getFileSizeFromFile(picturePath);
                }
            }
        }
        return size;
    }

    /**
     * Keys are (width, height) in microns and must match exactly; (0, 0) stands for "Auto".
     * Unmatched sizes are logged as "".
     */
    private static final Map<Pair<Integer, Integer>, String> MICRONS2MEDIASIZE;
    static {
        MICRONS2MEDIASIZE = new HashMap<>();
        MICRONS2MEDIASIZE.put(Pair.create(297000, 420000), "A3");
        MICRONS2MEDIASIZE.put(Pair.create(210000, 297000), "A4");
        MICRONS2MEDIASIZE.put(Pair.create(257000, 364000), "B4");
        MICRONS2MEDIASIZE.put(Pair.create(182000, 257000), "B5");
        MICRONS2MEDIASIZE.put(Pair.create(101600, 152400), "4x6(10 x 15cm)");
        MICRONS2MEDIASIZE.put(Pair.create(89000, 127000), "3.5x5(9 x 13cm)");
        MICRONS2MEDIASIZE.put(Pair.create(279000, 432000), "Ledger");
        MICRONS2MEDIASIZE.put(Pair.create(215900, 355600), "Legal");
        MICRONS2MEDIASIZE.put(Pair.create(215900, 279400), "Letter");
        MICRONS2MEDIASIZE.put(Pair.create(102000, 152000), "Japanese Hagaki"); // 10.2 x 15.2cm
        MICRONS2MEDIASIZE.put(Pair.create(127000, 178000), "5x7(13 x 18cm)");
        MICRONS2MEDIASIZE.put(Pair.create(120000, 120000), "4.7x4.7(12 x 12 mm)");
        MICRONS2MEDIASIZE.put(Pair.create(0, 0), "Auto");
        MICRONS2MEDIASIZE.put(Pair.create(91000, 55000), "2.4x 3.5(60 x 90 mm)");
    }

    /**
     * get is overridden so that any key missing from the map, null included, yields "OFF" instead
     * of null.
     */
    public static final Map<CDD.Duplex.Type, String> CDD2BR_DUPLEX
            = new EnumMap<CDD.Duplex.Type, String>(CDD.Duplex.Type.class){
        @Override
        public String get(Object key) {
            return containsKey(key) ? super.get(key) : "OFF";
        }
    };
    static {
        CDD2BR_DUPLEX.put(CDD.Duplex.Type.NO_DUPLEX,
                "OFF");
        CDD2BR_DUPLEX.put(CDD.Duplex.Type.SHORT_EDGE,
                "Flip on short edge");
        CDD2BR_DUPLEX.put(CDD.Duplex.Type.LONG_EDGE,
                "Flip on long edge");
    }

    /**
     * Names of log categories. In this class only Status is used, as the prefix of the status
     * section.
     */
    public enum Bfirst_Key {
        TopMenu,
        Copy,
        Scan,
        Status,
        FaxRx,
        FaxTx,
        Print,
        Share,
        Map,
        Web,
        Email,
        Save,
        Card,
    }
}
