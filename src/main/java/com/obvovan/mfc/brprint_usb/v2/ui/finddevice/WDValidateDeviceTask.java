/*
 * Connects to a selected Wi-Fi Direct peer while a progress dialog is shown, then either hands the
 * resulting connector back to the calling activity or shows a failure dialog. The constructor
 * starts the connection at once, first dropping any existing link unless the peer already reports
 * CONNECTED. The connection listener stores the connector and signals mLock, and doInBackground
 * blocks on that same lock until the signal comes or a timeout ends. onPostExecute then optionally
 * checks for CD label support, updates the adapter, finishes the activity with the selection as
 * its result, and saves the peer's address, IP and name.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.network.wifidirect.WifiDirectDeviceInfo;
import com.obvovan.sdk.network.wifidirect.WifiDirectInterface;
import com.obvovan.sdk.network.wifidirect.WifiDirectManager;

public class WDValidateDeviceTask extends ProgressDialogTaskBase<ConnectorDescriptor, IConnector> {
    private static final String TAG = "Tag." + WDValidateDeviceTask.class.getSimpleName();

    public static final String FMTAG_VALIDATE_WIFI_DIRECT = "fmtag.validate.wifi.direct" + WDValidateDeviceTask.class.getSimpleName();
    public static final String FMTAG_CANNOTE_CONNECT_TAG = "wdvalidate.device.task.cannot.connect.tag" + WDValidateDeviceTask.class.getSimpleName();
    private Drawable mIconDrawable;
    private Bitmap mIconBitmap;
    private Activity mActivity;
    private FragmentManager mFragmentManager;
    private DeviceAdapter mAdapter;
    private WifiDirectManager mWidiManager;
    WifiDirectDeviceInfo mInfo;

    private String mType = "UnknownDevice";
    private boolean mIsPrinter = false;
    private boolean mIsReconnection = false;
    /**
     * Guards mConnectFinished: the listener sets the flag and calls notifyAll under this lock, so
     * doInBackground cannot miss a signal that arrives before its wait starts.
     */
    final Object mLock = new Object();
    boolean mConnectFinished = false;
    /**
     * Set only by a successful connection callback; it stays null on failure, so null is the
     * failure signal read by doInBackground and onPostExecute.
     */
    IConnector mConnector = null;
    private boolean mIsNeedCheckCDPrint = false;

    public WDValidateDeviceTask(Activity activity, FragmentManager fragmentManager, DeviceAdapter adapter,
                                String type, WifiDirectManager widiManager, boolean isPrinter, boolean isReconnection,
                                WifiDirectDeviceInfo info, boolean checkCDPrint) {
        this.mActivity = activity;
        this.mFragmentManager = fragmentManager;
        this.mAdapter = adapter;
        this.mType = type;
        this.mIsNeedCheckCDPrint = checkCDPrint;
        this.mWidiManager = widiManager;
        this.mIsPrinter = isPrinter;
        this.mIsReconnection = isReconnection;
        this.mInfo = info;

        // The connection starts here, before the task executes, so it may finish before
        // doInBackground runs; the mConnectFinished check covers that case.
        disconnectThenConnectToSelectedPeer();
        super.setDialogFragment(DialogFactory.createConnectingToWiFiDirect(activity.getApplicationContext()));
        super.setDialogTag(FMTAG_VALIDATE_WIFI_DIRECT);
        super.setFragmentManager(mFragmentManager);
    }

    private void connectToSelectedDevice() {
        WifiDirectInterface.OnDeviceConnectionListener listener = new WifiDirectInterface.OnDeviceConnectionListener(){
            @Override
            public void onDeviceConnected(IConnector connector){
                mConnector = connector;
                synchronized (mLock) {
                    mConnectFinished = true;
                    mLock.notifyAll();
                }
            }

            @Override
            public void onConnectionFailure() {
                // On failure the manager disconnects before signalling, and mConnector keeps its
                // null value.
                mWidiManager.disconnect();

                synchronized (mLock) {
                    mConnectFinished = true;
                    mLock.notifyAll();
                }
            }
        };

        mWidiManager.connectToPeer(mInfo, mIsPrinter, mIsReconnection, listener);
    }

    private void disconnectThenConnectToSelectedPeer() {
        // A peer already reporting CONNECTED is reused directly; otherwise the current link is
        // dropped first, and connecting goes ahead whether the disconnect succeeds or fails.
        if (mInfo.getStatus() == WifiP2pDevice.CONNECTED) {
            connectToSelectedDevice();
        } else {
            mWidiManager.disconnect(new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    connectToSelectedDevice();
                }

                @Override
                public void onFailure(int i) {
                    connectToSelectedDevice();
                }
            });
        }
    }


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase#doInBackground
	 * (java.lang.Object[])
	 */
    @Override
    protected IConnector doInBackground(ConnectorDescriptor... params) {
        try {
            synchronized (mLock) {
                // If the callback has already fired, the wait is skipped. The timeout is 90 * 1000
                // = 90000 ms; after a timeout or an interrupt, mConnector is returned as it
                // stands, which is null if no connection has succeeded yet.
                if (!mConnectFinished) {
                    mLock.wait(90 * 1000);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mConnector;
    }


	/*
	 * (non-Javadoc)
	 *
	 * @see com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase#
	 * onCancelled()
	 */
    @Override
    protected void onCancelled() {
        // Cancelling stops both the pending peer connection and the manager's timer.
        mWidiManager.cancelConnect();
        mWidiManager.cancelTimer();
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase#onPostExecute
	 * (java.lang.Object)
	 */
    @Override
    protected void onPostExecute(IConnector result) {
        if (result == null) {
            // Rereads the field in case the connector arrived after doInBackground timed out but
            // before this method ran.
            result = mConnector;
        }
        super.onPostExecute(result);
        if (result != null) {
            if (mIsNeedCheckCDPrint) {
                boolean hasCD = false;
                // Looks for CDLabel among the printer's paper sizes; for example, a list of only
                // A4 and Letter leaves hasCD false, so the update dialog is shown and the method
                // returns without finishing the activity or saving connection info.
                for (MediaSize size : result.getDevice().printer.capabilities.paperSizes){
                    if (size == MediaSize.CDLabel) {
                        hasCD = true;
                        break;
                    }
                }
                if (!hasCD) {
                    AlertDialogFragment alertDialog = DialogFactory.createCDPluginWDFirmwareUpdateDialog(mActivity.getApplicationContext());
                    ((FinddeviceMainActivity) mActivity).setMConnectErrorDialog(alertDialog);
                    alertDialog.show(mFragmentManager, ValidateDeviceTask.FMTAG_CDPLUGIN_FIRM_UPDATE_TAG);
                    return;
                }
            }

            if (mAdapter != null) {
                mAdapter.setmCurrentConnector(result);
                mAdapter.notifyDataSetChanged();
            }

            Intent data = new Intent(mActivity, FinddeviceMainActivity.class);
            Bundle bundle = new Bundle();
            // Yields null when mIconDrawable is null, so the icon extra can be null.
            mIconBitmap = getIconBitmap();
            bundle.putString(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE, mType);
            bundle.putSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE, result);
            bundle.putParcelable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_ICON, mIconBitmap);
            data.putExtras(bundle);
            // Set Result
            mActivity.setResult(Activity.RESULT_OK, data);
            mActivity.finish();
            // Save the Wi-Fi Direct connection info
            TheApp.getInstance().getWidiInfo().setMacAddress(mInfo.getWifiDirectAddress());
            TheApp.getInstance().getWidiInfo().setIpAddress(result.getConnectorIdentifier().toString());
            TheApp.getInstance().getWidiInfo().setDeviceName(mInfo.getWifiDirectName());
            TheApp.getInstance().getWidiInfo().save(mActivity);
        } else {
            // The activity keeps a reference to the failure dialog only when it is a
            // FinddeviceMainActivity.
            AlertDialogFragment alertDialogFragment = DialogFactory.createValidateDeviceFailedDialog(mActivity.getApplicationContext(), getConnectFailedMsg(), true);
            if (mActivity instanceof FinddeviceMainActivity) {
                ((FinddeviceMainActivity) mActivity).setMConnectErrorDialog(alertDialogFragment);
            }
            alertDialogFragment.show(mFragmentManager, FMTAG_CANNOTE_CONNECT_TAG);
        }
    }

    private Bitmap getIconBitmap() {
        if (mIconDrawable == null) {
            return null;
        }

        // Draws the drawable at its intrinsic size into an ARGB_8888 bitmap; a 48x48 drawable
        // gives a 48x48 bitmap.
        Bitmap bmp = Bitmap.createBitmap(mIconDrawable.getIntrinsicWidth(), mIconDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        mIconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        mIconDrawable.draw(canvas);
        return bmp;
    }

    @SuppressLint("StringFormatInvalid")
    private String getConnectFailedMsg() {
        String serialNumber = mInfo.getWifiDirectName();
        String errorMsgConnectFailed = mActivity.getString(R.string.dlog_message_connect_failed);
        // A null peer name becomes empty so the formatted target-device line can still be built.
        serialNumber = (serialNumber == null) ? "" : serialNumber;
        String errorMsgTargetDevice = String.format(mActivity.getString(R.string.dlog_message_target_device), serialNumber);
        String errorMsgCountriesOutside = mActivity.getString(R.string.dlog_message_countries_outside);
        // The three message parts are joined with no separator between them.
        return errorMsgConnectFailed + errorMsgTargetDevice + errorMsgCountriesOutside;
    }
}
