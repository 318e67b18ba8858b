package com.obvovan.mfc.brprint_usb.v2.ui.status;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.generic.FirmVersionUpdateInfo;
import com.obvovan.mfc.brprint_usb.generic.FirmVersionUpdateUtil;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxRxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.SettingFunc;
import com.obvovan.mfc.brprint_usb.v2.saveload.SaveLoadUtility;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyInfo;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.BasUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.BocUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.ModelUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.TeaserPageDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.status.utils.AlertCodeEnum;
import com.obvovan.mfc.brprint_usb.v2.ui.status.utils.AllSettingBox;
import com.obvovan.mfc.brprint_usb.v2.ui.status.utils.BocManageBox;
import com.obvovan.mfc.brprint_usb.v2.ui.status.utils.FaxMemoryBox;
import com.obvovan.mfc.brprint_usb.v2.ui.status.utils.FirmVerBox;
import com.obvovan.mfc.brprint_usb.v2.ui.status.utils.InkLevelBox;
import com.obvovan.mfc.brprint_usb.v2.ui.status.utils.NetworkBox;
import com.obvovan.mfc.brprint_usb.v2.ui.status.utils.SingleValBox;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopPagerIndicator;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.firmupdate.CheckException;
import com.obvovan.mfc.firmupdate.FirmVersionInfo;
import com.obvovan.mfc.firmupdate.MibCheckCallbackIfc;
import com.obvovan.mfc.firmupdate.MibCheckException;
import com.obvovan.mfc.firmupdate.NewVersionInfo;
import com.obvovan.mfc.mfcpcontrol.func.MfcFuncFaxRxMemory;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValueList;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValues;
import com.obvovan.mfc.mfcpcontrol.mib.brim.CMYK;
import com.obvovan.mfc.mfcpcontrol.mib.brim.LifeStatus;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * ステータス画面
 */
@AndroidLayout(R.layout.u2_act_status)
public class StatusActivity extends ActivityBase implements AlertDialogFragment.OnClickListener {
    private static final String TAG = "" + StatusActivity.class.getSimpleName();

    private TheApp app;

    private final Context context = this;
    private final FragmentManager fm = Preconditions.checkNotNull(getSupportFragmentManager(),"getSupportFragmentManager");
    private String ga_show_number = "Show Number";
    private boolean hasSendLog = false;
    private boolean deviceHasFaxRx = false;

    @AndroidView(R.id.status_network_box) private NetworkBox nwBox;
    @AndroidView(R.id.status_ink_box) private InkLevelBox inkBox;
    @AndroidView(R.id.status_fax_box) private FaxMemoryBox faxBox;
    @AndroidView(R.id.status_fax_box_line) private View faxBoxLine;
    @AndroidView(R.id.status_ip_box) private SingleValBox ipBox;
    @AndroidView(R.id.status_sn_box) private SingleValBox snBox;
    @AndroidView(R.id.status_firmver_box) private FirmVerBox fvBox;
    @AndroidView(R.id.status_ews_link_layout) private LinearLayout ewsLayout;
    @AndroidView(R.id.status_ews_link_box) private AllSettingBox ewsBox;
    @AndroidView(R.id.status_boc_manage_box) private BocManageBox bocManageBox;
    @AndroidView(R.id.boc_manage_head_line) private View bocManageBoxHeadLine;
    @AndroidView(R.id.boc_manage_foot_line) private View bocManageBoxFootLine;
    @AndroidView(R.id.simple_cartridge_pager_root_view) private LinearLayout simpleCartridgePagerRootView;
    @AndroidView(R.id.indicator) private TopPagerIndicator indicator;
    @AndroidView(R.id.pager) private ViewPager simpleCartridgePager;

    private boolean isAdsOrHTDevice = false; //ADS・HTDevice判定
    private boolean isInkDevice = false;
    private boolean mIsFirmUpdateStatusAlreadyShows = false;

    private SimpleCartridgePagerAdapter simpleCartridgePagerAdapter;
    private SimpleCartridgeInkLevelFragment inkLevelFragment;
    private SimpleCartridgeRempageFragment rempageFragment;
    private FirmVersionUpdateInfo mFirmVersionUpdateInfo;

    private Handler mAnimationHandler = new Handler();
    private Runnable graphAnimation;
    private int[] mAnimeInkLevel = {0,0,0,0};
    private int mAnimeFaxMemory = 0;
    private final int animationMsPF = 10;
    private int[] mInkLevel = { -1, -1, -1, -1 };
    private int mFaxMemoryPercent = 0;
    private int inkAmount = 4;
    private boolean isActive;

    private UUID uuid;
    SettingFunc func;
    private Handler mPollingHandler = new Handler();
    DeviceBase mDevice;
    private Runnable pollingJob = new Runnable() {
        @Override
        public void run() {
            getErrorStatus();
            // check if there is new firmware version
            if (mDevice instanceof WifiDevice) {
                final WifiDevice wifiDevice = (WifiDevice)mDevice;
                if ("WiFiDevice".equals(wifiDevice.getSelectPrinterType()) && app.isSettingFuncShow()) {
                    try {
                        mFirmVersionUpdateInfo = SaveLoadUtility.loadFirmVerUpdateInfo();
                    } catch (FileNotFoundException e) {
                        mFirmVersionUpdateInfo = new FirmVersionUpdateInfo();
                    }
                    if (mFirmVersionUpdateInfo == null) {
                        return;
                    }

                    final long currentTimeMillis = System.currentTimeMillis();
                    if (InetUtil.isNetWorkConnected(StatusActivity.this)) {
                        if (mFirmVersionUpdateInfo.isCurrentDeviceFirmVerChecked()) {
                            final boolean hasTimeThroughOneWeek = FirmVersionUpdateUtil.hasTimeThroughOneWeek(currentTimeMillis, mFirmVersionUpdateInfo.getLastCheckVersionTime());
                            if (hasTimeThroughOneWeek) {
                                checkFirmVerUpdateFromServer();
                            } else {
                                checkFirmVerUpdateFromMIBOnly();
                            }
                        } else {
                            // first time checking
                            checkFirmVerUpdateFromServer();
                        }
                    } else { // no network
                        checkFirmVerUpdateFromMIBOnly();
                    }
                }
            }
        }
    };

