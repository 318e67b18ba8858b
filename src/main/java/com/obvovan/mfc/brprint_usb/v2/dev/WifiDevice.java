/*
 * Models a device reached over the network and serialized by Gson through its @Expose fields. It
 * keeps the device's IP address current by asking the device for its node name and comparing it
 * with the stored one. Capability flags read from MIB values in onRestore decide whether fax,
 * Phoenix, scanner and printer adapters are offered. The address refresh in updateInetAddress is
 * throttled and runs whenever the address is read, including from the OidFactory, the fax adapter
 * and getPhoenixNodeName. Printer and scanner adapters validate a NetworkConnector before each
 * job.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.annotations.Uty;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.WifiFaxTxAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ResponseFeed;
import com.obvovan.mfc.brprint_usb.v2.dev.print.SubmitParams;
import com.obvovan.mfc.brprint_usb.v2.dev.print.WifiPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.BrScanException;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.WifiScannerAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.mfcpcontrol.mib.MibPortAdapter;
import com.obvovan.mfc.phoenix.PhoenixControl;
import com.obvovan.mfc.phoenix.serio.SerioControl;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.socket.InvalidJobParametersException;
import com.obvovan.sdk.network.NetworkConnector;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

public class WifiDevice extends DeviceBase implements SerioControl.ConfigInterface {

    private static final String TAG = "" + WifiDevice.class.getSimpleName();

    @Expose
    @SerializedName("nodeName")
    private String nodeName = "#dummynodename#";

    /**
     * Rejects null because updateInetAddress calls equalsIgnoreCase on the stored node name.
     */
    public void setNodeName(String nodeName) {
        if (nodeName == null) {
            throw new NullPointerException("nodeName");
        }
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    @Expose
    @SerializedName("selectPrinterType")
    private String selectPrinterType;

    public void setSelectPrinterType(String selectPrinterType) {
        if (selectPrinterType == null) {
            throw new NullPointerException("selectPrinterType");
        }
        this.selectPrinterType = selectPrinterType;
    }

    public String getSelectPrinterType() {
        return selectPrinterType;
    }

    private final Handler handler;

    public Handler getHandler() {
        return handler;
    }

    @Expose
    @SerializedName("hasPrinterAdapter")
    private boolean hasPrinterAdapter;

    public void setHasPrinterAdapter(boolean b) {
        hasPrinterAdapter = b;
    }

    /**
     * Rebuilt on every getPrinterAdapter call; the field only holds the latest instance for
     * toString.
     */
    private GenericPrinterAdapter printerAdapter = null;

    @Expose
    @SerializedName("hasScannerAdapter")
    private boolean hasScannerAdapter;

    public void setHasScannerAdapter(boolean b) {
        hasScannerAdapter = b;
    }

    private GenericScannerAdapter scannerAdapter;

    private PhoenixControl phoenixControl;

    private String connectorType = "WiFiDevice";

    /**
     * Sentinel meaning no known address; inetAddress starts at it, and updateInetAddress falls
     * back to it when no address can be found.
     */
    private final InetAddress NULL_INET;

    private InetAddress inetAddress;

    @Expose
    @SerializedName("mibvalBrFaxSupported")
    private OidFactory.BrSupported mibvalBrFaxSupported = OidFactory.BrSupported.NotSupported;

    @Expose
    @SerializedName("mibvalBrPhoenixSupported")
    private OidFactory.BrSupported mibvalBrPhoenixSupported = OidFactory.BrSupported.NotSupported;

    @Expose
    @SerializedName("mibvalBrNetScannerSupported")
    private OidFactory.BrSupported mibvalBrNetScannerSupported = OidFactory.BrSupported.NotSupported;

    @Expose
    @SerializedName("mibvalBrPhoenixEnable")
    private OidFactory.BrEnable mibvalBrPhoenixEnable = OidFactory.BrEnable.Disable;

    @Expose
    @SerializedName("mibvalBrMySoraClientStatus")
    private OidFactory.BrMySoraClientStatus mibvalBrMySoraClientStatus = OidFactory.BrMySoraClientStatus.Unregistered;

    public OidFactory.BrMySoraClientStatus getMibvalBrMySoraClientStatus() {
        return mibvalBrMySoraClientStatus;
    }

    @Expose
    @SerializedName("mibvalBrPhoenixVersion")
    private int mibvalBrPhoenixVersion = 0;

    /**
     * Created on the first node-name mismatch with the address and node name at that moment, then
     * reused for every later search.
     */
    private TryUpdatingInetAddress tryUpdatingIp = null;

    @Expose
    @SerializedName("hasEWS")
    private boolean hasEWS = false;

    public boolean isHasEWS() {
        return hasEWS;
    }

    public void setHasEWS(boolean hasEWS) {
        this.hasEWS = hasEWS;
    }

    /**
     * Time of the last finished refresh in milliseconds. It is -1 while a refresh runs, which
     * makes the throttle check fail.
     */
    private long lastTime = 0;

    private WifiFaxTxAdapter refWifiFaxTxAdapter = null;

    /**
     * Created lazily. The subclass routes every address lookup through this device's
     * getInetAddress, so each MIB query may first refresh the address. updateInetAddress can
     * replace refOid with the OidFactory that confirmed the node name.
     */
    @Override
    public OidFactory getOid() {
        if (refOid != null) {
            return refOid;
        }
        refOid = new OidFactory(Preconditions.checkNotNull(getMibPortAdapter())) {
            @Override
            protected InetAddress getInetAddress() {
                return WifiDevice.this.getInetAddress();
            }
        };
        return refOid;
    }

    public WifiDevice(Context context, UUID uuid, Handler handler, MibPortAdapter mibPortAdapter) {
        super(context, uuid);
        this.handler = handler;
        // NULL_INET must be set before inetAddress, which starts at the sentinel until the first
        // successful refresh.
        this.NULL_INET = TheApp.createNullInet();
        this.inetAddress = NULL_INET;
        this.mibPortAdapter = mibPortAdapter;
    }

    /**
     * Each MIB value is refreshed from the device with the stored value as the default, so a
     * failed read keeps what was deserialized. checkNotNull guards the value just assigned. The
     * thumbnail is fetched only when absent, and an IOException leaves it null so the next restore
     * tries again.
     */
    @Override
    public void onRestore() {

        Log.i(TAG, "onRestore");

        mibvalBrPhoenixVersion = getOid().brPhoenixVersion().getValueOrDefault(mibvalBrPhoenixVersion);
        Preconditions.checkNotNull(mibvalBrFaxSupported = getOid().brFaxSupported().getValueOrDefault(mibvalBrFaxSupported));
        Preconditions.checkNotNull(mibvalBrPhoenixSupported = getOid().brPhoenixSupported().getValueOrDefault(mibvalBrPhoenixSupported));
        Preconditions.checkNotNull(mibvalBrPhoenixEnable = getOid().brPhoenixEnable().getValueOrDefault(mibvalBrPhoenixEnable));

        Preconditions.checkNotNull(mibvalBrMySoraClientStatus = getOid().brMySoraClientStatus().getValueOrDefault(mibvalBrMySoraClientStatus));

        if (getThumbnail() == null) {
            try {
                setThumbnail(DeviceFactory.getIcon(getContext(), getOid(), getInetAddress(), getNodeName()));
            } catch (IOException e) {
                ;
            }
        }

        Log.i(TAG, this.toString());
    }

    public synchronized InetAddress getInetAddress() {
        updateInetAddress();
        return inetAddress;
    }

    public synchronized void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    /**
     * The refresh interval is 10 seconds while a real address is held and 1 second while holding
     * the sentinel, so a lost device is retried sooner. For example, with lastTime = 5000 and now
     * = 12000, the elapsed 7000 ms is skipped for a real address but triggers a refresh for the
     * sentinel. Without a network it returns before touching lastTime, so the next call checks
     * again.
     */
    public synchronized void updateInetAddress() {

        long KEEP_LATENCY = 10 * 1000;
        if (NULL_INET.equals(inetAddress)) {
            KEEP_LATENCY = 1 * 1000;
        }

        if ((lastTime >= 0) && (System.currentTimeMillis() - lastTime >= KEEP_LATENCY)) {

            if (!InetUtil.isNetWorkConnected(TheApp.getInstance())) {
                return;
            }

            try {

                lastTime = -1;
                OidFactory tmpOid = new OidFactory(getMibPortAdapter());
                // The connector identifier is used only when the current address is the sentinel;
                // otherwise the current address is checked.
                InetAddress tmpInetAddress = InetAddress
                        .getByName(getConnector() == null ? "" : (String) getConnector()
                                .getConnectorIdentifier());
                if (inetAddress.getHostAddress().equals(NULL_INET.getHostAddress())) {
                    tmpOid.setInetAddress(tmpInetAddress);
                } else {
                    tmpOid.setInetAddress(inetAddress);
                    tmpInetAddress = inetAddress;
                }
                String tmpNodeNameString = tmpOid.node().getValueOrDefault("");
                // On a match, the address that was queried is adopted.
                if (nodeName.equalsIgnoreCase(tmpNodeNameString)) {
                    inetAddress = tmpInetAddress;
                    refOid = tmpOid;
                } else {
                    // On a mismatch the device may have changed address, so it searches for the
                    // node name and falls back to the sentinel when none is found.
                    if (tryUpdatingIp == null) {
                        tryUpdatingIp = new TryUpdatingInetAddress(super.getContext(), inetAddress, nodeName);
                    }
                    inetAddress = Uty.nonNull(tryUpdatingIp.getUpdatedInetAddress(1), NULL_INET);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs even after an exception, which restores the throttle after a failed attempt
                // instead of leaving lastTime at -1.
                lastTime = System.currentTimeMillis();
            }
        } else {
            Log.w(TAG, "updateInetAddress skip because interval < " + KEEP_LATENCY);
        }
    }

    public synchronized void stopUpdateInetAddress() {
        if (tryUpdatingIp != null) {
            tryUpdatingIp.stopUpdateInetAddress();
        }
    }

    /**
     * Requires Phoenix version 3 or higher; for example version 2 with fax Supported still returns
     * false.
     */
    @Override
    public boolean hasFaxTxAdapter() {
        return (mibvalBrPhoenixVersion >= 3)
                && OidFactory.BrSupported.Supported.equals(mibvalBrFaxSupported);
    }

    @Override
    public GenericPrinterAdapter getFaxTxAdapter() throws NotHasCapabilityException {
        if (!hasFaxTxAdapter()) {
            throw new NotHasCapabilityException("this device does not have FAX Transmission Capability");
        }
        if (refWifiFaxTxAdapter != null) {
            return refWifiFaxTxAdapter;
        }
        // Cached after the first call. Each submit refreshes the address first, so a fax goes to
        // the device's current IP.
        refWifiFaxTxAdapter = new WifiFaxTxAdapter(getContext(), this) {

            @Override
            public ResponseFeed submit(SubmitParams params, GenericTaskProgressListener threadCancelable) throws InterruptedException {
                WifiDevice.this.updateInetAddress();
                return super.submit(params, threadCancelable);
            }
        };
        return refWifiFaxTxAdapter;
    }

    /**
     * All three MIB values must agree: supported, enabled and version 3 or higher. A device that
     * supports Phoenix but has it disabled returns false.
     */
    @Override
    public boolean hasPhoenixAdapter() {
        return OidFactory.BrSupported.Supported.equals(mibvalBrPhoenixSupported)
                && OidFactory.BrEnable.Enable.equals(mibvalBrPhoenixEnable)
                && mibvalBrPhoenixVersion >= 3;
    }

    @Override
    public PhoenixControl getPhoenixAdapter() throws NotHasCapabilityException {
        if (!hasPhoenixAdapter()) {
            throw new NotHasCapabilityException("hasPhoenixAdapter()=false");
        }
        if (phoenixControl != null) {
            return phoenixControl;
        }
        phoenixControl = new PhoenixControl(this);
        return phoenixControl;
    }

    @Override
    public boolean hasScannerAdapter() {
        return hasScannerAdapter;
    }

    @Override
    public GenericScannerAdapter getScannerAdapter() throws NotHasCapabilityException {
        // A new adapter replaces the previous one on every call. Each scan validates a
        // NetworkConnector before scanning; other connector types scan without that check.
        if (hasScannerAdapter()) {
            scannerAdapter = new WifiScannerAdapter(getContext(), Preconditions.checkNotNull(getConnector())) {

                @Override
                public List<Uri> scan(com.obvovan.mfc.brprint_usb.v2.dev.scan.SubmitParams param, GenericTaskProgressListener listener) throws BrScanException {
                    IConnector connector = getConnector();
                    if (connector instanceof NetworkConnector) {
                        ((NetworkConnector) connector).validate();
                    }
                    return super.scan(param, listener);
                }

            };
        } else {
            throw new NotHasCapabilityException("scanner");
        }

        return scannerAdapter;
    }

    @Override
    public boolean hasPrinterAdapter() {
        return hasPrinterAdapter;
    }

    @Override
    public GenericPrinterAdapter getPrinterAdapter() throws NotHasCapabilityException {
        if (hasPrinterAdapter()) {
            printerAdapter = new WifiPrinterAdapter(getContext(), Preconditions.checkNotNull(getConnector())) {

                @Override
                public ResponseFeed submit(SubmitParams printParams, GenericTaskProgressListener threadCancelable) throws InterruptedException, InvalidJobParametersException {
                    IConnector connector = getConnector();
                    if (connector instanceof NetworkConnector) {
                        ((NetworkConnector) connector).validate();
                    }
                    return super.submit(printParams, threadCancelable);
                }

            };
        } else {
            throw new NotHasCapabilityException("hasPrinterAdapter=false");
        }

        return printerAdapter;
    }

    /**
     * Returns fixed values whatever the device, as do getPhoenixUA and getPhoenixUsername.
     */
    @Override
    public String getPhoenixPassword() {
        return "0000";
    }

    @Override
    public String getPhoenixUA() {
        return "ips";
    }

    @Override
    public String getPhoenixUsername() {
        return "Public";
    }

    @Override
    public String getPhoenixNodeName() throws IOException {
        // The node name used for Phoenix is the current IP text, so this call may trigger an
        // address refresh. The setting mfc.device.https.port, when set, names the web API's port.
        final String port = System.getProperty("mfc.device.https.port");
        return Preconditions.checkNotNull(getInetAddress().getHostAddress(), "getHostAddress=null") + (port == null ? "" : ":" + port);
    }

    /**
     * Written to the log by onRestore, so it includes the cached adapters and the refresh state as
     * well as the serialized fields.
     */
    @Override
    public String toString() {
        return "WifiDevice(" +
                ("nodeName=" + nodeName) +
                (", inetAddress=" + inetAddress) +
                (", selectPrinterType=" + selectPrinterType) +
                (", handler=" + handler) +
                (", hasPrinterAdapter=" + hasPrinterAdapter) +
                (", printerAdapter=" + printerAdapter) +
                (", hasScannerAdapter=" + hasScannerAdapter) +
                (", scannerAdapter=" + scannerAdapter) +
                (", phoenixControl=" + phoenixControl) +
                (", connectorType=" + connectorType) +
                (", NULL_INET=" + NULL_INET) +
                (", mibvalBrFaxSupported=" + mibvalBrFaxSupported) +
                (", mibvalBrPhoenixSupported=" + mibvalBrPhoenixSupported) +
                (", mibvalBrNetScannerSupported=" + mibvalBrNetScannerSupported) +
                (", mibvalBrPhoenixEnable=" + mibvalBrPhoenixEnable) +
                (", mibvalBrMySoraClientStatus=" + mibvalBrMySoraClientStatus) +
                (", mibvalBrPhoenixVersion=" + mibvalBrPhoenixVersion) +
                (", tryUpdatingIp=" + tryUpdatingIp) +
                (", hasEWS=" + hasEWS) +
                (", lastTime=" + lastTime) +
                (", refWifiFaxTxAdapter=" + refWifiFaxTxAdapter) +
                ")";
    }

}
