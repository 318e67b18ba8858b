/*
 * Represents a handover request read over NFC and carries it out. The event holds a vendor record,
 * a handover-select record, an optional pull-print record and the listen mode active when the tag
 * was read. checkNotError must pass before executeHandover runs. executeHandover takes one of two
 * paths. In EasySetup mode, doEasySetup pings the addresses in the NI records of the CC entries,
 * then falls back to a Wi-Fi Direct connection built from the WSC record. Otherwise doHandover
 * walks the carrier list in order and returns the first record that a ping, a P2P connect or a
 * local Wi-Fi join reaches. Both loops stop with InterruptedException when the thread is
 * interrupted between candidates.
 */
package com.obvovan.mfc.handover;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamLogLevel;
import com.obvovan.mfc.mbeam.exception.MBeamMachineDisableException;
import com.obvovan.mfc.mbeam.exception.MBeamNotCapableException;
import com.obvovan.mfc.mbeam.nfc.NdefBrother;
import com.obvovan.mfc.mbeam.nfc.NdefBrother.CantConnectBy;
import com.obvovan.mfc.mbeam.nfc.NdefCDR;
import com.obvovan.mfc.mbeam.nfc.NdefCcRecord;
import com.obvovan.mfc.mbeam.nfc.NdefHsRecord;
import com.obvovan.mfc.mbeam.nfc.NdefList;
import com.obvovan.mfc.mbeam.nfc.NdefNiRecord;
import com.obvovan.mfc.mbeam.nfc.NdefPullPrint;
import com.obvovan.mfc.mbeam.nfc.NdefWscRecord;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.ToString;

import static com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase.NfcListenMode.EasySetupReady;
import static com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase.NfcListenMode.PrintReady;
import static com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase.NfcListenMode.PullPrintReady;
import static com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase.NfcListenMode.ScanReady;
import static com.obvovan.mfc.handover.MBeamHoEvent.EasySetupError.AllFailed;
import static com.obvovan.mfc.handover.MBeamHoEvent.EasySetupError.ApFailed;
import static com.obvovan.mfc.handover.MBeamHoEvent.EasySetupError.CltMode;
import static com.obvovan.mfc.handover.MBeamHoEvent.EasySetupError.GoMax;
import static com.obvovan.mfc.handover.MBeamHoEvent.EasySetupError.Others;
import static com.obvovan.mfc.handover.MBeamHoEvent.EasySetupError.P2pFailed;
import static com.obvovan.mfc.handover.MBeamHoEvent.EasySetupError.Popup;
import static com.obvovan.mfc.handover.MBeamHoEvent.EasySetupInterface.Lan;
import static com.obvovan.mfc.handover.MBeamHoEvent.EasySetupInterface.WiFi_Direct;
import static com.obvovan.mfc.handover.MBeamHoEvent.EasySetupInterface.Wlan;
import static com.obvovan.mfc.mbeam.nfc.NdefBrother.CapableFunc.Gcp;
import static com.obvovan.mfc.mbeam.nfc.NdefBrother.CapableFunc.NfcConnect;
import static com.obvovan.mfc.mbeam.nfc.NdefBrother.CapableFunc.NfcSelect;
import static com.obvovan.mfc.mbeam.nfc.NdefBrother.CapableFunc.Print;
import static com.obvovan.mfc.mbeam.nfc.NdefBrother.CapableFunc.Scan;

@ToString
public class MBeamHoEvent extends HoEvent {
    private static final Logger log = Logger.getLogger(MBeamHoEvent.class.getName());

    @Getter private final NdefBrother ndefBrother;
    @Getter private final com.obvovan.mfc.mbeam.nfc.NdefHsRecord ndefHs;
    @Getter private final NdefPullPrint ndefPullPrint;
    /**
     * Fixed at construction; it decides which capability checkNotError demands, so it must be the
     * mode active when the tag was read.
     */
    private final BBeamControlFragmentBase.NfcListenMode nfcListenModeWhenReceived;

