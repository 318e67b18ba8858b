/*
 * Runs the scan screen. It looks up a scan function by the UUID passed in the intent, or by the
 * self UUID for plugin callers, and narrows that device's scanner description with a filter loaded
 * from JSON to get cddScanner. It then fits the stored cloud job ticket to that description and
 * shows the result as editable capabilities in a settings fragment. A scan starts from the button,
 * or from an NFC handover event for NFC devices, and runs a ScanTask that appends page URIs to
 * scannedList. When the task finishes it opens ScanPreviewActivity, or for plugin callers it
 * copies the files and fires a VIEW intent carrying a result URI. func, cddScanner, scannedList,
 * task and scanEquipment are shared by every path, and a device change rebuilds func and
 * cddScanner through resetScanInfo.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.scan;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericScannerAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NotHasCapabilityException;
import com.obvovan.mfc.brprint_usb.v2.dev.WiFiDirectReconnector;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.ScanFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.ScanFuncInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.FileScanTaskBase;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.SubmitParams;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.WifiScannerAdapter;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyCallback;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyCheckerTask;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyInfo;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.finddevice.FinddeviceMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.ModelUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.Capabilities;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.ScanVisibility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SelectCaps;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingPreferenceFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingUtility;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.FilterMode;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.obvovan.mfc.handover.HandOverController;
import com.obvovan.mfc.handover.HandOverException;
import com.obvovan.mfc.handover.HandoverUtility;
import com.obvovan.mfc.handover.HoEvent;
import com.obvovan.mfc.handover.OnHoEventListener;
import com.obvovan.mfc.handover.WifiLocalForegroundControl;
import com.obvovan.mfc.handover.WifiP2PForegroundControl;
import com.obvovan.mfc.mbeam.nfc.NdefBrother;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.scanner.ScanPaperSource;
import com.obvovan.sdk.common.device.scanner.ScanType;
import com.obvovan.sdk.common.socket.scan.ScanImage;
import com.obvovan.sdk.common.util.FileUtil;
import com.obvovan.sdk.network.NetworkConnector;
import com.obvovan.sdk.network.NetworkDelayConnector;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.cardinalsolutions.android.arch.autowire.SaveInstance;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Each supply, dialog and handover callback the class implements either acts on its own dialog
 * tags or forwards to the ScanTask held in task, so dialogs shown by the task report back through
 * this activity.
 */
