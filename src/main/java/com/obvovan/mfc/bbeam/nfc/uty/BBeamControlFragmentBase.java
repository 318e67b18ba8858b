/*
 * Base fragment that runs NFC foreground dispatch and Android Beam pushing for its host activity.
 * onAttach stores the activity. onActivityCreated restores the listen mode and creates the
 * adapter, pending intent and Wi-Fi P2P control. onResume turns on foreground dispatch and
 * registers the push callback, and onPause turns both off. The NfcListenMode decides whether an
 * outgoing message is offered and which chain of handlers an incoming tag intent goes through.
 * Subclasses build the outgoing message in getNdefMessage and deliver parsed events through
 * callOnEvent.
 */
package com.obvovan.mfc.bbeam.nfc.uty;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.bbeam.nfc.NdefBBeam;
import com.obvovan.mfc.bbeam.nfc.NdefBBeam.RequestSvcCmd;
import com.obvovan.mfc.bbeam.nfc.exception.NFCUnsupportedBrotherDevice;
import com.obvovan.mfc.handover.BBeamHoEvent;
import com.obvovan.mfc.handover.HoEvent;
import com.obvovan.mfc.handover.MBeamHoEvent;
import com.obvovan.mfc.handover.OnNewIntentListener;
import com.obvovan.mfc.handover.PullPrintResponseEvent;
import com.obvovan.mfc.handover.WifiP2PForegroundControl;
import com.obvovan.mfc.mbeam.nfc.NdefBrother;
import com.obvovan.mfc.mbeam.nfc.NdefHsRecord;
import com.obvovan.mfc.mbeam.nfc.NdefMopria;
import com.obvovan.mfc.mbeam.nfc.NdefPullPrint;
import com.obvovan.mfc.mbeam.uty.Preconditions;

