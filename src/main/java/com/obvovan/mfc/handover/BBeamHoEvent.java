/*
 * Runs a network handover described by an NdefBBeam record. executeHandover chooses one of two
 * paths from the record's response command. Without handover, each listed network entry is checked
 * for an address that answers pingCheck. With handover, Wi-Fi Direct and infrastructure entries
 * are first joined through the controller's Wi-Fi control and then checked with pingCheck2.
 * Entries are tried in list order, the first success becomes a BBeamHoResult, and both loops check
 * for thread interruption before each entry.
 */
package com.obvovan.mfc.handover;

import com.obvovan.mfc.bbeam.nfc.Mac;
import com.obvovan.mfc.bbeam.nfc.NdefBBeam;
import com.obvovan.mfc.bbeam.nfc.NwInfo;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamLogLevel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BBeamHoEvent extends HoEvent {

    private static final Logger log = Logger.getLogger(BBeamHoEvent.class.getName());

    /**
     * Set once at construction and read by every handover method, so a null record fails at the
     * first call that uses it.
     */
    private final NdefBBeam bbeam;

    @Override
    public String toString() {
        return "BBeamHoEvent(bbeam=" + this.getBbeam() + ")";
    }

    /**
     * getter
     */
    public NdefBBeam getBbeam() {
        return this.bbeam;
    }

    public BBeamHoEvent(NdefBBeam bbeam) {
        this.bbeam = bbeam;
    }

    @Override
    public Result executeHandover(HandOverController controller)
            throws InterruptedException, HandOverIOException {

        NdefBBeam.ResponseSvcCmd svcCmd = bbeam.getResponseSvcCmd();
        log.log(BBeamLogLevel.INFO, "execHandover({0})", svcCmd);
        // A switch on an enum throws NullPointerException if the command is null; any command
        // other than the two handled ones is rejected.
        switch (svcCmd) {
        case OK_NOHANDOVER:
            return executeNoHandover(controller);

        case OK_HANDOVER:
            return executeWithHandover(controller);

        default:
            throw new HandOverIOException("not support ResponseSvcCmd type=" + svcCmd);
        }
    }

    /**
     * Tries entries in list order without changing any network; the first entry with a resolvable
     * address that passes pingCheck is returned.
     */
    private Result executeNoHandover(HandOverController controller)
            throws InterruptedException, HandOverIOException {

        for (NwInfo nwInfo : bbeam.getNwInfoList()) {
            // Thread.interrupted clears the interrupt flag, so the InterruptedException thrown
            // here is the only remaining record of the interrupt.
            if (Thread.interrupted()) {
                throw new InterruptedException("BBeamHoEvent#handover interrupt found break");
            }
            if (nwInfo == null) {
                continue;
            }

            // NwTypeはNOHANDOVER系NwTypeは不定なので無視

            InetAddress inetAddress = getInetAddress(nwInfo, controller);
            if (inetAddress == null || !controller.pingCheck(inetAddress)) {
                continue;
            }

            return new BBeamHoResult(nwInfo, inetAddress);
        }

        // This path throws a plain HandOverIOException, while the handover path throws
        // FailedHandOverIOException, so catching only the subclass misses this case.
        throw new HandOverIOException("try H/O all failure BBeam");
    }

    /**
     * Each usable entry triggers a Wi-Fi join before its address check, so entries are tried
     * strictly one at a time.
     */
    private Result executeWithHandover(HandOverController controller)
            throws InterruptedException, HandOverIOException {

        for (NwInfo nwInfo : bbeam.getNwInfoList()) {
            if (Thread.interrupted()) {
                throw new InterruptedException("BBeamHoEvent#handover interrupt found break");
            }
            if (nwInfo == null) {
                continue;
            }

            NdefBBeam.NwType nwType = nwInfo.getSvcNwType();
            switch (nwType) {
            case WIFIDIRECT:
            case INFRASTRUCTURE:
                WifiLocalForegroundControl wifiLocal = controller.getWifiLocalControl();
                if (wifiLocal == null) {
                    // This break leaves only the switch, so the loop moves on to the next entry; a
                    // missing Wi-Fi control or an empty SSID skips the entry rather than ending
                    // the handover.
                    break; // switch
                }

                String ssid = nwInfo.getApSSID();
                Mac bssid = nwInfo.getApBSSID();
                String password = nwInfo.getApPass();

                if (ssid == null || ssid.length() < 1) {
                    break; // switch
                }

                try {
                    // The password appears as **** in the progress text, or as null when absent,
                    // so its value never reaches the message.
                    controller.publishProgress(
                            String.format(
                                    "trying BBeam H/O svcNwType=INFRASTRUCTURE, ssid=%s, bssid=%s, password=%s, timeout=%d",
                                    ssid, bssid, password == null ? null : "****", controller.getWifiHoTimeoutMs()
                            )
                    );
                    // Only HandOverIOException is caught here, and it skips to the next entry; any
                    // other exception from the join propagates.
                    wifiLocal.handover(ssid, bssid, password, controller.getWifiHoTimeoutMs());
                } catch (HandOverIOException e) {
                    break; // switch
                }

                InetAddress inetAddress = getInetAddress(nwInfo, controller);
                // After a join, this path checks with pingCheck2, where the no-handover path uses
                // pingCheck.
                if (inetAddress == null || !controller.pingCheck2(inetAddress)) {
                    break; // switch
                }

                return new BBeamHoResult(nwInfo, inetAddress);

            default:
                // In strict mode, a single unsupported type aborts the whole loop even if later
                // entries could succeed; otherwise the entry is logged and skipped.
                if (controller.isStrict()) {
                    throw new HandOverIOException("unsupported Svc BBeam NwType=" + nwType);
                }

                log.log(Level.WARNING, "unsupported type skip getSvcNwType=" + nwType);
                break; // switch
            }
        }

        throw new FailedHandOverIOException("try H/O all failure BBeam");
    }

    /**
     * ipAddressが未定義の時はnodeNameから取得を試みる
     * @param nwInfo
     * @param controller
     * @return InetAddress
     */
    private InetAddress getInetAddress(NwInfo nwInfo, HandOverController controller) throws InterruptedException {

        InetAddress inetAddress = nwInfo.getIpAddr();

        // A failed lookup returns null, which both callers treat as "skip this entry", not as an
        // error.
        if (inetAddress == null) {
            try {
                inetAddress = controller.getInetAddressByNode(nwInfo.getNodeName());
            } catch (UnknownHostException e) {
                return null;
            }
        }

        return inetAddress;
    }

    @Override
    public void checkNotError() throws HandOverException {
        this.bbeam.checkNotError();
    }

    /**
     * A non-static inner class, so each result holds a reference to its BBeamHoEvent. The network
     * entry is stored, but only the address is exposed by the getter.
     */
    public class BBeamHoResult extends HoEvent.Result {
        private final NwInfo nwInfo;
        private final InetAddress inetAddress;

        @Override
        public InetAddress getInetAddress() {
            return inetAddress;
        }

        public BBeamHoResult(NwInfo nwInfo, InetAddress inetAddress) {
            this.nwInfo = nwInfo;
            this.inetAddress = inetAddress;
        }
    }

}
