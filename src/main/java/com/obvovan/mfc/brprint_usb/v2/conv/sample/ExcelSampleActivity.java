/*
 * Runs a sample screen that sends a spreadsheet from external storage through the cloud conversion
 * task and lists what comes back. onCreate starts a SampleConverterTask with an
 * ExcelIndexClientAdapter. Each time the task's FileOutputAdapter notifies, the observer builds a
 * list adapter once and afterwards only refreshes it. Tapping a sheet row cancels the running
 * task, enables that sheet in the job ticket and restarts the conversion with an
 * OfficeClientAdapter, so the rows become page images. onPreExecute clears the shared adapter
 * field and the list, so each new task builds its own adapter, and onPostExecute reports the image
 * count or the error in an alert dialog.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.sample;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.v2.conv.ClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudClientException;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConverterTaskBase;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudHttpClient;
import com.obvovan.mfc.brprint_usb.v2.conv.DocumentInfo;
import com.obvovan.mfc.brprint_usb.v2.conv.FileOutputAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelIndexClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrinterSetting;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrinterSettingList;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeCapability;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeJobTicket;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.sdk.pdflocal.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

import static com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull;

public class ExcelSampleActivity extends AppCompatActivity {
    /**
     * Evaluates to "ExcelSampleActivity" and is used as the fragment tag for every alert dialog
     * shown here.
     */
    private static final String TAG = "" + ExcelSampleActivity.class.getSimpleName();

    /**
     * Captured when the activity object is constructed and shared by the progress dialogs and
     * alert dialogs of every task.
     */
    private final FragmentManager fragmentManager = checkNotNull(getSupportFragmentManager());

    @Nullable
    private ListView listView;

    @Nullable
    private AsyncTaskWithTPE<?, ?, ?> task = null;

    private final Context context = this;
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Read the field once so the check, cancel and cast all use the same task. Clicks are
            // ignored until a conversion task exists or when the rows are not sheets, and any
            // running task is cancelled before a new one starts.
            if(!(adapter instanceof IndexListAdapter)) return;
            final AsyncTaskWithTPE<?, ?, ?> tmpTask = task;
            // A click with no task, or with a task of another type, does nothing, so there is
            // always a previous SampleConverterTask to copy the source URI, MIME type and ticket
            // from.
            if(tmpTask != null && tmpTask instanceof SampleConverterTask) {
                tmpTask.cancel(true);
            } else {
                return;
            }

            // restart the conversion with only the selected sheet enabled
            final SampleConverterTask converterTask = (SampleConverterTask) tmpTask;
            final File cacheDir = checkNotNull(context.getExternalCacheDir());
            final DocumentInfo info = converterTask.getOutputAdapter().getDocumentInfo();
            if (info == null) return;
            final ExcelPrinterSettingList list = info.getExcelPrinterSettingsList();
            if (list == null) return;
            // Marks the clicked position enabled in the document's sheet list; the same list
            // object is then put into the ticket below.
            list.selectEnableSheet(position, true);

            final OfficeJobTicket oldJobTicket = (OfficeJobTicket) converterTask.getJobTicket();
            // This is the same ticket object, not a new one, so setting the list also changes the
            // ticket held by the cancelled task.
            final OfficeJobTicket newJobTicket = oldJobTicket;
            newJobTicket.setExcelPrinterSettingList(list);
            // Uses OfficeClientAdapter instead of the index adapter, so the observer of the new
            // task takes the ImageListAdapter branch and shows page images rather than sheet
            // names.
            task = new SampleConverterTask(
                    cacheDir,
                    converterTask.getSrcUri(),
                    converterTask.getSrcMime(),
                    newJobTicket,
                    new OfficeClientAdapter(
                            context,
                            new CloudHttpClient(new DefaultHttpClient())
                    )
            ).execute();
        }
    };

    @Nullable
    private BaseAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_office_image_list);

        listView = (ListView)findViewById(R.id.listview);
        // The listener is attached before any adapter exists; it ignores clicks until an index
        // adapter is set.
        if(listView != null) listView.setOnItemClickListener(onItemClickListener);

        final File cacheDir = checkNotNull(getExternalCacheDir());
        // The source is a fixed file name at the root of external storage, turned into a file URI
        // below.
        final File SRC = new File(Environment.getExternalStorageDirectory().getPath(), "CJTthink.xlsx");
        // The MIME type is looked up from the file's extension; a missing entry is caught by
        // checkNotNull in the constructor call.
        String mime = CloudBase.EXT2MIME.get(CloudBase.getExtByFilename(SRC.getName()));
        Uri srcUri = Uri.fromFile(SRC);

        final OfficeJobTicket jobTicket = new OfficeJobTicket();
        // The first run uses an empty ticket and the index client adapter, so the list starts as
        // one row per sheet.
        task = new SampleConverterTask(
                cacheDir,
                checkNotNull(srcUri),
                checkNotNull(mime),
                jobTicket,
                new ExcelIndexClientAdapter(
                        context,
                        new CloudHttpClient(new DefaultHttpClient())
                )
        ).execute();
    }

    @Override
    public void onBackPressed() {
        final SampleConverterTask converterTask = (SampleConverterTask)task;
        // Cancels the running conversion before the activity goes back.
        if(converterTask != null) converterTask.cancel(true);

        super.onBackPressed();
    }

    private class SampleConverterTask extends CloudConverterTaskBase {
        public SampleConverterTask(File cacheDir, Uri srcUri, String srcMime, OfficeJobTicket jobTicket, ClientAdapter<OfficeCapability> clientAdapter) {
            // Each task builds its own progress dialog and FileOutputAdapter, which starts from an
            // empty URI list and writes into the cache directory using the given name pattern.
            super(context,
                    new ProgressDialogFragment.Builder(context) {
                        @Override
                        public void prepare() {
                            setTitle("Create Index");
                            setMessage("converting...");
                            setDisableHorizontalStyle(true);
                        }
                    }.createDialog(),
                    srcUri,
                    srcMime,
                    jobTicket,
                    new FileOutputAdapter(
                            context,
                            new ArrayList<Uri>(),
                            cacheDir,
                            "download.%03d.jpg.cache"
                    ),
                    clientAdapter
            );
            // Gives the base task the activity's fragment manager.
            super.setFragmentManager(fragmentManager);


            // Registers the observer, so each notification from the output adapter updates the
            // list for this task.
            super.getOutputAdapter().addObserver(myObserver);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clearing the field and the list makes the next notification build a new adapter that
            // fits this task's client adapter type.
            adapter = null;
            if(listView != null) listView.setAdapter(null);
        }

        @Override
        protected void onCancelled(List<Uri> outList) {
            // A cancelled task shows no dialog; a restart or a back press handles what follows.
            super.onCancelled(outList);

            // do nothing
        }

        @Override
        protected void onPostExecute(List<Uri> outList) {
            super.onPostExecute(outList);
            // The base task reports a failure through getThrowable instead of outList; null means
            // the conversion succeeded.
            final Throwable e = getThrowable();

            if(e == null) {
                // A successful run with a null or empty list still counts as an error and shows
                // the "ERROR3" dialog.
                if(outList == null || outList.isEmpty()) {
                    new AlertDialogFragment.Builder(context).
                            setTitle("ERROR3").
                            setMessage("no image").
                            createDialog().
                            show(fragmentManager, TAG);
                } else {
                    // For example, three output URIs give the message "all 3 images".
                    new AlertDialogFragment.Builder(context).
                            setTitle("COMPLETED").
                            setMessage(String.format("all %d images", outList.size())).
                            createDialog().
                            show(fragmentManager, TAG);
                }

                return;
            }

            try {
                // Rethrowing lets the catch clauses pick a handler by exception type; the first
                // clause that matches wins.
                throw e;
            } catch(final CloudClientException e1) {
                // The static type CloudClientException selects the error-code overload at compile
                // time; all other clauses use the generic Throwable overload.
                setDialogContext(new AlertDialogFragment.Builder(context), e1).
                        createDialog().
                        show(fragmentManager, TAG);
            } catch(final IOException e1) {
                setDialogContext(new AlertDialogFragment.Builder(context), e1).
                        createDialog().
                        show(fragmentManager, TAG);
            } catch(final HttpException e1) {
                setDialogContext(new AlertDialogFragment.Builder(context), e1).
                        createDialog().
                        show(fragmentManager, TAG);
            } catch(final JSONException e1) {
                setDialogContext(new AlertDialogFragment.Builder(context), e1).
                        createDialog().
                        show(fragmentManager, TAG);
            } catch(final Exception e1) {
                setDialogContext(new AlertDialogFragment.Builder(context), e1).
                        createDialog().
                        show(fragmentManager, TAG);
            } catch(final Throwable t) {
                setDialogContext(new AlertDialogFragment.Builder(context), t).
                        createDialog().
                        show(fragmentManager, TAG);
            }
        }

        /**
         * Fills the dialog from any throwable, for example an IOException with message "x" gives
         * the title "IOException" and the message "java.io.IOException: x".
         */
        private AlertDialogFragment.Builder setDialogContext(AlertDialogFragment.Builder alertBuilder, Throwable e) {
            alertBuilder.setTitle(e.getClass().getSimpleName());
            alertBuilder.setMessage(""+e.toString());
            return alertBuilder;
        }

        /**
         * Shows the numeric code instead of the exception text, for example error code 5 gives
         * "ERROR code=5".
         */
        private AlertDialogFragment.Builder setDialogContext(AlertDialogFragment.Builder alertBuilder, CloudClientException e) {
            final int errCode = e.getErrorCode();
            final AlertDialogFragment.Builder re = alertBuilder;
            re.setTitle(e.getClass().getSimpleName());
            re.setMessage("ERROR code="+errCode);
            return re;
        }

        private final Observer myObserver = new Observer() {
            @Override
            public void update(Observable cloudConvertTask, Object data) {
                final SampleConverterTask convertTask = SampleConverterTask.this;

                final FileOutputAdapter fileOutputAdapter = convertTask.getOutputAdapter();
                final DocumentInfo info = fileOutputAdapter.getDocumentInfo();

                // Notifications that arrive before the document info or its sheet list exist are
                // ignored.
                if (info == null) return;
                final ExcelPrinterSettingList list = info.getExcelPrinterSettingsList();
                if (list == null) return;

                // Reading the field once means the null check and the refresh below use the same
                // adapter.
                final BaseAdapter tmpAdapter = adapter;
                if(tmpAdapter == null) {
                    final BaseAdapter ad;
                    // The client adapter type decides the row kind: sheet names for the index run,
                    // page images for the restarted office run.
                    if(convertTask.getClientAdapter() instanceof ExcelIndexClientAdapter) {
                        ad = new IndexListAdapter(fileOutputAdapter.getOutList(), list);
                    } else {
                        ad = new ImageListAdapter(fileOutputAdapter.getOutList(), info.getPages());
                    }

                    // The field is set at once on this thread, so a second notification refreshes
                    // this adapter instead of building another.
                    adapter = ad;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(listView != null) listView.setAdapter(ad);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tmpAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
    }

    private class IndexListAdapter extends BaseAdapter {
        private final List<Uri> refOutList;
        private final ExcelPrinterSettingList excelPrinterSettingList;
        /**
         * Rows come from the sublist(true) of the sheet settings, taken once when the adapter is
         * built, while the full list is kept in the field above.
         */
        private final ExcelPrinterSettingList subList;

        public IndexListAdapter(List<Uri> outList, ExcelPrinterSettingList excelPrinterSettingList) {
            this.excelPrinterSettingList = excelPrinterSettingList;
            this.subList = excelPrinterSettingList.sublist(true);
            this.refOutList = outList;
        }

        @Override
        public int getCount() {
            return subList.size();
        }

        @Override
        public ExcelPrinterSetting getItem(int position) {
            return checkNotNull(subList.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = checkNotNull(View.inflate(context, R.layout.test_office_image_list_item, null));
            }
            final ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
            final TextView textView = (TextView)convertView.findViewById(android.support.compat.R.id.text);

            // The output list is read at draw time, so a row shows its image only once a URI
            // exists at the same index; before that the image is cleared.
            if(position < refOutList.size()) {
                try {
                    final Uri uri = refOutList.get(position);
                    // Images are loaded at 200 by 200; an IOException is swallowed and the image
                    // view is left as it was.
                    final Bitmap imageBitmap = BitmapUtil.loadBitmap(context, uri, 200, 200);
                    imageView.setImageBitmap(imageBitmap);
                } catch (IOException e) {
                    // ignore
                }
            } else {
                imageView.setImageBitmap(null);
            }
            final ExcelPrinterSetting setting = getItem(position);
            textView.setText(setting.getSheetName());

            return convertView;
        }
    }

    private class ImageListAdapter extends BaseAdapter {
        private final int maxPages;
        private final List<Uri> refOutList;

        public ImageListAdapter(List<Uri> outList, int maxPages) {
            this.refOutList = outList;
            this.maxPages = maxPages;
        }

        @Override
        public int getCount() {
            // The row count is the document's page count, so rows can exist before their images
            // have been produced.
            return maxPages;
        }

        @Override
        public Uri getItem(int position) {
            // Positions without an output URI yet give null, which getView shows as an empty
            // image.
            if(position < refOutList.size()) {
                return checkNotNull(refOutList.get(position));
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = checkNotNull(View.inflate(context, R.layout.test_office_image_list_item, null));
            }
            final ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
            final TextView textView = (TextView)convertView.findViewById(android.support.compat.R.id.text);

            try {
                final Uri uri = getItem(position);
                if (uri != null) {
                    final Bitmap imageBitmap = BitmapUtil.loadBitmap(context, uri, 200, 200);
                    imageView.setImageBitmap(imageBitmap);
                } else {
                    imageView.setImageBitmap(null);
                }
            } catch (IOException e) {
                // ignore
            }
            // Labels are zero-based, so the first row reads "page 0".
            textView.setText("page " + position);

            return convertView;
        }
    }
}
