/*
 * Runs the NFC-triggered easy setup in the background behind a progress dialog. onPreExecute stops
 * NFC listening and builds a HandOverController from the event. doInBackground turns Wi-Fi on if
 * needed, runs the handover in EasySetup mode and folds the handover result or exception into an
 * EasySetupResult. onPostExecute either shows an error dialog chosen by the failure state or
 * passes the connector to the top activity or back to the caller, then turns easy-setup listening
 * back on.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.finddevice.FinddeviceMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.NfcUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopActivity;
import com.obvovan.mfc.handover.FailedEasySetupIOException;
import com.obvovan.mfc.handover.HandOverController;
import com.obvovan.mfc.handover.HandOverIOException;
import com.obvovan.mfc.handover.HoConfig;
import com.obvovan.mfc.handover.HoEvent;
import com.obvovan.mfc.handover.MBeamHoEvent;
import com.obvovan.mfc.handover.WifiP2PForegroundControl;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.network.discovery.mfc.BrotherMFCNetworkConnectorDescriptor;

public class EasySetupTask extends ProgressDialogTaskBase<Void, EasySetupResult> {

    private Activity activity;
    private FragmentManager fm;
    private HoEvent hoEvent;
    /**
     * Created in onPreExecute and used in doInBackground, so it exists only once the task has been
     * executed.
     */
    private HandOverController hoc;

    public EasySetupTask(Activity activity, HoEvent hoEvent, FragmentManager fm) {
        super();

        this.activity = activity;
        this.fm = fm;
        this.hoEvent = hoEvent;

        setDialogFragment(DialogFactory.createProcessingDialogNoCancel(activity));
        // EasySetupActivityBase.onCancel matches this exact tag to cancel the task.
        setDialogTag("fmtag.easy.setup.progress");
        setFragmentManager(fm);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Ignoring NFC while the task runs keeps another tap from starting a second setup;
        // onPostExecute restores EasySetupReady.
        BBeamControlFragment.setNfcListenMode(fragmentManager, BBeamControlFragmentBase.NfcListenMode.Ignored);

        hoc = new HandOverController();
        WifiP2PForegroundControl wifiP2PForegroundControl = new WifiP2PForegroundControl(activity);
        hoc.setHoEvent(hoEvent);
        hoc.setWifiP2pControl(wifiP2PForegroundControl);
    }

    @Override
    protected EasySetupResult doInBackground(Void... voids) {
        // Every path returns this object or one built from it, with exception set on each failure
        // path.
        EasySetupResult result = new EasySetupResult();

        // inet switch
        if (!switchWifiIfNecessary()) {
            result.exception = new EasySetupException("Turn on wifi failed")
                .setStatus(EasySetupException.State.WifiSetup);
            return result;
        }

        // easy setup handover
        try {
            HoConfig hoConfig = new HoConfig();
            hoConfig.setMode(HoConfig.HoMode.EasySetup);
            // handover runs on this background thread and can throw HandOverIOException or
            // InterruptedException.
            HoEvent.Result handoverResult = hoc.setHoConfig(hoConfig).handover();

            return createEasySetupResult(
                CountrySpec.fromISO_3166_1_Alpha2(activity.getResources().getConfiguration().locale.getCountry()),
                result,
                handoverResult);

        } catch (HandOverIOException e) {
            return createEasySetupResult(result, e);

        } catch (InterruptedException e) {
            // An interruption is reported as Cancelled, which checkEasySetupResult ends without a
            // dialog.
            result.exception = new EasySetupException("easy setup task has been cancelled")
                .setStatus(EasySetupException.State.Cancelled);
            return result;
        }
    }

    private EasySetupResult createEasySetupResult(CountrySpec countrySpec, EasySetupResult result,
                                                  HoEvent.Result handoverResult) {
        // Success needs an MBeam EasySetupResult with a valid IP. A missing or invalid address
        // gives AllFailed, and any other or null result gives Others.
        if (result == null) result = new EasySetupResult();

        if (handoverResult != null && handoverResult instanceof MBeamHoEvent.EasySetupResult) {
            if (handoverResult.getInetAddress() != null &&
                NfcUtility.isValidIp(handoverResult.getInetAddress().getHostAddress())) {

                String ipAddress = handoverResult.getInetAddress().getHostAddress();
                result.connector = new BrotherMFCNetworkConnectorDescriptor(
                    ipAddress).createConnector(countrySpec);

                // check connect type
                MBeamHoEvent.EasySetupResult easySetupResult = (MBeamHoEvent.EasySetupResult) handoverResult;
                // WiFi_Direct gives "WiFiDirectDevice" and every other connect type "WiFiDevice";
                // this string is later passed on as the device type.
                switch (easySetupResult.getConnectType()) {
                    case WiFi_Direct:
                        result.deviceType = "WiFiDirectDevice";
                        break;

                    default:
                        result.deviceType = "WiFiDevice";
                        break;
                }
            } else {
                result.exception = new EasySetupException("Get ip address failed")
                    .setStatus(EasySetupException.State.AllFailed);
            }
        } else {
            result.exception = new EasySetupException("Unexcepted mopria result")
                .setStatus(EasySetupException.State.Others);
        }
        return result;
    }

    private EasySetupResult createEasySetupResult(EasySetupResult result,
                                                  HandOverIOException ioException) {
        if (result == null) result = new EasySetupResult();
        // The exception starts as Others, so an error value not listed in the switch keeps Others.
        // Any HandOverIOException other than FailedEasySetupIOException also becomes Others.
        if (ioException instanceof FailedEasySetupIOException) {
            // handover error
            EasySetupException exception = new EasySetupException("Unexcepted error")
                .setStatus(EasySetupException.State.Others);
            FailedEasySetupIOException e = (FailedEasySetupIOException) ioException;
            MBeamHoEvent.EasySetupError easySetupError = e.getError();
            switch (easySetupError) {
                case GoMax:
                    exception.setStatus(EasySetupException.State.GoMax);
                    break;
                case CltMode:
                    exception.setStatus(EasySetupException.State.Clt);
                    break;
                case Popup:
                    exception.setStatus(EasySetupException.State.Popup);
                    break;
                case ApFailed:
                    exception.setStatus(EasySetupException.State.ApFailed);
                    break;
                case P2pFailed:
                    exception.setStatus(EasySetupException.State.P2pFailed);
                    break;
                case AllFailed:
                    exception.setStatus(EasySetupException.State.AllFailed);
                    break;
            }
            result.exception = exception;
        } else {
            result.exception = new EasySetupException("Unexcepted exception")
                .setStatus(EasySetupException.State.Others);
        }
        return result;
    }

    @Override
    protected void onPostExecute(EasySetupResult result) {
        super.onPostExecute(result);

        // connect result
        if (checkEasySetupResult(activity, fm, result)) {
            // connect suc
            IConnector connector = result.connector;
            if (activity instanceof TopActivity) {
                // select the device directly in the top activity
                ((TopActivity) (activity)).onSelectedDevice(
                    connector,
                    null,
                    result.deviceType);
            } else {
                // return the selected device to the caller
                Intent intent = new Intent(activity, FinddeviceMainActivity.class);
                Bundle bundle = new Bundle();
                // set device type
                bundle.putString(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE,
                    result.deviceType);
                bundle.putSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE, connector);
                intent.putExtras(bundle);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }

        // Runs on both success and failure, undoing the Ignored mode set in onPreExecute.
        BBeamControlFragment.setNfcListenMode(fragmentManager, BBeamControlFragmentBase.NfcListenMode.EasySetupReady);
    }

    /**
     * Returns true only for a non-null result with no exception and a non-null connector.
     * Cancelled returns false silently, and every other failure shows one error dialog whose
     * message and tag depend on the state.
     */
    private boolean checkEasySetupResult(Activity activity, FragmentManager fm, EasySetupResult result) {
        if (result != null && result.exception != null) {
            EasySetupException.State status = result.exception.getStatus();
            if (status == EasySetupException.State.Cancelled) {
                return false;
            }

            String title = activity.getString(2131624199);
            String message = activity.getString(2131624226);
            String dialogTag = "fmtag.easy.setup.connect.others";
            switch (status) {
                case GoMax:
                    message = activity.getString(2131624195);
                    dialogTag = "fmtag.easy.setup.gomax";
                    break;
                case Clt:
                    message = activity.getString(2131624192);
                    dialogTag = "fmtag.easy.setup.cltmode";
                    break;
                case Popup:
                    message = activity.getString(2131624198);
                    dialogTag = "fmtag.easy.setup.popup";
                    break;
                case ApFailed:
                case P2pFailed:
                case AllFailed:
                    message = activity.getString(2131624193);
                    dialogTag = "fmtag.easy.setup.connect.failed";
                    break;
                case WifiSetup:
                    message = activity.getString(2131624201);
                    dialogTag = "fmtag.easy.setup.wifi.setup.error";
                    break;
                case Others:
                default:
                    // Others and unlisted states keep the default message and the "connect.others"
                    // tag and only change the title.
                    title = activity.getString(2131624227);
                    break;
            }

            DialogFactory.createEasySetupErrorDialog(activity, title, message).show(fm, dialogTag);
            return false;
        }

        // Covers a result with no exception but also no connector, and a null result.
        if (result == null || result.connector == null) {
            DialogFactory.createEasySetupErrorDialog(activity,
                activity.getString(2131624227),
                activity.getString(2131624226))
                .show(fm, "fmtag.easy.setup.connect.others");
            return false;
        }
        return true;
    }

    /**
     * Called from doInBackground, so the 5000 ms wait is off the UI thread. If Wi-Fi is off, it
     * requests Wi-Fi on, waits, then checks again; an interruption during the wait is ignored and
     * the check still happens.
     */
    private boolean switchWifiIfNecessary() {
        if (InetUtil.checkWiFiIsOnOrOff(activity)) {
            return true;
        } else {
            InetUtil.switchWifiState(activity, true);
            try {
                // give the wifi adapter time to turn on
                Thread.sleep(5000);
            } catch (InterruptedException ignore) {
            }
            return InetUtil.checkWiFiIsOnOrOff(activity);
        }
    }
}
