/*
 * Turns one ConnectorDescriptor into a connector in the background, behind a non-cancellable
 * processing dialog, and then either reports failure or returns the connector to the caller. On
 * failure it shows an error dialog whose message depends on mType and registers that dialog with
 * FinddeviceMainActivity. On success, when CD checking was requested and the printer's paper sizes
 * lack the CD label size, it shows a firmware update dialog and does not finish. Otherwise it
 * updates the adapter, resets the saved wireless info to "NONE", and finishes the activity with
 * RESULT_OK and an intent carrying the type, the connector and an optional icon.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.MediaSize;

public class ValidateDeviceTask extends ProgressDialogTaskBase<ConnectorDescriptor, IConnector>{

    private static final String TAG = "" + ValidateDeviceTask.class.getSimpleName();
    /**
     * Dialog tags, each made of a fixed prefix followed by the class's simple name.
     */
    public static final String FMTAG_CANNOTE_CONNECT_TAG = "validate.device.task.cannot.connect.tag" + ValidateDeviceTask.class.getSimpleName();
    public static final String FMTAG_VALIDATE_WIFI = "fmtag.validate.wifi" + ValidateDeviceTask.class.getSimpleName();
    public static final String FMTAG_CDPLUGIN_FIRM_UPDATE_TAG = "validate.device.task.cdplugin.firmupdate.tag" + ValidateDeviceTask.class.getSimpleName();
    /**
     * Decides both the failure message and whether the error dialog gets a network switch button.
     * The recognised values are "WiFiDevice", "WiFiDevicePJ", "BluetoothDevice", "NFCDevice" and
     * "GCPDevice".
     */
    private String mType = "UnknownDevice";
    private Activity mActivity;
    private FragmentManager mFragmentManager;
    private DeviceAdapter mAdapter;
    private Bitmap mIconBitmap;
    private String mIconPath;
    private boolean mIsNeedCheckCDPrint = false;
    /**
     * The dialog, its tag and the fragment manager are handed to the base class here, so they are
     * in place before execute is called.
     */
    public ValidateDeviceTask(Activity activity, FragmentManager fragmentManager, DeviceAdapter adapter, String type, boolean isNeedCheckCDPrint) {
        mActivity = activity;
        mFragmentManager = fragmentManager;
        mAdapter = adapter;
        mType = type;
        mIsNeedCheckCDPrint = isNeedCheckCDPrint;
        setDialogFragment(DialogFactory.createProcessingDialogNoCancel(mActivity.getApplicationContext()));
        setDialogTag(FMTAG_VALIDATE_WIFI);
        setFragmentManager(mFragmentManager);
    }

    /**
     * Optional; if it is never set, no icon is decoded and a null bitmap goes into the result.
     */
    public void setIconPath(String iconPath) {
        mIconPath = iconPath;
    }
    @Override
    protected IConnector doInBackground(ConnectorDescriptor[] connectorDescriptors) {
        // Exactly one descriptor is expected; none or several yield null, which onPostExecute
        // treats as a connection failure.
        if (connectorDescriptors == null || connectorDescriptors.length != 1) {
            return null;
        }
        // The country spec comes from the configuration locale's two-letter country code,
        // converted through CountrySpec.fromISO_3166_1_Alpha2.
        return connectorDescriptors[0].createConnector(CountrySpec.fromISO_3166_1_Alpha2(mActivity.getResources().getConfiguration().locale.getCountry()));
    }

    @Override
    protected void onPostExecute(IConnector iConnector) {
        super.onPostExecute(iConnector);
        if (iConnector == null) {
            Activity currentActivity = mActivity;
            AlertDialogFragment connectErrorDialog = DialogFactory.createValidateDeviceFailedDialog(mActivity.getApplicationContext(),
                    getConnectFailedMsg(), isShowNetworkSwitchButton());
            // Registering the dialog on the activity lets USBFragment.isDialogShowing find it and
            // skip restarting discovery.
            if (currentActivity instanceof FinddeviceMainActivity) {
                ((FinddeviceMainActivity)mActivity).setMConnectErrorDialog(connectErrorDialog);
            }
            connectErrorDialog.show(mFragmentManager, FMTAG_CANNOTE_CONNECT_TAG);
        } else {
            if (mIsNeedCheckCDPrint) {
                boolean isSupportedCDPluginFeature = false;
                // CD support is decided by whether the printer's paper sizes include
                // MediaSize.CDLabel; the loop stops at the first match.
                for (MediaSize size: iConnector.getDevice().printer.capabilities.paperSizes) {
                    if (size == MediaSize.CDLabel) {
                        isSupportedCDPluginFeature = true;
                        break;
                    }
                }
                if (!isSupportedCDPluginFeature) {
                    AlertDialogFragment connectErrorDialog = DialogFactory.createCDPluginFirmwareUpdateDialog(
                            mActivity.getApplicationContext());
                    // The connector is stored on whichever of the two known activities hosts the
                    // task, so the firmware update flow can use it; with any other host it is not
                    // stored.
                    if (mActivity instanceof FinddeviceMainActivity) {
                        ((FinddeviceMainActivity)mActivity).setMConnectErrorDialog(connectErrorDialog);
                        ((FinddeviceMainActivity)mActivity).setFirmUpdateDeviceConnector(iConnector);
                    } else if (mActivity instanceof WifiManuallyActivity) {
                        ((WifiManuallyActivity)mActivity).setFirmUpdateDeviceConnector(iConnector);
                    }
                    connectErrorDialog.show(mFragmentManager, FMTAG_CDPLUGIN_FIRM_UPDATE_TAG);
                    // Returns without updating the adapter or finishing, which leaves the activity
                    // open behind the firmware dialog.
                    return;
                }
            }

            if (mAdapter != null) {
                mAdapter.setmCurrentConnector(iConnector);
                mAdapter.notifyDataSetChanged();
            }
            // Resets all three saved wireless fields to "NONE" and persists them before the result
            // is returned.
            TheApp.getInstance().getWidiInfo().setMacAddress("NONE");
            TheApp.getInstance().getWidiInfo().setIpAddress("NONE");
            TheApp.getInstance().getWidiInfo().setDeviceName("NONE");
            TheApp.getInstance().getWidiInfo().save(mActivity);

            // The result intent carries the type string, the connector as a Serializable and the
            // icon as a Parcelable, which may be null.
            Intent intent = new Intent(mActivity, FinddeviceMainActivity.class);
            Bundle bundle = new Bundle();
            mIconBitmap = getIconBitmap();
            bundle.putString(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE, mType);
            bundle.putSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE, iConnector);
            bundle.putParcelable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_ICON, mIconBitmap);
            intent.putExtras(bundle);
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();
        }

    }

    /**
     * Only the two Wi-Fi types get the network switch button.
     */
    private boolean isShowNetworkSwitchButton() {
        switch (mType) {
            case "WiFiDevicePJ":
            case "WiFiDevice":
                return true;
            default:
                return false;
        }
    }

    /**
     * Decodes the icon file in ARGB_8888; BitmapFactory.decodeFile returns null when the file
     * cannot be decoded.
     */
    private Bitmap getIconBitmap() {
        if (mIconPath == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(mIconPath,options);
    }

    @SuppressLint("StringFormatInvalid")
    private String getConnectFailedMsg() {
        // The Wi-Fi message places the current access point's SSID between the start and end
        // strings. Unrecognised types fall back to the same NFC error text that "NFCDevice" uses.
        if (mType.equals("WiFiDevice") || mType.equals("WiFiDevicePJ")) {
            String currentNetwork = InetUtil.getSSIDOfAP(mActivity);
            return mActivity.getString(R.string.connect_failed_start)
                    + String.format(mActivity.getString(R.string.connect_failed_current_wifi), currentNetwork)
                    + mActivity.getString(R.string.connect_failed_end);
        } else if (mType.equals("BluetoothDevice")) {
            return mActivity.getString(R.string.reconnect_my_Phone_to_the_MFC_bluetooth);
        } else if (mType.equals("NFCDevice")) {
            return mActivity.getString(R.string.nfcdevice_error);
        } else if (mType.equals("GCPDevice")) {
            return mActivity.getString(R.string.gcp_reconnect);
        }
        return mActivity.getString(R.string.nfcdevice_error);
    }
}
