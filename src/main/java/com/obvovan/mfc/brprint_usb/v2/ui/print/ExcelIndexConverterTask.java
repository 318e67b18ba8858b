/*
 * Converts an Excel source through the cloud converter base class. A FileOutputAdapter writes the
 * downloaded images into outDir, names them with dlFileNameFormat and collects them in outUriList.
 * Each progress update runs on the UI thread and rebuilds destItemList from the output adapter's
 * document info, with one row per sheet, filling in image URIs as they arrive. onPostExecute makes
 * a last update, then shows an error dialog for a kept failure or an empty result. The rows and
 * the adapter notice happen only while setDestItemList and setListAdapter have supplied them;
 * Params gathers the constructor inputs with defaults.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import static com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.BaseAdapter;

import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConverterTaskBase;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudHttpClient;
import com.obvovan.mfc.brprint_usb.v2.conv.DocumentInfo;
import com.obvovan.mfc.brprint_usb.v2.conv.FileOutputAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelIndexClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrinterSetting;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrinterSettingList;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeJobTicket;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Converts an Excel document through ExcelIndexClientAdapter, one page per printable sheet (the
 * sheet's first page), and lists each sheet with its settings and image in destItemList. Items are
 * added on the UI thread as progress arrives, so a list adapter over the same list can be told.
 */
class ExcelIndexConverterTask extends CloudConverterTaskBase {

    private final Context context;
    private final FragmentActivity activity;

    private List<ExcelIndexItem> destItemList = null;
    private BaseAdapter listAdapter = null;

    /**
     * The fragment must be attached; its activity gives the context.
     */
    ExcelIndexConverterTask(Fragment fragment, Params params) {
        // The public constructor builds its own HTTP client. The fragment's activity serves as the
        // context, as the owner of both adapters, and as the activity whose finishing state
        // onPostExecute checks.
        this(checkNotNull(fragment.getActivity(), "activity"), params,
                new CloudHttpClient(checkNotNull(new DefaultHttpClient())));
    }

    private ExcelIndexConverterTask(FragmentActivity activity, Params params, CloudHttpClient client) {
        // The output adapter gets the caller's outUriList, outDir and file name format, so the
        // converted pages are named and placed as Params describes.
        super(activity, checkNotNull(params.getSrcUri(), "params.srcUri"),
                checkNotNull(params.getSrcMime(), "params.srcMime"),
                checkNotNull(params.getCloudConvertJobTicket(), "params.jobTicket"),
                new FileOutputAdapter(activity, checkNotNull(params.getOutUriList(), "params.outUriList"),
                        checkNotNull(params.getOutDir(), "params.outDir"),
                        checkNotNull(params.getDlFileNameFormat(), "params.dlFileNameFormat")),
                new ExcelIndexClientAdapter(activity, client));
        this.context = activity;
        this.activity = activity;
    }

    public List<ExcelIndexItem> getDestItemList() {
        return destItemList;
    }

    /**
     * Fluent setter. updateItems fills the given list in place and never replaces it, so an
     * adapter built over this same instance sees the new rows.
     */
    public ExcelIndexConverterTask setDestItemList(List<ExcelIndexItem> destItemList) {
        this.destItemList = destItemList;
        return this;
    }

    /**
     * Optional. With no adapter, updateItems still fills the list, but no view is told of the
     * change.
     */
    public ExcelIndexConverterTask setListAdapter(BaseAdapter listAdapter) {
        this.listAdapter = listAdapter;
        return this;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        updateItems();
    }

