/*
 * Runs a Bluetooth printer discovery for the device search screen. It lists each printing-capable
 * connector once and hands a tapped one to ValidateDeviceTask, first asking for the exact model
 * when the discovered name is the generic one. onStart clears old results and searches, unless a
 * dialog or a validation is already in progress; onPause stops discovery and the result check. A
 * search dialog stays up until the first result arrives, or until a 5 second check finds the list
 * empty and shows the no-device view. When the adapter is off, a confirm dialog leads to
 * enableBtAndSearch, which waits 3 seconds and then searches again.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.sdk.bluetooth.discovery.PJSeriesConnectorDiscovery;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.ConnectorManager;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.socket.devicemanagement.snmp.westhawk.AsnOctets;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull;

@AndroidLayout(R.layout.finddevice_bluetooth_tab_layout)
public class BluetoothFragment extends FragmentBase{
    /**
     * Bound to the looper of the thread that constructs the fragment. Delayed list updates, the
     * result check and the model dialog are all posted through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Descriptors shown in the list, in arrival order; the click handler uses the list position as
     * an index into it.
     */
    private List<ConnectorDescriptor> mDescriptors = new ArrayList<>();
    /**
     * Identifiers already seen in this search. This list is filled at once on discovery, while
     * mDescriptors is filled 500 ms later, so a repeated report is dropped even before its row
     * appears.
     */
    private List<String> mDeviceAddress = new ArrayList<>();
    private PJSeriesConnectorDiscovery mDiscovery = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Non-null while this fragment treats a search dialog as shown; isDialogShowing and
     * createProgressDialogAndShow both test it.
     */
    private ProgressDialogFragment mProgressDialog = null;
    private ValidateDeviceTask mValidateDeviceTask = null;
    private BluetAdapter mAdapter = null;

    private AlertDialogFragment mOpenBluetOrNot = null;

    public static final String FMTAG_BLUET_SEARCH_TAG = "finddevice.bluet.searching " + BluetoothFragment.class.getSimpleName();
    public static final String FMTAG_BLUET_OPENBLUET_DIALOG_TAG = "finddevice.bluet.openbluet" + BluetoothFragment.class.getSimpleName();

    private DeviceBase mCurrentDevice = null;
    private IConnector mConnector = null;

    private FragmentActivity mActivity = null;
    private FragmentManager mFragmentManager = null;

    @AndroidView(R.id.finddevice_bluetooth_adddevice)
    private View mAddDeviceButton;

    /**
     * Stops checkSearchResult from being posted twice. Cleared by cancelSearchResultCheckTimer,
     * and by the check itself when it finds no results.
     */
    private boolean mTimerRunning = false;

    @AndroidView(R.id.finddevice_bluetooth_no_bluetooth_device)
    private View mNoBluetoothDeviceView;

    @AndroidView(R.id.finddevice_bluetooth_no_bluetooth_device_msg)
    private TextView mNoBluetoothDeviceMsg;

    @AndroidView(R.id.finddevice_bluetooth_device_list)
    private ListView mBluetDeviceList;

    @AndroidView(R.id.finddevice_bluetooth_device_list_view)
    private View mBluetDeviceListView;

    /**
     * Allowed model names taken from the launching intent; an empty array leaves every row enabled
     * in the adapter.
     */
    private String[] mWhiteList = new String[]{};

    /**
     * The device is kept only in a field, not in arguments; setRetainInstance in onCreate keeps
     * this instance, and so the field, across configuration changes.
     */
    public static BluetoothFragment newInstance(DeviceBase device) {
        BluetoothFragment fragment = new BluetoothFragment();
        fragment.mCurrentDevice = device;
        return  fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the app is not ready, the host activity is closed and retention is skipped.
        if (!TheApp.getInstance().isReady()) {
            getActivity().finish();
            return;
        }
        setRetainInstance(true);
    }

    @Override
    protected void onCreateViewAfterAutowire(@Nullable Bundle savedInstanceState) {
        mActivity = checkNotNull(getActivity());
        // Finishing the activity in onCreate does not prevent this callback, so readiness is
        // checked again before any view setup.
        if (!TheApp.getInstance().isReady()) {
            mActivity.finish();
            return;
        }
        mFragmentManager = checkNotNull(mActivity.getSupportFragmentManager());
        // Null on hardware without Bluetooth; checkBluetoothStatus then returns false and no
        // search runs.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mActivity.getIntent() != null) {
            Intent intent = mActivity.getIntent();
            // Without this extra the white list stays empty.
            if (intent.hasExtra(FinddeviceMainActivity.EXTRA_WHITE_LIST)) {
                mWhiteList = intent.getStringArrayExtra(FinddeviceMainActivity.EXTRA_WHITE_LIST);
            }
        }
        initFirst();
    }

    private void initFirst() {
        if (mActivity == null) {
            mActivity = getActivity();
        }

        ListView list = checkNotNull(mBluetDeviceList);
        mAdapter = new BluetAdapter(mActivity);
        // Only an EsDevice supplies the current connector whose row gets the checkmark.
        if (mCurrentDevice instanceof  EsDevice) {
            mConnector = mCurrentDevice.getConnector();
            mAdapter.setmCurrentConnector(mConnector);
        }
        mAdapter.setmDeviceWhiteList(mWhiteList);
        list.setAdapter(mAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap while the adapter is off opens the enable dialog instead of selecting.
                if (!checkBluetoothStatus()) {
                    return;
                }
                // The position indexes mDescriptors directly. This lines up with the adapter
                // because the adapter always receives a copy of this same list through setResults.
                if (mDescriptors.size() > 0) {
                    final ConnectorDescriptor _fDescriptor = mDescriptors.get(position);
                    // The generic model name needs the exact model picked in PJModelDialogFragment
                    // before validation; posting shows that dialog after the click handler
                    // returns.
                    if ("PocketJet".equals(_fDescriptor.getModelName())) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                selectPJModel(_fDescriptor);
                            }
                        });
                    } else {
                        if (mActivity == null) {
                            mActivity = getActivity();
                        }
                        if (mFragmentManager == null) {
                            mFragmentManager = getSupportFragmentManager();
                        }
                        // Kept in a field so isDialogShowing can tell that a validation is still
                        // running.
                        mValidateDeviceTask = new ValidateDeviceTask(mActivity, mFragmentManager, mAdapter,  "BluetoothDevice",false);
                        mValidateDeviceTask.execute(_fDescriptor);
                    }
                }
            }
        });

        checkNotNull(mAddDeviceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                // Opens the system Bluetooth settings. Coming back calls onStart, which searches
                // again unless a dialog is showing.
                startActivityForResult(intent, 100);
            }
        });
    }

    private void clearOldData() {
        // Both lists are cleared so earlier devices are reported anew. The adapter then receives
        // the empty list, so the view empties at once.
        mDescriptors.clear();
        mDeviceAddress.clear();
        if (mAdapter != null) {
            mAdapter.setResults(mDescriptors);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void selectPJModel(final ConnectorDescriptor _fDesc) {
        // The descriptor is passed by field, and this fragment becomes the target; the dialog
        // takes its fragment manager and adapter from the target.
        final FragmentManager fm = checkNotNull(mFragmentManager);
        PJModelDialogFragment fragment = new PJModelDialogFragment();
        fragment.mDesc = _fDesc;
        fragment.setTargetFragment(this, 0);
        fragment.show(fm, "SelectPJModel");
    }

    /**
     * Dialog for choosing the exact PocketJet model. It holds the descriptor only in a field, kept
     * across configuration changes as the tab itself (its target fragment) is.
     */
    public static class PJModelDialogFragment extends DialogFragment {
        private ConnectorDescriptor mDesc;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining keeps mDesc across configuration changes, because it is not saved in the
            // bundle.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The target is the BluetoothFragment set in selectPJModel; the cast fails for any
            // other target.
            final BluetoothFragment target = (BluetoothFragment) getTargetFragment();
            final CharSequence[] pl = {"PJ-562", "PJ-563", "PocketJet 3", "PocketJet 3 Plus" };

            final Activity _activity = checkNotNull(getActivity());
            final FragmentManager _fFm = checkNotNull(target.getSupportFragmentManager());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(pl, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Each item index writes the label at the same index in pl as the descriptor's
                    // model name and then validates; for example, index 1 stores the second label.
                    // An index outside 0..3 leaves the descriptor unchanged and starts nothing.
                    boolean retValue = false;
                    switch (i) {
                        case 0:
                            mDesc.setConnectorValue(ConnectorDescriptor.DeviceQueryKey.ModelName, new AsnOctets("PJ-562"));
                            retValue = true;
                            break;
                        case 1:
                            mDesc.setConnectorValue(ConnectorDescriptor.DeviceQueryKey.ModelName, new AsnOctets("PJ-563"));
                            retValue = true;
                            break;
                        case 2:
                            mDesc.setConnectorValue(ConnectorDescriptor.DeviceQueryKey.ModelName, new AsnOctets("PocketJet 3"));
                            retValue = true;
                            break;
                        case 3:
                            mDesc.setConnectorValue(ConnectorDescriptor.DeviceQueryKey.ModelName, new AsnOctets("PocketJet 3 Plus"));
                            retValue = true;
                            break;
                        default:
                            break;
                    }
                    if (retValue) {
                        // Built the same way as a direct tap in the tab, with the target's
                        // adapter.
                        ValidateDeviceTask task = new ValidateDeviceTask(_activity, _fFm, target.mAdapter, "BluetoothDevice", false);
                        task.execute(mDesc);
                    }
                }
            });

            builder.setNegativeButton(_activity.getString(2131624056), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            return builder.create();
        }
    }

    /**
     * When Bluetooth is absent or off, only the search dialog is closed; when it is off, the
     * enable dialog is shown. The discovery object is created once and reused.
     */
    public void startDiscovery() {
        if (checkBluetoothStatus()) {
            // A dialog is created only if none is held, so repeated starts reuse it.
            createProgressDialogAndShow();
            checkNotNull(mBluetDeviceListView).setVisibility(View.VISIBLE);
            checkNotNull(mNoBluetoothDeviceView).setVisibility(View.GONE);
            // Created on first use and reused by every later search; onDestroy clears it.
            if (mDiscovery == null) {
                mDiscovery = new PJSeriesConnectorDiscovery(mBluetoothAdapter);
            }
            mDiscovery.startDiscover(mDiscoverConnectorListener);
            // Each search arms the 5 second check, but not while one is already pending.
            scheduleSearchResultCheckTimer();
        } else {
            dismissProgressDialogWhenShowing();
        }
    }

    public void stopDiscovery() {
        if (mDiscovery != null) {
            mDiscovery.stopDiscover();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A connect error dialog, a search dialog or an unfinished validation means the tab is
        // resumed partway through a flow. Old results are then kept, and discovery restarts only
        // if the search dialog was held.
        if (isDialogShowing()) {
            if (mProgressDialog != null) {
                startDiscovery();
            }
            return;
        }
        clearOldData();
        startDiscovery();
        // NFC listening is set to URL-only only after a fresh search start.
        BBeamControlFragment.setNfcListenMode(mFragmentManager, BBeamControlFragmentBase.NfcListenMode.UrlOnly);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops discovery and the timer, and onStart later restarts them.
        stopDiscovery();
        cancelSearchResultCheckTimer();
    }

    private boolean isDialogShowing() {
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // The host must be FinddeviceMainActivity; its connect error dialog also counts as a
        // dialog showing.
        if (mActivity != null && ((FinddeviceMainActivity)mActivity).getMConnectErrorDialog() != null) {
            return true;
        } else if (mProgressDialog != null) {
            return true;
        } else if (mValidateDeviceTask == null ||mValidateDeviceTask.getStatus() == AsyncTaskWithTPE.Status.FINISHED) {
            return false;
        } else {
            return true;
        }
    }

    private void createProgressDialogAndShow() {
        if (mProgressDialog == null) {
            if (mActivity == null) {
                mActivity =  getActivity();
            }
            mProgressDialog = DialogFactory.createSearching(mActivity);
            if (mFragmentManager == null) {
                mFragmentManager = getSupportFragmentManager();
            }
            mProgressDialog.show(mFragmentManager, FMTAG_BLUET_SEARCH_TAG);
        }
    }

    private void dismissProgressDialogWhenShowing(){
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void scheduleSearchResultCheckTimer(){
        if(!mTimerRunning) {
            // Fires once after 5000 ms and acts only if nothing has been found by then.
            mHandler.postDelayed(checkSearchResult, 5*1000);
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
     * Check the Bluetooth is enable or not.
     * If not, the method will create a dialog to ask for user to enable Bluetooth.
     * If enable, the method will do NOTHING.
     * @return true: Bluetooth is already enable, false : Bluetooth is disable, and call the create dialog method.
     */
    public boolean checkBluetoothStatus() {
        if(mBluetoothAdapter != null){
            if (!mBluetoothAdapter.isEnabled()) {
                createAskForOpenBtDialogAndShow();
                return false;
            } else {
                return true;
            }
        } else {
            // A missing adapter returns false without any dialog, so callers show nothing.
            return false;
        }
    }

    public void enableBtAndSearch() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // enable() only starts turning the radio on. The 3000 ms delay runs before startDiscovery,
        // which would otherwise find the adapter off and open the confirm dialog again.
        mBluetoothAdapter.enable();
        createProgressDialogAndShow();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the search is posted back to
                // mHandler; cancelling the timer ends that thread after this single run.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startDiscovery();
                    }
                });
                timer.cancel();
            }
        },  3000);
    }

    private void createAskForOpenBtDialogAndShow() {
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // An earlier confirm dialog is removed first so only one is shown; after this the null
        // check below always passes.
        if (mOpenBluetOrNot != null) {
            mOpenBluetOrNot.dismissAllowingStateLoss();
            mOpenBluetOrNot = null;
        }
        if (mOpenBluetOrNot == null) {
            mOpenBluetOrNot = DialogFactory.createBlueTConfirmOpenDialog(mActivity);
            FragmentManager fm = checkNotNull(getSupportFragmentManager());
            checkNotNull(mOpenBluetOrNot).show(fm, FMTAG_BLUET_OPENBLUET_DIALOG_TAG);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private ConnectorManager.OnDiscoverConnectorListener mDiscoverConnectorListener = new ConnectorManager.OnDiscoverConnectorListener() {
        @Override
        public void onDiscover(final ConnectorDescriptor _fDescriptor) {
            // Only connectors that support printing are kept, and the first such hit stops the 5
            // second empty check.
            if (null != _fDescriptor && _fDescriptor.support(ConnectorDescriptor.Function.Print)) {
                cancelSearchResultCheckTimer();
                String deviceIdentifier = _fDescriptor.getDescriptorIdentifier();
                // Repeated reports of the same identifier are dropped here.
                if (!mDeviceAddress.contains(deviceIdentifier)) {
                    mDeviceAddress.add(deviceIdentifier);
                    // Update the list 500ms later
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            // The first row to appear closes the search dialog.
                            dismissProgressDialogWhenShowing();
                            mDescriptors.add(_fDescriptor);
                            if(mAdapter != null){
                                // setResults copies the list, so the adapter never holds
                                // mDescriptors itself.
                                mAdapter.setResults(mDescriptors);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }, 500);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mDiscovery != null) {
            // clearDiscover runs only on destroy, while pause, cancel and timeout use stopDiscover
            // alone.
            mDiscovery.clearDiscover();
        }
    }

    private Runnable checkSearchResult = new Runnable() {
        @Override
        public void run() {
            // If any result has been found, the search and the dialog are left as they are.
            if (mDescriptors.size() < 1) {
                dismissProgressDialogWhenShowing();
                showNoDeviceView();
                if (mDiscovery != null) {
                    mDiscovery.stopDiscover();
                }
                mTimerRunning = false;
            }
        }
    };

    public void onClick(AlertDialogFragment dialog, int which) {
        String tag = dialog.getTag();
        // Only the positive button of the enable-Bluetooth dialog acts; other dialogs and buttons
        // are ignored.
        if (FMTAG_BLUET_OPENBLUET_DIALOG_TAG.equals(tag)) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    enableBtAndSearch();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                case AlertDialog.BUTTON_NEUTRAL:
                default:
                    break;
            }
        }
    }

    /**
     * Cancelling the search dialog stops discovery and the 5 s check and shows the no-device view
     * if the list is empty. Clearing the field lets the next search show a new dialog.
     */
    public void onCancel(ProgressDialogFragment dialog) {
        String tag = dialog.getTag();
        if (FMTAG_BLUET_SEARCH_TAG.equals(tag)) {
            stopDiscovery();
            cancelSearchResultCheckTimer();
            mProgressDialog = null;
            showNoDeviceView();
        }
    }

    public void onDismiss(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if (FMTAG_BLUET_OPENBLUET_DIALOG_TAG.equals(tag)) {
            // Cleared so the next confirm dialog does not try to dismiss a dialog already closed.
            mOpenBluetOrNot = null;
        }
    }

    private void showNoDeviceView() {
        // The no-device view replaces the list only while nothing has been found.
        if (mDescriptors.size() < 1) {
            checkNotNull(mBluetDeviceListView).setVisibility(View.GONE);
            checkNotNull(mNoBluetoothDeviceView).setVisibility(View.VISIBLE);
            checkNotNull(mNoBluetoothDeviceMsg).setText(getNoDeviceErrorMsg());
        }
    }

    public String getNoDeviceErrorMsg() {
        return this.getString(R.string.finddevice_msg_menu_smartdevice_searchsearch2);
    }
}