    /**
     * P2P設定済みの場合、true
     */
    @Getter private boolean didP2pSetup = false;

    @Override
    public void checkNotError() throws MBeamNotCapableException, MBeamMachineDisableException {
        // Disable reasons are checked first, so a device that is both disabled and lacking the
        // capability reports the disable.
        if (!ndefBrother.getDisableBy().isEmpty()) {
            // 無効に対する対応
            throw new MBeamMachineDisableException(this);
        }
        if (!hasCapable(this.nfcListenModeWhenReceived, ndefBrother.getCapable())) {
            // 能力不足に対する対応
            throw new MBeamNotCapableException(this);
        }
    }

    /**
     * Maps a listen mode to the function set it needs. For example, ScanReady with the set {Print}
     * gives false. Any mode not listed here, including null, is treated as capable.
     */
    private static boolean hasCapable(
            final BBeamControlFragmentBase.NfcListenMode nfcListenMode,
            final Set<NdefBrother.CapableFunc> capableFuncSet) {
        if (PrintReady.equals(nfcListenMode)) {
            return capableFuncSet.contains(Print);
        }
        if (ScanReady.equals(nfcListenMode)) {
            return capableFuncSet.contains(Scan);
        }
        if (PullPrintReady.equals(nfcListenMode)) {
            return capableFuncSet.contains(Gcp);
        }
        if (EasySetupReady.equals(nfcListenMode)) {
            // Easy setup needs both functions; a set holding only NfcConnect fails.
            return capableFuncSet.contains(NfcConnect) && capableFuncSet.contains(NfcSelect);
        }
        return true;
    }

    /**
     * Leaves ndefPullPrint null.
     */
    public MBeamHoEvent(final NdefBrother ndefBrother, final NdefHsRecord ndefHs, final BBeamControlFragmentBase.NfcListenMode nfcListenMode) {
        this(ndefBrother, ndefHs, null, nfcListenMode);
    }

    public MBeamHoEvent(
            final NdefBrother ndefBrother,
            final com.obvovan.mfc.mbeam.nfc.NdefHsRecord ndefHs,
            final NdefPullPrint ndefPullPrint,
            final BBeamControlFragmentBase.NfcListenMode nfcListenMode) {
        this.ndefBrother = ndefBrother;
        this.ndefHs = ndefHs;
        this.ndefPullPrint = ndefPullPrint;
        this.nfcListenModeWhenReceived = nfcListenMode;
    }

    public enum EasySetupInterface {Lan, Wlan, WiFi_Direct}

    public enum EasySetupError {GoMax, CltMode, Popup, ApFailed, P2pFailed, AllFailed, Others}

    /**
     * Result for the normal handover path; the address is read from the NI record attached to the
     * carrier record that succeeded.
     */
    @ToString
    public class MopriaHoResult extends Result {
        private final NdefCDR ndefCdr;

        public MopriaHoResult(final NdefCDR ndefCdr) {
            this.ndefCdr = ndefCdr;
        }

        @Override
        public InetAddress getInetAddress() {
            final NdefNiRecord niRec = ndefCdr.getAuxiliaryDataReferenceList().get(NdefNiRecord.class);
            if (niRec == null) {
                // A successful carrier without an NI record yields a null address, which callers
                // must handle.
                return null;
            }
            return niRec.getInetAddress();
        }

    }

    /**
     * Result for easy setup, pairing the reached address with the interface used to reach it.
     */
    public class EasySetupResult extends Result {
        private final InetAddress address;
        private final EasySetupInterface connectInterface;

        public EasySetupResult(final InetAddress address, final EasySetupInterface connectType) {
            this.address = address;
            this.connectInterface = connectType;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }

        public EasySetupInterface getConnectType() {
            return connectInterface;
        }
    }