@AndroidLayout(R.layout.scan_main_activity)
public class ScanMainActivity extends ActivityBase
        implements
        SupplyCallback,
        AlertDialogFragment.OnCancelListener,
        AlertDialogFragment.OnClickListener,
        ProgressDialogFragment.OnCancelListener,
        OnHoEventListener {

    private static final String TAG = "" + ScanMainActivity.class.getSimpleName();
    /**
     * The dialog tags serve two purposes: findFragmentByTag with a tag tells whether that dialog
     * is showing, and onClick compares a dialog's tag to decide which button handling applies.
     */
    private static final String FMTAG_DIALOG_HOE = "hoe." + ScanMainActivity.class.getName();
    private static final String FMTAG_NODEVICE_DIALOG = "dialog_nodevice." + ScanMainActivity.class.getName();
    public static final String FMTAG_NOTMATCH_DIALOG = "dialog_notmatch." + ScanMainActivity.class.getName();

    private final Context context = this;
    /**
     * The manager is captured once at construction, and every dialog lookup and show in this class
     * uses it.
     */
    private final FragmentManager fm = Preconditions.checkNotNull(getSupportFragmentManager());

    /**
     * Holds the same ScanSettingFragment that onCreate adds to R.id.scan_setting. Its caps list is
     * read back when a scan starts and when settings are saved.
     */
    private SettingPreferenceFragment settingPreferenceFragment;
    /**
     * This is the key into the app's function list. It comes from the "extra.uuid" extra, and
     * plugin calls that lack it fall back to ScanFunc.UUID_SELF.
     */
    private UUID uuid = null;
    private FuncBase funcb;
    /**
     * func is the same object as funcb, cast to the scan interface. Both are reassigned together
     * in onCreate and in resetScanInfo.
     */
    private ScanFuncInterface func = null;

    /**
     * Page URIs from every scan since the last preview. The list survives activity recreation, and
     * ScanTask appends into it directly. Its size sets the start number of the next output file
     * name so that later pages never overwrite earlier ones. The list is emptied when the preview
     * returns.
     */
    @SaveInstance
    private ArrayList<Uri> scannedList = new ArrayList<Uri>();

    private Handler handler = new Handler();
    @AndroidView(R.id.text_model_name)
    private TextView modelNameTextView;
    @AndroidView(R.id.execscan)
    private Button scanButton;
    @AndroidView(R.id.footer_exec_nfc_area)
    private View footerExecNfcArea;
    /**
     * The most recently started scan task. Dialog callbacks are forwarded to it, and onDestroy
     * cancels it.
     */
    private AsyncTaskWithTPE<?, ?, ?> task;

    /**
     * The device's scanner description after the JSON filter has been applied. It stays null when
     * onCreate hits NotHasCapabilityException in plugin mode, and updateSettingView then builds no
     * caps list.
     */
    private CDD.ScannerDescriptionSection cddScanner;

    /**
     * Reset to null by a button tap and by a return from the preview. Between those resets,
     * ScanTask adds each paper source name to it.
     */
    private String scanEquipment = null; // この接続で使った原稿の給紙元
    private boolean isAdsDevice = false; // ADS機器
    private AlertDialogFragment alertDialog = null;
    private AlertDialogFragment nfcUnableDialog = null;
    /**
     * Set once the user has been sent to the NFC settings screen, so that onStart stops showing
     * the NFC-disabled dialog.
     */
    private boolean mIsOpenNFCSetting = false;
    private DeviceBase mDevice = null;
    private boolean isFromPlugin = false;
    /**
     * Scan constraints from the plugin caller: models, modes, media sizes, source scheme and the
     * CD label flag.
     */
    private PluginScanIntentActivity.PluginScanParams pluginParams = null;
    /**
     * This handler is given to the Wi-Fi Direct reconnector. The separate handler field is the one
     * given to ScanTask.
     */
    private Handler mHandler =new Handler();

    private ProgressDialogFragment mProgressDialog = null;
    private boolean isFromCDLabeler = false;

    /**
     * Created lazily, once per activity, and only for NFC devices. It is reused by every later
     * handover scan.
     */
    private HandOverController handOverController;

    /**
     * A successful reconnect goes straight to the scan path with no view, so scanEquipment is not
     * reset. A failed reconnect closes the reconnector's progress dialog and shows its
     * connection-failed dialog.
     */
    private final WiFiDirectReconnector.ReconnectResultListener mReconnectListener = new WiFiDirectReconnector.ReconnectResultListener() {
        @Override
        public void onReconnectSuccess() {
            onClickScanButton((HoEvent) null);
        }

        @Override
        public void onReconnectFailure() {
            if (mReconnector != null) {
                mReconnector.dismissProgressDialog();
                mReconnector.showConnectFailedDialog();
            }
        }
    };
    /**
     * Created in onResume only when the current device is Wi-Fi Direct. When it exists, a button
     * tap checks the connection first and only then scans.
     */
    private WiFiDirectReconnector mReconnector = null;

    /**
     * Started by DeviceChangedTask's constructor. That task's background work polls it until it
     * reaches FINISHED.
     */
    private SupplyCheckerTask supplyTask = null;

    /**
     * These two views show the placement hint, and onCreate replaces their text and image for CD
     * label scans.
     */
    @AndroidView(2131231314)
    private ImageView scanDescImageView;
    @AndroidView(2131231313)
    private TextView scanDescTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TheApp app = super.getApplicationContext();

        // When the app is not ready the activity finishes before any field is set, so no later
        // step of onCreate runs.
        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }

        // commit only schedules the transaction, so the runOnCommit callback runs after onCreate
        // has returned. By then func and cddScanner have been assigned and updateSettingView can
        // read them.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ScanSettingFragment fragment = new ScanSettingFragment();
        transaction.add(R.id.scan_setting, fragment, "myfragment");
        transaction.runOnCommit(new Runnable() {
            @Override
            public void run() {
                updateSettingView();
            }
        });
        transaction.commit();

        // Phones are locked to portrait, so only tablets reach the landscape branch of
        // onConfigurationChanged.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        settingPreferenceFragment = fragment;

        uuid = (UUID) getIntent().getSerializableExtra("extra.uuid");

        isFromPlugin = getIntent().getBooleanExtra(PluginScanIntentActivity.EXTRA_PLUGIN, false);
        Serializable params = getIntent().getSerializableExtra(PluginScanIntentActivity.EXTRA_PARAMS);

        // Any plugin call whose params are missing or of the wrong type is treated as a normal
        // scan. The else branch runs for valid plugin calls and for every non-plugin call. A null
        // params casts without error, which leaves pluginParams null and isFromCDLabeler false.
        if (isFromPlugin && (params == null || !(params instanceof PluginScanIntentActivity.PluginScanParams))) {
            isFromPlugin = false;
        } else {
            pluginParams = (PluginScanIntentActivity.PluginScanParams)params;
            settingPreferenceFragment.setFromPlugin(isFromPlugin);
            if (pluginParams != null){
                isFromCDLabeler = pluginParams.isCdLabelScan();
            }
        }
        if(isFromCDLabeler){
            Preconditions.checkNotNull(scanDescTextView).setText(R.string.main_scan_cdlabel_title);
            Preconditions.checkNotNull(scanDescImageView).setImageResource(R.drawable.cdlabel_place);
        }
        // A plugin call without a UUID uses the self function, while a normal call without one
        // ends in failIntentArgument.
        if (uuid == null) {
            if(isFromPlugin) {
                uuid = ScanFunc.UUID_SELF;
            }
        }
        if (uuid == null) {
            failIntentArgument("no uuid");
            return;
        }

        FuncBase f = app.getFuncList().get(uuid);
        funcb = f;

        // If the UUID maps to no function, or to one that cannot scan, the activity fails and
        // stops here.
        if (!(f instanceof ScanFuncInterface)) {
            failIntentArgument("wrong func (ScanFuncInterface not found)");
            return;
        }

        func = (ScanFuncInterface) f;
        DeviceBase d = func.getDevice();
        mDevice = d;

        isAdsDevice = ModelUtility.isADSScanner(d.getConnector());
        try {

            // For NFC devices the settings fragment is given ScanReady as the listen mode to use
            // after NFC.
            if (d instanceof NfcDevice) {
                Preconditions.checkNotNull(settingPreferenceFragment).setPostNfcListenMode(BBeamControlFragmentBase.NfcListenMode.ScanReady);
            }
            // Asking for the scanner adapter can throw NotHasCapabilityException, which is handled
            // by the catch below.
            CDD.ScannerDescriptionSection s =
                    d.getScannerAdapter().getScannerDescriptionSection();
            // Plugin path. The CD label flag picks which filter JSON to load, and the filter is
            // then narrowed by the plugin's parameters. The ticket receives the plugin values
            // checked against the unfiltered description s, not cddScanner.
            if (isFromPlugin) {
                CDD.ScannerDescriptionSection pluginFilter;
                if (pluginParams.isCdLabelScan()) {
                    pluginFilter = TicketHelper.getPluginScanFilterSection(GcpDescHelper.loadCdd(this, FilterMode.PLUGIN_CDLABEL_SCAN.getJsonPath()).getScanner(), pluginParams);
                }else {
                    pluginFilter = TicketHelper.getPluginScanFilterSection(GcpDescHelper.loadCdd(this, FilterMode.PLUGIN_SCAN.getJsonPath()).getScanner(), pluginParams);
                }
                cddScanner = GcpDescHelper.getFilteredScannerDescriptionSection(Preconditions.checkNotNull(s), Preconditions.checkNotNull(pluginFilter));

                CJT.CloudJobTicket v_newTicket = TicketHelper.setPluginParams(func.getCloudJobTicket(isFromPlugin), s, pluginParams);
                func.setCloudJobTicket(v_newTicket, isFromPlugin);

            } else {
                // Normal path. The SCAN filter JSON limits the description, and fitScanTicket
                // combines the default ticket with the stored one within the filtered capabilities
                // before the ticket is written back.
                CDD.ScannerDescriptionSection pluginv_pluginFilter = GcpDescHelper.loadCdd(this, FilterMode.SCAN.getJsonPath()).getScanner();
                cddScanner = GcpDescHelper
                                    .getFilteredScannerDescriptionSection(
                                            Preconditions.checkNotNull(s),
                                            Preconditions.checkNotNull(pluginv_pluginFilter));
                CJT.CloudJobTicket v_ticket = func.getCloudJobTicket(isFromPlugin);

                CJT.CloudJobTicket newTicket = TicketHelper.fitScanTicket(cddScanner, CJT.CloudJobTicket.getDefaultInstance() , v_ticket);
                func.setCloudJobTicket(newTicket, isFromPlugin);
            }
        } catch (NotHasCapabilityException e) {
            // ScannerAdapterがないのでScanできない。
            if (!isFromPlugin) {
                // Plugin mode continues without cddScanner. That lets
                // showErrorIfPlugincapsNotMatch below report the mismatch in a dialog instead of
                // closing the screen.
                failIntentArgument("can't get getScannerAdapter() impossible1", e);
                return;
            }
        } catch (IOException e) {
            failIntentArgument("can't get getScannerAdapter() impossible2", e);
            return;
        } catch (Throwable e) {
            failIntentArgument("can't get getScannerAdapter() impossible3", e);
            return;
        }
        if (isFromPlugin){
            showErrorIfPlugincapsNotMatch();
        }
    }

    /**
     * In plugin mode the device info areas are shown and the model name becomes a link to the
     * device finder. The preview and settings areas appear only if some visible capability offers
     * a choice: either it is not a SelectCaps, or it is a SelectCaps with more than one option.
     * For example, if every visible capability is a SelectCaps with a single option, both areas
     * are hidden. In normal mode the info areas and preview are hidden, the model name is
     * disabled, and scan_setting keeps its layout visibility.
     */
    private void initScanMainView(boolean isFromPlugin, List<Capabilities> capsList) {
                final View	linearScanControlDeviceInfo		= findViewById(R.id.linear_scan_control_deviceinfo);
                final View	linearScanDeviceInfoImage		= findViewById(R.id.linear_scan_deviceinfo_image);
                final View	linearScanDeviceInfoSwitcher	= findViewById(R.id.linear_scan_deviceinfo_switcher);
                final View	linearContentPreview			= findViewById(R.id.linear_content_preview);
                //ボタン
                final View TextModelName = findViewById(R.id.text_model_name);
                final View scan_setting = findViewById(R.id.scan_setting);


                if(isFromPlugin){
                    linearScanControlDeviceInfo  .setVisibility(View.VISIBLE);
                    linearScanDeviceInfoImage    .setVisibility(View.VISIBLE);
                    linearScanDeviceInfoSwitcher .setVisibility(View.VISIBLE);

                    boolean hasOpt = false;
                    if(capsList != null) {
                        for (Capabilities caps : capsList) {
                        	if(caps.isVisible()) {
                        		if(!(caps instanceof SelectCaps)){
                        			hasOpt = true;
                        			break;
                        		}else if (((SelectCaps) caps).getOptions().size() > 1) {
                                    hasOpt = true;
                                    break;
                                }
                        	}
                        }
                    }

                    linearContentPreview.setVisibility(
                            hasOpt
                                    ? View.VISIBLE
                                    : View.GONE
                    );

                    scan_setting.setVisibility(
                            hasOpt
                                    ? View.VISIBLE
                                    : View.GONE
                    );

                    TextModelName.setEnabled(true);
                    TextModelName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFinddeviceActivity();
                        }
                    });
                }
                else{
                    linearScanControlDeviceInfo  .setVisibility(View.GONE);
                    linearScanDeviceInfoImage    .setVisibility(View.GONE);
                    linearScanDeviceInfoSwitcher .setVisibility(View.GONE);
                    linearContentPreview         .setVisibility(View.GONE);


                    TextModelName.setEnabled(false);
        }

    }

    /**
     * Request code 122 is handled in onActivityResult. For plugin calls, the plugin's model list
     * is passed as a white list so the finder only offers models the plugin accepts.
     */
    private void showFinddeviceActivity() {
        Intent intent = new Intent(ScanMainActivity.this, FinddeviceMainActivity.class);
        intent.putExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_SCAN, isFromPlugin);
        intent.putExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_CDLABEL, isFromCDLabeler);

        if (isFromPlugin) {
            intent.putExtra(FinddeviceMainActivity.EXTRA_WHITE_LIST, pluginParams.getModels());
        }
        startActivityForResult(intent, 122);
    }

    /**
     * Each failed check throws a plain Exception, which the catch at the end prints before
     * returning false, so callers only ever see true or false. A CD label scan on an NFC device
     * passes at once, before any check. Every other device needs a connector, a device and a
     * scanner, and the plugin must list the device's model name.
     */
    private static boolean validatePluginParams(ScanFuncInterface func, PluginScanIntentActivity.PluginScanParams params) {
        try {

            if (params != null && params.isCdLabelScan() && func.getDevice() instanceof NfcDevice) {
                return  true;
            }

            if (func.getDevice().getConnector() == null) {
                throw new Exception("Connector is null");
            }
            Device device = func.getDevice().getConnector().getDevice();
            if (device == null) {
                throw new Exception("Device is null");
            }
            if (device.scanner == null) {
                throw new Exception("This is not scanner");
            }
            if (params == null) {
                throw new Exception("Parameter is null");
            }
            if (!params.hasModel(device.modelName)) {
                throw new Exception("Device is not available");
            }
            // An empty mode array skips the colour check. Otherwise at least one requested mode
            // must be supported: "color" or "fastcolor" needs FullColor, and "mono" needs
            // BlackAndWhite or Grayscale. For example, modes {"mono"} on a device with {FullColor,
            // Grayscale} matches through Grayscale.
            if (params.getMode().length > 0) {
                boolean colorMatch = false;
                //カラーモード判定
                for (String mode : params.getMode()) {
                    // Once a mode has matched, the remaining modes are skipped.
                    if (colorMatch) continue;
                    if (
                            (("color".equals(mode)
                                    || "fastcolor".equals(mode)) && device.scanner.capabilities.colorTypes.contains(ColorProcessing.FullColor))
                                    || ("mono".equals(mode) && (
                                    device.scanner.capabilities.colorTypes.contains(ColorProcessing.BlackAndWhite)
                                            || device.scanner.capabilities.colorTypes.contains(ColorProcessing.Grayscale)
                            ))
                    ) {
                        colorMatch = true;
                    }
                }
                if (!colorMatch) {
                    throw new Exception("Color not match");
                }
            }

            // At least one requested size must appear in the flatbed, ADF duplex or ADF simplex
            // size list. If get returns null for any of those scan types, the NullPointerException
            // is also caught and counts as a failure.
            if (params.getMediaSizes().length > 0) {

                boolean sizeMatch = false;
                for (MediaSize mediaSize : params.getMediaSizes()) {
                    if (sizeMatch) continue;
                    if (
                            (device.scanner.capabilities.documentSizes.get(ScanType.FlatbedScan).contains(mediaSize))
                                    || (device.scanner.capabilities.documentSizes.get(ScanType.ADFDuplexScan).contains(mediaSize))
                                    || (device.scanner.capabilities.documentSizes.get(ScanType.ADFSimplexScan).contains(mediaSize))
                            ) {
                        sizeMatch = true;
                    }
                }
                if (!sizeMatch) {
                    throw new Exception("Not match media size");
                }

            }


            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The views are refreshed every time the activity starts. The rest of the method matters only
     * for an NFC device while NFC is switched off.
     */
    @Override
    protected void onStart() {
        super.onStart();
        updateView();

        if (!(Preconditions.checkNotNull(func).getDevice() instanceof NfcDevice)) {
            return;
        }
        if (HandoverUtility.isNfcEnable(this)) {
            return;
        }
        // Once the user has been sent to NFC settings, the dialog is no longer shown. Otherwise
        // any NFC-disabled dialog already present is dismissed and a new one is shown in its
        // place, so exactly one remains under that tag.
        if (fm.findFragmentByTag(FileScanTaskBase.FMTAG_DIALOG_NFDISABLE) == null && !mIsOpenNFCSetting) {
            nfcUnableDialog = DialogFactory.createNfcDisableScanErrorDialog(this);
            nfcUnableDialog.show(fm, FileScanTaskBase.FMTAG_DIALOG_NFDISABLE);
        }else if (fm.findFragmentByTag(FileScanTaskBase.FMTAG_DIALOG_NFDISABLE) != null && !mIsOpenNFCSetting) {
            ((DialogFragment) fm.findFragmentByTag(FileScanTaskBase.FMTAG_DIALOG_NFDISABLE)).dismiss();
            nfcUnableDialog = DialogFactory.createNfcDisableScanErrorDialog(this);
            nfcUnableDialog.show(fm, FileScanTaskBase.FMTAG_DIALOG_NFDISABLE);
        }

    }

    /**
     * Orientation is read from the resources instead of from config. In portrait the content fills
     * the width, the footer is 64dp tall, and the NFC area is 46dp tall with 22dp side margins. In
     * landscape the content, footer and NFC area all share a centred 600dp width.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout root1 = (LinearLayout) findViewById(R.id.content);
            root1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            root1.invalidate();

            LinearLayout root2 = (LinearLayout) findViewById(R.id.footter_execscan);
            int height = BitmapUtil.dp2px(ScanMainActivity.this, 64);
            root2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            root2.invalidate();

            if (mDevice instanceof NfcDevice) {
                LinearLayout root3 = (LinearLayout) findViewById(R.id.footer_exec_nfc_area);
                height = BitmapUtil.dp2px(ScanMainActivity.this, 46);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                layoutParams.gravity = Gravity.CENTER;
                int margin = BitmapUtil.dp2px(ScanMainActivity.this, 22);
                layoutParams.setMargins(margin, 0, margin, 0);
                root3.setLayoutParams(layoutParams);
                root3.invalidate();
            }

        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout root1 = (LinearLayout) findViewById(R.id.content);
            int width = BitmapUtil.dp2px(ScanMainActivity.this, 600);  // 600dp
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            root1.setLayoutParams(layoutParams);
            root1.invalidate();

            LinearLayout root2 = (LinearLayout) findViewById(R.id.footter_execscan);
            int height = BitmapUtil.dp2px(ScanMainActivity.this, 64);
            layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.gravity = Gravity.CENTER;
            root2.setLayoutParams(layoutParams);
            root2.invalidate();

            if (mDevice instanceof NfcDevice) {
                LinearLayout root3 = (LinearLayout) findViewById(R.id.footer_exec_nfc_area);
                layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                int margin = BitmapUtil.dp2px(ScanMainActivity.this, 22);
                layoutParams.setMargins(margin, 0, margin, 0);
                root3.setLayoutParams(layoutParams);
                root3.invalidate();
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // returnTopActivity receives the plugin flag.
        super.returnTopActivity(this, isFromPlugin);

        // The reconnector is built once, but prepareForReconnector runs on every resume while the
        // current device is Wi-Fi Direct.
        if (ModelUtility.isCurrentWidiDevice(this)) {
            if (mReconnector == null) {
                mReconnector = new WiFiDirectReconnector(this, mHandler, fm, mReconnectListener);
            }
            mReconnector.prepareForReconnector();
        }
    }

    /**
     * Returns the existing controller when there is one. Otherwise it builds a controller with
     * Wi-Fi local and Wi-Fi P2P foreground controls and uses the NFC device as its check adapter.
     */
    private HandOverController createHandOverController(NfcDevice device) {
        HandOverController controller = handOverController;
        if (controller == null) {
            controller = new HandOverController()
                    .setWifiLocalControl(new WifiLocalForegroundControl(this))
                    .setWifiP2pControl(new WifiP2PForegroundControl(this))
                    .setHoCheckAdapter(device);
            handOverController = controller;
        }
        return Preconditions.checkNotNull(controller);
    }

    private void updateView() {
        DeviceBase device = (Preconditions.checkNotNull(func)).getDevice();

        // For NFC devices the first call creates the handover controller and puts NFC listening
        // into ScanReady. After that the NFC footer replaces the scan button. Other devices get a
        // visible button wired to the View overload of onClickScanButton.
        if (device instanceof NfcDevice) {
            if (handOverController == null) {
                    setNfcText();
                handOverController = createHandOverController((NfcDevice) device);
                BBeamControlFragment.setNfcListenMode(fm, BBeamControlFragmentBase.NfcListenMode.ScanReady);
            }
            Preconditions.checkNotNull(footerExecNfcArea).setVisibility(View.VISIBLE);
            Preconditions.checkNotNull(scanButton).setVisibility(View.GONE);
        } else {
            Preconditions.checkNotNull(scanButton).setText(R.string.main_scan_button);
            Preconditions.checkNotNull(scanButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickScanButton(v);
                }
            });
            Preconditions.checkNotNull(footerExecNfcArea).setVisibility(View.GONE);
            Preconditions.checkNotNull(scanButton).setVisibility(View.VISIBLE);
        }

        // A NoDevice clears the saved flag, and the setEnabled call below then disables the
        // button. The flag comes back to true only through setScanButtonEnabled or the plugin
        // check.
        if (device instanceof NoDevice) {
            scanButtonEnabled = false;
        }

        String modelName = device.getFriendlyName();
        Preconditions.checkNotNull(modelNameTextView).setText(modelName);
        Preconditions.checkNotNull(scanButton).setEnabled(isScanButtonEnabled());

        setNfcText();
    }

    /**
     * Does nothing unless the current device is an NFC device and the NFC text view exists.
     * Otherwise the prompt depends on whether NFC is switched on right now.
     */
    private void setNfcText() {
        final ScanFuncInterface func = this.func;
        final DeviceBase device = (func != null) ? func.getDevice() : null;
        if (!(device instanceof NfcDevice)) {
            return;
        }

        final TextView linearNfcText = (TextView)this.findViewById(R.id.textNfcInfo);
        if (linearNfcText == null) {
            return;
        }

        if (HandoverUtility.isNfcEnable(this)) {
            linearNfcText.setText(R.string.ids_jpn_dialog_nfc_enable_func_trans_please_touches);
        } else {
            linearNfcText.setText(R.string.ids_jpn_dialog_nfc_enable_func_trans);
        }
    }

    /**
     * Converts cddScanner and the current ticket into capabilities, applies scan visibility rules,
     * and hands them to the settings fragment. When cddScanner is null the fragment keeps whatever
     * list it had, and initScanMainView receives null, which hides the settings in plugin mode.
     */
    private void updateSettingView() {
        final SettingPreferenceFragment settingPreferenceFragment = Preconditions.checkNotNull(this.settingPreferenceFragment);
        final ScanFuncInterface func = Preconditions.checkNotNull(this.func);

        List<Capabilities> capsList = null;
        if (cddScanner != null) {
            CJT.CloudJobTicket ticket = func.getCloudJobTicket(isFromPlugin);
            capsList = SettingUtility.toScanCapabilities(
                    this,
                    Preconditions.checkNotNull(cddScanner),
                    ticket);

            ScanVisibility visibility = new ScanVisibility();
            SettingUtility.setVisibility(capsList, visibility);

            settingPreferenceFragment.setCapsList(capsList);
        }
        initScanMainView(isFromPlugin,capsList);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In normal mode with no device selected, every touch-down is consumed and a prompt to
        // choose a device is shown, so no view receives the touch. The function is looked up again
        // by UUID on each event, so the check follows device changes.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if ((uuid != null) && (super.getApplicationContext()).getFuncList().get(uuid).getDevice() instanceof NoDevice && !isFromPlugin) {
                DialogFactory.createTopSelectPleaseWhenNodevice(this)
                        .show(getSupportFragmentManager(), "");
                return true;
            }

        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * A non-null view means the user tapped the button, which starts a new paper source record.
     * With a reconnector, a scan progress dialog is created and handed to it. The reconnector
     * confirms the Wi-Fi Direct link and reaches the scan through mReconnectListener.
     */
    public void onClickScanButton(@Nullable View v) {
        if (v != null) {
            this.scanEquipment = null;	// 新規接続とみなす
        }

        if (mReconnector != null) {
            mProgressDialog = DialogFactory.createScanDialog(ScanMainActivity.this, 1);
            mReconnector.setProgressDialog(mProgressDialog);
            mReconnector.setDialogTag(FileScanTaskBase.FMTAG_DIALOG_SCANNING);
            mReconnector.confirmThenFixWiFiDirectConnection();
        } else {
            onClickScanButton((HoEvent) null);
        }
    }

    /**
     * Builds a ticket from the fragment's current capabilities, creates a ScanTask writing into
     * the function's directory, attaches handover data for NFC devices, and starts it. A finishing
     * activity starts nothing.
     */
    private void onClickScanButton(@Nullable HoEvent hoEvent) {
        if (isFinishing()) {
            return;
        }
        Log.i(TAG, "onClickScanButton");

        try {
            // Dialogs left over from a handover error or from NFC being off are closed before the
            // scan dialog appears.
            if (fm.findFragmentByTag(FMTAG_DIALOG_HOE) != null && alertDialog != null) {
                alertDialog.dismiss();
            }

            if (fm.findFragmentByTag(FileScanTaskBase.FMTAG_DIALOG_NFDISABLE) != null && nfcUnableDialog != null) {
                nfcUnableDialog.dismiss();
            }
            ScanFuncInterface f = Preconditions.checkNotNull(func);
            GenericScannerAdapter adapter = f.getDevice().getScannerAdapter();

            FragmentManager fm = Preconditions.checkNotNull(this.fm);
            Context context = Preconditions.checkNotNull(this.context);
            Handler handler = Preconditions.checkNotNull(this.handler);
            FuncBase funcb = Preconditions.checkNotNull(this.funcb);
            SettingPreferenceFragment settingPreferenceFragment = Preconditions.checkNotNull(this.settingPreferenceFragment, "settingPreferenceFragment");
            List<Capabilities> capsList = settingPreferenceFragment.getCapsList();
            // checkNotNull on cddScanner throws here when the description could not be built.
            CJT.CloudJobTicket ticket = SettingUtility.fromScanCapabilities(this,  Preconditions.checkNotNull(cddScanner), capsList);

            // Numbering starts at the count of pages already scanned. For example, with 2 pages in
            // scannedList the next file is copy_scan_result.002.jpg.cache.
            SubmitParams params = new SubmitParams()
                    .setCloudJobTicket(ticket)
                                                  .setFileOutputFormat(                   new SubmitParams.FileOutputFormat()                                 .setOutputDir(f.getTheDir().getDir())
                                                                                                                      .setFileNameFormat("copy_scan_result.%03d.jpg.cache")
                                                                                                                      .setStartNumber(scannedList.size())
                                                    )
                                                    ;

            ScanTask task = new ScanTask(adapter, params, fm, context, funcb, handler);

            HandOverController handOverController = this.handOverController;
            DeviceBase device = f.getDevice();
            // A fresh handover event is stored on the controller. Without one, an NFC device whose
            // last task was a ScanTask still gets the existing controller, so a repeat scan reuses
            // the earlier handover.
            if (hoEvent != null && handOverController != null && device instanceof NfcDevice) {
                handOverController.setHoEvent(hoEvent);
                task.setWithHandover(handOverController, (NfcDevice)device);
            } else if ((this.task instanceof ScanTask) && (device instanceof NfcDevice)) {
                task.setWithHandover(handOverController, (NfcDevice)device);
            }

            // Only when no reconnector dialog has been created does the task get its own scan
            // dialog and the flag saying there is no reconnector.
            if(mProgressDialog == null){
                task.setDialogFragment(DialogFactory.createScanDialog(this.context, 1));
                task.setReconnectorNull(true);
            }

            task.setDialogTag(FileScanTaskBase.FMTAG_DIALOG_SCANNING);
            task.setFromCDLabeler(isFromCDLabeler);
            task.setPluginScanParams(pluginParams);
            this.task = task.execute();
        } catch (NotHasCapabilityException e) {
            // NotHasCapabilityException from getScannerAdapter is passed to the app's failure
            // handler instead of starting a task.
            TheApp.failThrowable(TAG, e);
        }
    }

    /**
     * Settings are saved before the task is cancelled and the temporary files are removed. A
     * NullPointerException while saving is only logged, so the cleanup below still runs.
     */
    @Override
    public void onDestroy() {
        try {
            saveSettingsFromView();
            TheApp app = super.getApplicationContext();
            if (app != null) {
                app.saveSettings();
            }
        } catch (NullPointerException e) {
            Log.w(TAG, "onDestroy", e);
        }
        taskCancel();
        cleanTempFiles();

        if (mReconnector != null) {
            mReconnector.cleanUpReconnector();
        }
        super.onDestroy();
    }

    private void taskCancel() {
        // The field is copied to a local before the null check. cancel(true) also interrupts a
        // running task.
        final AsyncTaskWithTPE<?, ?, ?> task = this.task;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Every file in the scan function directory is removed, not only the ones listed in
     * scannedList.
     */
    private void cleanTempFiles() {
        FileUtility.deleteAllFilesInDirectory(TheDir.ScanFunc.getDir());
    }

    /**
     * Only the scan section of the stored ticket is replaced, and every other section is kept. A
     * fragment without a caps list leaves the stored ticket unchanged.
     */
    private void saveSettingsFromView() {
        SettingPreferenceFragment settingPreferenceFragment = Preconditions.checkNotNull(this.settingPreferenceFragment);
        final List<Capabilities> capsList = settingPreferenceFragment.getCapsList();
        if (capsList == null) {
            return;
        }

        CJT.CloudJobTicket ticket =
                SettingUtility.fromScanCapabilities(
                        this,
                        Preconditions.checkNotNull(cddScanner),
                        capsList);
        ScanFuncInterface f = Preconditions.checkNotNull(func);
        f.setCloudJobTicket(
                Preconditions.checkNotNull(
                        Preconditions.checkNotNull(f)
                                .getCloudJobTicket(isFromPlugin)
                                .toBuilder()
                                .setScan(ticket.getScan()).build()
                ),isFromPlugin);
    }

    @SaveInstance
    private boolean scanButtonEnabled = true;

    public boolean isScanButtonEnabled() {
        return scanButtonEnabled;
    }

    private void setScanButtonEnabled(boolean enabled) {
        this.scanButtonEnabled = enabled;
        final Button scanButton = this.scanButton;
        if (scanButton != null) {
            scanButton.setEnabled(enabled);
        }
    }

    /**
     * Settings are saved first so that the ticket read below matches what the user last chose.
     */
    private void startScanPreviewActivity() {
        Log.d(TAG, "startPreviewActivity");

        saveSettingsFromView();

        CJT.ScanTicketSection t = Preconditions.checkNotNull(func).getCloudJobTicket(isFromPlugin).getScan();
        CJT.DpiTicketItem dpi2 = (t != null && t.hasDpi()) ? t.getDpi() : null;

        Intent intent = new Intent();

        if (isFromPlugin && t != null && dpi2 != null && mDevice != null){
            MediaSize emptyMS = GcpDescHelper.getMediaSize(t.getMediaSize().getWidthMicrons(), t.getMediaSize().getHeightMicrons());

            String mode = getScanMode(dpi2.getHorizontalDpi(), t.getColor().getType());

            StringBuilder uriSB = new StringBuilder(
                    String.format(
                            Locale.US,
                            "%s://scanresult%s/?src=ipsplugin&files=%d&mode=%s&size=%s",
                            pluginParams.getSrc(),
                            TheDir.PluginScanCache.getDir().getPath(),
                            scannedList.size(),
                            mode,
                            emptyMS.name
                    )
            );

            ScanImage.ImageCornerInfo cornerInfo = null;

            try {
                // The last corner info is read from the Wi-Fi scanner adapter. If the adapter is
                // unavailable, the exception is printed and no corners are added.
                cornerInfo = ((WifiScannerAdapter)mDevice.getScannerAdapter()).getLastCornerInfo();
            } catch (NotHasCapabilityException e) {
                e.printStackTrace();
            }

            // A CD label adds only its left-top corner as cdloc1. A CD jacket adds four corners,
            // cdloc1 to cdloc4, in the order left-top, right-top, right-bottom, left-bottom.
            if (cornerInfo != null){
                // CDJacket は4点出力
                if (emptyMS == MediaSize.CDLabel) {
                    uriSB.append("&cdloc1="); // LeftTop
                    uriSB.append(cornerInfo.LeftTopX);
                    uriSB.append(",");
                    uriSB.append(cornerInfo.LeftTopY);
                }

                if (emptyMS == MediaSize.CDJacket) {
                    uriSB.append("&cdloc1=");
                    uriSB.append(cornerInfo.LeftTopX);
                    uriSB.append(",");
                    uriSB.append(cornerInfo.LeftTopY);

                    uriSB.append("&cdloc2=");
                    uriSB.append(cornerInfo.RightTopX);
                    uriSB.append(",");
                    uriSB.append(cornerInfo.RightTopY);

                    uriSB.append("&cdloc3=");
                    uriSB.append(cornerInfo.RightBottomX);
                    uriSB.append(",");
                    uriSB.append(cornerInfo.RightBottomY);

                    uriSB.append("&cdloc4=");
                    uriSB.append(cornerInfo.LeftBottomX);
                    uriSB.append(",");
                    uriSB.append(cornerInfo.LeftBottomY);
                }
            }
            // 出力ファイル名を変更する
            Uri src_uri;
            File src_file;
            File rename_file;
            // Each page is copied into the plugin cache as scan0.jpg, scan1.jpg and so on. The
            // pages are listed with one-based keys, so the first one appears as file1=scan0.jpg. A
            // page whose copy fails is printed and still listed.
            for(int i = 0; i < scannedList.size();i++){
                src_uri = scannedList.get(i);
                src_file = new File(src_uri.getPath());
                rename_file = new File(TheDir.PluginScanCache.getDir(), "scan" + i + ".jpg");
                try {
                    FileUtil.copyFile(rename_file, src_file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                uriSB.append("&file");
                uriSB.append(i+1);
                uriSB.append("=");
                uriSB.append(rename_file.getName());
            }

            intent.setData(Uri.parse(uriSB.toString()));
            intent.setAction("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);
            // The plugin screen closes right after sending the result, but the usage log below is
            // still sent.
            ScanMainActivity.this.finish();
        }
        else {
            // Request code 0 brings control back to onActivityResult, which deletes the pages and
            // enables the button again.
            intent.setClass(this, ScanPreviewActivity.class);
            intent.setType("image/jpeg");
            intent.putExtra(ScanPreviewActivity.EXTRA_M_DATA, scannedList);
            if (dpi2 != null) {
                intent.putExtra(ScanPreviewActivity.EXTRA_O_DPI_X, dpi2.getHorizontalDpi());
                intent.putExtra(ScanPreviewActivity.EXTRA_O_DPI_Y, dpi2.getVerticalDpi());
            }
            intent.putExtra("extra.uuid", uuid);
            startActivityForResult(intent, 0);
        }


        // Usage logging runs for both paths whenever the ticket and the UUID exist.
        if (t != null) {
            if (uuid != null) {
                BfirstLogUtils.sendLogScanInfo(uuid.toString(), t, scannedList, scanEquipment, isFromCDLabeler);
            }
        }
    }

    /**
     * Colour types give "fastcolor" at 100 dpi and "color" at 300 dpi. Any other DPI, every
     * monochrome type, and any unlisted type give "mono". For example, AUTO at 200 dpi returns
     * "mono".
     */
    private static String getScanMode(int dpi, CDD.Color.Type color) {
        String mode = "mono";
        switch (color) {
            case AUTO:
            case STANDARD_COLOR:
            case CUSTOM_COLOR:
                if (dpi == 100) {
                    mode = "fastcolor";
                } else if (dpi == 300) {
                    mode = "color";
                }
                break;
            case STANDARD_MONOCHROME:
            case CUSTOM_MONOCHROME:
                mode = "mono";
                break;
        }
        return mode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 0 is the return from the preview, 122 the return from the device finder, and
        // anything else goes to the base class. That includes 100 from NFC settings.
        switch (requestCode) {
            // Listening for NFC is turned back on, the pages are deleted and the list emptied, and
            // the button is enabled again, all ready for a new session.
            case 0: { // 保存/共有
                if( isNfcDevice() ) {
                    BBeamControlFragment.setNfcListenMode(fm, BBeamControlFragmentBase.NfcListenMode.ScanReady);
                }
                EdittorItemUtil.deleteFiles(scannedList).clear();	// 削除可能なファイルは削除したあと、リストをクリアする。
                setScanButtonEnabled(true);
                this.scanEquipment = null;	// 新規接続とみなす
            }
            break;

            case 122: {
                // A cancelled finder changes nothing. An OK result with a known device type
                // switches devices. Any other non-cancel result only checks the plugin constraints
                // again.
                if (resultCode != Activity.RESULT_CANCELED) {

                    String deviceType = "UnknownDevice";
                    if (data != null) {
                        deviceType = data.getStringExtra(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE);
                    }
                    if (resultCode == RESULT_OK && !deviceType.equals("UnknownDevice")) {
                        startDeviceChangeTask(data);
                    } else if (isFromPlugin) {
                        showErrorIfPlugincapsNotMatch();
                    }
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }
    private boolean isNfcDevice() {
        final ScanFuncInterface func = this.func;
        final DeviceBase device = (func != null) ? func.getDevice() : null;
        return (device instanceof NfcDevice);
    }

    /**
     * Cancelling the scanning dialog also stops a pending Wi-Fi Direct reconnect, and then the
     * ScanTask gets the cancel as well.
     */
    @Override
    public void onCancel(ProgressDialogFragment f) {
        if (FileScanTaskBase.FMTAG_DIALOG_SCANNING.equals(f.getTag())) {
            if (mReconnector != null) {
                mReconnector.cancelReconnect();
            }
        }
        final AsyncTaskWithTPE<?, ?, ?> task = this.task;
        if ((task != null) && (task instanceof ScanTask)) {
            ((ScanTask) task).onCancel(f);
        }
    }

    @Override
    public void onClick(AlertDialogFragment f, int which) {
        // The task sees every click first, even clicks on dialogs it did not show. After that the
        // activity handles its own tags.
        final AsyncTaskWithTPE<?, ?, ?> task = this.task;
        if ((task != null) && (task instanceof ScanTask)) {
            ((ScanTask) task).onClick(f, which);
        }

        if (FileScanTaskBase.FMTAG_DIALOG_NFDISABLE.equals(f.getTag())) {
            // nfc enable/disable
            switch (which) {
                // The positive button opens NFC settings and sets the flag that keeps onStart from
                // showing the dialog again. This happens only on API 14 and above.
                case DialogInterface.BUTTON_POSITIVE:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        startNfcSettingsActivity();
                        mIsOpenNFCSetting = true;
                    }
                    break;
            }
            return;
        }
        else if (FMTAG_NOTMATCH_DIALOG.equals(f.getTag())) {
            // On both plugin error dialogs, the positive button opens the device finder so a
            // matching device can be picked.
            if (which == DialogInterface.BUTTON_POSITIVE){
                showFinddeviceActivity();
            }
        }else if (FMTAG_NODEVICE_DIALOG.equals(f.getTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE){
                showFinddeviceActivity();
            }
        }
    }

    private void startNfcSettingsActivity() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_NFC_SETTINGS);
        // Request code 100 has no case of its own, so the result goes to the base class.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onCancel(AlertDialogFragment f) {
        final AsyncTaskWithTPE<?, ?, ?> task = this.task;
        if ((task != null) && (task instanceof ScanTask)) {
            ((ScanTask) task).onCancel(f);
        }
    }


    /**
     * Reads the icon, the device type and the connector from the finder's result. A Wi-Fi device
     * gives a NetworkConnector and an NFC device gives a NetworkDelayConnector. Any other type
     * leaves the connector null, and no task starts.
     */
    public void startDeviceChangeTask (Intent data){
        String deviceType = null;
        IConnector connector = null;
        Bitmap icon = null;
        if (data != null) {
            icon = data.getParcelableExtra(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_ICON);
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                deviceType = Preconditions.checkNotNull(bundle.getString(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE, "UnknownDevice"));
                if (deviceType.equals("WiFiDevice")) {
                    connector = Preconditions.checkNotNull((NetworkConnector) bundle.getSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
                } else if (deviceType.equals("NFCDevice")) {
                    connector = Preconditions.checkNotNull((NetworkDelayConnector) bundle.getSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
                }

            }
        }

        if (connector != null) {
            new DeviceChangedTask(connector, icon, deviceType).execute();
        }
    }

    /**
     * Switches the app's current device behind a non-cancelable progress dialog. It then rebuilds
     * the scan state for the new device and checks the plugin constraints again.
     */
    private class DeviceChangedTask extends ProgressDialogTaskBase<Void, Void> {

        private final String TAG = "" + ScanMainActivity.DeviceChangedTask.class.getSimpleName();

        private final TheApp app = ScanMainActivity.this.getApplicationContext();
        private DeviceBase prevDevice = null;
        private IConnector mConnector = null;
        private Bitmap mIcon = null;
        private String mType = null;

        public DeviceChangedTask (IConnector connector, Bitmap icon, String type){

            super.setDialogFragment(DialogFactory.createProcessingDialogNoCancel(
                    Preconditions.checkNotNull(ScanMainActivity.this.context)
            ));
            super.setFragmentManager(
                    Preconditions.checkNotNull(ScanMainActivity.this.getSupportFragmentManager())
            );

            mConnector = connector;
            mIcon = icon;
            mType = type;

            // The shared supply info is reset to the new model name, and the supply check starts
            // right away in the constructor, before this task executes.
            SupplyInfo info = app.getSupplyInfo();
            info.init();

            info.setModelName(SupplyInfo.extractModelNameOnly(Preconditions.checkNotNull(mConnector).getDevice().modelName));

            supplyTask = new SupplyCheckerTask(app.getSupplyInfo(), ScanMainActivity.this);
            supplyTask.execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ScanMainActivity.this.setEnableUiPolling(false);
            // The previous default is recorded so that onPostExecute can tell whether the app had
            // no device before.
            prevDevice = app.getDeviceList().getDefault();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                app.setCurrentDevice(mConnector, mType, mIcon);
                app.saveSettings();
                // Polls once a second until the supply check finishes. If the sleep is
                // interrupted, it returns without waiting further.
                while(!supplyTask.getStatus().equals(AsyncTaskWithTPE.Status.FINISHED)) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            } catch (Throwable e) {
                TheApp.failThrowable(Preconditions.checkNotNull(TAG), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Default settings are applied only when moving from no device to a real one.
            if (prevDevice instanceof NoDevice) {
                SettingUtility.setDefaultSetting(
                        app,
                        app.getDeviceList().getDefault()
                );
            }
            try {
                resetScanInfo();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // In plugin mode the constraints are checked twice, once inside resetScanInfo and
            // again here.
            if(isFromPlugin) {
                showErrorIfPlugincapsNotMatch();
            }
        }

    }

    /**
     * The activity's own scannedList is passed in, so each task appends its pages to the shared
     * list. The task reaches back into the activity through the overridden hooks.
     */
    private class ScanTask
            extends FileScanTaskBase {

        public ScanTask(GenericScannerAdapter adapter, SubmitParams params,
                        FragmentManager fm, Context context, FuncBase func, Handler handler) {

            super(scannedList, adapter, params, fm, context, func, handler);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<Uri> result) {
            super.onPostExecute(result);
            setScanEquipmentForBFirst();
        }

        /**
         * A null paper source is recorded as ADF. Names are joined with "/" and added only if not
         * already contained. For example, ADF then another source X gives "ADF/X", and a later ADF
         * scan leaves it unchanged.
         */
        private void setScanEquipmentForBFirst() {
            final ScanPaperSource ps = ((WifiScannerAdapter)getScannerAdapter()).getScanPaperSource();
            final String paperSourceName = ((ps != null) ? ps : ScanPaperSource.ADF).name();
            if (ScanMainActivity.this.scanEquipment == null) {
                ScanMainActivity.this.scanEquipment = paperSourceName;
            } else if (ScanMainActivity.this.scanEquipment.contains(paperSourceName) == false) {
                ScanMainActivity.this.scanEquipment += ("/" + paperSourceName);
            }
        }

        @Override
        public void startPreviewActivity() {
            // CD label scans record the paper source here as well, because the preview starts from
            // this hook.
            if (ScanMainActivity.this.isFromCDLabeler) {
                setScanEquipmentForBFirst();
            }
            ScanMainActivity.this.startScanPreviewActivity();
        }

        @Override
        public void setButtonEnalbe(boolean enable) {
            ScanMainActivity.this.setScanButtonEnabled(enable);
        }

        @Override
        public void onClickButton(View v) {
            ScanMainActivity.this.onClickScanButton(v);
        }
    }

    /**
     * Returns false only while finishing. An error event closes the NFC-disabled dialog and shows
     * the handover error dialog, replacing any one already showing. A valid event starts a scan
     * carrying that event.
     */
    @Override
    public boolean onMfcHoEvent(BBeamControlFragment fragment, HoEvent e) {
        Log.i(TAG, "onMfcHoEvent(" + e);
        if (isFinishing()) {
            return false;
        }

        try {
            e.checkNotError();
        } catch (HandOverException he) {
            final Context context = Preconditions.checkNotNull(this.context, "context");
            if (fm.findFragmentByTag(FileScanTaskBase.FMTAG_DIALOG_NFDISABLE) != null && nfcUnableDialog != null) {
                nfcUnableDialog.dismiss();
            }
            if (fm.findFragmentByTag(FMTAG_DIALOG_HOE) == null) {
                alertDialog = DialogFactory.createHoEventError(context, he, NdefBrother.CapableFunc.Scan);
                alertDialog.show(fm, FMTAG_DIALOG_HOE);
            }else if (fm.findFragmentByTag(FMTAG_DIALOG_HOE) != null) {
                alertDialog.dismiss();
                alertDialog = DialogFactory.createHoEventError(context, he, NdefBrother.CapableFunc.Scan);
                alertDialog.show(fm, FMTAG_DIALOG_HOE);
            }
            return true;
        }

        fragment.setNfcListenMode(BBeamControlFragmentBase.NfcListenMode.Ignored);	// changes mode after receives Ho-event. switch Ho-request -> Ignored then switch Ignored -> Request again after scan -> share activity finished.
        onClickScanButton(e);
        return true;
    }

    /**
     * Stores the supply check result in the app's shared supply info, which DeviceChangedTask
     * reset for the new model.
     */
    @Override
    public void onChecked(String key, SupplyUtil.CheckerResult result) {
        final SupplyInfo info = getApplicationContext().getSupplyInfo();
        info.setResult(result);
        Log.d("ScanMainActivity", "SupplyChecker result:" + key + " " + result.toString());
    }

    /**
     * Acts only for plugin calls. A failed check shows the no-device dialog or the capability
     * mismatch dialog, and both lead to the device finder through onClick. The button flag follows
     * the result, and the button itself is updated the next time updateView runs.
     */
    private void showErrorIfPlugincapsNotMatch() {
        if (isFromPlugin) {
            if (!validatePluginParams(func, pluginParams)) {
                if (func.getDevice() instanceof NoDevice) {
                    DialogFactory.createPluginNoDeviceError(getApplicationContext()).show(fm, FMTAG_NODEVICE_DIALOG);
                } else {
                    DialogFactory.createPluginCapsNotMatchError(getApplicationContext()).show(fm, FMTAG_NOTMATCH_DIALOG);
                }
                scanButtonEnabled = false;
            } else {
                scanButtonEnabled = true;
            }
        }
    }

    /**
     * Looks up the function again under the same UUID after a device change, and updates func,
     * funcb, mDevice and the description. The filter, ticket, validation and view refresh below
     * run only in plugin mode. A normal scan keeps its earlier cddScanner and ticket.
     */
    private void resetScanInfo() throws IOException {
        FuncBase f = (super.getApplicationContext()).getFuncList().get(uuid);
        funcb = f;
        if (!(f instanceof ScanFuncInterface)) {
            failIntentArgument("wrong func (ScanFuncInterface not found)");
            return;
        }
        func = (ScanFuncInterface)f;
        DeviceBase d = func.getDevice();
        mDevice = d;
        CDD.ScannerDescriptionSection s = mDevice.getScannerAdapter().getScannerDescriptionSection();
        if (isFromPlugin) {
            CDD.ScannerDescriptionSection pluginFilter;
            if (pluginParams.isCdLabelScan()) {
                pluginFilter = TicketHelper.getPluginScanFilterSection(GcpDescHelper.loadCdd(this, FilterMode.PLUGIN_CDLABEL_SCAN.getJsonPath()).getScanner(), pluginParams);
            }else {
                pluginFilter = TicketHelper.getPluginScanFilterSection(GcpDescHelper.loadCdd(this, FilterMode.PLUGIN_SCAN.getJsonPath()).getScanner(), pluginParams);
            }
            cddScanner = GcpDescHelper.getFilteredScannerDescriptionSection(Preconditions.checkNotNull(s), Preconditions.checkNotNull(pluginFilter));
            CJT.CloudJobTicket newTicket = TicketHelper.setPluginParams(func.getCloudJobTicket(isFromPlugin), s, pluginParams);
            func.setCloudJobTicket(newTicket, isFromPlugin);
            if (isFromPlugin) {
                showErrorIfPlugincapsNotMatch();
            }
            updateView();
            updateSettingView();
        }
    }

}
