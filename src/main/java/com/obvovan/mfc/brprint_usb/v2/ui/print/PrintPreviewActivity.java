/*
 * Shows a print preview for content handed over by an intent, such as shared files, email bodies,
 * web pages, images, plugin data and office documents, by choosing one preview fragment and
 * attaching it to the content view. onCreate checks that the app is ready and that storage
 * permission is granted, then init resolves the print function by UUID from the app's function
 * list and uses the soft reference that function holds to detect an earlier preview instance with
 * unprinted data. setupAndShowFragment picks the fragment and its argument bundle from the intent
 * action first and the MIME type second. When the device picker returns, getConnector stores the
 * chosen connector and DeviceChangedTask applies it in the background, then refits the cloud job
 * ticket to the new device. Dialog clicks and dismissals come back through onClick and onDismiss,
 * which route on the dialog's fragment tag and share fmBase, mFunc, intent and activity with the
 * setup path.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.generic.SFLInfo;
import com.obvovan.mfc.brprint_usb.generic.SFLInfoUtil;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.annotations.Uty;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.text.TextPrinterBase;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NotHasCapabilityException;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFuncInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.print.FilePrintTaskBase;
import com.obvovan.mfc.brprint_usb.v2.saveload.SaveLoadUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.finddevice.FinddeviceMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.EdittorItemUtil;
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
import com.obvovan.sdk.usb.UsbControllerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Implements the dialog listeners so that every dialog shown with one of the tags below reports
 * its button clicks to onClick and its dismissal to onDismiss.
 */
