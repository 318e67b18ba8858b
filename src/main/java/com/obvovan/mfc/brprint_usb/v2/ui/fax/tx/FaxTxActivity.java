/*
 * Assembles and sends a fax: pages come from the file picker, the scanner or the image editor,
 * recipients come from the address bar, and a print ticket is adjusted in the settings screen.
 * onCreate looks up a FaxTxFunc in the app's function list by the "extra.uuid" extra. It then
 * builds the fax printer description from the device and the FAXSEND CDD, and takes the ticket
 * from that function. Each child screen reports back through onActivityResult, keyed by request
 * code, and the work is handed to FaxTxActivityResultUtils. Sending runs a dial-prefix lookup,
 * validation and a confirmation dialog, then chains AddDateOnImageTask into SendFaxTask. Every
 * running task is kept in FaxTxTaskKeeper so that onCancel can stop it.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.tx;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConverterTaskBase;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeJobTicket;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NotHasCapabilityException;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.CJTVendorValue;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxPhoneBookInfo;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxPreviewImageList;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxSendPreviewItem;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.print.FilePrintTaskBase;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ResponseFeed;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.edit.EditPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils.FaxTxActivityResultUtils;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils.FaxTxDialogUtils;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils.FaxTxImageListUtils;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils.FaxTxPhoneBookListAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.FilerMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.PreviewViewControlPanel;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.preview.CjtPreviewBitmapLoadAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.Capabilities;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.FaxSendVisibility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.PrintDocumentVisibility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingUtility;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.preview.ColorFilterMode;
import com.obvovan.mfc.edittor.preview.PreviewOnCheckedChangeListener;
import com.obvovan.mfc.edittor.preview.ScaleMode;
import com.obvovan.mfc.edittor.preview.TouchPreviewParams;
import com.obvovan.mfc.edittor.preview.TouchPreviewView;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.FilterMode;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.sdk.pdflocal.R;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimerTask;
import java.util.UUID;

import static com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull;

/**
 * FaxSend画面
 */
