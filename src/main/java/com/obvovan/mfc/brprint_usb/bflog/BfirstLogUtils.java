package com.obvovan.mfc.brprint_usb.bflog;

import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.ui.copy.CopyMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.rx.FaxRxActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.FilerMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PluginPrintIntentActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.scan.PluginScanIntentActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.scan.ScanMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.status.StatusActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.top.SubFuncActivity;
import com.obvovan.mfc.gcp.descriptor.CJT;

/**
 * Static helpers that turn app events into menu, function, loading, saving and send calls on the
 * BfirstLog singleton. Every public method returns at once, recording nothing, when analytics is
 * disabled. The private helpers have no such check and are only called after it.
 */
public class BfirstLogUtils {

    /**
     * Keys are enum constant names, so renaming a Bfirst_Key constant changes the logged text.
     */
    private static final java.lang.String KEY_PRINT      = BfirstLog.Bfirst_Key.Print.name();

    private static final java.lang.String KEY_SHARE      = BfirstLog.Bfirst_Key.Share.name();

    private static final java.lang.String KEY_WEB        = BfirstLog.Bfirst_Key.Web.name();

    private static final java.lang.String KEY_EMAIL      = BfirstLog.Bfirst_Key.Email.name();

    private static final java.lang.String KEY_SCAN       = BfirstLog.Bfirst_Key.Scan.name();

    private static final java.lang.String KEY_SAVE       = BfirstLog.Bfirst_Key.Save.name();

    private static final java.lang.String KEY_COPY       = BfirstLog.Bfirst_Key.Copy.name();

    private static final java.lang.String KEY_STATUS     = BfirstLog.Bfirst_Key.Status.name();

    private static final java.lang.String KEY_FAX_RX     = BfirstLog.Bfirst_Key.FaxRx.name();

    private static final java.lang.String KEY_FAX_TX     = BfirstLog.Bfirst_Key.FaxTx.name();

    private static final java.lang.String KEY_MAP        = BfirstLog.Bfirst_Key.Map.name();

    private static final java.lang.String KEY_TOP_MENU   = BfirstLog.Bfirst_Key.TopMenu.name();

    private static final java.lang.String KEY_CARD       = BfirstLog.Bfirst_Key.Card.name();
    /**
     * Send KEY_PRINT info for top menu.
     *
     * @param docType The document type.
     */
    public static void sendLogDocTypeFunctionInfo(final java.lang.String docType) {
        // docType is logged both as the top menu entry and as the print function detail.
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                .getInstance();
        instance.setMenuInfo(KEY_TOP_MENU, docType);
        instance.setFunctionInfo(KEY_PRINT, docType);
        instance.sendFunctionInfo();
    }

    /**
     * Send top menu info while enter the sub menu activity.
     *
     * @param activity the sub menu activity.
     */
    public static void sendTopMenuFunctionInfo(java.lang.Class<?> activity) {
        if (!isEnableAnalystics()) {
            return;
        }
        // A null class or the sub-function screen itself sends nothing.
        if (activity == null || SubFuncActivity.class.equals(activity)) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                .getInstance();
        // Each screen uses its own key for both the top menu value and the function; Status is the
        // only one whose function detail is empty.
        if (FilerMainActivity.class.equals(activity)) {
            instance.setMenuInfo(KEY_TOP_MENU, KEY_PRINT);
            instance.setFunctionInfo(KEY_PRINT, KEY_PRINT);
        } else if (ScanMainActivity.class.equals(activity)) {
            instance.setMenuInfo(KEY_TOP_MENU, KEY_SCAN);
            instance.setFunctionInfo(KEY_SCAN, KEY_SCAN);
        } else if (CopyMainActivity.class.equals(activity)) {
            instance.setMenuInfo(KEY_TOP_MENU, KEY_COPY);
            instance.setFunctionInfo(KEY_COPY, KEY_COPY);
        } else if (StatusActivity.class.equals(activity)) {
            instance.setMenuInfo(KEY_TOP_MENU, KEY_STATUS);
            instance.setFunctionInfo(KEY_STATUS, "");
        } else if (FaxRxActivity.class.equals(activity)) {
            instance.setMenuInfo(KEY_TOP_MENU, KEY_FAX_RX);
            instance.setFunctionInfo(KEY_FAX_RX, KEY_FAX_RX);
        } else if (FaxTxActivity.class.equals(activity)) {
            instance.setMenuInfo(KEY_TOP_MENU, KEY_FAX_TX);
            instance.setFunctionInfo(KEY_FAX_TX, KEY_FAX_TX);
        }
        instance.sendFunctionInfo();
    }