public class PrintPreviewActivity extends ActivityBase implements AlertDialogFragment.OnClickListener,
        AlertDialogFragment.OnDismissListener {

    // 印刷終了確認ダイヤログタグ
    public static final String FMTAG_CONFIRM_FILE_NOT_PRINTED =
            "fmtag.confirm.file.not.printed" + PrintPreviewActivity.class.getSimpleName();

    /**
     * Shown by init when an earlier preview instance still holds unprinted data; onClick and
     * onDismiss decide from its answer whether this instance replaces the earlier one or finishes.
     */
    public static final String FMTAG_PREVIOUS_NOT_PRINTED_CONFIRM =
            "fmtag.previous.not.printed.confirm" + PrintPreviewActivity.class.getSimpleName();

    /**
     * Shown when several files of any type are shared at once; any button on it finishes the
     * activity.
     */
    public static final String FMTAG_CONVERT_FILE_FORMAT_NOT_SUPPORTED =
            "fmtag.convert.file.format.not.support" + PrintPreviewActivity.class.getSimpleName();

    private boolean isFilePrinted = false;
    
    /**
     * Key into the app's function list, read from "extra.uuid" either directly on the intent or
     * inside its "passData" bundle; shares without one fall back to PrintFunc.UUID_SELF.
     */
    private UUID extraUuid;
    /**
     * Attached preview fragment; stays null while the previous-not-printed dialog is open, and
     * onDismiss finishes the activity if it is still null when that dialog goes away.
     */
    private FragmentBase fmBase;
    private FragmentManager fm;
    /**
     * Print function resolved in init; init accepts it only when it implements PrintFuncInterface.
     */
    private FuncBase mFunc;
    /**
     * Filled by getConnector from the device picker result and passed to the app by
     * DeviceChangedTask.
     */
    private IConnector mConnector;
    /**
     * Earlier preview instance taken from the print function's soft reference; finished once the
     * user chooses to replace it.
     */
    private PrintPreviewActivity activity; // 2重で開く前の
    /**
     * Kept so the deferred setup in onClick can still build the fragment after the user answers
     * the previous-not-printed dialog.
     */
    private Intent intent; // 2重で開く前の
    private boolean isFromShare = false;
    private Context mContext;
    /**
     * Falls back to image/jpeg when the intent has no type; it selects both the preview fragment
     * and the filter description used after a device change.
     */
    private String mMimeType = "image/jpeg";
    /**
     * Device type string returned by the picker; getConnector maps it to a connector class.
     */
    private String mFileType = Preconditions.checkNotNull("UnknownDevice");
    private Bitmap mIconBitmap;
    private String mPluginSrc;
    private boolean isFromMap = false;

    /**
     * Kept because initPrintPreview may run later from onPermissionGranted and must still know
     * whether the activity is being recreated.
     */
    private Bundle savedInstanceState;

    /**
     * Custom action checked before any MIME-based branch in setupAndShowFragment; onDestroy
     * deletes the mail text and body files named by its extras.
     */
    public static final String ACTION_VIEW_EMAIL = PrintPreviewActivity.class.getName() + ".intent.action.VIEW_EMAIL";

    /**
     * Custom action for web content; its branch forwards the plain text, HTML text and subject
     * extras to the fragment.
     */
    public static final String ACTION_VIEW_WEBIMAGE = PrintPreviewActivity.class.getName() + ".intent.action.VIEW_WEB_IMAGE";

    /**
     * When this ticket is present, spreadsheet types go straight to the image preview instead of
     * the Excel index fragment.
     */
    public static final String EXTRA_O_OFFICE_JOB_TICKET =
            "extra." + PrintPreviewActivity.class + ".officeJobTicket";

    public static final String EXTRA_O_FROM_SHARE = "fromShare " + PrintPreviewActivity.class.getSimpleName();
    
    public static final String EXTRA_O_FROM_PLUGIN = "fromPlugin " + PrintPreviewActivity.class.getSimpleName();

    public static final String EXTRA_O_FROM_PRINTPREVIEW = "fromPrintPreview " + PrintPreviewActivity.class.getSimpleName();

    /**
     * Parcelable forwarded to the fragment only in the email and web branches.
     */
    public static final String EXTRA_O_LONGIMAGE = "extra." + PrintPreviewActivity.class.getName() + ".LONG_IMAGE";
    public static final String EXTRA_O_ATTACH_AUTOREMOVE = "extra." + PrintPreviewActivity.class.getName() + ".EXTRA_O_ATTACH_AUTOREMOVE";

    /**
     * Read with -1 as the default when absent; passed to logging and to the Excel index fragment.
     */
    public static final String EXTRA_O_SERVICE_ID = "extra." + PrintPreviewActivity.class + ".serviceid";

    /**
     * Only passed on to the email logging call.
     */
    public static final String EXTRA_O_IS_HTML_EMAIL = "extra." + PrintPreviewActivity.class + ".is.html.email";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Order of steps: the app-ready check comes first, then the orientation lock, and the
        // preview is built only once storage permission is granted.
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        this.setTitle(R.string.title_print);

        // If the app is not ready, the activity finishes before any UI or function lookup happens.
        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }

        // Phones are locked to portrait; on tablets rotation goes through onConfigurationChanged.
        if (!this.getResources().getBoolean(R.bool.isTablet)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mContext = this;

        // If no check is needed or the permission is already held, setup runs at once; otherwise
        // onPermissionGranted or onPermissionDenied continues the flow.
        if (!PermissionUtil.isNeedCheckPermission || PermissionUtil.checkPermissionWithDialog(this,
                PermissionUtil.getStoragePermissions(), 23, 2003)) {
            // Creates the storage-backed directories before the preview copies shared streams into
            // them.
            TheApp.getInstance().initDirsNeedStoragePermission();
            initPrintPreview();
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        TheApp.getInstance().initDirsNeedStoragePermission();
        initPrintPreview();
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // The dialog's tag is handled in onClick, where any button finishes the activity.
        DialogFactory.createNoStoragePermissionDialog(getBaseContext())
                .show(getSupportFragmentManager(), "dialog_permission_no_storage");
    }

    private void initPrintPreview() {
        // A missing intent is reported as an argument failure and setup stops.
        this.intent = this.getIntent();
        if (this.intent == null) {
            failIntentArgument("no intent");
            return;
        }

        // A false result from init means the UUID or function could not be resolved, so the
        // activity closes.
        if (!init(this.intent, this.savedInstanceState)) {
            this.finish();
            return;
        }
    }

    /**
     * Returns false only when the app is not ready or no print function can be resolved; on
     * recreation it returns right after resolving mFunc, without adding a fragment or touching the
     * function's soft reference.
     */
    private boolean init(final Intent intent, final Bundle savedInstanceState) {
        this.fm = super.getSupportFragmentManager();
        final TheApp app = super.getApplicationContext();
        if (!app.isReady()) {
            Log.w(this.getClass().getSimpleName(), "wrong status app finish act");
            return false;
        }

        // The UUID inside a "passData" bundle takes precedence; the direct "extra.uuid" extra is
        // used only when that bundle is absent.
        Bundle passBundle = intent.getBundleExtra("passData");
        if (passBundle == null) {
            this.extraUuid = (UUID) intent.getSerializableExtra("extra.uuid");
        } else {
            this.extraUuid = (UUID) passBundle.getSerializable("extra.uuid");
        }
        isFromShare = intent.getBooleanExtra(EXTRA_O_FROM_SHARE, false);
        mPluginSrc = intent.getStringExtra(EXTRA_O_FROM_PLUGIN);
        isFromMap = intent.getBooleanExtra("com.obvovan.mfc.mapprint", false);

        if (this.extraUuid == null && isFromShare) {
            this.extraUuid = PrintFunc.UUID_SELF;
        }

        if (this.extraUuid == null) {
            failIntentArgument("no uuid");
            return false;
        }

        // A missing entry gives null, which fails the instanceof test and ends in the same
        // argument failure as a function of the wrong type.
        final FuncBase mFuncBase = app.getFuncList().get(this.extraUuid);
        if (!(mFuncBase instanceof PrintFuncInterface)) {
            failIntentArgument("PrintFuncInterface not found in FuncBase");
            return false;
        } else {
            this.mFunc = mFuncBase;
        }

        if (savedInstanceState != null) {
            return true;
        }

        final PrintFuncInterface printFuncInterface = (PrintFuncInterface) mFuncBase;

        // Three cases: no live earlier instance means this one registers itself; an earlier
        // instance that has printed or is finishing is finished if needed and this one registers;
        // an earlier instance with unprinted data triggers the confirm dialog instead.
        SoftReference<PrintPreviewActivity> activityReference = printFuncInterface.getReferenceActivity();
        if (activityReference != null) {
            // "2重で開く可能性"がある場合

            this.activity = activityReference.get();
            if (this.activity != null) {
                // The earlier instance is finished unless it is already finishing, so finish() is
                // not called on it twice.
                if (printFuncInterface.isPrinted() || this.activity.isFinishing()) {
                    // "2重で開く可能性"があるが、印刷済 or 既にfinish()メソッドの処理中
                    if (!this.activity.isFinishing()) {
                        this.activity.finish();
                    }
                } else {
                    // "2重で開く可能性"があり、未印刷データ存在の場合
                    this.fmBase = null;

                    // This returns true without registering this instance or adding a fragment;
                    // the positive button in onClick completes both steps, and any other outcome
                    // finishes through onClick or onDismiss.
                    DialogFactory
                    .createPreviousFileNotPrintedConfirmDialog(this)
                    .show(Preconditions.checkNotNull(this.fm),
                          PrintPreviewActivity.FMTAG_PREVIOUS_NOT_PRINTED_CONFIRM);

                    return true;
                }
            }
        }

        // 2重で開く可能性がない場合
        printFuncInterface.setReferenceActivity(new SoftReference<PrintPreviewActivity>(this));

        setupAndShowFragment(intent);
        
        return true;
    }

    /**
     * Puts the UUID and a true from-preview flag into the bundle on every path that attaches a
     * fragment, adds the fragment to the content view and stores it in fmBase. For example,
     * ACTION_SEND with type image/png and no data URI reaches the image branch and builds its list
     * through getSharedImageList.
     */
    private void setupAndShowFragment(final Intent intent) {
        int serviceId = intent.getIntExtra(EXTRA_O_SERVICE_ID, -1);
        boolean isHtmlPrint = intent.getBooleanExtra(EXTRA_O_IS_HTML_EMAIL, false);

        // A null action becomes an empty string, so the equals checks below need no null guard.
        final String action = Uty.nonNull(intent.getAction(), "");
        // A typeless intent is treated as a JPEG image and lands in the image branch.
        this.mMimeType = intent.getType() != null ? intent.getType() : "image/jpeg";
        final Uri uri = intent.getData();
        // Multiple files of any type cannot be converted
        if (action.equals(Intent.ACTION_SEND_MULTIPLE) && this.mMimeType.equals("*/*")) {
            // Returns before any fragment is attached, so fmBase keeps its earlier value; the
            // dialog's button finishes the activity.
            DialogFactory.createCloudConvertNoImageError(this).show(Preconditions.checkNotNull(this.fm),
                                                                    FMTAG_CONVERT_FILE_FORMAT_NOT_SUPPORTED);
            return;
        }

        FragmentBase fragmentBase;
        // Forwards the mail text and body file paths; onDestroy deletes the same paths through
        // clearEmailCache.
        if (ACTION_VIEW_EMAIL.equals(action)) {
            Bundle bun = new Bundle();
            bun.putString(ImagePreviewFragment.EXTRA_O_ACTION, action);
            bun.putString(ImagePreviewFragment.EXTRA_M_TYPE, this.mMimeType);
            bun.putParcelable(ImagePreviewFragment.EXTRA_M_DATA, intent.getData());
            bun.putBoolean(EXTRA_O_FROM_SHARE, this.isFromShare);
            bun.putBoolean(EXTRA_O_FROM_PRINTPREVIEW, true);
            bun.putString("intent_email_text_from_mail_path", intent.getStringExtra("intent_email_text_from_mail_path"));
            bun.putString("intent_email_body_path", intent.getStringExtra("intent_email_body_path"));
            bun.putSerializable(ImagePreviewFragment.EXTRA_O_EMAIL_HEADER_PARAMS, TextPrinterBase.EmailHeaderParams.fromIntent(intent));
            bun.putParcelable(ImagePreviewFragment.EXTRA_O_LONG_IMAGE, intent.getParcelableExtra(EXTRA_O_LONGIMAGE));
            bun.putSerializable("extra.uuid", this.extraUuid);
            fragmentBase = new ImagePreviewFragment();
            fragmentBase.setArguments(bun);

            BfirstLogUtils.setBfLogEmailData(isHtmlPrint);
        } else if (ACTION_VIEW_WEBIMAGE.equals(action)) {
            Bundle bun = new Bundle();
            bun.putString(ImagePreviewFragment.EXTRA_O_ACTION, action);
            bun.putString(ImagePreviewFragment.EXTRA_M_TYPE, this.mMimeType);
            bun.putParcelable(ImagePreviewFragment.EXTRA_M_DATA, intent.getData());
            bun.putBoolean(EXTRA_O_FROM_SHARE, this.isFromShare);
            bun.putBoolean(EXTRA_O_FROM_PRINTPREVIEW, true);
            bun.putString(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
            bun.putString(Intent.EXTRA_HTML_TEXT, intent.getStringExtra(Intent.EXTRA_HTML_TEXT));
            bun.putString(Intent.EXTRA_SUBJECT, intent.getStringExtra(Intent.EXTRA_SUBJECT));
            bun.putParcelable(ImagePreviewFragment.EXTRA_O_LONG_IMAGE, intent.getParcelableExtra(EXTRA_O_LONGIMAGE));
            bun.putSerializable("extra.uuid", this.extraUuid);
            fragmentBase = new ImagePreviewFragment();
            fragmentBase.setArguments(bun);
            BfirstLogUtils.setBfLogWebData(isFromShare, serviceId);
        } else if (this.mMimeType.contains("image/")) {
            Bundle bun = new Bundle();
            bun.putSerializable("extra.uuid", this.extraUuid);
            bun.putString(ImagePreviewFragment.EXTRA_M_TYPE, this.mMimeType);
            bun.putBoolean(EXTRA_O_FROM_SHARE, this.isFromShare);
            bun.putBoolean(EXTRA_O_FROM_PRINTPREVIEW, true);
            bun.putBoolean("com.obvovan.mfc.mapprint",
                           intent.getBooleanExtra("com.obvovan.mfc.mapprint", false));
            // A single data URI wins over both the shared stream list and the "imageUri" string
            // list.
            if (uri != null) {
                bun.putParcelableArrayList(ImagePreviewFragment.EXTRA_M_DATA, new ArrayList<>(Arrays.asList(uri)));
                BfirstLogUtils.setBfLogPhotoData(isFromShare, new ArrayList<>(Arrays.asList(uri)), serviceId);
            } else {
                final ArrayList<Uri> list;
                // Shares are resolved through getSharedImageList, which may copy streams to temp
                // files; other launches convert the "imageUri" strings into URIs.
                if (isFromShare) {
                    list = getSharedImageList(intent);
                } else {
                    list = EdittorItemUtil.asArrayListUri(intent.getStringArrayListExtra("imageUri"));
                }
                bun.putParcelableArrayList(ImagePreviewFragment.EXTRA_M_DATA, list);
                // The map-print flag only switches which logging call is made; the bundle is the
                // same either way.
                if (!isFromMap) {
                    BfirstLogUtils.setBfLogPhotoData(isFromShare, list, serviceId);
                } else {
                    BfirstLogUtils.setBfLogMapData(list);
                }
            }
            fragmentBase = new ImagePreviewFragment();
            fragmentBase.setArguments(bun);
        } else if ("application/vnd.brother-ipsplugin".equals(this.mMimeType)
                    || "application/vnd.brother-ipsplugin-cdlabel".equals(this.mMimeType)) {
            Bundle bun = new Bundle();
            bun.putSerializable("extra.uuid", this.extraUuid);
            bun.putString(ImagePreviewFragment.EXTRA_M_TYPE, this.mMimeType);
            bun.putBoolean(EXTRA_O_FROM_SHARE, this.isFromShare);
            bun.putBoolean(EXTRA_O_FROM_PRINTPREVIEW, true);
            // Plugin parameters are forwarded only when the plugin flag is set on the intent.
            boolean isPlugin = intent.getBooleanExtra(PluginPrintIntentActivity.EXTRA_PLUGIN, false);
            bun.putBoolean(PluginPrintIntentActivity.EXTRA_PLUGIN, isPlugin);
            if (isPlugin) {
                bun.putSerializable(PluginPrintIntentActivity.EXTRA_PARAMS, intent.getSerializableExtra(PluginPrintIntentActivity.EXTRA_PARAMS));
            }

            if (uri != null) {
                bun.putParcelableArrayList(ImagePreviewFragment.EXTRA_M_DATA, 
                        new ArrayList<>(Arrays.asList(uri)));
                BfirstLogUtils.setBfLogPhotoData(isFromShare, new ArrayList<>(Arrays.asList(uri)), serviceId);
            } else {
                ArrayList<Uri> list;
                if (isFromShare) {
                    list = getSharedImageList(intent);
                }else{
                    list = EdittorItemUtil.asArrayListUri(intent.getStringArrayListExtra("imageUri"));
                }
                bun.putParcelableArrayList(ImagePreviewFragment.EXTRA_M_DATA, list);

                // The instanceof test also excludes null; matching parameters choose plugin
                // logging, and anything else falls back to photo logging.
                Serializable serializableExtra = intent.getSerializableExtra(PluginPrintIntentActivity.EXTRA_PARAMS);
                if (serializableExtra != null && serializableExtra instanceof PluginPrintIntentActivity.PluginPrintParams) {
                    PluginPrintIntentActivity.PluginPrintParams params = (PluginPrintIntentActivity.PluginPrintParams) serializableExtra;
                    BfirstLogUtils.setBfLogPluginPrintData(params, list);
                } else {
                    BfirstLogUtils.setBfLogPhotoData(isFromShare, list, serviceId);
                }
            }
            fragmentBase = new ImagePreviewFragment();
            fragmentBase.setArguments(bun);
        } else {
            // The fallback branch covers office and other document types; the ticket may be null
            // here.
            final OfficeJobTicket officeJobTicket = (OfficeJobTicket) intent
                    .getSerializableExtra(PrintPreviewActivity.EXTRA_O_OFFICE_JOB_TICKET);
            // A spreadsheet type without a ticket goes to the Excel index fragment; a ticket, or
            // any other type, gives an image preview that carries the ticket.
            if (CloudBase.EXCELMIMES.contains(this.mMimeType) && officeJobTicket == null) {
                Bundle bun = new Bundle();
                bun.putSerializable("extra.uuid", this.extraUuid);
                bun.putString(ExcelIndexFragment.EXTRA_M_TYPE, this.mMimeType);
                bun.putParcelable(ExcelIndexFragment.EXTRA_M_DATA, uri);
                bun.putBoolean(EXTRA_O_FROM_SHARE, this.isFromShare);
                bun.putBoolean(EXTRA_O_FROM_PRINTPREVIEW, true);
                bun.putInt(EXTRA_O_SERVICE_ID, serviceId);
                fragmentBase = new ExcelIndexFragment();
                fragmentBase.setArguments(bun);
            } else {
                Bundle bun = new Bundle();
                bun.putSerializable("extra.uuid", this.extraUuid);
                bun.putString(ImagePreviewFragment.EXTRA_M_TYPE, this.mMimeType);
                bun.putParcelable(ImagePreviewFragment.EXTRA_M_DATA, uri);
                bun.putSerializable(ImagePreviewFragment.EXTRA_O_OFFICE_JOB_TICKET, officeJobTicket);
                bun.putBoolean(EXTRA_O_FROM_SHARE, this.isFromShare);
                bun.putBoolean(EXTRA_O_FROM_PRINTPREVIEW, true);
                fragmentBase = new ImagePreviewFragment();
                fragmentBase.setArguments(bun);
                BfirstLogUtils.setBfLogDocData(isFromShare, serviceId, mMimeType, uri);
            }
        }

        // The commit is asynchronous, but fmBase is assigned at once, so callers see the new
        // fragment before it is attached.
        Preconditions.checkNotNull(this.fm)
        .beginTransaction()
        .add(android.R.id.content, fragmentBase)
        .commit();
        this.fmBase = fragmentBase;
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.getApplicationContext();
        super.returnTopActivity(this, this.isFromShare);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mFunc != null && mFunc.getDevice() instanceof USBDevice) {
            try {
                UsbControllerManager.getUsbController().startControl();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mFunc != null && mFunc.getDevice() instanceof USBDevice) {
            try {
                UsbControllerManager.getUsbController().stopControl();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        if(this.isFinishing()){
            return;
        }
        
        if (null != fmBase && fmBase instanceof ImagePreviewFragment) {
            // This local reads the fragment's flag and hides the activity field of the same name.
            boolean isFilePrinted = ((ImagePreviewFragment)fmBase).isFilePrinted;
            
            // A true result means the fragment switched its own view mode and the back press ends
            // there.
            if (((ImagePreviewFragment) fmBase).setViewModeIfImageView()) {
                return;
            }

            int previewFileCount = ((ImagePreviewFragment)fmBase).previewFileCount ;

            // For example, three previewed files that are not printed show the confirm dialog,
            // while zero files fall through to the default back handling.
            if (!isFilePrinted && (previewFileCount > 0)) {
                DialogFactory.
                createPrintFilesNotPrintedDialog(PrintPreviewActivity.this)
                             .show(Preconditions.checkNotNull(PrintPreviewActivity.this.fm),
                                   PrintPreviewActivity.FMTAG_CONFIRM_FILE_NOT_PRINTED);
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * ACTION_SEND and ACTION_VIEW copy their single stream into a temp file in the print
     * function's directory, unless the plugin source is "ipsplugin.app1", in which case the URI is
     * used as given. ACTION_SEND_MULTIPLE passes its URIs through without copying, and any other
     * action returns an empty list.
     */
    private ArrayList<Uri> getSharedImageList(Intent intent) {
        ArrayList<Uri> imageUri = new ArrayList<Uri>();
        String action = intent.getAction();
        FileInputStream fileInputString = null;
        try {
            if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                if ("ipsplugin.app1".equals(this.mPluginSrc)) {
                    imageUri.add(uri);
                } else {
                    // On one specific device model, gallery content URIs are rewritten to a
                    // different provider authority before they are opened.
                    if (Build.MODEL.equals("Xoom") && Build.MANUFACTURER.equals("Motorola")) {
                        if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
                            uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                        }
                    }
                    // The temp file is created before the source is opened, and its file URI is
                    // added only after the copy loop has read to end of stream.
                    File file = File.createTempFile("asset", ".jpq", TheDir.PrintFunc.getDir());
                    AssetFileDescriptor afd =this.getContentResolver().openAssetFileDescriptor(uri, "r");
                    fileInputString = new FileInputStream(afd.getFileDescriptor());
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        // Copies in 4096-byte chunks; a 10000-byte image is read as 4096, 4096 and
                        // 1808 bytes, and the next read returns -1.
                        byte[] buf = new byte[1024 * 4];
                        int len;
                        while ((len = fileInputString.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        uri = Uri.fromFile(file);
                        imageUri.add(uri);
                        fos.flush();
                    } finally {
                        // The output stream is closed even when the copy fails; the input stream
                        // is closed in the outer finally.
                        fos.close();
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                // Each URI is kept in its original order, with only the model-specific authority
                // rewrite applied.
                ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (int i = 0; i < list.size(); i++) {
                    Uri uri = list.get(i);
                    if (Build.MODEL.equals("Xoom") && Build.MANUFACTURER.equals("Motorola")) {
                        if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
                            uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                        }
                    }
                    imageUri.add(uri);
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if ("ipsplugin.app1".equals(this.mPluginSrc)) {
                    imageUri.add(uri);
                } else {
                    // The same copy as the ACTION_SEND path, applied to the intent's data URI.
                    File file = File.createTempFile("asset", ".jpq", TheDir.PrintFunc.getDir());
                    AssetFileDescriptor afd =this.getContentResolver().openAssetFileDescriptor(uri, "r");
                    fileInputString = new FileInputStream(afd.getFileDescriptor());
                    FileOutputStream fos = new FileOutputStream(file);
                    
                    try {
                        byte[] buf = new byte[1024 * 4];
                        int len;
                        while ((len = fileInputString.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        uri = Uri.fromFile(file);
                        imageUri.add(uri);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                }
            }

        } catch (IOException e) {
            // return what was collected so far
        } finally {
            // The single input stream opened by either copy path is closed here, and a failing
            // close is only printed.
            if (fileInputString != null) {
                try {
                    fileInputString.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imageUri;
    }

    @Override
    public void onClick(AlertDialogFragment dialog, int which) {

        final String FmTag = dialog.getTag();
        
        // print files not printed tag
        if (FmTag.equals(FMTAG_CONFIRM_FILE_NOT_PRINTED)) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // release the preview items held by the print function
                PrintFunc printFunc = ((PrintFunc) PrintPreviewActivity.this.mFunc);
                printFunc.getImagePrintPreviewItemList().clear();
                if(!this.isFinishing()){
                    this.finish();
                }
                break;

            default:
                break;
            }
            // previous file not printed tag
        } else if (FmTag.equals(FMTAG_PREVIOUS_NOT_PRINTED_CONFIRM)) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Positive button: builds this instance's fragment first, so fmBase is set before
                // onDismiss runs, and then finishes the earlier instance.
                final PrintPreviewActivity activity = PrintPreviewActivity.this.activity;
                final Intent intent = PrintPreviewActivity.this.intent;
                if (null == intent) {
                    failIntentArgument("intent is null");
                    return;
                }

                this.setupAndShowFragment(intent);

                if (activity != null) {
                    // If the earlier instance is already finishing, the method returns here
                    // without clearing the list or registering this instance.
                    if (activity.isFinishing()) {
                        return;
                    } else {
                        activity.finish();
                    }
                }

                final TheApp app = super.getApplicationContext();
                // The function is looked up again from the UUID instead of reusing mFunc.
                final FuncBase mFuncBase = app.getFuncList().get(this.extraUuid);
                if (!(mFuncBase instanceof PrintFuncInterface)) {
                    failIntentArgument("PrintFuncInterface not found in FuncBase");
                    return;
                }

                final PrintFuncInterface printFuncInterface = (PrintFuncInterface) mFuncBase;
                // reset previous list
                printFuncInterface.getImagePrintPreviewItemList().clear();
                // Only after the old list is cleared does this instance register itself as the
                // current preview.
                printFuncInterface.setReferenceActivity(new SoftReference<PrintPreviewActivity>(this));

                break;

            case DialogInterface.BUTTON_NEGATIVE:
                // Negative button: this instance closes; onDismiss then sees isFinishing and does
                // nothing more.
                if(this.isFinishing()){
                    return;
                }else{
                    this.finish();
                }
                break;
            }
        } else if (FilePrintTaskBase.FMTAG_DIALOG_TIMEOUT.equals(FmTag)) {
            // Timeout dialog from the print task: positive restarts the timeout, negative cancels
            // printing and closes the activity.
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (fmBase instanceof ImagePreviewFragment) {
                    ((ImagePreviewFragment) fmBase).resetPrintTimeoutTask();
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if (fmBase instanceof ImagePreviewFragment) {
                    ((ImagePreviewFragment) fmBase).cancelPrintTask();
                }
                if (this.isFinishing()) {
                    return;
                }
                this.finish();
                break;
            }
        } else if (FMTAG_CONVERT_FILE_FORMAT_NOT_SUPPORTED.equals(FmTag)) {
            // Any button on the unsupported-format dialog closes the activity.
            if (this.isFinishing()) {
                return;
            }
            this.finish();
        } else if (ImagePreviewFragment.FMTAG_DIALOG_FILE_NOT_FOUND.equals(FmTag)) {
            // Only the negative button acts here: it sets result code 10 and finishes; other
            // buttons leave the activity open.
            switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                this.setResult(10);
                if (this.isFinishing()) {
                    return;
                }
                this.finish();
                break;
            }
        } else if ("dialog_permission_no_storage".equals(FmTag)) {
            finish();
        }
    }

    @Override
    public void onDismiss(AlertDialogFragment dialog) {
        if (this.isFinishing()) {
            return;
        }

        final String FmTag = dialog.getTag();
        if (PrintPreviewActivity.FMTAG_PREVIOUS_NOT_PRINTED_CONFIRM.equals(FmTag)) {
            if (this.fmBase == null) {
                this.finish();
            }
        }
    }

    /**
     * The only way to get false is an attached image preview whose printed flag is false; a
     * finishing activity, no fragment, or another fragment type all count as printed.
     */
    public boolean isPrinted() {
        if (this.isFinishing()) {
            return true;
        }

        if (this.fmBase != null) {
            if (this.fmBase instanceof ImagePreviewFragment) {
                return ((ImagePreviewFragment) this.fmBase).isFilePrinted;
            }
        }
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }

            // Without result data the name falls back to "UnknownDevice" and the icon to null.
            String name = data != null ? data.getStringExtra(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE) : "UnknownDevice";
            mIconBitmap = data != null ? (Bitmap) data.getParcelableExtra(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_ICON) : null;

            getConnector(requestCode, resultCode, data);

            // The task is posted to the main looper so it starts after this callback returns, and
            // only when a real device was chosen.
            if (resultCode == Activity.RESULT_OK && !name.equals("UnknownDevice")) {
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new DeviceChangedTask().execute();
                    }
                });
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Acts only on RESULT_OK with extras present. WiFiDevice and WiFiDirectDevice map to
     * NetworkConnector, WiFiDevicePJ to PJSeriesNetConnector, BluetoothDevice to
     * PJSeriesConnector, NFCDevice to NetworkDelayConnector and GCPDevice to GcpPrintConnector;
     * any other type leaves mConnector unchanged.
     */
    public void getConnector(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }
            mFileType = Preconditions.checkNotNull(extras.getString(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE, "UnknownDevice"));
            if (mFileType.equals("WiFiDevice") || mFileType.equals("WiFiDirectDevice")) {
                mConnector = (NetworkConnector) Preconditions.checkNotNull(extras.getSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
            } else if (mFileType.equals("WiFiDevicePJ")) {
                mConnector = (PJSeriesNetConnector) Preconditions.checkNotNull(extras.getSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
            }

            // This chain is separate from the one above, but the type strings are distinct, so at
            // most one assignment happens.
            if (mFileType.equals("BluetoothDevice")) {
                mConnector = (PJSeriesConnector) Preconditions.checkNotNull(extras.getSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
            } else if (mFileType.equals("NFCDevice")) {
                mConnector = (NetworkDelayConnector) Preconditions.checkNotNull(extras.getSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
            } else if (mFileType.equals("GCPDevice")) {
                mConnector = (GcpPrintConnector) Preconditions.checkNotNull(extras.getSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
            }
        }
    }

    /**
     * Shows a non-cancelable processing dialog while the new device is applied in the background,
     * then updates share-related info and refits the job ticket on the UI thread.
     */
    private class DeviceChangedTask extends ProgressDialogTaskBase<Void, Void> {
        private final String TAG = "" + DeviceChangedTask.class.getSimpleName();

        private final TheApp app;

        public DeviceChangedTask() {
            this.app = PrintPreviewActivity.this.getApplicationContext();

            // The dialog and fragment manager are set in the constructor, so the task must be
            // created while the activity is alive.
            super.setDialogFragment(DialogFactory.createProcessingDialogNoCancel(Preconditions.checkNotNull(PrintPreviewActivity.this.mContext)));
            super.setFragmentManager(Preconditions.checkNotNull(PrintPreviewActivity.this.getSupportFragmentManager()));

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // UI polling is switched off before the device switch begins.
            PrintPreviewActivity.this.setEnableUiPolling(false);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Any failure, including a null connector, goes to failThrowable, and the task
                // continues to onPostExecute either way.
                this.app.setCurrentDevice(Preconditions.checkNotNull(PrintPreviewActivity.this.mConnector),
                        PrintPreviewActivity.this.mFileType, PrintPreviewActivity.this.mIconBitmap);

                this.app.saveSettings();
            } catch (final Throwable e) {
                TheApp.failThrowable(Preconditions.checkNotNull(TAG), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

            // The cast assumes the attached fragment is an image preview.
            final ImagePreviewFragment printFragment = (ImagePreviewFragment) PrintPreviewActivity.this.fmBase;

            final DeviceBase deviceBase = this.app.getDeviceList().getDefault();
            // Only share launches refresh this info: a Wi-Fi default device fetches SFL info on
            // its own thread, and other devices get the default SFL info.
            if (PrintPreviewActivity.this.isFromShare) {
                try {
                    if (deviceBase instanceof WifiDevice) {
                        saveSflInfo(deviceBase);
                    } else {
                        SaveLoadUtility.setDefaultSflInfo();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                SaveLoadUtility.setDefaultFirVerInfo();
            }

            try {
                // The current ticket for the MIME type is fitted to the machine's description
                // filtered by the MIME-specific section, starting from the default ticket, and
                // then stored back under the same MIME type.
                final PrintFuncInterface printFunc = (PrintFuncInterface) Preconditions.checkNotNull(PrintPreviewActivity.this.mFunc, "printFunc");

                CJT.CloudJobTicket currentJobTicket = printFunc.getCloudJobTicket(mMimeType);
                // 準備
                // prepare
                final CDD.PrinterDescriptionSection machineSection = printFunc.getPrinterDescriptionSection();
                final CDD.PrinterDescriptionSection filterSection = this.getFilterSection();

                final CDD.PrinterDescriptionSection reBuildFilterSection = GcpDescHelper.getFilteredPrinterDescriptionSection(Preconditions.checkNotNull(machineSection),Preconditions.checkNotNull(filterSection));
                CJT.CloudJobTicket defaultJobTicket = CJT.CloudJobTicket.getDefaultInstance();

                final CJT.CloudJobTicket newJobTicket = TicketHelper.fitPrintTicket(reBuildFilterSection, defaultJobTicket, currentJobTicket);
                printFunc.setCloudJobTicket(newJobTicket, mMimeType);

                // The fragment is notified only after the new ticket has been stored, so it reads
                // the refitted settings.
                printFragment.deviceHasChanged();
                this.app.setDeviceChangedFromShare(true);

            } catch (NotHasCapabilityException e) {
                // A capability or load failure skips the ticket refit and fragment notification,
                // but the device is still logged below.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            BfirstLogUtils.setLogDeviceInfo(deviceBase);
        }

        /**
         * If fetching SFL info throws IOException, a freshly initialized instance is saved
         * instead, so a save happens either way.
         */
        private void saveSflInfo(final DeviceBase deviceBase) {
            // called on the UI thread, so fetching and saving run on a new thread
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // get sfl info

                    SFLInfoUtil util = new SFLInfoUtil(deviceBase);

                    // save
                    SFLInfo sflInfo;
                    try {
                        sflInfo  = util.getSFLInfo();
                    } catch(IOException  e) {
                        sflInfo = SFLInfo.getInstance();
                        sflInfo.init();
                    }

                    SaveLoadUtility.save(sflInfo);

                }
            }).start();
        }

        /**
         * Maps mMimeType to a filter description; the image check uses contains and comes first.
         * For example, image/png loads the image filter, and an unlisted type such as
         * application/msword falls back to the office filter.
         */
        private CDD.PrinterDescriptionSection getFilterSection() throws IOException{
            CDD.CloudDeviceDescription cloudDeviceDescription;
            CDD.PrinterDescriptionSection filterSection;
            if (Preconditions.checkNotNull(mMimeType).contains("image/")) {
                cloudDeviceDescription = GcpDescHelper.loadCdd(Preconditions.checkNotNull(mContext),
                        FilterMode.IMAGEPRINT.getJsonPath());
                filterSection = Preconditions.checkNotNull(cloudDeviceDescription).getPrinter();
            } else if ("text/plain".equals(mMimeType)) {
                cloudDeviceDescription = GcpDescHelper.loadCdd(Preconditions.checkNotNull(mContext),
                        FilterMode.TEXTPRINT.getJsonPath());
                filterSection = Preconditions.checkNotNull(cloudDeviceDescription).getPrinter();
            } else if ("application/pdf".equals(mMimeType)) {
                cloudDeviceDescription = GcpDescHelper.loadCdd(Preconditions.checkNotNull(mContext),
                        FilterMode.PDFPRINT.getJsonPath());
                filterSection = Preconditions.checkNotNull(cloudDeviceDescription).getPrinter();
            } else if("application/vnd.ms-excel".equals(mMimeType) ||
                      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mMimeType)) {
                cloudDeviceDescription = GcpDescHelper.loadCdd(Preconditions.checkNotNull(mContext),
                        FilterMode.XLSOFFICEPRINT.getJsonPath());
                filterSection = Preconditions.checkNotNull(cloudDeviceDescription).getPrinter();
            } else if ("text/html".equals(mMimeType)) {
                cloudDeviceDescription = GcpDescHelper.loadCdd(Preconditions.checkNotNull(mContext),
                        FilterMode.WEBPRINT.getJsonPath());
                filterSection = Preconditions.checkNotNull(cloudDeviceDescription).getPrinter();
            } else if ("application/vnd.brother-mapprint".equals(mMimeType)) {
                cloudDeviceDescription = GcpDescHelper.loadCdd(Preconditions.checkNotNull(mContext),
                        FilterMode.MAPPRINT.getJsonPath());
                filterSection = Preconditions.checkNotNull(cloudDeviceDescription).getPrinter();
            } else if ("application/vnd.brother-ipsplugin".equals(mMimeType)) {
                PluginPrintIntentActivity.PluginPrintParams printParams = null;
                final Intent intent = PrintPreviewActivity.this.intent;
                // A null intent or a missing extra leaves printParams null, which selects the
                // general plugin filter.
                Serializable serializableExtra = intent != null ? intent.getSerializableExtra(PluginPrintIntentActivity.EXTRA_PARAMS) : null;
                if (serializableExtra != null) {
                    printParams = (PluginPrintIntentActivity.PluginPrintParams) serializableExtra;
                }

                // The "ipsplugin.app1" source selects the A4 CD label filter for this MIME type.
                if (printParams != null && "ipsplugin.app1".equals(printParams.getSrc())) {
                    //' cd labelをA4印刷する
                    cloudDeviceDescription = GcpDescHelper.loadCdd(Preconditions.checkNotNull(mContext),
                            FilterMode.PLUGIN_CDLABEL_A4PRINT.getJsonPath());
                } else {
                    cloudDeviceDescription = GcpDescHelper.loadCdd(Preconditions.checkNotNull(mContext),
                            FilterMode.PLUGIN_PRINT.getJsonPath());
                }
                filterSection = Preconditions.checkNotNull(cloudDeviceDescription).getPrinter();
            } else if ("application/vnd.brother-ipsplugin-cdlabel".equals(mMimeType)) {
                cloudDeviceDescription = GcpDescHelper.loadCdd(Preconditions.checkNotNull(mContext),
                        FilterMode.PLUGIN_CDLABEL_PRINT.getJsonPath());
                filterSection = Preconditions.checkNotNull(cloudDeviceDescription).getPrinter();
            } else {
                cloudDeviceDescription = GcpDescHelper.loadCdd(Preconditions.checkNotNull(mContext),
                        FilterMode.OFFICEPRINT.getJsonPath());
                filterSection = Preconditions.checkNotNull(cloudDeviceDescription).getPrinter();
            }

            return filterSection;
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.fmBase instanceof ImagePreviewFragment) {
            ((ImagePreviewFragment) fmBase).upDataTouchPreviewConfigurationChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearEmailCache();
    }

    /**
     * Acts only for the email action; null or empty paths are skipped, the delete results are
     * ignored, and any exception is swallowed so onDestroy never fails.
     */
    private void clearEmailCache() {
        try {

            final Intent intent =  getIntent();
            if (intent == null) {
                return;
            }

            final String action = Uty.nonNull(intent.getAction(), "");
            if (!ACTION_VIEW_EMAIL.equals(action)) {
                return;
            }

            String emailTextFromMailPath = intent.getStringExtra("intent_email_text_from_mail_path");
            if (!TextUtils.isEmpty(emailTextFromMailPath)) {
                (new File(emailTextFromMailPath)).delete();
            }

            String imageFromMailPath = intent.getStringExtra("intent_email_body_path");
            if (!TextUtils.isEmpty(imageFromMailPath)) {
                (new File(imageFromMailPath)).delete();
            }
        } catch (Exception e) {
            // ignored
        }
    }
}