    private int pollingRetryCount = 10;

    private static final String DIALOG_TAG_CARTRIDGE = "dialog_cartridge";

    private static final String SUPPLY_URL_FORMAT = "http://update.vendor.example/Genuine/Redirect/index.aspx?model=%s&country=%s&gengo=%s&site=%s";

    private boolean isSimpleCartridgeModel = false;
    private boolean isLifePageCntVisible = true;

    private int indexBeforeRefresh = 0;

    boolean isBocAppInstalled = false;

    ///////////////////////////////
    // 初期化
    ///////////////////////////////
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }
        if (!getResources().getBoolean(R.bool.useLandscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        funcInit();
        initBoxesView();
        graphAnimation = new Runnable() {

            @Override
            public void run() {
                boolean active = false;

                if (!isSimpleCartridgeModel) {
                    if (inkAmount == 4) {
                        for (int i = 0; i < 4; i++) {
                            if (mAnimeInkLevel[i] < mInkLevel[i]) {
                                Preconditions.checkNotNull(inkBox).setGraph(i, mInkLevel[i]);
                                mAnimeInkLevel[i] = mInkLevel[i];
                                active = true;

                            } else if (mAnimeInkLevel[i] > mInkLevel[i]) {
                                Preconditions.checkNotNull(inkBox).setGraph(i, mInkLevel[i]);
                                mAnimeInkLevel[i] = mInkLevel[i];
                                active = true;
                            }
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
                            if (mAnimeInkLevel[i] < mInkLevel[i] && mInkLevel[i] != -1) {
                                Preconditions.checkNotNull(inkBox).setMonoGraph(mInkLevel[i]);
                                mAnimeInkLevel[i] = mInkLevel[i];
                                active = true;

                            } else if (mAnimeInkLevel[i] > mInkLevel[i] && mInkLevel[i] != -1) {
                                Preconditions.checkNotNull(inkBox).setMonoGraph(mInkLevel[i]);
                                mAnimeInkLevel[i] = mInkLevel[i];
                                active = true;
                            }
                        }
                    }
                }

                if (mAnimeFaxMemory < mFaxMemoryPercent) {
                    mAnimeFaxMemory++;
                    Preconditions.checkNotNull(faxBox).setGraph(mAnimeFaxMemory);
                    active = true;

                } else if (mAnimeFaxMemory > mFaxMemoryPercent) {
                    mAnimeFaxMemory--;
                    Preconditions.checkNotNull(faxBox).setGraph(mAnimeFaxMemory);
                    active = true;
                }

                if (active) {
                    mAnimationHandler.removeCallbacks(graphAnimation);
                    mAnimationHandler.postDelayed(graphAnimation, animationMsPF);
                }

            }
        };
        getConstDeviceInfo();
        getVariableDeviceInfo();

        if (BocUtil.isUSCountry()){
            isBocAppInstalled = BocUtil.isBocAppInstalled(this, "com.obvovan.printerproplus");
        } else if (BocUtil.isUKCountry()) {
            isBocAppInstalled = BocUtil.isBocAppInstalled(this, "com.obvovan.mysupplies");
        }
        setBocManageBoxText();
    }

    @Override
    protected void onResume() {
        super.onResume();

         isActive = true;

        if (!(mDevice instanceof NoDevice)) {
            mPollingHandler.removeCallbacks(pollingJob);
            mPollingHandler.post(pollingJob);
        }

        final TheApp app = TheApp.getInstance();
         if (BocUtil.isValidAndroidVersion()){
            if (BocUtil.isSupportDeviceType(app, mDevice)) {
                BasUtil.checkCountryNameChanged(this);
            }
            updateBocManageBox();
        }

        super.returnTopActivity(this, false);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        isActive = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;

    }

    ////////////////////////////////
    // フィールド、変数の初期化
    ////////////////////////////////
    private void funcInit(){
        app = TheApp.class.cast(super.getApplicationContext());

        // アクティビティの引数をチェックする
        {
            final Intent intent = getIntent();

            // uuid
            uuid = UUID.class.cast(intent.getSerializableExtra("extra.uuid"));
            if(uuid == null){
                failIntentArgument("no uuid");
                return;
            }
            final FuncBase func = app.getFuncList().get(uuid);
            if(!(func instanceof SettingFunc)){
                failIntentArgument("wrong func type");
                return;
            }
            this.func = (SettingFunc) func;
            final FaxRxFunc fRxFunc = (FaxRxFunc) app.getFuncList().get(FaxRxFunc.class);
            if(fRxFunc.getVisibility() == View.VISIBLE) {
                deviceHasFaxRx = true;
            }
        }
        final SettingFunc settingFunc = this.func;

        final DeviceBase device = settingFunc.getDevice();
        isAdsOrHTDevice = ModelUtility.isADSScanner(device.getConnector()) || ModelUtility.isHTModel(device.getConnector());

        final CharSequence deviceName = device.getFriendlyName();
        final String deviceNameWithoutPrefix = deviceName.toString().replaceAll("Brother ", "");
        getSupportActionBar().setTitle(deviceNameWithoutPrefix);

        isActive = true;

        mDevice = settingFunc.getDevice();

        if(!isAdsOrHTDevice && (mDevice.getConnector() != null) && (mDevice.getConnector().getDevice().printer != null)
                                && PrinterModelType.PRINT_INKJET.equals(mDevice.getConnector().getDevice().printer.modelType)) {
            isInkDevice = true;
        } else if (mDevice instanceof NoDevice) {
            isInkDevice = true;
        }

        if (!isAdsOrHTDevice) {
            // This is neither an ADS scanner nor an HT model.
            final Map<CMYK, String> cartridgeModels = Preconditions.checkNotNull(this.func, "func not found").getCartridgeModels();
            final Iterator<Map.Entry<CMYK, String>> ite = cartridgeModels.entrySet().iterator();
            while (ite.hasNext()) {
                final String model = ite.next().getValue();
                ga_show_number = model.replace('\u0000', ' '); // replace '\u0000' part of ga_show_number
            }
        }
    }

    private void initBoxesView() {
        if(isAdsOrHTDevice){
             Preconditions.checkNotNull(inkBox).setVisibility(View.GONE); // This is ADS-scanner or HT model
            Preconditions.checkNotNull(simpleCartridgePagerRootView).setVisibility(View.GONE); // This is ADS-scanner or HT model
        } else {
            final SettingFunc func = Preconditions.checkNotNull(this.func);
            isSimpleCartridgeModel = func.getSupplyType() == OidFactory.BrSupplyType.SimpleCartridge;

            if(isSimpleCartridgeModel) {
                simpleCartridgePagerRootView.setVisibility(View.VISIBLE);
                simpleCartridgePagerRootView.requestLayout();

                inkBox.setVisibility(View.GONE);
                isLifePageCntVisible = func.getLifePageCntVibility() == OidFactory.BrVisible.Visible;

                if (simpleCartridgePagerAdapter == null) {
                    simpleCartridgePagerAdapter = new SimpleCartridgePagerAdapter(getSupportFragmentManager());
                }

                if (inkLevelFragment == null) {
                    inkLevelFragment = SimpleCartridgeInkLevelFragment.newInstance(createSimpleCartridgeLifeInfos(func));
                    simpleCartridgePagerAdapter.addPage(inkLevelFragment);
                }

                if (isLifePageCntVisible) {
                    if (rempageFragment == null) {
                        rempageFragment = SimpleCartridgeRempageFragment.newInstance(createSimpleCartridgePageInfos(func));
                        simpleCartridgePagerAdapter.addPage(rempageFragment);
                    }
                } else {
                    indicator.setVisibility(View.GONE);
                }

                if (simpleCartridgePager == null) {
                    simpleCartridgePager = (ViewPager) findViewById(R.id.pager);
                }
                if (indicator == null) {
                    indicator = (TopPagerIndicator) findViewById(R.id.indicator);
                }

                simpleCartridgePager.setAdapter(simpleCartridgePagerAdapter);
                simpleCartridgePager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
                simpleCartridgePager.setClipToPadding(false);

                if (indexBeforeRefresh > 0) {
                    simpleCartridgePager.setCurrentItem(indexBeforeRefresh, false);
                    indexBeforeRefresh = 0;
                }
                indicator.setViewPager(simpleCartridgePager);
            }
            else {
                simpleCartridgePagerRootView.setVisibility(View.GONE);
                inkBox.setVisibility(View.VISIBLE);
                final boolean isVisibility = !(Preconditions.checkNotNull(this.func).getCartridgeModels().isEmpty());
                Preconditions.checkNotNull(inkBox).setOnClickListenerToCartridgeNumBar(isVisibility ? onClickCartridgeBarListener : null);
                Preconditions.checkNotNull(inkBox).setOnClickListenerToBuyCartridgeBar(onClickBuyCartridgeBarListener);
                if (isInkDevice) {
                    Preconditions.checkNotNull(inkBox).setInkLevelTitle(getApplicationContext().getString(R.string.ink_level));
                    Preconditions.checkNotNull(inkBox).setCartridge_name(getApplicationContext().getString(R.string.ink));
                } else {
                    Preconditions.checkNotNull(inkBox).setInkLevelTitle(getApplicationContext().getString(R.string.toner_life));
                    Preconditions.checkNotNull(inkBox).setCartridge_name(getApplicationContext().getString(R.string.toner));
                }
            }
        }

        if(!deviceHasFaxRx){
            Preconditions.checkNotNull(faxBox).setVisibility(View.GONE);
            Preconditions.checkNotNull(faxBoxLine).setVisibility(View.GONE);
        }

        Preconditions.checkNotNull(ipBox).setTitle("" + getText(R.string.IP_address));
        Preconditions.checkNotNull(snBox).setTitle("" + getText(R.string.Serial_Num));
        if (mDevice != null) {
            if (mDevice instanceof NoDevice) {
                // error === no wifi network
                Preconditions.checkNotNull(ewsLayout).setVisibility(View.VISIBLE);
            }else if(mDevice instanceof WifiDevice){
                Preconditions.checkNotNull(ewsLayout).setVisibility(((WifiDevice)mDevice).isHasEWS()?View.VISIBLE:View.GONE);
            }else{
                // usb or drop-able device
                Preconditions.checkNotNull(ewsLayout).setVisibility(View.VISIBLE);
            }
        }
        Preconditions.checkNotNull(ewsBox).setTitle("" + getText(R.string.All_Settings));
        Preconditions.checkNotNull(nwBox).setOnClickListenerToFirmwareUpdate(onclickFirmwareUpdateListener);
        Preconditions.checkNotNull(nwBox).setOnStatusShowsListener(new NetworkBox.OnFirmUpdateStatusShowsListener() {
            @Override
            public void isAlreadyShows() {
                mIsFirmUpdateStatusAlreadyShows = true;
            }
        });
        Preconditions.checkNotNull(fvBox).setOnClickListenerToFirmwareUpdate(onclickFirmwareUpdateListener);


    }

    private void removeOldSimpleCartrdigeFragments()
    {
        try {
            final FragmentManager fm = getSupportFragmentManager();
            if (fm == null) {
                return;
            }

            if (inkLevelFragment != null) {
                fm.beginTransaction().remove(inkLevelFragment).commitAllowingStateLoss();
            }

            if (rempageFragment != null) {
                fm.beginTransaction().remove(rempageFragment).commitAllowingStateLoss();
            }
            fm.executePendingTransactions();
        }
        catch (Exception e) {}
    }

    ///////////////////////////////
    // ダイアログ､ボタンの処理
    ///////////////////////////////
    @Override
    public void onClick(final AlertDialogFragment dialog, final int which) {
        final String tag = dialog.getTag();

        if (DIALOG_TAG_CARTRIDGE.equals(tag)) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE: {
                    final String url = SupplyUtil.getUrl(SUPPLY_URL_FORMAT, getApplicationContext().getSupplyInfo());
                    setFirmUpdateStatusShowed();
                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    break;
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if(uuid != null) {
                    final FuncBase func = super.getApplicationContext().getFuncList().get(uuid);
                    if (func.getDevice() instanceof NoDevice) {
                        DialogFactory.createTopSelectPleaseWhenNodevice(this).show(getSupportFragmentManager(), "");
                        return true;
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void onClickCartridgeBar() {
        if (isFinishing()) {
            return;
        }
        final Map<CMYK, String> cartridgeModels = Preconditions.checkNotNull(func, "func not found").getCartridgeModels();
        final SupplyInfo supplyInfo = getApplicationContext().getSupplyInfo();
        final boolean displayBuyCartridgeBar = Preconditions.checkNotNull(inkBox).getCanBuyCartridgeBar();
        final Uri uri;
        uri = displayBuyCartridgeBar ? Uri.parse(SupplyUtil.getUrl(SUPPLY_URL_FORMAT, getApplicationContext().getSupplyInfo())) : null;
        DialogFactory.createCartridgeNumberDialog(context, cartridgeModels, supplyInfo, uri, isInkDevice).show(fm, DIALOG_TAG_CARTRIDGE);
    }

    // インク番号ボックス押下時の動作
    private final View.OnClickListener onClickCartridgeBarListener = new View.OnClickListener() {
        public void onClick(final View v) {
            onClickCartridgeBar();
        }
    };

    /**
     * インクボックスのBuy Cartridge
     */
    private final View.OnClickListener onClickBuyCartridgeBarListener = new View.OnClickListener() {
        public void onClick(final View v) {
            setFirmUpdateStatusShowed();
            final Uri uri = Uri.parse(SupplyUtil.getUrl(SUPPLY_URL_FORMAT, getApplicationContext().getSupplyInfo()));
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };

    /**
     * nwBox・fvBoxのOnclick
     */
    private final View.OnClickListener onclickFirmwareUpdateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setFirmUpdateStatusShowed();
            final Intent intent = new Intent(StatusActivity.this, FirmwareUpdateActivity.class);
            intent.putExtra("status_firmver_has_update", (mFirmVersionUpdateInfo != null)?mFirmVersionUpdateInfo.isFirmVersionHasUpdate():false);
            intent.putExtra("status_inetaddress", func.getInetAddressStr());
            intent.putExtra("status_new_version", (mFirmVersionUpdateInfo != null)?mFirmVersionUpdateInfo.getNewVersionInfo():null);
            intent.putExtra("status_firm_version", (mFirmVersionUpdateInfo != null)?mFirmVersionUpdateInfo.getFirmversionInfo():null);
            intent.putExtra("status_device_name", mDevice.getFriendlyName());
            startActivity(intent);
        }
    };

    /////////////////////////////////////////////
    // 情報の取得＋表示
    /////////////////////////////////////////////
    private void getConstDeviceInfo() {
        if (func != null) {
            if (mDevice instanceof NoDevice) {
                // error === no wifi network
                Preconditions.checkNotNull(ipBox).setVal("");
                Preconditions.checkNotNull(snBox).setVal("");
                Preconditions.checkNotNull(fvBox).setFirmVer("");
                Preconditions.checkNotNull(nwBox).setNullDeviceView();

                if(isSimpleCartridgeModel) {
                    setSimpleCartridgeNoDeviceView();
                } else {
                    Preconditions.checkNotNull(inkBox).sethasDevice(false);
                }
                Preconditions.checkNotNull(bocManageBox).setVisibility(View.GONE);
                Preconditions.checkNotNull(bocManageBoxHeadLine).setVisibility(View.GONE);
                Preconditions.checkNotNull(bocManageBoxFootLine).setVisibility(View.GONE);
            } else {
                if(isSimpleCartridgeModel) {
                    setSimpleCartridgeOnlineView();
                } else {
                    Preconditions.checkNotNull(inkBox).sethasDevice(true);
                }
                final SettingFunc settingFun = Preconditions.checkNotNull(func);
                // 以下のUIへの出力は、Func変数によるものなので
                // ステータス変更があっても更新されないものとする
                Preconditions.checkNotNull(ipBox).setVal(settingFun.getInetAddressStr());
                Preconditions.checkNotNull(snBox).setVal(settingFun.getSerialNum());
                Preconditions.checkNotNull(fvBox).setFirmVer(settingFun.getFirmVer());

                if (TextUtils.isEmpty(settingFun.getInetAddressStr())) {
                    Preconditions.checkNotNull(ewsBox).setOfflineView();
                }
                else {
                    Preconditions.checkNotNull(ewsBox).setOnlineView();
                }
                Preconditions.checkNotNull(ewsBox).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);

                        final String str = settingFun.getInetAddressStr();

                        final String addrMsg;

                        if (TextUtils.isEmpty(str) && settingFun.getDevice() instanceof WifiDevice
                                && settingFun.getDevice().getConnector() != null
                                && settingFun.getDevice().getConnector().getConnectorIdentifier() != null
                                && settingFun.getDevice().getConnector().getConnectorIdentifier() instanceof String
                                && !TextUtils.isEmpty(settingFun.getDevice().getConnector().getConnectorIdentifier().toString())) {

                            addrMsg = settingFun.getDevice().getConnector().getConnectorIdentifier().toString();
                        } else {
                            addrMsg = str;
                        }
                        intent.setData(Uri.parse(String.format("http://%s/", addrMsg)));
                        startActivity(intent);
                    }
                });

                try {
                    mFirmVersionUpdateInfo = SaveLoadUtility.loadFirmVerUpdateInfo();
                } catch (FileNotFoundException e) {
                    mFirmVersionUpdateInfo = new FirmVersionUpdateInfo();
                }

                if (mFirmVersionUpdateInfo == null) {
                    return;
                }

                Preconditions.checkNotNull(fvBox).setFirmVerAvaliable(mFirmVersionUpdateInfo.isFirmVersionHasUpdate());
            }
        }
    }

    private void updateBocManageBox(){
        if (bocManageBox == null){
            return;
        }
        if (BocUtil.isServiceSupported(this)) {
            Preconditions.checkNotNull(bocManageBox).setVisibility(View.VISIBLE);

            bocManageBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (BocUtil.isUSCountry()) {
                        if (BocUtil.isBocAppInstalled(StatusActivity.this, "com.obvovan.printerproplus")) {
                            BocUtil.startBocApp(context, "com.obvovan.printerproplus");
                        } else {
                            BocUtil.showTeaserPage(context, "com.obvovan.printerproplus", fm, TeaserPageDialogFragment.Style.SingleButton, null);
                        }
                    } else if (BocUtil.isUKCountry()) {
                        if (BocUtil.isBocAppInstalled(StatusActivity.this, "com.obvovan.mysupplies")) {
                            BocUtil.startBocApp(context, "com.obvovan.mysupplies");
                        } else {
                            BocUtil.showTeaserPage(context, "com.obvovan.mysupplies", fm, TeaserPageDialogFragment.Style.SingleButton, null);
                        }
                    }
                }
            });

            Preconditions.checkNotNull(bocManageBoxHeadLine).setVisibility(View.VISIBLE);
            Preconditions.checkNotNull(bocManageBoxFootLine).setVisibility(View.VISIBLE);
        }else{
            Preconditions.checkNotNull(bocManageBox).setVisibility(View.GONE);
            Preconditions.checkNotNull(bocManageBoxHeadLine).setVisibility(View.GONE);
            Preconditions.checkNotNull(bocManageBoxFootLine).setVisibility(View.GONE);
        }
    }

    private void setBocManageBoxText(){
        if (bocManageBox == null){
            return;
        }
        if (!BocUtil.isValidAndroidVersion()){
            return;
        }
        if (!BocUtil.isServiceSupported(this)){
            return;
        }
        final BasUtil.DisplayTextType type = isBocAppInstalled ?  BasUtil.DisplayTextType.StatusScreenPostInstallation : BasUtil.DisplayTextType.StatusScreenPreInstallation;
        bocManageBox.setDisplayText(BasUtil.getDisplayText(this, type));
    }

    private ArrayList<SimpleCartridgeInkLevelFragment.SimpleCartridgeLifeInfo> createSimpleCartridgeLifeInfos(SettingFunc settingFun)
    {
        final int cnt = 4;
        ArrayList<SimpleCartridgeInkLevelFragment.SimpleCartridgeLifeInfo> List = new ArrayList<>(cnt);

        try {
            final List<BrIMValues.CartridgeLife> cartridgeLifeList = settingFun.getCartridgeLifeList();
            final List<BrIMValues.SubTankLife> subTankLifeList = settingFun.getSubTankLifeList();
            final Map<CMYK, String> cartridgeModels = settingFun.getCartridgeModels();
            final List<BrIMValues.TonerInk> inkConditionList = settingFun.getInkConditionList();

            if (!valifySimpleCartridgeInfoList(cartridgeLifeList)
                    || !valifySimpleCartridgeInfoList(subTankLifeList)
                    || cartridgeModels.size() != cnt
                    || !valifySimpleCartridgeInfoList(inkConditionList)) {
                return List;
            }

            int i = 0;
            for (; i < cnt; ++i) {
                final BrIMValues.CartridgeLife cartridgeLife = cartridgeLifeList.get(i);
                final CMYK cmykType = cartridgeLife.getType();
                final BrIMValues.SubTankLife subTankLife = subTankLifeList.get(i);
                final String modelString = cartridgeModels.get(cmykType);
                final LifeStatus lifeStatus = inkConditionList.get(i).getValue();

                final SimpleCartridgeInkLevelFragment.SimpleCartridgeLifeInfo lifeInfo = new SimpleCartridgeInkLevelFragment.SimpleCartridgeLifeInfo(cmykType.ordinal(), cartridgeLife.getPercent(), subTankLife.getPercent(), lifeStatus.getMibValue(), modelString);

                List.add(lifeInfo);
            }
        }
        catch (Exception e){}

        return List;
    }

    private ArrayList<SimpleCartridgeRempageFragment.SimpleCartridgePageInfo> createSimpleCartridgePageInfos(SettingFunc settingFun)
    {
        final int cnt = 4;
        ArrayList<SimpleCartridgeRempageFragment.SimpleCartridgePageInfo> List = new ArrayList<>(cnt);

        try {
            final List<BrIMValues.ISOLifePageCount> isoLifePageCountList = settingFun.getIsoLifePageCountList();
            final List<BrIMValues.CoverageLifePageCount> coverageLifePageCountList = settingFun.getCoverageLifePageCountList();
            final List<BrIMValues.ISOCartridgeMaxPageCount> isoCartridgeMaxPageCountList = settingFun.getIsoCartridgeMaxPageCountList();
            final List<BrIMValues.CoverageCartridgeMaxPageCount> coverageCartridgeMaxPageCountList = settingFun.getCoverageCartridgeMaxPageCountList();


            if (!valifySimpleCartridgeInfoList(isoLifePageCountList)
                    || !valifySimpleCartridgeInfoList(coverageLifePageCountList)
                    || !valifySimpleCartridgeInfoList(isoCartridgeMaxPageCountList)
                    || !valifySimpleCartridgeInfoList(coverageCartridgeMaxPageCountList)) {
                return List;
            }

            int i = 0;
            for (; i < cnt; ++i) {
                final int type = isoLifePageCountList.get(i).getType().ordinal();

                final int isoLifePageCount = isoLifePageCountList.get(i).isCanDisplay() ? isoLifePageCountList.get(i).getCount() : -1;
                final int isoMaxPageCount = isoCartridgeMaxPageCountList.get(i).isCanDisplay() ? isoCartridgeMaxPageCountList.get(i).getCount() : -1;
                final int coverageLifePageCount = coverageLifePageCountList.get(i).isCanDisplay() ? coverageLifePageCountList.get(i).getCount() : -1;
                final int coverageMaxPageCount = coverageCartridgeMaxPageCountList.get(i).isCanDisplay() ? coverageCartridgeMaxPageCountList.get(i).getCount() : -1;

                final SimpleCartridgeRempageFragment.SimpleCartridgePageInfo pageInfo = new SimpleCartridgeRempageFragment.SimpleCartridgePageInfo(type, isoLifePageCount, isoMaxPageCount, coverageLifePageCount, coverageMaxPageCount);

                List.add(pageInfo);
            }
        }
        catch (Exception e){}

        return List;
    }

    private <T> boolean valifySimpleCartridgeInfoList(List<T> list)
    {
        return list != null && list.size() == 4;
    }

    private void getVariableDeviceInfo() {
        if (this.func != null) {
            boolean animation = false;
            final SettingFunc func = Preconditions.checkNotNull(this.func);

            isSimpleCartridgeModel = func.getSupplyType() == OidFactory.BrSupplyType.SimpleCartridge;

            final FaxMemoryBox faxbox = Preconditions.checkNotNull(faxBox);
            final MfcFuncFaxRxMemory faxMem = func.getFaxRxMemory();

            if(faxMem.getFaxStorageNearFullCount().equals(-1)){
                //FAX未対応の場合、nearFullCntは-1がSetされる
                if (mDevice instanceof NoDevice) {
                    // error === no wifi network
                    if(isSimpleCartridgeModel) {
                        setSimpleCartridgeNoDeviceView();
                    } else {
                        Preconditions.checkNotNull(inkBox).setNullDeviceView();
                    }
                } else {
                    if(isSimpleCartridgeModel) {
                        setSimpleCartridgeOfflineView();
                    } else {
                        Preconditions.checkNotNull(inkBox).setOfflineView();
                    }
                }

            }else {
                faxbox.setFaxMemory(faxMem, false);
                final int faxpph = faxbox.getFaxMemoryPph();
                if (faxpph != mFaxMemoryPercent) {
                    mFaxMemoryPercent = faxpph;
                    animation = true;
                }
            }


            if(isSimpleCartridgeModel) {
                if(func.getInfoMaintenanceValueList().size() == 0) {
                    if (mDevice instanceof NoDevice) {
                        setSimpleCartridgeNoDeviceView();
                    } else {
                        setSimpleCartridgeOfflineView();
                    }
                } else {
                    isLifePageCntVisible = func.getLifePageCntVibility() == OidFactory.BrVisible.Visible;
                    if (isLifePageCntVisible && rempageFragment != null) {
                        final List<BrIMValues.ISOLifePageCount> isoLifePageCountList = func.getIsoLifePageCountList();
                        final List<BrIMValues.CoverageLifePageCount> coverageLifePageCountList = func.getCoverageLifePageCountList();
                        final List<BrIMValues.ISOCartridgeMaxPageCount> isoMaxPageCountList = func.getIsoCartridgeMaxPageCountList();
                        final List<BrIMValues.CoverageCartridgeMaxPageCount> coverageMaxPageCountList = func.getCoverageCartridgeMaxPageCountList();
                        rempageFragment.updateStatusView(DeviceStatus.Online);
                        rempageFragment.updatePageView(createSimpleCartridgePageInfos(func));
                    }
                    if (inkLevelFragment != null) {
                        inkLevelFragment.updateStatusView(DeviceStatus.Online);
                        inkLevelFragment.updateInkView(createSimpleCartridgeLifeInfos(func));
                    }
                }
            }
            else {
                final BrIMValueList list = func.getInfoMaintenanceValueList();
                final InkLevelBox inkBox = Preconditions.checkNotNull(this.inkBox);

                if(list.size() == 0){
                    // error === no wifi network
                    if (mDevice instanceof NoDevice) {
                        inkBox.setNullDeviceView();
                    } else {
                        inkBox.setOfflineView();
                    }

                } else {
                    final List<BrIMValues.TonerInkLife> inkLifes = func.getInkTonerLifeList();
                    @SuppressWarnings("unchecked") final List<BrIMValues.TonerInk> inkList = (List<BrIMValues.TonerInk>) (List<?>) list.subList(BrIMValues.TonerInk.class, false);

                    inkAmount = inkList.size();
                    if(inkAmount == 1) {
                        inkBox.setModel(1);
                    } else if (inkAmount == 4) {
                        inkBox.setModel(4);
                    }
                    inkBox.setOnlineView();

                    if(inkLifes.size() > 0 && inkList.size() > 0){
                        final BrIMValues.TonerInk inkinfo1rst = inkList.get(0);
                        if(inkinfo1rst != null && !inkinfo1rst.getValue().equals(LifeStatus.OK_Full)){
                            inkBox.dispAlert(0, true, inkAmount);
                        } else {
                            inkBox.dispAlert(0, false, inkAmount);
                        }
                        final BrIMValues.TonerInkLife inkLife1rst = inkLifes.get(0);

                        if(inkLife1rst != null){
                            final int percent = inkLife1rst.getPercent();

                            if(percent != mInkLevel[0] && inkAmount == 4){
                                inkBox.setGraph(0, mInkLevel[0], inkLife1rst.getType());
                                mInkLevel[0] = percent;
                                animation = true;
                            } else if (percent != mInkLevel[0] && inkAmount == 1) {
                                inkBox.setMonoGraph(mInkLevel[0], inkLife1rst.getType());
                                mInkLevel[0] = percent;
                                animation = true;
                            }
                        } else {
                            Log.e(TAG, "Cannot get ink level");
                            if(inkAmount == 4) {
                                mInkLevel[0] = 0;
                            }
                        }

                        // update error status for all inks and ink percent
                        boolean isInklevelError = false;
                        for (int i = 0; i < 4; i++) {
                            if (inkLifes.get(i) != null) {
                                final BrIMValues.TonerInk firstInkInfo = inkList.get(0);
                                final BrIMValues.TonerInkLife inkLife = inkLifes.get(i);
                                // error status
                                for (int j = 0; j < inkList.size(); j++) {
                                    final BrIMValues.TonerInk inkinfo = inkList.get(j);
                                    if (inkinfo != null && inkinfo.getType().equals(inkLife.getType())) {
                                        if(!inkinfo.getValue().equals(LifeStatus.OK_Full)){
                                            if (inkinfo.getValue().equals(LifeStatus.NoUnit_NoCartridge)) {
                                                inkBox.dispErrorByTag(inkLife.getType(), true, inkAmount);
                                                isInklevelError = true;
                                            } else {
                                                inkBox.dispAlertByTag(inkLife.getType(), true, inkAmount);
                                            }
                                        } else {
                                            inkBox.dispErrorByTag(inkLife.getType(), false, inkAmount);
                                            inkBox.dispAlertByTag(inkLife.getType(), false, inkAmount);
                                            isInklevelError = false; // ink level is back online.
                                        }
                                    }
                                }

                                // percent
                                if (inkLife != null){
                                    int percent = inkLife.getPercent();
                                    final CMYK cmyk = inkLife.getType();
                                    for (int j = 0; j < inkList.size(); j++) {
                                        final BrIMValues.TonerInk inkinfo = inkList.get(j);
                                        if (inkinfo != null && inkinfo.getType().equals(cmyk) && (percent == 0 && inkinfo.getValue().equals(LifeStatus.Low_Near))) {
                                            percent = 1;
                                        }
                                    }

                                    if (isInklevelError) percent = 0;
                                    if(percent != mInkLevel[i] || percent == 0){
                                        if (isInklevelError) mInkLevel[i] = 0;
                                        else mInkLevel[i] = percent;
                                        if(inkAmount == 4) {
                                            inkBox.setGraph(i, mInkLevel[i], inkLife.getType());
                                        } else {
                                            inkBox.setMonoGraph(mInkLevel[i], inkLife.getType());
                                        }
                                        animation = true;
                                    }
                                } else {
                                    Log.e(TAG, "Cannot get ink level");
                                    if(inkAmount == 4) {
                                        mInkLevel[0] = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (animation) {
                mAnimationHandler.postDelayed(graphAnimation, animationMsPF);
            }
        }
    }

    private void getErrorStatus() {
        new FuncTask() {
            // 初期値
            AlertCodeEnum alert = AlertCodeEnum.Unknown;
            OidFactory.DeviceStatus deviceStatus = OidFactory.DeviceStatus.Unknown;
            String alertDescription = "";

            boolean isSimpleCartridgeModel = false;

            protected void doInBackground() throws IOException, InterruptedException
            {
                if (func != null) {
                    SettingFunc funci = Preconditions.checkNotNull(func);
                    funci.onSettingPolling();
                    alert = funci.getDeviceAlertCode();
                    alertDescription = funci.getAlertDescription();
                    deviceStatus = funci.getDeviceStatus();
                    isSimpleCartridgeModel = funci.getSupplyType() == OidFactory.BrSupplyType.SimpleCartridge;
                }
            }

            @Override
            protected void onPostExecute(final Exception e) {
                super.onPostExecute(e);
                if (alert.equals(AlertCodeEnum.Offline)) {
                    pollingRetryCount++;
                    if (pollingRetryCount >= 10) {
                        Preconditions.checkNotNull(nwBox).setOfflineView();

                        if(isSimpleCartridgeModel) {
                            setSimpleCartridgeOfflineView();
                        } else {
                            Preconditions.checkNotNull(inkBox).setOfflineView();
                        }

                        Preconditions.checkNotNull(faxBox).setOfflineView();
                        Preconditions.checkNotNull(ipBox).setOfflineView();
                        Preconditions.checkNotNull(snBox).setOfflineView();
                        Preconditions.checkNotNull(fvBox).setOfflineView();
                        Preconditions.checkNotNull(ewsBox).setOfflineView();
                    }
                }else{
                    pollingRetryCount = 0;
                    Preconditions.checkNotNull(nwBox).setStatus(alert, deviceStatus, alertDescription, mFirmVersionUpdateInfo);
                    if(isSimpleCartridgeModel) {
                        setSimpleCartridgeOnlineView();
                    } else {
                        Preconditions.checkNotNull(inkBox).setOnlineView();
                    }
                    Preconditions.checkNotNull(faxBox).setOnlineView();
                    Preconditions.checkNotNull(ipBox).setOnlineView();
                    Preconditions.checkNotNull(snBox).setOnlineView();
                    Preconditions.checkNotNull(fvBox).setOnlineView();
                    Preconditions.checkNotNull(ewsBox).setOnlineView();
                    getVariableDeviceInfo();
                }
                if (isActive) {
                    mPollingHandler.removeCallbacks(pollingJob);
                    mPollingHandler.postDelayed(pollingJob, 3 * 1000);
                }
                if (!hasSendLog) {
                    BfirstLogUtils.sendLogStatusInfo(ga_show_number);
                    hasSendLog = true;
                }
            }
        }.execute();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        removeOldSimpleCartrdigeFragments();

        if (simpleCartridgePager != null) {
            indexBeforeRefresh = simpleCartridgePager.getCurrentItem();
        }
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.u2_act_status);

        initData();

        initBoxesView();
        getConstDeviceInfo();
        getVariableDeviceInfo();
        isActive = true;

        if (!(mDevice instanceof NoDevice)) {
            mPollingHandler.removeCallbacks(pollingJob);
            mPollingHandler.post(pollingJob);
        }

        super.returnTopActivity(this, false);

        if (BocUtil.isValidAndroidVersion()){
            if (BocUtil.isSupportDeviceType(app, mDevice)) {
                BasUtil.checkCountryNameChanged(this);
            }
            setBocManageBoxText();
            updateBocManageBox();
        }

        BocUtil.resizeTeaserPage(this);
    }

    private void initData() {
        nwBox = (NetworkBox) findViewById(R.id.status_network_box);
        inkBox = (InkLevelBox) findViewById(R.id.status_ink_box);
        faxBox = (FaxMemoryBox) findViewById(R.id.status_fax_box);
        ipBox = (SingleValBox) findViewById(R.id.status_ip_box);
        snBox = (SingleValBox) findViewById(R.id.status_sn_box);
        fvBox = (FirmVerBox) findViewById(R.id.status_firmver_box);
        ewsLayout = (LinearLayout) findViewById(R.id.status_ews_link_layout);
        ewsBox = (AllSettingBox) findViewById(R.id.status_ews_link_box);
        bocManageBox = (BocManageBox) findViewById(R.id.status_boc_manage_box);
        bocManageBoxHeadLine = findViewById(R.id.boc_manage_head_line);
        bocManageBoxFootLine = findViewById(R.id.boc_manage_foot_line);
        simpleCartridgePagerRootView = (LinearLayout) findViewById(R.id.simple_cartridge_pager_root_view);
        indicator = (TopPagerIndicator) findViewById(R.id.indicator);
        simpleCartridgePager = (ViewPager) findViewById(R.id.pager);
        mInkLevel = new int[]{-1, -1, -1, -1};
        mAnimeInkLevel = new int[]{0,0,0,0};
        mAnimeFaxMemory = 0;
        mFaxMemoryPercent = 0;
        inkAmount = 4;
    }
    /**
     * Check if there is a new firmware update version from server.
     */
    private void checkFirmVerUpdateFromServer() {
        final FirmVersionUpdateUtil firmVersionUpdateUtil = new FirmVersionUpdateUtil();
        firmVersionUpdateUtil.checkFirmVerUpdateInfoFromServer(mDevice, new Handler(), new FirmVersionUpdateUtil.CheckFirmVersionCallbackIfc() {
            @Override
            public void onCheckResultSuccess(boolean isVerHasUpdate, NewVersionInfo newVerInfo, FirmVersionInfo oldVerInfo) {
                if (isFinishing()) {
                    return;
                }
                if (mFirmVersionUpdateInfo == null) {
                    return;
                }
                Preconditions.checkNotNull(fvBox).setFirmVerAvaliable(isVerHasUpdate);
                mFirmVersionUpdateInfo.setFirmVersionHasUpdate(isVerHasUpdate);
                mFirmVersionUpdateInfo.setCurrentDeviceFirmVerChecked(true);
                mFirmVersionUpdateInfo.setFirmversionInfo(oldVerInfo);
                mFirmVersionUpdateInfo.setNewVersionInfo(newVerInfo);
                mFirmVersionUpdateInfo.setLastCheckVersionTime(System.currentTimeMillis());
                SaveLoadUtility.save(mFirmVersionUpdateInfo);
            }

            @Override
            public void onCheckResultFailure(CheckException exception) {

            }
        });

    }

    /**
     * Check firmware information from MIB only.
     */
    private void checkFirmVerUpdateFromMIBOnly() {
        final FirmVersionUpdateUtil firmVersionUpdateUtil = new FirmVersionUpdateUtil();
        firmVersionUpdateUtil.checkFirmVerInfoFromMIB(mDevice, new Handler(), new MibCheckCallbackIfc() {
            @Override
            public void onMibCheckResultSuccess(FirmVersionInfo firmVersionInfo) {
                if (isFinishing()) {
                    return;
                }
                if (mFirmVersionUpdateInfo == null) {
                    return;
                }
                Preconditions.checkNotNull(fvBox).setFirmVerAvaliable(mFirmVersionUpdateInfo.isFirmVersionHasUpdate());

                final FirmVersionInfo oldVersionInfo = mFirmVersionUpdateInfo.getFirmversionInfo();

                if (mFirmVersionUpdateInfo.isFirmVersionHasUpdate() && oldVersionInfo.equalsVersion(firmVersionInfo)) {
                    Preconditions.checkNotNull(fvBox).setFirmVerAvaliable(true);
                    mFirmVersionUpdateInfo.setFirmVersionHasUpdate(true);
                } else if (mFirmVersionUpdateInfo.isFirmVersionHasUpdate() && !oldVersionInfo.equalsVersion(firmVersionInfo)) {
                    Preconditions.checkNotNull(fvBox).setFirmVerAvaliable(false);
                    mFirmVersionUpdateInfo.setFirmVersionHasUpdate(false);
                }

                mFirmVersionUpdateInfo.setFirmversionInfo(firmVersionInfo);

                SaveLoadUtility.save(mFirmVersionUpdateInfo);
            }

            @Override
            public void onMibCheckResultFailure(MibCheckException exception) {

            }
        });
    }

    private void setFirmUpdateStatusShowed() {
        if (mFirmVersionUpdateInfo != null && mIsFirmUpdateStatusAlreadyShows) {
            mFirmVersionUpdateInfo.setHasFirmUpdateStatusAlreadyShows(true);
            SaveLoadUtility.save(mFirmVersionUpdateInfo);
        }
    }
    @Override
    public void onBackPressed() {
        setFirmUpdateStatusShowed();
        super.onBackPressed();
    }

    private void setSimpleCartridgeOfflineView()
    {
        if(inkLevelFragment != null) inkLevelFragment.updateStatusView(DeviceStatus.Offline);
        if(rempageFragment != null) rempageFragment.updateStatusView(DeviceStatus.Offline);
    }

    private void setSimpleCartridgeOnlineView()
    {
        if(inkLevelFragment != null) inkLevelFragment.updateStatusView(DeviceStatus.Online);
        if(rempageFragment != null) rempageFragment.updateStatusView(DeviceStatus.Online);
    }

    private void setSimpleCartridgeNoDeviceView()
    {
        if(inkLevelFragment != null) inkLevelFragment.updateStatusView(DeviceStatus.NoDevice);
        if(rempageFragment != null) rempageFragment.updateStatusView(DeviceStatus.NoDevice);
    }

    public enum DeviceStatus {
        NoDevice, Offline, Online
    }

    // AsyncTask共通処理担当クラス
    abstract class FuncTask extends AsyncTaskWithTPE<Void, Void, Exception> {

        // doInBackgroundを呼び出して例外を捕獲するラッパ
        @Override
        protected Exception doInBackground(final Void... params) {
            try {
                doInBackground();
                return null;
            }
            catch (final UnknownHostException e) {
                e.printStackTrace();
                return e;
            }
            catch (final IOException e) {
                e.printStackTrace();
                return e;
            }
            catch (final RuntimeException e) {
                e.printStackTrace();
                return e;
            }
            catch (final InterruptedException e) {
                // キャンセルされたので無視する
                return e;
            }
        }

        // 例外があったらログを出力する処理
        @Override
        protected void onPostExecute(final Exception e) {
            if (e != null) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // サブクラスで実装する処理本体
        protected abstract void doInBackground() throws IOException,
                InterruptedException;
    }
}