    /**
     * Send share print function info.
     *
     */
    public static void sendShareFunctionInfo() {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                .getInstance();
        // Device info is taken from the app's default device only when none is set yet, so a
        // device recorded earlier is kept.
        if (!instance.isHasDeviceInfo()) {
            instance.setDeviceInfo(
                    com.obvovan.mfc.brprint_usb.TheApp.getInstance()
                            .getDeviceList().getDefault());
        }
        // Shared print is logged with Share as menu and as function detail under the Print
        // function.
        instance.setMenuInfo(KEY_SHARE, KEY_SHARE);
        instance.setFunctionInfo(KEY_PRINT, KEY_SHARE);
        instance.sendFunctionInfo();
    }

    /**
     * Send plugin print function info.
     *
     */
    public static void sendPluginPrintFunctionInfo(PluginPrintIntentActivity.PluginPrintParams params) {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                .getInstance();
        if (!instance.isHasDeviceInfo()) {
            instance.setDeviceInfo(
                    com.obvovan.mfc.brprint_usb.TheApp.getInstance()
                            .getDeviceList().getDefault());
        }
        // The literal is the receiver of equals, so a null or unknown src falls through to plain
        // share instead of throwing; params itself must be non-null.
        if ("ipsplugin.app0".equals(params.getSrc())) {
            instance.setMenuInfo(KEY_SHARE, KEY_CARD);
            instance.setFunctionInfo(KEY_PRINT, KEY_CARD);
        } else if ("ipsplugin.app1".equals(params.getSrc())) {
            instance.setMenuInfo(KEY_SHARE, "Disk Print");
            instance.setFunctionInfo(KEY_PRINT, "Disk Print");
        } else {
            instance.setMenuInfo(KEY_SHARE, KEY_SHARE);
            instance.setFunctionInfo(KEY_PRINT, KEY_SHARE);
        }
        instance.sendFunctionInfo();
    }

    /**
     * Send plugin scan function info.
     *
     */
    public static void sendPluginScanFunctionInfo(PluginScanIntentActivity.PluginScanParams params) {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                .getInstance();
        if (!instance.isHasDeviceInfo()) {
            instance.setDeviceInfo(
                    com.obvovan.mfc.brprint_usb.TheApp.getInstance()
                            .getDeviceList().getDefault());
        }
        // Only "ipsplugin.app1" is told apart; every other src, including null, is logged as a
        // shared scan.
        if ("ipsplugin.app1".equals(params.getSrc())) {
            instance.setMenuInfo(KEY_SHARE, "Disk Copy");
            instance.setFunctionInfo(KEY_SCAN, "Disk Copy");
        } else {
            instance.setMenuInfo(KEY_SHARE, KEY_SCAN);
            instance.setFunctionInfo(KEY_SCAN, KEY_SHARE);
        }
        instance.sendFunctionInfo();
    }

    /**
     * Send print info to BrotherFirst server.
     *
     * @param ticket        The job ticket of the doc to print.
     * @param selectedPages The count of the printed doc.
     */
    public static void sendLogPrintInfo(
            final CJT.CloudJobTicket ticket, final int selectedPages) {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                .getInstance();
        // Print info is set before the send, and both run on the calling thread.
        instance.setPrintInfo(ticket, selectedPages);
        instance.sendPrintInfo();
    }

    /**
     * Send plug in info to BrotherFirst server. Only send info for MAP.
     *
     * @param pkgName The pkg name of send application.
     */
    public static void sendLogPluginInfo(final java.lang.String pkgName) {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                .getInstance();
        // Only the map print package produces a record; any other name, including null, returns
        // without sending.
        if ("com.obvovan.mfc.mapprint".equals(pkgName)) {
            instance.setMenuInfo(KEY_TOP_MENU, KEY_MAP);
            instance.setFunctionInfo(KEY_PRINT, KEY_MAP);
            instance.sendFunctionInfo();
        }
    }