    private EasySetupResult doEasySetup(final HandOverController controller) throws InterruptedException, HandOverIOException {
        final HoConfig.EasySetupParam param = controller.getHoConfig().getEasySetupParam();
        final WifiP2PForegroundControl p2pControl = controller.getWifiP2pControl();
        final com.obvovan.mfc.mbeam.nfc.NdefList<NdefCDR> ndefCDRList = ndefHs.getNdefCDRListPriorCC();
        // Only CC entries contribute to this map, keyed by NI id.
        final Map<String, NdefNiRecord> niRecordMap = getNiRecordMap(ndefCDRList);

        // Fixed try order. Id N maps to Lan, W to Wlan and X to WiFi_Direct, and the first address
        // that answers a ping wins. For example, if the map holds W and X and both answer, the
        // result is Wlan.
        final List<String> idlist = Arrays.asList("N", "W", "X");
        for (final String key : idlist) {
            // Thread.interrupted also clears the flag, so the exception is the only signal left to
            // the caller.
            if (Thread.interrupted()) {
                throw new InterruptedException("MBeamHoEvent#doEasySetup interrupt found break");
            }
            final NdefNiRecord niRecord = niRecordMap.get(key);
            if (niRecord == null) {
                continue;
            }
            if (pingCheck(niRecord, controller)) {
                if ("N".equals(key)) return new EasySetupResult(niRecord.getInetAddress(), Lan);
                if ("W".equals(key)) return new EasySetupResult(niRecord.getInetAddress(), Wlan);
                if ("X".equals(key)) return new EasySetupResult(niRecord.getInetAddress(), WiFi_Direct);
                throw new FailedEasySetupIOException("Unexpected interface").setError(Others);
            }
        }
        // The Wi-Fi Direct fallback needs the easy-setup capability; without it, an unreachable
        // device is reported as ApFailed.
        if (isEasySetupSupported() == false) {
            throw new FailedEasySetupIOException("easy setup not supported").setError(ApFailed);
        }
        // If the list has no WSC record, doP2pSetup gets null and returns null, which is reported
        // as AllFailed.
        final EasySetupResult result = doP2pSetup(p2pControl, ndefCDRList.get(NdefWscRecord.class), param);
        if (result == null) {
            throw new FailedEasySetupIOException("trying connect to device using easy nfc setup, but all failure").setError(AllFailed);
        }
        return result;
    }

    private EasySetupResult doP2pSetup(
            final WifiP2PForegroundControl p2pControl,
            final NdefWscRecord ndefWsc,
            final HoConfig.EasySetupParam param) throws InterruptedException, HandOverIOException {

        // Blockers reported by the device are checked before any radio work, in the order CltMode,
        // GoMax, Popup; the first one present decides the error.
        if (ndefBrother.getCantConnectBy().contains(CantConnectBy.CltMode)) {
            // クライアントモード接続済みの場合、接続できない
            throw new FailedEasySetupIOException("Device is in client mode").setError(CltMode);
        }
        if (ndefBrother.getCantConnectBy().contains(CantConnectBy.GoMax)) {
            // 最大まで接続済みの場合、接続できない
            throw new FailedEasySetupIOException("Device can not connect to another one").setError(GoMax);
        }
        if (ndefBrother.getCantConnectBy().contains(CantConnectBy.Popup)) {
            // ポップアップ表示中の場合、接続できない
            throw new FailedEasySetupIOException("Device is showing a popup dialog").setError(Popup);
        }
        if (ndefWsc == null) {
            // A null return means there is nothing to try, as opposed to an attempt that failed,
            // which throws.
            return null;
        }
        final String address = getDeviceAddress(ndefWsc);
        if (stringIsNullOrEmpty(address)) {
            return null;
        }
        // The receiver is registered only once an address is known, and the finally block
        // unregisters it on success, failure or interrupt.
        p2pControl.registerP2pReceiver();
        final String deviceAddress = getDeviceAddress(ndefWsc);
        try {
            p2pControl.checkWiFiStatus();
            // Peer discovery with its own timeout and retry count feeds the connect step. The
            // group owner address of the resulting group becomes the result address.
            final WifiP2pInfo p2pInfo = p2pControl.cancelThenConnectPeer(
                    p2pControl.stopThenRequestPeer(deviceAddress, param.getP2pDiscoverTimeouMs(), param.getP2pDiscoverRetry(), true),
                    param.getP2pConnectTimeoutMs(), param.getP2pConnectRetry());
            return new EasySetupResult(p2pInfo.groupOwnerAddress, WiFi_Direct);
        } catch (IOException e) {
            // Only IOException is mapped to P2pFailed; InterruptedException propagates unchanged.
            throw new FailedEasySetupIOException("connect failed", e).setError(P2pFailed);
        } finally {
            p2pControl.unregisterP2pReceiver();
        }
    }

