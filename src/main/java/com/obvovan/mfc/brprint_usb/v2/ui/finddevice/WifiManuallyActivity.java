package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.status.FirmwareUpdateActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.top.NetworkSwitchActivity;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.network.discovery.mfc.BrotherMFCNetworkConnectorDescriptor;

/**
 * Manual setup (request 2000 of WifiFragment): the user types the device's IP address. A valid
 * address is validated like a discovered device by ValidateDeviceTask, which returns RESULT_OK
 * with the same extras; an empty or malformed one is handed on without a descriptor, so the task
 * shows its connect-failed message.
 */
public class WifiManuallyActivity extends ActivityBase implements AlertDialogFragment.OnClickListener {

    /** Connector of a device without CD label support, kept for the firmware update. */
    private IConnector mFirmUpdateDeviceConnector = null;

    public void setFirmUpdateDeviceConnector(IConnector firmUpdateDeviceConnector) {
        mFirmUpdateDeviceConnector = firmUpdateDeviceConnector;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_manually);
        setTitle(R.string.IP_address);
        final EditText address = (EditText) findViewById(R.id.wifi_manually_ip_address);
        findViewById(R.id.wifi_manually_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate(address.getText().toString().trim());
            }
        });
    }

    private void validate(String ipAddress) {
        final Intent intent = getIntent();
        final boolean checkCDPrint = intent.getBooleanExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_CDLABEL, false)
                && !intent.getBooleanExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_SCAN, false);
        final ValidateDeviceTask task = new ValidateDeviceTask(this, getSupportFragmentManager(), null, "WiFiDevice", checkCDPrint);
        if (InetUtil.isVaildIp(ipAddress)) {
            task.execute(new BrotherMFCNetworkConnectorDescriptor(ipAddress));
        } else {
            task.execute();
        }
    }

    @Override
    public void onClick(AlertDialogFragment dialog, int which) {
        if (ValidateDeviceTask.FMTAG_CDPLUGIN_FIRM_UPDATE_TAG.equals(dialog.getTag())
                && which == AlertDialog.BUTTON_POSITIVE && mFirmUpdateDeviceConnector != null) {
            Intent statusIntent = new Intent(this, FirmwareUpdateActivity.class);
            statusIntent.putExtra("status_device_name", mFirmUpdateDeviceConnector.getDevice().modelName);
            statusIntent.putExtra("status_inetaddress", mFirmUpdateDeviceConnector.getConnectorIdentifier().toString());
            startActivity(statusIntent);
        } else if (ValidateDeviceTask.FMTAG_CANNOTE_CONNECT_TAG.equals(dialog.getTag())
                && which == AlertDialog.BUTTON_NEUTRAL) {
            // Go to network switch
            startActivity(new Intent(this, NetworkSwitchActivity.class));
        }
    }
}
