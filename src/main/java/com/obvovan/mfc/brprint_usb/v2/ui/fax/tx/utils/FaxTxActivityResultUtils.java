/*
 * Turns each result the fax-send screen gets back from the picker, scanner, editor, phone book and
 * settings screens into changes to the activity's preview page list, its send-number list or its
 * job ticket. Image results go to startCreatePreview, which builds a virtual printer from the
 * print section and runs a background task that appends the new pages. Document results are first
 * converted to page images by a cloud or local adapter, whose completion callback feeds the same
 * path. Settings results rewrite the ticket and remember the previous one. When media size or dpi
 * changed, they either redo every page with the change task or, if pages were edited, ask the user
 * first. Each background task is handed to the task keeper just before it runs, and both tasks
 * report failure through showImageError.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.conv.CapabilityInterface;
import com.obvovan.mfc.brprint_usb.v2.conv.ClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudHttpClient;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfLocalAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.text.TextClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.text.TextJobTicket;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxCloudImageConverter;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxPhoneBookInfo;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxPreviewImageList;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxSendPreviewItem;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterException;
import com.obvovan.mfc.brprint_usb.v2.ui.edit.EditPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxPhoneNumbersActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.FilerMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.Capabilities;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingUtility;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;

import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull;

/**
 * The results FaxTxActivity gets from the screens it opens: pages from the file picker (photos,
 * or documents converted to page images), from a scan and from the editor; numbers from the phone
 * book; paper size and quality from the settings. Pages become FaxTxSendPreviewItems through the
 * fax virtual printer (page image at the ticket's size and 200 dpi, then black and white).
 */
public class FaxTxActivityResultUtils {

    /**
     * Log tag used by the helpers and by both static task classes.
     */
    private static final String TAG = "" + FaxTxActivityResultUtils.class.getSimpleName();

    /** Progress dialog while new pages are prepared; cancelling it leaves the screen. */
    public static final String FMTAG_CREATE_PREVIEW_DIALOG = "fmtag.create.preview.dialog" + FaxTxActivityResultUtils.class.getSimpleName();
    /** Progress dialog while the pages are redone for new settings or edits; cancelling it leaves the screen. */
    public static final String FMTAG_CHANGE_PREVIEW_DIALOG = "fmtag.change.preview.dialog" + FaxTxActivityResultUtils.class.getSimpleName();
    /**
     * Shared by both tasks' error dialogs; showImageError picks which dialog is shown under it.
     */
    private static final String FMTAG_CREATE_IMAGE_ERROR_DIALOG = "fmtag.create.image.error.dialog" + FaxTxActivityResultUtils.class.getSimpleName();
    /**
     * Set on the document converter in startConvertDocument as the tag of its progress dialog.
     */
    private static final String FMTAG_CONVERT_DIALOG = "fmtag.convert.dialog" + FaxTxActivityResultUtils.class.getSimpleName();
    /** The tag FaxTxActivity#onClick answers: delete the edits and redo the pages, or keep the old paper size. */
    private static final String FMTAG_EDITED_IMAGE_DELETE_DIALOG = "edited.image.delete.dialog";

    /**
     * Id of the vendor ticket item holding the PDF conversion mode; the value "Local" selects
     * on-device conversion, and a change of this value alone is enough to convert a PDF again.
     */
    private static final String PDF_CONVERT_MODE = "pdf_convert_mode";

    /**
     * Owner of the ticket, print section, function and views that every result method reads and
     * writes.
     */
    private final FaxTxActivity activity;

    /**
     * Receives each task started here just before its execute call.
     */
    private final FaxTxActivity.FaxTxTaskKeeper taskKeeper;

    public FaxTxActivityResultUtils(FaxTxActivity activity, FaxTxActivity.FaxTxTaskKeeper taskKeeper) {
        this.activity = activity;
        this.taskKeeper = taskKeeper;
    }

