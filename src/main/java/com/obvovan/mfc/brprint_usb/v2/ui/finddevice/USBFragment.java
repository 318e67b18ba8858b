/*
 * Lists the USB printers that discovery finds and lets the user pick one for validation. onStart
 * starts USB control. Unless an error dialog, a searching dialog or an unfinished validation task
 * is present, it also clears old results and starts discovery with a searching dialog and a
 * five-second empty-result timer. onPause stops discovery, drops the dialog and cancels the timer.
 * Each discovered descriptor is filtered by model name and identifier, appended to mDescriptors
 * and passed to the adapter, and the redraw is posted to the handler. Tapping a row runs
 * ValidateUSBDeviceTask on that row's descriptor.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.ConnectorManager;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.usb.UsbControllerManager;
import com.obvovan.sdk.usb.discovery.UsbConnectorDescriptor;
import com.obvovan.sdk.usb.discovery.UsbConnectorDiscovery;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@AndroidLayout(R.layout.fragment_usb)
public class USBFragment  extends FragmentBase {
    /**
     * Only descriptors whose model name exactly equals one of these strings are listed, because
     * List.contains uses case-sensitive string equality.
     */
    private static final List<String> SUPPORT_MODELS =
            Arrays.asList("HL-1208", "MFC-1908", "DCP-1608", "HL-B2000D", "DCP-B7500D", "MFC-B7700D",
                    "DCP-7080", "DCP-7080D", "MFC-7380", "MFC-7480D", "HL-2260D", "HL-2260", "DCP-T310");
    /**
     * Shared by the discovery callback, the adapter and the click listener, which looks up the
     * tapped row by position in this list.
     */
    private List<ConnectorDescriptor> mDescriptors = new ArrayList<>();
    private UsbConnectorDiscovery mDiscovery = null;
    private USBAdapter mAdapter = null;
    private DeviceBase mCurrentDevice = null;
    private IConnector mConnector = null;
    private Handler mHandler = new Handler();
    private FragmentActivity mActivity = null;
    private FragmentManager mFragmentManager = null;
    private ValidateUSBDeviceTask mValidateUSBDeviceTask = null;
    private ProgressDialogFragment mProgressDialog = null;
    /**
     * Lets at most one checkSearchResult callback be pending on mHandler at a time; it is reset
     * when the callback is cancelled or runs with no results.
     */
    private boolean mTimerRunning = false;

    @AndroidView(R.id.usb_device_list)
    private ListView mDeviceList;

    @AndroidView(R.id.no_device)
    private View mNoDeviceView;

    @AndroidView(R.id.qa_map_link)
    private TextView mSupportButton;

    /**
     * Stores the currently selected device so that, when it is a USBDevice,
     * onCreateViewAfterAutowire can hand its connector to the adapter.
     */
    public static USBFragment newInstance(DeviceBase currentDevice) {
        USBFragment usbFragment = new USBFragment();
        usbFragment.mCurrentDevice = currentDevice;
        return usbFragment;
    }

    @Override
    protected void onCreateViewAfterAutowire(Bundle savedInstanceState) {
        mActivity = Preconditions.checkNotNull(getActivity());
        // When the application is not ready, the host activity is finished and the method returns
        // early, so the adapter and listeners are never set.
        if (!TheApp.getInstance().isReady()) {
            mActivity.finish();
            return;
        }

        mFragmentManager = Preconditions.checkNotNull(mActivity.getSupportFragmentManager());

        mAdapter = new USBAdapter(getActivity());

        // Only a USB current device supplies its connector; for any other device type mConnector
        // stays null.
        if (mCurrentDevice instanceof USBDevice) {
            mConnector = mCurrentDevice.getConnector();
            mAdapter.setmCurrentConnector(mConnector);
        }
        mDeviceList.setAdapter(mAdapter);

        mDeviceList.setOnItemClickListener(onItemClickListener);

        // Opens an external help page in whichever app handles ACTION_VIEW for that address.
        mSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.printer-vendor.example/minisite/wiresoftware/otg/index.html"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // USB control is started on every onStart, before the dialog check, and is paired with
        // stopControl in onStop.
        UsbControllerManager.getUsbController().startControl();
        // When an error dialog, a searching dialog or an unfinished validation task is present,
        // the current list is kept and no new search begins.
        if (isDialogShowing()) {
            return;
        }
        clearOldData();
        startDiscovery();

        BBeamControlFragment.setNfcListenMode(mFragmentManager, BBeamControlFragmentBase.NfcListenMode.UrlOnly);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopDiscovery();
        dismissProgressDialogWhenShowing();
        cancelSearchResultCheckTimer();
    }

    /**
     * Shows the searching dialog, makes the list visible again, registers the discovery listener
     * and arms the empty-result timer. stopDiscovery nulls mDiscovery, so each pause followed by a
     * start creates a fresh discovery instance.
     */
    private void startDiscovery() {
        createProgressDialogAndShow();
        Preconditions.checkNotNull(mDeviceList).setVisibility(View.VISIBLE);
        Preconditions.checkNotNull(mNoDeviceView).setVisibility(View.GONE);

        if (mDiscovery == null) {
            mDiscovery = new UsbConnectorDiscovery();
        }
        mDiscovery.startDiscover(new ConnectorManager.OnDiscoverConnectorListener() {
            @Override
            public void onDiscover(ConnectorDescriptor descriptor) {
                // Null descriptors and unsupported models are dropped before any state changes.
                if (descriptor == null || !SUPPORT_MODELS.contains(descriptor.getModelName())) {
                    return;
                }

                if (isAlreadyAdded(descriptor)) {
                    return;
                }
                // The first accepted result cancels the timer, so the no-device view is not shown
                // once something has been found.
                cancelSearchResultCheckTimer();
                mDescriptors.add(descriptor);
                mAdapter.setResults(mDescriptors);
                // Dismissing the dialog and refreshing the list are posted to mHandler, which was
                // created when the fragment was constructed, so both run on that handler's looper
                // thread rather than on the discovery callback's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialogWhenShowing();
                        mAdapter.notifyDataSetChanged();
                    }
                });

            }
        });
        scheduleSearchResultCheckTimer();
    }

    /**
     * Returns true both for duplicates and for descriptors that are not UsbConnectorDescriptor, so
     * the caller skips either kind. TextUtils.equals treats two null identifiers as equal. For
     * example, if one stored descriptor has identifier "A", a new descriptor with "A" is rejected
     * and one with "B" is accepted.
     */
    private boolean isAlreadyAdded(ConnectorDescriptor descriptor) {
        /*
        Multiple devices may have the same deviceName also IpAddress or modelName or serialNumber.
        but the identifier must be unique. so Adding device to list must check the identifier.
         */
        if (!(descriptor instanceof UsbConnectorDescriptor)) {
            return true;
        }
        if (mDescriptors.size() == 0) {
            return false;
        }
        for (ConnectorDescriptor descriptorExist : mDescriptors) {
            if (TextUtils.equals(descriptor.getDescriptorIdentifier(),
                    descriptorExist.getDescriptorIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nulling mDiscovery makes the next startDiscovery build a new instance.
     */
    private void stopDiscovery() {
        if (mDiscovery != null) {
            mDiscovery.stopDiscover();
            mDiscovery = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        UsbControllerManager.getUsbController().stopControl();
    }

    /**
     * Creates and shows the searching dialog only when none is held, so repeated starts do not
     * stack dialogs. The activity and fragment manager are fetched lazily if they are not yet set.
     * The tag passed to show is the one onCancel checks.
     */
    private void createProgressDialogAndShow() {
        if (mProgressDialog == null) {
            if (mActivity == null) {
                mActivity = getActivity();
            }

            mProgressDialog = DialogFactory.createSearching(mActivity);
            if (mFragmentManager == null) {
                mFragmentManager = getSupportFragmentManager();
            }
            mProgressDialog.show(mFragmentManager, "finddevice.usbfragment.searching");
        }
    }

    /**
     * Can be called repeatedly: it dismisses the dialog once and drops the reference, so
     * isDialogShowing and createProgressDialogAndShow see no dialog afterwards.
     */
    private void dismissProgressDialogWhenShowing() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Runs when the timer expires but acts only if nothing has been found: it stops discovery,
     * removes the searching dialog, shows the empty view and clears the timer flag.
     */
    private Runnable checkSearchResult = new Runnable() {
        @Override
        public void run() {
            if (mDescriptors.size() < 1) {
                stopDiscovery();
                dismissProgressDialogWhenShowing();
                showNoDeviceView();

                if (mDiscovery != null) {
                    mDiscovery.stopDiscover();
                }
                mTimerRunning = false;
            }
        }
    };

    private void scheduleSearchResultCheckTimer() {
        if (!mTimerRunning) {
            // 5 * 1000 milliseconds, which is five seconds.
            mHandler.postDelayed(checkSearchResult, 5 * 1000);
            mTimerRunning = true;
        }
    }

    private void cancelSearchResultCheckTimer() {
        if (mTimerRunning) {
            mHandler.removeCallbacks(checkSearchResult);
            mTimerRunning = false;
        }
    }

    /**
     * Checks three sources in order: the host activity's connect error dialog, the searching
     * dialog, and a validation task whose status is not FINISHED. The cast requires the host to be
     * a FinddeviceMainActivity whenever an activity is attached.
     */
    private boolean isDialogShowing() {
        if (mActivity == null) {
            mActivity = getActivity();
        }
        if (mActivity != null && ((FinddeviceMainActivity)mActivity).getMConnectErrorDialog() != null) {
            return true;
        }
        if (mProgressDialog != null) {
            return true;
        }
        if (mValidateUSBDeviceTask != null) {
            if (mValidateUSBDeviceTask.getStatus() != AsyncTaskWithTPE.Status.FINISHED) {
                return true;
            }
        }

        return false;
    }

    private void showNoDeviceView() {
        // Switches to the empty view only while there are still no results, so a cancel that comes
        // after a device was found keeps the list visible.
        if (mDescriptors == null || mDescriptors.size() < 1) {
            Preconditions.checkNotNull(mDeviceList).setVisibility(View.GONE);
            Preconditions.checkNotNull(mNoDeviceView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the searching dialog's tag is handled. Because that dialog has already been cancelled,
     * the reference is cleared without calling dismiss. The timer is then stopped and the empty
     * view is shown if nothing was found.
     */
    public void onCancel(ProgressDialogFragment fragment) {
        if ("finddevice.usbfragment.searching".equals(fragment.getTag())) {
            cancelSearchResultCheckTimer();
            mProgressDialog = null;
            showNoDeviceView();
        }
    }

    private void clearOldData() {
        // Clears the shared list in place and passes it to the adapter again, so the adapter and
        // the click listener keep referring to the same list object.
        mDescriptors.clear();

        if (mAdapter != null) {
            mAdapter.setResults(mDescriptors);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a new validation task for each tap with type "USBDevice"; the field holds the latest
     * task so isDialogShowing can tell whether it is still running.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // The row position is used directly as an index into mDescriptors.
            ConnectorDescriptor descriptor = mDescriptors.get(position);

            mValidateUSBDeviceTask = new ValidateUSBDeviceTask(getActivity(), getSupportFragmentManager(), mAdapter,
                    "USBDevice");
            mValidateUSBDeviceTask.execute(descriptor);
        }
    };
}