import java.util.logging.Logger;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class BBeamControlFragmentBase extends Fragment implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback, OnNewIntentListener {

    private static final Logger log = Logger.getLogger(BBeamControlFragmentBase.class.getName());

    /**
     * Prefix for log lines from createNdefMessage and onNewIntent.
     */
    private static final String TAG = "" + BBeamControlFragmentBase.class.getSimpleName();

    /**
     * Tag the static setNfcListenMode looks up, so the fragment must be added to its
     * FragmentManager under this tag for that call to reach it.
     */
    public static final String FMTAG = "" + BBeamControlFragmentBase.class.getName();

    /**
     * Fallback message returned on every path where no real message can be built; it is created
     * once, when the class loads.
     */
    protected static final NdefMessage INVALID_NDEF_REQUEST = new NdefBBeam()
            .initRequestConfig()
            .setCmdType(NdefBBeam.CmdType.Request)
            .setRequestSvcCmd(NdefBBeam.RequestSvcCmd.INVALID_PARAMETER)
            .toNdefMessage();

    /**
     * Set in onAttach and preferred over getActivity() by the lifecycle and NFC methods.
     */
    protected Activity activity = null;

    private NfcAdapter nfcAdapter = null;

    private PendingIntent pendingIntent = null;

    private WifiP2PForegroundControl p2pControl = null;

    /**
     * The default Ignored maps to INVALID_PARAMETER, so no push message is offered until a
     * different mode is set.
     */
    private NfcListenMode nfcListenMode = NfcListenMode.Ignored;

    /**
     * Reset at the start of each onNewIntentBBeam call and set only when that parse throws
     * NFCUnsupportedBrotherDevice, so it describes the latest B-Beam attempt.
     */
    private boolean nfcUnsupportedBrotherDeviceFlag = false;

    protected WifiP2PForegroundControl getP2pControl() {
        return p2pControl;
    }

    public NfcListenMode getNfcListenMode() {
        return nfcListenMode;
    }

    public boolean isNfcUnsupportedBrotherDeviceFlag() {
        return nfcUnsupportedBrotherDeviceFlag;
    }

    public BBeamControlFragmentBase() {
    }

    @Override
    public Context getContext() {
        // Falls back to getActivity() when onAttach has not yet stored an activity.
        return Or(activity, getActivity());
    }

    /**
     * Silently does nothing when fm is null or nothing is registered under FMTAG; a fragment of
     * another type under that tag makes the cast throw ClassCastException.
     */
    public static void setNfcListenMode(final FragmentManager fm, final NfcListenMode nfcListenMode) {
        if (fm == null)
            return;
        final BBeamControlFragmentBase fragment = (BBeamControlFragmentBase) fm.findFragmentByTag(FMTAG);
        if (fragment == null)
            return;
        fragment.setNfcListenMode(nfcListenMode);
    }

    public void setNfcListenMode(final NfcListenMode nfcListenMode) {
        log.log(BBeamLogLevel.DEBUG, "setNfcListenMode(" + nfcListenMode);
        this.nfcListenMode = nfcListenMode;
        // Re-registers or clears the push callback at once, so a mode change takes effect without
        // waiting for onResume.
        updateNdefPushMessageCallback();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the value written by onSaveInstanceState under the same key, and a missing value
        // becomes Ignored. At this point nfcAdapter may still be null, in which case the callback
        // update only logs and onResume registers it later.
        if (savedInstanceState != null) {
            setNfcListenMode(notNull((NfcListenMode) savedInstanceState.getSerializable("bbeamEnable"),
                    NfcListenMode.Ignored));
        }

        final Activity activity = Or(this.activity, super.getActivity());
        if (activity == null) {
            return;
        }

        // getDefaultAdapter returns null on devices without NFC; the pending intent and P2P
        // control are still created in that case.
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        this.nfcAdapter = nfcAdapter;
        this.pendingIntent = createPendingIntent(activity);
        this.p2pControl = new WifiP2PForegroundControl(activity);

        if (nfcAdapter == null) {
            return;
        }
        if (!getActivity().isFinishing()) {
            nfcAdapter.setOnNdefPushCompleteCallback(this, activity);
        }
    }

    private static PendingIntent createPendingIntent(final Activity activity) {
        // Targets the host activity's own class with SINGLE_TOP, so dispatched tags reach the
        // running instance through onNewIntent.
        final Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // PendingIntent.getActivity only returns null with FLAG_NO_CREATE, and flags are 0 here,
        // so a null result is treated as an error.
        return Preconditions.checkNotNull(
                PendingIntent.getActivity(activity, 0, intent, 0), "not FLAG_NO_CREATE but null returned.");
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key must match the one read in onActivityCreated.
            outState.putSerializable("bbeamEnable", nfcListenMode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final NfcAdapter nfcAdapter = this.nfcAdapter;
        final Activity activity = this.activity;
        final PendingIntent pendingIntent = this.pendingIntent;

        if (nfcAdapter != null && activity != null && pendingIntent != null) {
            // Null filters and tech lists send every discovered tag to this activity while it is
            // in the foreground.
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }

        updateNdefPushMessageCallback();
    }

    @Override
    public void onPause() {
        super.onPause();

        final NfcAdapter nfcAdapter = this.nfcAdapter;
        final Activity activity = this.activity;

        if (nfcAdapter != null && activity != null) {
            // Mirrors onResume, so no tags are captured and no push message is offered while
            // paused.
            nfcAdapter.disableForegroundDispatch(activity);
            nfcAdapter.setNdefPushMessageCallback(null, activity);
        }
    }

    private void updateNdefPushMessageCallback() {
        final Activity activity = this.activity;
        final NfcAdapter nfcAdapter = this.nfcAdapter;
        if (activity != null && nfcAdapter != null) {
            // Activity.isDestroyed only exists from API 17 (JELLY_BEAN_MR1), so the check is
            // skipped on older releases.
            if (isAboveTarget(Build.VERSION_CODES.JELLY_BEAN_MR1) && activity.isDestroyed()) {
                return;
            }
            if (isNfcBeamEnable(nfcAdapter)) {
                log.log(BBeamLogLevel.DEBUG, "updateNdefPushMessageCallback(enable)");
                nfcAdapter.setNdefPushMessageCallback(this, activity);
            } else {
                log.log(BBeamLogLevel.DEBUG, "updateNdefPushMessageCallback(disable)");
                nfcAdapter.setNdefPushMessageCallback(null, activity);
            }
        } else {
            log.log(BBeamLogLevel.DEBUG, "updateNdefPushMessageCallback(ignored)");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected boolean isNfcBeamEnable(final NfcAdapter nfcAdapter) {
        if (!nfcAdapter.isEnabled()) {
            return false;
        }
        // isNdefPushEnabled was added in API 16, hence the version guard.
        if (isAboveTarget(16) && !nfcAdapter.isNdefPushEnabled()) {
            return false;
        }
        if (!super.isResumed()) {
            return false;
        }
        if (NfcListenMode.PullPrintReady.equals(nfcListenMode)) {
            return true;
        }
        if (NdefBBeam.RequestSvcCmd.INVALID_PARAMETER.equals(nfcListenMode.getBbeamRequestSvcCmd())) {
            return false;
        }

        return true;
    }

    @Override
    public final NdefMessage createNdefMessage(final NfcEvent event) {
        // Runs the same checks again because the callback can fire after the activity or mode has
        // changed. It never returns null and never lets an exception from getNdefMessage escape.
        final Activity activity = this.activity;
        final NfcAdapter nfcAdapter = this.nfcAdapter;
        if (activity != null && activity.isFinishing()) {
            log.log(BBeamLogLevel.DEBUG, "createNdefMessage >> INVALID_NDEF_REQUEST");
            return INVALID_NDEF_REQUEST;
        } else if (nfcAdapter == null || !isNfcBeamEnable(nfcAdapter)) {
            log.log(BBeamLogLevel.DEBUG, "createNdefMessage >> INVALID_NDEF_REQUEST");
            return INVALID_NDEF_REQUEST;
        }
        try {
            return getNdefMessage(event);
        } catch (InterruptedException ie) {
            log.log(BBeamLogLevel.DEBUG, TAG + "#createNdefMessage >> INVALID_NDEF_REQUEST");
            return INVALID_NDEF_REQUEST;
        } catch (Throwable t) {
            log.log(BBeamLogLevel.DEBUG, TAG + "#createNdefMessage >> INVALID_NDEF_REQUEST");
            return INVALID_NDEF_REQUEST;
        }
    }

    protected abstract NdefMessage getNdefMessage(final NfcEvent event) throws Exception;

    @Override
    public void onNdefPushComplete(final NfcEvent event) {
    }

    @Override
    public boolean onNewIntent(final Intent intent) {
        log.log(BBeamLogLevel.DEBUG, TAG + "#onNewIntent");
        if (intent == null)
            return false;
        try {
            if (!isAboveTarget(Build.VERSION_CODES.GINGERBREAD_MR1))
                return false;
            final String action = intent.getAction();
            log.log(BBeamLogLevel.DEBUG, "onNewIntent( " + action);
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                // Each mode runs a chain that stops at the first true. Because onNewIntentIgnored
                // always returns true, any tag intent is consumed unless a handler throws.
                switch (getNfcListenMode()) {
                    case Ignored:
                        log.log(BBeamLogLevel.DEBUG, "onNewIntent(" + action + ") ignored");
                        return true;
                    case UrlOnly:
                        // UrlOnly opens an http or https URL and swallows anything else.
                        return onNewIntentUrl(intent)
                                || onNewIntentIgnored(intent);
                    case PullPrintReady:
                        // The message is taken from the intent once and shared by the handlers
                        // that need it.
                        final NdefMessage ndefmessage = getNdefMessageFromIntent(intent);
                        return onNewIntentUrl(intent)
                                || onNewIntentPullPrint(ndefmessage)
                                || onNewIntentMopria(ndefmessage)
                                || onNewIntentIgnored(intent);
                    default:
                        final NdefMessage message = getNdefMessageFromIntent(intent);
                        return onNewIntentUrl(intent)
                                || onNewIntentMopria(message)
                                || onNewIntentBBeam(message)
                                || onNewIntentIgnored(intent);
                }
            }
        } catch (Throwable t) {
            log.log(BBeamLogLevel.WARNING, t.toString());
        }
        return false;
    }

    /**
     * Fires a PullPrintResponseEvent but still returns false, so the chain goes on to
     * onNewIntentMopria. A FormatException from parse propagates to onNewIntent, which then
     * returns false.
     */
    private boolean onNewIntentPullPrint(final NdefMessage message) throws FormatException {
        if (message == null) {
            return false;
        }
        final NdefRecord[] records = message.getRecords();
        if (!NdefPullPrint.has(records)) {
            log.log(BBeamLogLevel.DEBUG, "NdefPullPrint.has() = false");
            return false;
        }
        final NdefPullPrint printPull = NdefPullPrint.parse(records);
        callOnEvent(new PullPrintResponseEvent(printPull));
        return false;
    }

    protected abstract void callOnEvent(final HoEvent e);

    /**
     * Looks only at the intent's data URI and accepts just the http and https schemes, handing the
     * URI to a viewer activity.
     */
    private boolean onNewIntentUrl(final Intent intent) {
        final Uri uri = intent.getData();
        if (uri != null) {
            final String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        }
        return false;
    }


    /**
     * Needs NdefMopria.has to match. A FormatException from either parse returns false, so the
     * chain moves on to the next handler.
     */
    private boolean onNewIntentMopria(final NdefMessage message) {
        if (message == null) {
            return false;
        }
        final NdefRecord[] records = Preconditions.checkNotNull(message.getRecords(), "received NdefMessage records=null");
        if (!NdefMopria.has(records)) {
            return false;
        }
        try {
            final NdefBrother ndefBrother = NdefBrother.parse(records);
            final NdefHsRecord ndefPrintService = NdefMopria.parse(records);
            callOnEvent(new MBeamHoEvent(ndefBrother, ndefPrintService, getNfcListenMode()));
            return true;
        } catch (FormatException e) {
            // ignore(DEBUG?)
        }
        return false;
    }

    private boolean onNewIntentBBeam(final NdefMessage message) {
        // Cleared before the null check, so even an intent with no message resets the flag.
        this.nfcUnsupportedBrotherDeviceFlag = false;
        if (message == null) {
            return false;
        }
        try {
            // If parsing succeeds, a BBeamHoEvent is sent; an unsupported device sets the flag,
            // and a malformed message only logs; both return false.
            NdefBBeam ndefRecord = NdefBBeam.parse(message);
            callOnEvent(new BBeamHoEvent(ndefRecord));
            return true;
        } catch (NFCUnsupportedBrotherDevice unsupportedBrother) {
            log.log(BBeamLogLevel.WARNING, unsupportedBrother.toString());
            this.nfcUnsupportedBrotherDeviceFlag = true;
        } catch (FormatException formatException) {
            log.log(BBeamLogLevel.WARNING, formatException.toString());
        }
        return false;
    }

    public static NdefMessage getNdefMessageFromIntent(final Intent intent) {
        // Tries EXTRA_NDEF_MESSAGES first, then the cached NDEF message of the EXTRA_TAG tag. Only
        // the first entry is returned, and null is returned when neither gives a message.
        Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (msgs == null) {
            // Fallback for tag intents that carry no message extra, using the tag's cached NDEF
            // content.
            final Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            final Ndef ndef = (tag != null) ? Ndef.get(tag) : null;
            final NdefMessage cached = (ndef != null) ? ndef.getCachedNdefMessage() : null;
            msgs = (cached != null) ? new Parcelable[] { cached } : null;
        }
        if (msgs == null) {
            log.log(BBeamLogLevel.WARNING, "Error NDEF haven't 1");
            return null;
        }
        final NdefMessage message = (NdefMessage) msgs[0];
        if (message == null) {
            log.log(BBeamLogLevel.WARNING, "Error NDEF haven't 2");
        }
        return message;
    }

    /**
     * Always returns true as the last link of every chain, so unmatched tag intents are swallowed.
     */
    private boolean onNewIntentIgnored(final Intent intent) {
        return true;
    }

    /**
     * Each mode carries the service command placed in outgoing requests. Modes mapped to
     * INVALID_PARAMETER (Ignored, UrlOnly, PullPrintReady) disable pushing, except PullPrintReady,
     * which isNfcBeamEnable allows explicitly.
     */
    public enum NfcListenMode {
        Ignored(RequestSvcCmd.INVALID_PARAMETER),
        UrlOnly(RequestSvcCmd.INVALID_PARAMETER),
        HandOverOnly(RequestSvcCmd.HANDOVERONLY),
        PrintReady(RequestSvcCmd.PRINT),
        ScanReady(RequestSvcCmd.SCAN),
        PullPrintReady(RequestSvcCmd.INVALID_PARAMETER),
        EasySetupReady(RequestSvcCmd.HANDOVERONLY);
        private final RequestSvcCmd bbeamRequestSvcCmd;

        NfcListenMode(RequestSvcCmd bbeamRequestSvcCmd) {
            this.bbeamRequestSvcCmd = bbeamRequestSvcCmd;
        }

        public RequestSvcCmd getBbeamRequestSvcCmd() {
            return bbeamRequestSvcCmd;
        }
    }

    // ----- ----- ----- ----- ----- ----- ----- ----- -----

    static boolean isAboveTarget(final int api) {
        // Inclusive comparison, e.g. isAboveTarget(16) is true on API 16 itself.
        return Build.VERSION.SDK_INT >= api;
    }

    static <V> V Or(final V value, V defaultValue) {
        // Returns the first argument unless it is null, in which case the default is returned even
        // if that is null too.
        return (value != null) ? value : defaultValue;
    }

    static <V> V notNull(final V value, V defaultValue) {
        // Same rule as Or; used for values read back from a saved Bundle.
        return (value != null) ? value : defaultValue;
    }
}
