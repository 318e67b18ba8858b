/*
 * Lists document sources (photo, document, email, cloud, web) for the function chosen by a UUID
 * and starts the matching picker screen for a result. onCreate reads the launching intent once:
 * ACTION_PICK switches on fax-send mode, "passData" and "startClass" are kept for forwarding, and
 * the UUID comes from passData or the intent, else from the fax or print function. onResume
 * rebuilds the rows and adapter each time, so a changed device shows up after returning. Rows are
 * drawn disabled when the device is a NoDevice, and touches then open a select-device dialog
 * instead. In fax mode only photo and document rows appear, and onActivityResult hands their
 * results back to the caller.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.filer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.CloudServiceMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.emailprint.EmailListActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.webprint.CustomWebView;
import com.obvovan.mfc.brprint_usb.v2.ui.webprint.WebBrowserActivity;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@AndroidLayout(R.layout.activity_filer_main)
public class FilerMainActivity extends ActivityBase {

    /**
     * Caller-supplied class from the "startClass" extra. It is forwarded unchanged to the photo,
     * document and cloud screens. Outside fax mode, a missing value makes onCreate cancel and
     * finish.
     */
    private Class<?> mStartClass;
    private Bundle mPassData;
    /**
     * True only when the launching intent's action is ACTION_PICK. It decides the row set, which
     * extras are forwarded, whether usage is logged and whether sub-results are relayed.
     */
    private boolean mIsFromFaxSendActivity = false;
    public static final String FMTAG_NODEVICE_DIALOG =
            "fmtag.nodevice.dialog" + FilerMainActivity.class.getSimpleName();
    private FragmentManager mFm = Preconditions.checkNotNull(super.getSupportFragmentManager());
    @AndroidView(R.id.list)
    private ListView mListView ;
    private DeviceBase mDevice ;
    /**
     * The adapter holds this same list object and the click listener indexes it by position.
     * Clearing and refilling it in place keeps row positions and PrintType values aligned.
     */
    List<PrintTypeItem> mItemsList = new ArrayList<FilerMainActivity.PrintTypeItem>();
    private PrintTypeAdapter mAdapter ;
    /**
     * Key into the application's function list. After onCreate handles a non-null intent it is
     * never null, because of the fax or print fallback.
     */
    private UUID mUuid = null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes and returns before the intent is read when the application is not ready, so
        // none of the fields below get set.
        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }

        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent i = getIntent() ;
        if (null != i) {
            initTitle(i);
            String aa = i.getAction();
            // A null action counts as a normal print launch, not fax mode.
            mIsFromFaxSendActivity = (aa == null ? false : aa.equals(Intent.ACTION_PICK));

            mPassData = i.getBundleExtra("passData");
            mStartClass = (Class<?>) i.getSerializableExtra("startClass");

            // When a passData bundle exists, the UUID is read only from it. For example, passData
            // without "extra.uuid" gives null here even if the intent itself carries one, and the
            // fallback below then applies.
            mUuid = (UUID)(mPassData == null
                    ? i.getSerializableExtra("extra.uuid")
                    : mPassData.getSerializable("extra.uuid")) ;

            if (null == mUuid) {
                if (mIsFromFaxSendActivity) {
                    mUuid = FaxTxFunc.UUID_SELF ;
                } else {
                    mUuid = PrintFunc.UUID_SELF ;
                }
            }

            // Outside fax mode a start class is required. Without one the caller receives
            // RESULT_CANCELED with an empty intent.
            if (!mIsFromFaxSendActivity) {
                if (null == mStartClass) {
                    setResult(Activity.RESULT_CANCELED, new Intent());
                    finish();
                }
            }
        }
    }

    private void initTitle(Intent i) {

        // The title depends only on whether a "documentTitle" extra is present. Its text is never
        // shown: absent gives the file title, any value gives the print title.
        setTitle(i.getStringExtra("documentTitle") == null ? getResources()
                .getString(R.string.rsid_file)
                : getString(R.string.rsid_print_title));

    }

    private void initFilerItemListView() {
        // Requires the function list to hold an entry for mUuid. The device found there decides
        // whether rows are enabled.
        mDevice = super.getApplicationContext().getFuncList().get(mUuid).getDevice();

        initItemsListData();

        mAdapter = new PrintTypeAdapter (FilerMainActivity.this, mItemsList, mDevice) ;
        Preconditions.checkNotNull(mListView).setAdapter(mAdapter);

        Preconditions.checkNotNull(mListView).setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // The position maps straight into mItemsList, the list the adapter draws, so
                    // the row's PrintType picks the screen.
                    runActivity(mItemsList.get(position).mId);
                }

            });

    }


    /**
     * Order here is row order. Fax mode gives two rows (photo, document); otherwise five.
     */
    private void initItemsListData() {
        mItemsList.clear();

        mItemsList.add(new PrintTypeItem(PrintType.PHOTO, R.drawable.devicelib_psn_photo, getResources().getString(R.string.filer_title_photo)));
        mItemsList.add(new PrintTypeItem(PrintType.DOCUMENT, R.drawable.devicelib_psn_file, getResources().getString(R.string.filer_title_file)));
        if (!mIsFromFaxSendActivity) {
            mItemsList.add(new PrintTypeItem(PrintType.EMAIL, R.drawable.devicelib_psn_email, getResources().getString(R.string.filer_title_email)));
            mItemsList.add(new PrintTypeItem(PrintType.CLOUD, R.drawable.devicelib_psn_cloud, getResources().getString(R.string.filer_title_cloud)));
            mItemsList.add(new PrintTypeItem(PrintType.WEB, R.drawable.devicelib_psn_web, getResources().getString(R.string.filer_title_web)));
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        super.returnTopActivity(this, false);

        DeviceBase defaultdevice = super.getApplicationContext().getDeviceList().getDefault();
        Intent i = getIntent();
        if (null == i) {
            failIntentArgument("no intent");
            return;
        }
        initTitle(i);

        // Runs on every resume, so the device and rows are re-read after returning from another
        // screen.
        initFilerItemListView();
        // If the default device is a NoDevice, the adapter is swapped for one built on it. Rows
        // are then disabled even when mUuid's device is real.
        if (defaultdevice instanceof NoDevice) {
            PrintTypeAdapter adapter = new PrintTypeAdapter(FilerMainActivity.this, mItemsList, defaultdevice) ;
            Preconditions.checkNotNull(mListView).setAdapter(adapter);
        }


    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only ACTION_DOWN is checked. Returning true consumes the touch, so the list never
        // receives it, and one dialog appears per press while mUuid's device is a NoDevice.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            if((null != mUuid)
                && (super.getApplicationContext().getFuncList().get(mUuid).getDevice() instanceof NoDevice)) {
                    DialogFactory.createTopSelectPleaseWhenNodevice(this).show(getSupportFragmentManager(), "");
                    return true;
                }
        }

        return super.dispatchTouchEvent(ev);
     }

    private void runActivity(PrintType id) {
        // On API 21 and later this static WebView setting must be made before any WebView exists
        // in the process, so it is set before the next screen can create one.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            CustomWebView.enableSlowWholeDocumentDraw();
        }

        // Label sent to the usage log after the switch. Each case sets it.
        String strMoudle = "" ;
        switch (id) {
            case PHOTO: {
                Intent i = new Intent(this, PhotoSelectActivity.class);
                i.putExtra("isFromFaxSendActivity", mIsFromFaxSendActivity);
                i.putExtra("passData", mPassData);
                i.putExtra("startClass", mStartClass);
                startActivityForResult(i, RequestCodeTO.PHOTO_REQUEST.getCode());
                strMoudle = "Photo" ;
            }
                break;
            case DOCUMENT: {
                Intent i = new Intent(this, FileExplorerActivity.class);
                i.putExtra("isFromFaxSendActivity", mIsFromFaxSendActivity);
                i.putExtra("passData", mPassData);
                i.putExtra("startClass", mStartClass);

                // Forwards the UUID from the intent's own extra, not mUuid. A UUID taken from
                // passData or from the fallback therefore reaches this screen only through
                // passData.
                i.putExtra("extra.uuid", getIntent().getSerializableExtra("extra.uuid")) ;
                startActivityForResult(i, RequestCodeTO.DOCUMENT_REQUEST.getCode());
                strMoudle = "Documents" ;
            }
                break;
            case CLOUD: {
                Intent i = new Intent(this, CloudServiceMainActivity.class);
                i.putExtra("isFromFaxSendActivity", mIsFromFaxSendActivity);
                i.putExtra("passData", mPassData);
                i.putExtra("startClass", mStartClass);
                startActivityForResult(i, RequestCodeTO.CLOUD_REQUEST.getCode());
                strMoudle = "Cloud Services" ;

            }
                break;
            // Web and email receive only passData, not the fax flag or start class.
            case WEB: {
                Intent i = new Intent(this, WebBrowserActivity.class);
                i.putExtra("passData", mPassData);
                strMoudle = "Web" ;
                startActivityForResult(i, RequestCodeTO.WEB_REQUEST.getCode());
            }
                break;
            case EMAIL: {
                Intent i = new Intent(this, EmailListActivity.class);
                i.putExtra("passData", mPassData);
                strMoudle = "Email" ;
                startActivityForResult(i, RequestCodeTO.EMAIL_REQUEST.getCode());
            }
                break;
        }

        // Usage is logged only for print launches, never in fax mode.
        if (!mIsFromFaxSendActivity) {
            BfirstLogUtils.sendLogDocTypeFunctionInfo(strMoudle);
        }

    }

    /**
     * One row: the PrintType used for dispatch, the icon drawable id and the display title.
     */
    public static class PrintTypeItem {
        public PrintType mId ;
        public int mResourceId ;
        public String mTitle ;
        PrintTypeItem(PrintType id, final int icon, final String title) {
            mId = id ;
            mResourceId = icon ;
            mTitle = title ;
        }
    }

    /**
     * Draws rows from a shared item list. The enabled state of every row is fixed by the device
     * given at construction.
     */
    public static class PrintTypeAdapter extends BaseAdapter {
        private Context context;
        private List<PrintTypeItem> items;
        private LayoutInflater inflater;
        private DeviceBase device ;

        public PrintTypeAdapter(Context context, List<PrintTypeItem> items, DeviceBase device) {
            this.context = context;
            this.items = items;
            this.device = device ;
            inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Reuses a recycled row view when the list offers one, and inflates a new row only
            // when none is available.
            if (convertView == null) {
                view = inflater.inflate(R.layout.filer_list_row_item_view, parent, false);
            } else {
                view = convertView;
            }
            PrintTypeItem item = items.get(position);
            if (item != null) {
                ImageView icon = Preconditions.checkNotNull(
                        (ImageView) view.findViewById(R.id.filer_list_item_icon),
                        "can not get icon view"
                );
                icon.setImageResource(item.mResourceId);
                TextView title = Preconditions.checkNotNull(
                        (TextView) view.findViewById(R.id.filer_list_item_title),
                        "can not get title view"
                );
                title.setText(item.mTitle);

                // Both the row and its icon are toggled, so a recycled view never keeps a stale
                // enabled state.
                if (device instanceof NoDevice) {
                    view.setEnabled(false);
                    icon.setEnabled(false);
                } else {
                    view.setEnabled(true);
                    icon.setEnabled(true);
                }
            }
            return view;
        }
    }

    /**
     * Identifies each row. runActivity dispatches by switching on the constant itself.
     */
    public enum PrintType {
        PHOTO(0),
        DOCUMENT(1),
        EMAIL(2),
        CLOUD(3),
        WEB(4);
        private int  nCode ;
        private PrintType(int _nCode) {
            this.nCode = _nCode;
        }
    }

    /**
     * Request codes 0 to 4 are passed to startActivityForResult and matched again in
     * onActivityResult.
     */
    public enum RequestCodeTO{
        PHOTO_REQUEST(0),
        DOCUMENT_REQUEST(1),
        EMAIL_REQUEST(2),
        CLOUD_REQUEST(3),
        WEB_REQUEST(4);
        private int  nCode ;
        private RequestCodeTO(int _nCode) {
            this.nCode = _nCode;
        }

        public int getCode(){
            return this.nCode;
        }
    }
    
    /**
     * Result codes that the sub-screens return. Values 2 to 10 do not collide with RESULT_CANCELED
     * (0) or RESULT_OK (-1).
     */
    public enum ResultCodeFrom{

        PHOTO_RESULT(2),
        DOCUMENT_RESULT(3),
        EMAIL_RESULT(4),
        CLOUD_RESULT(5),
        WEB_RESULT(6),
        DOCUMENT_TXT_RESULT(7),
        DOCUMENT_OFF_RESULT(8),
        DOCUMENT_PDF_RESULT(9),
        DOCUMENT_XLS_RESULT(10);

        private int  nCode ;
        

        private ResultCodeFrom(int _nCode) {
            this.nCode = _nCode;
        }
        public int getCode(){
            return this.nCode;
        }
    }

    @Override
    public void onBackPressed() {
        // The canceled result is set before the default back handling finishes the activity, so
        // the caller receives it.
        setResult(Activity.RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are relayed only in fax mode. For print launches nothing is passed back from
        // here.
        if (mIsFromFaxSendActivity) {
            Intent dataIntent = new Intent();
            // A photo result copies the "imageUri" string list into a fresh intent, then finishes
            // with the same code.
            if(requestCode == RequestCodeTO.PHOTO_REQUEST.getCode()
                && resultCode == ResultCodeFrom.PHOTO_RESULT.getCode()){
                ArrayList<String> listData = data.getStringArrayListExtra("imageUri");
                dataIntent.putStringArrayListExtra("imageUri", listData);
                setResult(ResultCodeFrom.PHOTO_RESULT.getCode(), dataIntent);
                finish();
            }
            // Text, office and PDF results copy the data URI and type into a fresh intent and pass
            // on the same result code.
            if(requestCode == RequestCodeTO.DOCUMENT_REQUEST.getCode()){
                if(resultCode == ResultCodeFrom.DOCUMENT_TXT_RESULT.getCode()){
                    dataIntent.setDataAndType(data.getData(), data.getType());
                    setResult(ResultCodeFrom.DOCUMENT_TXT_RESULT.getCode(), dataIntent);
                    finish();
                }
                if(resultCode == ResultCodeFrom.DOCUMENT_OFF_RESULT.getCode()){
                    dataIntent.setDataAndType(data.getData(), data.getType());
                    setResult(ResultCodeFrom.DOCUMENT_OFF_RESULT.getCode(), dataIntent);
                    finish();
                }
                if(resultCode == ResultCodeFrom.DOCUMENT_PDF_RESULT.getCode()){
                    dataIntent.setDataAndType(data.getData(), data.getType());
                    setResult(ResultCodeFrom.DOCUMENT_PDF_RESULT.getCode(), dataIntent);
                    finish();
                }
                // An XLS result is passed up under the office result code, with the sub-screen's
                // intent forwarded as is.
                if(resultCode == ResultCodeFrom.DOCUMENT_XLS_RESULT.getCode()){
                    setResult(ResultCodeFrom.DOCUMENT_OFF_RESULT.getCode(), data);
                    finish();
                }
            }
            if(requestCode == RequestCodeTO.CLOUD_REQUEST.getCode()){
                if(resultCode == ResultCodeFrom.CLOUD_RESULT.getCode()){
                }
            }
            if(requestCode == RequestCodeTO.WEB_REQUEST.getCode()){
                if(resultCode == ResultCodeFrom.WEB_RESULT.getCode()){
                }
            }
            if(requestCode == RequestCodeTO.EMAIL_REQUEST.getCode()){
                if(resultCode == ResultCodeFrom.EMAIL_RESULT.getCode()){
                }
            }
        }
    }

}
