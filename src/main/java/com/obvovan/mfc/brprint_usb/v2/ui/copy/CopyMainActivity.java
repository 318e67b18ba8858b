/*
 * Drives the scan-to-copy screen. onCreate finds the function by the UUID in the intent and
 * filters the device's scanner description through the copy-scan CDD. It turns that description
 * and the stored job ticket into a capability list, puts the list back into the intent, and shows
 * an intro dialog on first use. The copy button converts the settings fragment's capabilities into
 * a ticket and runs a ScanCopyTask, which collects scanned files in mTotalUris and later hands
 * their paths and the ticket to CopyPreviewActivity. onDestroy merges the scan settings into the
 * function's stored ticket, saves them, and empties the copy directory, while dialog callbacks are
 * forwarded to the running task.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.copy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericScannerAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NotHasCapabilityException;
import com.obvovan.mfc.brprint_usb.v2.dev.func.CopyFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.FileScanTaskBase;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.SubmitParams;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.WifiScannerAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.Capabilities;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.CopyScanVisibility;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingPreferenceFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingUtility;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.FilterMode;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CopyMainActivity extends ActivityBase
        implements CopyAboutDialogFragment.OnDismissListener,
        AlertDialogFragment.OnCancelListener, AlertDialogFragment.OnClickListener,
        ProgressDialogFragment.OnCancelListener {

    /**
     * The same tag is used to show the about dialog, to match it in onDismiss and to find it again
     * in reloadCopyAboutDialog.
     */
    private static final String FMTAG_COPY_ABOUT_DIALOG =
            "dialog_copy_about." + CopyMainActivity.class.getSimpleName();

    /**
     * This is fetched when the activity object is constructed, before onCreate runs, and is later
     * handed to each ScanCopyTask.
     */
    private final FragmentManager mFragmentManager =
            Preconditions.checkNotNull(getSupportFragmentManager());

    private TheApp mApp = null;
    private UUID mUuid = null;
    private FuncBase mFunc = null;
    /**
     * This handler is created with the activity and passed to every ScanCopyTask.
     */
    Handler mHandler = new Handler();
    CDD.ScannerDescriptionSection mScannerSection;
    private GenericScannerAdapter mScannerAdapter;
    private AsyncTaskWithTPE<?, ?, ?> mTask;

    /**
     * Scanned pages build up here across scans of one copy. Its size sets the next file number,
     * and startPreviewActivity clears it.
     */
    List<Uri> mTotalUris = new ArrayList<>();
    private Context mContext;
    private Button copyButton;
    private RelativeLayout linear_copyBtn;
    private LinearLayout linear_copyMain;
    /**
     * Holds the paper sources used during one copy, joined with "/". A button click with a
     * non-null view resets it.
     */
    private String scanEquipment = null;

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                final TheApp theApp = TheApp.getInstance();
                // If the application is not ready, the activity closes before any field is set, so
                // later code must handle null fields.
                if (!theApp.isReady()) {
                    finish();
                    return;
                }

                /*set portrait mode*/
                if (!getResources().getBoolean(2130968584)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                mApp = super.getApplicationContext();
                Intent intent = getIntent();

                // The caller must pass the function's UUID under "extra.uuid"; without it the
                // activity stops through failIntentArgument.
                mUuid = (UUID) intent.getSerializableExtra("extra.uuid");

                if (mUuid == null) {
                    failIntentArgument("no uuid");
                    return;
                }

                mContext = this;
                mFunc = Preconditions.checkNotNull(mApp).getFuncList().get(mUuid);
                this.setTitle(getString(2131624120));

                try {
                    CDD.ScannerDescriptionSection scannerDescSection = Preconditions.checkNotNull(mFunc).getDevice()
                                .getScannerAdapter().getScannerDescriptionSection();
                    // The copy-scan filter CDD is loaded from a JSON path and used to narrow the
                    // device's scanner description to the options offered for copying.
                    CDD.ScannerDescriptionSection filter = GcpDescHelper.loadCdd(this, FilterMode.COPYSCAN.getJsonPath()).getScanner();
                    mScannerSection = GcpDescHelper.getFilteredScannerDescriptionSection(
                            Preconditions.checkNotNull(scannerDescSection),
                            Preconditions.checkNotNull(filter));
                    mScannerAdapter = Preconditions.checkNotNull(mFunc).getDevice().getScannerAdapter();
                } catch (NotHasCapabilityException e1) {
                    failIntentArgument("can't get getScannerAdapter() impossible1", e1);
                    return;
                }catch (IOException e2){
                    failIntentArgument("can't get getScannerAdapter() impossible2", e2);
                    return;
                }

                // This cast assumes the function found for the UUID is a CopyFunc.
                CJT.CloudJobTicket cloudJobTicket = ((CopyFunc) Preconditions.checkNotNull(mFunc)).getCloudJobTicket();
                List<Capabilities> capsList = SettingUtility.toScanCapabilities(this, mScannerSection, cloudJobTicket);
                SettingUtility.setVisibility(capsList, new CopyScanVisibility());
                // The capability list is stored under this key before initLayoutView adds the
                // SettingPreferenceFragment.
                getIntent().putExtra("SettingPreferenceFragment_settingParam", (Serializable) capsList);

                // The flag is written right after showing, so the about dialog appears only on the
                // first launch that gets this far.
                boolean showed = getAboutDialogShowedPreference(this);
                if (!showed) {
                    showCopyAboutDialog();
                    setAboutDialogPreference(true, this);
                }
        // This has to run after mFunc is set, because initLayoutView dereferences it to check for
        // NoDevice.
        initLayoutView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.returnTopActivity(this, false);
    }

    /**
     * A non-null view marks a new copy and clears the recorded paper sources. A call with a null
     * view keeps them, so further pages extend the same record.
     */
    public void onCopyButtonClick(View v) {
        if (v != null) { // new copy
            scanEquipment = null;
        }
        SettingPreferenceFragment itemFragment = getCopySettingFragment();
        if (itemFragment == null) {
            return;
        }
        List<Capabilities> capabilities = itemFragment.getCapsList();

        FuncBase func = Preconditions.checkNotNull(mFunc);
        GenericScannerAdapter scannerAdapter = Preconditions.checkNotNull(mScannerAdapter);

        CJT.CloudJobTicket copyTicket = Preconditions.checkNotNull(SettingUtility.fromScanCapabilities(
                this,
                Preconditions.checkNotNull(mScannerSection),
                capabilities));
        CJT.CloudJobTicket ticket = TicketHelper.addCopyScanTicket(copyTicket);

        SubmitParams submitParams = new SubmitParams()
                .setCloudJobTicket(ticket)
                .setFileOutputFormat(
                        new SubmitParams.FileOutputFormat()
                                .setOutputDir(Preconditions.checkNotNull((CopyFunc)mFunc).getTheDir().getDir())
                                .setFileNameFormat("copy_scan_result.%03d.jpg.cache")
                                .setStartNumber(mTotalUris.size())
                );

        ScanCopyTask task = new ScanCopyTask(scannerAdapter, submitParams, mFragmentManager,
                mContext, func, mHandler);
        task.setDialogFragment(DialogFactory.createScanDialog(mContext, 1));
        // The task is kept so the dialog callbacks below can reach it.
        mTask = task.execute();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When no device is selected, every touch-down opens a prompt and is consumed, so no view
        // on this screen receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && this.mUuid != null) {
            TheApp theApp = super.getApplicationContext();
            FuncBase funcBase = theApp.getFuncList().get(this.mUuid);
            if (funcBase.getDevice() instanceof NoDevice) {
                DialogFactory.createTopSelectPleaseWhenNodevice(this).show(getSupportFragmentManager(), "");
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    private void showCopyAboutDialog() {
        DialogFactory.createCopyAboutDialotFragment(this).show(
                mFragmentManager, FMTAG_COPY_ABOUT_DIALOG
        );
    }

    @Override
    public void onDestroy() {
        CDD.ScannerDescriptionSection scannerDescSection = mScannerSection;
        // Without a selected device or a scanner description there is nothing to save, and only
        // the copied images are deleted.
        if (!isDeviceSelected() || scannerDescSection == null) {
            deleteExtractImages();
            super.onDestroy();
            return;
        }

        SettingPreferenceFragment itemFragment = getCopySettingFragment();
        if (itemFragment == null) {
            deleteExtractImages();
            super.onDestroy();
            return;
        }
        CJT.CloudJobTicket copyTicket = Preconditions.checkNotNull(SettingUtility.fromScanCapabilities(
                this,
                scannerDescSection,
                itemFragment.getCapsList()));
        CJT.CloudJobTicket ticket = TicketHelper.addCopyScanTicket(copyTicket);

        CJT.CloudJobTicket old = ((CopyFunc) Preconditions.checkNotNull(mFunc)).getCloudJobTicket();
        // Only the scan section is replaced; every other section of the stored ticket is kept as
        // it was.
        CJT.CloudJobTicket mixedCloudJobTicket = old.toBuilder().setScan(ticket.getScan()).build();

        ((CopyFunc) Preconditions.checkNotNull(mFunc)).setCloudJobTicket(
                Preconditions.checkNotNull(mixedCloudJobTicket));

        // saveSettings is called so the merged ticket is persisted.
        TheApp theApp = super.getApplicationContext();
        if (theApp != null)
            theApp.saveSettings();

        deleteExtractImages();
        super.onDestroy();
    }

    private void deleteExtractImages() {
        FileUtility.deleteAllFilesInDirectory(
                TheDir.CopyFunc.getDir()
        );
    }

    boolean isDeviceSelected() {
        if(mFunc == null) {
            return false;
        }

        // An empty friendly name is taken to mean that no real device is selected.
        return !Preconditions.checkNotNull(mFunc).getDevice().getFriendlyName().equals("");
    }

    /**
     * Progress and alert dialog events are forwarded only while the current task is a
     * ScanCopyTask; otherwise they are ignored.
     */
    @Override
    public void onCancel(ProgressDialogFragment progressFragment) {
        if (mTask != null && mTask instanceof ScanCopyTask) {
            ((ScanCopyTask) mTask).onCancel(progressFragment);
        }
    }

    @Override
    public void onCancel(AlertDialogFragment alertFragment) {
        if (mTask != null && mTask instanceof ScanCopyTask) {
            ((ScanCopyTask) mTask).onCancel(alertFragment);
        }
    }

    @Override
    public void onClick(AlertDialogFragment alertFragment, int position) {
        if (mTask != null && mTask instanceof ScanCopyTask) {
            ((ScanCopyTask) mTask).onClick(alertFragment, position);
        }
    }

    /**
     * Dismiss is called again only for the about dialog this activity showed under its tag.
     */
    @Override
    public void onDismiss(CopyAboutDialogFragment me) {
        String tag = me.getTag();

        if (FMTAG_COPY_ABOUT_DIALOG.equals(tag)) {
            me.dismiss();
        }
    }

    /**
     * commit writes synchronously, so the flag is stored before onCreate continues.
     */
    public void setAboutDialogPreference (boolean showed, Context context) {
        SharedPreferences sp = context.getSharedPreferences("copy_about_dialog_showed",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putBoolean("dialog_showed_key", showed);
            spEditor.commit();
        }
    }

    public boolean getAboutDialogShowedPreference(Context context){
        SharedPreferences sp = context.getSharedPreferences("copy_about_dialog_showed",
                Context.MODE_PRIVATE);
        // The default of false makes the about dialog appear on a fresh install.
        return sp.getBoolean("dialog_showed_key", false);
    }

    public void onAddSettingFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction1 = fragmentManager.beginTransaction();
        SettingPreferenceFragment itemListFragment = new SettingPreferenceFragment();
        fragmentTransaction1.add(R.id.copy_setting_list_container, itemListFragment);
        fragmentTransaction1.commit();
    }

    public void onRemoveSettingFragment(SettingPreferenceFragment itemListFragment) {
        if (itemListFragment == null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(itemListFragment);
        fragmentTransaction.commit();
    }

    /**
     * Returns the first SettingPreferenceFragment in the manager's list, or null when none is
     * attached.
     */
    public SettingPreferenceFragment getCopySettingFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getFragments() != null) {
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof SettingPreferenceFragment) {
                    return (SettingPreferenceFragment) fragment;
                }
            }
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the main area and the copy button get a fixed 600 dp width, centred, and
        // the button bar is 78 dp high. In portrait they fill the width, the button has 20 dp side
        // margins, and the bar is 64 dp high.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            //land
            int width = BitmapUtil.dp2px(this, 600);
            RelativeLayout.LayoutParams layoutMainParam =
                new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, which turns the rule on.
            layoutMainParam.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            linear_copyMain.setLayoutParams(layoutMainParam);
            linear_copyMain.invalidate();

            RelativeLayout.LayoutParams layoutBtnParam =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            BitmapUtil.dp2px(this, 78));
            layoutBtnParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            linear_copyBtn.setLayoutParams(layoutBtnParam);
            linear_copyBtn.invalidate();

            RelativeLayout.LayoutParams layoutCopyParam =
                    new RelativeLayout.LayoutParams(width,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutCopyParam.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            copyButton.setLayoutParams(layoutCopyParam);
            copyButton.invalidate();

        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            //port
            RelativeLayout.LayoutParams layoutMainParam =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            linear_copyMain.setLayoutParams(layoutMainParam);
            linear_copyMain.invalidate();


            RelativeLayout.LayoutParams layoutBtnParam =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            BitmapUtil.dp2px(this, 64));
            layoutBtnParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            linear_copyBtn.setLayoutParams(layoutBtnParam);
            linear_copyBtn.invalidate();


            RelativeLayout.LayoutParams layoutCopyParam =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutCopyParam.leftMargin = BitmapUtil.dp2px(this, 20);
            layoutCopyParam.rightMargin = BitmapUtil.dp2px(this, 20);
            layoutCopyParam.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            copyButton.setLayoutParams(layoutCopyParam);
            copyButton.invalidate();
        }
       // The about dialog, if it is shown, is resized to 98% of the new screen width.
       reloadCopyAboutDialog();

    }

    /**
     * Any settings fragment still attached, such as one restored after recreation, is removed
     * first, so adding a new one does not leave two.
     */
    private void initLayoutView() {
        /*------remove setting fragment-----*/
        onRemoveSettingFragment(getCopySettingFragment());

        /*----init layout----*/
        setContentView(2131361900);

        /*set setting fragment----*/
        onAddSettingFragment();
        /*init top header title*/
        TextView headerTxt = (TextView) findViewById(R.id.copy_headText);
        headerTxt.setText(2131624116);
        /*init button text*/
        String scanText = getString(2131624103);
        String toCopyText = getString(2131624104);
        // The button label is built by joining two string resources with no separator.
        String btnText = scanText + toCopyText;
        TextView btnTxt = (TextView) findViewById(2131230877);
        btnTxt.setText(btnText);
        /*init button view*/
        copyButton = (Button) findViewById(R.id.copy_btn);
        linear_copyBtn = (RelativeLayout) findViewById(R.id.linear_copy_button);
        linear_copyMain = (LinearLayout) findViewById(R.id.copy_main);
        // When no device is selected, the copy button starts disabled.
        if (Preconditions.checkNotNull(mFunc).getDevice() instanceof NoDevice) {
            Preconditions.checkNotNull(copyButton).setEnabled(false);
        }
    }

    /**
     * Does nothing when the about dialog is not currently added.
     */
    private void reloadCopyAboutDialog () {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentById = fragmentManager.findFragmentByTag(FMTAG_COPY_ABOUT_DIALOG);
        if (fragmentById == null) {
            return;
        } else {
            ((CopyAboutDialogFragment) fragmentById).resize();
        }
    }

    /**
     * Hands the activity's mTotalUris list to the base task, so scanned files go into the list
     * this activity numbers and previews.
     */
    class ScanCopyTask extends FileScanTaskBase {

        public ScanCopyTask(GenericScannerAdapter adapter,
                            SubmitParams submitParams,
                            FragmentManager fragmentManager,
                            Context context,
                            FuncBase func,
                            Handler handler) {
            super(mTotalUris, adapter, submitParams, fragmentManager, context, func, handler);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<Uri> uris) {
            super.onPostExecute(uris);
            // This cast assumes the scanner adapter is a WifiScannerAdapter.
            WifiScannerAdapter wsa = (WifiScannerAdapter) getScannerAdapter();
            String newEquipment = wsa.getScanPaperSource().name();
            // Example: a first scan from source A gives "A", a second from B gives "A/B", and a
            // third from A leaves it unchanged. The check is a substring match.
            if (scanEquipment == null) {
                scanEquipment = newEquipment;
            } else if (! scanEquipment.contains(newEquipment)) {
                scanEquipment = scanEquipment + "/" + newEquipment;
            }
        }

        @Override
        public void startPreviewActivity() {
            // The paths are copied before the list is cleared, so the next copy restarts file
            // numbering at 000.
            String[] filePaths =  new String[Preconditions.checkNotNull(mTotalUris).size()];
            for (int i = 0; i < Preconditions.checkNotNull(mTotalUris).size(); i++) {
                filePaths[i] = Preconditions.checkNotNull(mTotalUris).get(i).getPath();
            }
            mTotalUris.clear();

            SettingPreferenceFragment itemFragment = getCopySettingFragment();
            if (itemFragment == null) {
                return;
            }
            List<Capabilities> capabilities = itemFragment.getCapsList();
            CJT.CloudJobTicket copyTicket = SettingUtility.fromScanCapabilities(CopyMainActivity.this,
                    Preconditions.checkNotNull(mScannerSection), capabilities);
            Preconditions.checkNotNull(mFunc).getDevice().getFriendlyName();

            Preconditions.checkNotNull(copyTicket);

            Intent intent = new Intent();
            intent.setClass(CopyMainActivity.this, CopyPreviewActivity.class);

            intent.putExtra("extra.uuid", Preconditions.checkNotNull(mFunc).getUuid());

            //pass the file_path to the preview activity
            String key = "CopyMainActivity_scanFilePaths";
            intent.putExtra(key, filePaths);

            String ticketKey = "CopyMainActivity_scanTicket";
            intent.putExtra(ticketKey, copyTicket);

            // The preview activity receives the function UUID, the scanned file paths and the
            // current ticket under the keys set above.
            startActivity(intent);

            // The joined paper sources are logged first, then the scan details of this copy.
            BfirstLogUtils.setBfLogScanEquipment(scanEquipment);
            // send copy scan info log
            UUID uuid_ = Preconditions.checkNotNull(mUuid);
            BfirstLogUtils.sendLogCopyScanInfo(uuid_.toString(), copyTicket, filePaths);
        }

        @Override
        public void setButtonEnalbe(boolean enalbe) {
            Button button = Preconditions.checkNotNull(copyButton);
            button.setEnabled(enalbe);
        }

        /**
         * Button clicks reported by the task go to the same handler as the activity's copy button.
         */
        @Override
        public void onClickButton(View v) {
            onCopyButtonClick(v);
        }
    }

}
