/*
 * Shows the sheets of an Excel document as a list of sheet names with thumbnails, and opens print
 * preview for the sheet the user taps, or returns it to a fax-send caller. onActivityCreated
 * parses the fragment arguments into MyArguments and attaches an empty item list to
 * LocalListAdapter and the ListView. It then passes that list and adapter to an
 * ExcelIndexConverterTask, which is shown with a progress dialog under a fixed tag. The task field
 * is shared: the click listener reads the DocumentInfo and job ticket from it, while onDestroy and
 * onCancel cancel it and clear it. Cancelling the progress dialog or dismissing the alert dialog
 * finishes the host activity.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.DocumentInfo;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrinterSetting;
import com.obvovan.mfc.brprint_usb.v2.conv.office.ExcelPrinterSettingList;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeJobTicket;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.FilerMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.sdk.pdflocal.R;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@AndroidLayout(2131361946)
public class ExcelIndexFragment extends FragmentBase implements AlertDialogFragment.OnDismissListener,
    ProgressDialogFragment.OnCancelListener {

    private static final String TAG = ExcelIndexFragment.class.getSimpleName();
    /**
     * Fragment-manager tag handed to the converter task for its progress dialog, formed from a
     * fixed prefix plus the simple class name.
     */
    private static final String FMTAG_DIALOG_CLOUD_CONVERTER_TASK = "tag.dialog.cloudconvert" +  ExcelIndexFragment.class.getSimpleName();

    /**
     * Argument keys are built from ImagePreviewFragment's class name; ExcelSheetSelectActivity
     * writes under these keys and MyArguments reads them back, so both sides must use these
     * constants.
     */
    public static final String EXTRA_M_TYPE = "extra." + ImagePreviewFragment.class.getName() + ".type";
    public static final String EXTRA_M_DATA = "extra." + ImagePreviewFragment.class.getName() + ".data";

    /** ダウンロードしたファイルの保存先フォルダのパス */
    private static final File OUT_DIR = Preconditions.checkNotNull(TheDir.PrintFunc.getDir(), "outDir");

    private FragmentActivity activity;
    private FragmentManager fragmentManager;
    @AndroidView(R.id.index)
    private ListView listView;
    private MyArguments myArguments = new MyArguments();

    /**
     * Null until onActivityCreated starts the conversion, and reset to null before the task is
     * cancelled in onDestroy or onCancel.
     */
    private AsyncTaskWithTPE<?, ?, ?> task = null;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FragmentActivity act = ExcelIndexFragment.this.activity;
            ExcelIndexConverterTask task = (ExcelIndexConverterTask) ExcelIndexFragment.this.task;

            // A tap does anything only while the activity is attached and not finishing and a task
            // exists; the cast above holds because onActivityCreated is the only place that stores
            // a non-null task.
            if( null != act && !act.isFinishing() && null != task ) {
                final DocumentInfo documentInfo = task.getOutputAdapter().getDocumentInfo();
                // Taps are ignored while the task offers no DocumentInfo or sheet settings list.
                if( null == documentInfo ) { return; }
                ExcelPrinterSettingList excelPrinterSettings = documentInfo.getExcelPrinterSettingsList();
                if( null == excelPrinterSettings ) { return; }
                // The list row position is passed as the sheet index, so rows must keep the same
                // order as the sheets in the settings list.
                excelPrinterSettings.selectEnableSheet(position, true);

                OfficeJobTicket officeJobTicket = (OfficeJobTicket)task.getJobTicket();
                // The ticket carries the updated selection to whichever receiver gets the intent
                // below.
                officeJobTicket.setExcelPrinterSettingList(excelPrinterSettings);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(task.getSrcUri(), task.getSrcMime());
                intent.putExtra(PrintPreviewActivity.EXTRA_O_OFFICE_JOB_TICKET, officeJobTicket);
                intent.putExtra("extra.uuid", myArguments.getUuid());
                intent.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, myArguments.isFromShare());
                intent.putExtra(PrintPreviewActivity.EXTRA_O_SERVICE_ID, myArguments.getServiceId());

                // For a fax-send caller, the ticket is also put under "extra.officejobticket", the
                // intent comes back as the activity result with the DOCUMENT_OFF_RESULT code, and
                // the activity closes; otherwise the intent is made explicit and the preview opens
                // while this screen stays.
                if( myArguments.isFromFaxSendActivity ) {
                    intent.putExtra("extra.officejobticket", officeJobTicket);
                    act.setResult(FilerMainActivity.ResultCodeFrom.DOCUMENT_OFF_RESULT.getCode(), intent);
                    act.finish();

                } else {
                    intent.setClass(act, PrintPreviewActivity.class);
                    act.startActivity(intent);
                }

            }
        }
    };

    @Override
    protected void onCreateViewAfterAutowire(Bundle savedInstanceState) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Activity and fragment manager are kept in fields because the click listener and the
        // dialog callbacks use them later.
        final FragmentActivity activity = this.activity = Preconditions.checkNotNull(super.getActivity(), "activity");
        final FragmentManager fragmentManager = this.fragmentManager = activity.getSupportFragmentManager();
        /* タイトルバー */
        activity.setTitle(2131624001);

        try { // タスク起動
            // Throws IllegalArgumentException for missing or invalid arguments, which the catch
            // below reports as an argument error.
            MyArguments myArguments = this.myArguments = MyArguments.fromArguments(ExcelIndexFragment.this);
            final List<ExcelIndexConverterTask.ExcelIndexItem> list = new ArrayList<ExcelIndexConverterTask.ExcelIndexItem>();
            final LocalListAdapter adapter = new LocalListAdapter(activity, list);

            // The adapter is attached while the list is still empty, before the task starts.
            Preconditions.checkNotNull(listView).setAdapter(adapter);
            Preconditions.checkNotNull(listView).setOnItemClickListener(onItemClickListener);

            // インテントで指定されているパラメータをセットする（不正な場合は例外）

            // タスクを開始する（パラメータも渡す）
            File outDir = OUT_DIR;
            // Fax-send callers get their output in the fax directory instead of the print
            // directory.
            if( myArguments.isFromFaxSendActivity ) {
                outDir = TheDir.FaxTxFunc.getDir();
            }

            // Output names come from the format, so index 7 becomes "index.007.jpg.cache"; the job
            // ticket asks for 150 by 150 dpi.
            final ExcelIndexConverterTask.Params params = new ExcelIndexConverterTask.Params()
                .setDlFileNameFormat("index.%03d.jpg.cache")
                .setOutDir( outDir )
                .setOutUriList( new ArrayList<Uri>() )
                .setSrcMime( myArguments.getMime() )
                .setSrcUri( myArguments.getSrcUri() )
                .setCloudConvertJobTicket(new OfficeJobTicket().setXdpi(150).setYdpi(150));

            task = new ExcelIndexConverterTask( this, params )
                    .setDestItemList(list)
                    .setListAdapter(adapter)
                    .setDialogFragment(DialogFactory.createOfficeConvertDialog(activity))
                    .setFragmentManager(fragmentManager)
                    .setDialogTag(FMTAG_DIALOG_CLOUD_CONVERTER_TASK)
                    .execute();

        } catch( IllegalArgumentException e ) {
            // Invalid arguments and missing arguments are reported under different messages; any
            // other failure goes to failThrowable.
            TheApp.failIntentArgument( ExcelIndexFragment.this, "argument error" , e );

        } catch( NullPointerException e ) {
            TheApp.failIntentArgument( ExcelIndexFragment.this, "argument not found" , e );

        } catch( Throwable e ) {
            TheApp.failThrowable(TAG, e);
        }
    }

    /**
     * Stops a task that is still running; the field is cleared first so the click listener no
     * longer finds it.
     */
    @Override
    public void onDestroy() {
        final AsyncTaskWithTPE<?, ?, ?> task = this.task;
        if( null != task && !task.isCancelled() ) {
            this.task = null;
            task.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Called when the user cancels the progress dialog: it does nothing if the activity is already
     * finishing, otherwise it cancels the conversion and closes the activity.
     */
    @Override
    public void onCancel(ProgressDialogFragment fragment) {
        final Activity activity = Preconditions.checkNotNull(this.activity);
        if (activity.isFinishing()) {
            return;
        }

        final AsyncTaskWithTPE<?, ?, ?> task = this.task;
        if( null != task && !task.isCancelled() ) {
            this.task = null;
            task.cancel(true);
        }
        activity.finish();
    }

    /**
     * Dismissing an alert dialog closes the activity unless the activity is already finishing.
     */
    @Override
    public void onDismiss(AlertDialogFragment fragment) {
        final Activity activity = Preconditions.checkNotNull(this.activity);
        if (activity.isFinishing()) {
            return;
        }

        activity.finish();
    }

    /**
     * Parsed copy of the fragment arguments; without the extras, isFromShare and
     * isFromFaxSendActivity stay false and serviceId stays -1.
     */
    private static class MyArguments {
        private String mime;
        private Uri srcUri;
        private UUID uuid;
        private boolean isFromShare     = false;
        private boolean isFromFaxSendActivity = false;
        private int serviceId = -1;


        public String getMime() {
            return mime;
        }

        public UUID getUuid() {
            return uuid;
        }

        public Uri getSrcUri() {
            return srcUri;
        }

        public boolean isFromShare() {
            return isFromShare;
        }

        public int getServiceId() {
            return serviceId;
        }

        /**
         * Builds and validates the arguments, and throws IllegalArgumentException for missing
         * arguments, a missing or non-UUID "extra.uuid", or a failed validate check.
         */
        public static MyArguments fromArguments(Fragment fragment) {
            final MyArguments args = new MyArguments();
            final Bundle intentArgs = fragment.getArguments();

            if( intentArgs == null ) {
                throw new IllegalArgumentException("getArguments()=null");
            }

            Serializable fid = intentArgs.getSerializable("extra.uuid");

            if( fid == null || ! (fid instanceof UUID) ) {
                throw new IllegalArgumentException("getSerializable( EXTRA_SERIALIZE_UUID )=null or wrong");
            }
            args.isFromShare = intentArgs.getBoolean(PrintPreviewActivity.EXTRA_O_FROM_SHARE,false);
            args.isFromFaxSendActivity = intentArgs.getBoolean("isFromFaxSendActivity",false);
            args.serviceId = intentArgs.getInt(PrintPreviewActivity.EXTRA_O_SERVICE_ID, -1);
            args.uuid = (UUID)fid;
            // Mime and srcUri may be null here; validate rejects those cases.
            args.mime = intentArgs.getString(EXTRA_M_TYPE);
            args.srcUri = intentArgs.getParcelable(EXTRA_M_DATA);

            validate(args);
            return args;
        }
        /**
         * Mime must be listed in CloudBase.EXCELMIMES, and both the source Uri and the uuid must
         * be present.
         */
        private static void validate(MyArguments args ) {

            if( ! CloudBase.EXCELMIMES.contains( args.mime ) ) {
                throw new IllegalArgumentException( "wrong mime=" + args.mime );
            }

            if( args.srcUri == null ) {
                throw new IllegalArgumentException("EXTRA_M_DATA uri not have ");
            }

            if( null == args.uuid ) {
                throw new IllegalArgumentException("EXTRA_SERIALIZE_UUID func uuid not have ");
            }
        }
    }

    /**
     * Holds a reference to the caller's list, not a copy, so the count and rows follow whatever
     * that list contains at the time they are asked for.
     */
    private static class LocalListAdapter extends BaseAdapter {

        private static class ViewHolder {
            final TextView  textView;
            final ImageView imageView;

            public ViewHolder(Context context, View view) {
                this.imageView = Preconditions.checkNotNull(view.findViewById(R.id.image), "R.id.image");
                this.textView  = Preconditions.checkNotNull(view.findViewById(android.support.compat.R.id.text), "R.id.text");
            }
        }

        private final Context                                   context;
        private final List<ExcelIndexConverterTask.ExcelIndexItem> list;

        LocalListAdapter(Context context, List<ExcelIndexConverterTask.ExcelIndexItem> list) {
            this.context = context;
            this.list    = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ExcelIndexConverterTask.ExcelIndexItem getItem(int position) {
            final ExcelIndexConverterTask.ExcelIndexItem item = Preconditions.checkNotNull(list.get(position), "getItem(" + position);
            return item;
        }

        @Override
        public long getItemId(int position) {
            // The row position itself serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A row view and its ViewHolder are created only when no recycled view is passed in;
            // recycled views reuse the holder kept in their tag.
            if (view == null) {
                view = Preconditions.checkNotNull(View.inflate(context, 2131361947, null));
                view.setTag(new ViewHolder(context, view));
            }

            final ViewHolder holder = (ViewHolder)view.getTag();
            // Rows outside the list size keep whatever the recycled view showed.
            if( position < getCount() ) {
                final ExcelIndexConverterTask.ExcelIndexItem item = getItem(position);
                final ExcelPrinterSetting setting = Preconditions.checkNotNull(item.getExcelPrinterSetting(), "ExcelPrinterSetting " + position);
                holder.textView.setText(setting.getSheetName());

                Uri uri = item.getUri();
                // When there is no uri or loading fails, the image view is left empty. Thumbnails
                // are loaded with 200 by 200 bounds.
                holder.imageView.setImageBitmap(null);
                if( uri != null ) {
                    try {
                        Bitmap bmp = BitmapUtil.loadBitmap(context, uri,200,200);
                        holder.imageView.setImageBitmap(bmp);
                    } catch( IOException e ) {
                        // On a load failure the error is logged with the row position, and the
                        // image stays cleared.
                        Log.w(TAG, "loadBitmap err pos=" + position, e);
                    }
                }
            }

            return view;
        }


    }

}
