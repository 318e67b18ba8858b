/*
 * A Wi-Fi device whose address is unknown until an NFC handover completes. It starts with a
 * placeholder address from TheApp.createNullInet and a null MIB adapter, and its own address
 * refresh and restore hooks do nothing, so onDeviceChanged is the only path that changes its
 * address. onDeviceChanged reads the handover result, stores the address, enables the real MIB
 * adapter only for a non-placeholder address, and passes the address to the print or scan
 * connector. It then sets the node name from the device OID. Printer and scanner support are
 * always reported as present.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.print.WifiPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.WifiScannerAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.stub.NullMibAdapter;
import com.obvovan.mfc.handover.HandOverController;
import com.obvovan.mfc.handover.HoEvent;
import com.obvovan.mfc.mfcpcontrol.mib.MibPortAdapter;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.network.NetworkDelayConnector;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

public class NfcDevice extends WifiDevice implements HandOverController.HoCheckAdapter {
    /** for initialize trick */
    private final InetAddress NULL_INET = TheApp.createNullInet();

    // ----------

    public static enum PostHandoverFunction {
        Print, Scan,
    }

    private static final String TAG = "" + NfcDevice.class.getSimpleName();

    private final Handler handler;
    /**
     * Held back until a handover yields a real address; the constructor gives the superclass
     * NullMibAdapter.SELF instead, so no MIB access happens before that.
     */
    private final MibPortAdapter enableMibPortAdapter;

    public NfcDevice(Context context, UUID uuid, Handler handler, MibPortAdapter enableMibPortAdapter) {
        super(context, uuid, handler, NullMibAdapter.SELF);
        this.handler = handler;
        this.enableMibPortAdapter = enableMibPortAdapter;
        // null inet as spec.
        super.setInetAddress(NULL_INET);
    }

    /**
     * The address changes only through onDeviceChanged, never by a refresh.
     */
    @Override
    public void updateInetAddress() {
        // nop;
    }

    @Override
    public void onRestore() {
        Log.i(TAG, "onRestore (ignored)");
    }

    /**
     * Note: anytime, true
     */
    @Override
    public boolean hasPrinterAdapter() {
        Log.i(TAG, "hasPrinterAdapter (force true)");
        return true;
    }

    /**
     * Note: anytime, true
     */
    @Override
    public boolean hasScannerAdapter() {
        Log.i(TAG, "hasScannerAdapter (force true)");
        return true;
    }


    /**
     * ハンドオーバー結果のアドレスをデバイスとコネクタに反映する。
     */
    public void onDeviceChanged(HandOverController that, PostHandoverFunction function) {
        // If the controller has no result yet, the device is left exactly as it was.
        Log.i(TAG, "onDeviceChanged(" + that);
        final HoEvent.Result hoResult = that.getHoResult();
        if (hoResult == null) return;

        final InetAddress _hoResult_inetAddress = Preconditions
                .checkNotNull(hoResult.getInetAddress(), "_hoResult inetAddress=null");

        // Example: a handover that returns the placeholder address keeps NullMibAdapter.SELF; any
        // other address switches to enableMibPortAdapter.
        final MibPortAdapter addMibPortAdapter =
                (NULL_INET.equals(_hoResult_inetAddress))
                        ? NullMibAdapter.SELF
                        : enableMibPortAdapter;
        // Address and MIB adapter are set before the connector is told, so the connector works on
        // an updated device.
        super.setInetAddress(_hoResult_inetAddress);
        super.setMibPortAdapter(addMibPortAdapter);

        // The casts assume the adapters are the Wi-Fi kinds using a NetworkDelayConnector; a
        // NotHasCapabilityException is only printed, any other exception goes to
        // TheApp.failThrowable, and both paths go on to set the node name.
        try {
            if (function == PostHandoverFunction.Print){
                NetworkDelayConnector connector = (NetworkDelayConnector) ((WifiPrinterAdapter) super.getPrinterAdapter()).getConnector();
                connector.postHandover(akaCoreInetAddress(_hoResult_inetAddress), ConnectorDescriptor.Function.Print);
            }
            else if (function == PostHandoverFunction.Scan){
                NetworkDelayConnector connector = (NetworkDelayConnector) ((WifiScannerAdapter) super.getScannerAdapter()).getConnector();
                connector.postHandover(akaCoreInetAddress(_hoResult_inetAddress), ConnectorDescriptor.Function.Scan);
            }
        } catch (NotHasCapabilityException e) {
            e.printStackTrace();
        } catch (Exception e){
            TheApp.failThrowable(TAG, e);
        }

        // Falls back to "#dummynodename#" when the OID node has no value.
        super.setNodeName(
                Preconditions.checkNotNull(super.getOid().node().getValueOrDefault("#dummynodename#"))
        );
    }

    /**
     * @return address string without '/'
     */
    public static String akaCoreInetAddress(InetAddress inetAddress) {
        return inetAddress.getHostAddress();
    }


    @Override
    public InetAddress getInetAddressByNode(String node) throws UnknownHostException {
        return super.getInetAddress();
    }

    @Override
    public String getFriendlyName() {
        return super.getContext().getString(R.string.name_nfc);
    }

    private Drawable refThumbDrawable = null;

    @Override
    public Drawable getThumbnail() {
        // While refThumbDrawable is null, the drawable resource is loaded again on every call.
        return (refThumbDrawable == null)
                ? getContext().getResources().getDrawable(R.drawable.databindingsample_icon_documents)
                : refThumbDrawable;
    }

    @Override
    public String toString() {
        return "NfcDevice("
                + "NULL_INET=" + NULL_INET
                + ", handler=" + handler
                + ", enableMibPortAdapter=" + enableMibPortAdapter
                + ", refThumbDrawable=" + refThumbDrawable
                + ")";
    }
}
