/*
 * Checks and, if needed, re-establishes the Wi-Fi Direct link to the device whose MAC address is
 * saved in the app's WidiInfo, and reports the outcome through ReconnectResultListener.
 * prepareForReconnector must run first: it creates the WifiDirectControl and, asynchronously, the
 * WifiDirectManager, and the public operations do nothing until both exist.
 * confirmThenFixWiFiDirectConnection shows a progress dialog and validates the link; if it is
 * down, reconnectToPeer disconnects, connects again and arms a 30-second timeout. The connection
 * listener removes that timeout when it answers first. Dismissing the dialog, cancelling and
 * cleaning up are left to the caller.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.WidiInfo;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.network.wifidirect.WifiDirectControl;
import com.obvovan.sdk.network.wifidirect.WifiDirectDeviceInfo;
import com.obvovan.sdk.network.wifidirect.WifiDirectInterface;
import com.obvovan.sdk.network.wifidirect.WifiDirectManager;

public class WiFiDirectReconnector {

    private static final String TAG = "Tag." + WiFiDirectReconnector.class.getSimpleName();
    private static final String FMTAG_CONNECT_FAILED_DIALOG
            = "connect.failed." + WiFiDirectReconnector.class.getSimpleName();

    public interface ReconnectResultListener {
        void onReconnectSuccess();
        void onReconnectFailure();
    }

    private WifiDirectControl mControl = null;
    private WifiDirectManager mManager = null;

    private Context mContext = null;
    private Handler mHandler = null;

    private ReconnectResultListener mListener = null;

    private ProgressDialogFragment mProgressDialog = null;
    /**
     * Default fragment tag for the progress dialog; showProgressDialog, isDialogShowing and
     * dismissProgressDialog all look the dialog up by this tag, so changing it through
     * setDialogTag while a dialog is shown leaves that dialog unfound.
     */
    private String mDialogTag
            = "Validate.WiFi.Direct.Status.Progress." + WiFiDirectReconnector.class.getSimpleName();
    private FragmentManager mFragmentManager = null;

    private AlertDialogFragment mErrorDialog = null;

    public WiFiDirectReconnector(Context context, Handler handler, FragmentManager fm,
                                 ReconnectResultListener listener) {
        mContext = context;
        mHandler = handler;
        mFragmentManager = fm;
        mListener = listener;
    }

    public void setControl(WifiDirectControl control) {
        mControl = control;
    }

    public void setManager(WifiDirectManager manager) {
        mManager = manager;
    }

    public void setProgressDialog(ProgressDialogFragment dialog) {
        mProgressDialog = dialog;
    }

    public void setDialogTag(String tag) {
        mDialogTag = tag;
    }

    /**
     * The manager is created inside the ready callback, so it stays null until the P2P framework
     * reports ready; calls to confirmThenFixWiFiDirectConnection made before then return without
     * doing anything. When a manager already exists, only the broadcast receiver is registered
     * again, which pairs with the unregister in cleanUpReconnector.
     */
    public void prepareForReconnector() {
        if (mControl == null) {
            mControl = new WifiDirectControl();
        }

        if (mManager == null) {
            mControl.startWiFiP2pManager(mContext,
                    new WifiDirectInterface.OnWifiP2pReadyListener() {

                        @Override
                        public void onWifiP2pManagerReady() {
                            mManager = new WifiDirectManager(mContext, mHandler, mControl);
                        }

                    });
        } else {
            mControl.registerReceiver(mContext);
        }
    }

    /**
     * The validation result only reaches the caller when a listener is set; with a null listener
     * neither the success call nor the reconnect runs. The progress dialog is not dismissed here,
     * so the caller must call dismissProgressDialog from its listener callbacks.
     */
    public void confirmThenFixWiFiDirectConnection() {
        if (mControl != null) {
            if (mManager != null) {
                WidiInfo widiInfo = getCurrentWidiInfo();

                WifiDirectDeviceInfo info = new WifiDirectDeviceInfo();
                info.setWifiDirectAddress(widiInfo.getMacAddress());
                // Captured as final so the anonymous validation callback can pass the same peer to
                // reconnectToPeer.
                final WifiDirectDeviceInfo finalInfo = info;

                showProgressDialog();

                mManager.validConnection(info, new WifiDirectInterface.OnConnectionValidateListener() {

                    @Override
                    public void onValidationResult(boolean connected) {
                        if (connected) {
                            if (mListener != null) {
                                if (mManager != null) {
                                    mManager.stopDiscovery();
                                }
                                mListener.onReconnectSuccess();
                            }
                        } else {
                            if (mListener != null) {
                                reconnectToPeer(finalInfo);
                            }
                        }
                    }

                });
            }
        }
    }

    public void reconnectToPeer(WifiDirectDeviceInfo info) {
        if (mControl != null) {
            if (mManager != null) {

                final WifiDirectDeviceInfo finalInfo = info;

                // Both outcomes of the disconnect lead to the same connect, so a failed disconnect
                // (for example when no group exists) still lets the reconnect go ahead.
                mManager.disconnect(new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        if (mManager != null) {
                            mManager.connectToPeer(finalInfo, false, true, onReconnectFinished);
                        }
                    }

                    @Override
                    public void onFailure(int i) {
                        if (mManager != null) {
                            mManager.connectToPeer(finalInfo, false, true, onReconnectFinished);
                        }
                    }

                });

                // Armed right after the disconnect request, so the 30 seconds cover both the
                // disconnect and the connect; onReconnectFinished removes it when the connection
                // answers first.
                mHandler.postDelayed(onReconnectTimeout, 30000L);
            }
        }
    }

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = DialogFactory.createConnectingToWiFiDirect(mContext);
        }

        if (mFragmentManager != null) {
            mProgressDialog.show(mFragmentManager, mDialogTag);
        }
    }

    /**
     * The message is built only when the dialog is first created; later calls reuse that dialog,
     * so a changed device name is not reflected in it.
     */
    public void showConnectFailedDialog() {
        if (mContext != null) {
            WidiInfo widiInfo = getCurrentWidiInfo();
            String msg = getNoDeviceErrorMsg(widiInfo.getDeviceName());

            if (mErrorDialog == null) {
                mErrorDialog = DialogFactory.createConnectFailedDialog(mContext, msg);
            }

            if (mFragmentManager != null) {
                mErrorDialog.show(mFragmentManager, FMTAG_CONNECT_FAILED_DIALOG);
            }
        }
    }

    /**
     * A dialog counts as showing when a fragment with the current tag exists and is not detached.
     */
    private boolean isDialogShowing() {
        boolean showing = false;

        if (mFragmentManager != null) {
            Fragment fragment = mFragmentManager.findFragmentByTag(mDialogTag);
            if (fragment != null) {
                if (!fragment.isDetached()) {
                    showing = true;
                }
            }
        }

        return showing;
    }

    /**
     * Dismisses whatever ProgressDialogFragment is registered under the tag, not the
     * mProgressDialog field, so it also covers a dialog restored by the FragmentManager.
     */
    public void dismissProgressDialog() {
        if (isDialogShowing()) {
            if (mFragmentManager != null) {
                Fragment base = mFragmentManager.findFragmentByTag(mDialogTag);
                if (base != null) {
                    if (base instanceof ProgressDialogFragment) {
                        ProgressDialogFragment dialog = (ProgressDialogFragment) base;
                        dialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Nulling both objects makes the next prepareForReconnector build a fresh control and wait
     * again for the manager. A timeout still pending afterwards finds mControl null and does
     * nothing.
     */
    public void cleanUpReconnector() {
        if (mControl != null) {
            if (mManager != null) {
                mManager.stopDiscovery();
                mManager.cancelConnect();
                mControl.unregisterReceiver();

                mManager = null;
                mControl = null;
            }
        }
    }

    /**
     * Unlike cleanUpReconnector this keeps the control and manager, so a later reconnect can reuse
     * them without another prepareForReconnector.
     */
    public void cancelReconnect() {
        if (mControl != null) {
            if (mManager != null) {
                mHandler.removeCallbacks(onReconnectTimeout);
                mManager.cancelValidate();
                mManager.stopDiscovery();
                mManager.cancelConnect();
            }
        }
    }

    /**
     * Posted by reconnectToPeer. When it runs, the connect attempt is cancelled and failure is
     * reported, but only while both the control and the manager still exist.
     */
    private final Runnable onReconnectTimeout = new Runnable() {
        @Override
        public void run() {
            if (mControl != null) {
                if (mManager != null) {
                    Log.d(TAG, "onReconnectTimeout");

                    mManager.stopDiscovery();
                    mManager.cancelConnect();

                    mListener.onReconnectFailure();
                }
            }
        }
    };

    /**
     * Both outcomes stop discovery and remove the pending timeout, so onReconnectTimeout cannot
     * report a second result after this one.
     */
    private final WifiDirectInterface.OnDeviceConnectionListener onReconnectFinished
            = new WifiDirectInterface.OnDeviceConnectionListener() {

        @Override
        public void onDeviceConnected(IConnector connector) {
            Log.d(TAG, "onDeviceConnected");

            if (mManager != null) {
                mManager.stopDiscovery();
            }

            mHandler.removeCallbacks(onReconnectTimeout);

            if (mListener != null) {
                mListener.onReconnectSuccess();
            }
        }

        @Override
        public void onConnectionFailure() {
            if (mManager != null) {
                mManager.stopDiscovery();
            }

            mHandler.removeCallbacks(onReconnectTimeout);

            if (mListener != null) {
                mListener.onReconnectFailure();
            }
        }

    };

    /**
     * Reloads the shared WidiInfo from storage on every call, so the MAC address and device name
     * reflect the last saved values.
     */
    private WidiInfo getCurrentWidiInfo() {
        TheApp app =  TheApp.getInstance();
        WidiInfo widiInfo = app.getWidiInfo();
        widiInfo.load(mContext);
        return widiInfo;
    }

    /**
     * Returns an empty string without a context; otherwise it joins three resource strings, with
     * the middle one formatted with the device name.
     */
    @SuppressLint("StringFormatInvalid")
    public String getNoDeviceErrorMsg(String deviceName) {
        String ret = "";

        if (mContext != null) {
            String original = mContext.getString(R.string.pr_cn_khc_trong_phm_vi_lin_lc);

            ret = original
                    + String.format(mContext.getString(R.string.pr_wifi_direct_retry_connect), deviceName)
                    + mContext.getString(R.string.pr_rescan_retry_connect);
        }

        return ret;
    }

}
