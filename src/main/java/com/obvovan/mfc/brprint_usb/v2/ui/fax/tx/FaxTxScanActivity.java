/*
 * Lets the user scan pages on the device chosen for a fax job, then hands the scanned files and
 * scan ticket back to the calling screen. onCreate filters the device's scanner description
 * through the fax-scan filter file and seeds the settings panel from the job's saved ticket. Each
 * scan press builds a ticket from the panel and runs a ScanFaxTask that writes pages into the
 * job's directory and appends their URIs to the shared mTotalUris list. When the task asks for the
 * preview, the paths, the ticket and the UUID go back as the activity result. onDestroy writes the
 * panel's scan settings back into the job's ticket and saves the app settings.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.tx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericScannerAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NotHasCapabilityException;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.FileScanTaskBase;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.SubmitParams;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.WifiScannerAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.Capabilities;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.FaxScanVisibility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingPreferenceFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingUtility;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT.CloudJobTicket;
import com.obvovan.mfc.gcp.descriptor.FilterMode;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull;

public class FaxTxScanActivity extends ActivityBase implements AlertDialogFragment.OnCancelListener, AlertDialogFragment.OnClickListener, ProgressDialogFragment.OnCancelListener{

    /**
     * Scanner description after fax-scan filtering; it is null until onCreate finishes that step,
     * and onDestroy checks for that before saving.
     */
    private CDD.ScannerDescriptionSection mScannerSection;
    /**
     * Most recent scan task; the dialog callbacks forward to it only while it is a ScanFaxTask.
     */
    private AsyncTaskWithTPE<?, ?, ?> mTask;
    private Context mContext;
    private Button copyButton;
    private GenericScannerAdapter mScannerAdapter;

    private final FragmentManager mFragmentManager =checkNotNull(this.getSupportFragmentManager());
    private TheApp mApp = null;
    private UUID mUuid = null;
    private FuncBase mFunc = null;
    Handler mHandler = new Handler();
    /**
     * Accumulates the URIs of every page scanned so far; the same list instance is handed to each
     * ScanFaxTask, so pages from repeated scans add up until the preview step clears it.
     */
    List<Uri> mTotalUris = new ArrayList<Uri>();
    /**
     * Slash-separated names of the paper sources used across the scans in this session, or null
     * before the first scan completes.
     */
    private String scanEquipment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(2130968584)) {
            // Lock to portrait when rotation is not allowed
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mApp = super.getApplicationContext();

        // The UUID picks the job out of the app's function list; without it the screen cannot work
        // and stops through failIntentArgument.
        mUuid = (UUID) getIntent().getSerializableExtra("extra.uuid");
        if(mUuid == null) {
            failIntentArgument("no uuid");
            return;
        }

        mContext=this;

        if(!TheApp.getInstance().isReady()) {
            finish();
            return;
        }

        mFunc = checkNotNull(mApp).getFuncList().get(mUuid);

        setTitle(getString(R.string.rm_fax_scan));

        {
            try {
                // Both checked exceptions end the activity, so the code below may assume
                // mScannerSection and mScannerAdapter are set.
                CDD.ScannerDescriptionSection scannerDescriptionSection = checkNotNull(mFunc).getDevice().getScannerAdapter().getScannerDescriptionSection();
                CDD.ScannerDescriptionSection filterScanner= GcpDescHelper.loadCdd(this,FilterMode.FAXSCAN.getJsonPath()).getScanner();
                mScannerSection = GcpDescHelper.getFilteredScannerDescriptionSection(checkNotNull(scannerDescriptionSection), checkNotNull(filterScanner));
                mScannerAdapter =checkNotNull(mFunc).getDevice().getScannerAdapter();

            } catch (NotHasCapabilityException  e) {
                failIntentArgument("can't get getScannerAdapter() impossible1", e);
                return;
            }
            catch (IOException  e){
                failIntentArgument("can't get getScannerAdapter() impossible2", e);
                return;
            }
        }
        // The cast assumes the UUID refers to a fax-send job; the saved ticket seeds the settings
        // shown in the panel.
        FaxTxFunc thisFunc = (FaxTxFunc)checkNotNull(mFunc);
        CloudJobTicket cloudJobTicket = thisFunc.getCloudJobTicket();


        // Build the setting list from the scanner section and the saved ticket
        List<Capabilities> settingParam = SettingUtility.toScanCapabilities(this,checkNotNull(mScannerSection), cloudJobTicket);

        FaxScanVisibility visibility =new FaxScanVisibility();
        SettingUtility.setVisibility(settingParam, visibility);
        // The settings list goes into this activity's own intent under a key named for the
        // settings fragment, before setContentView inflates the layout.
        getIntent().putExtra("SettingPreferenceFragment_settingParam",(Serializable) settingParam);

        setContentView(R.layout.activity_fax_tx_scan);

        final TextView deviceNameView = (TextView) findViewById(R.id.txtHeaderTitle);

        final String deviceName = checkNotNull(mFunc).getDevice().getFriendlyName();
        deviceNameView.setText(deviceName);

        copyButton = (Button)findViewById(R.id.btnPrint);

         // With no device attached, scanning stays disabled, and onDestroy will not save settings
         // either.
         if (checkNotNull(mFunc).getDevice() instanceof NoDevice) {
             checkNotNull(copyButton).setEnabled(false);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        super.returnTopActivity(this, false);
    }


    /**
     * A non-null view (a direct button press) resets the paper-source record; a null view keeps
     * it, so sources of further scans are appended.
     */
    public void onClickScanButton(View view) {
        if (view != null) {
            scanEquipment = null;
        }

        List<Capabilities> aList=((SettingPreferenceFragment)getSupportFragmentManager().findFragmentById(R.id.panel)).getCapsList();
        // The ticket is rebuilt from the panel's current values on every press, so changes made
        // between scans take effect.
        CloudJobTicket ticket = SettingUtility.fromScanCapabilities(this,checkNotNull(mScannerSection), aList);

        ticket = addCopyScanTicket(checkNotNull(ticket));
        FuncBase thisFunc = checkNotNull(mFunc);
        GenericScannerAdapter gsa =  checkNotNull(mScannerAdapter);
        SubmitParams params = new SubmitParams();
        // Numbering starts at the current page count so new files never overwrite earlier ones:
        // with three pages already scanned, the next file is fax_scan_result.003.jpg.cache.
        params.setCloudJobTicket(ticket)
                .setFileOutputFormat(new SubmitParams.FileOutputFormat()
                        .setOutputDir(checkNotNull(((FaxTxFunc)checkNotNull(mFunc)).getTheDir().getDir()))
                        .setFileNameFormat("fax_scan_result.%03d.jpg.cache")
                        .setStartNumber(mTotalUris.size()));
        ScanFaxTask sat = new ScanFaxTask(gsa,params,mFragmentManager,mContext,thisFunc, mHandler);
        // The scan dialog is set before execute so the task has it from the start; execute's
        // return value becomes mTask for the dialog callbacks.
        sat.setDialogFragment(DialogFactory.createScanDialog(mContext, 1));
        mTask = sat.execute();
    }


    @Override
    public void onDestroy() {
        // When the app is not ready, onCreate finished early, and the fields used below may be
        // unset, so only the base teardown runs.
        if(!TheApp.getInstance().isReady()){
            super.onDestroy();
            return;
        }
        // Settings are saved only when the scanner section was loaded, the panel fragment exists
        // and a real device is selected.
        if(mScannerSection != null && getSupportFragmentManager().findFragmentById(R.id.panel) != null && isDeviceSelected()) {
            List<Capabilities> aList=((SettingPreferenceFragment)getSupportFragmentManager().findFragmentById(R.id.panel)).getCapsList();
            CloudJobTicket ticket = SettingUtility.fromScanCapabilities(this,checkNotNull(mScannerSection), aList);
            ticket = addCopyScanTicket(checkNotNull(ticket));

            FaxTxFunc thisFunc = (FaxTxFunc)checkNotNull(mFunc);
            CloudJobTicket c = thisFunc.getCloudJobTicket();
            // Only the scan section of the saved ticket is replaced, so other parts of the fax
            // job's ticket are kept as they were.
            c = c.toBuilder().setScan(ticket.getScan()).build();
            thisFunc.setCloudJobTicket(checkNotNull(c));

            TheApp app = super.getApplicationContext();
            if(app != null) {
                app.saveSettings();
            }
        }
        super.onDestroy();

    }


    /**
     * True when the job's device is anything other than the NoDevice placeholder.
     */
    boolean isDeviceSelected() {
        return !(checkNotNull(mFunc).getDevice() instanceof NoDevice);
    }

    /**
     * Returns a copy of the ticket with the scan copy option enabled.
     * @param ticket source ticket
     * @return ticket with copy enabled
     */
    CloudJobTicket addCopyScanTicket(CloudJobTicket ticket) {
        // Going through the nested scan and copy builders changes only the copy flag; every other
        // field of the ticket carries over into the built result.
        CloudJobTicket.Builder builder = ticket.toBuilder();
        builder.getScanBuilder()
                .getCopyBuilder()
                .setIsEnable(true);
        return checkNotNull(builder.build());
    }

    @Override
    public void onCancel(ProgressDialogFragment fragment) {
        // A local copy of the field is read once, then checked and forwarded; the same pattern is
        // used by the other two dialog callbacks.
        AsyncTaskWithTPE<?, ?, ?> task = mTask;
        if (task != null) {
            if (task instanceof ScanFaxTask) {
                ((ScanFaxTask) task).onCancel(fragment);
            }
        }
    }

    @Override
    public void onCancel(AlertDialogFragment fragment) {
        AsyncTaskWithTPE<?, ?, ?> task = mTask;
        if (task != null) {
            if (task instanceof ScanFaxTask) {
                ((ScanFaxTask) task).onCancel(fragment);
            }
        }
    }

    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        AsyncTaskWithTPE<?, ?, ?> task = mTask;
        if (task != null) {
            if (task instanceof ScanFaxTask) {
                ((ScanFaxTask) task).onClick(fragment, which);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape gives both side panels a fixed 600dp width, centered; portrait makes them full
        // width and centers them vertically.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayoutParams(R.id.panelInnerSpaceLeftSide);
            setLandscapeLayoutParams(R.id.panelInnerSpaceRightSide);

        } else if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayoutParams(R.id.panelInnerSpaceLeftSide);
            setPortraitLayoutParams(R.id.panelInnerSpaceRightSide);
        }
    }

    private void setPortraitLayoutParams(int id) {
        LinearLayout linearLayout = (LinearLayout)findViewById(id);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        linearLayout.setLayoutParams(llp);
        linearLayout.invalidate();
    }

    private void setLandscapeLayoutParams(int id) {
        LinearLayout linearLayout = (LinearLayout)findViewById(id);
        // 600dp
        int mLandscapePanelWidth = BitmapUtil.dp2px(this, 600);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(mLandscapePanelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(llp);
        linearLayout.invalidate();
    }

    /**
     * Scan task for fax transmission.
     */
    class ScanFaxTask extends FileScanTaskBase {
        /**
         * Constructor
         * @param adapter Adapter object of target device
         * @param params  Parameters for submitting a job to a target device
         * @param mFragmentManager FragmentManager to use
         * @param context Context to use
         */
        public ScanFaxTask(GenericScannerAdapter adapter, SubmitParams params, FragmentManager mFragmentManager, Context context, FuncBase funcButton, Handler handler) {

            // Passing the activity's mTotalUris lets the base task add new page URIs straight into
            // the list this screen later turns into file paths.
            super(FaxTxScanActivity.this.mTotalUris, adapter, params, mFragmentManager, context, funcButton, handler);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<Uri> uriList) {
            super.onPostExecute(uriList);

            // Record each distinct paper source used, separated by '/'
            String curEquipment = ((WifiScannerAdapter) getScannerAdapter()).getScanPaperSource().name();
            // With earlier sources "A" and a new source "B", the record becomes "A/B"; because the
            // check is a substring test, a name already inside the record is not added again.
            if (scanEquipment == null) {
                scanEquipment = curEquipment;

            } else if (!scanEquipment.contains(curEquipment)) {
                scanEquipment += ('/' + curEquipment);
            }
        }

        @Override
        public void startPreviewActivity() {
            // Paths are copied into an array before mTotalUris is cleared, so the result still
            // carries every page scanned in this session.
            String[] files = new String[checkNotNull(mTotalUris).size()];
            for (int idx = 0; idx < checkNotNull(mTotalUris).size(); idx++) {
                files[idx] = checkNotNull(mTotalUris).get(idx).getPath();
            }

            List<Capabilities> aList = ((SettingPreferenceFragment)
                    getSupportFragmentManager().findFragmentById(R.id.panel)).getCapsList();
            // This ticket is built straight from the panel without addCopyScanTicket, so the copy
            // flag is not set in what is logged and returned.
            CloudJobTicket ticket = SettingUtility.fromScanCapabilities(
                    FaxTxScanActivity.this, checkNotNull(mScannerSection), aList);

            // set bflog scan equipment and data
            BfirstLogUtils.setBfLogScanEquipment(scanEquipment);
            BfirstLogUtils.setBfLogFaxTxScanData(checkNotNull(mFunc).getUuid().toString(), mTotalUris, ticket);
            // Clearing the list here means that if the screen were used again, page numbering
            // would restart at 000.
            mTotalUris.clear();

            // The intent is not started; it is returned to the caller through setResult, with the
            // job UUID, the page paths and the ticket as extras.
            Intent intent = new Intent();
            intent.setClass(FaxTxScanActivity.this, FaxTxActivity.class);
            intent.putExtra("extra.uuid", checkNotNull(mFunc).getUuid());
            intent.putExtra("CopyMainActivity_scanFilePaths", files);
            intent.putExtra("CopyMainActivity_scanTicket", ticket);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        @Override
        public void setButtonEnalbe(boolean enalbe) {
            // Lets the base task turn the scan button on or off; copyButton is the view found as
            // btnPrint in onCreate.
            checkNotNull(copyButton).setEnabled(enalbe);
        }

        @Override
        public void onClickButton(View view) {
            // Routes the base task's button action back into the activity's scan handler, where
            // the view argument decides whether the paper-source record is reset.
            onClickScanButton(view);
        }
    }
}