    /**
     * Non-CC records, CC records without an NI record and ids other than N, W and X are skipped. A
     * later record with the same id replaces an earlier one.
     */
    private Map<String, NdefNiRecord> getNiRecordMap(final NdefList<NdefCDR> ndefCDRList) {
        final Map<String, NdefNiRecord> niRecordMap = new HashMap<>();
        for (NdefCDR ndefCDR : ndefCDRList) {
            if (!(ndefCDR instanceof NdefCcRecord)) {
                continue;
            }
            final NdefNiRecord niRecord = ndefCDR.getAuxiliaryDataReferenceList().get(NdefNiRecord.class);

            if (niRecord == null) {
                continue;
            }
            final String nificId = niRecord.getId();
            if ("N".equals(nificId)) niRecordMap.put("N", niRecord);
            if ("W".equals(nificId)) niRecordMap.put("W", niRecord);
            if ("X".equals(nificId)) niRecordMap.put("X", niRecord);
        }
        return niRecordMap;
    }

    /**
     * Returns the MAC of the first credential that has one. It returns an empty string when there
     * is none, which doP2pSetup treats as having no address.
     */
    private String getDeviceAddress(final NdefWscRecord ndefWsc) {
        final List<NdefWscRecord.Credential> credentials = ndefWsc.getCredentialList();
        if (credentials == null || credentials.size() == 0) {
            return "";
        }
        for (final NdefWscRecord.Credential credential : credentials) {
            if (credential == null || credential.getMacAddressString() == null) {
                continue;
            }
            return credential.getMacAddressString();
        }
        return "";
    }

    public boolean isEasySetupSupported() {
        return hasCapable(EasySetupReady, ndefBrother.getCapable());
    }

    @Override
    public Result executeHandover(final HandOverController controller) throws InterruptedException, HandOverIOException {
        log.log(BBeamLogLevel.INFO, "execHandover");
        // The configured mode alone selects the path; the listen mode is not consulted here.
        if (controller.getHoConfig().getMode() == HoConfig.HoMode.EasySetup) {
            return doEasySetup(controller);
        }
        final NdefCDR ndefCDR = doHandover(controller);
        return new MopriaHoResult(ndefCDR);
    }