    /**
     * The fax virtual printer for a print section: its paper size, margins and fit, pages turned
     * to the paper's orientation, written to the fax working folder. Pages are drawn at the
     * quality's horizontal dpi both ways (200 x 200): FaxTxSendPreviewItem halves their lines for
     * Standard (STD, 200 x 100).
     */
    public static VirtualPrinter reCreateMyVirtualPrinter(FaxTxActivity activity, CJT.PrintTicketSection printTicketSection) {
        // Works on a builder copy, so the section passed in is not changed.
        final CJT.PrintTicketSection.Builder print = printTicketSection.toBuilder();
        // Overrides whatever orientation the section carried.
        print.getPageOrientationBuilder().setType(CDD.PageOrientation.Type.AUTO);
        // Copying horizontal into vertical gives square pixels whatever vertical dpi the section
        // had; a 200 x 100 section becomes 200 x 200.
        print.getDpiBuilder().setVerticalDpi(print.getDpi().getHorizontalDpi());
        // A fresh ticket holding only this print section; no other section of the activity's
        // ticket is carried over.
        final CJT.CloudJobTicket ticket = CJT.CloudJobTicket.newBuilder().setPrint(print).build();
        // The printer's out folder is the fax working folder, the same one startConvertDocument
        // prepares and FaxTxCreatePreviewTask puts its temp files in.
        return new VirtualPrinter(activity, new VirtualPrinter.VpOption(checkNotNull(ticket))
                .setOutDir(TheDir.FaxTxFunc.getDir()));
    }

    /***************************************************************************
     * results
     **************************************************************************/

    /** Photos (their URIs) or one document (converted to page images first) from the picker. */
    public void onGalleryActivityResult(int resultCode, Intent data, CJT.PrintTicketSection print) {
        // Any code other than the photo and three document codes, cancel included, falls through
        // and does nothing.
        if (resultCode == FilerMainActivity.ResultCodeFrom.PHOTO_RESULT.getCode()) {
            final ArrayList<String> uriStrings = data.getStringArrayListExtra("imageUri");
            // A null or empty list starts no task.
            if (uriStrings == null || uriStrings.isEmpty()) {
                return;
            }
            final List<Uri> uris = new ArrayList<>();
            // Strings are parsed in list order, and the pages are later appended in that same
            // order.
            for (String s : uriStrings) {
                uris.add(Uri.parse(s));
            }
            startCreatePreview(uris, print);
        } else if (resultCode == FilerMainActivity.ResultCodeFrom.DOCUMENT_TXT_RESULT.getCode()
                || resultCode == FilerMainActivity.ResultCodeFrom.DOCUMENT_OFF_RESULT.getCode()
                || resultCode == FilerMainActivity.ResultCodeFrom.DOCUMENT_PDF_RESULT.getCode()) {
            // All three document kinds share one path; the result code picks the job ticket and
            // adapter there.
            startConvertDocument(resultCode, data, print);
        }
    }

