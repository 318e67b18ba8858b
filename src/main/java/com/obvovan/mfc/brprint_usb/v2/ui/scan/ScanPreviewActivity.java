/*
 * Shows scanned pages passed in as a URI list and lets the user edit them, save them as PDF or
 * JPEG, or share them as PDF or JPEG. onCreate builds a ScanPrevewActivityControl from the intent,
 * and updatePreviewView wires the preview, control panel, action bar and footer buttons to that
 * control. The save and share buttons open a JPEG-or-PDF dialog whose answer comes back through
 * onClick(AlertDialogFragment, int), which tells the dialogs apart by fragment tag. PDFs are
 * written by SavePdfTask, JPEG saving runs on a plain thread, and JPEG sharing runs inline. The
 * isSavedOrShared flag is set by those paths and cleared when an edit replaces the pages; it
 * decides whether Back leaves at once or asks first.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.scan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.rx.MakePdfTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.copy.EdittorItem;
import com.obvovan.mfc.brprint_usb.v2.ui.edit.EditPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.CreatedMediaScanner;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.PreviewViewControlPanel;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.edittor.edit.paper.PointFF;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.preview.ScaleMode;
import com.obvovan.mfc.edittor.preview.TouchPreviewParams;
import com.obvovan.mfc.edittor.preview.TouchPreviewView;
import com.obvovan.sdk.pdflocal.R;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.cardinalsolutions.android.arch.autowire.SaveInstance;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@AndroidLayout(2131361901)
public class ScanPreviewActivity extends ActivityBase implements AlertDialogFragment.OnClickListener {
    /**
     * Log tag, also passed to TheApp.failThrowable when a background step throws.
     */
    private static final String TAG = "" + ScanPreviewActivity.class.getSimpleName();

    /**
     * Fragment tags double as dialog identities: onClick compares dialog.getTag() against these
     * constants, so each one must stay distinct or a button press would run the wrong branch.
     */
    private static final String FMTAG_DIALOG_JPEG_OR_PDF =
            "jpegorpdf.fialog." + ScanPreviewActivity.class.getName();

    private static final String FMTAG_DIALOG_JPEG_OR_PDF_SHAREAS =
            "shareas.jpegorpdf.fialog." + ScanPreviewActivity.class.getName();

    private static final String FMTAG_DIALOG_SAVING =
            "saving.dialog." + ScanPreviewActivity.class.getName();

    private static final String FMTAG_DIALOG_CHECKSAVE =
            "check.saving.dialog." + ScanPreviewActivity.class.getName();

    /**
     * Required extra holding the scanned images as an ArrayList of Uri; loadFromIntent reads it
     * with getParcelableArrayListExtra and builds the control from it.
     */
    public static final String EXTRA_M_DATA = "extra." + ScanPreviewActivity.class.getName() + ".data";

    /**
     * Optional int extras that override the control's base DPI per axis; when one is absent the
     * control's own value is kept.
     */
    public static final String EXTRA_O_DPI_X = "extra." + ScanPreviewActivity.class.getName() + ".dpi.x";

    public static final String EXTRA_O_DPI_Y = "extra." + ScanPreviewActivity.class.getName() + ".dpi.y";

    // 編集画面のリクエストコード
    private static final int RQCODE_EDIT = 1;

    /**
     * Alias for this activity, so anonymous listeners, tasks and the JPEG thread can reach a
     * Context without qualifying it.
     */
    private final Context context = this;

    /**
     * Single fragment manager used for every dialog shown here, including the progress and error
     * dialogs raised from SavePdfTask.
     */
    private final FragmentManager fm = Preconditions.checkNotNull(super.getSupportFragmentManager());

    @AndroidView(R.id.execButton)
    private Button execButton;

    @AndroidView(R.id.shareAsButton)
    private ImageButton shareAsButton;

    /**
     * Footer holding the save and share buttons; hidden while a single page is shown full screen
     * and shown again in pager mode.
     */
    @AndroidView(R.id.layoutfooterExecNfcArea)
    private RelativeLayout layoutfooterExecNfcArea;

    @AndroidView(R.id.preview_panel)
    private PreviewViewControlPanel togglePanelView;

    @AndroidView(R.id.previewview)
    private TouchPreviewView touchPreviewView;

    /**
     * Captured in updatePreviewView; the view-mode listener and setTitle read it afterwards, so
     * updatePreviewView must run before either of them.
     */
    private ActionBar actionBar;

    @SaveInstance
    private ScanPrevewActivityControl activityControl;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When this boolean resource is false, the screen is locked to portrait before any view is
        // configured.
        if (!getResources().getBoolean(2130968584)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Order matters: updatePreviewView dereferences activityControl, so the intent must be
        // loaded first. An IOException while building the control ends the activity through
        // failIntentArgument.
        try {
            loadFromIntent(getIntent());
            updatePreviewView();
        } catch (IOException e) {
            failIntentArgument("some err");
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.returnTopActivity(this, false);
    }

    /**
     * Back is handled in two stages. From a single enlarged page it only returns to the pager.
     * From the pager it leaves directly once something was saved or shared; otherwise it shows the
     * not-saved dialog, whose positive button finishes the activity in onClick.
     */
    @Override
    public void onBackPressed() {
        // 画像単体表示中は一覧表示に戻す
        if (Preconditions.checkNotNull(touchPreviewView).getViewMode().equals(TouchPreviewView.ViewMode.ImageView)) {
            Preconditions.checkNotNull(touchPreviewView).setViewMode(TouchPreviewView.ViewMode.PagerView);
            return;
        }
        if (isSavedOrShared) {
            super.onBackPressed();
        } else {
            DialogFactory.createScanFilesNotSaveDialog(this)
                    .show(fm, ScanPreviewActivity.FMTAG_DIALOG_CHECKSAVE);
        }
    }

    // 保存または共有済みかどうかを判定するためのフラグ
    private boolean isSavedOrShared = false;

    /**
     * Runs from onCreate and again after an edit returns new pages. Each call rebuilds the preview
     * params from the control's current list and re-sets the listeners and title, so the screen
     * always reflects the latest pages.
     */
    private void updatePreviewView() {
        actionBar = getSupportActionBar();
        loadActionBar();

        // プレビュービューのパラメータをセット
        final TouchPreviewView previewView = Preconditions.checkNotNull(touchPreviewView);
        final ScanPrevewActivityControl control = Preconditions.checkNotNull(activityControl);
        // Params wrap the control's current item list; checkboxes stay hidden because pages cannot
        // be selected on this screen.
        final TouchPreviewParams params = new TouchPreviewParams(control.getScanImageItemList());
        params.setCheckboxVisiblity(View.GONE);
        previewView.setParams(params);
        // プレビューモードを指定
        previewView.setViewMode(ScaleMode.UNKNOWN);
        // プレビューをリフレッシュ
        previewView.invalidate();

        // プレビュービューのコントロールパネルを更新
        final PreviewViewControlPanel panel = Preconditions.checkNotNull(togglePanelView);
        // The control panel's check buttons are hidden for the same reason, and the panel is bound
        // to this preview view so it can drive it.
        panel.setVisibilityCheckButtons(View.GONE);
        panel.setTouchPreviewView(previewView);

        // プレビュービューのViewモード変更リスナーを登録
        Preconditions.checkNotNull(touchPreviewView).setViewModeChangeListener(new TouchPreviewView.ViewModeChangeListener() {
            public void change(TouchPreviewView.ViewMode viewMode) {
                if(viewMode.equals(TouchPreviewView.ViewMode.ImageView)) {
                    // 画像単体表示への移行時
                    Preconditions.checkNotNull(layoutfooterExecNfcArea).setVisibility(View.GONE);

                    // アクションバー自動非表示
                    Preconditions.checkNotNull(actionBar).hide();
                    // コントロールパネルが表示中であれば非表示に
                    if(Preconditions.checkNotNull(togglePanelView).isVisible()) {
                        Preconditions.checkNotNull(togglePanelView).setVisibility(View.GONE);
                    }
                } else {
                    // 一覧表示への移行時
                    Preconditions.checkNotNull(layoutfooterExecNfcArea).setVisibility(View.VISIBLE);
                    // アクションバーを表示
                    Preconditions.checkNotNull(actionBar).show();
                }

            }
        });

        // 保存ボタンの設定
        final Button execButton = Preconditions.checkNotNull(this.execButton);
        // Save and share both open the same JPEG-or-PDF dialog; which flow runs is decided later
        // from the dialog's tag.
        execButton.setOnClickListener(onClickSaveButtonListener);
        execButton.setText(2131624052);
        // ここまで

        // 共有ボタンの設定
        final ImageButton shareAsButton = Preconditions.checkNotNull(this.shareAsButton);
        shareAsButton.setOnClickListener(onClickSareAsButtonListener);
        shareAsButton.setImageResource(2131165666);
        // ここまで

        setTitle(control.getScanImageItemList());
    }

    /**
     * Joins two strings with a newline and uses the result as a format string that receives the
     * page count. For example, three items put 3 into its placeholder; a null list counts as 0.
     */
    private void setTitle(List<EdittorItem> edittorItems) {
        String title = getString(2131624097) + "\n" + getString(2131624098);
        int pageCount = edittorItems != null ? edittorItems.size() : 0;

        final TextView textView = (TextView) Preconditions.checkNotNull(actionBar)
                .getCustomView().findViewById(R.id.action_bar_title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setText(String.format(title, pageCount));
    }

    /**
     * Replaces the standard action bar contents with a custom view. The title first shows a count
     * of 0 until setTitle runs with the real list. The view with id action_bar_back starts the
     * edit flow, and action_bar_menu toggles the control panel.
     */
    private void loadActionBar() {
        final ActionBar actionBar = Preconditions.checkNotNull(this.actionBar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(2131361935);

        final View abCustom = actionBar.getCustomView();

        final TextView textView = (TextView) abCustom.findViewById(R.id.action_bar_title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        String title = getString(2131624097) + "\n" + getString(2131624098);
        String pageCount = String.format(title, 0);
        textView.setText(pageCount);

        // 編集ボタンの設定
        abCustom.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchPreviewView == null) {
                    return;
                }

                // Ignores taps while the last task is still running. Because the PDF save and
                // share tasks are stored in the same field, a running PDF job also blocks the edit
                // flow.
                if (task != null && AsyncTaskWithTPE.Status.RUNNING.equals(task.getStatus())) {
                    Log.w(TAG, "now running ignored.");
                    return;
                }

                task = new StartEditPreviewActivityTask().execute();
            }
        });

        // メニューボタンの設定
        abCustom.findViewById(R.id.action_bar_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PreviewViewControlPanel panel = togglePanelView;
                if (panel == null)
                {
                    return;
                }
                panel.toggle();
            }
        });
    }

    /**
     * Most recently started background task, either the edit loader or a PDF job. It is used for
     * the running check above and cancelled in onDestroy; the JPEG save thread is not stored here.
     */
    private AsyncTaskWithTPE<?, ?, ?> task;

    /**
     * Returns false when there is no intent or no URI list, and true when the control already
     * exists (restored state) or was just built. DPI example: if the control's base is 300 by 300
     * and the intent carries only dpi.x as 200, the result is 200 by 300. The cast to int drops
     * any fraction of the existing value.
     */
    private boolean loadFromIntent(Intent intent) throws IOException {
        if (intent == null) {
            return false;
        }

        if (activityControl != null) {
            return true;
        }

        ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(EXTRA_M_DATA);
        if (uriList == null) {
            return false;
        }

        if (activityControl == null) {
            activityControl = ScanPrevewActivityControl.createFromUriList(this, uriList);
            final ScanPrevewActivityControl control = this.activityControl;
            final PointFF baseDpi = control.getBaseDpi();
            baseDpi.x = intent.getIntExtra(EXTRA_O_DPI_X, (int) baseDpi.x);
            baseDpi.y = intent.getIntExtra(EXTRA_O_DPI_Y, (int) baseDpi.y);
            control.setBaseDpi(baseDpi);
        }

        return true;
    }

    /**
     * Prepares edit-ready copies of the pages off the UI thread, then opens EditPreviewActivity
     * for a result. A throwable is reported through failThrowable and kept so that onPostExecute
     * can end the activity.
     */
    private class StartEditPreviewActivityTask extends AsyncTaskWithTPE<Void, Void, ArrayList<EdittorItem>> {

        private Throwable throwable;

        @Override
        protected ArrayList<EdittorItem> doInBackground(Void... params) {
            ArrayList<EdittorItem> list = null;
            try {
                list = Preconditions.checkNotNull(activityControl)
                        .getScanImageItemListForEdit(context);
            } catch (Throwable t) {
                TheApp.failThrowable(TAG, t);
                this.throwable = t;
            }
            return list;
        }

        @Override
        protected void onPostExecute(final ArrayList<EdittorItem> list) {
            super.onPostExecute(list);

            // If the activity is already finishing, the edit screen is not launched.
            if (isFinishing()) {
                return;
            }

            if (throwable != null) {
                finish();
                return;
            }

            // An empty or null list with no error leaves the user on this screen without further
            // action.
            if (list == null || list.isEmpty()) {
                return;
            }

            Intent intent = new Intent();
            intent.putExtra(EditPreviewActivity.EXTRA_M_EDITTOR_ITEM_LIST, list);
            // The edit screen is opened with zoom disabled and marked as coming from a scan.
            intent.putExtra(EditPreviewActivity.EXTRA_O_DISABLE_ZOOMFUNC, true);
            intent.putExtra(EditPreviewActivity.EXTRA_O_BOOLEAN_FROM_SCAN, true);
            intent.setClass(context, EditPreviewActivity.class);
            startActivityForResult(intent, RQCODE_EDIT);
        }
    }

    /**
     * Only RQCODE_EDIT is handled here, and resultCode is ignored. New pages are applied only when
     * data is present, the UPDATED extra is true and the item list extra is non-null; otherwise
     * the current pages stay. The saved flag is cleared before the list check, so an updated
     * result with no list still counts as unsaved. Any throwable is reported rather than rethrown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case RQCODE_EDIT: {
                    if (data == null) {
                        return;
                    }

                    final boolean isUpdated = data.getBooleanExtra(EditPreviewActivity.EXTRA_M_BOOLEAN_UPDATED, false);
                    if (!isUpdated) {
                        return;
                    }

                    // 置き換えるので保存フラグをオフ
                    isSavedOrShared = false;

                    // 編集後のアイテムリストを取得
                    @SuppressWarnings("unchecked")
                    ArrayList<EdittorItem> list = (ArrayList<EdittorItem>) data
                            .getSerializableExtra(EditPreviewActivity.EXTRA_M_EDITTOR_ITEM_LIST);
                    if (list == null) {
                        Log.w(TAG, "onActivityResult()>RQCODE_EDIT>EXTRA_M_EDITTOR_ITEM_LIST=null skip");
                        return;
                    }

                    Preconditions.checkNotNull(activityControl).setScanImageItemListFromEdit(list);
                    updatePreviewView();
                }
                break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }

        } catch (Throwable t) {
            TheApp.failThrowable(TAG, t);
        }
    }

    /**
     * 「保存」ボタンのタップリスナ
     */
    private final View.OnClickListener onClickSaveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that arrive while the activity is finishing are dropped.
            if (isFinishing()) {
                return;
            }
            Log.i(TAG, "onClick(SaveButton)");
            // Passes true here and false for share. The two dialogs are later told apart only by
            // the tag given to show.
            DialogFactory.createJpegOrPdfDialog(context, true)
                    .show(fm, FMTAG_DIALOG_JPEG_OR_PDF);
        }
    };

    /**
     * Share button listener. It opens the same dialog as save under the share tag, so onClick
     * takes the sharing branch.
     */
    private final View.OnClickListener onClickSareAsButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isFinishing()) {
                return;
            }
            DialogFactory.createJpegOrPdfDialog(context, false)
                    .show(fm, FMTAG_DIALOG_JPEG_OR_PDF_SHAREAS);
        }
    };

    /**
     * PDFを作成し、保存時はMediaScannerに通知するタスク.
     */
    private class SavePdfTask extends MakePdfTaskBase<EdittorItem> {
        /**
         * Selects save or share behaviour: the progress dialog chosen in the constructor, and
         * whether the result is reported to the media scanner.
         */
        boolean isSave = false;

        /**
         * Hands the base task its progress dialog, the dialog tag and the fragment manager before
         * execute is called. A save shows the scan-saving dialog; a share shows a sharing dialog
         * without cancel.
         */
        public SavePdfTask(final Context context, final File newstFile, boolean isSave) {
            super(context, newstFile);
            setDialogFragment(isSave
                    ? DialogFactory.createScanSavingDialog(context, 2131624657)
                    : DialogFactory.createSharingDialogNoCancel(context));
            setDialogTag(FMTAG_DIALOG_SAVING);
            setFragmentManager(fm);
            this.isSave = isSave;
        }

        /**
         * A throwable or a null file shows an error alert. A successful save registers the file
         * with the media scanner so it appears in galleries. The subclasses in onClick call this
         * first and then stop on the same error condition, so their toasts and share intents only
         * follow success.
         */
        @Override
        protected void onPostExecute(File file) {
            if (super.getThrowable() != null || file == null) {
                final FragmentManager fm = ScanPreviewActivity.this.fm;
                new AlertDialogFragment.Builder(ScanPreviewActivity.this.context)
                        .setTitle(2131624227)
                        .setMessage(2131624226)
                        .setPositiveButton(2131624548)
                        .createDialog()
                        .show(fm, "scan.save.pdf.error");

            } else if (isSave){
                new CreatedMediaScanner(ScanPreviewActivity.this.context).scanFile(file.getPath());
            }

            super.onPostExecute(file);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the edit loader or PDF job so its onPostExecute does not act on a destroyed
        // activity.
        if (this.task != null) {
            this.task.cancel(true);
        }
    }

    /**
     * Button handler for every AlertDialogFragment shown here, dispatched by tag. In both format
     * dialogs, which equal to 1 means PDF and 0 means JPEG; any other value is only logged.
     */
    @Override
    public void onClick(AlertDialogFragment dialog, int which) {
        final String tag = dialog.getTag();

        if (FMTAG_DIALOG_JPEG_OR_PDF.equals(tag)) {
            final ScanPrevewActivityControl control = this.activityControl;
            if (control == null) {
                return;
            }
            switch (which) {
                case 1: {
                    //PDF選択
                    final List<EdittorItem> items = control.getScanImageItemList();
                    // The PDF file name is derived from the current time by the control.
                    final File dst = control.createPdfFileName(new Date());
                    task = new SavePdfTask(this.context, dst, true) {
                        @Override
                        protected void onPostExecute(File result) {
                            super.onPostExecute(result);

                            // The toast and the save log run only after a successful write.
                            if (result == null || super.getThrowable() != null) {
                                return;
                            }
                            List<Uri> uri = new ArrayList<>();
                            uri.add(Uri.fromFile(result));
                            BfirstLogUtils.sendLogScanSaveShareInfo(true, false, uri);
                            Toast.makeText(ScanPreviewActivity.this.context, 2131624072, Toast.LENGTH_SHORT).show();
                        }
                    };
                    ((SavePdfTask) task).setPdfDpi((int) activityControl.getBaseDpi().x);
                    ((SavePdfTask) task).execute(items.toArray(new EdittorItem[items.size()]));
                    // Set right after the task is started, before its outcome is known.
                    isSavedOrShared = true;
                }
                break;

                case 0: {
                    //JPEG選択
                    final ProgressDialogFragment scanningDialog = DialogFactory.createScanSavingDialog(context, 2131624656);
                    scanningDialog.show(fm, FMTAG_DIALOG_SAVING);
                    // control.save writes the JPEG files off the UI thread. On success the
                    // printable bitmap URIs are collected for the save log, and the toast is
                    // posted through runOnUiThread because Toast must be shown on the UI thread.
                    final Thread toTask = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Context context = ScanPreviewActivity.this.context;
                            final FragmentManager fm = ScanPreviewActivity.this.fm;
                            try {
                                control.save(context, new Date());
                                List<Uri> uriList = new ArrayList<>();
                                for(EdittorItem i: control.getScanImageItemList()) {
                                    uriList.add(i.getPrintableBitmapUri());
                                }
                                BfirstLogUtils.sendLogScanSaveShareInfo(true, true, uriList);
                                scanningDialog.dismiss();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, 2131624072, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (IOException e) {
                                // Dialogが表示中だとSaveのDialogを閉じれないので
                                scanningDialog.dismiss();
                                DialogFactory.createInternalErrorDialogNoCancel(context)
                                        .show(fm, "scan.save.jpeg.error");
                            }
                        }
                    });
                    toTask.start();
                    // As with PDF, the flag is set when the thread starts, not when it finishes.
                    isSavedOrShared = true;
                }
                break;
                default: {
                    Log.i(TAG, "sss=" + which);
                }
            }
        }
        else if (FMTAG_DIALOG_JPEG_OR_PDF_SHAREAS.equals(tag)) {
            final ScanPrevewActivityControl control = this.activityControl;
            if (control == null) {
                return;
            }
            switch (which) {
                case 1: {
                    //PDF選択
                    final List<EdittorItem> sfl = control.getScanImageItemList();
                    // Uses the share-specific file name, and isSave is false, so the file is not
                    // reported to the media scanner.
                    final File fname = control.createSharePdfFileName(new Date());
                    task = new SavePdfTask(this.context, fname, false) {
                        @Override
                        protected void onPostExecute(File file) {
                            super.onPostExecute(file);
                            if (file == null || super.getThrowable() != null) {
                                return;
                            }

                            // The intent is built from fname, the same file the task wrote. The
                            // chooser is started, and the share logged, only when some activity
                            // can handle the send intent.
                            Intent intent = generateIntent(fname, "application/pdf");
                            Intent chooser = Intent.createChooser(intent, getResources().getString(2131624668));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(chooser);
                                List<Uri> uri = new ArrayList<>();
                                uri.add(Uri.fromFile(file));
                                BfirstLogUtils.sendLogScanSaveShareInfo(false, false, uri);
                            }
                        }
                    };
                    ((SavePdfTask) task).execute(sfl.toArray(new EdittorItem[sfl.size()]));
                    isSavedOrShared = true;
                }
                break;
                case 0: {
                    //JPEG選択
                    List<Uri> shareJpegFileList = activityControl.createShareJpegFile(context, new Date());
                    Intent intent = null;
                    switch (shareJpegFileList.size()) {
                        case 0: {
                                new AlertDialogFragment.Builder(context)
                                    .setTitle(2131624227)
                                    .setMessage(2131624226)
                                    .createDialog()
                                    .show(fm, "scan.save.jpeg.error");
                            }
                            return;

                        case 1:
                            intent = generateIntent(shareJpegFileList.get(0), "image/jpeg");
                            break;
                                                    
                        default:
                            intent = generateIntent((ArrayList<Uri>)shareJpegFileList, "image/jpeg");
                            break;
                    }
                    Intent chooser = Intent.createChooser(intent, getResources().getString(2131624666));
                    
                    // With no app able to receive the intent, nothing opens and nothing is logged,
                    // but the flag below is still set.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(chooser);
                        List<Uri> uri = new ArrayList<>();
                        for(EdittorItem i: activityControl.getScanImageItemList()) {
                            uri.add(i.getPrintableBitmapUri());
                        }
                        BfirstLogUtils.sendLogScanSaveShareInfo(false, true, uri);
                     }
                    isSavedOrShared = true;
                }
                break;
                default: {
                    Log.i(TAG, "sss=" + which);
                }
            }
        }
        else if (FMTAG_DIALOG_CHECKSAVE.equals(tag)) {
            // Only the positive button leaves the screen; any other button just closes the dialog.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                ScanPreviewActivity.this.finish();
            }
        }
    }

    /**
     * A null file or an empty type returns a bare intent with no action or stream. From API 24 on,
     * the file is exposed through the app's FileProvider, with authority package name plus
     * ".fileProvider", because handing a file URI to another app throws there. Older releases pass
     * the file URI directly.
     */
    private Intent generateIntent(File extra_stream, String type) {
        Intent intent_result = new Intent();
        if(extra_stream == null || TextUtils.isEmpty(type))
            return intent_result;

        intent_result.setAction(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri extra_auth_uri = FileProvider.getUriForFile(context, getPackageName() + ".fileProvider", extra_stream);
            intent_result.putExtra(Intent.EXTRA_STREAM, extra_auth_uri);
        } else {
            intent_result.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(extra_stream));
        }
        intent_result.setType(type);

        return intent_result;
    }

    /**
     * Converts the URI to a File by its path, so this only works for file-scheme URIs. For
     * example, a file URI with path /x/scan1.jpg becomes the file /x/scan1.jpg and then takes the
     * File overload.
     */
    private Intent generateIntent(Uri extra_stream, String type) {
        if(extra_stream == null || TextUtils.isEmpty(type))
            return (new Intent());
        return generateIntent(new File(extra_stream.getPath()), type);
    }

    /**
     * Multi-file variant. A null or empty list, or an empty type, returns a bare intent. Otherwise
     * each URI's path is turned into a FileProvider URI on API 24 and above, and the list is sent
     * as an EXTRA_STREAM parcelable array under ACTION_SEND_MULTIPLE.
     */
    private Intent generateIntent(ArrayList<Uri> extra_stream, String type) {
        Intent intent_result = new Intent();
        if(extra_stream == null || extra_stream.size() == 0 || TextUtils.isEmpty(type))
            return intent_result;

        intent_result.setAction(Intent.ACTION_SEND_MULTIPLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ArrayList<Uri> extra_auth_uri_list = new ArrayList<> ();
            for (Uri extra_list : extra_stream) {
                extra_auth_uri_list.add(FileProvider.getUriForFile(context, getPackageName() + ".fileProvider", new File(extra_list.getPath())));
            }
            intent_result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, extra_auth_uri_list);
        } else {
            intent_result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, extra_stream);
        }
        intent_result.setType(type);

        return intent_result;
    }
}
