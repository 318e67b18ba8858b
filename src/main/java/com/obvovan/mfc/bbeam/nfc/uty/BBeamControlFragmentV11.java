/*
 * A Fragment that connects Android NFC to a printer handover flow. While the fragment is resumed,
 * it enables foreground dispatch and registers itself as the NDEF push callback, but only when
 * Beam is usable. createNdefMessage builds a BBeam request that carries the current Wi-Fi and
 * Wi-Fi Direct details, or returns a fixed invalid-parameter request. NFC intents passed to
 * onNewIntent go through URL, Mopria and BBeam handlers according to the listen mode, and parsed
 * payloads become handover events offered to fragments by id, then by tag, then to the activity.
 * The listen mode is the shared state behind all three paths, and it is kept across recreation
 * through the saved-instance bundle.
 */
package com.obvovan.mfc.bbeam.nfc.uty;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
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

import com.obvovan.mfc.bbeam.nfc.NdefBBeam;
import com.obvovan.mfc.bbeam.nfc.NwInfo;
import com.obvovan.mfc.bbeam.nfc.exception.NFCUnsupportedBrotherDevice;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase.NfcListenMode;
import com.obvovan.mfc.handover.BBeamHoEvent;
import com.obvovan.mfc.handover.HoEvent;
import com.obvovan.mfc.handover.MBeamHoEvent;
import com.obvovan.mfc.handover.OnHoEventListenerV11;
import com.obvovan.mfc.handover.OnNewIntentListener;
import com.obvovan.mfc.handover.WifiP2PForegroundControl;
import com.obvovan.mfc.mbeam.nfc.NdefBrother;
import com.obvovan.mfc.mbeam.nfc.NdefHsRecord;
import com.obvovan.mfc.mbeam.nfc.NdefMopria;
import com.obvovan.mfc.mbeam.uty.Preconditions;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BBeamControlFragmentV11 extends Fragment implements NfcAdapter.CreateNdefMessageCallback, OnNewIntentListener {

    private static final Logger log = Logger.getLogger(BBeamControlFragmentV11.class.getName());
    private static final String TAG = "" + BBeamControlFragmentV11.class.getSimpleName();
    public static final String FMTAG = "" + BBeamControlFragmentV11.class.getName();
    /**
     * Built once when the class loads. It is returned whenever a real request cannot be made, so
     * the peer always receives a message rather than null.
     */
    private static final NdefMessage INVALID_NDEF_REQUEST = new NdefBBeam().initRequestConfig().setCmdType(NdefBBeam.CmdType.Request).setRequestSvcCmd(NdefBBeam.RequestSvcCmd.INVALID_PARAMETER).toNdefMessage();

    /**
     * Stored by onAttach and preferred over getActivity() in onActivityCreated.
     */
    private Activity activity = null;
    /**
     * Assigned only in onActivityCreated. Until then, the lifecycle methods and the push callback
     * find these fields null and skip their NFC work.
     */
    private NfcAdapter nfcAdapter = null;
    private PendingIntent pendingIntent = null;
    private WifiP2PForegroundControl p2pControl = null;

    /**
     * The listen mode decides whether Beam is offered, which service command goes into outgoing
     * requests, and which handlers run for incoming intents.
     */
    private BBeamControlFragmentBase.NfcListenMode nfcListenMode = BBeamControlFragmentBase.NfcListenMode.Ignored;

    /**
     * This value is valid a moment just the BBeam request is received.
     */
    private boolean nfcUnsupportedBrotherDeviceFlag = false;

    /**
     * Ids and tags of fragments that are offered handover events before the activity.
     */
    private final Set<Integer> fragmentIdSet = new HashSet<Integer>();
    private final Set<String> fragmentTagSet = new HashSet<String>();

    public NfcListenMode getNfcListenMode() {
        return nfcListenMode;
    }

    /**
     * The push callback is checked again at once, so a mode change while resumed applies to the
     * next Beam. Before onActivityCreated the update only logs "ignored".
     */
    public void setNfcListenMode(NfcListenMode nfcListenMode) {
        log.log(BBeamLogLevel.DEBUG, "setNfcListenMode(" + nfcListenMode);
        this.nfcListenMode = nfcListenMode;
        updateNdefPushMessageCallback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the mode saved under the same key by onSaveInstanceState, falling back to
        // Ignored if the entry is missing. A recreated fragment has no adapter yet, so the
        // callback update inside returns early and onResume applies it.
        if (savedInstanceState != null) {
            setNfcListenMode(notNull((NfcListenMode) savedInstanceState.getSerializable("bbeamEnable"), NfcListenMode.Ignored));
        }

        // If neither the attached activity nor getActivity() is available, the adapter, pending
        // intent and P2P control all stay null.
        Activity activity = Or(this.activity, super.getActivity());
        if (activity == null) {
            return;
        }

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        PendingIntent pendingIntent = createPendingIntent(activity);
        WifiP2PForegroundControl p2pControl = new WifiP2PForegroundControl(activity);

        this.nfcAdapter = nfcAdapter;
        this.pendingIntent = pendingIntent;

        this.p2pControl = p2pControl;
    }

    /**
     * Relaunches the activity's own class, so foreground-dispatched NFC intents are delivered back
     * to that same activity. A null result is turned into a failure, as the message notes, because
     * no FLAG_NO_CREATE is passed.
     */
    private static PendingIntent createPendingIntent(Activity activity) {

        final Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(541065216);
        return Preconditions.checkNotNull(PendingIntent.getActivity(activity, 0, intent, 0),
                "not FLAG_NO_CREATE but null returned.");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // This key must match the one read in onActivityCreated.
            outState.putSerializable("bbeamEnable", this.nfcListenMode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final NfcAdapter nfcAdapter = this.nfcAdapter;
        final Activity activity = this.activity;
        final PendingIntent pendingIntent = this.pendingIntent;

        // With null filters and tech lists, the foreground activity receives every discovered tag.
        if (nfcAdapter != null && activity != null && pendingIntent != null) {
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }

        // Runs after super.onResume so that isResumed() is true and isNfcBeamEnable can pass.
        updateNdefPushMessageCallback();
    }

    @Override
    public void onPause() {
        super.onPause();

        final NfcAdapter nfcAdapter = this.nfcAdapter;
        final Activity activity = this.activity;

        if (nfcAdapter != null && activity != null) {
            nfcAdapter.disableForegroundDispatch(activity);

            // Clearing the callback here matches the resumed check in isNfcBeamEnable, so no push
            // message is offered while the fragment is not in the foreground.
            nfcAdapter.setNdefPushMessageCallback(null, activity);
        }
    }

    private void updateNdefPushMessageCallback() {
        final Activity activity = this.activity;
        final NfcAdapter nfcAdapter = this.nfcAdapter;

        if (activity == null || nfcAdapter == null) {
            log.log(BBeamLogLevel.DEBUG, "updateNdefPushMessageCallback(ignored)");
            return;
        }

        // isDestroyed exists only from API 17, so older versions skip this guard. A destroyed
        // activity is never given a callback.
        if (isAboveTarget(17) && activity.isDestroyed()) {
            return;
        }

        // Registering this makes createNdefMessage the source of outgoing messages. Passing null
        // removes any earlier registration.
        if (isNfcBeamEnable(nfcAdapter)) {
            log.log(BBeamLogLevel.DEBUG, "updateNdefPushMessageCallback(enable)");
            nfcAdapter.setNdefPushMessageCallback(this, activity);
        } else {
            log.log(BBeamLogLevel.DEBUG, "updateNdefPushMessageCallback(disable)");
            nfcAdapter.setNdefPushMessageCallback(null, activity);
        }
    }

    /*
     * Beam is usable only while NFC and NDEF push are on, the fragment is resumed
     * and the listen mode requests a valid service command.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean isNfcBeamEnable(final NfcAdapter nfcAdapter) {
        if (!nfcAdapter.isEnabled()) {
            return false;
        }

        // isNdefPushEnabled exists from API 16. On older versions, only the overall NFC switch is
        // checked.
        if (isAboveTarget(16) && !nfcAdapter.isNdefPushEnabled()) {
            return false;
        }

        if (!super.isResumed()) {
            return false;
        }

        // Any listen mode whose command is INVALID_PARAMETER turns Beam off completely.
        if (NdefBBeam.RequestSvcCmd.INVALID_PARAMETER.equals(this.nfcListenMode.getBbeamRequestSvcCmd())) {
            return false;
        }

        return true;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        final Activity activity = this.activity;
        final NfcAdapter nfcAdapter = this.nfcAdapter;

        // A finishing activity gets the invalid request instead of a message built from state that
        // is being torn down.
        if (activity != null && activity.isFinishing()) {
            log.log(BBeamLogLevel.DEBUG, "createNdefMessage >> INVALID_NDEF_REQUEST");
            return INVALID_NDEF_REQUEST;
        }

        // Conditions are checked again because the mode, NFC settings or resumed state may have
        // changed since the callback was registered.
        if (nfcAdapter == null || !isNfcBeamEnable(nfcAdapter)) {
            log.log(BBeamLogLevel.DEBUG, "createNdefMessage >> INVALID_NDEF_REQUEST");
            return INVALID_NDEF_REQUEST;
        }

        try {
            final WifiManager wm;
            if (activity != null) {
                wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            } else {
                wm = null;
            }
            final WifiInfo wifiInfo;
            // Infrastructure details are read only while Wi-Fi is switched on.
            if (wm != null && wm.isWifiEnabled()) {
                wifiInfo = wm.getConnectionInfo();
            } else {
                wifiInfo = null;
            }

            final WifiP2PForegroundControl p2pControl = this.p2pControl;
            final WifiP2pGroup p2pGroup;
            if (p2pControl != null) {
                // Both P2P queries pass 300 and null. An InterruptedException from this try block
                // ends in the invalid request below.
                p2pGroup = p2pControl.requestGroupInfo(300, null);
            } else {
                p2pGroup = null;
            }
            final WifiP2pInfo p2pInfo;
            if (p2pControl != null) {
                p2pInfo = p2pControl.requestConnectionInfo(300, null);
            } else {
                p2pInfo = null;
            }
            final InetAddress p2pGoAddress;
            if (p2pInfo != null) {
                p2pGoAddress = p2pInfo.groupOwnerAddress;
            } else {
                p2pGoAddress = null;
            }

            // The service command comes from the listen mode, followed by zero, one or two NwInfo
            // entries. For example, Wi-Fi on plus a P2P group with an owner address gives two
            // entries, while Wi-Fi off and no group gives a request with none.
            final NdefBBeam bbeam = new NdefBBeam().initRequestConfig().setRequestSvcCmd(this.nfcListenMode.getBbeamRequestSvcCmd());
            if (wifiInfo != null) {
                bbeam.addNwInfo(NwInfo.fromInfrastructure(wifiInfo));
            }
            // A P2P entry needs both the group and the owner address, so a group without
            // connection info is left out.
            if (p2pGroup != null && p2pGoAddress != null) {
                bbeam.addNwInfo(NwInfo.fromWifiP2p(p2pGroup, p2pGoAddress));
            }

            log.log(BBeamLogLevel.DEBUG, "createNdefMessage >> BBeam(" + bbeam);
            return bbeam.toNdefMessage();

        } catch (InterruptedException e) {
            log.log(BBeamLogLevel.DEBUG, "createNdefMessage >> INVALID_NDEF_REQUEST");
            return INVALID_NDEF_REQUEST;

        } catch (Throwable tr) {
            log.log(BBeamLogLevel.DEBUG, "createNdefMessage >> INVALID_NDEF_REQUEST");
            return INVALID_NDEF_REQUEST;
        }
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        try {
            // NFC intents are handled only from API 10 up. Below that, false is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                return false;
            }
            String action = intent.getAction();
            log.log(BBeamLogLevel.DEBUG, "onNewIntent( " + action);
            // Only tag-discovered and NDEF-discovered actions are handled. Any other action
            // reaches the final false, which leaves the intent to the caller.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

                // In Ignored mode the NFC intent is consumed without any action. In UrlOnly mode,
                // http or https URLs are opened, and other intents are still consumed by
                // onNewIntentIgnored.
                switch (getNfcListenMode()) {
                case Ignored:
                    log.log(BBeamLogLevel.DEBUG, "onNewIntent(" + action + ") ignored");
                    return true;

                case UrlOnly:
                    if (onNewIntentUrl(intent) || onNewIntentIgnored(intent)) {
                        return true;
                    }
                    return false;

                default:
                    break;
                }

                // The message is read once and shared by the Mopria and BBeam handlers, which both
                // treat null as not handled.
                final NdefMessage message = getNdefMessageFromIntent(intent);

                // This order sets the priority. For example, a tag whose data is an https URI
                // opens a viewer and is never parsed as Mopria or BBeam, and any intent that no
                // handler claims is consumed by onNewIntentIgnored.
                if (onNewIntentUrl(intent) || onNewIntentMopria(message) || onNewIntentBBeam(message) || onNewIntentIgnored(intent)) {
                    return true;
                }
            }

        } catch (Throwable tr) {
            // A failure in any handler, including startActivity finding no viewer, is logged here
            // and reported as unhandled.
            log.log(BBeamLogLevel.WARNING, tr.toString());
        }

        return false;
    }

    /*
     * Consumes any NFC intent that no other handler took.
     */
    private boolean onNewIntentIgnored(Intent intent) {
        return true;
    }

    private boolean onNewIntentUrl(Intent intent) {
        final Uri data = intent.getData();
        if (data == null) {
            return false;
        }
        // Only web schemes are opened. Other schemes, or missing data, are left to the later
        // handlers.
        if ("http".equals(data.getScheme()) || "https".equals(data.getScheme())) {
            final Intent newIntent = new Intent(Intent.ACTION_VIEW, data);
            startActivity(newIntent);
            return true;
        }
        return false;
    }

    private boolean onNewIntentMopria(final NdefMessage message) {
        if (message == null) {
            return false;
        }

        // The message must contain Mopria records before any parsing is tried.
        final NdefRecord[] records = Preconditions.checkNotNull(message.getRecords(), "received NdefMessage records=null");
        if (!NdefMopria.has(records)) {
            return false;
        }

        // Both parses must succeed. A FormatException returns false, so the same message then gets
        // a BBeam attempt. The event also carries the current listen mode.
        try {
            final NdefBrother ndefBrother = NdefBrother.parse(records);
            final NdefHsRecord ndefHsRecord = NdefMopria.parse(records);

            callOnEvent(new MBeamHoEvent(ndefBrother, ndefHsRecord, getNfcListenMode()));
            return true;

        } catch (FormatException e) {
            return false;
        }
    }

    private boolean onNewIntentBBeam(NdefMessage message) {
        // Reset on every call, so the flag describes only the latest message handled here. It is
        // set when parsing reports an unsupported device.
        nfcUnsupportedBrotherDeviceFlag = false;
        if (message == null) {
            return false;
        }

        try {
            final NdefBBeam ndefBBeam = NdefBBeam.parse(message);

            callOnEvent(new BBeamHoEvent(ndefBBeam));
            return true;

        } catch (NFCUnsupportedBrotherDevice e) {
            log.log(BBeamLogLevel.WARNING, e.toString());
            nfcUnsupportedBrotherDeviceFlag = true;
            return false;

        } catch (FormatException e) {
            log.log(BBeamLogLevel.WARNING, e.toString());
            return false;
        }
    }

    /**
     * Stops at the first listener that returns true. The result is true only if some listener
     * consumed the event.
     */
    private boolean callOnEvent(HoEvent hoEvent) {
        final Activity activity = this.getActivity();
        final FragmentManager fragmentManager = activity.getFragmentManager();
        return callOnEventById(fragmentManager, hoEvent) || callOnEventByTag(fragmentManager, hoEvent) || callOnEventByActivity(
                activity, hoEvent);
    }

    private boolean callOnEventById(FragmentManager fragmentManager, HoEvent hoEvent) {
        // HashSet has no fixed order, so when several listeners are registered by id, the order in
        // which they are offered the event is not defined.
        final Iterator<Integer> iterator = this.fragmentIdSet.iterator();
        while (iterator.hasNext()) {
            final Integer id = iterator.next();

            final Fragment fragment = fragmentManager.findFragmentById(id);
            if (fragment == null) {
                continue;
            }
            if (!(fragment instanceof OnHoEventListenerV11)) {
                continue;
            }
            if (((OnHoEventListenerV11) fragment).onMfcHoEvent(BBeamControlFragmentV11.this, hoEvent)) {
                return true;
            }
            continue;
        }
        return false;
    }

    private boolean callOnEventByTag(FragmentManager fragmentManager, HoEvent hoEvent) {
        final Iterator<String> iterator = this.fragmentTagSet.iterator();
        while (iterator.hasNext()) {
            final String tag = iterator.next();

            final Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                continue;
            }
            if (!(fragment instanceof OnHoEventListenerV11)) {
                continue;
            }
            final int id = fragment.getId();
            // Fragments whose id is in the id set were already offered the event by
            // callOnEventById, so they are skipped to avoid a second call.
            if (this.fragmentIdSet.contains(id)) {
                continue;
            }
            if (((OnHoEventListenerV11) fragment).onMfcHoEvent(BBeamControlFragmentV11.this, hoEvent)) {
                return true;
            }
            continue;
        }
        return false;
    }

    private boolean callOnEventByActivity(Activity activity, HoEvent hoEvent) {
        // Last resort. The hosting activity receives the event only if no listed fragment consumed
        // it.
        if (activity instanceof OnHoEventListenerV11) {
            if (((OnHoEventListenerV11) activity).onMfcHoEvent(BBeamControlFragmentV11.this, hoEvent)) {
                return true;
            }
        }
        return false;
    }

    public static NdefMessage getNdefMessageFromIntent(Intent intent) {
        // Only the first parcel is used. The extra array is read from EXTRA_NDEF_MESSAGES, or the
        // cached NDEF message of the EXTRA_TAG tag is used when that one is absent.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs == null) {
            final Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            final Ndef ndef = (tag != null) ? Ndef.get(tag) : null;
            final NdefMessage cached = (ndef != null) ? ndef.getCachedNdefMessage() : null;
            if (cached != null) {
                rawMsgs = new Parcelable[] { cached };
            } else {
                log.log(BBeamLogLevel.WARNING, "Error NDEF haven't 1");
                return null;
            }
        }

        NdefMessage msg = (NdefMessage) rawMsgs[0];
        // A null first element is also reported as no message.
        if (msg == null) {
            log.log(BBeamLogLevel.WARNING, "Error NDEF haven't 2");
            return null;
        }

        return msg;
    }

    /**
     * The comparison is inclusive. For example, isAboveTarget(17) is true on API 17 itself.
     */
    private static boolean isAboveTarget(int target) {
        return Build.VERSION.SDK_INT >= target;
    }

    /**
     * Returns the first value unless it is null, in which case it returns the second. Here it is
     * used to prefer the stored activity over getActivity().
     */
    private static <V> V Or(V optional, V alternative) {
        if (optional == null) {
            return alternative;
        }
        return optional;
    }

    /**
     * Same rule as Or, used to default a missing saved listen mode.
     */
    private static <V> V notNull(V object, V alternative) {
        if (object == null) {
            return alternative;
        }
        return object;
    }
}
