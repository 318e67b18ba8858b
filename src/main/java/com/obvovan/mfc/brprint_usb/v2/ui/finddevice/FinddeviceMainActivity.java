/*
 * Device search screen with four pages in a ViewPager: Wi-Fi (0), the BluetoothFragment behind
 * rb_widi_p2p (1), NFC (2) and USB (3). A radio group and the pager stay in step: checking a
 * button moves the pager, and selecting a page sets the action bar title and checks the matching
 * button. onCreate reads the launch flags, starts the icon loader, picks the first page from the
 * default device's type, hides buttons the device or flow can't use, and then builds the pager.
 * Dialog and permission callbacks come to the activity and are passed, by dialog tag or request
 * code, to the tab that raised them.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.finddevice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.ThreadPoolManager;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.GcpDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.UsbUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.status.FirmwareUpdateActivity;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.network.PJSeriesNetConnector;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.cardinalsolutions.android.arch.autowire.SaveInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * WiFI/WiFIP2P/NFC/USB 検索のActivity
 * 
 */
@AndroidLayout(R.layout.p2_activity_finddevice)
public class FinddeviceMainActivity extends ActivityBase implements RadioGroup.OnCheckedChangeListener, AlertDialogFragment.OnClickListener,
        AlertDialogFragment.OnDismissListener, ProgressDialogFragment.OnCancelListener, ProgressDialogFragment.OnDismissListener {
    

    /**
     * FinddeviceActivity Extra white list
     */
    public static final String EXTRA_WHITE_LIST = "finddevice.whitelist" + FinddeviceMainActivity.class.getSimpleName();
    
    /**
     * Select deive.
     */
    public static final String EXTRA_SELECT_DEVICE = "finddevice.selectdevice" + FinddeviceMainActivity.class.getSimpleName();
    
    /**
     * Like the other extra keys, this key is a literal followed by the activity's simple class
     * name.
     */
    public static final String EXTRA_SELECT_DEVICE_TYPE = "finddevice.selectdevice.type" + FinddeviceMainActivity.class.getSimpleName();
    /**
     * SHARE -> finddevice PRESS should be finish finddevice.
     */
    public static final String EXTRA_O_IS_FROM_SHARE = "finddevice.is.from.share" + FinddeviceMainActivity.class.getSimpleName();
    /**
     * Select device icon
     */
    public static final String EXTRA_SELECT_DEVICE_ICON = "finddevice.selectdevice.icon" + FinddeviceMainActivity.class.getSimpleName();
    /**
     * Has been scan motion into printsettings
     */
    public static final String EXTRA_O_IS_FROM_SCAN = "finddevice.is.from.scan" + FinddeviceMainActivity.class.getSimpleName();

    /**
     * Label Button
     */
    public static final String EXTRA_O_IS_FROM_CDLABEL = "finddevice.is.from.cdlabel" + FinddeviceMainActivity.class.getSimpleName();
    
    
    /**
     * Fragment tag for the dialog shown when request code 2005 is denied.
     */
    private static final String EXTRA_NFC_NO_PERMISSION_DIALOG = FinddeviceMainActivity.class.getSimpleName() + "no.permission.dialog";
    
    /**
     * mConnectErrorDialog is set from outside through this setter. onDismiss sets it back to null
     * when a cannot-connect or firmware-update dialog closes.
     */
    public void setMConnectErrorDialog(AlertDialogFragment connectErrorDialog) {
        mConnectErrorDialog = connectErrorDialog;
    }
    
    public AlertDialogFragment getMConnectErrorDialog() {
        return mConnectErrorDialog;
    }
    
    /** IPアドレスのリスト（ディアレクテッドブロードキャストアドレスとデフォルトのブロードキャストアドレス） */
    private ArrayList<String> mBroadcastAddress = new ArrayList<String>();
    
    @AndroidView(R.id.radiogroup)
    private RadioGroup mRadioGroup;
    /**
     * Despite its name, this field is bound to rb_widi_p2p, the button for page 1.
     */
    @AndroidView(R.id.rb_widi_p2p)
    private RadioButton mBluetoothRadioButton;
    
    @AndroidView(R.id.rb_nfc)
    private RadioButton mNfcbRadioButton;
    /**
     * Despite its name, this field is bound to rb_usb, the button for page 3.
     */
    @AndroidView(R.id.rb_usb)
    private RadioButton mGcpRadioButton;
    @AndroidView(R.id.viewpager)
    private CustomViewPager mViewPager;
    /**
     * Built once in initViewPager over mTabList.
     */
    private FragmentAdapter mPageAdapter;
    
    /** WiFiタブ */
    private WifiFragment mWiFITab = null;
    /** NFCタブ */
    private NfcFragment mNFCTab = null;
    /** USBタブ */
    private USBFragment mUSBTab = null;
    /** Bluetoothタブ */
    private BluetoothFragment mBTTab = null;
    /** 現在選択している機器 */
    private DeviceBase mCurrentDevice = null;
    /** アクションバー用変数 */
    private ActionBar mActionbar = null;
    /** Here is internal external class reference the global instance. */
    private TheApp mTheApp = null;
    /** FragmentManager クラスのメンバー */
    private FragmentManager mFm = null;
    /** エラーダイアログ用 */
    private AlertDialogFragment mConnectErrorDialog = null;
    /** タブ用のフラグメントリスト */
    private ArrayList<FragmentBase> mTabList = new ArrayList<FragmentBase>();
    /** 現在のタブ */
    private int mCurrentTab = 0;
    /** 共有フラグ */
    @SaveInstance
    private boolean isFromShare = false;
    /** スキャンフラグ */
    @SaveInstance
    private boolean isFromScan = false;
    /** Firmware update Device情報 */
    private IConnector firmUpdateDeviceConnector = null;
    
    /**
     * onClick reads this connector when the positive button of the firmware-update dialog is
     * pressed. If it was never set, that press does nothing.
     */
    public void setFirmUpdateDeviceConnector(IConnector firmUpdateDeviceConnector) {
        this.firmUpdateDeviceConnector = firmUpdateDeviceConnector;
    }
    
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app isn't ready, the activity finishes before any field below is set, so the
        // tabs, the pager and the action bar stay null.
        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }
        // タブレット以外の場合、縦固定
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        final Intent intent = getIntent();
        isFromShare = intent.getBooleanExtra(EXTRA_O_IS_FROM_SHARE, false);
        isFromScan = intent.getBooleanExtra(EXTRA_O_IS_FROM_SCAN, false);

        // Starts the shared loader only if it isn't running yet. onDestroy destroys it, so each
        // new instance of this activity starts it again.
        if (!DeviceIconLoader.getInstance().isInited()) {
            DeviceIconLoader.getInstance().initDeviceIconLoader(this);
        }
        // ディアレクテッドブロードキャストアドレスとデフォルトのブロードキャストアドレスを追加しておく
        mBroadcastAddress.add(InetUtil.getBroadcastAdress(this));
        mBroadcastAddress.add("255.255.255.255");
        mFm = getSupportFragmentManager();
        mTheApp = Preconditions.checkNotNull(getApplicationContext());
        mTheApp.getWidiInfo().load(this);
        // The device chosen by default decides which page the screen opens on.
        mCurrentDevice = mTheApp.getDeviceList().getDefault();
        mActionbar = getSupportActionBar();
        
        // タブ初期選択の判定処理
        if (mCurrentDevice instanceof NfcDevice) {
            mCurrentTab = 2;
        } else if (mCurrentDevice instanceof EsDevice) {
            if (mCurrentDevice.getConnector() instanceof PJSeriesNetConnector) {
                mCurrentTab = 0;
            } else {
                mCurrentTab = 1;
            }
        } else if (mCurrentDevice instanceof GcpDevice) {
            // GcpDeviceの場合は初期タブのまま
        } else if (mCurrentDevice instanceof USBDevice) {
            mCurrentTab = 3;
        } else if (mCurrentDevice instanceof NoDevice) {
            mCurrentTab = 3;
        } else {
            mCurrentTab = 0;
        }
        
        // ラジオボタングループを取得し、リスナーを登録
        RadioGroup radiorgroup = Preconditions.checkNotNull(mRadioGroup);
        final RadioButton nfcRadioBtn = Preconditions.checkNotNull(mNfcbRadioButton);
        radiorgroup.setOnCheckedChangeListener(this);
        
        // NFC端末以外
        if (checkNfcStatus(FinddeviceMainActivity.this).equals(NfcStatus.NotHaveNfc)) {
            nfcRadioBtn.setVisibility(View.GONE);
        }
        RadioButton gcpRadio = Preconditions.checkNotNull(mGcpRadioButton);
        // Only the button is hidden. If the device-based choice was 3, the pager still opens on
        // the USB page.
        if (!UsbUtility.isUsbHostSupported(this)) {
            gcpRadio.setVisibility(View.GONE);
        }
        final RadioButton bluetoothRadioBtn = Preconditions.checkNotNull(mBluetoothRadioButton);
        // The scan flow runs after the device-based choice, so page 0 replaces whatever was picked
        // above.
        if (isFromScan) {
            // Scanで来た場合BluetoothとUSBを非表示
            gcpRadio.setVisibility(View.GONE);
            bluetoothRadioBtn.setVisibility(View.GONE);
            mCurrentTab = 0;
        }
        // Viewのバインド
        initViewPager();
    }
    
    @Override
    public void onPermissionGranted(int requestCode) {
        // Request code 2004 leads to the Wi-Fi tab's location prompt, and 2005 starts NFC
        // selection. A tab that hasn't been created yet is skipped.
        switch (requestCode) {
            case 2004:
                if (mWiFITab != null) {
                    mWiFITab.showLocationFunctionPromptNoCheckBoxDialog();
                }
                break;
            case 2005:
                if (mNFCTab != null) {
                    mNFCTab.runSelectNFC();
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onPermissionDenied(int requestCode) {
        // On a 2004 denial the Wi-Fi tab still starts discovery and then shows its no-permission
        // message. On a 2005 denial the activity shows its own dialog.
        switch (requestCode) {
            case 2004:
                if (mWiFITab != null) {
                    mWiFITab.startDiscovery();
                    mWiFITab.showNoPermissionMessage();
                }
                break;
            case 2005:
                DialogFactory.createNoLocationPermissionDialog(getApplicationContext()).show(getSupportFragmentManager(), EXTRA_NFC_NO_PERMISSION_DIALOG);
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is true when the screen was opened from the share or scan flow.
        super.returnTopActivity(this, isFromShare || isFromScan);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    /**
     * ViewPagerの初期化
     */
    public void initViewPager() {
        // Call this only once, after onCreate has set the device, the pager and the fragment
        // manager. Each call appends four more fragments to mTabList, and nothing here clears that
        // list.
        DeviceBase currentDevice = Preconditions.checkNotNull(mCurrentDevice);
        CustomViewPager viewPager = Preconditions.checkNotNull(mViewPager);
        FragmentManager fragmentManager = Preconditions.checkNotNull(mFm);
        
        mWiFITab = WifiFragment.newInstance(mBroadcastAddress, currentDevice);
        mBTTab = BluetoothFragment.newInstance(currentDevice);
        mNFCTab = NfcFragment.newInstance(currentDevice);
        mUSBTab = USBFragment.newInstance(currentDevice);
        
        // ViewPagerのタブ順序
        mTabList.add(mWiFITab);
        mTabList.add(mBTTab);
        mTabList.add(mNFCTab);
        mTabList.add(mUSBTab);
        // The SDK's own ThreadPoolManager is given the app's executor, the same pool the icon
        // loader uses.
        com.obvovan.sdk.common.util.ThreadPoolManager.setExecutor(ThreadPoolManager.getExecutor());
        mPageAdapter = new FragmentAdapter(fragmentManager, mTabList);
        viewPager.setAdapter(mPageAdapter);
        // The page is set before the listener is attached, so onPageSelected is called by hand to
        // set the title and radio button for the first page.
        viewPager.setCurrentItem(mCurrentTab);
        ViewPagerListener viewPagerListener = new ViewPagerListener();
        viewPagerListener.onPageSelected(mCurrentTab);
        mViewPager.setOnPageChangeListener(viewPagerListener);
    }
    
    /**
     * ラジオボタン用Listener
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        // rb_wifi and any unknown id fall to the default case and give page 0. For example, rb_nfc
        // gives 2.
        CustomViewPager viewpage = Preconditions.checkNotNull(mViewPager);
        int showPageNo = 0;
        switch (id) {
            case R.id.rb_widi_p2p:
                showPageNo = 1;
                break;
            case R.id.rb_nfc:
                showPageNo = 2;
                break;
            case R.id.rb_usb:
                showPageNo = 3;
                break;
            default:
                break;
        }

        // When the check came from ViewPagerListener, the pager is already on that page, so
        // nothing changes and no loop starts.
        if (viewpage.getCurrentItem() != showPageNo) {
            mCurrentTab = showPageNo;
            viewpage.setCurrentItem(showPageNo);
        }
        
    }
    
    @Override
    public void onBackPressed() {
        // An empty RESULT_CANCELED intent tells the caller that no device was chosen.
        setResult(RESULT_CANCELED, new Intent());
        finish();
        super.onBackPressed();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader is a shared singleton, so this ends it for every user until the next
        // initDeviceIconLoader.
        if (DeviceIconLoader.getInstance().isInited()) {
            DeviceIconLoader.getInstance().destroy();
        }
    }
    
    /**
     * NFCのステータスを返却する
     * 
     * @param context コンテキスト
     * @return NFCステータス
     */
    @SuppressWarnings("deprecation")
    public NfcStatus checkNfcStatus(Context context) {
        // Only API levels above HONEYCOMB_MR2 are checked, and older levels report NotHaveNfc.
        // This method returns only NotHaveNfc, HaveNfcButNotOpen or HaveNfcAndOpened.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            if (nfcAdapter == null) {
                return NfcStatus.NotHaveNfc;
            } else if (!nfcAdapter.isEnabled()) {
                return NfcStatus.HaveNfcButNotOpen;
            } else {
                return NfcStatus.HaveNfcAndOpened;
            }
        }
        return NfcStatus.NotHaveNfc;
    }
    
    @Override
    public void onCancel(ProgressDialogFragment fragment) {
        // Passes a cancelled progress dialog to the tab that owns its tag. This assumes
        // initViewPager has created all the tabs.
        String tag = fragment.getTag();
        
        WifiFragment wifiFragment = Preconditions.checkNotNull(mWiFITab);
        USBFragment usbFragment = Preconditions.checkNotNull(mUSBTab);
        BluetoothFragment btFragment = Preconditions.checkNotNull(mBTTab);
        // WiFi検索ダイアログ
        if (WifiFragment.FMTAG_SEARCHING_TAG.equals(fragment.getTag())) {
            wifiFragment.onCancel(fragment);
        }
        // Wi-Fi Direct バージョンチェックダイアログ受信
        if (WDValidateDeviceTask.FMTAG_VALIDATE_WIFI_DIRECT.equals(tag)) {
            wifiFragment.onCancel(fragment);
        }
        if (BluetoothFragment.FMTAG_BLUET_SEARCH_TAG.equals(tag)) {
            btFragment.onCancel(fragment);
        }
        // The USB search dialog is matched by a literal tag, not by a constant.
        if ("finddevice.usbfragment.searching".equals(tag)) {
            usbFragment.onCancel(fragment);
        }
    }
    
    @Override
    public void onDismiss(final AlertDialogFragment fragment) {
        // Does two jobs: it passes tagged dismissals to the owning tab, and it sets
        // mConnectErrorDialog to null for the cannot-connect and firmware-update tags. The Wi-Fi
        // Direct cannot-connect tag does both.
        String tag = fragment.getTag();
        
        WifiFragment wifiFragment = Preconditions.checkNotNull(mWiFITab);
        BluetoothFragment btFragment = Preconditions.checkNotNull(mBTTab);
        NfcFragment nfcFragment = Preconditions.checkNotNull(mNFCTab);
        USBFragment usbFragment = Preconditions.checkNotNull(mUSBTab);

        if ("fmtag.device.locked".equals(tag) || "fmtag.device.unavailable".equals(tag)) {
            wifiFragment.onDismiss(fragment);
        }
        if (WDValidateDeviceTask.FMTAG_CANNOTE_CONNECT_TAG.equals(tag)) {
            wifiFragment.onDismiss(fragment);
        }
        if (BluetoothFragment.FMTAG_BLUET_OPENBLUET_DIALOG_TAG.equals(tag)) {
            btFragment.onDismiss(fragment);
        }
        if ("confirm.open.nfc.dialog.tag".equals(tag)) {
            nfcFragment.onDismiss(fragment);
        }

        if(ValidateDeviceTask.FMTAG_CANNOTE_CONNECT_TAG.equals(tag)) {
            mConnectErrorDialog = null;
        }
        if(WDValidateDeviceTask.FMTAG_CANNOTE_CONNECT_TAG.equals(tag)) {
            mConnectErrorDialog = null;
        }
        if ("validate.usb.device.task.cannot.connect.tag".equals(tag)) {
            mConnectErrorDialog = null;
        }
        // When the firmware-update prompt closes, the Wi-Fi device list is enabled again.
        if (ValidateDeviceTask.FMTAG_CDPLUGIN_FIRM_UPDATE_TAG.equals(tag)) {
            mConnectErrorDialog = null;
            if (mWiFITab != null) {
                mWiFITab.enableDeviceList();
            }
        }
    }

    @Override
    public void onDismiss(ProgressDialogFragment fragment) {
        // Only the Wi-Fi search dialog is handled, and closing it enables the Wi-Fi device list
        // again.
        String tag = fragment.getTag();
        if (WifiFragment.FMTAG_SEARCHING_TAG.equals(tag)) {
            if (mWiFITab != null) {
                mWiFITab.enableDeviceList();
            }
        }
    }
    
    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        String tag = fragment.getTag();
        WifiFragment wifiFragment = Preconditions.checkNotNull(mWiFITab);
        BluetoothFragment btFragment = Preconditions.checkNotNull(mBTTab);
        NfcFragment nfcFragment = Preconditions.checkNotNull(mNFCTab);
        if ("fmtag.device.locked".equals(tag)) {
            wifiFragment.onClick(fragment, which);
        }
        if (BluetoothFragment.FMTAG_BLUET_OPENBLUET_DIALOG_TAG.equals(tag)) {
            btFragment.onClick(fragment, which);
        }
        if ("confirm.open.nfc.dialog.tag".equals(tag)) {
            nfcFragment.onClick(fragment, which);
        }
        // Cannot-connect clicks from either validation task go to the Wi-Fi tab only while page 0
        // is current. On any other page they are ignored.
        if(ValidateDeviceTask.FMTAG_CANNOTE_CONNECT_TAG.equals(tag)) {
            if (mCurrentTab == 0) {
                wifiFragment.onClick(fragment, which);
            }
        }
        if(WDValidateDeviceTask.FMTAG_CANNOTE_CONNECT_TAG.equals(tag)) {
            if (mCurrentTab == 0) {
                wifiFragment.onClick(fragment, which);
            }
        }
        
        if (ValidateDeviceTask.FMTAG_CDPLUGIN_FIRM_UPDATE_TAG.equals(tag)) {
            // 正常ボタン押す時
            if (which == AlertDialog.BUTTON_POSITIVE) {
                if (firmUpdateDeviceConnector != null) {
                    Intent statusIntent = new Intent(FinddeviceMainActivity.this, FirmwareUpdateActivity.class);
                    statusIntent.putExtra("status_device_name", firmUpdateDeviceConnector.getDevice().modelName);
                    statusIntent.putExtra("status_inetaddress", firmUpdateDeviceConnector.getConnectorIdentifier().toString());
                    startActivity(statusIntent);
                }
            }
        }
    }
    
    /**
     * NFCのステータス
     * 
     * ・NotHaveNfc<br>
     * ・HaveNfc<br>
     * ・HaveNfcButNotOpen<br>
     * ・HaveNfcAndOpened<br>
     * ・Unknown<br>
     * 
     */
    public enum NfcStatus {
        /**
         * Of these values, checkNfcStatus returns only NotHaveNfc, HaveNfcButNotOpen and
         * HaveNfcAndOpened.
         */
        NotHaveNfc, HaveNfc, HaveNfcButNotOpen, HaveNfcAndOpened, Unknown,
    }
    
    /**
     * Keeps the action bar title and the radio group in step with the page shown. The scroll
     * callbacks are left empty.
     */
    public class ViewPagerListener implements CustomViewPager.OnPageChangeListener {
        
        @Override
        public void onPageScrollStateChanged(int state) {
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        
        @Override
        public void onPageSelected(int position) {
            // The page index comes from the pager's current item, not from the position argument.
            // This makes the manual call in initViewPager match the page set just before it.
            int selectPageId = Preconditions.checkNotNull(mViewPager).getCurrentItem();
            ActionBar actionbar = Preconditions.checkNotNull(mActionbar);
            RadioGroup radiogroup = Preconditions.checkNotNull(mRadioGroup);
            switch (selectPageId) {
                case 0:
                    // Pages 0 to 2 join two strings with " - ", and the USB page uses a single
                    // string.
                    actionbar.setTitle(getResources().getString(R.string.finddevice_title_wifi) + " - "
                            + getResources().getString(R.string.finddevice_label_ip));
                    radiogroup.check(R.id.rb_wifi);
                    break;
                case 1:
                    actionbar.setTitle(getResources().getString(R.string.finddevice_title_wifip2p) + " - "
                            + getResources().getString(R.string.finddevice_label_p2p));
                    radiogroup.check(R.id.rb_widi_p2p);
                    break;
                case 2:
                    actionbar.setTitle(getResources().getString(R.string.finddevice_title_nfc) + " - "
                            + getResources().getString(R.string.finddevice_label_nfc2));
                    radiogroup.check(R.id.rb_nfc);
                    
                    break;
                case 3:
                    actionbar.setTitle(getResources().getString(R.string.finddevice_title_usb));
                    radiogroup.check(R.id.rb_usb);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * タブ用のFragmentAdapter
     * 
     *
     */
    public class FragmentAdapter extends FragmentPagerAdapter {
        
        /**
         * Holds the activity's fragment manager so instantiateItem can attach pages again.
         */
        private FragmentManager mFragmentManager;
        private List<FragmentBase> mFragments = new ArrayList<FragmentBase>();
        
        public FragmentAdapter(FragmentManager fm, ArrayList<FragmentBase> fragments) {
            super(fm);
            mFragmentManager = fm;
            // Keeps a reference to the caller's list, replacing the empty list above, so it shares
            // the same entries as mTabList.
            mFragments = fragments;
        }
        
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Returns the fragment built in initViewPager, so each page keeps one fragment object.
            return mFragments.get(position);
        }
        
        @Override
        public int getCount() {
            return mFragments.size();
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FragmentManager fragmentManager = mFragmentManager;
            // The base class returns the page's fragment, either existing or newly added.
            // Attaching it again restores a page that destroyItem detached.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.attach(fragment).commit();
                return fragment;
            }
            return null;
        }
        
        /**
         * タブのインスタンスを保たないようにする。
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches instead of removing, so the fragment's view is torn down but the fragment
            // stays with the manager for a later attach. commitAllowingStateLoss lets this run
            // after the activity's state has been saved.
            FragmentManager fm = Preconditions.checkNotNull(mFm);
            Fragment fragment = mFragments.get(position);
            if (fragment != null) {
                FragmentTransaction trans = fm.beginTransaction();
                trans.detach(fragment).commitAllowingStateLoss();
            }
        }
    }
}