    /**
     * Makes destItemList one item per sheet of the analysed document, each with the image of that
     * sheet once it has arrived (null until then), and tells the list adapter.
     */
    private void updateItems() {
        final List<ExcelIndexItem> items = destItemList;
        final DocumentInfo info = getOutputAdapter().getDocumentInfo();
        // There is no document info until the converter has analysed the document, so progress
        // updates before that change nothing.
        if (items == null || info == null) {
            return;
        }
        final ExcelPrinterSettingList sheets = info.getExcelPrinterSettingsList();
        if (sheets == null) {
            return;
        }
        final List<Uri> outList = getOutputAdapter().getOutList();
        // The i-th output URI is taken as the image of the i-th sheet. For example, with 3 sheets,
        // 1 downloaded image and an empty list, the first pass adds row 0 with outList[0] and rows
        // 1 and 2 with null. A later pass with 2 images sets the URIs on rows 0 to 2, so row 1
        // gets its image. Rows beyond sheets.size() are left untouched.
        for (int i = 0; i < sheets.size(); i++) {
            final Uri uri = (i < outList.size()) ? outList.get(i) : null;
            if (i < items.size()) {
                items.get(i).setUri(uri);
            } else {
                items.add(new ExcelIndexItem(sheets.get(i), uri));
            }
        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPostExecute(List<Uri> result) {
        super.onPostExecute(result);

        // While the activity is finishing, no dialog is shown and the list is left as it is.
        if (activity.isFinishing()) {
            return;
        }
        // Picks up any output that arrived after the last progress update before the dialogs are
        // decided.
        updateItems();

        final Throwable tt = getThrowable();
        // A kept failure takes precedence, and the no-image message is skipped when there is one.
        if (tt != null) {
            DialogFactory.createCloudConvertError(context, tt)
                    .show(getFragmentManager(), getDialogTag());
            return;
        }

        // A null or empty result without a failure means no page was produced.
        if (result == null || result.isEmpty()) {
            DialogFactory.createCloudConvertNoImageError(context)
                    .show(getFragmentManager(), getDialogTag());
        }
    }

    /**
     * One row of the sheet list: the sheet's settings and its image (null until converted).
     */
    @ToString
    @EqualsAndHashCode
    static class ExcelIndexItem {
        /**
         * Lombok generates equals and hashCode over both fields. Because setUri changes uri, a
         * row's hash changes when its image arrives, so rows should not be kept as keys in
         * hash-based collections.
         */
        @Getter private final ExcelPrinterSetting excelPrinterSetting;
        @Getter private Uri uri;

        ExcelIndexItem(ExcelPrinterSetting excelPrinterSetting, Uri uri) {
            this.excelPrinterSetting = excelPrinterSetting;
            this.uri = uri;
        }

        void setUri(Uri uri) {
            this.uri = uri;
        }
    }

    @ToString
    @EqualsAndHashCode
    static class Params {
        /**
         * Each field starts with a default, so callers set only what differs. Every setter except
         * setOutDir rejects null at once; the constructor checks outDir itself.
         */
        @Getter private File outDir = Environment.getExternalStorageDirectory();
        @Getter private List<Uri> outUriList = new ArrayList<>();
        @Getter private Uri srcUri = checkNotNull(Uri.parse("file:///for.example.xlsx"));
        @Getter private String srcMime = checkNotNull("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        @Getter private CloudConvertJobTicket cloudConvertJobTicket = new OfficeJobTicket();
        /**
         * With an integer 7, this format yields "index.007.jpg.cache".
         */
        @Getter private String dlFileNameFormat = "index.%03d.jpg.cache";

        public Params setOutDir(File dir) {
            this.outDir = dir;
            return this;
        }

        public Params setOutUriList(List<Uri> uriList) {
            if (uriList == null) throw new NullPointerException("outUriList");
            this.outUriList = uriList;
            return this;
        }

        public Params setSrcUri(Uri uri) {
            if (uri == null) throw new NullPointerException("srcUri");
            this.srcUri = uri;
            return this;
        }

        public Params setSrcMime(String srcMime) {
            if (srcMime == null) throw new NullPointerException("srcMime");
            this.srcMime = srcMime;
            return this;
        }

        public Params setCloudConvertJobTicket(CloudConvertJobTicket ticket) {
            if (ticket == null) throw new NullPointerException("cloudConvertJobTicket");
            this.cloudConvertJobTicket = ticket;
            return this;
        }

        public Params setDlFileNameFormat(String dlFileNameFormat) {
            if (dlFileNameFormat == null) throw new NullPointerException("dlFileNameFormat");
            this.dlFileNameFormat = dlFileNameFormat;
            return this;
        }
    }
}