    /**
     * @return 成功したネゴシエーションRecord
     */
    private NdefCDR doHandover(final HandOverController controller) throws InterruptedException, HandOverIOException {
        final WifiP2PForegroundControl p2pControl = controller.getWifiP2pControl();

        // List order is the priority order; the first record that succeeds is returned, and its NI
        // record later supplies the address.
        final NdefList<NdefCDR> ndefCDRList = ndefHs.getNdefCDRListPriorCC();
        boolean skippedP2p = false;
        for (final NdefCDR ndefCDR : ndefCDRList) {
            if (Thread.interrupted()) {
                throw new InterruptedException("MopriaHoEvent#handover interrupt found break");
            }
            if (ndefCDR instanceof NdefCcRecord) {
                if (doInBackgroundCC((NdefCcRecord) ndefCDR, controller)) {
                    return ndefCDR;
                }
            } else if (ndefCDR instanceof NdefWscRecord) {
                // didP2pSetup is set before the attempt, so it stays true even when the P2P
                // connect fails.
                if (isEasySetupSupported() && p2pControl != null) {
                    try {
                        didP2pSetup = true;
                        final EasySetupResult result = doP2pSetup(p2pControl, (NdefWscRecord) ndefCDR, controller.getHoConfig().getEasySetupParam());
                        if (result != null && result.getInetAddress() != null) {
                            return ndefCDR;
                        }
                    } catch (HandOverIOException e) {
                        // A failed P2P attempt cancels any pending connect, ignores errors from
                        // the cancel, and moves on to the next record instead of aborting.
                        try {
                            p2pControl.cancelConnectPeerAsync(null);
                        } catch (IOException ignore) {
                        }
                    }
                } else {
                    WifiP2pDeviceList p2pDeviceList = null;
                    if (p2pControl != null) {
                        try {
                            // Lists peers with a 3000 ms timeout; without a P2P control the list
                            // stays null and is still passed to isUsingP2p.
                            p2pDeviceList = p2pControl.requestPeers(3000);
                        } catch (IOException e) {
                            throw new HandOverIOException("requestPeers error", e);
                        }
                    }
                    // When P2P is in use, this WSC record is skipped rather than joined, and the
                    // skip is reported in the final exception.
                    if (HandOverController.isUsingP2p(p2pDeviceList)) {
                        controller.publishProgress("WSC P2P USING skip");
                        skippedP2p = true;
                    } else {
                        if (doInBackgroundWSC((NdefWscRecord) ndefCDR, controller)) {
                            return ndefCDR;
                        }
                    }
                }
            }
        }
        // Reached only when every record failed or was skipped; the exception carries the list and
        // the skip flag.
        throw new FailedHandOverIOException("trying handover to NdefCDR, but all failure")
                .setNdefCDRList(ndefCDRList)
                .setCauseSkippedP2p(skippedP2p);
    }

    /**
     * A CC record succeeds only if it carries an NI record whose address answers the ping.
     */
    private boolean doInBackgroundCC(final NdefCcRecord ccRecord, final HandOverController controller) throws InterruptedException {
        controller.publishProgress("trying CC id=" + ccRecord.getId());
        final NdefNiRecord niRecord = ccRecord.getAuxiliaryDataReferenceList().get(NdefNiRecord.class);
        if (niRecord == null) {
            return false;
        }
        return pingCheck(niRecord, controller);
    }

    protected boolean doInBackgroundWSC(
            final NdefWscRecord wscRecord,
            final HandOverController controller) throws InterruptedException, HandOverIOException {

        final WifiLocalForegroundControl localControl = controller.getWifiLocalControl();

        if (localControl == null) {
            return false;
        }
        // Credentials are tried in list order. A failed local join moves on to the next
        // credential, and a join is kept only if the NI address then answers pingCheck2.
        for (NdefWscRecord.Credential credential : wscRecord.getCredentialList()) {
            controller.publishProgress("trying WSC ssid=" + (credential != null ? credential.getSSID() : "(null)"));
            if (credential == null) continue;
            try {
                localControl.handover(credential, controller.getWifiHoTimeoutMs());
            } catch (HandOverIOException e) {
                continue;
            }
            final NdefNiRecord niRecord = wscRecord.getAuxiliaryDataReferenceList().get(NdefNiRecord.class);
            if (niRecord == null) {
                continue;
            }
            if (pingCheck2(niRecord, controller) == false) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * A record with no address counts as unreachable, without calling the controller.
     */
    public boolean pingCheck(final NdefNiRecord niRecord, final HandOverController controller) throws InterruptedException {
        final InetAddress inetAddress = niRecord.getInetAddress();
        if (inetAddress == null) {
            return false;
        }
        return controller.pingCheck(inetAddress);
    }

    /**
     * Same as pingCheck but uses the controller's second check; it is used after a local Wi-Fi
     * join.
     */
    public boolean pingCheck2(final NdefNiRecord niRecord, final HandOverController controller) throws InterruptedException {
        final InetAddress inetAddress = niRecord.getInetAddress();
        if (inetAddress == null) {
            return false;
        }
        return controller.pingCheck2(inetAddress);
    }

    private boolean stringIsNullOrEmpty(String s) {
        return (s == null || "".equals(s));
    }
}
