/*
 * Builds the NDEF message this device offers over Android Beam and routes parsed handover events
 * to whoever handles them. When a push is requested, getNdefMessage reads the activity's Wi-Fi
 * connection and the Wi-Fi Direct group and connection info from the base class's P2P control. It
 * packs whatever of these is available into an NdefBBeam request, whose service command comes from
 * the current listen mode. callOnEvent offers each incoming event to the attached fragments first
 * and then to the activity.
 */
package com.obvovan.mfc.bbeam.nfc.uty;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.obvovan.mfc.bbeam.nfc.NdefBBeam;
import com.obvovan.mfc.bbeam.nfc.NwInfo;
import com.obvovan.mfc.handover.HoEvent;
import com.obvovan.mfc.handover.OnHoEventListener;
import com.obvovan.mfc.handover.OnNewIntentListener;
import com.obvovan.mfc.handover.WifiP2PForegroundControl;

import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.logging.Logger;

import org.json.JSONException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BBeamControlFragment extends BBeamControlFragmentBase implements NfcAdapter.CreateNdefMessageCallback, OnNewIntentListener {

    private static final Logger log = Logger.getLogger(BBeamControlFragment.class.getName());

    public BBeamControlFragment() {
    }

    @Override
    protected void callOnEvent(final HoEvent e) {
        // Fragments are asked in FragmentManager order, and the first whose onMfcHoEvent returns
        // true consumes the event.
        final FragmentActivity activity = getActivity();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The support FragmentManager's list may hold null slots, so these are skipped.
            if (fragment != null) {
                if (fragment instanceof OnHoEventListener) {
                    if (((OnHoEventListener) fragment).onMfcHoEvent(this, e)) {
                        return;
                    }
                }
            }
        }
        // The activity only sees events that no fragment consumed, and its return value is not
        // used.
        if (activity instanceof OnHoEventListener) {
            ((OnHoEventListener) activity).onMfcHoEvent(this, e);
        }
    }

    @Override
    protected NdefMessage getNdefMessage(final NfcEvent event) throws InterruptedException, GeneralSecurityException, JSONException {

        // Each lookup is guarded, so a detached fragment, missing Wi-Fi service or disabled Wi-Fi
        // just leaves out the matching NwInfo rather than throwing.
        final Activity activity = this.activity;
        final Context context = (activity != null) ? activity.getApplicationContext() : null;
        final WifiManager wifiManager = (context != null) ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;
        final WifiInfo wifiInfo = (wifiManager != null && wifiManager.isWifiEnabled()) ? wifiManager.getConnectionInfo() : null;
        final WifiP2PForegroundControl p2pControl = getP2pControl();
        // Either P2P query may yield null, and the P2P entry below needs both the group and the
        // group owner address.
        final WifiP2pGroup wifiP2pGroup = (p2pControl != null) ? p2pControl.requestGroupInfo(300, null) : null;
        final WifiP2pInfo wifiP2pInfo = (p2pControl != null) ? p2pControl.requestConnectionInfo(300, null) : null;
        final InetAddress groupOwnerAddress = (wifiP2pInfo != null) ? wifiP2pInfo.groupOwnerAddress : null;

        // The service command follows the listen mode, e.g. PrintReady gives PRINT and ScanReady
        // gives SCAN.
        NdefBBeam ndefBBeam = new NdefBBeam()
                .initRequestConfig()
                .setRequestSvcCmd(getNfcListenMode().getBbeamRequestSvcCmd());

        // The infrastructure entry goes in before the P2P entry, and with neither available the
        // request carries no NwInfo at all.
        if (wifiInfo != null)
            ndefBBeam.addNwInfo(NwInfo.fromInfrastructure(wifiInfo));
        if (wifiP2pGroup != null && groupOwnerAddress != null)
            ndefBBeam.addNwInfo(NwInfo.fromWifiP2p(wifiP2pGroup, groupOwnerAddress));

        log.log(BBeamLogLevel.DEBUG, "createNdefMessage >> NdefBBeam(" + ndefBBeam);

        // Any exception thrown here reaches createNdefMessage, which answers with
        // INVALID_NDEF_REQUEST instead.
        return ndefBBeam.toNdefMessage();
    }
}