    /**
     * Send copy info to BrotherFirst server.
     *
     * @param ticket           The job ticket of copy.
     * @param selectedListSize The size of the selected list.
     */
    public static void sendLogCopyInfo(final CJT.CloudJobTicket ticket,
                                        final int selectedListSize) {
        if (!isEnableAnalystics()) {
            return;
        }
        // The copy record is built and sent on a new thread, so the caller returns at once. The
        // set call comes before the send so the singleton holds this job's values when it goes
        // out.
        new java.lang.Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                        .getInstance();
                setBfLogCopyData(ticket, selectedListSize);
                instance.sendCopyInfo();
            }
        }).start();
    }

    /**
     * Send copy Scan info to BrotherFirst server.
     *
     * @param uuid   The uuid of the scan.
     * @param ticket The job ticket of copy.
     * @param scans  The saved scan file path of copy.
     */
    public static void sendLogCopyScanInfo(final java.lang.String uuid, final CJT.CloudJobTicket ticket, final java.lang.String[] scans) {
        if (!isEnableAnalystics()) {
            return;
        }
        new java.lang.Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                        .getInstance();
                java.util.List<android.net.Uri> uriList = new java.util.ArrayList<android.net.Uri>();
                // scans must be non-null. The loop runs on the worker thread, so a null array
                // fails there rather than in the caller. Each path is turned into a Uri with
                // Uri.parse.
                for (java.lang.String item : scans) {
                    uriList.add(android.net.Uri.parse(item));
                }
                setBfLogCopyScanData(uuid, ticket, uriList);
                instance.sendCopyScanInfo();
            }
        }).start();
    }

    /**
     * Send FaxRx info to BrotherFirst server.
     *
     * @param isSave Whether the FaxRx is saved or shared.
     * @param isJpeg Whether the FaxRx is jpg or pdf.
     * @param faxs   The array of the FaxRx.
     */
    public static void sendLogFaxRxInfo(final boolean isSave, final boolean isJpeg,
                                         final java.io.File[] faxs) {
        if (!isEnableAnalystics()) {
            return;
        }
        new java.lang.Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                        .getInstance();
                java.util.List<android.net.Uri> uriList = new java.util.ArrayList<android.net.Uri>();
                // Files become file-scheme Uris through Uri.fromFile, unlike the string paths
                // parsed in the copy-scan method. faxs must be non-null; a null array fails on the
                // worker thread.
                for (java.io.File item : faxs) {
                    uriList.add(android.net.Uri.fromFile(item));
                }
                setBfLogFaxRxData(isSave, isJpeg, uriList);
                instance.sendFaxRxInfo();
            }
        }).start();
    }

    /**
     * Send FaxRx print info to BrotherFirst server.
     *
     * @param ticket        The job ticket of FaxRx print.
     * @param selectedPages The count of page to print.
     */
    public static void sendLogFaxRxInfo(final CJT.CloudJobTicket ticket, final int selectedPages) {
        // This overload logs printing of received faxes and runs on the calling thread, unlike the
        // file-array overload above, which logs saving or sharing on a new thread.
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                .getInstance();
        setBfLogFaxRxPrintData(ticket, selectedPages);
        instance.sendFaxRxInfo();
    }

    /**
     * Send FaxTx info to BrotherFirst server.
     *
     * @param msg The FaxTx function.
     */
    public static void sendLogFaxTxInfo(final java.lang.String msg) {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                .getInstance();

        // msg becomes the FaxTx function detail; the menu is fixed to "FaxTx Preview" with the
        // FaxTx key.
        setBfLogFaxTxFunctionData(msg);
        setBfLogFaxTxMenuData();
        instance.sendFaxTxInfo();
    }

    /**
     * Send scan Scan info to BrotherFirst server.
     *
     * @param uuid          The uuid of the scan.
     * @param ticket        The job ticket of scan.
     * @param scans         The saved scan file path of scan.
     * @param scanEquipment The scan equipment of scan.
     * @param isFromCDScan  Whether the scan is a disk copy scan or not.
     */
    public static void sendLogScanInfo(final java.lang.String uuid,
                                        final CJT.ScanTicketSection ticket,
                                        final java.util.List<android.net.Uri> scans,
                                        final java.lang.String scanEquipment,
                                        final boolean isFromCDScan) {
        if (!isEnableAnalystics()) {
            return;
        }
        new java.lang.Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                        .getInstance();
                // Scan data and equipment are both stored before the send. setBfLogScanEquipment
                // checks the analytics flag again on its own.
                setBfLogScanData(uuid, ticket, scans, isFromCDScan);
                setBfLogScanEquipment(scanEquipment);
                instance.sendScanInfo();
            }
        }).start();
    }

    /**
     * Send Scan save info to BrotherFirst server.
     *
     * @param isSave Whether the scan is saved or shared.
     * @param isJpeg Whether the scan is jpg or pdf.
     * @param scans  The scan file to save.
     */
    public static void sendLogScanSaveShareInfo(final boolean isSave, final boolean isJpeg,
                                                 final java.util.List<android.net.Uri> scans) {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                .getInstance();
        setBfLogScanSaveShareData(isSave, isJpeg, scans);
        instance.sendScanSaveShareInfo();
    }

    /**
     * Send status info to BrotherFirst server.
     *
     * @param msg The detail info of status.
     */
    public static void sendLogStatusInfo(final java.lang.String msg) {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                .getInstance();
        setBfLogStatus(msg);
        instance.sendStatusInfo();
    }

    /**
     * Send FirmUpdate info to BrotherFirst server.
     *
     * @param fileName file name.
     * @param fileSize file size.
     */
    public static void sendLogFirmUpdateInfo(final java.lang.String fileName,
                                              final java.lang.String fileSize) {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog
                .getInstance();
        // Firmware updates use the fixed "Firm Update" label for menu and function; name and size
        // pass through as strings.
        instance.setMenuInfo("Firm Update", "Firm Update");
        instance.setFunctionInfo("Firm Update", "Firm Update");
        instance.setFirmUpdateInfo(fileName, fileSize);
        instance.sendFirmUpdateInfo();
    }

    /**
     * Send teaser page info.
     *
     * @param teaserPage The teaser page.
     */
    public static void sendTeaserPage(final java.lang.String teaserPage) {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        instance.setTeaserPage(teaserPage);
        instance.sendTeaserPage();
    }

    /**
     * Set device info to BrotherFirst.
     *
     * @param deviceBase The device info.
     */
    public static void setLogDeviceInfo(DeviceBase deviceBase) {
        if (!isEnableAnalystics()) {
            return;
        }
        // Only stores the device; nothing is sent.
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance().setDeviceInfo(deviceBase);
    }

    /**
     * Set Scan Equipment info to BrotherFirst.
     *
     * @param scanEquipment The scan equipment of scan.
     */
    public static void setBfLogScanEquipment(final java.lang.String scanEquipment) {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        instance.setScanEquipment(scanEquipment);
    }

    /**
     * Set plugin print info to BrotherFirst.
     *
     * @param params The plugin print params.
     * @param uris   The files to print.
     */
    public static void setBfLogPluginPrintData(final PluginPrintIntentActivity.PluginPrintParams params,
                                                final java.util.List<android.net.Uri> uris) {
        if (!isEnableAnalystics()) {
            return;
        }
        new java.lang.Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                // Only stores loading info; nothing is sent here. The type is always Share
                // whatever the source; the source only changes the menu label and the function,
                // and isCdLabelCopy matters only for the "ipsplugin.app1" source.
                com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
                java.lang.String function;
                if ("ipsplugin.app0".equals(params.getSrc())) {
                    function = KEY_CARD;
                    instance.setMenuInfo("Card Print Preview", KEY_PRINT);
                } else if ("ipsplugin.app1".equals(params.getSrc())) {
                    function = params.isCdLabelCopy() ? "Disk Copy Print" : "Disk Print";
                    instance.setMenuInfo("Disk Print Preview", KEY_PRINT);
                } else {
                    function = KEY_SHARE;
                    instance.setMenuInfo("Share Print Preview", KEY_PRINT);
                }
                instance.setFunctionInfo(KEY_PRINT, function);
                java.lang.String type = KEY_SHARE;
                instance.setLoadingInfo(KEY_SHARE, type, "", uris);
            }
        }).start();
    }


    /**
     * Set photo info to BrotherFirst.
     *
     * @param isFromShare Whether the photo is from share or not.
     * @param uris        The photos to print.
     * @param serviceId   The id of the cloud service, or -1 for none.
     */
    public static void setBfLogPhotoData(final boolean isFromShare, final java.util.List<android.net.Uri> uris,
                                          final int serviceId) {
        if (!isEnableAnalystics()) {
            return;
        }
        new java.lang.Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
                instance.setMenuInfo(isFromShare ? "Share Print Preview" : "Print Preview", KEY_PRINT);
                java.lang.String function = "Photo";
                // Service id 4 turns the photo function into "GoogleDrawings"; every other id,
                // including -1, keeps "Photo".
                if (serviceId == 4) {
                    function = "GoogleDrawings";
                }
                // The function info is recorded before the function variable is reused for loading
                // info, so the reassignments below do not change what was recorded here.
                instance.setFunctionInfo(KEY_PRINT, function);
                java.lang.String type = "Local";
                java.lang.String detail = "";
                // Cloud is checked before share here, so a cloud photo that also came through
                // share gets cloud loading info. Example: serviceId 4 with isFromShare true gives
                // function info "GoogleDrawings" and loading info "Cloud Services", "Cloud
                // Services", "GoogleDrive".
                if (serviceId != -1) {
                    function = "Cloud Services";
                    type = "Cloud Services";
                    detail = getDlFromByServiceId(serviceId);
                } else if (isFromShare) {
                    function = KEY_SHARE;
                    type = KEY_SHARE;
                }
                instance.setLoadingInfo(function, type, detail, uris);
            }
        }).start();
    }

    /**
     * Set map info to BrotherFirst.
     *
     * @param uris The maps to print.
     */
    public static void setBfLogMapData(final java.util.List<android.net.Uri> uris) {
        if (!isEnableAnalystics()) {
            return;
        }
        new java.lang.Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
                // Maps are always logged with the detail "Open from Others".
                instance.setMenuInfo("Print Preview", KEY_PRINT);
                instance.setFunctionInfo(KEY_PRINT, KEY_MAP);
                instance.setLoadingInfo(KEY_MAP, KEY_MAP, "Open from Others", uris);
            }
        }).start();
    }

    /**
     * Set web info to BrotherFirst.
     *
     * @param isFromShare Whether the page is from share or not.
     * @param serviceId   The id of the cloud service, or -1 for none.
     */
    public static void setBfLogWebData(final boolean isFromShare, final int serviceId) {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        instance.setMenuInfo(isFromShare ? "Share Print Preview" : "Print Preview", KEY_PRINT);
        instance.setFunctionInfo(KEY_PRINT, KEY_WEB);
        java.lang.String type = KEY_WEB;
        java.lang.String function = KEY_WEB;
        java.lang.String detail = "";
        // Share is checked before cloud, and only a page that is neither shared nor from a cloud
        // service gets "Web" as its detail. Example: isFromShare false and serviceId 2 give type
        // and function "Cloud Services" with detail "OneDrive".
        if (isFromShare) {
            type = KEY_SHARE;
            function = KEY_SHARE;
        } else if (serviceId != -1) {
            type = "Cloud Services";
            detail = getDlFromByServiceId(serviceId);
            function = "Cloud Services";
        } else {
            detail = KEY_WEB;
        }
        instance.setLoadingInfo(type, function, detail, null);
    }

    /**
     * Set email info to BrotherFirst.
     *
     * @param isHTML Whether the mail is html or text.
     */
    public static void setBfLogEmailData(final boolean isHTML) {
        if (!isEnableAnalystics()) {
            return;
        }
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        // Email loading info uses the Email key for function, type and detail, and passes no uris.
        instance.setMenuInfo("Print Preview", KEY_PRINT);
        java.lang.String function = isHTML ? "Html Email" : "Text Email";
        instance.setFunctionInfo(KEY_PRINT, function);
        instance.setLoadingInfo(KEY_EMAIL, KEY_EMAIL, KEY_EMAIL, null);
    }

    /**
     * Set doc info to BrotherFirst.
     *
     * @param isFromShare Whether the doc is from share or not.
     * @param serviceId   The id of the cloud service, or -1 for none.
     * @param mime        The mime type of the doc.
     * @param uri         The doc to print.
     */
    public static void setBfLogDocData(final boolean isFromShare, final int serviceId,
                                        final java.lang.String mime,
                                        final android.net.Uri uri) {
        if (!isEnableAnalystics()) {
            return;
        }
        new java.lang.Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
                instance.setMenuInfo(isFromShare ? "Share Print Preview" : "Print Preview", KEY_PRINT);
                boolean isGoogle = serviceId == 4;
                java.lang.String function = "";
                // Mime matching is exact. A mime outside these types, or null, leaves the function
                // empty. Example: the .docx mime with serviceId 4 gives "GoogleDocument", and with
                // any other id gives "Word".
                if ("application/pdf".equals(mime)) {
                    function = "PDF";
                } else if ("text/plain".equals(mime)) {
                    function = "Text";
                } else if ("application/msword".equals(mime)
                        || "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                        .equals(mime)) {
                    function = isGoogle ? "GoogleDocument" : "Word";
                } else if ("application/vnd.ms-powerpoint".equals(mime)
                        || "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                        .equals(mime)) {
                    function = isGoogle ? "GooglePresentation" : "PowerPoint";
                } else if ("application/vnd.ms-excel".equals(mime) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mime)) {
                    function = isGoogle ? "GoogleSpreadSheet" : "Excel";
                }
                instance.setFunctionInfo(KEY_PRINT, function);
                java.lang.String type = "";
                java.lang.String detail = "";
                // In this method share wins over cloud: a shared doc gets type and function
                // "Share" and an empty detail even when serviceId is set.
                if (isFromShare) {
                    type = KEY_SHARE;
                    function = KEY_SHARE;
                } else if (serviceId != -1) {
                    type = "Cloud Services";
                    detail = getDlFromByServiceId(serviceId);
                    function = "Cloud Services";
                } else {
                    type = "Local";
                    function = "Document";
                }
                // setLoadingInfo takes a list, so the single uri is wrapped; a null uri becomes a
                // null element.
                java.util.List<android.net.Uri> uris = new java.util.ArrayList<android.net.Uri>();
                uris.add(uri);
                instance.setLoadingInfo(function, type, detail, uris);
            }
        }).start();
    }

    /**
     * Set Scan info to BrotherFirst.
     *
     * @param uuid         The uuid of the scan.
     * @param ticket       The scan ticket.
     * @param scans        The scan file.
     * @param isFromCDScan Whether it is a disk copy scan or not.
     */
    private static void setBfLogScanData(final java.lang.String uuid,
                                          final CJT.ScanTicketSection ticket,
                                          final java.util.List<android.net.Uri> scans,
                                          final boolean isFromCDScan) {
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        // A disk copy scan uses "Disk Copy Scan" for menu and function instead of the Scan keys.
        if (isFromCDScan) {
            instance.setMenuInfo("Disk Copy Scan", "Disk Copy Scan");
            instance.setFunctionInfo("Disk Copy Scan", "Disk Copy Scan");
        } else {
            instance.setMenuInfo(KEY_SCAN, KEY_SCAN);
            instance.setFunctionInfo(KEY_SCAN, KEY_SCAN);

        }
        instance.setScanInfo(uuid, ticket, scans);
    }


    /**
     * Set Scan save or share info to BrotherFirst.
     *
     * @param isSave Whether the scan is saved or shared.
     * @param isJpeg Whether the scan file is jpg or pdf.
     * @param scans  The scan file.
     */
    private static void setBfLogScanSaveShareData(final boolean isSave, final boolean isJpeg,
                                                   final java.util.List<android.net.Uri> scans) {
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        // isSave false means shared, and the same word goes to the menu, the function and the
        // saving type. Example: isSave false and isJpeg true give menu "Scanned Image" / "Share"
        // and saving info "JPEG", "Share".
        java.lang.String type = KEY_SAVE;
        if (!isSave) {
            type = KEY_SHARE;
        }
        instance.setMenuInfo("Scanned Image", type);
        instance.setFunctionInfo("Scanned Image", type);
        instance.setSavingInfo(isJpeg ? "JPEG" : "PDF", type, scans);
    }


    /**
     * Set copy info to BrotherFirst.
     *
     * @param ticket           The copy ticket.
     * @param selectedListSize The size of the selected list.
     */
    private static void setBfLogCopyData(final CJT.CloudJobTicket ticket,
                                          final int selectedListSize) {
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        // Copy jobs are logged under "Copy Preview" with the Copy key, and the copy ticket goes
        // through setPrintInfo.
        instance.setMenuInfo("Copy Preview", KEY_COPY);
        instance.setFunctionInfo("Copy Preview", KEY_COPY);
        instance.setPrintInfo(ticket, selectedListSize);
    }

    /**
     * Set copy scan info to BrotherFirst.
     *
     * @param uuid   The uuid of the scan.
     * @param ticket The copy ticket.
     * @param scans  The scan file path.
     */
    private static void setBfLogCopyScanData(final java.lang.String uuid,
                                              final CJT.CloudJobTicket ticket,
                                              final java.util.List<android.net.Uri> scans) {
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        instance.setMenuInfo("Copy Preview", KEY_SCAN);
        instance.setFunctionInfo("Copy Preview", KEY_SCAN);
        // ticket must be non-null; only its scan section is logged.
        instance.setScanInfo(uuid, ticket.getScan(), scans);
    }


    /**
     * Set faxTx menu info to BrotherFirst.
     */
    private static void setBfLogFaxTxMenuData() {
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        instance.setMenuInfo("FaxTx Preview", KEY_FAX_TX);
    }

    /**
     * Set faxTx function info to BrotherFirst.
     *
     * @param msg The FaxTx function.
     */
    private static void setBfLogFaxTxFunctionData(final String msg) {
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        instance.setFunctionInfo(KEY_FAX_TX, msg);
    }

    /**
     * Set faxTx scan info to BrotherFirst.
     *
     * @param uuid         The uuid of the scan.
     * @param scanFileList The scan file path.
     * @param scanTicket   The scan ticket.
     */
    public static void setBfLogFaxTxScanData(final java.lang.String uuid, final java.util.List<android.net.Uri> scanFileList, final CJT.CloudJobTicket scanTicket) {
        if (!isEnableAnalystics()) {
            return;
        }
        new java.lang.Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                // Only stores scan info; nothing is sent here. scanTicket must be non-null because
                // getScan is called on it on the worker thread.
                com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
                instance.setScanInfo(uuid, scanTicket.getScan(), scanFileList);
            }
        }).start();
    }

    /**
     * Set faxRx info to BrotherFirst.
     *
     * @param isSave Whether the FaxRx is saved or shared.
     * @param isJpeg Whether the FaxRx file is jpg or pdf.
     * @param faxs   The FaxRx file.
     */
    private static void setBfLogFaxRxData(final boolean isSave, final boolean isJpeg,
                                           java.util.List<android.net.Uri> faxs) {
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        // Example: isSave true and isJpeg false give function detail "Save FaxRx" and saving info
        // "PDF", "Save FaxRx".
        java.lang.String type = "Save FaxRx";
        if (!isSave) {
            type = "Share FaxRx";
        }
        java.lang.String saveType = isJpeg ? "JPEG" : "PDF";
        instance.setMenuInfo("FaxRx Image", KEY_FAX_RX);
        instance.setFunctionInfo(KEY_FAX_RX, type);
        instance.setSavingInfo(saveType, type, faxs);
    }

    /**
     * Set FaxRx Print info to BrotherFirst.
     *
     * @param ticket        The job ticket of FaxRx print.
     * @param selectedPages The count of page to print.
     */
    private static void setBfLogFaxRxPrintData(CJT.CloudJobTicket ticket, int selectedPages) {
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        instance.setMenuInfo("FaxRx Image", KEY_FAX_RX);
        instance.setFunctionInfo(KEY_FAX_RX, "Print FaxRx");
        instance.setPrintInfo(ticket, selectedPages);
    }

    /**
     * Set status info to BrotherFirst.
     *
     * @param msg The detail info of status.
     */
    private static void setBfLogStatus(final java.lang.String msg) {
        com.obvovan.mfc.brprint_usb.bflog.BfirstLog instance = com.obvovan.mfc.brprint_usb.bflog.BfirstLog.getInstance();
        instance.setMenuInfo(KEY_STATUS, KEY_STATUS);
        instance.setFunctionInfo(KEY_STATUS, KEY_STATUS);
        instance.setStatusInfo(msg);
    }

    /**
     * To find out if the service is available.
     *
     * @return true for enable service.
     */
    private static boolean isEnableAnalystics() {
        // Read on every call, so a change of the setting applies from the next call on.
        return com.obvovan.mfc.brprint_usb.TheApp.getInstance().isEnableAnalytics();
    }

    /**
     * Get the dl from by service Id.
     *
     * @param serviceId The id of service.
     */
    private static java.lang.String getDlFromByServiceId(int serviceId) {
        java.lang.String dlFrom = "";
        // Ids 1 to 4 map to service names. Any other id, including -1, yields an empty string,
        // which is why callers only call this after ruling out -1.
        switch (serviceId) {
            case 1:
                dlFrom = "Dropbox";
                break;
            case 2:
                dlFrom = "OneDrive";
                break;
            case 3:
                dlFrom = "Evernote";
                break;
            case 4:
                dlFrom = "GoogleDrive";
                break;
            default:
                break;
        }
        return dlFrom;
    }
}
