/*
 * Reacts to NFC handover events by starting an easy-setup task that connects to a device,
 * optionally asking the user first through a change-device dialog that closes itself after 60
 * seconds. onMfcHoEvent keeps the accepted event in a field so a later positive answer in onClick
 * can start the task with it. onStart sets the NFC listen mode and re-arms the dialog timer, and
 * onStop cancels that timer. A Wi-Fi Direct manager exists only between the P2P-ready callback and
 * onDestroy. The running task is kept so that cancelling the progress dialog can cancel it.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.NfcUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.GuidanceCommonDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog.GuidanceDialogFragment;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.handover.HoEvent;
import com.obvovan.mfc.handover.MBeamHoEvent;
import com.obvovan.mfc.handover.OnHoEventListener;
import com.obvovan.sdk.network.wifidirect.WifiDirectControl;
import com.obvovan.sdk.network.wifidirect.WifiDirectInterface;
import com.obvovan.sdk.network.wifidirect.WifiDirectManager;
import com.google.api.client.repackaged.com.google.common.base.Strings;

import java.util.List;

public class EasySetupActivityBase extends ActivityBase
    implements AlertDialogFragment.OnClickListener
    , ProgressDialogFragment.OnCancelListener, OnHoEventListener {

    private static final String TAG = EasySetupActivityBase.class.getSimpleName();

    /**
     * Schedules and removes the dialog timer; postDelayed and removeCallbacks must go through this
     * one instance for removal to work.
     */
    private final Handler mHandler = new Handler();

    protected FragmentManager mFragmentManager;
    protected WifiDirectControl mWifiDirectControl;
    protected WifiDirectManager mWifiDirectManager;

    /**
     * Latest task started by easySetupStart, or null before the first start; onCancel cancels it.
     */
    private AsyncTaskWithTPE<?, ?, ?> mTask;


    /**
     * Last accepted MBeam handover event, read again by onClick when the user confirms the device
     * change.
     */
    private HoEvent hoEvent;
    /**
     * Timer body for an unanswered change-device dialog: closes every dialog and shows the
     * connect-failed error. It is one shared instance because removeCallbacks only matches the
     * same object.
     */
    private Runnable deviceChangeDismissEvent = new Runnable() {
        @Override
        public void run() {
            // dismiss all dialog
            dismissAllDialog();

            // show can't connect dialog
            showTryAgainErrorDialog();
        }
    };

    /**
     * mWifiDirectManager stays null until onCreate's P2P-ready callback builds it.
     */
    public EasySetupActivityBase() {
        mFragmentManager = Preconditions.checkNotNull(getSupportFragmentManager(), "getSupportFragmentManager() is null");
        mTask = null;
        mWifiDirectControl = new WifiDirectControl();
        mWifiDirectManager = null;
        hoEvent = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDestroy sets this field to null, so a fresh control is created if it is missing here.
        if (mWifiDirectControl == null) {
            mWifiDirectControl = new WifiDirectControl();
        }
        mWifiDirectControl.startWiFiP2pManager(this, new WifiDirectInterface.OnWifiP2pReadyListener() {
            @Override
            public void onWifiP2pManagerReady() {
                // The manager is built only once the P2P manager reports ready; until then the
                // field is null, so callers must check it.
                mWifiDirectManager = new WifiDirectManager(EasySetupActivityBase.this, mHandler, mWifiDirectControl);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        DeviceBase defaultDevice = getApplicationContext().getDeviceList().getDefault();
        // On a supported OS, NFC listens for easy setup; otherwise it is switched to URL-only
        // unless the default device is an NfcDevice, in which case the mode is left unchanged.
        if (isSupportOS()) {
            BBeamControlFragment.setNfcListenMode(mFragmentManager, BBeamControlFragmentBase.NfcListenMode.EasySetupReady);
        } else {
            if (!(defaultDevice instanceof NfcDevice)) {
                BBeamControlFragment.setNfcListenMode(mFragmentManager, BBeamControlFragmentBase.NfcListenMode.UrlOnly);
            }
        }
        // onStop removed the pending timer, so a change-device dialog still showing gets a fresh
        // 60000 ms countdown; removing first avoids posting it twice.
        if (mFragmentManager.findFragmentByTag("fmtag.easy.setup.device.change") != null) {
            mHandler.removeCallbacks(deviceChangeDismissEvent);
            dismissDeviceChangeDialogAfter(60000);
        }
    }

    @Override
    protected void onStop() {
        // Stops the dismiss timer from firing while the activity is stopped; onStart re-arms it if
        // the dialog is still there.
        mHandler.removeCallbacks(deviceChangeDismissEvent);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The manager is cleared before the control's receiver is unregistered, and both fields
        // are nulled afterwards.
        if (mWifiDirectManager != null) {
            mWifiDirectManager.clearWifiDirectManager();
            mWifiDirectManager = null;
        }
        if (mWifiDirectControl != null) {
            mWifiDirectControl.unregisterReceiver();
            mWifiDirectControl = null;
        }
    }

    /**
     * Closes fragments of the three dialog types with dismissAllowingStateLoss, so this also works
     * when state is already saved, as it can be when the timer fires. Other fragments are left
     * alone, and a null or empty list returns at once.
     */
    public void dismissAllDialog() {
        List<Fragment> fragments = mFragmentManager.getFragments();
        if (fragments == null || fragments.size() == 0) {
            return;
        }
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragmentBase) {
                ((DialogFragmentBase) fragment).dismissAllowingStateLoss();
            }
            if (fragment instanceof GuidanceDialogFragment) {
                ((GuidanceDialogFragment) fragment).dismissAllowingStateLoss();
            }
            if (fragment instanceof GuidanceCommonDialogFragment) {
                ((GuidanceCommonDialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }


    @Override
    public boolean onMfcHoEvent(BBeamControlFragment fragment, HoEvent hoEvent) {
        // Only MBeam events on a supported OS are handled; every path returns false.
        if (!isSupportOS() || !(hoEvent instanceof MBeamHoEvent)) {
            return false;
        }
        this.hoEvent = hoEvent;
        // A new tap replaces any pending confirmation, so its timer is dropped before the dialogs
        // are closed.
        mHandler.removeCallbacks(deviceChangeDismissEvent);

        // now we can easy setup
        dismissAllDialog();

        String model = NfcUtility.getModelFromNfc(hoEvent);
        // The confirm dialog appears only when a model was read from the tag and the subclass
        // enables it; otherwise setup starts at once.
        if (!Strings.isNullOrEmpty(model) && isShowChangeDevice()) {
            showChangeDeviceDialog(model);
        } else {
            easySetupStart(hoEvent);
        }
        return false;
    }

    /**
     * Hook for subclasses; the base class starts setup without asking.
     */
    protected boolean isShowChangeDevice() {
        return false;
    }

    private void showChangeDeviceDialog(String model) {
        // Shown under the tag that onStart and onClick look for, and the 60000 ms auto-dismiss
        // timer starts right after.
        DialogFactory.createConfirmChangeDeviceDialog(this, model + "\nこの製品と接続しますか？")
            .show(mFragmentManager, "fmtag.easy.setup.device.change");
        dismissDeviceChangeDialogAfter(60000);
    }

    /**
     * del is a delay in milliseconds.
     */
    private void dismissDeviceChangeDialogAfter(int del) {
        mHandler.postDelayed(deviceChangeDismissEvent, del);
    }


    private void showTryAgainErrorDialog() {
        DialogFactory.createEasySetupErrorDialog(
            this,
            getString(2131624199),
            getString(2131624193))
            .show(mFragmentManager, "fmtag.easy.setup.connect.failed");
    }

    private void easySetupStart(HoEvent hoEvent) {
        // Reached with null when onClick confirms while no event has been stored; the call is then
        // only logged.
        if (hoEvent == null) {
            Log.d(TAG, "easySetupStart: hoEvent is null");
            return;
        }

        mTask = new EasySetupTask(this, hoEvent, mFragmentManager).execute();
    }

    public boolean isSupportOS() {
        return NfcUtility.isEasySetupSupportOs();
    }


    @Override // AlertDialogFragment.OnClickListener
    public void onClick(AlertDialogFragment fragment, int which) {
        final String dialogTag = fragment.getTag();

        // remove change dialog auto close timer
        if ("fmtag.easy.setup.device.change".equals(dialogTag)) {
            mHandler.removeCallbacks(deviceChangeDismissEvent);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                easySetupStart(hoEvent);
            }
        }
    }

    @Override
    public void onCancel(ProgressDialogFragment fragment) {
        final String dialogTag = fragment.getTag();
        // The tag matches the one EasySetupTask gives its progress dialog; cancel(true) asks that
        // the background work be interrupted.
        if ("fmtag.easy.setup.progress".equals(dialogTag) && mTask != null) {
            mTask.cancel(true);
        }
    }
}
