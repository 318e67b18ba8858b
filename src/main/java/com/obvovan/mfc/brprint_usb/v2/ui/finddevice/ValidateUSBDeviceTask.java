/*
 * USB counterpart of ValidateDeviceTask, started by USBFragment for a tapped descriptor. It
 * creates the connector off the UI thread behind a processing dialog tagged "fmtag.validate.usb".
 * On failure it shows a USB reconnect message with no network switch button and registers that
 * dialog with FinddeviceMainActivity. On success it updates the adapter, resets the saved wireless
 * info to "NONE", and finishes the activity with RESULT_OK, the type and the connector, without
 * any icon.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.CountrySpec;

public class ValidateUSBDeviceTask extends ProgressDialogTaskBase<ConnectorDescriptor, IConnector> {

    /**
     * This default is always replaced by the constructor argument; USBFragment passes "USBDevice".
     */
    private String mType = "USBDevice";
    private Activity mActivity;
    private FragmentManager mFragmentManager;
    private DeviceAdapter mAdapter;

    public ValidateUSBDeviceTask(Activity activity, FragmentManager fragmentManager, DeviceAdapter adapter, String type) {
        mActivity = activity;
        mFragmentManager = fragmentManager;
        mAdapter = adapter;
        mType = type;
        // The dialog, tag and fragment manager must be set on the base class before execute runs.
        setDialogFragment(DialogFactory.createProcessingDialogNoCancel(mActivity.getApplicationContext()));
        setDialogTag("fmtag.validate.usb");
        setFragmentManager(mFragmentManager);
    }

    @Override
    protected IConnector doInBackground(ConnectorDescriptor[] connectorDescriptors) {
        // Anything other than exactly one descriptor yields null, which is handled below as a
        // connection failure.
        if (connectorDescriptors == null || connectorDescriptors.length != 1) {
            return null;
        }
        // The country spec comes from the configuration locale's country code, as in
        // ValidateDeviceTask.
        return connectorDescriptors[0].createConnector(CountrySpec.fromISO_3166_1_Alpha2(mActivity.getResources().getConfiguration().locale.getCountry()));
    }


    @Override
    protected void onPostExecute(IConnector iConnector) {
        super.onPostExecute(iConnector);
        if (iConnector == null) {
            Activity currentActivity = mActivity;
            AlertDialogFragment connectErrorDialog = DialogFactory.createValidateDeviceFailedDialog(mActivity.getApplicationContext(),
                    mActivity.getResources().getString(R.string.reconnect_my_device_to_the_MFC_usb), false);
            // Stored on the activity so that USBFragment.isDialogShowing finds it and the next
            // onStart does not restart discovery.
            if (currentActivity instanceof FinddeviceMainActivity) {
                ((FinddeviceMainActivity)mActivity).setMConnectErrorDialog(connectErrorDialog);
            }
            connectErrorDialog.show(mFragmentManager, "validate.usb.device.task.cannot.connect.tag");
        } else{
            if (mAdapter != null) {
                mAdapter.setmCurrentConnector(iConnector);
                mAdapter.notifyDataSetChanged();
            }

            // Persists "NONE" for the MAC address, IP address and device name before the USB
            // selection is returned.
            TheApp.getInstance().getWidiInfo().setMacAddress("NONE");
            TheApp.getInstance().getWidiInfo().setIpAddress("NONE");
            TheApp.getInstance().getWidiInfo().setDeviceName("NONE");
            TheApp.getInstance().getWidiInfo().save(mActivity);

            // Unlike ValidateDeviceTask, this result adds no icon extra.
            Intent intent = new Intent(mActivity, FinddeviceMainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE, mType);
            bundle.putSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE, iConnector);
            intent.putExtras(bundle);
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();
        }

    }
}
