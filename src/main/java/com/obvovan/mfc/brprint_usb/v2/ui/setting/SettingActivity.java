/*
 * Shows the adjustable print, copy or fax settings for one function and lets the user switch the
 * target device. onCreate reads the intent extras: the function UUID, MIME type, title, share flag
 * and plugin parameters. Tapping the printer label opens device search with request code 101. A
 * successful result goes through getConnector, which sets the connector and type fields, then
 * saveToCjtForNewDevice, then DeviceChangedTask, which makes that connector the current device and
 * ends with refreshCapList(true). refreshCapList rebuilds the capability list from a device
 * description filtered for the function and MIME type, and pushes it into
 * SettingPreferenceFragment, whose list onBackPressed returns as the result.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.generic.SFLInfo;
import com.obvovan.mfc.brprint_usb.generic.SFLInfoUtil;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.GcpDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NotHasCapabilityException;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.CopyFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxRxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PluginGenericFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFuncInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.saveload.SaveLoadUtility;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyCallback;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyCheckerTask;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyInfo;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.BasUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.BocUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ServiceRegistrationInfo;
import com.obvovan.mfc.brprint_usb.v2.ui.finddevice.FinddeviceMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.ModelUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PluginPrintIntentActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopActivity;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.FilterMode;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.obvovan.sdk.bluetooth.PJSeriesConnector;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.gcpprint.connector.GcpPrintConnector;
import com.obvovan.sdk.network.NetworkConnector;
import com.obvovan.sdk.network.NetworkDelayConnector;
import com.obvovan.sdk.network.PJSeriesNetConnector;
import com.obvovan.sdk.usb.UsbConnector;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SettingActivity extends ActivityBase implements SupplyCallback, AlertDialogFragment.OnClickListener, AlertDialogFragment.OnDismissListener {

    /**
     * The activity itself, kept as a Context for places that pass it through
     * Preconditions.checkNotNull, such as the DeviceChangedTask constructor and the filter
     * loaders.
     */
    private Context context = this;

    /**
     * Tag of the error dialog. onClick uses it to route the negative button back to device search,
     * and onDismiss uses it to clear mAdsPrintError.
     */
    public static final String FMTAG_ADS_PRINT_ERROR = "fmtag.ads.print.error "
            + SettingActivity.class.getSimpleName();
    /**
     * Tag of the NFC dialog. In onClick its positive button opens the system NFC settings screen.
     */
    private static final String FMTAG_DIALOG_NFDISABLE = "nfcdisable.dialog."
            + SettingActivity.class.getSimpleName();

    /**
     * onCreate assigns this label again with findViewById, and initLayoutView does the same after
     * a configuration change. Its text is the selected model name and a click opens device search.
     */
    @AndroidView(R.id.select_printer)
    public TextView mPrinterSelect = null;
    @AndroidView(R.id.printer_title)
    public TextView mPrinterTitle = null;
    @AndroidView(R.id.textView7)
    public TextView mPrintLabel = null;
    /**
     * Found by R.id.PrintSettingDoLine in onCreate. initViewLayout shows or hides it together with
     * mPrinterTitle and mPrintLabel.
     */
    public View mLineView = null;

    private boolean nfcCheched = false;

    private FragmentManager fragmentManager;
    /**
     * Starts as the connector of the function's device. getConnector replaces it after a device
     * search. DeviceChangedTask reads it to set the current device and the supply model name, and
     * onResume compares its identifier with the default device's.
     */
    private IConnector connector;
    /**
     * Comes from the "IntentActivityBase" extra. It sets whether the printer label is enabled,
     * whether the title rows are visible and which branch onResume takes, and it is passed on to
     * device search.
     */
    private boolean mIsFromShare = false;
    /**
     * Set only when the fragment reports plugin mode. When present it narrows the filter section,
     * supplies the model white list for device search and writes plugin values into the ticket
     * after a first device selection.
     */
    private PluginPrintIntentActivity.PluginPrintParams pluginPrintParams;

    /**
     * Device type string from the last search result; getConnector overwrites it and
     * DeviceChangedTask passes it to setCurrentDevice.
     */
    private String type = Preconditions.checkNotNull("UnknownDevice");
    /**
     * Icon of the device picked in search, reset to null on each 101 result and handed to
     * setCurrentDevice.
     */
    private Bitmap mIconBitmap;
    /**
     * Function looked up by the UUID extra. Its concrete class (copy, fax receive, fax send or
     * print) picks the branch in refreshCapList and saveSettingValueForPdfConvert.
     */
    private FuncBase mFunc;

    private AlertDialogFragment mAdsPrintError = null;
    private final FragmentManager fm = getSupportFragmentManager();

    /**
     * Decides the filter section, visibility filter and ticket key. onCreate replaces it with the
     * "SettingActivity_mime" extra, or keeps image/jpeg when that extra is absent.
     */
    private String mMimeType = "image/jpeg";

    /**
     * Read by DeviceChangedTask.onPostExecute when it writes plugin parameters into the ticket for
     * the current MIME type.
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Tap counter for the hidden PDF gesture. For example, taps at 0, 500 and 900 ms give counts
     * 1, 2 and 3; a tap at 2100 ms is more than 1000 ms after the last one, so the count restarts
     * at 1.
     */
    private int mClickCount = 0;
    private long mLastClickTime = 0;

    /**
     * Created in the DeviceChangedTask constructor. doInBackground polls its status until it
     * finishes.
     */
    private SupplyCheckerTask supplyTask = null;
    /**
     * Sets up views and state from the intent, then adds the tap gesture if it is still needed.
     * Every later step depends on the UUID extra, because without it the method stops after
     * failIntentArgument.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the application is not ready, the activity finishes before the layout is inflated,
        // so no view or field below is set up.
        if (TheApp.getInstance().isReady() == false) {
            SettingActivity.this.finish();
            return;
        }

        // Forces portrait orientation when the enable_portrait resource is false.
        if (!getResources().getBoolean(R.bool.enable_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_plugin_top);

        nfcCheched   = getIntent().getBooleanExtra("nfc_checked", false);
        fragmentManager = getSupportFragmentManager();
        fragmentManager = Preconditions.checkNotNull(fragmentManager, "getSupportFragmentManager=null");

        // The title is a string resource ID passed in the intent, with a default. onResume repeats
        // this lookup when the locale changes, so the title follows the new language.
        setTitle(getString(getIntent().getIntExtra(
                "SettingActivity_title", R.string.ids_print_settings_info1)));

        mIsFromShare = getIntent().getBooleanExtra(
                "IntentActivityBase", false);

        mMimeType = getIntent().getStringExtra("SettingActivity_mime");
        if (mMimeType == null) {
            mMimeType = "image/jpeg";
        }

        // The fragment is declared in the layout, so it already exists once setContentView has
        // run. The plugin flag must be set before isFromPlugin is read, and only then are the
        // plugin parameters taken from the intent.
        SettingPreferenceFragment fragment = (SettingPreferenceFragment) fragmentManager.findFragmentById(R.id.fragmentlist);
        fragment.setFromPlugin(getIntent().getBooleanExtra(PluginPrintIntentActivity.EXTRA_PLUGIN, false));
        if (fragment.isFromPlugin()) {
            pluginPrintParams = (PluginPrintIntentActivity.PluginPrintParams)getIntent().getSerializableExtra(PluginPrintIntentActivity.EXTRA_PARAMS);
        }

        mPrinterSelect = (TextView)findViewById(R.id.select_printer);
        mPrinterTitle = (TextView)findViewById(R.id.printer_title);
        mPrintLabel   = (TextView)findViewById(R.id.textView7);
        mLineView     = findViewById(R.id.PrintSettingDoLine);

        // The UUID selects the function in the application's list. A missing UUID ends setup here,
        // leaving mFunc and the listeners unset.
        final UUID key = (UUID)getIntent().getSerializableExtra("extra.uuid");
        if (key == null) {
            failIntentArgument("no uuid");
            return;
        }

        mFunc = getApplicationContext().getFuncList().get(key);

        // Removes every occurrence of a fixed prefix from the model name. A null or empty name
        // shows the generic send-setting title instead. In both cases the label is enabled only in
        // share mode.
        String strText = getIntent().getStringExtra("SettingActivity_modelName");
        if ((strText != null) && (!"".equals(strText))) {
            strText = strText.replaceAll("Brother ", "");
            Preconditions.checkNotNull(mPrinterSelect).setText(strText);
            Preconditions.checkNotNull(mPrinterSelect).setEnabled(mIsFromShare);
        } else {
            Preconditions.checkNotNull(mPrinterSelect).setText(R.string.title_send_setting);
            Preconditions.checkNotNull(mPrinterSelect).setEnabled(mIsFromShare);
        }

        // In landscape, the padding aligns the label with the 600 dp centred column that
        // setLandscapeLayoutParams uses. If dp2px returns 1200 for 600 and 44 for 22, a
        // 2000-pixel-wide display gives 1000 - 600 + 44 = 444 pixels.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager wm = this.getWindowManager();
            int width = wm.getDefaultDisplay().getWidth() / 2 - BitmapUtil.dp2px(this, 600) / 2 + BitmapUtil.dp2px(this, 22);
            Preconditions.checkNotNull(mPrinterSelect).setPadding(width, 0, 0, 0);
        }
        setTextViewOnClickListener();
        final DeviceBase deviceBase = mFunc.getDevice();
        connector = deviceBase.getConnector();
        final View rootView = findViewById(R.id.setting);
        // Once the local PDF convert flag is stored, the gesture listener is not installed again.
        SharedPreferences sharedPref = getSharedPreferences("shared_prefs_pdf_local_convert", Context.MODE_PRIVATE);
        Boolean enable = sharedPref.getBoolean("shared_prefs_pdf_local_convert_key", false);
        if (enable == false) {
            // The gesture exists only for PDF content on API levels above KITKAT_WATCH, the same
            // conditions isSupportPdfChangeMode checks.
            if (("application/pdf".equals(mMimeType)) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)) {
                // Seven quick taps on the settings view enable the local PDF convert mode
                Preconditions.checkNotNull(rootView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Taps are ignored while no real device is selected.
                        if (mFunc.getDevice() instanceof NoDevice) {
                            return;
                        }

                        long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis - mLastClickTime > 1000) {
                            mClickCount = 1;
                        } else {
                            mClickCount += 1;
                        }
                        mLastClickTime = currentTimeMillis;
                        // On the seventh quick tap the flag is stored. The current selections are
                        // then saved into the ticket before refreshCapList(false) rebuilds the
                        // list, so they are not lost. The listener is removed so the switch fires
                        // only once.
                        if (7 <= mClickCount) {
                            getSharedPreferences("shared_prefs_pdf_local_convert", Context.MODE_PRIVATE).edit().putBoolean("shared_prefs_pdf_local_convert_key", true).apply();
                            saveSettingValueForPdfConvert();
                            refreshCapList(false);
                            rootView.setOnClickListener(null);
                            return;
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true only when all three conditions hold: the MIME type is PDF, the API level is
     * above KITKAT_WATCH, and the stored convert flag is set. refreshCapList uses it to choose the
     * PDF visibility for fax send.
     */
    public static boolean isSupportPdfChangeMode(Context context, String _MimeType) {
        boolean bRet = false;
        int APIVER = Build.VERSION.SDK_INT;
        SharedPreferences sharedPref = context.getSharedPreferences("shared_prefs_pdf_local_convert", Context.MODE_PRIVATE);
        boolean enable = sharedPref.getBoolean("shared_prefs_pdf_local_convert_key", false);
        if (("application/pdf".equals(_MimeType)) && (APIVER > Build.VERSION_CODES.KITKAT_WATCH) && (enable)) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Called on every resume. Outside share mode the title rows use GONE, so they take no layout
     * space.
     */
    private void initViewLayout(boolean _isFromShare) {
        if (_isFromShare) {
            Preconditions.checkNotNull(mPrinterTitle).setVisibility(View.VISIBLE);
            Preconditions.checkNotNull(mPrintLabel).setVisibility(View.VISIBLE);
            mLineView.setVisibility(View.VISIBLE);
        } else {
            Preconditions.checkNotNull(mPrinterTitle).setVisibility(View.GONE);
            Preconditions.checkNotNull(mPrintLabel).setVisibility(View.GONE);
            mLineView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles returns to this screen. It may redirect to the top screen, close on a scanner
     * switch, or rebuild the list when the device or locale changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        initViewLayout(mIsFromShare);

        final TheApp application = super.getApplicationContext();
        // refreshCapList(true) sets the changed-from-share flag. A non-share instance that sees it
        // jumps back to TopActivity, with CLEAR_TOP removing the activities above it.
        if (!mIsFromShare && application.isDeviceChangedFromShare()
                && !isFinishing()) {
            Intent intent = new Intent();
            intent.setClass(SettingActivity.this, TopActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        final DeviceBase defaultDevice = application.getDeviceList().getDefault();

        final IConnector curConnector = connector;
        // In share mode with a print function, it compares this screen's connector identifier with
        // the default device's. Any null connector or identifier skips the comparison. A differing
        // ADS scanner closes the screen with result 200; any other differing device just rebuilds
        // the list.
        if (mIsFromShare) {
            if (mFunc instanceof PrintFuncInterface) {
                if ((defaultDevice.getConnector() != null)
                        && (curConnector != null)
                        && (curConnector.getConnectorIdentifier() != null)
                        && !curConnector.getConnectorIdentifier().equals(defaultDevice.getConnector().getConnectorIdentifier())) {
                    if (ModelUtility.isADSScanner(defaultDevice.getConnector())) {
                        setResult(200);
                        finish();
                        return;
                    } else {
                            refreshCapList(false);
                    }
                }
            }
        }

        // Locales are compared by their toString form. The stored locale is updated last, so a
        // later resume in the same language does not rebuild again.
        Locale currentLocale = Locale.getDefault();
        Locale lastLocale = TheApp.getInstance().getLocale();
        if (!currentLocale.toString().equals(lastLocale.toString())) {
            setTitle(getString(getIntent().getIntExtra(
                    "SettingActivity_title", R.string.ids_print_settings_info1)));

            refreshCapList(false);

            TheApp.getInstance().setLocale(currentLocale);
        }
    }

    private void setTextViewOnClickListener() {
        Preconditions.checkNotNull(mPrinterSelect)
                .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            showFindDeviceActivity();
                        }
                });
    }


    /**
     * Opens device search with request code 101, which onActivityResult handles. The CD label flag
     * is true only for the CD label plugin MIME type, and the model white list is added only when
     * plugin parameters exist.
     */
    private void showFindDeviceActivity() {
        Intent intent = new Intent(SettingActivity.this, FinddeviceMainActivity.class);
        intent.putExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_SHARE, mIsFromShare);
        intent.putExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_CDLABEL, "application/vnd.brother-ipsplugin-cdlabel".equals(mMimeType));
        if (pluginPrintParams != null) {
            intent.putExtra(FinddeviceMainActivity.EXTRA_WHITE_LIST, pluginPrintParams.getModels());
        }

        startActivityForResult(intent, 101);
    }

    /**
     * Turns the on-screen capability values into a cloud job ticket and stores it before
     * DeviceChangedTask is posted. The device description is filtered for the MIME type and plugin
     * source, merged with the stored ticket, and given a photo or non-photo DPI. An IOException is
     * only printed, leaving the stored ticket as it was.
     */
    private void saveToCjtForNewDevice() {
        try {
            SettingPreferenceFragment fragment = ((SettingPreferenceFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentlist));
            List<Capabilities> caps = fragment.getCapsList();

            // Requires mFunc to implement PrintFuncInterface. Any other type throws
            // ClassCastException, which the IOException handler does not catch.
            final PrintFuncInterface printFunc = (PrintFuncInterface) Preconditions.checkNotNull(mFunc);
            final Context context = Preconditions.checkNotNull(this.context);
            // The boolean argument is true only when plugin parameters exist and their source
            // equals the fixed app1 string. Plugin narrowing applies only when a filter section
            // was found.
            CDD.PrinterDescriptionSection filterSection = TicketHelper.getFilterSection(context, mMimeType, pluginPrintParams != null && "ipsplugin.app1".equals(pluginPrintParams.getSrc()));
            if (pluginPrintParams != null && filterSection != null) {
                filterSection = TicketHelper.getPluginPrintFilterSection(filterSection, pluginPrintParams);
            }

            DeviceBase device = printFunc.getDevice();
            IConnector connector = device.getConnector();
            // Computed from the connector and passed to both DPI setters to pick the DPI for this
            // device generation.
            boolean ver17orNewerAll = ModelUtility.isBH17OrNewerAll(connector);

            CDD.PrinterDescriptionSection deviceCdd = getDevicePrinterDescriptionSection(printFunc, device, connector);
            deviceCdd = GcpDescHelper.getFilteredPrinterDescriptionSection(
                    deviceCdd,
                    Preconditions.checkNotNull(filterSection));
            CJT.CloudJobTicket tmpTicket = SettingUtility.fromPrintCapabilities(deviceCdd, caps);
            CJT.CloudJobTicket ticket = TicketHelper.getCloudJobTicket((PrintFunc) printFunc, mMimeType);
            tmpTicket = TicketHelper.mergeForVirtualPrinterTicket(tmpTicket, ticket);
            // Any MIME type containing "image/" takes the photo DPI path; everything else,
            // including PDF, takes the non-photo path.
            if (mMimeType.contains("image/")) {
                tmpTicket = TicketHelper.setDpiForPhoto(tmpTicket, ver17orNewerAll);
            } else {
                tmpTicket = TicketHelper.setDpiForNotPhoto(tmpTicket, ver17orNewerAll);
            }
            TicketHelper.setCloudJobTicket((PrintFunc) printFunc, tmpTicket, mMimeType);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Saves the current capability values into the function's ticket when the PDF convert mode is
     * switched on. Fax send uses the fax adapter's description. Print filters the device
     * description by MIME type only, without plugin narrowing or DPI changes. Other function types
     * are left untouched.
     */
    private void saveSettingValueForPdfConvert() {
        SettingPreferenceFragment fragment = ((SettingPreferenceFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentlist));
        List<Capabilities> caps = fragment.getCapsList();
        if (mFunc instanceof FaxTxFunc) {
            try {
                FaxTxFunc faxTxFunc =(FaxTxFunc) Preconditions.checkNotNull(mFunc);
                CDD.PrinterDescriptionSection printerDescriptionSection = Preconditions.checkNotNull(faxTxFunc).getDevice().getFaxTxAdapter().getPrinterDescriptionSection();
                printerDescriptionSection = Preconditions.checkNotNull(printerDescriptionSection);
                CJT.CloudJobTicket cjt = SettingUtility.fromFaxPrintCapabilities(printerDescriptionSection, caps);
                faxTxFunc.setCloudJobTicket(cjt);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (mFunc instanceof PrintFunc) {
            try {
                final PrintFuncInterface printFunc = (PrintFuncInterface) Preconditions.checkNotNull(mFunc);
                final Context context = Preconditions.checkNotNull(this.context);
                CDD.PrinterDescriptionSection filterSection = TicketHelper.getFilterSection(context, mMimeType, pluginPrintParams != null && "ipsplugin.app1".equals(pluginPrintParams.getSrc()));
                DeviceBase device = printFunc.getDevice();

                CDD.PrinterDescriptionSection deviceCdd = getDevicePrinterDescriptionSection(printFunc, device, device.getConnector());
                deviceCdd = GcpDescHelper.getFilteredPrinterDescriptionSection(
                        deviceCdd,
                        Preconditions.checkNotNull(filterSection));
                CJT.CloudJobTicket tmpTicket = SettingUtility.fromPrintCapabilities(deviceCdd, caps);
                TicketHelper.setCloudJobTicket((PrintFunc)printFunc, tmpTicket, mMimeType);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * GCP and Es devices, and ordinary devices with printer information, use the function's own
     * description. NoDevice, or a connector whose device reports no printer, falls back to the
     * bundled PRINT description, so a ticket can be built without a real printer. A null connector
     * on another device type takes the last branch.
     */
    private CDD.PrinterDescriptionSection getDevicePrinterDescriptionSection(PrintFuncInterface printFunc, DeviceBase device, IConnector connector) throws IOException {
        final Context context = Preconditions.checkNotNull(this.context);
        if (device instanceof GcpDevice || device instanceof EsDevice) {
            return printFunc.getPrinterDescriptionSection();
        } else if (device instanceof NoDevice || (connector != null && connector.getDevice().printer == null)) {
            return GcpDescHelper.loadCdd(context, FilterMode.PRINT.getJsonPath()).getPrinter();
        } else {
            return printFunc.getPrinterDescriptionSection();
        }
    }


    /**
     * For PDF, the fax send and print convert mode functions are refreshed from the list first.
     * The list then returns as a Serializable extra with RESULT_OK, so the cast requires the
     * fragment's list implementation to be serializable.
     */
    @Override
    public void onBackPressed() {
        SettingPreferenceFragment fragment = ((SettingPreferenceFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentlist));
        List<Capabilities> caps = fragment.getCapsList();
        if ("application/pdf".equals(mMimeType)) {
            SettingUtility.refreshFaxTxAndPrintPdfConvertModeFunc(caps);
        }

        Intent intent = new Intent();
        intent.putExtra("SettingPreferenceFragment_settingParam", (Serializable)caps);

        setResult(RESULT_OK, intent);
        finish();

        super.onBackPressed();
    }

    /**
     * Routes dialog buttons by fragment tag; buttons not handled for a tag do nothing.
     */
    @Override
    public void onClick(AlertDialogFragment dialog, int which) {

        String tag = dialog.getTag();

        if (FMTAG_DIALOG_NFDISABLE.equals(tag)) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The NFC settings action needs JELLY_BEAN or later; on older versions the
                    // positive button has no effect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startNfcSettingsActivity();
                    }
                    break;
            }
        } else if (FMTAG_ADS_PRINT_ERROR.equals(tag)) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Reopens device search with request code 101 but, unlike
                    // showFindDeviceActivity, passes neither the CD label flag nor the white list.
                    Intent intent = new Intent(SettingActivity.this, FinddeviceMainActivity.class);
                    intent.putExtra(FinddeviceMainActivity.EXTRA_O_IS_FROM_SHARE, mIsFromShare);
                    startActivityForResult(intent, 101);
                    break;
            }
        }
    }

    @Override
    public void onDismiss(AlertDialogFragment dialog) {
        String tag = dialog.getTag();

        if (FMTAG_ADS_PRINT_ERROR.equals(tag)) {
            mAdsPrintError = null;
        }
    }

    /**
     * Opens the system NFC settings screen. The inner version check keeps the call to JELLY_BEAN
     * and later even though the annotation only silences lint.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void startNfcSettingsActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_NFC_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * Only request 101, the device search, is handled here; other codes go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 101:
                // A cancelled device search leaves everything unchanged.
                if (resultCode == RESULT_CANCELED) {
                    return;
                }
                String deviceType = null;
                if (data != null) {
                    deviceType = data.getStringExtra(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE);
                } else {
                    deviceType = "UnknownDevice";
                }
                mIconBitmap = null;
                if (data != null) {
                    mIconBitmap = (Bitmap)data.getParcelableExtra(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_ICON);
                }

                // getConnector must run first, because DeviceChangedTask reads connector and type
                // when it runs.
                getConnector(requestCode, resultCode, data);
                if ((resultCode == RESULT_OK) && (!deviceType.equals("UnknownDevice"))) {
                    saveToCjtForNewDevice();
                    // Posting to a Handler defers the task to a later main-thread message instead
                    // of starting it inside onActivityResult.
                    new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    (new DeviceChangedTask()).execute();
                                }
                            });
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Copies the device type and matching connector out of the search result. A non-OK result,
     * null data or null extras leave both fields unchanged. A type not listed below updates type
     * but keeps the previous connector, and a serialized object of another class throws
     * ClassCastException.
     */
    public void getConnector(int requestCode, int resultCode, Intent data) {
        // Cancelled results, missing data and missing extras leave connector and type untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        // An absent type extra becomes "UnknownDevice", which matches none of the branches below.
        type = Preconditions.checkNotNull(
                extras.getString(
                        FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE, "UnknownDevice"));
        // Both Wi-Fi types carry a NetworkConnector.
        if ((type.equals("WiFiDevice")) || (type.equals("WiFiDirectDevice"))) {
            connector = (NetworkConnector) Preconditions.checkNotNull(
                    extras.getSerializable(
                            FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
        } else if (type.equals("WiFiDevicePJ")) {
            connector = (PJSeriesNetConnector) Preconditions.checkNotNull(
                    extras.getSerializable(
                            FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
        } else if (type.equals("BluetoothDevice")) {
            connector = (PJSeriesConnector) Preconditions.checkNotNull(
                    extras.getSerializable(
                            FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
        } else if (type.equals("NFCDevice")) {
            connector = (NetworkDelayConnector) Preconditions.checkNotNull(
                    extras.getSerializable(
                            FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
        } else if (type.equals("GCPDevice")) {
            connector = (GcpPrintConnector) Preconditions.checkNotNull(
                    extras.getSerializable(
                            FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
        } else if (type.equals("USBDevice")) {
            connector = (UsbConnector) Preconditions.checkNotNull(
                    extras.getSerializable(
                            FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
        }
    }

    /**
     * Callback from SupplyCheckerTask. The result is stored in the application's SupplyInfo and
     * logged with the printer name.
     */
    @Override
    public void onChecked(String printerName, SupplyUtil.CheckerResult result) {
        // SupplyInfoに取得結果を保存
        TheApp application = getApplicationContext();
        SupplyInfo info = application.getSupplyInfo();
        info.setResult(result);
        Log.d("SettingActivity", "SupplyChecker result:" + printerName + " "
                + result.toString());
    }

    /**
     * Rebuilds the capability list for the default device. Two chains run: the first picks the
     * device description and ticket by function type, and the second turns them into capabilities
     * and visibility. With isRefreshDefaultSettings true, every function type goes through the
     * generic MIME-filtered branch of the second chain. That mode also sets the changed-from-share
     * flag and resets SFL and firmware info.
     */
    private void refreshCapList(boolean isRefreshDefaultSettings) {
        final TheApp application = super.getApplicationContext();
        final DeviceBase deviceBase = application.getDeviceList().getDefault();
        String printerName = deviceBase.getFriendlyName();
        // Only the first occurrence of the prefix is removed here, unlike replaceAll in onCreate.
        printerName = printerName.replaceFirst("Brother ", "");
        Preconditions.checkNotNull(mPrinterSelect).setText(printerName);

        try {
            SettingPreferenceFragment fragment = ((SettingPreferenceFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentlist));
            CDD.PrinterDescriptionSection filterSection, inputCdd;
            CJT.CloudJobTicket cjt;

            // Copy uses the device's printer description filtered by the bundled COPYPRINT filter.
            if (mFunc instanceof CopyFunc) {
                cjt = ((CopyFunc)mFunc).getCloudJobTicket();
                final CDD.PrinterDescriptionSection deviceCdd = mFunc.getDevice().getPrinterAdapter().getPrinterDescriptionSection();
                final CDD.CloudDeviceDescription cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(this, FilterMode.COPYPRINT.getJsonPath()));
                filterSection = cdd.getPrinter();
                inputCdd = GcpDescHelper.getFilteredPrinterDescriptionSection(
                        Preconditions.checkNotNull(deviceCdd),
                        Preconditions.checkNotNull(filterSection));
            } else if (mFunc instanceof FaxRxFunc) {
                final FaxRxFunc faxRxFunc = Preconditions.checkNotNull((FaxRxFunc) mFunc);
                final CDD.PrinterDescriptionSection deviceCdd = faxRxFunc.getDevice().getPrinterAdapter().getPrinterDescriptionSection();
                final CDD.CloudDeviceDescription cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(this, FilterMode.FAXPRINT.getJsonPath()));
                filterSection = cdd.getPrinter();
                inputCdd = GcpDescHelper.getFilteredPrinterDescriptionSection(
                        Preconditions.checkNotNull(deviceCdd),
                        Preconditions.checkNotNull(filterSection));
                cjt = ((FaxRxFunc)mFunc).getCloudJobTicket();
            } else if (mFunc instanceof FaxTxFunc) {
                // During a default refresh, fax send uses the unfiltered printer adapter
                // description, since the print branch below filters it anyway.
                if (!isRefreshDefaultSettings) {
                    final FaxTxFunc faxTxFunc = Preconditions.checkNotNull((FaxTxFunc) mFunc);
                    final CDD.PrinterDescriptionSection deviceCdd = faxTxFunc.getDevice().getFaxTxAdapter().getPrinterDescriptionSection();
                    final CDD.CloudDeviceDescription cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(this, FilterMode.FAXSEND.getJsonPath()));
                    filterSection = cdd.getPrinter();
                    inputCdd = GcpDescHelper.getFilteredFaxPrinterDescriptionSection(
                            deviceCdd,
                            Preconditions.checkNotNull(filterSection));
                } else {
                    inputCdd = mFunc.getDevice().getPrinterAdapter().getPrinterDescriptionSection();
                }
                cjt = ((FaxTxFunc) mFunc).getCloudJobTicket();
            } else {
                // Every other function is treated as a print function, and its ticket is fetched
                // for the current MIME type.
                final PrintFuncInterface printFunc = (PrintFuncInterface) Preconditions.checkNotNull(mFunc, "printFunc");
                cjt = printFunc.getCloudJobTicket(mMimeType);
                inputCdd = printFunc.getPrinterDescriptionSection();
            }
            List<Capabilities> caps;
            // Fax send fits the stored ticket to the description over a default ticket. PDF
            // visibility is chosen only when isSupportPdfChangeMode holds; otherwise the Others
            // file type applies.
            if (!isRefreshDefaultSettings && (mFunc instanceof FaxTxFunc)) {
                cjt = TicketHelper.fitFaxSendTicket(inputCdd, CJT.CloudJobTicket.getDefaultInstance(), cjt);
                caps = SettingUtility.toFaxPrintCapabilities(this, inputCdd, cjt);
                FaxSendVisibility fileTypeForFaxSend = new FaxSendVisibility(PrintDocumentVisibility.FileType.Others);
                if (isSupportPdfChangeMode(context, mMimeType)) {
                    fileTypeForFaxSend = new FaxSendVisibility(PrintDocumentVisibility.FileType.Pdf);
                }
                SettingUtility.setVisibility(caps, fileTypeForFaxSend);
            } else {
                // Copy builds capabilities from the fitted ticket. The virtual printer options are
                // built from the unfitted ticket, with the cache directory as output and 1-in-1
                // layout, and their capabilities are appended.
                if (!isRefreshDefaultSettings && (mFunc instanceof CopyFunc)) {
                    CJT.CloudJobTicket fitTicket = TicketHelper.fitPrintTicket(inputCdd, CJT.CloudJobTicket.getDefaultInstance(), cjt);
                    caps = SettingUtility.toPrintCapabilities(this, inputCdd, fitTicket);
                    VirtualPrinter.VpOption vpOption = new VirtualPrinter.VpOption(Preconditions.checkNotNull(cjt)).setOutDir(
                            Preconditions.checkNotNull(TheDir.Cache.getDir())).setNin1(1);
                caps.addAll(SettingUtility.toPrintCapabilitiesForVP(this, vpOption));
                    SettingUtility.setVisibility(caps, new CopyPrintVisibility());
                } else if (!isRefreshDefaultSettings && (mFunc instanceof FaxRxFunc)) {
                    // Fax receive visibility depends on the function's device.
                    cjt = TicketHelper.fitPrintTicket(inputCdd, CJT.CloudJobTicket.getDefaultInstance(), cjt);
                    caps = SettingUtility.toPrintCapabilities(context, Preconditions.checkNotNull(inputCdd), cjt);
                    SettingUtility.setVisibility(caps, new FaxPrintVisibility(Preconditions.checkNotNull(mFunc).getDevice()));
                } else {
                    // The generic path filters by MIME type and plugin parameters, fits the
                    // ticket, and applies the MIME visibility filter.
                    filterSection = getFilterSection();
                    if (pluginPrintParams != null && filterSection != null) {
                        filterSection = TicketHelper.getPluginPrintFilterSection(filterSection, pluginPrintParams);
                    }
                    inputCdd = GcpDescHelper.getFilteredPrinterDescriptionSection(
                            Preconditions.checkNotNull(inputCdd),
                            Preconditions.checkNotNull(filterSection));
                    cjt = TicketHelper.fitPrintTicket(inputCdd, CJT.CloudJobTicket.getDefaultInstance(), cjt);
                    caps = SettingUtility.toPrintCapabilities(this, inputCdd, cjt);
                    SettingUtility.setVisibility(caps, TicketHelper.getVisibilityFilter(this, mMimeType));
                }
            }
            // All trays are shown when the application setting asks for it or the device is an NFC
            // device.
            boolean isAllShow = application.isSettingFuncShow() || (mFunc.getDevice() instanceof NfcDevice);
            SettingUtility.initTrayUnits(caps, context, isAllShow);
            SettingUtility.adjustVisibilityForBC4OrNewer(caps, mFunc.getDevice().getConnector());

            // The fragment receives the new list only when every step above succeeded. On
            // NotHasCapabilityException or IOException the old list stays, but the code below
            // still runs.
            fragment.setDeviceChange(caps);

        } catch (NotHasCapabilityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // onResume reads this flag to send non-share instances back to the top screen.
        if (isRefreshDefaultSettings) {
            application.setDeviceChangedFromShare(true);
        }

        final DeviceBase deviceBase2 = application.getDeviceList().getDefault();
        BfirstLogUtils.setLogDeviceInfo(deviceBase2);
        // On a default refresh, a Wi-Fi device gets its SFL info fetched on a background thread,
        // while other devices get the default SFL info. An IOException from the default path is
        // only printed, and firmware version info is reset in both cases.
        if (isRefreshDefaultSettings) {
            try {
                if (deviceBase2 instanceof WifiDevice) {
                    saveSflInfo(deviceBase2);
                } else {
                    SaveLoadUtility.setDefaultSflInfo();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            SaveLoadUtility.setDefaultFirVerInfo();
        }
    }

    /**
     * Runs on a new thread because the SFL query talks to the device. If the query throws
     * IOException, a freshly initialised singleton is saved instead, so some SFL info is always
     * saved.
     */
    private void saveSflInfo(final DeviceBase deviceBase) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SFLInfoUtil sflInfoUtil = new SFLInfoUtil(deviceBase);
                SFLInfo sflInfo;
                try {
                    sflInfo = sflInfoUtil.getSFLInfo();
                }
                catch (IOException e) {
                    sflInfo = SFLInfo.getInstance();
                    sflInfo.init();
                }
                SaveLoadUtility.save(sflInfo);
            }
        }).start();
    }

    /**
     * Maps the MIME type to a bundled filter description. Any type containing "image/" is checked
     * first. For example, "application/vnd.ms-excel" maps to XLSOFFICEPRINT, and any unlisted type
     * falls to OFFICEPRINT. The plain plugin type picks the CD label A4 filter only when the
     * plugin source is the fixed app1 string.
     */
    private CDD.PrinterDescriptionSection getFilterSection() throws IOException {
        CDD.CloudDeviceDescription cdd;
        final Context context = Preconditions.checkNotNull(this.context);
        final String mimeType = Preconditions.checkNotNull(mMimeType);
        if (mimeType.contains("image/")) {
            cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(context, FilterMode.IMAGEPRINT.getJsonPath()));
        } else if ("text/plain".equals(mimeType)) {
            cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(context, FilterMode.TEXTPRINT.getJsonPath()));
        } else if ("application/pdf".equals(mimeType)) {
            cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(context, FilterMode.PDFPRINT.getJsonPath()));
        } else if ("application/vnd.ms-excel".equals(mimeType) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType)) {
            cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(context, FilterMode.XLSOFFICEPRINT.getJsonPath()));
        } else if ("text/html".equals(mimeType)) {
            cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(context, FilterMode.WEBPRINT.getJsonPath()));
        } else if ("application/vnd.brother-mapprint".equals(mimeType)) {
            cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(context, FilterMode.MAPPRINT.getJsonPath()));
        } else if ("application/vnd.brother-ipsplugin".equals(mimeType)) {
            if (pluginPrintParams != null && "ipsplugin.app1".equals(pluginPrintParams.getSrc())) {
                cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(context, FilterMode.PLUGIN_CDLABEL_A4PRINT.getJsonPath()));
            } else {
                cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(context, FilterMode.PLUGIN_PRINT.getJsonPath()));
            }
        } else if ("application/vnd.brother-ipsplugin-cdlabel".equals(mimeType)) {
            cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(context, FilterMode.PLUGIN_CDLABEL_PRINT.getJsonPath()));
        } else {
            cdd = Preconditions.checkNotNull(GcpDescHelper.loadCdd(context, FilterMode.OFFICEPRINT.getJsonPath()));
        }
        return cdd.getPrinter();
    }

    /**
     * Rotation is handled here rather than by recreating the activity, so the layout widths and
     * label padding are reset for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initLayoutView();
    }

    /**
     * In landscape, the four containers become a centred 600 dp column, and the label padding is
     * computed as in onCreate. In portrait they fill the width and the padding is a fixed 22 dp.
     * Any other orientation value leaves the layout as it is.
     */
    private void initLayoutView() {
        mPrinterSelect = (TextView)findViewById(R.id.select_printer);
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayoutParams(R.id.toplay001);
            setLandscapeLayoutParams(R.id.toplay003);
            setLandscapeLayoutParams(R.id.toplay007);
            setLandscapeLayoutParams(R.id.toplay002);

            WindowManager wm = this.getWindowManager();
            int width = wm.getDefaultDisplay().getWidth() / 2 -
                    BitmapUtil.dp2px(this, 600) / 2 + BitmapUtil.dp2px(this, 22);
            Preconditions.checkNotNull(mPrinterSelect).setPadding(width, 0, 0, 0);
        } else if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayoutParams(R.id.toplay001);
            setPortraitLayoutParams(R.id.toplay003);
            setPortraitLayoutParams(R.id.toplay007);
            setPortraitLayoutParams(R.id.toplay002);

            int padding = BitmapUtil.dp2px(this, 22);
            Preconditions.checkNotNull(mPrinterSelect).setPadding(padding, 0, 0, 0);
        }
    }

    /**
     * Replaces the container's layout params with full width and content height, centred
     * vertically. The id must name a LinearLayout or the cast fails.
     */
    private void setPortraitLayoutParams(int id) {
        LinearLayout layout = (LinearLayout) findViewById(id);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        layout.setLayoutParams(params);
        layout.invalidate();
    }

    /**
     * Gives the container a fixed 600 dp width, centred, matching the column the label padding
     * assumes.
     */
    private void setLandscapeLayoutParams(int id) {
        LinearLayout layout = (LinearLayout) findViewById(id);
        int width = BitmapUtil.dp2px(this, 600);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(width,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);
        layout.invalidate();
    }


    /**
     * Switches the application to the connector chosen in device search. Work is split by thread:
     * the constructor (main thread) shows a non-cancellable processing dialog and starts the
     * supply check. doInBackground sets the current device, updates service registration and
     * plugin visibility, saves settings, then waits for the supply check. onPostExecute applies
     * defaults for a first device and rebuilds the list.
     */
    private class DeviceChangedTask extends ProgressDialogTaskBase<Void, Void> {

        private final String TAG = "" + DeviceChangedTask.class.getSimpleName();

        private final TheApp app = SettingActivity.this.getApplicationContext();

        private boolean mIsDeviceNotChanged = false;
        private DeviceBase prevDevice = null;
        public DeviceChangedTask() {
            super.setDialogFragment(DialogFactory.createProcessingDialogNoCancel(Preconditions.checkNotNull(
                    context)));
            super.setFragmentManager(Preconditions.checkNotNull(fragmentManager));

            // SupplyInfo is reset and given the new model name before the checker starts, so the
            // checker works on the new device. connector must already hold the searched device,
            // which getConnector ensures.
            final SupplyInfo supplyInfo = app.getSupplyInfo();
            supplyInfo.init();
            supplyInfo.setModelName(SupplyInfo.extractModelNameOnly(
                    Preconditions.checkNotNull(connector).getDevice().modelName));
            supplyTask = new SupplyCheckerTask(app.getSupplyInfo(), SettingActivity.this);
            supplyTask.execute();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setEnableUiPolling(false);

            // The default device is recorded before setCurrentDevice replaces it, so onPostExecute
            // can tell whether no device was selected before.
            prevDevice = app.getDeviceList().getDefault();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                app.setCurrentDevice(Preconditions.checkNotNull(connector), type,
                        mIconBitmap);

                DeviceBase device = app.getDeviceList().getDefault();
                // Registration info is fetched synchronously by the device's native friendly name
                // and saved only for supported devices on a valid Android version. Otherwise both
                // stored records are cleared.
                if (BocUtil.isValidAndroidVersion()) {
                    if (BocUtil.isSupportDeviceType(app, device)) {
                        String deviceId = device.getNativeFriendlyName();
                        ServiceRegistrationInfo info =
                            BasUtil.requestRegistrationInfoSync(SettingActivity.this, deviceId);
                        BasUtil.clearRegistrationInfoAfterUpdate(SettingActivity.this);
                        BasUtil.saveRegistrationInfo(SettingActivity.this, info);
                    } else {
                        BasUtil.clearRegistrationInfo(SettingActivity.this);
                        BasUtil.clearRegistrationInfoAfterUpdate(SettingActivity.this);
                    }

                    // Visibility is refreshed only for plugin functions that have info and whose
                    // package matches one of the two fixed names, compared ignoring case.
                    for (FuncBase func : app.getFuncList()) {
                        if (func instanceof PluginGenericFunc &&
                                (((PluginGenericFunc)func).getInfo() != null)) {
                            final PluginGenericFunc pluginGenericFunc = (PluginGenericFunc)func;
                            if ("com.obvovan.printerproplus".
                                    equalsIgnoreCase(pluginGenericFunc.getInfo().getPackageName()) ||
                                    "com.obvovan.mysupplies".
                                    equalsIgnoreCase(pluginGenericFunc.getInfo().getPackageName())) {
                                pluginGenericFunc.updateVisibility(SettingActivity.this);
                            }
                        }
                    }
                }

                app.saveSettings();
                // Polls once a second until the supply check finishes. A check lasting 2.5 seconds
                // costs about three sleeps. An exception while sleeping stops the wait early.
                while (!(supplyTask.getStatus().equals(AsyncTaskWithTPE.Status.FINISHED))) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

            } catch (Throwable tr) {
                TheApp.failThrowable(Preconditions.checkNotNull(TAG), tr);
                return null;
            }
            BocUtil.clearBocServiceUIInfo(SettingActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Default settings, and any plugin parameters, are written only when the previous
            // default was NoDevice, that is, on the first real device selection.
            if (prevDevice instanceof NoDevice) {
                SettingUtility.setDefaultSetting(app, app.getDeviceList().getDefault());
                if (pluginPrintParams != null) {
                    try {
                        CJT.CloudJobTicket localCjt = TicketHelper.getCloudJobTicket((PrintFunc)mFunc, getMimeType());
                        CDD.PrinterDescriptionSection deviceCdd = getDevicePrinterDescriptionSection((PrintFunc)mFunc, mFunc.getDevice(), mFunc.getDevice().getConnector());
                        localCjt = TicketHelper.setPluginParams(localCjt, deviceCdd, pluginPrintParams, getMimeType());
                        // The CD label plugin MIME type also gets a media size derived from the
                        // plugin parameters and the device description.
                        if ("application/vnd.brother-ipsplugin-cdlabel".equals(getMimeType())) {
                            localCjt = TicketHelper.setCDPluginMediaSize(localCjt, deviceCdd, pluginPrintParams);
                        }
                        TicketHelper.setCloudJobTicket((PrintFunc)mFunc, localCjt, getMimeType());
                    } catch (IOException t) {
                        TheApp.failThrowable("DeviceChangedTask#onPostExecute", t);
                    }
                }
            }

            // Runs last so that the list shows the new device with its default or plugin-adjusted
            // ticket.
            refreshCapList(true);
        }
    }
}
