/*
 * Runs a sample conversion of a fixed document from external storage and shows the resulting page
 * images in a list. onCreate picks a PDF or an office ticket and client adapter from the file's
 * MIME type, then starts a converter task that writes pages into the external cache directory. An
 * observer on the task's output adapter builds the list adapter once the page count is known, and
 * refreshes it as later notifications arrive. When the task ends, a dialog reports the image count
 * or the error; pressing back cancels the task.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.sample;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.CapabilityInterface;
import com.obvovan.mfc.brprint_usb.v2.conv.ClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudClientException;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConverterTaskBase;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudHttpClient;
import com.obvovan.mfc.brprint_usb.v2.conv.DocumentInfo;
import com.obvovan.mfc.brprint_usb.v2.conv.FileOutputAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfJobTicket;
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

public class CloudSampleActivity extends AppCompatActivity {

    private static final String TAG = "" + CloudSampleActivity.class.getSimpleName();
    /**
     * Taken when the activity object is constructed, and used later to show every dialog.
     */
    private final FragmentManager fragmentManager = Preconditions.checkNotNull(getSupportFragmentManager());
    private ListView listView;
    /**
     * Stays null until the first observer call that has document info. After that it holds the one
     * list adapter, and later updates only refresh it.
     */
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_cloud_sample_activity);

        listView = (ListView) findViewById(R.id.list_view);

        File outdir = Preconditions.checkNotNull(getExternalCacheDir());
        // The input is a fixed file name in the root of external storage.
        File file = new File(Environment.getExternalStorageDirectory().getPath(), "20pages.docx");

        String mimeType = CloudBase.EXT2MIME.get(CloudBase.getExtByFilename(file.getName()));
        Uri uri = Uri.fromFile(file);

        // Any MIME type other than application/pdf, including one with no mapping, selects the
        // office ticket here and the office adapter below.
        CloudConvertJobTicket ticket =
                "application/pdf".equals(mimeType) ?
                        new PdfJobTicket() : new OfficeJobTicket();
        // context is a field declared further down, but field initializers run at construction,
        // before onCreate, so it already refers to this activity.
        ClientAdapter<? extends CapabilityInterface> adapter =
                "application/pdf".equals(mimeType)
                        ? new PdfClientAdapter(context, new CloudHttpClient(new DefaultHttpClient()))
                        : new OfficeClientAdapter(context, new CloudHttpClient(new DefaultHttpClient()));

        // The MIME type is passed as the ticketType argument. The running task is kept so that
        // onBackPressed can cancel it.
        this.task = new SampleConverterTask(
                outdir, Preconditions.<Uri>checkNotNull(uri),
                Preconditions.checkNotNull(mimeType), ticket, adapter).execute();
    }

    @Override
    public void onBackPressed() {
        // The task is null only if onCreate never reached the point of starting it.
        if (this.task != null) {
            this.task.cancel(true);
        }
        super.onBackPressed();
    }

    private AsyncTaskWithTPE<?, ?, ?> task = null;

    /**
     * Shows maxPages rows, one per page, even before the images exist. It reads the shared output
     * list by reference, so notifyDataSetChanged picks up newly written pages without building a
     * new adapter.
     */
    private class ImageListAdapter extends BaseAdapter {
        private final List<Uri> refOutList;
        private final int maxPages;

        public ImageListAdapter(List<Uri> outList, int maxPages) {
            this.refOutList = outList;
            this.maxPages = maxPages;
        }

        @Override
        public int getCount() {
            return this.maxPages;
        }

        @Override
        public Uri getItem(int position) {
            // Pages not yet written give null. For example, with 20 pages and 3 images written,
            // positions 3 to 19 return null.
            if (position < refOutList.size()) {
                return Preconditions.checkNotNull(refOutList.get(position));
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
            // The list view recycles rows; a new row is inflated only when no row is offered for
            // reuse.
            if (convertView == null) {
                convertView = Preconditions.checkNotNull(View.inflate(context, R.layout.my_list_parts, null));
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            TextView text = (TextView) convertView.findViewById(android.support.compat.R.id.text);
            try {
                Uri item = getItem(position);
                if (item != null) {
                    // The image is loaded at 200 by 200. On IOException the image view is
                    // cleared.
                    Bitmap bmp = BitmapUtil.loadBitmap(context, item, 200, 200);
                    image.setImageBitmap(bmp);
                } else {
                    // A recycled row may still show another page's image, so it is cleared when
                    // this page has none yet.
                    image.setImageBitmap(null);
                }
            } catch (IOException e) {
                image.setImageBitmap(null);
            }

            // Labels are zero-based: the first row reads "page 0".
            text.setText("page " + position);
            return convertView;
        }

    }

    /**
     * Declared after its uses, but as a field initializer it is set at construction, before
     * onCreate or the task's constructor uses it.
     */
    private final Context context = this;


    /**
     * Connects the base converter task to a progress dialog, the chosen client adapter, and a file
     * output adapter. That output adapter writes into dstDir, uses the name pattern
     * download.%03d.jpg.cache, and starts with an empty list of output uris.
     */
    @SuppressWarnings("all")
    private class SampleConverterTask extends CloudConverterTaskBase {
        public SampleConverterTask(File dstDir, Uri uri, String ticketType, CloudConvertJobTicket ticket, ClientAdapter<? extends CapabilityInterface> adapter) {
            super(context, new ProgressDialogFragment.Builder(context) {
                              @Override
                              public void prepare() {
                                  setTitle("Create Index");
                                  setMessage("converting...");
                                  setDisableHorizontalStyle(true);
                              }
                          }.createDialog(), uri, ticketType, ticket,
                    new FileOutputAdapter(context, new ArrayList<Uri>(), dstDir, "download.%03d.jpg.cache"),
                    adapter);
            // Both the fragment manager and the observer are set in the constructor, before
            // onCreate calls execute, so no output notification is missed.
            super.setFragmentManager(fragmentManager);
            super.getOutputAdapter().addObserver(myObserver);
        }

        /**
         * The views are only touched inside runOnUiThread, since update is not tied to the UI
         * thread here.
         */
        private final Observer myObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                FileOutputAdapter adapter = getOutputAdapter();
                final DocumentInfo document = adapter.getDocumentInfo();
                // Until the page count is known, there is nothing to size the list by, so the
                // update is skipped.
                if (document == null) {
                    return;
                }
                // The field is set here, before the posted runnable runs, so any later update
                // takes the refresh branch instead of building a second adapter.
                if (CloudSampleActivity.this.adapter == null) {
                    final BaseAdapter finalAdapter = new ImageListAdapter(adapter.getOutList(), document.getPages());
                    CloudSampleActivity.this.adapter = finalAdapter;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ListView lv = listView;
                            // The lookup in onCreate may have found no view, so a null listView is
                            // skipped.
                            if (lv != null) {
                                lv.setAdapter(finalAdapter);
                            }
                        }
                    });
                } else {
                    final BaseAdapter base = CloudSampleActivity.this.adapter;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            base.notifyDataSetChanged();
                        }
                    });
                }
            }
        };

        @Override
        protected void onCancelled(List<Uri> result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(List<Uri> result) {
            super.onPostExecute(result);
            Throwable t = getThrowable();
            // A null throwable means success. The result list then gives the count: 20 images
            // shows "all 20 images", while a null or empty list shows the ERROR3 dialog.
            if (t == null) {
                if (result == null || result.isEmpty()) {
                    new AlertDialogFragment.Builder(context)
                            .setTitle("ERROR3")
                            .setMessage("no pdf image")
                            .createDialog().show(CloudSampleActivity.this.fragmentManager, TAG);
                } else {
                    new AlertDialogFragment.Builder(context)
                            .setTitle("COMPLETED")
                            .setMessage(String.format("all %d images", result.size()))
                            .createDialog().show(CloudSampleActivity.this.fragmentManager, TAG);
                }
                return;
            }
            try {
                // Rethrowing the stored throwable lets the catch clauses sort it by type. A
                // CloudClientException goes to the overload that shows its error code; every other
                // type goes to the overload that shows toString.
                throw t;
            } catch (CloudClientException e) {
                setDialogContext(new AlertDialogFragment.Builder(context), e)
                        .createDialog().show(CloudSampleActivity.this.fragmentManager, TAG);
            } catch (IOException e) {
                setDialogContext(new AlertDialogFragment.Builder(context), e)
                        .createDialog().show(CloudSampleActivity.this.fragmentManager, TAG);
            } catch (HttpException e) {
                setDialogContext(new AlertDialogFragment.Builder(context), e)
                        .createDialog().show(CloudSampleActivity.this.fragmentManager, TAG);
            } catch (JSONException e) {
                setDialogContext(new AlertDialogFragment.Builder(context), e)
                        .createDialog().show(CloudSampleActivity.this.fragmentManager, TAG);
            } catch (Exception e) {
                setDialogContext(new AlertDialogFragment.Builder(context), e)
                        .createDialog().show(CloudSampleActivity.this.fragmentManager, TAG);
            } catch (Throwable e) {
                setDialogContext(new AlertDialogFragment.Builder(context), e)
                        .createDialog().show(CloudSampleActivity.this.fragmentManager, TAG);
            }
        }

        /**
         * The title is the runtime class name, for example PdfClientException. The message shows
         * its error code, which for that class is -1 when the server reply has none.
         */
        private AlertDialogFragment.Builder setDialogContext(AlertDialogFragment.Builder builder, CloudClientException e) {
            int ret = e.getErrorCode();
            builder.setTitle(e.getClass().getSimpleName());
            builder.setMessage("ERROR code=" + ret);
            return builder;
        }

        /**
         * The message is the throwable's toString, which is its class name plus any detail
         * message.
         */
        private AlertDialogFragment.Builder setDialogContext(AlertDialogFragment.Builder builder, Throwable e) {
            builder.setTitle(e.getClass().getSimpleName());
            builder.setMessage("" + e.toString());
            return builder;
        }
    }
}
