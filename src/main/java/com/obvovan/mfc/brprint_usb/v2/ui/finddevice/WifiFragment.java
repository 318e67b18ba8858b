/*
 * Searches the local network and Wi-Fi Direct for printers and scanners, lists what it finds, and
 * starts validation of the device the user taps. onStart clears old results, works through the
 * location permission and location service prompts, and then calls startDiscovery. startDiscovery
 * starts network discovery only when Wi-Fi is connected, but always starts the Wi-Fi Direct
 * manager. Both discovery listeners record identifiers in mDeviceIdentifers and post list updates
 * through mHandler, where replaceWidiWithWiFi merges entries for the same device and the
 * comparator orders them. A 60-second handler timer switches to the no-device view if nothing
 * arrives. onClick, onDismiss and onCancel react to dialogs by their tags.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.generic.NetworkSwitch;
import com.obvovan.mfc.brprint_usb.generic.WidiInfo;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.BrLocationUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DontAskAgainDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.top.NetworkSwitchActivity;
import com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog.GuidanceDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog.GuidanceTipsDialogUtility;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.ConnectorManager;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.network.PJSeriesNetConnector;
import com.obvovan.sdk.network.discovery.PJSeriesNetConnectorDescriptor;
import com.obvovan.sdk.network.discovery.PJSeriesNetConnectorDiscovery;
import com.obvovan.sdk.network.discovery.mfc.BrotherMFCNetworkConnectorDiscovery;
import com.obvovan.sdk.network.wifidirect.WifiDirectControl;
import com.obvovan.sdk.network.wifidirect.WifiDirectDeviceInfo;
import com.obvovan.sdk.network.wifidirect.WifiDirectInterface;
import com.obvovan.sdk.network.wifidirect.WifiDirectManager;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@AndroidLayout(R.layout.fragment_finddevice_wifi)
public class WifiFragment extends FragmentBase implements WifiDirectInterface.OnWifiP2pReadyListener {

    public static final String TAG = "tag" + WifiFragment.class.getSimpleName();

    /**
     * Bundle key for the broadcast address list that newInstance stores and
     * onCreateViewAfterAutowire reads back.
     */
    public static final String EXTRA_KEY_BROADCAST_ADDRESS = "KEY_BROADCASTADDRESS" + WifiFragment.class.getSimpleName();

    private static final String FMTAG_DEVICE_LOCKED_TAG = "fmtag.device.locked";

    @AndroidView(R.id.finddevice_wifi_list)
    private ListView mDeviceList;
    @AndroidView(R.id.finddevice_wifi_no_permission_msg)
    private TextView noPermissionMessage;
    @AndroidView(R.id.finddevice_wifi_no_device_view)
    private RelativeLayout mNoDeviceView;
    @AndroidView(R.id.finddevice_support_no_device_text)
    private TextView mNoDeviceMsg;
    @AndroidView(R.id.finddevice_wifi_support_link)
    private TextView mSupportButton;
    @AndroidView(R.id.finddevices_manuall_setup_text)
    private TextView mManullyButton;

    @AndroidView(R.id.finddevice_to_networkswitch)
    private Button mNetworkSwitchButton;

    @AndroidView(R.id.finddevice_nfc_detail)
    private LinearLayout mNfcDetailButton;

    private Handler mHandler = new Handler();
    /**
     * Addresses that BrotherMFCNetworkConnectorDiscovery broadcasts to. These are the list given
     * to newInstance, or the single limited-broadcast address when none was given.
     */
    private ArrayList<String> mBroadcastAddress = new ArrayList<String>();
    /**
     * Descriptors currently shown in the list, in adapter order. The item click handler indexes
     * this list with the clicked position, so it must always be the same list that was last handed
     * to mAdapter.setResults.
     */
    private List<ConnectorDescriptor> mDescriptors = new ArrayList<ConnectorDescriptor>();
    /**
     * Identifiers already accepted from either discovery path. Both listeners add to this list
     * before posting, so a device reported twice is dropped even if the first report has not yet
     * reached the list.
     */
    private List<String> mDeviceIdentifers = new ArrayList<String>();

    // device identifier -> whether the print function is locked
    private HashMap<String, Boolean> mDeviceLockedInfo = new HashMap<String, Boolean>();

    private BrotherMFCNetworkConnectorDiscovery mDiscovery = null;
    private PJSeriesNetConnectorDiscovery mPJNetDiscovery = null;
    private WifiAdapter mAdapter = null;
    private ProgressDialogFragment mProgressDialog = null;
    private AlertDialogFragment mDeviceLockedDialog = null;
    private DeviceBase mCurrentDevice = null;
    private IConnector mConnector = null;
    private FragmentActivity mActvity = null;
    private FragmentManager mFragmentManager = null;
    /**
     * Model names passed to PJSeriesNetConnectorDiscovery when it is created in startDiscovery.
     */
    private static final String[] PJ_MODEL_NAMES = {"PJ-773",};

    public static final String FMTAG_SEARCHING_TAG = "finddevice.wifiFragment.searching" + WifiFragment.class.getSimpleName();
    public static final String FMTAG_NFC_GUIDANCE_SHOW = "finddevice.wifiFramgent.nfc.guidance" + WifiFragment.class.getSimpleName();
    public static final String FMTAG_LOCATION_PERMISSION_PROMPT_NO_CHECKBOX_DIALOG = "finddevice.location.permission.prompt.no.checkbox.dialog" + WifiFragment.class.getSimpleName();
    public static final String FMTAG_LOCATION_FUCTION_PROMPT_NO_CHECKBOX_DIALOG = "finddevice.location.function.prompt.no.checkbox.dialog" + WifiFragment.class.getSimpleName();

    private WDValidateDeviceTask mValidateWDTask = null;
    private ValidateDeviceTask mValidateWiFiTask = null;
    private WifiDirectControl mControl = new WifiDirectControl();
    private WifiDirectManager mManager;
    private boolean mIsPrinter = false;

    private boolean mReconnection = false;
    /**
     * Time in milliseconds of the last list tap. The item click handler uses it to drop taps that
     * come less than 500 ms after the previous one.
     */
    private long mTime = 0;
    private boolean mIsFromShare = false;
    /**
     * Guards the 60-second checkSearchResult callback, so scheduling twice posts it only once and
     * cancelling only removes it when it is pending.
     */
    private boolean mTimerRunning = false;
    /**
     * Set in onCreateViewAfterAutowire when the saved Wi-Fi Direct MAC was not "NONE" at screen
     * creation. cutWidiWhenCurrentNotWidi compares it against the saved value at destroy time.
     */
    private boolean mPreIsWiFiDirect = false;
    private boolean mIsFromScan = false;
    private boolean mIsFromCDPlugin = false;
    private boolean mIsSimpleNfcGuidanceShowing = false;
    /**
     * Model names the user may pick. An empty array means any model may be picked. It is replaced
     * only when the starting intent carries EXTRA_WHITE_LIST.
     */
    private String[] mWhiteList = new String[] {};

    /**
     * Receives network discovery results from both network discovery objects. It filters each
     * descriptor, records its lock state, and posts the list update to mHandler instead of
     * changing the adapter inside the callback.
     */
    private ConnectorManager.OnDiscoverConnectorListener mDiscoverConnectorListener = new ConnectorManager.OnDiscoverConnectorListener() {
        @Override
        public void onDiscover(ConnectorDescriptor descriptor) {
            boolean isFromShare = mIsFromShare;

            // True for scan-only devices: Scan is supported but Print is not. This value is used
            // only to hide such devices when sharing.
            boolean isNoFunction = !descriptor.support(ConnectorDescriptor.Function.Print)
                && descriptor.support(ConnectorDescriptor.Function.Scan) ? true : false;

            // Despite the variable name, this is true when either Print or Scan is supported. A
            // scan-only device therefore passes the print-mode check below.
            boolean isSupportPrint = descriptor.support(ConnectorDescriptor.Function.Print)
					|| descriptor.support(ConnectorDescriptor.Function.Scan);

            boolean isSupportScan = descriptor.support(ConnectorDescriptor.Function.Scan);

            String deviceIdentifier = descriptor.getDescriptorIdentifier();

            // The filters run in this order: model or vendor excluded, scan-only while sharing,
            // missing identifier, mode mismatch, duplicate or activity gone. The first one that
            // matches drops the device with nothing recorded.
            if (isUnavaliableDevice(descriptor.getModelName()) || isOemName(descriptor.getVendorName())) {
                return;
            }
            if (isFromShare && isNoFunction) {
                return;
            }
            if (deviceIdentifier == null || deviceIdentifier.equals("")) {
                return;
            }
            // In scan mode only Scan support counts. Otherwise Print or Scan support is enough.
            if (mIsFromScan ? !isSupportScan : !isSupportPrint) {
                return;
            }
            if (mDeviceIdentifers.contains(deviceIdentifier) || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            //wifi share
            if (mIsFromShare) {
				// A device counts as locked only when sharing and both FuncLock and PrintFuncLock
				// equal 1. For example, FuncLock=1 with PrintFuncLock=0 stores false, and FuncLock
				// missing stores false whatever PrintFuncLock is.
				Integer funcLock = descriptor
					.getIntegerValue(ConnectorDescriptor.DeviceQueryKey.FuncLock);
				Integer printFuncLock = descriptor
					.getIntegerValue(ConnectorDescriptor.DeviceQueryKey.Print.PrintFuncLock);

                if (funcLock != null && funcLock == 1 && printFuncLock != null) {

					boolean deviceLockState = printFuncLock == 1;

                    mDeviceLockedInfo.put(descriptor.getDescriptorIdentifier(), deviceLockState);
                } else {
                    mDeviceLockedInfo.put(descriptor.getDescriptorIdentifier(), false);
                }
            } else {
                mDeviceLockedInfo.put(descriptor.getDescriptorIdentifier(), false);
            }

            // The first accepted device cancels the no-result timer. The search then keeps running
            // until it is stopped explicitly.
            cancelSearchResultCheckTimer();
            mDeviceIdentifers.add(deviceIdentifier);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing()) {
                    } else {
                        dismissProgressDialogIfShowing();
                        // Passing false means that a new network entry replaces an existing entry
                        // with the same Wi-Fi Direct MAC, rather than being skipped.
                        replaceWidiWithWiFi(mDescriptors, descriptor, false, mAdapter);
                        Collections.sort(mDescriptors, comparator);

                        if (mAdapter != null) {
                            // Each update gives the adapter the whole list and the whole lock map
                            // again, followed by a full data change notification.
                            mAdapter.setResults(mDescriptors);
                            mAdapter.setDeviceLockedInfo(mDeviceLockedInfo);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Log.w(TAG, "mAdapter=null");
                        }
                    }
                }
            });
        }
    };

    /**
     * Posted 60 s after scheduleSearchResultCheckTimer. If the list is still empty, it closes the
     * searching dialog, stops network discovery and shows the no-device view. The message in that
     * view depends on whether Wi-Fi is on. If devices exist, it does nothing, and mTimerRunning
     * stays true until the next cancel.
     */
    private Runnable checkSearchResult = new Runnable() {
        @Override
        public void run() {
            if (mDescriptors.size() == 0) {
                dismissProgressDialogIfShowing();
                stopDiscovery();
                boolean isWiFiON = InetUtil.checkWiFiIsOnOrOff(getActivity());
                toggleDevicesListView(false, isWiFiON);
                mTimerRunning = false;
            }
        }
    };

    /**
     * Merges a new descriptor into the list by its Wi-Fi Direct MAC, comparing case-insensitively
     * after removing "0x". If the new descriptor has no MAC, or no list entry matches, it is
     * appended. If an entry matches and contain is true, the new one is dropped. If contain is
     * false, the old entry is removed, the new one is appended, and the adapter's current
     * selection moves to it when the selection pointed at the old identifier.
     */
    private void replaceWidiWithWiFi(List<ConnectorDescriptor> descriptors, ConnectorDescriptor descriptor, boolean contain, DeviceAdapter adapter) {
        String mac = descriptor.getStringValue(ConnectorDescriptor.DeviceQueryKey.WidiMac);
        if (mac != null) {
            mac = mac.replaceAll("0x", "");
            for (ConnectorDescriptor item : descriptors) {
                String itemMac = item.getStringValue(ConnectorDescriptor.DeviceQueryKey.WidiMac);
                if (itemMac != null) {
                    itemMac = itemMac.replaceAll("0x", "");
                }
                if (mac.equalsIgnoreCase(itemMac)) {
                    if (contain) {
                        return;
                    } else {
                        // The list is changed while the for-each loop is running, so the return
                        // right after this block is what keeps the iteration from continuing over
                        // the modified list.
                        descriptors.remove(item);
                        descriptors.add(descriptor);
                        if (adapter != null && adapter.getMCurrentMac().equals(item.getDescriptorIdentifier())) {
                            adapter.setMCurrentIdentifier(descriptor.getDescriptorIdentifier());
                            adapter.setMCurrentMac(descriptor.getStringValue(ConnectorDescriptor.DeviceQueryKey.WidiMac).replaceAll("0x", ""));
                            adapter.setMCurrentName(descriptor.getModelName().replace("Brother ",""));
                        }
                        return;
                    }
                }
            }
        }
        // Reached when the new MAC is null or no entry matched. The descriptor is appended
        // unsorted, and the caller sorts afterwards.
        descriptors.add(descriptor);
    }

    /**
     * Derives an interface address by flipping the top bit of the fifth colon-separated group. For
     * example, "aa:bb:cc:dd:12:34" becomes "aa:bb:cc:dd:92:34", and a fifth group of 92 becomes
     * 12. A null or empty input returns "". The input needs at least six groups with a hex fifth
     * group.
     */
    private String calculateBrotherWFDInterfaceAddress(String baseWFDAddress)
    {
        String ifAddress = "";
        if (baseWFDAddress != null && baseWFDAddress.length() > 0) {
            String tokenAddress[] = baseWFDAddress.split(":");
            int addrLastValue = Integer.parseInt(tokenAddress[4],16);
            byte b = (byte) addrLastValue;
            b = (byte) (b & 0xFF);
            b = (byte) (b ^ 0x80);
            b = (byte) (b & 0xFF);
            // %02x on a Byte prints its unsigned value, so a byte with the top bit set, such as
            // 0x92, still prints as two hex digits.
            tokenAddress[4] = String.format("%02x", b);
            ifAddress = tokenAddress[0] + ":" + tokenAddress[1] + ":" + tokenAddress[2] + ":" + tokenAddress[3] + ":" + tokenAddress[4] + ":" + tokenAddress[5];
        }
        return ifAddress;
    }

	/**
	 * Wraps a Wi-Fi Direct result so it can share the list with network descriptors. Its
	 * identifier is the Wi-Fi Direct address, which is not an IP, so the comparator places it
	 * after network entries. Its WidiMac is the derived interface address, which lets
	 * replaceWidiWithWiFi match it with the network entry for the same device.
	 */
	public class WiFiDirectConnectorDescriptor extends ConnectorDescriptor
	{
		private WifiDirectDeviceInfo info;

		public WiFiDirectConnectorDescriptor(WifiDirectDeviceInfo info) {
			this.info = info;
		}

		@Override
		public String getModelName() {
			return info.getModelName();
		}

		@Override
		public String getDescriptorIdentifier() {
			return info.getWifiDirectAddress();
		}

		public String getWifiDirectDeviceName() {
			return info.getWifiDirectName();
		}

		/**
		 * Every key other than WidiMac gives "". Location lookups on these descriptors therefore
		 * never return a value.
		 */
		@Override
		public String getStringValue(String key) {
			if (key.equals(ConnectorDescriptor.DeviceQueryKey.WidiMac)) {
				return calculateBrotherWFDInterfaceAddress(info.getWifiDirectAddress());
			}
			return "";
		}

		public WifiDirectDeviceInfo getWifiDirectDeviceInfo() {
			return info;
		}
		/**
		 * No connector is made here. The item click handler sends these descriptors to
		 * WDValidateDeviceTask together with the wrapped WifiDirectDeviceInfo.
		 */
		@Override
		public IConnector createConnector(CountrySpec spec) {
			return null;
		}
		/**
		 * Reports every function as supported, so these entries are never hidden by Print or Scan
		 * support.
		 */
		@Override
		public boolean support(ConnectorDescriptor.Function function) {
			return true;
		};
	}

	/**
	 * Handles Wi-Fi Direct results. Unlike the network listener, it applies no model, vendor or
	 * function filter and records no lock state. It only drops null results and duplicates.
	 */
	private class WiFiDirectDiscoveryConnectorListener implements WifiDirectInterface.OnDeviceQueryListener {

		@Override
		public void onDeviceFound(WifiDirectDeviceInfo info) {
			if (info == null) {
                return;
            }
            // Any found device cancels the no-result timer, including one that turns out to be a
            // duplicate below.
            cancelSearchResultCheckTimer();
			ConnectorDescriptor descriptor = new WiFiDirectConnectorDescriptor(info);
			String deviceIdentifier = descriptor.getDescriptorIdentifier();

            if (!mDeviceIdentifers.contains(deviceIdentifier)) {
                mDeviceIdentifers.add(deviceIdentifier);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getActivity().isFinishing()) {
                        } else {
                            dismissProgressDialogIfShowing();
                            // Passing true means that if a network entry with the same MAC is
                            // already listed, this Wi-Fi Direct entry is not added, so the network
                            // entry is kept.
                            replaceWidiWithWiFi(mDescriptors, descriptor, true, mAdapter);
                            Collections.sort(mDescriptors, comparator);

                            if (mAdapter != null) {
                                mAdapter.setResults(mDescriptors);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                Log.w(TAG, "mAdapter=null");
                            }
                        }
                    }
                });
            }
		}
	}

	/**
	 * Called when WifiDirectControl's P2P manager is ready. It stops any earlier manager's
	 * discovery, builds a new WifiDirectManager on mHandler and starts a query whose printer flag
	 * follows the share mode. The flag is kept in mIsPrinter because the click handler passes it
	 * on to WDValidateDeviceTask.
	 */
	@Override
	public void onWifiP2pManagerReady() {

		if (mManager != null) {
			mManager.stopDiscovery();
		}
		mManager = new WifiDirectManager(getActivity(), mHandler, mControl);

		mIsPrinter = mIsFromShare;

		mManager.startDiscovery(new WiFiDirectDiscoveryConnectorListener(), mIsPrinter);
	}

    private final Comparator<ConnectorDescriptor> comparator = new Comparator<ConnectorDescriptor>() {
        @Override
        public int compare(ConnectorDescriptor lhs, ConnectorDescriptor rhs) {
            String lhsAddress = lhs.getDescriptorIdentifier();
            String rhsAddress = rhs.getDescriptorIdentifier();
            int i = 0;
            if (InetUtil.isVaildIp(lhsAddress) == InetUtil.isVaildIp(rhsAddress)) {
                i = 0;
            } else {
                if (!InetUtil.isVaildIp(lhsAddress)) {
                    i = 1;
                } else if (!InetUtil.isVaildIp(rhsAddress)) {
                    i = -1;
                } else {
                    i = 0;
                }
            }
            return i;
        }
    };

	/**
	 * A null model name, or one containing any of the four listed substrings, is excluded from the
	 * list. The check is a case-sensitive substring match anywhere in the name.
	 */
	public static boolean isUnavaliableDevice(String modelName) {
        if (modelName == null || modelName.contains("QL") || modelName.contains("RJ") || modelName.contains("TD") || modelName.contains("PT")) {
            return true;
        }
        return false;
    }

	/**
	 * Returns true for any vendor name other than the one name accepted here, ignoring case and
	 * surrounding spaces. An empty or blank name returns false. A null name turns into the string
	 * "null", so it returns true and such a device is filtered out.
	 */
	public static boolean isOemName(String oemName) {
		oemName = "" + oemName;
		oemName = oemName.trim();
		if (!"Brother".equalsIgnoreCase(oemName) && !oemName.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * The broadcast list goes into the arguments bundle, but the current device is set directly on
     * the field. It survives configuration changes only because onCreate retains the instance.
     */
    public static final WifiFragment newInstance(ArrayList<String> airplayIpList,DeviceBase deviceBase) {
        WifiFragment frament = new WifiFragment();
        Bundle b = new Bundle();
        b.putStringArrayList(EXTRA_KEY_BROADCAST_ADDRESS, airplayIpList);
        frament.setArguments(b);
        frament.mCurrentDevice = deviceBase;
        return frament;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "create");
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mDescriptors, the tasks and the dialog references across
        // activity recreation. onStart's isDialogShowing check relies on those references.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // If the application is not ready, the host activity is closed before any view or
        // discovery is set up. onCreateViewAfterAutowire repeats the same check.
        if (!TheApp.getInstance().isReady()) {
            getActivity().finish();
            return;
        }
    }

    @Override
    public void onDestroy() {
        // Only tasks still RUNNING are cancelled. Tasks that are pending or finished are left as
        // they are.
        if (mValidateWDTask != null && mValidateWDTask.getStatus().equals(AsyncTaskWithTPE.Status.RUNNING)) {
            mValidateWDTask.cancel(true);
        }

        if (mValidateWiFiTask != null && mValidateWiFiTask.getStatus().equals(AsyncTaskWithTPE.Status.RUNNING)) {
            mValidateWiFiTask.cancel(true);
        }
        // This must run before stopWiFiDirectDiscovery, which sets mManager to null; otherwise the
        // disconnect could not be issued.
        cutWidiWhenCurrentNotWidi();
        stopDiscovery();
        stopWiFiDirectDiscovery();

        mHandler.removeCallbacks(checkSearchResult);

        if (mDiscovery != null) {
            mDiscovery.clearDiscover();
        }
        if (mPJNetDiscovery != null) {
            mPJNetDiscovery.clearDiscover();
        }

        super.onDestroy();
    }

    /**
     * Disconnects Wi-Fi Direct when the screen started with a saved Wi-Fi Direct MAC and the saved
     * MAC has since become "NONE". It reloads WidiInfo first so the comparison uses the stored
     * value.
     */
    private void cutWidiWhenCurrentNotWidi() {
        WidiInfo widi = TheApp.getInstance().getWidiInfo();
        widi.load(mActvity != null ? mActvity : getActivity());
        if (mPreIsWiFiDirect && "NONE".equals(widi.getMacAddress()) && mManager != null) {
            mManager.disconnect(null);
        }
    }

    @Override
    protected void onCreateViewAfterAutowire(Bundle savedInstanceState) {
        // Stores the activity for callbacks that may run later, such as onDestroy or
        // showNfcGuidanceDialog, when getActivity() could already be null.
        mActvity = Preconditions.checkNotNull(getActivity());

        if (!TheApp.getInstance().isReady()) {
            mActvity.finish();
            return;
        }

        WidiInfo widi = TheApp.getInstance().getWidiInfo();
        widi.load(mActvity);

        if (!"NONE".equals(widi.getMacAddress())) {
            mPreIsWiFiDirect = true;
        }
        mFragmentManager = Preconditions.checkNotNull(mActvity.getSupportFragmentManager());

        // The mode flags come from the activity's intent, not from the fragment arguments. They
        // decide filtering, the lock check and the extras passed to the manual setup screen.
        if (mActvity.getIntent() != null) {
            Intent intent = mActvity.getIntent();
            mIsFromShare = intent.getBooleanExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_SHARE, false);
            mIsFromScan = intent.getBooleanExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_SCAN, false);
            mIsFromCDPlugin = intent.getBooleanExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_CDLABEL, false);
            if(intent.hasExtra(FinddeviceMainActivity.EXTRA_WHITE_LIST)){
                mWhiteList = intent.getStringArrayExtra(FinddeviceMainActivity.EXTRA_WHITE_LIST);
            }
        }

        // Without a supplied list, discovery falls back to the limited broadcast address.
        ArrayList<String> airplayIPs = getArguments().getStringArrayList(EXTRA_KEY_BROADCAST_ADDRESS);
        if (airplayIPs != null) {
            mBroadcastAddress = airplayIPs;
        } else {
            mBroadcastAddress = new ArrayList<String>();
            mBroadcastAddress.add("255.255.255.255");
        }
        mAdapter = new WifiAdapter(mActvity);
        mAdapter.setmDeviceWhiteList(mWhiteList);
        // The current connector is given to the adapter only for a non-NFC WifiDevice, or for an
        // EsDevice that uses a PJ network connector. For any other device, the adapter gets no
        // current connector.
        if(!(mCurrentDevice instanceof NfcDevice) && mCurrentDevice instanceof WifiDevice){
            mConnector = mCurrentDevice.getConnector();
            mAdapter.setmCurrentConnector(mConnector);
        }else if(mCurrentDevice instanceof  EsDevice && mCurrentDevice.getConnector() instanceof PJSeriesNetConnector){
            mConnector = mCurrentDevice.getConnector();
            mAdapter.setmCurrentConnector(mConnector);
        }
        initView();
    }

    /**
     * Undoes the setEnabled(false) that the item click handler applies while a network validation
     * task runs.
     */
    public void enableDeviceList() {
        Preconditions.checkNotNull(mDeviceList).setEnabled(true);
    }

    private void initView() {
        ListView deviceListView = Preconditions.checkNotNull(mDeviceList);
        RelativeLayout noDeviceView = Preconditions.checkNotNull(mNoDeviceView);
        TextView mSupport = Preconditions.checkNotNull(mSupportButton);
        TextView mManually = Preconditions.checkNotNull(mManullyButton);
        LinearLayout mNfcDetail = Preconditions.checkNotNull(mNfcDetailButton);
        deviceListView.setVisibility(View.VISIBLE);
        deviceListView.setAdapter(mAdapter);

        noDeviceView.setVisibility(View.GONE);
        // support
		mSupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(InetUtil.getSupportUrl(getActivity())));
                startActivity(intent);
			}
		});
        // Manual setup uses request code 2000. An OK result for that code makes onActivityResult
        // close this activity with the same data.
        mManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), WifiManuallyActivity.class);
                i.putExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_SHARE, mIsFromShare);
                i.putExtra(FinddeviceMainActivity.EXTRA_WHITE_LIST,mWhiteList);
                i.putExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_SCAN,mIsFromScan);
                i.putExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_CDLABEL, mIsFromCDPlugin);
                startActivityForResult(i, 2000);
            }
        });

        mNfcDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNfcGuidanceDialog();
            }
        });
		// Tapping a device stops network discovery and icon loading first. Discovery is not
		// restarted here, even when the tap is then ignored.
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                stopWiFiDiscovery();
                DeviceIconLoader.getInstance().stop();
                long currentTime = System.currentTimeMillis();
                long subTime = currentTime - mTime;
                mTime = System.currentTimeMillis();
                // Drops a tap that comes within 500 ms of the previous one. For example, taps at
                // 1000 ms and 1300 ms give subTime 300, so the second is ignored. mTime is updated
                // before this check, so a quick run of taps keeps being dropped. The first tap
                // compares against 0 and always passes.
                if (subTime > 0 && subTime < 500) {
                    return;
                }

                if (mDescriptors.size() > 0 && mAdapter != null) {
					ConnectorDescriptor descriptor = mDescriptors.get(pos);
                    String key = descriptor.getDescriptorIdentifier();
                    String modelName = descriptor.getModelName();

                    // Identifiers with no map entry, such as Wi-Fi Direct ones, count as unlocked.
                    boolean isDeviceLocked = mDeviceLockedInfo.get(descriptor.getDescriptorIdentifier()) == null ? false : mDeviceLockedInfo.get(descriptor.getDescriptorIdentifier());
                    if (isDeviceLocked && mIsFromShare) {
                        // Wi-Fi share to a device whose print function is locked
                        createDeviceLockedDialogAndShow();
                        return;
                    }

                    //check white list
                    if(modelName != null && mWhiteList != null && mWhiteList.length > 0){
                        boolean result = false;
                        modelName = modelName.replace("Brother ", "");
                        for(String item : mWhiteList){
                            if(modelName.equals(item)){
                                result = true;
                            }
                        }
                        if(!result){
                            return;
                        }
                    }

                    if (descriptor instanceof WiFiDirectConnectorDescriptor) {
						WifiDirectDeviceInfo info = ((WiFiDirectConnectorDescriptor)descriptor).getWifiDirectDeviceInfo();
						// The last argument is true only in CD plugin mode when not scanning. The
						// same expression is passed to both validation tasks.
						mValidateWDTask = new WDValidateDeviceTask(getActivity(),
								getSupportFragmentManager(),
								mAdapter,
								"WiFiDirectDevice",
								mManager,
								mIsPrinter,
								mReconnection,
								info,
								(mIsFromCDPlugin && !mIsFromScan)?true:false);
						mValidateWDTask.execute(descriptor);
					} else {
                        String location = "";
                        // PJ descriptors read Location with getStringValue, while other network
                        // descriptors use getMultiByteStringValue. Either way, the icon URL is
                        // looked up by location when one exists, and by identifier otherwise.
                        if (descriptor instanceof PJSeriesNetConnectorDescriptor) {
                            String validateType = "WiFiDevicePJ";
                            PJSeriesNetConnectorDescriptor tempDescriptor = (PJSeriesNetConnectorDescriptor) descriptor;
                            location = tempDescriptor.getStringValue(ConnectorDescriptor.DeviceQueryKey.Location);
                            String imageUrl;
                            if (location != null && !location.equals("")) {
                                imageUrl = mAdapter.mImageUrlMap.get(location);
                            } else {
                                imageUrl = mAdapter.mImageUrlMap.get(key);
                            }
                            mValidateWiFiTask = new ValidateDeviceTask(getActivity(), getSupportFragmentManager(), mAdapter, validateType,(mIsFromCDPlugin && !mIsFromScan)?true:false);
                            // The cached icon file is named by the decimal hash code of the image
                            // URL, inside the icon cache directory.
                            String fileName = String.valueOf(imageUrl.hashCode());
                            mValidateWiFiTask.setIconPath(TheDir.IconCache.getDir().getAbsolutePath() + File.separator + fileName);
                        } else {
                            String validateType = "WiFiDevice";
                            location = descriptor.getMultiByteStringValue(ConnectorDescriptor.DeviceQueryKey.Location);
                            String imageUrl;
                            if (location != null && !location.equals("")) {
                                imageUrl = mAdapter.mImageUrlMap.get(location);
                            } else {
                                imageUrl = mAdapter.mImageUrlMap.get(key);
                            }
                            mValidateWiFiTask = new ValidateDeviceTask(getActivity(), getSupportFragmentManager(), mAdapter, validateType,(mIsFromCDPlugin && !mIsFromScan)?true:false);
                            String fileName = String.valueOf(imageUrl.hashCode());
                            mValidateWiFiTask.setIconPath(TheDir.IconCache.getDir().getAbsolutePath() + File.separator + fileName);
                        }
                        mValidateWiFiTask.execute(descriptor);
                        // Only network validation disables the list. The Wi-Fi Direct path leaves
                        // it enabled.
                        mDeviceList.setEnabled(false);
					}
                }
			}
		});
    }

    /**
     * Empties both the shown list and the seen-identifier list, so every device can be reported
     * again. The icon loader is initialised before its disk and memory caches are cleared, because
     * those calls need an initialised loader.
     */
    private void clearOldData() {
        mDescriptors.clear();
        mDeviceIdentifers.clear();
        Preconditions.checkNotNull(noPermissionMessage).setVisibility(View.GONE);
        if (!DeviceIconLoader.getInstance().isInited()) {
            DeviceIconLoader.getInstance().initDeviceIconLoader(getActivity());
        }
        DeviceIconLoader.getInstance().clearDiskCache();
        DeviceIconLoader.getInstance().clearMemoryCache();
        if (mAdapter != null) {
            mAdapter.setResults(mDescriptors);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * If Wi-Fi is off, it shows the Wi-Fi-off message and returns without starting any search or
     * timer. Otherwise it shows the list, shows the searching dialog when nothing is listed yet
     * and the NFC guidance is not open, and arms the 60-second timer.
     */
    public void startDiscovery() {
        if (!InetUtil.checkWiFiIsOnOrOff(getActivity())) {
            toggleDevicesListView(false, false);
            return;
        }
        toggleDevicesListView(true, false);

        if (mDescriptors.size() == 0 && !mIsSimpleNfcGuidanceShowing) {
            createProgressDialogAndShow();
        }

        scheduleSearchResultCheckTimer();


        // Network discovery objects are created once and reused. They only start when Wi-Fi is
        // connected, not merely switched on.
        if (InetUtil.checkWiFiIsConnected(getActivity())) {
            if (mDiscovery == null) {
                mDiscovery = new BrotherMFCNetworkConnectorDiscovery(mBroadcastAddress);
            }
            mDiscovery.startDiscover(mDiscoverConnectorListener);

            if (mPJNetDiscovery == null) {
                mPJNetDiscovery = new PJSeriesNetConnectorDiscovery(PJ_MODEL_NAMES);
            }
            mPJNetDiscovery.startDiscovery(mDiscoverConnectorListener);
        }

        // stopWiFiDirectDiscovery sets mControl to null, so it is rebuilt here. The Wi-Fi Direct
        // search then continues in onWifiP2pManagerReady.
        if (mControl == null) {
            mControl = new WifiDirectControl();
        }
        mControl.startWiFiP2pManager(getActivity(), this);
    }

    private void scheduleSearchResultCheckTimer() {
        if (!mTimerRunning) {
            // The delay is 60 * 1000 ms, which is one minute.
            mHandler.postDelayed(checkSearchResult, 60 * 1000);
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
	 * Stops only the two network searches. Wi-Fi Direct discovery keeps running until
	 * stopWiFiDirectDiscovery, which only onDestroy calls.
	 */
	public void stopDiscovery() {
        stopWiFiDiscovery();
    }

    public void stopWiFiDiscovery() {
        if (mDiscovery != null) {
            mDiscovery.stopDiscover();
        }
        if (mPJNetDiscovery != null) {
            mPJNetDiscovery.stopDiscovery();
        }
    }

	/**
	 * The control is unregistered before the manager is stopped, and both references are cleared.
	 * A later startDiscovery then builds a new control.
	 */
	public void stopWiFiDirectDiscovery() {
		if (mControl != null) {
            mControl.unregisterReceiver();
            mControl = null;
        }

		if (mManager != null) {
			mManager.stopDiscovery();
			mManager = null;
		}
	}

    private void toggleDevicesListView(boolean isHas, boolean isWiFiOn) {
        // Shows either the device list or the no-device view
        ListView deviceListView = Preconditions.checkNotNull(mDeviceList);
        RelativeLayout noDeviceView = Preconditions.checkNotNull(mNoDeviceView);
        TextView messageText = Preconditions.checkNotNull(mNoDeviceMsg);
        deviceListView.setVisibility(isHas ? View.VISIBLE : View.GONE);
        noDeviceView.setVisibility(isHas ? View.GONE : View.VISIBLE);
        if (!isHas) {
            messageText.setText(getNoDeviceErrorMsg(isWiFiOn));
        }

        Button networkSwitchButton = Preconditions.checkNotNull(mNetworkSwitchButton);
        // The button is shown and given its listener only when network switching is supported.
        // This method never hides it.
        if(NetworkSwitch.isNetworkSwitchSupported()) {
            networkSwitchButton.setVisibility(View.VISIBLE);
            networkSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NetworkSwitchActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows at most one lock dialog at a time. The reference is cleared in onDismiss, and that is
     * what allows the dialog to appear again.
     */
    private void createDeviceLockedDialogAndShow() {
        if (mDeviceLockedDialog == null) {
            Activity activity = Preconditions.checkNotNull(getActivity());
            String title = activity.getString(R.string.devicelocked_dialog_title);
            String msg = activity.getString(R.string.devicelocked_dialog_msg);
            mDeviceLockedDialog = DialogFactory.createDeviceFuncLockedDialog(getActivity(), title, msg);

            FragmentManager fm = Preconditions.checkNotNull(getSupportFragmentManager());
            mDeviceLockedDialog.show(fm, FMTAG_DEVICE_LOCKED_TAG);
        }
    }

    /**
     * Returns true only when a DialogFragment with exactly the given tag is attached. Dialogs with
     * other tags do not count, and a null tag always gives false.
     */
    private boolean isAnyDialogShowing(String excludeDialog) {
        FragmentManager fm = mFragmentManager != null ? mFragmentManager : Preconditions.checkNotNull(getSupportFragmentManager());
        List<Fragment> frags = fm.getFragments();
        if (frags != null && frags.size() != 0) {
            for (Fragment fragment : frags) {
                if (fragment instanceof DialogFragment) {
                    if (excludeDialog != null && excludeDialog.equals(fragment.getTag())) {
                        return true;
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Sets NFC listening to Ignored while the searching dialog is up.
     * dismissProgressDialogIfShowing sets it back to EasySetupReady.
     */
    private void createProgressDialogAndShow() {
        if (mProgressDialog == null && !isAnyDialogShowing(FMTAG_SEARCHING_TAG)) {
            switchSimpleSetup(false);
            Activity activity = Preconditions.checkNotNull(getActivity());
            FragmentManager fm = Preconditions.checkNotNull(getSupportFragmentManager());
            mProgressDialog = DialogFactory.createSearching(activity);
            mProgressDialog.show(fm, FMTAG_SEARCHING_TAG);
        }
    }

    private void dismissProgressDialogIfShowing() {
        if (mProgressDialog != null) {
            switchSimpleSetup(true);
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void switchSimpleSetup(boolean enable) {
        if (enable) {
            BBeamControlFragment.setNfcListenMode(mFragmentManager, BBeamControlFragmentBase.NfcListenMode.EasySetupReady);
        } else {
            BBeamControlFragment.setNfcListenMode(mFragmentManager, BBeamControlFragmentBase.NfcListenMode.Ignored);
        }
    }

    @Override
    @SuppressLint({"NewApi", "InflateParams"})
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final Activity activity = getActivity();
        if (activity == null) return;
        // Adds one always-visible menu item whose action view is the custom layout inflated below.
        MenuItem item = menu.add(Menu.NONE, 0, 0, "");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        View view = LayoutInflater.from(activity).inflate(R.layout.actionbar_share_scan, null);

        // INVISIBLE hides the status text but keeps its space in the layout.
        view.findViewById(R.id.share_scan_status_text).setVisibility(View.INVISIBLE);
        TextView settingsText = (TextView) view.findViewById(R.id.share_scan_net_settings_text);
        settingsText.setTextColor(getResources().getColor(R.color.cpa_color_gray3));
        settingsText.setText(getResources().getString(R.string.sharescan_network_setup));

        // Setting for manual setup
        LinearLayout settings = (LinearLayout) view.findViewById(R.id.share_scan_net_settings);
        // Opens the same manual setup screen as the in-list button, with the same extras and
        // request code 2000.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, WifiManuallyActivity.class);
                i.putExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_SHARE, mIsFromShare);
                i.putExtra(FinddeviceMainActivity.EXTRA_WHITE_LIST,mWhiteList);
                i.putExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_CDLABEL, mIsFromCDPlugin);
                i.putExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_SCAN,mIsFromScan);
                startActivityForResult(i, 2000);
            }
        });

        MenuItemCompat.setActionView(item, view);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();

        // While a dialog or a validation task is active, the list is not cleared, so the
        // retained results stay as they are. A search paused under the searching dialog resumes.
        if (isDialogShowing()) {
            if (mProgressDialog != null) {
                startDiscovery();
            }
            return;
        }
        // clear old devices
        clearOldData();

        // Runtime permissions check (Location Permissions)
        if (PermissionUtil.isNeedCheckPermission
                && !PermissionUtil.checkPermissionNoDialog(getApplicationContext(), PermissionUtil.getLocationPermissions(), Build.VERSION_CODES.O)) {
            // The prompt is shown only when the user has not chosen "don't ask" for the
            // permission, location service is on or its own "don't ask" is unset, and the
            // permission was not permanently refused. Permanently refused means the system dialog
            // was shown before and no rationale is offered now. Otherwise the search runs without
            // permission and the notice is shown.
            if (!BrLocationUtil.isDontAskLocationPermissionAgain(getApplicationContext())
                    && (BrLocationUtil.isLocationServiceEnabled(getApplicationContext())
                    || !BrLocationUtil.isDontAskLocationServiceAgain(getApplicationContext())
                    )
                    && !(BrLocationUtil.isOSLocationPermissionShown(getApplicationContext()) && !shouldShowRequestPermissionsRationale(PermissionUtil.getLocationPermissions()))) {
                if (!isAnyDialogShowing(FMTAG_LOCATION_PERMISSION_PROMPT_NO_CHECKBOX_DIALOG)) {
                    boolean bIsAskLocPermissionDialogShowAgain = BrLocationUtil.isAskLocationPermissionShown(getApplicationContext());
                    DialogFactory.createLocationPermissionPromptBoxDialog(
                            new DontAskAgainDialogFragment.OnClickListener() {
                                @Override
                                public void onClick(DialogFragment fragment, int which, boolean checkContent) {
                                    // Positive requests the permission with code 2004 and records
                                    // that the system dialog was shown. Any other button searches
                                    // anyway and shows the no-permission notice. While the prompt
                                    // is open, no search starts.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        PermissionUtil.checkPermissionWithDialog(getActivity(), PermissionUtil.getLocationPermissions(), Build.VERSION_CODES.O, 2004);
                                        BrLocationUtil.saveOSLocationPermissionShown(getApplicationContext(), true);
                                    } else {
                                        startDiscovery();
                                        showNoPermissionMessage();
                                    }
                                    // checkbox
                                    if (checkContent) {
                                        BrLocationUtil.saveDontAskLocationPermissionAgain(getApplicationContext(), true);
                                    }
                                }
                            },
                            bIsAskLocPermissionDialogShowAgain).show(getSupportFragmentManager(), FMTAG_LOCATION_PERMISSION_PROMPT_NO_CHECKBOX_DIALOG);
                    // Recording that the prompt was shown decides, on later visits, the flag
                    // passed to the dialog factory.
                    BrLocationUtil.saveAskLocationPermissionShown(getApplicationContext(), true);
                }
            } else {
                startDiscovery();
                showNoPermissionMessage();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !BrLocationUtil.isLocationServiceEnabled(getApplicationContext())) {
            if (!BrLocationUtil.isDontAskLocationServiceAgain(getApplicationContext())) {
                if (!isAnyDialogShowing(FMTAG_LOCATION_FUCTION_PROMPT_NO_CHECKBOX_DIALOG)) {
                    showLocationFunctionPromptNoCheckBoxDialog();
                }
            } else {
                startDiscovery();
                showNoPermissionMessage();
            }
        } else {
            startDiscovery();
        }

        // When no searching dialog is open, NFC listening is set back to EasySetupReady. This
        // covers paths where the search was not started, or found Wi-Fi off.
        if (mProgressDialog == null) {
            BBeamControlFragment.setNfcListenMode(mFragmentManager, BBeamControlFragmentBase.NfcListenMode.EasySetupReady);
        }
    }

    /**
     * Returns true if the system would show a rationale for any one of the given permissions.
     */
    private boolean shouldShowRequestPermissionsRationale(String[] permissions) {
        for (String perms : permissions) {
            if (shouldShowRequestPermissionRationale(perms)) {
                return true;
            }
        }
        return false;
    }

    public void showNoPermissionMessage() {
        Preconditions.checkNotNull(noPermissionMessage).setVisibility(View.VISIBLE);
    }

    /**
     * With location service off, it shows the prompt. Positive opens the system location settings,
     * and any other button searches without location and shows the notice. If the service is
     * already on, it just searches.
     */
    public void showLocationFunctionPromptNoCheckBoxDialog() {
        if (!BrLocationUtil.isLocationServiceEnabled(getApplicationContext())) {
            boolean bIsAskLocServiceDialogShowAgain = BrLocationUtil.isAskLocationServiceShown(getApplicationContext());
            DialogFactory.createLocationFunctionPromptNoCheckBoxDialog(
                    new DontAskAgainDialogFragment.OnClickListener() {
                        @Override
                        public void onClick(DialogFragment fragment, int which, boolean checkContent) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            } else {
                                startDiscovery();
                                showNoPermissionMessage();
                            }
                            // checkbox
                            if (checkContent) {
                                BrLocationUtil.saveDontAskLocationServiceAgain(getApplicationContext(), true);
                            }
                        }
                    }, bIsAskLocServiceDialogShowAgain).show(getSupportFragmentManager(), FMTAG_LOCATION_FUCTION_PROMPT_NO_CHECKBOX_DIALOG);
            BrLocationUtil.saveAskLocationServiceShown(getApplicationContext(), true);
        } else {
            startDiscovery();
        }
    }

    /**
     * The mIsSimpleNfcGuidanceShowing flag blocks a second guidance dialog. It also keeps
     * startDiscovery from showing the searching dialog over this one. The dismiss listener clears
     * the flag.
     */
    private void showNfcGuidanceDialog() {
        if (mIsSimpleNfcGuidanceShowing) {
            return;
        }
        DialogFragment simpleSetupFragment = GuidanceTipsDialogUtility.createNfcGuidanceInstance(
                mActvity == null ? getActivity() : mActvity,
                new GuidanceDialogFragment.OnDismissListener() {
                    @Override
                    public void onDismiss(GuidanceDialogFragment fragment) {
                        mIsSimpleNfcGuidanceShowing = false;
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startNfcDetailWebPage();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startNfcSettingsActivity();
                    }
                });
        simpleSetupFragment.show(getSupportFragmentManager(), FMTAG_NFC_GUIDANCE_SHOW);
        mIsSimpleNfcGuidanceShowing = true;
    }

    /**
     * Request codes 100 here and 101 below are not handled in onActivityResult.
     */
    private void startNfcSettingsActivity() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_NFC_SETTINGS);
        startActivityForResult(intent, 100);
    }

    private void startNfcDetailWebPage() {
        String urlString = "http://www.nfc-guide.example";
        Uri uri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Network discovery and the timer stop on pause. onStart starts them again, or resumes them
     * when the searching dialog is still open.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopDiscovery();
        cancelSearchResultCheckTimer();
    }

    /**
     * Reports active UI or work: the lock dialog, the host's connection error dialog, the
     * searching dialog, or a validation task not yet FINISHED. The host activity is cast to
     * FinddeviceMainActivity, so this needs that host.
     */
    private boolean isDialogShowing() {
        if (mActvity == null) {
            mActvity = getActivity();
        }
        if (mActvity != null && (mDeviceLockedDialog != null || ((FinddeviceMainActivity) mActvity).getMConnectErrorDialog() != null)) {
            return true;
        } else if (mProgressDialog != null) {
            return true;
        } else if (mValidateWDTask != null && mValidateWDTask.getStatus() != AsyncTaskWithTPE.Status.FINISHED) {
            return true;
        } else if (mValidateWiFiTask != null && mValidateWiFiTask.getStatus() != AsyncTaskWithTPE.Status.FINISHED) {
            return true;
        }
        return false;
    }

    /**
     * Chooses one of three messages. With Wi-Fi off, it gives the Wi-Fi-off text. With Wi-Fi on
     * but not connected, it gives the header plus the not-connected body. Otherwise it gives the
     * header plus a body formatted with the current SSID, and the network switch tip on a new line
     * when switching is supported.
     */
    public String getNoDeviceErrorMsg(boolean isWiFiOn) {
        StringBuilder result = new StringBuilder();
        String currSSId = InetUtil.getSSIDOfAP(getActivity());
        String header = getString(R.string.finddevice_wifi_nodevices_info_header);
        String bodyOfNS = String.format(getString(R.string.finddevice_wifi_nodevices_info_body_ns), currSSId);
        String bodyOfHn = getString(R.string.finddevice_wifi_nodevices_info_body_hn);
        ConnectivityManager manager = Preconditions.checkNotNull((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!isWiFiOn) {
            result.append(getString(R.string.finddevice_wifi_nodevices_info));
        } else if (networkInfo != null && !networkInfo.isConnected()) {
            result.append(header).append(bodyOfHn);
        } else {
            result.append(header).append(bodyOfNS);
            if(NetworkSwitch.isNetworkSwitchSupported()) {
                result.append("\n").append(getString(R.string.finddevice_network_switch_tips));
            }
        }
        return result.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from manual setup, request 2000, is handled. It passes the data up and
        // closes the activity.
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            // Go home
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    /**
     * Handles alert dialog button presses by tag. For either cannot-connect dialog, the neutral
     * button opens network switching and any other button clears the list and searches again. The
     * lock dialog and unknown tags are only logged.
     */
    public void onClick(AlertDialogFragment dialog, int which) {
        String tag = dialog.getTag();
        if (FMTAG_DEVICE_LOCKED_TAG.equals(tag)) {
            Log.w("FMTAG_DEVICE_LOCKED_TAG", tag);
        } else if (ValidateDeviceTask.FMTAG_CANNOTE_CONNECT_TAG.equals(tag)
                || WDValidateDeviceTask.FMTAG_CANNOTE_CONNECT_TAG.equals(tag)) {
            if (which != DialogInterface.BUTTON_NEUTRAL) {
                // Search again
                clearOldData();
                startDiscovery();
            } else {
                // Go to network switch
                Intent intent = new Intent(getActivity(), NetworkSwitchActivity.class);
                startActivity(intent);
            }
        } else {
            Log.w("TAG", tag);
        }
    }

    /**
     * Clearing mDeviceLockedDialog lets createDeviceLockedDialogAndShow show the dialog again. It
     * also stops isDialogShowing from reporting that dialog.
     */
    public void onDismiss(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if (FMTAG_DEVICE_LOCKED_TAG.equals(tag)) {
            mDeviceLockedDialog = null;
        } else if (WDValidateDeviceTask.FMTAG_CANNOTE_CONNECT_TAG.equals(tag)) {
            // nothing to do
        }
    }

    /**
     * Cancelling the searching dialog stops network discovery, shows the no-device view and
     * cancels the timer. The dialog reference is cleared here as well, so the posted dismiss in
     * showNoDeviceView finds null and only updates the view.
     */
    public void onCancel(ProgressDialogFragment dialog) {
        String tag = dialog.getTag();
        if (FMTAG_SEARCHING_TAG.equals(tag)) {
            showNoDeviceView();
            cancelSearchResultCheckTimer();
            mProgressDialog = null;
        }
        // Cancelling the Wi-Fi Direct validation dialog cancels its task only while that task is
        // RUNNING.
        if (WDValidateDeviceTask.FMTAG_VALIDATE_WIFI_DIRECT.equals(tag)) {
            if (mValidateWDTask != null && mValidateWDTask.getStatus().equals(AsyncTaskWithTPE.Status.RUNNING)) {
                mValidateWDTask.cancel(true);
            }
        }
    }

    /**
     * Stops network discovery immediately, then posts the view change to mHandler, so the dialog
     * dismissal and view switch happen on the handler's looper.
     */
    public void showNoDeviceView() {
        stopDiscovery();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialogIfShowing();
                boolean isWiFiON = InetUtil.checkWiFiIsOnOrOff(getActivity());
                toggleDevicesListView(false, isWiFiON);
            }
        });
    }

}
