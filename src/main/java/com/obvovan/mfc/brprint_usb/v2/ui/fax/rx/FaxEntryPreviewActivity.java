/*
 * Shows, prints and saves as PDF the pages of one received fax. onCreate finds the FaxRxFunc named
 * by the UUID extra in the application's function list and takes the entry. It then either reuses
 * pages the function still holds after a re-creation or starts GetFaxImagesTask. Fetched pages go
 * into items and into the function, and showPages enables the buttons. Print and PDF both read
 * items, and the task field holds the most recently started task, which onPause and onCancel
 * cancel.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.rx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.NotHasCapabilityException;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.rx.FaxPreviewItem;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.rx.GetFaxImagesTaskBase;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.rx.MakePdfTaskBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxRxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.print.FilePrintTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.preview.ScaleMode;
import com.obvovan.mfc.edittor.preview.TouchPreviewParams;
import com.obvovan.mfc.edittor.preview.TouchPreviewView;
import com.obvovan.mfc.phoenix.fax.FaxEntry;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * One received fax: its pages are fetched from the device and decoded (the device marks the fax
 * read when it is fetched), shown, printed with the fax-print ticket and saved as PDF. Opened by
 * FaxRxActivity with request 100; answers RESULT_OK once the pages were shown.
 */
@AndroidLayout(R.layout.fax_entry_preview)
public class FaxEntryPreviewActivity extends ActivityBase
        implements AlertDialogFragment.OnDismissListener, ProgressDialogFragment.OnCancelListener {

    private static final String TAG = "" + FaxEntryPreviewActivity.class.getSimpleName();

    /** The FaxEntry (Serializable) to show. */
    public static final String EXTRA_FAX_ENTRY = "extra." + FaxEntryPreviewActivity.class.getName() + ".fax.entry";

    /**
     * onDismiss and onCancel tell the dialogs apart by these tags.
     */
    private static final String FMTAG_GET_IMAGES_DIALOG = "fmtag.get.images.dialog" + FaxEntryPreviewActivity.class.getSimpleName();
    private static final String FMTAG_GET_IMAGES_ERROR_DIALOG = "fmtag.get.images.error.dialog" + FaxEntryPreviewActivity.class.getSimpleName();
    private static final String FMTAG_PRINT_DIALOG = "fmtag.print.dialog" + FaxEntryPreviewActivity.class.getSimpleName();
    private static final String FMTAG_SAVE_PDF_DIALOG = "fmtag.save.pdf.dialog" + FaxEntryPreviewActivity.class.getSimpleName();
    private static final String FMTAG_SAVE_PDF_ERROR_DIALOG = "fmtag.save.pdf.error.dialog" + FaxEntryPreviewActivity.class.getSimpleName();

    @AndroidView(R.id.fax_entry_preview_pages)
    private TouchPreviewView previewView;

    @AndroidView(R.id.fax_entry_preview_print_button)
    private Button printButton;

    @AndroidView(R.id.fax_entry_preview_pdf_button)
    private Button pdfButton;

    /**
     * Every task and dialog on this screen is shown through this one manager.
     */
    private final FragmentManager fm = Preconditions.checkNotNull(getSupportFragmentManager());

    private FaxRxFunc func = null;

    private FaxEntry entry = null;

    private final ArrayList<FaxPreviewItem> items = new ArrayList<>();

    /**
     * Only the last started task is kept. Starting a print or PDF while another task runs replaces
     * the reference, so a later cancel reaches only the newest task.
     */
    private AsyncTaskWithTPE<?, ?, ?> task = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is set up unless the application reports ready.
        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }
        final Intent intent = getIntent();
        // A missing UUID, one not in the function list, or a function that is not a FaxRxFunc all
        // end the screen through failIntentArgument.
        final UUID uuid = (UUID) intent.getSerializableExtra("extra.uuid");
        final FuncBase funcBase = uuid != null ? getApplicationContext().getFuncList().get(uuid) : null;
        if (!(funcBase instanceof FaxRxFunc)) {
            failIntentArgument("not FaxRxFunc");
            return;
        }
        func = (FaxRxFunc) funcBase;
        entry = (FaxEntry) intent.getSerializableExtra(EXTRA_FAX_ENTRY);
        if (entry == null) {
            failIntentArgument("no " + EXTRA_FAX_ENTRY);
            return;
        }
        setTitle(entry.getCallerId() != null ? entry.getCallerId() : "");
        // Print and PDF stay disabled until showPages has pages to offer.
        setButtonsEnabled(false);
        Preconditions.checkNotNull(printButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print();
            }
        });
        Preconditions.checkNotNull(pdfButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePdf();
            }
        });

        // After a re-creation the pages decoded before are still held by the function.
        final List<FaxPreviewItem> held = func.getFaxItemList();
        // Held pages are reused only when the activity is re-created. A fresh start always fetches
        // again, even if the function still holds a list.
        if (savedInstanceState != null && held != null && !held.isEmpty()) {
            items.addAll(held);
            showPages();
        } else {
            task = new GetFaxImagesTask(this).execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing pause cancels; a pause with the screen still alive leaves the task
        // running.
        if (isFinishing() && task != null) {
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the single-page image view for the pager, and only a second back
        // closes the screen.
        if (previewView != null && TouchPreviewView.ViewMode.ImageView.equals(previewView.getViewMode())) {
            previewView.setViewMode(TouchPreviewView.ViewMode.PagerView);
            return;
        }
        super.onBackPressed();
    }

    private void setButtonsEnabled(final boolean enabled) {
        Preconditions.checkNotNull(printButton).setEnabled(enabled);
        Preconditions.checkNotNull(pdfButton).setEnabled(enabled);
    }

    private void showPages() {
        final TouchPreviewView view = Preconditions.checkNotNull(previewView);
        final TouchPreviewParams params = new TouchPreviewParams(items);
        params.setCheckboxVisiblity(View.GONE);
        view.setParams(params);
        view.setViewMode(ScaleMode.UNKNOWN);
        view.invalidate();
        // An empty result leaves nothing to print or save, so the buttons stay off.
        setButtonsEnabled(!items.isEmpty());
        // Set once pages are shown; until then the activity keeps the platform's default
        // RESULT_CANCELED.
        setResult(Activity.RESULT_OK);
    }

    /** The decoded pages go to the device with the function's fax-print ticket. */
    private void print() {
        final FaxRxFunc func = Preconditions.checkNotNull(this.func);
        // A locked print function only gets a toast, and no task starts.
        if (func.isMIsPrintLocked()) {
            Toast.makeText(this, R.string.faxentry_print_locked, Toast.LENGTH_LONG).show();
            return;
        }
        final List<File> files = pageFiles();
        try {
            // If the device lacks the capability, the exception is only logged: no message is
            // shown and task keeps its old value.
            final FilePrintTaskBase printTask = new FilePrintTaskBase(this, fm, func.getDevice().getPrinterAdapter(), func.getCloudJobTicket());
            printTask.setDialogFragment(DialogFactory.createPrintProgressDialog(this));
            printTask.setDialogTag(FMTAG_PRINT_DIALOG);
            task = printTask.execute(files.toArray(new File[0]));
        } catch (NotHasCapabilityException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /** The pages as one PDF in the fax save folder, named after the receive time of this copy. */
    private void savePdf() {
        final File dir = TheDir.FaxSave.getDir();
        // A folder that can't be made is only logged, and the PDF task still starts.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "can't make " + dir);
        }
        // The name is Fax, fourteen digits for the current year down to the second, and .pdf.
        // Locale.US keeps the digits ASCII whatever the device language.
        final String name = "Fax" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".pdf";
        final Context context = this;
        final MakePdfTaskBase<FaxPreviewItem> pdfTask = new MakePdfTaskBase<FaxPreviewItem>(this, new File(dir, name)) {
            @Override
            protected void onPostExecute(final File file) {
                super.onPostExecute(file);
                if (isFinishing()) {
                    return;
                }
                // A null file or any throwable recorded by the task counts as failure and gets the
                // error dialog; otherwise the toast names the file's path.
                if (file == null || getThrowable() != null) {
                    new AlertDialogFragment.Builder(context)
                            .setMessage(R.string.faxentry_save_pdf_error)
                            .setPositiveButton(android.R.string.ok)
                            .createDialog()
                            .show(fm, FMTAG_SAVE_PDF_ERROR_DIALOG);
                } else {
                    Toast.makeText(context, getString(R.string.faxentry_saved_pdf, file.getPath()), Toast.LENGTH_LONG).show();
                }
            }
        };
        pdfTask.setDialogFragment(DialogFactory.createSavingDialog(this));
        pdfTask.setDialogTag(FMTAG_SAVE_PDF_DIALOG);
        pdfTask.setFragmentManager(fm);
        // The array is a snapshot of items at the time of the tap.
        task = pdfTask.execute(items.toArray(new FaxPreviewItem[0]));
    }

    private List<File> pageFiles() {
        final List<File> files = new ArrayList<>();
        for (FaxPreviewItem item : items) {
            final Uri uri = item.getPrintableBitmapUri();
            // Items without a printable URI or path are skipped, so fewer files than pages can be
            // printed. The path is used as a file path whatever the URI scheme.
            if (uri != null && uri.getPath() != null) {
                files.add(new File(uri.getPath()));
            }
        }
        return files;
    }

    @Override
    public void onDismiss(final AlertDialogFragment dialog) {
        // Without its pages the screen has nothing to show.
        if (FMTAG_GET_IMAGES_ERROR_DIALOG.equals(dialog.getTag()) && !isFinishing()) {
            finish();
        }
    }

    /**
     * The cancel of any progress dialog cancels the current task. Only the fetch dialog's cancel
     * also closes the screen; a cancelled print or PDF leaves the pages on view.
     */
    @Override
    public void onCancel(final ProgressDialogFragment dialog) {
        // Read into a local so the check and the cancel use the same task.
        final AsyncTaskWithTPE<?, ?, ?> task = this.task;
        if (task != null) {
            task.cancel(true);
        }
        if (FMTAG_GET_IMAGES_DIALOG.equals(dialog.getTag()) && !isFinishing()) {
            finish();
        }
    }

    private class GetFaxImagesTask extends GetFaxImagesTaskBase {

        GetFaxImagesTask(final Context context) {
            // The base task gets a new empty list plus the function and the entry, which onCreate
            // has already checked are not null.
            super(context, new ArrayList<FaxPreviewItem>(), Preconditions.checkNotNull(func), Preconditions.checkNotNull(entry));
            setDialogFragment(DialogFactory.createConnectingToMFC(context));
            setDialogTag(FMTAG_GET_IMAGES_DIALOG);
            setFragmentManager(fm);
        }

        @Override
        protected void onPostExecute(final List<FaxPreviewItem> result) {
            super.onPostExecute(result);
            // Cleared first, so a later onCancel or onPause has no finished task to cancel.
            task = null;
            if (isFinishing()) {
                return;
            }
            // A null result means the fetch failed. The error dialog, built from the task's
            // throwable, ends the screen through onDismiss when it is dismissed.
            if (result == null) {
                DialogFactory.createFaxRxImageError(FaxEntryPreviewActivity.this, getThrowable())
                        .show(fm, FMTAG_GET_IMAGES_ERROR_DIALOG);
                return;
            }
            items.clear();
            items.addAll(result);
            // A separate copy goes to the function so that a re-created activity can show these
            // pages without fetching again.
            Preconditions.checkNotNull(func).setFaxItemList(new ArrayList<>(result));
            showPages();
        }
    }
}