@AndroidLayout(R.layout.fax_send)
public class FaxTxActivity extends ActivityBase
        implements FaxNumListDialogFragment.OnClickListener,
        AlertDialogFragment.OnClickListener,
        AlertDialogFragment.OnDismissListener,
        ProgressDialogFragment.OnCancelListener{
    /**
     * These tags let the shared callbacks onClick, onDismiss and onCancel tell which dialog fired
     * them. Each tag ends with the simple class name, so the same text cannot match a dialog shown
     * by another screen.
     */
    private static final String FMTAG_NO_DEVICE_DIALOG = "fmtag.no.device.dialog " + FaxTxActivity.class.getSimpleName();
    private static final String FMTAG_SEND_FAX_CANCEL_DIALOG = "fmtag.send.fax.cancel.dialog " + FaxTxActivity.class.getSimpleName();
    private static final String FMTAG_FUNC_LOCKED_DIALOG = "fmtag.func.locked.dialog " + FaxTxActivity.class.getSimpleName();
    /** FAXデータの作成に失敗したことを表すダイアログ */
    private static final String FMTAG_CREATE_FAX_PJL_ERROR_DIALOG = "fmtag.create.fax.pjl.error.dialog " + FaxTxActivity.class.getSimpleName();
    /** FAX送信時に失敗したことを表すダイアログ */
    private static final String FMTAG_SEND_FAX_ERROR_DIALOG = "fmtag.send.fax.error.dialog " + FaxTxActivity.class.getSimpleName();
    /** FAX番号一覧を表示するDialog */
    private static final String FMTAG_CHECK_FAX_LIST_DIALOG = "fmtag.check.fax.list.dialog " + FaxTxActivity.class.getSimpleName();
    /** FAX番号が長すぎることを表すダイアログ */
    private static final String FMTAG_TOO_LONG_NUMBER_ERROR_DIALOG = "fmtag.too.long.number.error.dialog " + FaxTxActivity.class.getSimpleName();
    /**
     * onDismiss compares against this exact string. A match resets the images and reopens the file
     * picker, so the tag must stay identical wherever the dialog is shown.
     */
    private static final String FMTAG_DIALOG_FILE_NOT_FOUND="tag.dialog.file.not.found."
            + FaxTxActivity.class.getSimpleName();
    /** タグ(タイムスタンプ付けの処理中) */
    private static final String FMTAG_ADD_IMAGE_PROCESSING_CANCEL_DIALOG = "fmtag.add.image.processing.cancel.dialog" + FaxTxActivity.class.getSimpleName();
    /** タグ(送信処理の中) */
    private static final String FMTAG_SEND_FAX_PROCESSING_CANCEL_DIALOG = "fmtag.send.fax.processing.cancel.dialog" + FaxTxActivity.class.getSimpleName();

    /**
     * ログタグ
     */
    private static final String TAG = "" + FaxTxActivity.class.getSimpleName();
    /**
     * FragmentManager
     */
    private final FragmentManager fm = checkNotNull(super.getSupportFragmentManager());
    /**
     * アプリ
     */
    private TheApp app;
    /** FAX送信機能 */
    private FaxTxFunc func;
    /** 送信先のアドレスバー */
    @AndroidView(R.id.fax_address_bar_view)
    private FaxTxAddressBarView addressBarView;
    /**
     * The footer is hidden while the preview is in full-image mode and shown again in pager mode,
     * through the view-mode listener set in initializeViews.
     */
    @AndroidView(R.id.faxsend_main_footer)
    private LinearLayout layoutMainFooter;
    /*** 送信先のFAX番号を格納するAdapter */
    FaxTxPhoneBookListAdapter phoneBookAdapter;
    /** * FAXパラメータ */
    public CJT.CloudJobTicket mTicket;
    /** Preview再設定判定に利用　*/
    public CJT.CloudJobTicket mPreTicket;

    /**
     * This button's enabled state is written from several places:
     * setEnableOnEditAndToggleFaxButton, setSettingButtonEnabled, setBtnUnableIfNoDevice and
     * onDismiss. Whichever of them runs last wins.
     */
    @AndroidView(R.id.faxsend_settings_button)
    private ImageView faxSettingButton;
    /**
     * Not autowired: both buttons are found in the action bar's custom view inside loadActionBar.
     * They stay null until then, which is why the enable methods null-check them.
     */
    private ImageButton faxEditButton;
    private ImageButton faxToggleButton;
    /** FAX送信ボタン*/
    @AndroidView(R.id.faxsend_faxsend_button)
    private Button faxSendButton;
    /**
     * Preview
     */
    @AndroidView(R.id.imagesPager)
    private TouchPreviewView touchPreviewView;
    /**
     * Bound to touchPreviewView in initializeViews. The toggle button in the action bar shows or
     * hides it.
     */
    @AndroidView(R.id.preview_toggle_panel)
    private PreviewViewControlPanel togglePanelView;
    /** 用紙サイズ表示View */
    @AndroidView(R.id.settings_button_text)
    private TextView paperSizeView;
    /** 送信先のFAX番号をすべて表示するダイアログ */
    private void showFaxNumListDialog(String pre ) {
        // The list shown is the de-duplicated copy from getSendList, not func's own list. pre is
        // the dial prefix to display, or "" when none applies.
        DialogFactory.createFaxListDialog(this, getSendList(),pre).show(fm, FMTAG_CHECK_FAX_LIST_DIALOG);
    }
    /** FAX送信に用紙サイズなどの設定情報だけを使うために生成するDeviceのパラメータ*/
    public CDD.PrinterDescriptionSection mPrintSection = null;
    /** FAXの送信を管理するTask */
    private final FaxTxTaskKeeper taskKeeper = new FaxTxTaskKeeper();

    /**
     * Created in sendFax before the tasks start, so onCancel has a "canceling" dialog ready to
     * show. AddDateOnImageTask.onCancelled dismisses it.
     */
    private ProgressDialogFragment mFaxSendCancelDialog = null;
    /**
     * The two error dialogs below are kept non-null while on screen, so repeated taps do not stack
     * copies. onDismiss sets them back to null by tag.
     */
    private AlertDialogFragment mSendFaxErrorDialog = null;
    private AlertDialogFragment mNumberTooLongDialog = null;
    /**
     * Key of this screen's FaxTxFunc in the app function list. It is also passed to every child
     * screen as "extra.uuid".
     */
    private UUID uuid;
    /**
     * Becomes true once the user confirms sending. After that, the back key discards the pages and
     * numbers without asking.
     */
    private boolean hasFaxed = false;
    private boolean isFromScan = false;
    /** スキャンが利用不可能な場合 */
    private boolean isScanLocked = false;
    /**
     * Cleared when the user accepts the edited-image deletion dialog in
     * onClick(AlertDialogFragment).
     */
    public boolean mIsFaxSendPreviewEdited = false;
    private ActionBar actionBar = null;
    /**
     * MIME type of the last file picked through request 113. It decides the PDF handling in
     * onResume, onClickSettingIcon and onDismiss.
     */
    private String mimeType;
    //分析ログで送信するFAXの種類
    private String faxTypeForBfirst="";
    /**
     * The Intent returned for a PDF pick, kept so that a later settings result (request 200) can
     * re-render the PDF with the new options.
     */
    private Intent pdfData=null;
    BfirstLogUtils bfirstLogUtils = new BfirstLogUtils();

    public FaxTxFunc getFunc() {
        return func;
    }

    public FaxTxPhoneBookListAdapter getPhoneBookAdapter() {
        return phoneBookAdapter;
    }
    public void setHasFaxed(boolean hasFaxed) {
        this.hasFaxed = hasFaxed;
    }

    public void setMIsFaxSendPreviewEdited(boolean mIsFaxSendPreviewEdited) {
        this.mIsFaxSendPreviewEdited = mIsFaxSendPreviewEdited;
    }

    /**
     * Sets the label that sendFax passes to BfirstLogUtils.sendLogFaxTxInfo. onActivityResult sets
     * it to "Office Fax" for picked files and "Scan Fax" for scans; null is rejected so the logged
     * label is never null.
     */
    public void setFaxTypeForBfirst(String faxTypeForBfirst) {
        if(faxTypeForBfirst == null) throw new NullPointerException("faxTypeForBfirst");
        this.faxTypeForBfirst = faxTypeForBfirst;
    }

    /**
     * mustInitializeFirst runs before super.onCreate, and super.onCreate still runs even when
     * setup fails, as Android requires. When setup fails the screen is already finishing, and
     * everything below is skipped because it dereferences func.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean nextOnCreate = mustInitializeFirst();
        super.onCreate(savedInstanceState);
        if (!nextOnCreate) return;

        // When the resource flag alternateSidesPreview is false, the screen is locked to portrait.
        boolean landable = getResources().getBoolean(R.bool.alternateSidesPreview);
        if (!landable)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // actionBar must be set before loadActionBar, setTitle and setBtnUnableIfNoDevice, which
        // all read its custom view.
        actionBar = getSupportActionBar();
        loadActionBar();

        try {
            // The device's fax description section is filtered against the printer section of the
            // FAXSEND CDD. If loading the CDD throws IOException, mPrintSection stays null and
            // onClickSettingIcon does nothing.
            mPrintSection = GcpDescHelper.getFilteredFaxPrinterDescriptionSection(
                    checkNotNull(func).getDevice().getFaxTxAdapter().getPrinterDescriptionSection(),
                    checkNotNull(checkNotNull(GcpDescHelper.loadCdd(this, FilterMode.FAXSEND.getJsonPath())).getPrinter())
            );
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        // From here on mTicket is the screen's working ticket. onClickSettingIcon copies its print
        // section back into func before opening settings.
        mTicket =  checkNotNull(func).getCloudJobTicket();

        // Views are wired first, so the title, paper-size label and button-state updates below
        // already have their targets and listeners.
        initializeViews();
        setTitle();
        setPaperSizeView(checkNotNull(mTicket));
        setEnableOnSendingFaxButtonIfCanSendFax();
        setEnableOnEditAndToggleFaxButton();

        final View scanTextView = findViewById(R.id.fax_add_from_scan_button);
        // The scan lock is read once, at creation. When locked, the scan button gets a grey-framed
        // background, and onClickAddImageFromScannerButton shows a locked dialog instead of
        // starting a scan.
        isScanLocked = checkNotNull(func).isMIsScanLocked();
        if (isScanLocked) {
            scanTextView.setBackgroundResource(R.drawable.selector_rectangle_white_grayframe_light);
        }
    }

    /**
     * If the current default device no longer has a fax-sending adapter, the screen ends with
     * RESULT_CANCELED. The isFinishing check stops finish from running twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!getApplicationContext().getDeviceList().getDefault().hasFaxTxAdapter()) {
            if(isFinishing()) return;
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if(func != null){
            // The edit button switches the list to Edit output mode before handing it to the
            // editor, so the send-preview mode is restored whenever the screen comes back.
            func.getPreviewImageList().setOutputMode(FaxTxSendPreviewItem.OutputMode.SendFaxPreview);
        }
        int sdk_int= Build.VERSION.SDK_INT;
        // For PDF documents on API level 21 and above, the edit, toggle and settings button states
        // are recomputed on every resume.
        if ("application/pdf".equals(mimeType) && sdk_int > 20){
            setEnableOnEditAndToggleFaxButton();
        }
        super.returnTopActivity(this,false);

    }

    /**
     * The checks run in a fixed order: app readiness, then the uuid extra, then the type of the
     * registered function. The first failure ends the screen and returns false, and func is
     * assigned only when all checks pass.
     */
    private boolean mustInitializeFirst() {
        this.app = super.getApplicationContext();
        if(!TheApp.getInstance().isReady()) {
            finish();
            return false;
        }

        this.uuid = (UUID)getIntent().getSerializableExtra("extra.uuid");
        if(this.uuid == null) {
            failIntentArgument("no uuid");
            return false;
        }

        // A missing entry gives null, and instanceof is false for null, so an unknown uuid is also
        // reported as "not FaxTxFunc".
        final FuncBase funcBase = app.getFuncList().get(uuid);
        if(!(funcBase instanceof FaxTxFunc)) {
            failIntentArgument("not FaxTxFunc");
            return false;
        }

        this.func = (FaxTxFunc)funcBase;
        return true;
    }

    /**
     * When the screen is leaving for good, func.recycle is called as soon as it pauses. onDestroy
     * calls it again.
     */
    @Override
    protected void onPause(){
        super.onPause();
        if(isFinishing()){
            if(func != null){
                func.recycle();
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(func != null){
            func.recycle();
        }
    }


    /**
     * Results without a data Intent are ignored, and so are results arriving while there is no
     * ticket or print section. print is read once, here, from the ticket as it stands before any
     * request-specific change below.
     */
    @Override
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(data == null) return;
        String mime = data.getType();

        final FaxTxActivityResultUtils utils = new FaxTxActivityResultUtils(this, taskKeeper);

        if(mTicket == null) return;
        CJT.PrintTicketSection print = mTicket.getPrint();
        if(print == null) return;


        // Request 113, a file picked in the filer. For Excel types, the ticket is first updated
        // for Excel, then refitted with fitFaxSendTicket against a freshly filtered description
        // and a locale default ticket. If the refit throws, func gets mTicket back.
        if(requestCode == 113){ // ファイル選択から追加

            faxTypeForBfirst = "Office Fax";
            mimeType = mime;
            if (CloudBase.EXCELMIMES.contains(mime)) {

                faxTypeForBfirst = "Office Fax";
                OfficeJobTicket ticket = (OfficeJobTicket) data.getExtras().get("extra.officejobticket");
                final FaxTxFunc func = checkNotNull(this.func);
                TicketHelper.updateToExcelJobTicketForFax(this,func,ticket);
                try {
                    CJT.CloudJobTicket mOldTicket = func.getCloudJobTicket();
                    CDD.PrinterDescriptionSection printerDescriptionSection = GcpDescHelper.getFilteredFaxPrinterDescriptionSection(
                            checkNotNull(func).getDevice().getFaxTxAdapter().getPrinterDescriptionSection(),
                            checkNotNull(checkNotNull(GcpDescHelper.loadCdd(this, FilterMode.FAXSEND.getJsonPath())).getPrinter())
                    );

                    CJT.CloudJobTicket mNewTicket = TicketHelper.fitFaxSendTicket(printerDescriptionSection,TicketHelper.createDefaultFaxTicket(Locale.getDefault()),mOldTicket);
                    func.setCloudJobTicket(mNewTicket);
                    this.mTicket = mNewTicket;
                } catch (Exception e) {
                    e.printStackTrace();
                    func.setCloudJobTicket(mTicket);
                }

            }
            // The PDF result is kept so that request 200 can later pass it to
            // onPdfSettingActivityResult.
            if("application/pdf".equals(mime)) {
                pdfData = data;
            }
            utils.onGalleryActivityResult(resultCode, data, print);

        } else if (requestCode == 313) { // スキャンから追加

            faxTypeForBfirst = "Scan Fax";
            CJT.CloudJobTicket reTicket = CJT.CloudJobTicket.class.cast(data.getExtras().get("CopyMainActivity_scanTicket"));
            CJT.CloudJobTicket setTicket = setScanBasedTicket(mPrintSection,reTicket,mTicket);
            mTicket = setTicket;
            setPaperSizeView(mTicket);
            utils.onScanActivityResult(resultCode, data, mTicket.getPrint());

        } else if (requestCode == 217) { // 画像編集

            utils.onEditActivityResult(resultCode, data, print);

        } else if(requestCode == 211){ // FAX番号一覧

            utils.onPhoneNumbersActivityResult(resultCode, data);
            if (addressBarView != null) addressBarView.dismissPW();

        } else if(requestCode == 200){ // 設定画面

           if (pdfData != null && "application/pdf".equals(pdfData.getType())){
               utils.onPdfSettingActivityResult(resultCode, data, pdfData);
           } else {
               utils.onSettingActivityResult(resultCode, data);
           }
            checkNotNull(app).saveSettings();
        }
    }
    /**
     * Returns mTicket unchanged unless the fax section has a media option whose width and height
     * both equal the scan size. Example: a 210000 x 297000 micron scan matches an option of 210000
     * x 297000, but not one of 297000 x 210000. On a match, a rebuilt copy of mTicket carries the
     * scan size as its print media size.
     */
    CJT.CloudJobTicket setScanBasedTicket(CDD.PrinterDescriptionSection printerDescriptionSection,CJT.CloudJobTicket ticket,CJT.CloudJobTicket mTicket){
        int scanWidthMicrons = ticket.getScan().getMediaSize().getWidthMicrons();
        int scanHeightMicrons = ticket.getScan().getMediaSize().getHeightMicrons();
        boolean isHasSize = false;
        for (CDD.MediaSize.Option opt : printerDescriptionSection.getMediaSize().getOptionList()) {
            if (opt.getWidthMicrons() == scanWidthMicrons && opt.getHeightMicrons() == scanHeightMicrons){
                isHasSize = true;
                break;
            }
        }
        if(isHasSize == false) return mTicket;

        // The builder works on a copy, so neither the mTicket argument nor the field of the same
        // name is changed here; the caller assigns the result.
        CJT.CloudJobTicket newTicket= mTicket;
        //Scanに対応したサイズをFAXで持っている場合、その値を記憶
        CJT.CloudJobTicket.Builder build = mTicket.toBuilder();
        build.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(scanWidthMicrons).setHeightMicrons(scanHeightMicrons);
        newTicket = build.build();

        return newTicket;
    }

    /**
     * Only the "edited.image.delete.dialog" tag is handled. Positive clears the edited flag and
     * refreshes the preview from mTicket; negative puts mPreTicket's paper size back onto mTicket.
     * The settings are saved after any button of that dialog.
     */
    @Override
    public void onClick(AlertDialogFragment which, int buttonValue) {

        if ("edited.image.delete.dialog".equals(which.getTag())) {
            switch (buttonValue) {
                case DialogInterface.BUTTON_POSITIVE:
                    mIsFaxSendPreviewEdited = false;
                    final  FaxTxActivityResultUtils utils = new FaxTxActivityResultUtils(this, taskKeeper);
                    utils.refreshIfEditedImageNotDelete(mTicket);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    mTicket=TicketHelper.setOldPaperSizeToNewTicket(mTicket,mPreTicket);
                    break;
                default:
                    break;
            }
            checkNotNull(app).saveSettings();
        }
    }

    /**
     * The action bar's height is known only after layout, so the address bar's minimum height is
     * matched to it each time the window gains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        int height = getSupportActionBar().getHeight();
        if(addressBarView != null) addressBarView.setMinimumHeight(height);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        if(menu == null || isFinishing()){
            return super.onPrepareOptionsMenu(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Replaces the standard action bar with a custom label view and zeroes the parent Toolbar's
     * content insets so the view spans its full width. The edit and toggle buttons are found here
     * and get their click listeners here.
     */
    private void loadActionBar() {
        checkNotNull(actionBar).setDisplayShowCustomEnabled(true);
        checkNotNull(actionBar).setDisplayHomeAsUpEnabled(false);
        checkNotNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        checkNotNull(actionBar).setCustomView(R.layout.action_bar_faxsend_label);
        final View customSection = checkNotNull(actionBar).getCustomView();

        final Toolbar toolBarParent = (Toolbar) customSection.getParent();
        if(toolBarParent != null) toolBarParent.  setContentInsetsAbsolute(0,0);

        final TextView actionBarLabel = (TextView) customSection.findViewById(R.id.action_bar_title);
        actionBarLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        actionBarLabel.setText(getString(R.string.fax_preview_fax));

        faxEditButton=(ImageButton)customSection.findViewById(R.id.action_bar_fax_edit_btn);
        faxEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only checked pages are edited. With none checked, the tap does nothing.
                final FaxTxPreviewImageList faxSendList = checkNotNull(func).getPreviewImageList().getCheckedSubList();

                if (faxSendList.size()<=0)return;

                // If any checked page's source can no longer be read, the not-found dialog is
                // shown instead. Its dismissal, handled in onDismiss, resets the images and
                // reopens the file picker.
                if (!isSrcFilesExists(faxSendList)) {
                    DialogFactory.createEditSrcFileNotFoundErrorDialog(FaxTxActivity.this)
                            .show(fm, FMTAG_DIALOG_FILE_NOT_FOUND);
                    return;
                }

                Intent intent = new  Intent(FaxTxActivity.this, EditPreviewActivity.class);
                // The editor gets the list in Edit output mode, with no colour filter. Its result
                // comes back as request 217, and onResume restores the send-preview mode.
                faxSendList.setOutputMode(FaxTxSendPreviewItem.OutputMode.Edit);
                intent.putExtra(EditPreviewActivity.EXTRA_M_EDITTOR_ITEM_LIST, faxSendList);

                intent.putExtra(EditPreviewActivity.EXTRA_O_ENUM_COLOR_FILTER, ColorFilterMode.None);
                startActivityForResult(intent,  217);
            }});
        faxToggleButton=(ImageButton)customSection.findViewById(R.id.action_bar_fax_toggle_btn);
        faxToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewViewControlPanel controlPanel = togglePanelView;
                if(controlPanel == null) return;
                controlPanel.toggle();
            } });
    }

    /** 画面遷移 (戻るキー) */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back with no images added and no numbers entered closes at once. Otherwise: full-image
        // mode returns to the pager; before sending, a confirm dialog offers to discard; after
        // sending, the pages are discarded without asking. Every back press is consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(!checkNotNull(func).getPreviewImageList().isAddedImage()&&
                !checkNotNull(func).getSendFaxNumList().hasNumbers()){
                finish();
                return true;
            }

            FaxTxDialogUtils.ButtonAction okActionNew = new FaxTxDialogUtils.ButtonAction() {
                @Override
                public String buttonStr() {
                    return "" + FaxTxActivity.this.getString(R.string.ok);
                }

                @Override
                public void onClicked() {
                    // Discarding means resetting func's pages and numbers, deleting the temporary
                    // bitmaps, clearing the list and emptying the FaxTxFunc cache directory, then
                    // finishing.
                    checkNotNull(func).resetSendFaxImageAndNums();
                    FaxTxPreviewImageList list = checkNotNull(func).getPreviewImageList();
                    list.deleteAllTempBitmapFile();
                    list.clearAll();
                    gcCacheFiles();
                    checkNotNull(func).resetSendFaxImageAndNums();
                    finish();
                }
            };
            FaxTxDialogUtils.ButtonAction backActionNew = new FaxTxDialogUtils.ButtonAction() {
                @Override
                public String buttonStr() {
                    return "" + FaxTxActivity.this.getString(R.string.back);
                }

                @Override
                public void onClicked() {
                    // "Back" only closes the dialog and leaves all pages and numbers in place.
                    return;
                }
            };
            // In full-image mode, back only returns the preview to the pager. The view-mode
            // listener then shows the footer, the address bar and the action bar again.
            if(checkNotNull(touchPreviewView).getViewMode().equals(TouchPreviewView.ViewMode.ImageView)){

                checkNotNull(touchPreviewView).setViewMode(TouchPreviewView.ViewMode.PagerView);
            }else if (!hasFaxed) {
                new FaxTxDialogUtils(this).dispSelectDialog(
                        "" +getString(R.string.exit), "" +getString(R.string.message_cancel_fax_alert), backActionNew, okActionNew);
            } else {

                FaxTxPreviewImageList listAdapter = checkNotNull(func).getPreviewImageList();
                listAdapter.deleteAllTempBitmapFile();
                listAdapter.clearAll();
                gcCacheFiles();
                checkNotNull(func).resetSendFaxImageAndNums();
                finish();
            }
            return true;
        }

        return false;
    }
    /** FAX送信完了時にダミーファイルを削除する */
    private void gcCacheFiles() {

        // Only direct children of the FaxTxFunc directory are deleted, which is where
        // AddDateOnImageTask writes the prepared page files. Nothing happens if the directory does
        // not exist.
        final File fulldataDir =TheDir.FaxTxFunc.getDir();
        if(!fulldataDir.exists()) return;
        deleteFiles(fulldataDir.listFiles());

    }
    /** ファイルを削除する
     * @param files 削除するファイルの配列
     */
    private void deleteFiles(File[] files) {
        // listFiles returns null when the path is not a directory or cannot be read, so null means
        // nothing to delete. A failed delete is logged and the loop goes on.
        if(files == null) return;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if(file.exists() && !file.delete()) Log.w(TAG, String.format("File(%s) delete failed", file.getPath()));
        }
    }

    /**
     * Looks up the ticket's media size among mPrintSection's options to build the label, so
     * mPrintSection must already be set.
     */
    public void setPaperSizeView(CJT.CloudJobTicket ticket) {
        checkNotNull(paperSizeView).setText(SettingUtility.getSizeString(this, ticket.  getPrint().getMediaSize(), checkNotNull(mPrintSection).getMediaSize().getOptionList()));
    }

    /**
     * set button setting enabled/disabled
     * @param enable true = button enabled
     */
    private void setSettingButtonEnabled(boolean enable) {
        // When disabled, the icon is tinted with a semi-transparent grey (ARGB, alpha 0xAA) as
        // well as being made unclickable; enabling clears the tint.
        if (faxSettingButton != null) {
            faxSettingButton.setColorFilter(enable ? android.graphics.Color.TRANSPARENT : 0xAA808080);
            faxSettingButton.setEnabled(enable);
        }
    }
    /** 各Viewの初期化 */
    private void initializeViews() {

        // The locals shadow the fields. Both views must exist, because the panel is bound to the
        // preview and both get their check listeners here.
        final TouchPreviewView touchPreviewView = checkNotNull(this.touchPreviewView);
        final PreviewViewControlPanel togglePanelView =  checkNotNull(this.togglePanelView);

        togglePanelView.setTouchPreviewView(touchPreviewView);
        togglePanelView.setOnClickCheckButtonLister(onClickCheckButtonLister);
        touchPreviewView.setPreviewOnCheckedChangeListener(previewOnCheckedChangeListener);

        // Send stays disabled until setEnableOnSendingFaxButtonIfCanSendFax finds checked pages,
        // numbers and a device name.
        if(faxSendButton != null) faxSendButton.setEnabled(false);

        setDeviceName();
        FaxTxImageListUtils imageListUtils = new FaxTxImageListUtils(this );
        imageListUtils.initializeImagePagerView();

        // If func already holds pages when the screen is created, the preview is rebuilt. Its
        // bitmap loader is built from a print section recreated through reCreateMyVirtualPrinter
        // from the current ticket.
        if (checkNotNull(func).getPreviewImageList().size() > 0) {

            imageListUtils.switchView();
            final TouchPreviewView touchPreview = checkNotNull(touchPreviewView);
            final TouchPreviewParams touchPreviewParams = touchPreview.getParams();
            CJT.PrintTicketSection printTicketSection = checkNotNull(checkNotNull(mTicket).getPrint());
            CJT.PrintTicketSection section =
                    FaxTxActivityResultUtils.reCreateMyVirtualPrinter(this, printTicketSection).getPrintTicket();
            touchPreviewParams.setPreviewBitmapLoadAdapter(new CjtPreviewBitmapLoadAdapter(section));
            touchPreview.setParams(touchPreviewParams);
            touchPreview.setViewMode(ScaleMode.UNKNOWN);
            touchPreview.invalidate();
        }

        // In full-image mode the footer, address bar, action bar and any visible toggle panel are
        // hidden. Leaving that mode brings back everything except the toggle panel.
        checkNotNull(touchPreviewView).setViewModeChangeListener(new TouchPreviewView.ViewModeChangeListener() {
            @Override
            public void change(TouchPreviewView.ViewMode viewMode) {
                if (viewMode.equals(TouchPreviewView.ViewMode.ImageView)) {
                    checkNotNull(layoutMainFooter).setVisibility(View.GONE);
                    checkNotNull(addressBarView).setVisibility(View.GONE);
                    checkNotNull(actionBar).hide();
                    if (checkNotNull(togglePanelView).isVisible()) {
                        checkNotNull(togglePanelView).setVisibility(View.GONE);
                    }
                } else {
                    checkNotNull(layoutMainFooter).setVisibility(View.VISIBLE);
                    checkNotNull(addressBarView).setVisibility(View.VISIBLE);
                    checkNotNull(actionBar).show();
                }
            }
        });

        // The anonymous adapter reacts to every change in the number list: it recomputes the send,
        // edit and toggle buttons, shows the address popup while numbers exist, and hides it when
        // the list is empty.
        if (addressBarView != null) {
            final FaxTxAddressBarView addressBarView = this.addressBarView;
            final UUID activityUuid = this.uuid;
            final FaxTxPhoneBookListAdapter.FaxNumList sendFaxNumList = checkNotNull(func).getSendFaxNumList();
            if (activityUuid  != null) {
                this.phoneBookAdapter = new FaxTxPhoneBookListAdapter(this, activityUuid, addressBarView, sendFaxNumList) {
                    @Override
                    public void notifyDataSetChanged() {
                        FaxTxActivity.this.setEnableOnSendingFaxButtonIfCanSendFax();
                        FaxTxActivity.this.setEnableOnEditAndToggleFaxButton();

                        if (sendFaxNumList.hasNumbers()) {
                            addressBarView.dispPW();
                        } else {
                            addressBarView.dismissPW();
                        } super.notifyDataSetChanged();
                    }
                };
            }

            // initView receives phoneBookAdapter, which is only created when the uuid is non-null.
            addressBarView.initView(phoneBookAdapter);

            final TextView addressLabel = (TextView)addressBarView.findViewById(R.id.fax_faxsend_addressLabel);
            // The label and the book icon both open the address-bar handler with this screen's
            // uuid.
            addressLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addressBarView.onClickAddressBar(view, uuid);
                }
            });

            final ImageView addressLabelIcon = (ImageView)addressBarView.findViewById(R.id.fax_addressbook_list_icon);
            addressLabelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addressBarView.onClickAddressBar(view, uuid);
                }
            });
        }
        // Any change to the preview list, such as pages added, removed or checked, recomputes the
        // send, edit, toggle and settings button states and the title.
        checkNotNull(getFunc()).getPreviewImageList().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                setEnableOnSendingFaxButtonIfCanSendFax();
                setEnableOnEditAndToggleFaxButton();
            }
        });

        // With no real device, every control for adding pages, settings, address book, edit and
        // toggle is disabled. dispatchTouchEvent then answers each touch with a prompt.
        if (checkNotNull(func).getDevice() instanceof NoDevice) {
            setBtnUnableIfNoDevice();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the function's device is NoDevice, every ACTION_DOWN is swallowed and a "please
        // select" dialog is shown, so no view receives the touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && uuid != null) {
            if (super.getApplicationContext().getFuncList().get(uuid).getDevice() instanceof NoDevice) {
                DialogFactory.createTopSelectPleaseWhenNodevice(this).
                        show(getSupportFragmentManager(), "");
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Relies on loadActionBar having run, because the edit and toggle buttons live in the action
     * bar's custom view.
     */
    private void setBtnUnableIfNoDevice(){
        //Faxscan
        findViewById(R.id.fax_add_from_scan_button).setEnabled(false);
        findViewById(R.id.fax_add_from_gallery_button).setEnabled(false);
        findViewById(2131231339).setEnabled(false);
        findViewById(2131231341).setEnabled(false);
        //setting
        findViewById(R.id.faxsend_settings_button).setEnabled(false);
        //addressbook
        findViewById(R.id.fax_addressbook_list_icon).setEnabled(false);

        View customView = checkNotNull(actionBar).getCustomView();
        //edit
        customView.findViewById(R.id.action_bar_fax_edit_btn).setEnabled(false);
        //toggle
        customView.findViewById(R.id.action_bar_fax_toggle_btn).setEnabled(false);
    }

    /**
     * The device's friendly name is shown when the layout has the printer-name text view.
     */
    private void setDeviceName(){
        DeviceBase device = checkNotNull(func).getDevice();
        TextView printerName =(TextView)findViewById(R.id.printer_name_text);
        if(printerName != null){
            printerName.setText(device.getFriendlyName());
        }
    }

    /**
     * The scan lock read in onCreate decides between the locked dialog and starting the scan
     * screen.
     */
    public void onClickAddImageFromScannerButton(View view){
        if (isScanLocked) {
            DialogFactory.createDeviceFuncLockedDialog(this, getString(R.string.device_function_locked_dialog_title_fax_scan), getString(R.string.device_function_locked_dialog_content_fax_scan)).show(checkNotNull(getSupportFragmentManager()), FMTAG_FUNC_LOCKED_DIALOG);
        } else {
            intentToFaxScanActivity();
        }
    }

    /**
     * The scan screen receives this function's uuid, and its result comes back as request 313.
     */
    private void intentToFaxScanActivity() {
        final Intent intent = new Intent(this, FaxTxScanActivity.class);
        intent.putExtra("extra.uuid", uuid);
        startActivityForResult(intent, 313);
    }
    /**
     * The filer is opened for picking, titled with the fax label; its result comes back as request
     * 113.
     */
    public void onClickAddImageFromFilerButton(View view){

        final Intent intent = new Intent(this, FilerMainActivity.class);
        intent.putExtra("extra.uuid", uuid);
        intent.setAction(Intent.ACTION_PICK);
        intent.putExtra("documentTitle", getString(R.string.fax_preview_fax));
        startActivityForResult(intent, 113);

    }
    /**
     * Without mPrintSection no capabilities can be built, so the tap is ignored. Otherwise
     * mTicket's print section is written into func's ticket first, so the settings screen and
     * later lookups see the current values. PDF-capable MIME types get the Pdf visibility set, and
     * the result returns as request 200.
     */
    public void onClickSettingIcon(View view){

        if(mPrintSection == null) {
            Log.w(TAG, "onClickSettingIcon() mPrintSection=null skip");
            return;
        }

        if(mTicket != null){
            CJT.CloudJobTicket setMTicket =
                    checkNotNull(func).getCloudJobTicket().toBuilder()
                            .setPrint(checkNotNull(mTicket).getPrint()).build();
            checkNotNull(func).setCloudJobTicket(checkNotNull(setMTicket));
        }

        ArrayList<Capabilities> capabilities = SettingUtility.toFaxPrintCapabilities(this, this.mPrintSection, this.mTicket);
        final FaxSendVisibility faxsendVisibility = new FaxSendVisibility(PrintDocumentVisibility.FileType.Others);
        FaxSendVisibility printDocumentVisibility = faxsendVisibility;
        if(SettingActivity.isSupportPdfChangeMode(this, mimeType))
        {
            printDocumentVisibility = new FaxSendVisibility(PrintDocumentVisibility.FileType.Pdf);
        }
        SettingUtility.setVisibility(capabilities, printDocumentVisibility);
        final Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtra("SettingPreferenceFragment_settingParam", (Serializable) capabilities);
        intent.putExtra("SettingActivity_title", R.string.cm_settings);
        intent.putExtra("SettingActivity_modelName", checkNotNull(func).getDevice().getFriendlyName());
        intent.putExtra("extra.uuid", checkNotNull(func).getUuid());
        intent.putExtra("SettingActivity_mime", mimeType);
        startActivityForResult(intent, 200);
    }

    /**
     * The dialog is created only when none is showing. onDismiss clears the reference so it can be
     * shown again.
     */
    private void createSendFaxErrorDialogAndShow() {
        if (mSendFaxErrorDialog == null) {
            mSendFaxErrorDialog = DialogFactory.createSendFaxErrorDialog(this);
            mSendFaxErrorDialog.show(getSupportFragmentManager(), FMTAG_SEND_FAX_ERROR_DIALOG);
        }
    }

    private void createNumberTooLongDialogAndShow() {
        if (mNumberTooLongDialog == null) {
            mNumberTooLongDialog = DialogFactory.createTooLongPhoneNumsErrorDialog(this);
            mNumberTooLongDialog.show(getSupportFragmentManager(), FMTAG_TOO_LONG_NUMBER_ERROR_DIALOG);
        }
    }
    /**
     * updateDialPrefixInfo runs off the main thread; the checks then run in onPostExecute. Prefix
     * mode On or Always uses the prefix number, UNKNOWN shows the error and stops, and any other
     * mode uses no prefix. With no checked page or no number it returns silently.
     */
    public void onClickSendFax(View view){
       new AsyncTaskWithTPE<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                checkNotNull(func).updateDialPrefixInfo();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                /* Checks if any image is selected. */
                final FaxTxPreviewImageList faxSendList = checkNotNull(func).getPreviewImageList();
                final FaxTxFunc gotFunc = checkNotNull(func);
                String preNum = null;
                if (gotFunc.getDialPrefixMode().equals(OidFactory.BrDialPrefix.On) ||
                        gotFunc.getDialPrefixMode().equals(OidFactory.BrDialPrefix.Always)) {
                    preNum = gotFunc.getDialPrefixNum();
                } else if (gotFunc.getDialPrefixMode().equals(OidFactory.BrDialPrefix.UNKNOWN)) {
                    createSendFaxErrorDialogAndShow();
                    return;
                }
                // The numbers are fetched with the chosen prefix argument, so the length check
                // below applies to exactly what getNumList returns for that prefix.
                final ArrayList<String> faxNumList = gotFunc.getSendFaxNumList().getNumList(preNum);

                if (faxSendList.countCheckedItem() < 1) return;
                if (faxNumList.size() < 1) return;

                if (!checkPhoneNumsLength(faxNumList)) {
                    createNumberTooLongDialogAndShow();
                    return;
                }

                String pre;
                // A null prefix is shown as "" in the confirmation dialog.
                if (preNum == null) {
                    pre = "";
                } else {
                    pre = preNum;
                }
                /* Checks all the FAX nums of user selected. */
                showFaxNumListDialog( pre );

            }

           // Any number longer than 40 characters fails the whole list. Example: a 40-character
           // number passes, a 41-character one triggers the too-long dialog.
           private boolean checkPhoneNumsLength(ArrayList<String> faxNumList) {
               List<String> nums = faxNumList;
               for (String num: nums) {
                   if (num.length() > 40) {
                       return false;
                   }
               }
               return true;
           }
        }.execute();

    }
    /**
     * Runs when the number-list dialog is confirmed. The prefix mode is read again from the state
     * loaded by onClickSendFax, and UNKNOWN shows the send error directly. hasFaxed is set before
     * sending, so back no longer asks for confirmation even if the tasks later fail.
     */
    @Override
    public void onClick(FaxNumListDialogFragment dialog) {

        checkNotNull(dialog).dismiss();

        /* Checks if any image is selected. */
        final FaxTxPreviewImageList faxSendList = checkNotNull(func).getPreviewImageList();
        final FaxTxFunc gotFunc = checkNotNull(func);
        String preNum =null;
        if (gotFunc.getDialPrefixMode().equals(OidFactory.BrDialPrefix.On)||
                gotFunc.getDialPrefixMode().equals(OidFactory.BrDialPrefix.Always) ) {
            preNum = checkNotNull(func).getDialPrefixNum();
        } else if (checkNotNull(func).getDialPrefixMode().equals(OidFactory.BrDialPrefix.UNKNOWN)) {

            DialogFactory.createSendFaxErrorDialog(this).show(getSupportFragmentManager(),FMTAG_SEND_FAX_ERROR_DIALOG );
            return;
        }

        final ArrayList<String> faxNumList = checkNotNull(func).getSendFaxNumList().getNumList(preNum);

        hasFaxed=true;
        sendFax(faxSendList, faxNumList);
    }

    /**
     * Works on the clone, so func's list object is not modified. First the "last_content" entries
     * whose number is "-1" are dropped. Then later duplicates with the same name and number are
     * removed, keeping the first. Example: [A:1, B:2, A:1] gives [A:1, B:2]. j runs from the end,
     * so removing an element never skips one that is still to be compared.
     */
    private FaxTxPhoneBookListAdapter.FaxNumList getSendList() {
        FaxTxPhoneBookListAdapter.FaxNumList sendFaxNumList = (FaxTxPhoneBookListAdapter.FaxNumList) checkNotNull(func).getSendFaxNumList().clone();
        //直接番号入力時にlast_contentのデータが残っているため削除する。

        Iterator it = sendFaxNumList.iterator();

        while (it.hasNext()) {
            FaxTxPhoneBookInfo info = (FaxTxPhoneBookInfo) it.next();
            if (info.getName().equals("last_content") && info.getSendNum().equals("-1")) {
                it.remove();
            }
        }

        for (int i = 0; i < sendFaxNumList.size()-1; i++) {
            for (int j = sendFaxNumList.size() - 1; j > i; j--) {
                if (sendFaxNumList.get(j).getName().equals(sendFaxNumList.get(i).getName())  && sendFaxNumList.get(j).getSendNum().equals(sendFaxNumList.get(i).getSendNum())) {
                    sendFaxNumList.remove(j);
                }
            }
        }
        return sendFaxNumList;

    }
    /**
     * The numbers go into a copy of mTicket, so mTicket itself never accumulates vendor items. The
     * date task receives the checked pages as an array and starts SendFaxTask when it succeeds. If
     * the device has no fax adapter, the exception is only logged and no task starts; the
     * analytics log is sent either way.
     */
    private void sendFax(FaxTxPreviewImageList faxSendList, ArrayList<String> faxNumList) {
        CJT.CloudJobTicket ticket = checkNotNull(mTicket);

        ticket = addNumbersToSendFaxTicket(ticket, faxNumList);
        final FuncBase baseFunc = checkNotNull(func);
        try {
            mFaxSendCancelDialog = DialogFactory.createCancelingNoCancel(this);
            // Stored in taskKeeper so onCancel can cancel either stage: the page preparation, or
            // the send through getNextTask.
            taskKeeper.sendFaxTwoTasks = new AddDateOnImageTask(this, new SendFaxTask(baseFunc.getDevice().getFaxTxAdapter(), ticket));
            checkNotNull(taskKeeper.sendFaxTwoTasks).execute(faxSendList.getCheckedSubList().toArray(new FaxTxSendPreviewItem[0]));
        } catch (NotHasCapabilityException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        baseFunc.getDevice();
        ((FaxTxFunc) baseFunc).getSendFaxNumList();
        BfirstLogUtils.sendLogFaxTxInfo(faxTypeForBfirst);
    }

    /** 選択中の画像の有無により、編集ボタンとトグルボタンの有効/無効の切り替えを行う
     *
     */
    public void setEnableOnEditAndToggleFaxButton() {
        /* Gets FaxTxImageList. */
        final FaxTxPreviewImageList faxSendList = checkNotNull(func).getPreviewImageList();
        /* Judges if any items in FaxTxImageList is selected. */
        if (faxEditButton!=null) {
            // Edit and settings need at least one checked page; the toggle only needs a non-empty
            // list. Example: three pages with none checked leaves edit and settings disabled and
            // the toggle enabled.
            if (faxSendList.countCheckedItem() < 1) {
                faxEditButton.setEnabled(false);
                findViewById(R.id.faxsend_settings_button).setEnabled(false);
            } else {
                faxEditButton.setEnabled(true);
                findViewById(R.id.faxsend_settings_button).setEnabled(true);
            }
        }
        if (faxToggleButton!=null) {
            if (faxSendList.isEmpty()) {
                faxToggleButton.setEnabled(false);
            } else {
                faxToggleButton.setEnabled(true);
            }
        }

    }

    /** ボタンの有効/無効の切り替えを行う FAX番号およびプリンタのデバイス名を取得している場合に通常のボタンの活性と同様に設定
     *
     */
    public void setEnableOnSendingFaxButtonIfCanSendFax(){

        // Send is enabled only with at least one checked page, at least one number (fetched
        // without a prefix) and a non-empty device name. The title is refreshed even when the send
        // button does not exist.
        if(faxSendButton!=null){

            final FaxTxPreviewImageList faxSendList = checkNotNull(func).getPreviewImageList();
            final FaxTxPhoneBookListAdapter.FaxNumList numList = checkNotNull(func).getSendFaxNumList();
            final String deviceName = checkNotNull(func).getDevice().getFriendlyName();

            if(faxSendList.countCheckedItem()>=1 &&
                    numList.getNumList(null).size()>=1 &&
                    !deviceName.equals("")) {
                faxSendButton.setEnabled(true);

            }else{

                faxSendButton.setEnabled(false);
            }
            /* トグルパネルのチェックボタンの状態を更新する */
            checkNotNull(togglePanelView).updateCheckButtonEnable();

        }
        setTitle();

    }

    /**
     * The numbers are serialized with Gson through CJTVendorValue and attached as a vendor ticket
     * item with id "com.obvovan.mfc.brprint.vendorid.SendFax". Callers must use the returned
     * ticket.
     */
    private CJT.CloudJobTicket addNumbersToSendFaxTicket(CJT.CloudJobTicket ticket, ArrayList<String> faxNumList) {

        // A new vendor item is appended on every call. sendFax always starts from mTicket, which
        // is never replaced by the result, so each send carries one such item.
        final CJTVendorValue vendorVal = new CJTVendorValue();
        vendorVal.setPhoneNumbers(faxNumList);

        final Gson gson = new Gson();
        String faxNums = gson.toJson(vendorVal);

        final CJT.CloudJobTicket.Builder ticketBuilder = ticket.toBuilder();
        ticketBuilder.getPrintBuilder().addVendorTicketItemBuilder().setId("com.obvovan.mfc.brprint.vendorid.SendFax")
                .setValue(faxNums);
        return checkNotNull(ticketBuilder.build());
    }

    /** FaxSend画面の「以下が選択されています(枚数)」を切り替える **/
    public void setTitle() {
        /* Judges if image exists in Fax printed area. */
       final FaxTxPreviewImageList faxSendList = checkNotNull(func).getPreviewImageList();
       // With pages present, the title shows a two-line message at 14sp with the checked count as
       // the format argument. With no pages, it falls back to the default fax label at 16sp.
       if(actionBar == null) return;
       final TextView actionBarLabel = (TextView)actionBar.getCustomView().findViewById(R.id.action_bar_title);
            if (faxSendList.size() > 0) {
                int selectedImageCount = faxSendList.countCheckedItem();

                final String titleMessage = getString(R.string.message_will_sent) + "\n" + getString(R.string.message_selected_images);
                actionBarLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                actionBarLabel.setText(String.format(titleMessage, selectedImageCount));
            }else{

                actionBarLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                actionBarLabel.setText(getString(R.string.fax_preview_fax));   }
    }


    /**
     * Check-all or uncheck-all is applied to the preview unless the screen is finishing.
     */
    private final PreviewViewControlPanel.OnClickCheckButtonLister onClickCheckButtonLister = new PreviewViewControlPanel.OnClickCheckButtonLister() {
        @Override
        public void OnClickCheckButton(boolean isCheckAll) {
            boolean isFinishing = isFinishing();
            if(isFinishing) return;
            TouchPreviewView.setAllCheck(touchPreviewView, isCheckAll);
        }
    };

    /**
     * The settings button follows whether any preview item is checked.
     * setEnableOnEditAndToggleFaxButton also writes this button, and the later call wins.
     */
    private final PreviewOnCheckedChangeListener previewOnCheckedChangeListener = new PreviewOnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(PreviewItemInterface item, boolean isChecked) {
            final TouchPreviewView touchPreviewView = FaxTxActivity.this.touchPreviewView;
            final boolean canEnable = TouchPreviewView.getCheckedItemCount(touchPreviewView) > 0;
            setSettingButtonEnabled(canEnable);
        }
    };

    /**
     * Any cloud conversion or preview task in the keeper is cancelled, whichever dialog was
     * cancelled. The keeper never clears these references, and cancelling a finished AsyncTask has
     * no effect.
     */
    @Override
    public void onCancel(ProgressDialogFragment dialog) {
        final String tag = dialog.getTag();

        final CloudConverterTaskBase cloudTask = taskKeeper.getCloudTask();
        if(cloudTask != null){
            cloudTask.cancel(true);
        }

        final FaxTxActivityResultUtils.FaxTxCreatePreviewTask createPreviewTask = taskKeeper.getCreatePreviewTask();
        if(createPreviewTask != null){
            createPreviewTask.cancel(true);
        }

        final FaxTxActivityResultUtils.FaxTxChangePreviewTask changePreviewTask = taskKeeper.getChangePreviewTask();
        if(changePreviewTask != null){

            changePreviewTask.cancel(true);
        }

        // Cancelling the preparation dialog shows the "canceling" dialog and cancels the date
        // task; its onCancelled deletes the partial files and dismisses that dialog. Cancelling
        // the sending dialog stops only SendFaxTask.
        final AddDateOnImageTask sendFaxTwoTasksProgressTask = taskKeeper.getSendFaxTwoTasks();
        if (sendFaxTwoTasksProgressTask != null) {
            if (FMTAG_ADD_IMAGE_PROCESSING_CANCEL_DIALOG.equals(tag)) {
                if (mFaxSendCancelDialog == null) {
                    mFaxSendCancelDialog = DialogFactory.createCancelingNoCancel(this);
                }
                mFaxSendCancelDialog.show(getSupportFragmentManager(), FMTAG_SEND_FAX_CANCEL_DIALOG);
                sendFaxTwoTasksProgressTask.cancel(true);
            } else if (FMTAG_SEND_FAX_PROCESSING_CANCEL_DIALOG.equals(tag)) {
                final SendFaxTask sendFaxTask = sendFaxTwoTasksProgressTask.getNextTask();
                if (sendFaxTask != null) {
                    sendFaxTask.cancel(true);
                }
            }
        }

        /**
         * プレビューの割当を中断した場合は、前画面に戻る
         */
        if(FaxTxActivityResultUtils.FMTAG_CHANGE_PREVIEW_DIALOG.equals(tag)
                || FaxTxActivityResultUtils.FMTAG_CREATE_PREVIEW_DIALOG.equals(tag)){
            // Cancelling the preview creation or change dialog throws away every page, the cache
            // and the numbers, then ends with RESULT_CANCELED.
            if(isFinishing()) return;
            FaxTxPreviewImageList previewItemList = checkNotNull(func).getPreviewImageList();
            previewItemList.deleteAllTempBitmapFile();
            previewItemList.clearAll();
            gcCacheFiles();
            checkNotNull(func).resetSendFaxImageAndNums();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Runs for every alert dialog. Besides clearing the duplicate guards and reopening the filer
     * after a missing-source error, it re-enables settings for PDF documents on API level 21 and
     * above.
     */
    @Override
    public void onDismiss(AlertDialogFragment dialog) {
        String tag = dialog.getTag();

        if(FMTAG_SEND_FAX_ERROR_DIALOG.equals(tag)){
            mSendFaxErrorDialog = null;
        }
        if(FMTAG_TOO_LONG_NUMBER_ERROR_DIALOG.equals(tag)){
            mNumberTooLongDialog = null;
        }
        if (FMTAG_DIALOG_FILE_NOT_FOUND.equals(tag)){
            checkNotNull(func).resetSendFaxImage();

            Intent intent = new Intent(this, FilerMainActivity.class);
            intent.putExtra("extra.uuid", uuid);
            intent.setAction(Intent.ACTION_PICK);
            intent.putExtra("documentTitle", getString(R.string.fax_preview_fax));
            startActivityForResult(intent, 113);

        }

        int sdk_int= Build.VERSION.SDK_INT;
        if("application/pdf".equals(mimeType) && sdk_int > 20) {

            findViewById(R.id.faxsend_settings_button).setEnabled(true);
        }
    }

    /**
     * Reads only the items of the list passed in, which for the edit button are the checked pages.
     */
    private boolean isSrcFilesExists(FaxTxPreviewImageList faxTxImageList){

        // Every item's source URI must open and yield at least one byte. A missing file, a read
        // error or an empty stream makes the whole check false.
        for(final FaxTxSendPreviewItem item : faxTxImageList){
            InputStream inputStream = null;
            try{
                inputStream = getContentResolver().openInputStream(item.getSourceBitmapUri());
                if (inputStream.read() != -1){
                    continue;
                } else{
                    return false;
                }

            }catch(FileNotFoundException e){
                return false;
            }catch(IOException e){
                return false;
            }finally{
                if(inputStream != null){
                    try {
                        inputStream.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }

        }
        return true;
    }

    /**
     * FAXの送信時にタイムスタンプの付与を実行するタスク
     */
    private class AddDateOnImageTask extends ProgressDialogTaskBase<FaxTxSendPreviewItem, ArrayList<File>> {

        /**
         * throwable records why preparation failed. retList collects the files created so far, so
         * onCancelled can delete them. progress counts processed pages for the horizontal bar.
         */
        private Throwable throwable = null;
        private SendFaxTask nextTask = null;
        ArrayList<File> retList = new ArrayList<File>();
        int progress = 0;

        public AddDateOnImageTask(FaxTxActivity activity, SendFaxTask nextTask) {
            // The dialog tag is what onCancel compares to tell the preparation stage from the
            // sending stage.
            super(DialogFactory.createFaxTxPreProcessingDialog(FaxTxActivity.this));
            this.nextTask = nextTask;
            super.setDialogTag(FMTAG_ADD_IMAGE_PROCESSING_CANCEL_DIALOG);
            super.setFragmentManager(getSupportFragmentManager());
        }
        public SendFaxTask getNextTask() {
            return nextTask;
        }

        @Override
        protected ArrayList<File> doInBackground(FaxTxSendPreviewItem... items) {
            File faxImageDir = TheDir.FaxTxFunc.getDir();
            try {
                // A null array yields an empty list and no error, so onPostExecute then starts
                // SendFaxTask with zero files.
                if (items == null) return retList;
                super.setProgressMax(items.length);
                // The horizontal progress dialog appears only when there is at least one page.
                if (super.getProgressMax() != 0) {
                    showHorizontalProgressDialog();
                }
                for (FaxTxSendPreviewItem item : items) {
                    // Each page is written into the FaxTxFunc cache directory, which gcCacheFiles
                    // later empties. Progress is published after each file, for example 1 of 3,
                    // then 2 of 3.
                    File createdFile = item.createSentImageWithoutDate(faxImageDir);
                    retList.add(createdFile);
                    progress++;
                    publishProgress(progress);
                }
            } catch(IOException ex) {
                throwable = ex;
                return null;
            } catch(Throwable e) {
                TheApp.failThrowable(TAG, e);
                throwable = e;
                return null;
            }
            return retList;
        }

        @Override
        protected void onPostExecute(ArrayList<File> fileList) {
            super.onPostExecute(fileList);
            // Sending starts only with no error, a result list and a follow-up task; every other
            // outcome shows the creation error dialog.
            if (throwable == null && fileList != null && nextTask != null) {
                nextTask.execute(fileList.toArray(new File[0]));

            } else if (throwable != null){
                final FragmentManager fm = getFragmentManager();
                if(fm != null) {
                    DialogFactory.createCreatingFaxPjlErrorDialog(FaxTxActivity.this).show(fm, FMTAG_CREATE_FAX_PJL_ERROR_DIALOG);
                }
            } else {
                final FragmentManager fm = getFragmentManager();
                if(fm != null) {
                    DialogFactory.createCreatingFaxPjlErrorDialog(FaxTxActivity.this).show(fm, FMTAG_CREATE_FAX_PJL_ERROR_DIALOG);
                }
            }
        }
        /**
         * Marks the task as failed, deletes every file created so far and empties the list, then
         * closes the "canceling" dialog opened by onCancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            throwable = new IOException("Cancelled");
            for (File file: retList) {
                if (!file.delete()) {
                    Log.w(TAG, String.format("File(%s) delete failed", file.getPath()));
                }
            }
            retList.clear();
            if (mFaxSendCancelDialog != null) {
                mFaxSendCancelDialog.dismiss();
            }
        }
    }

    /**
     * FAX送信コマンドを実行するタスク
     */
    private class SendFaxTask extends FilePrintTaskBase {
        /**
         * Uses the sending dialog and its tag so onCancel can find it. Both the print timer task
         * and resetPrintTimeoutTask are replaced with no-ops.
         */
        public SendFaxTask(GenericPrinterAdapter printerAdapter, CJT.CloudJobTicket ticket) {
            super(FaxTxActivity.this, checkNotNull(getSupportFragmentManager()), printerAdapter, ticket);
            setDialogTag(FMTAG_SEND_FAX_PROCESSING_CANCEL_DIALOG);
            setDialogFragment(DialogFactory.createFaxSendingProgressDialog(FaxTxActivity.this));
            printTimeroutTask = new TimerTask() {
                @Override
                public void run() {/* Nothing to do. */}
            };
        }

        @Override
        public void resetPrintTimeoutTask() {
            /** 何もしない */
        }

        /**
         * Error code 11 shows the send-fax error, 99 shows nothing, and any other failure or a
         * null response shows the fax-data creation error. Success shows nothing.
         */
        @Override
        protected void onPostExecute(ResponseFeed responseFeed) {
            super.onPostExecute(responseFeed);
            if ((responseFeed == null || !responseFeed.success)) {
                if (responseFeed != null && responseFeed.errorCode == 11) {
                    final FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        DialogFactory.createSendFaxErrorDialog(FaxTxActivity.this).show(fm, FMTAG_SEND_FAX_ERROR_DIALOG);
                    }
                } else if (responseFeed != null && responseFeed.errorCode == 99) {
                    // エラーダイアログは表示しない
                } else {
                    final FragmentManager fm = getFragmentManager();
                    if(fm != null) {
                        DialogFactory.createCreatingFaxPjlErrorDialog(FaxTxActivity.this).show(fm, FMTAG_CREATE_FAX_PJL_ERROR_DIALOG);
                    }

                }
            } else if ((responseFeed == null)) {
                final FragmentManager fm = getFragmentManager();
                if(fm != null) {
                    DialogFactory.createCreatingFaxPjlErrorDialog(FaxTxActivity.this).show(fm, FMTAG_CREATE_FAX_PJL_ERROR_DIALOG);
                }
            }
        }

    }

    /**
     * FAX関係のタスクを保持する保持クラス
     */
    public static class FaxTxTaskKeeper {
        /**
         * Holds at most one task of each kind. Setting a new task replaces the reference, so
         * onCancel can reach only the latest of each.
         */
        private FaxTxActivityResultUtils.FaxTxCreatePreviewTask createPreviewTask;
        private CloudConverterTaskBase cloudTask;
        private FaxTxActivityResultUtils.FaxTxChangePreviewTask changePreviewTask;
        /**
         * Assigned directly by sendFax, as the activity can reach this private field. It holds the
         * head of the two-stage send chain.
         */
        private AddDateOnImageTask sendFaxTwoTasks;

        public FaxTxActivityResultUtils.FaxTxCreatePreviewTask getCreatePreviewTask() {
            return createPreviewTask;
        }

        public void setCreatePreviewTask(FaxTxActivityResultUtils.FaxTxCreatePreviewTask createPreviewTask) {
            this.createPreviewTask = createPreviewTask;
        }

        public CloudConverterTaskBase getCloudTask() {
            return cloudTask;
        }

        public void setCloudTask(CloudConverterTaskBase cloudTask) {
            this.cloudTask = cloudTask;
        }

        public FaxTxActivityResultUtils.FaxTxChangePreviewTask getChangePreviewTask() {
            return changePreviewTask;
        }

        public void setChangePreviewTask(FaxTxActivityResultUtils.FaxTxChangePreviewTask changePreviewTask) {
            this.changePreviewTask = changePreviewTask;
        }

        public AddDateOnImageTask getSendFaxTwoTasks() {
            return sendFaxTwoTasks;
        }
    }

    /**
     * No menu is inflated; returning true only keeps the options menu enabled, while the action
     * bar content comes from the custom view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // do nothing except return true
        return true;
    }
}
