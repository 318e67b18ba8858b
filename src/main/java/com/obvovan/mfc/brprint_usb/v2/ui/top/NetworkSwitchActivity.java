/*
 * Lets the user turn a network transport preference on or off with one switch, stored through
 * NetworkSwitch as 1 for on and -1 for off. The switch is first set from the stored value, and
 * only then is the change listener attached, so restoring the state starts no switch. On each user
 * change the listener is detached. Turning on calls NetworkSwitch.switchTo with transport 1 under
 * a non-cancelable progress dialog and a 5000 ms timeout; turning off calls NetworkSwitch.reset.
 * On failure the switch is flipped back, the stored value rewritten and an error dialog shown, and
 * clicking that dialog reattaches the listener.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.generic.NetworkSwitch;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;

public class NetworkSwitchActivity extends ActivityBase
        implements AlertDialogFragment.OnClickListener {
    /**
     * Set by initView; getNetworkSwitch throws while it is still null.
     */
    private Switch networkSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.auto_orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_network_switch);
        setTitle(R.string.title_activity_network_switch);

        initView();
        restoreSwitchStatus();
        setSwitchListener();
    }

    private void initView() {
        networkSwitch = (Switch) findViewById(R.id.network_switch_switcher);
    }

    private Switch getNetworkSwitch() {
        return Preconditions.checkNotNull(networkSwitch, "you must call initView first!");
    }

    private void restoreSwitchStatus() {
        final Switch networkSwitch = getNetworkSwitch();

        Context context = NetworkSwitchActivity.this;
        int savedTransport = NetworkSwitch.getNetworkSwitchTransport(context);
        // Any stored value other than -1 counts as on.
        if (savedTransport == -1) {
            networkSwitch.setChecked(false);
        } else {
            networkSwitch.setChecked(true);
        }
        changeSwitchText(networkSwitch.isChecked());
    }

    private void setSwitchListener() {
        getNetworkSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                changeSwitchText(checked);
                // Detaching first keeps the setChecked calls on the failure paths from re-entering
                // this listener; it is attached again on success, after reset, or from the error
                // dialog.
                clearSwitchListener();

                if (checked) {
                    switchNetworkAsync(NetworkSwitchActivity.this, 1);
                } else {
                    reset(NetworkSwitchActivity.this);
                }
            }
        });
    }

    private void clearSwitchListener() {
        getNetworkSwitch().setOnCheckedChangeListener(null);
    }

    private void changeSwitchText(boolean checked) {
        getNetworkSwitch().setText(checked ? R.string.switch_on : R.string.switch_off);
    }

    private void reset(Context context) {
        if(!NetworkSwitch.reset(context)) {
            final Switch networkSwitch = getNetworkSwitch();
            // On failure the switch flips back to its previous state: if turning off fails, it
            // returns to on and 1 is saved.
            boolean checked = !networkSwitch.isChecked();

            networkSwitch.setChecked(checked);
            changeSwitchText(checked);
            NetworkSwitch.updateNetworkSwitchTransport(this, (checked ? 1 : -1));
            showNetworkSwitchFailedError();
        } else {
            NetworkSwitch.updateNetworkSwitchTransport(this, -1);
        }
        // Reattached on both outcomes, and clicking the error dialog sets the same listener again.
        setSwitchListener();
    }

    private void showNetworkSwitchFailedError() {
        FragmentManager manager = getSupportFragmentManager();
        DialogFactory.createNetWorkSwitchChangeFailedDialog(this)
                .show(manager, "fmtag_network_switch_failed_error");
    }

    /**
     * Created while the activity is constructed on the main thread, so the delayed timeout
     * runnable runs on that thread.
     */
    private final Handler handler = new Handler();
    private void switchNetworkAsync(Context context, int transport) {
        final Context c = context;
        final FragmentManager manager = getSupportFragmentManager();
        final ProgressDialogFragment fragment = DialogFactory.createProcessingDialogNoCancel(c);
        fragment.show(manager, "fmtag_network_switch_task");

        NetworkSwitch.switchTo(context, transport, new NetworkSwitch.NetworkSwitchListener() {
            @Override
            public void onAvailable() {
                fragment.dismiss();
                // Saves 1 while the switch is still on, otherwise -1.
                NetworkSwitch.updateNetworkSwitchTransport(NetworkSwitchActivity.this,
                        getNetworkSwitch().isChecked() ? 1 : -1);
                setSwitchListener();

                if (handler != null) {
                    handler.removeMessages(0);
                }
            }

            @Override
            public void onUnavailable() {
                fragment.dismiss();
                final Switch mSwitch = getNetworkSwitch();
                // Reverts the same way as a failed reset: the switch goes back to off and -1 is
                // saved.
                boolean checked = !mSwitch.isChecked();

                mSwitch.setChecked(checked);
                changeSwitchText(checked);
                NetworkSwitch.updateNetworkSwitchTransport(NetworkSwitchActivity.this, (checked ? 1 : -1));
                showNetworkSwitchFailedError();

                if (handler != null) {
                    handler.removeMessages(0);
                }
            }
        });
        // 一定時間内に切り替わらなければ失敗として元に戻す
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 5000 ms after the request; it flips the switch and shows the same error as
                // onUnavailable, and on this path it also dismisses the progress dialog.
                final Switch mSwitch = getNetworkSwitch();
                boolean checked = !mSwitch.isChecked();

                mSwitch.setChecked(checked);
                changeSwitchText(checked);
                NetworkSwitch.updateNetworkSwitchTransport(NetworkSwitchActivity.this, (checked ? 1 : -1));
                showNetworkSwitchFailedError();
                fragment.dismiss();
            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        // Removes every pending callback so the timeout cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(AlertDialogFragment dialog, int which) {
        final String TAG = dialog.getTag();
        // Only the failure dialog reattaches the listener, and this tag must match the one in
        // showNetworkSwitchFailedError.
        if ("fmtag_network_switch_failed_error".equals(TAG)) {
            setSwitchListener();
        }
    }
}