    /** The scanned pages (file paths) of FaxTxScanActivity. */
    public void onScanActivityResult(int resultCode, Intent data, CJT.PrintTicketSection print) {
        // A cancelled scan adds nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // A missing or empty path array starts no task.
        final String[] paths = data.getStringArrayExtra("CopyMainActivity_scanFilePaths");
        if (paths == null || paths.length == 0) {
            return;
        }
        final List<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // Each path becomes a file URI, so scans go through the same create task as gallery
            // photos.
            uris.add(Uri.fromFile(new File(path)));
        }
        startCreatePreview(uris, print);
    }

    /**
     * The edited pages come back as copies: each replaces the page with its id, and the edited
     * pages are redone to black and white.
     */
    @SuppressWarnings("unchecked")
    public void onEditActivityResult(int resultCode, Intent data, CJT.PrintTicketSection print) {
        // Nothing happens unless the editor returned OK and reports a change; a missing flag
        // counts as unchanged.
        if (resultCode != Activity.RESULT_OK || !data.getBooleanExtra(EditPreviewActivity.EXTRA_M_BOOLEAN_UPDATED, false)) {
            return;
        }
        final Serializable extra = data.getSerializableExtra(EditPreviewActivity.EXTRA_M_EDITTOR_ITEM_LIST);
        // instanceof also rejects a null extra.
        if (!(extra instanceof List)) {
            return;
        }
        final FaxTxPreviewImageList list = checkNotNull(activity.getFunc()).getPreviewImageList();
        final List<FaxTxSendPreviewItem> edited = new ArrayList<>();
        for (FaxTxSendPreviewItem item : (List<FaxTxSendPreviewItem>) extra) {
            // Each returned copy gets the activity set as its context before it is put into the
            // list or redrawn.
            item.setFaxtxContext(activity);
            // Matched by image uuid, not by position; a returned item whose uuid is no longer in
            // the list is dropped and not redone.
            final int index = list.indexOf(item.getImageUuid());
            if (index >= 0) {
                list.set(index, item);
                edited.add(item);
            }
        }
        // If no item matched, the edited flag stays as it was and no task starts.
        if (edited.isEmpty()) {
            return;
        }
        // Set before the redo, so a later paper-size change asks before discarding edits (see
        // onSettingActivityResult).
        activity.setMIsFaxSendPreviewEdited(true);
        // Only the matched pages are redrawn, not the whole list.
        startChangePreview(edited, print);
    }

    /** The numbers chosen in the phone book join the send list. */
    @SuppressWarnings("unchecked")
    public void onPhoneNumbersActivityResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // A null or non-list extra is ignored.
        final Serializable extra = data.getSerializableExtra(FaxTxPhoneNumbersActivity.EXTRA_M_PHONE_BOOKS_LIST);
        if (!(extra instanceof List)) {
            return;
        }
        final FaxTxFunc func = checkNotNull(activity.getFunc());
        for (FaxTxPhoneBookInfo info : (List<FaxTxPhoneBookInfo>) extra) {
            // Each entry is appended as it comes; entries already in the send list are not checked
            // for here.
            func.getSendFaxNumList().add(info);
        }
        final FaxTxPhoneBookListAdapter adapter = activity.getPhoneBookAdapter();
        // Without an adapter, only the list changes.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * New paper size and quality. With pages on screen a change redoes them; edited pages are
     * only dropped after the user agrees (FaxTxActivity#onClick).
     */
    public void onSettingActivityResult(int resultCode, Intent data) {
        // applySettings has already replaced the activity's and the function's tickets before any
        // check below; it returns the ticket from before, or null when nothing was applied.
        final CJT.CloudJobTicket old = applySettings(resultCode, data);
        // Only media size or dpi count here; a change of the PDF mode alone, or no change, redoes
        // no page.
        if (old == null || !pageChanged(old, checkNotNull(activity.mTicket))) {
            return;
        }
        // With no pages on screen there is nothing to redo, though the new ticket stays applied.
        if (checkNotNull(activity.getFunc()).getPreviewImageList().isEmpty()) {
            return;
        }
        // Edited pages would lose their edits, so the redo waits for the dialog answer; unedited
        // pages are redone at once with the new ticket.
        if (activity.mIsFaxSendPreviewEdited) {
            DialogFactory.createEditedImageDeleteDialog(activity)
                    .show(activity.getSupportFragmentManager(), FMTAG_EDITED_IMAGE_DELETE_DIALOG);
        } else {
            refreshIfEditedImageNotDelete(activity.mTicket);
        }
    }

    /**
     * For a PDF the pages are the PDF's own: after a change of paper size, quality or conversion
     * mode the document is converted again.
     */
    public void onPdfSettingActivityResult(int resultCode, Intent data, Intent pdfData) {
        // Same ticket update as onSettingActivityResult, including mPreTicket and the paper size
        // view.
        final CJT.CloudJobTicket old = applySettings(resultCode, data);
        final CJT.CloudJobTicket now = activity.mTicket;
        if (old == null || now == null) {
            return;
        }
        // Converts again when size, dpi or the mode string differs; two tickets with no mode item
        // both give "" and compare equal.
        if (!pageChanged(old, now) && pdfConvertMode(old.getPrint()).equals(pdfConvertMode(now.getPrint()))) {
            return;
        }
        final FaxTxPreviewImageList list = checkNotNull(activity.getFunc()).getPreviewImageList();
        // Every page is dropped, temp bitmap files first, because the new conversion makes all
        // pages again.
        list.deleteAllTempBitmapFile();
        list.clearAll();
        // The edits go with the pages, without asking, so the flag is reset.
        activity.setMIsFaxSendPreviewEdited(false);
        // pdfData is the picker result kept by the caller, run again as a PDF result with the new
        // print section.
        startConvertDocument(FilerMainActivity.ResultCodeFrom.DOCUMENT_PDF_RESULT.getCode(), pdfData, now.getPrint());
    }

    /** Redoes every page for the ticket's paper size and quality, dropping the edits. */
    public void refreshIfEditedImageNotDelete(CJT.CloudJobTicket ticket) {
        if (ticket == null) {
            return;
        }
        final FaxTxPreviewImageList list = checkNotNull(activity.getFunc()).getPreviewImageList();
        // A snapshot of the current pages; the task sets its results back by uuid, so pages
        // removed meanwhile are skipped.
        final List<FaxTxSendPreviewItem> items = new ArrayList<>(list);
        if (items.isEmpty()) {
            return;
        }
        // Only the print section of the given ticket is used.
        startChangePreview(items, ticket.getPrint());
    }

    /***************************************************************************
     * helpers
     **************************************************************************/

    /**
     * Writes the settings' paper size, quality and PDF conversion mode into the activity's and
     * the function's ticket; the ticket before is kept as mPreTicket and returned (null: nothing
     * came back).
     */
    @SuppressWarnings("unchecked")
    private CJT.CloudJobTicket applySettings(int resultCode, Intent data) {
        // A cancelled settings screen or missing data changes nothing and returns null.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        final Serializable extra = data.getSerializableExtra("SettingPreferenceFragment_settingParam");
        final CJT.CloudJobTicket old = activity.mTicket;
        // Without a current ticket, or a print section to read the capabilities against, nothing
        // is changed.
        if (!(extra instanceof List) || old == null || activity.mPrintSection == null) {
            return null;
        }
        // The chosen capabilities become a print section built against the activity's fax print
        // section; only its media size, dpi and PDF mode are used below.
        final CJT.PrintTicketSection set = SettingUtility.fromFaxPrintCapabilities(
                activity.mPrintSection, (List<Capabilities>) extra).getPrint();

        // Starts from the current print section, so every other field keeps its value.
        final CJT.PrintTicketSection.Builder print = old.getPrint().toBuilder();
        // A field the settings left unset stays as it was.
        if (set.hasMediaSize()) {
            print.setMediaSize(set.getMediaSize());
        }
        if (set.hasDpi()) {
            print.setDpi(set.getDpi());
        }
        // An empty mode means the settings carried none. Only an existing item with that id is
        // updated and none is added, so if the current ticket has no such item, the mode is not
        // applied.
        final String mode = pdfConvertMode(set);
        if (mode.length() > 0) {
            for (int i = 0; i < print.getVendorTicketItemCount(); i++) {
                if (PDF_CONVERT_MODE.equals(print.getVendorTicketItem(i).getId())) {
                    print.setVendorTicketItem(i, print.getVendorTicketItem(i).toBuilder().setValue(mode));
                }
            }
        }
        final CJT.CloudJobTicket ticket = checkNotNull(old.toBuilder().setPrint(print).build());
        // The previous ticket is stored before it is replaced, so mPreTicket and the return value
        // are the same object.
        activity.mPreTicket = old;
        activity.mTicket = ticket;
        final FaxTxFunc func = checkNotNull(activity.getFunc());
        // The function's ticket keeps its own other sections and takes only the new print section.
        func.setCloudJobTicket(checkNotNull(func.getCloudJobTicket().toBuilder().setPrint(ticket.getPrint()).build()));
        // The paper size view shows the new ticket before any decision to redo pages.
        activity.setPaperSizeView(ticket);
        return old;
    }

    /**
     * True when media size or dpi differ, compared by value as messages; e.g. the same paper at a
     * different dpi counts as a change.
     */
    private static boolean pageChanged(CJT.CloudJobTicket a, CJT.CloudJobTicket b) {
        return !a.getPrint().getMediaSize().equals(b.getPrint().getMediaSize())
                || !a.getPrint().getDpi().equals(b.getPrint().getDpi());
    }

    /**
     * The first item with the id wins; with none, the result is the empty string, which callers
     * treat as no mode.
     */
    private static String pdfConvertMode(CJT.PrintTicketSection print) {
        for (CJT.VendorTicketItem item : print.getVendorTicketItemList()) {
            if (PDF_CONVERT_MODE.equals(item.getId())) {
                return item.getValue();
            }
        }
        return "";
    }

    private void startCreatePreview(List<Uri> uris, CJT.PrintTicketSection print) {
        // A printer is built from the given section each time, so pages follow that section rather
        // than reading the activity's ticket.
        final FaxTxCreatePreviewTask task = new FaxTxCreatePreviewTask(activity, reCreateMyVirtualPrinter(activity, print));
        taskKeeper.setCreatePreviewTask(task);
        // The array keeps list order, which becomes page order.
        task.execute(uris.toArray(new Uri[0]));
    }

    private void startChangePreview(List<FaxTxSendPreviewItem> items, CJT.PrintTicketSection print) {
        // Same printer setup as startCreatePreview, with the given section.
        final FaxTxChangePreviewTask task = new FaxTxChangePreviewTask(activity, reCreateMyVirtualPrinter(activity, print));
        taskKeeper.setChangePreviewTask(task);
        task.execute(items.toArray(new FaxTxSendPreviewItem[0]));
    }

    /**
     * Converts a text, Office or PDF document into page images at the fax paper size and 200 dpi,
     * then makes the pages from them. A PDF is converted on the phone when the ticket's conversion
     * mode says "Local".
     */
    private void startConvertDocument(int resultCode, Intent data, CJT.PrintTicketSection print) {
        // No document URI means no conversion and no dialog.
        final Uri uri = data.getData();
        if (uri == null) {
            return;
        }
        // Conversion uses a ticket holding only the print section.
        final CJT.CloudJobTicket cjt = checkNotNull(CJT.CloudJobTicket.newBuilder().setPrint(print).build());
        final CloudConvertJobTicket jobTicket;
        final ClientAdapter<? extends CapabilityInterface> client;
        if (resultCode == FilerMainActivity.ResultCodeFrom.DOCUMENT_TXT_RESULT.getCode()) {
            // All three document kinds are converted at 200 dpi on both axes.
            jobTicket = new TextJobTicket().setCloudJobTicket(cjt).setXdpi(200).setYdpi(200);
            client = new TextClientAdapter(activity);
        } else if (resultCode == FilerMainActivity.ResultCodeFrom.DOCUMENT_PDF_RESULT.getCode()) {
            jobTicket = new PdfJobTicket().setCloudJobTicket(cjt).setXdpi(200).setYdpi(200);
            // Exact, case-sensitive match on "Local"; any other mode, or none, uses the cloud
            // adapter over HTTP.
            client = "Local".equals(pdfConvertMode(print)) ? new PdfLocalAdapter()
                    : new PdfClientAdapter(activity, new CloudHttpClient(new DefaultHttpClient()));
        } else {
            // An Office result may carry a prepared job ticket in its extras. Its cloud ticket and
            // dpi are overwritten here, and without one a new ticket is used.
            final Object office = data.getExtras() != null ? data.getExtras().get("extra.officejobticket") : null;
            jobTicket = (office instanceof OfficeJobTicket ? (OfficeJobTicket) office : new OfficeJobTicket())
                    .setCloudJobTicket(cjt).setXdpi(200).setYdpi(200);
            client = new OfficeClientAdapter(activity, new CloudHttpClient(new DefaultHttpClient()));
        }
        final FragmentManager fm = checkNotNull(activity.getSupportFragmentManager());
        final File cacheDir = TheDir.FaxTxFunc.getDir();
        // A folder that can't be made is only logged; the conversion still starts.
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            Log.w(TAG, "can't make " + cacheDir);
        }
        // When conversion finishes, the converter's output list is copied and passed with the same
        // print section to startCreatePreview, so converted pages take the same path as photos.
        final FaxTxCloudImageConverter converter = new FaxTxCloudImageConverter(activity, fm, cacheDir, uri,
                data.getType(), jobTicket, client, DialogFactory.createOfficeConvertDialog(activity)) {
            @Override
            protected void setConvertedImageOnView() {
                startCreatePreview(new ArrayList<>(getOutputAdapter().getOutList()), print);
            }
        };
        converter.setDialogTag(FMTAG_CONVERT_DIALOG);
        // Registered before execute, like the preview tasks.
        taskKeeper.setCloudTask(converter);
        converter.execute();
    }

    /***************************************************************************
     * tasks
     **************************************************************************/

    /**
     * Makes one page per image: a colour copy of the image (what the editor changes), the page
     * the virtual printer draws from it, and its black-and-white preview; the pages join the
     * preview list in order when all are made.
     */
    public static class FaxTxCreatePreviewTask extends ProgressDialogTaskBase<Uri, List<FaxTxSendPreviewItem>> {

        private final FaxTxActivity activity;
        private final VirtualPrinter vp;
        /**
         * Set in doInBackground on failure and read in onPostExecute to pick the error dialog.
         */
        private Throwable throwable = null;

        public FaxTxCreatePreviewTask(FaxTxActivity activity, VirtualPrinter vp) {
            // Each task gets its own pre-processing dialog, shown under the create tag.
            super(DialogFactory.createFaxTxPreProcessingDialog(activity), activity.getSupportFragmentManager());
            setDialogTag(FMTAG_CREATE_PREVIEW_DIALOG);
            this.activity = activity;
            this.vp = vp;
        }

        @Override
        protected List<FaxTxSendPreviewItem> doInBackground(Uri... uris) {
            final List<FaxTxSendPreviewItem> items = new ArrayList<>();
            try {
                // One progress step per image.
                setProgressMax(uris.length);
                showHorizontalProgressDialog();
                final Point page = vp.getPageSizePx();
                // Loads each source within the longer page side on both axes; for a 1700 x 2200
                // page, images load within 2200 x 2200, which fits either orientation.
                final int max = Math.max(page.x, page.y);
                int progress = 0;
                for (Uri uri : uris) {
                    // Cancelling becomes an IOException, so it takes the failure path below.
                    if (isCancelled()) {
                        throw new IOException("task canceled");
                    }
                    final File dir = vp.getOutDir();
                    // Temp files go in the printer's out folder, and deleteOnExit asks for them to
                    // be removed at normal JVM exit as well.
                    final File colorFile = File.createTempFile("faxcolor", ".jpg.cache", dir);
                    colorFile.deleteOnExit();
                    final Bitmap bitmap = BitmapUtil.loadBitmap(activity, uri, max, max);
                    // The bitmap is recycled even if writing fails.
                    try {
                        writeJpeg(bitmap, colorFile);
                    } finally {
                        bitmap.recycle();
                    }
                    final Uri colorUri = Uri.fromFile(colorFile);
                    final File resultFile = File.createTempFile("faxpage", ".jpg.cache", dir);
                    resultFile.deleteOnExit();
                    final Uri resultUri = Uri.fromFile(resultFile);
                    // The printer draws the colour copy onto a page and writes that page to
                    // resultFile through PageAdapter.
                    vp.print(new PageAdapter(colorUri, resultUri));
                    // The item keeps the original URI, the colour copy and the printed page.
                    items.add(FaxTxSendPreviewItem.createBwImageInstance(activity, uri, colorUri, resultUri, vp, false));
                    publishProgress(++progress);
                }
                // Returned only when every image succeeded; nothing joins the preview list until
                // onPostExecute.
                return items;
            } catch (IOException | VirtualPrinterException e) {
                Log.w(TAG, "create preview", e);
                throwable = e;
            } catch (Throwable e) {
                TheApp.failThrowable(TAG, e);
                throwable = e;
            }
            // After any failure, the printable files of pages made so far are deleted and null
            // reports the failure, so no partial result reaches the list.
            for (FaxTxSendPreviewItem item : items) {
                item.deletePrintableBitmapFile();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<FaxTxSendPreviewItem> items) {
            super.onPostExecute(items);
            // A finishing activity gets neither pages nor a dialog.
            if (activity.isFinishing()) {
                return;
            }
            if (items == null) {
                showImageError(activity, getFragmentManager(), throwable);
                return;
            }
            // Appended after any pages already there; the send, edit and toggle buttons are then
            // checked again.
            checkNotNull(activity.getFunc()).getPreviewImageList().addAll(items);
            activity.setEnableOnSendingFaxButtonIfCanSendFax();
            activity.setEnableOnEditAndToggleFaxButton();
        }
    }

    /**
     * Redraws pages with the virtual printer (paper size, quality or edits changed) and makes
     * their black-and-white previews again; each redone page is set back into the list.
     */
    public static class FaxTxChangePreviewTask extends ProgressDialogTaskBase<FaxTxSendPreviewItem, List<FaxTxSendPreviewItem>> {

        private final FaxTxActivity activity;
        private final VirtualPrinter vp;
        private Throwable throwable = null;

        public FaxTxChangePreviewTask(FaxTxActivity activity, VirtualPrinter vp) {
            super(DialogFactory.createFaxTxPreProcessingDialog(activity), activity.getSupportFragmentManager());
            setDialogTag(FMTAG_CHANGE_PREVIEW_DIALOG);
            this.activity = activity;
            this.vp = vp;
        }

        @Override
        protected List<FaxTxSendPreviewItem> doInBackground(FaxTxSendPreviewItem... items) {
            try {
                // One progress step per page.
                setProgressMax(items.length);
                showHorizontalProgressDialog();
                final List<FaxTxSendPreviewItem> done = new ArrayList<>();
                int progress = 0;
                for (FaxTxSendPreviewItem item : items) {
                    if (isCancelled()) {
                        throw new IOException("task canceled");
                    }
                    // VirtualPrinterFaxAdapter redraws the item itself, and the same object is
                    // collected as the result.
                    vp.print(new VirtualPrinterFaxAdapter(item));
                    done.add(item);
                    publishProgress(++progress);
                }
                return done;
            } catch (IOException | VirtualPrinterException e) {
                Log.w(TAG, "change preview", e);
                throwable = e;
            } catch (Throwable e) {
                TheApp.failThrowable(TAG, e);
                throwable = e;
            }
            // On failure the list keeps its old items.
            return null;
        }

        @Override
        protected void onPostExecute(List<FaxTxSendPreviewItem> items) {
            super.onPostExecute(items);
            if (activity.isFinishing()) {
                return;
            }
            if (items == null) {
                showImageError(activity, getFragmentManager(), throwable);
                return;
            }
            final FaxTxPreviewImageList list = checkNotNull(activity.getFunc()).getPreviewImageList();
            for (FaxTxSendPreviewItem item : items) {
                // Set back by uuid; pages no longer in the list are skipped.
                final int index = list.indexOf(item.getImageUuid());
                if (index >= 0) {
                    list.set(index, item);
                }
            }
        }
    }

    private static void showImageError(FaxTxActivity activity, FragmentManager fm, Throwable throwable) {
        // Without a fragment manager, no dialog is shown.
        if (fm == null) {
            return;
        }
        // A missing source file gets its own dialog; every other failure, and a null throwable,
        // gets the generic one.
        if (throwable instanceof java.io.FileNotFoundException) {
            DialogFactory.createEditSrcFileNotFoundErrorDialog(activity).show(fm, FMTAG_CREATE_IMAGE_ERROR_DIALOG);
        } else {
            DialogFactory.createCreatingFaxImageErrorDialog(activity).show(fm, FMTAG_CREATE_IMAGE_ERROR_DIALOG);
        }
    }

    /**
     * JPEG at quality 100; a false return from compress becomes an IOException, and the stream is
     * closed either way.
     */
    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        final OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("can't write " + file);
            }
        } finally {
            out.close();
        }
    }

    /** One source image drawn on one page written to a given file. */
    private static class PageAdapter implements VirtualPrinterAdapter {
        /**
         * The colour copy to draw from.
         */
        private final Uri sourceUri;
        /**
         * The file the drawn page is written to.
         */
        private final Uri pageUri;

        PageAdapter(Uri sourceUri, Uri pageUri) {
            this.sourceUri = sourceUri;
            this.pageUri = pageUri;
        }

        @Override
        public boolean hasPrintableSource(VirtualPrinter vp, int index) {
            // Only index 0 has a source, so each print call offers one image.
            return index == 0;
        }

        @Override
        public Point getPrintableSourceBitmapSize(VirtualPrinter vp, int index) throws VirtualPrinterException {
            try {
                // Size comes from the decoder options' outWidth and outHeight; IO failures are
                // wrapped so the printer sees a VirtualPrinterException.
                final BitmapFactory.Options options = BitmapUtil.getBitmapFactoryOptions(vp.getContext(), sourceUri);
                return new Point(options.outWidth, options.outHeight);
            } catch (IOException e) {
                throw new VirtualPrinterException(e);
            }
        }

        @Override
        public Bitmap getPrintableSourceBitmap(VirtualPrinter vp, int index, CJT.FitToPageTicketItem fitToPageTicketItem,
                                               Point maxBitmapSize, int rotateDegrees) throws VirtualPrinterException {
            try {
                // Loaded within maxBitmapSize and rotated by the degrees the printer asks for; the
                // fit-to-page item is not used here.
                return BitmapUtil.loadBitmapWithRotate(vp.getContext(), sourceUri, maxBitmapSize.x, maxBitmapSize.y, rotateDegrees);
            } catch (IOException e) {
                throw new VirtualPrinterException(e);
            }
        }

        @Override
        public void recyclePrintableSource(VirtualPrinter vp, Bitmap src) {
            // Skips a null or already recycled bitmap.
            if (src != null && !src.isRecycled()) {
                src.recycle();
            }
        }

        @Override
        public Uri getPrintableBitmapUri(VirtualPrinter vp, int index, int pages) {
            // Every page goes to the one file set in the constructor, whatever the index or page
            // count.
            return pageUri;
        }

        /**
         * No action needed: the create task builds the preview item from the page file itself
         * after print returns.
         */
        @Override
        public void onPrintableBitmapCreated(VirtualPrinter vp, Uri printableBitmapUri, int index, int pages) {
        }
    }
}
