/*
 * Shared setup for share and view entry screens, which subclasses finish through onCreateContinue.
 * After the storage permission is granted, it prepares storage directories and runs
 * InitTheAppTask, which waits in the background behind a non-cancellable progress dialog until the
 * application is ready. It then either continues at once or first runs EulaActivity with request
 * code 2, and it continues only if the EULA is agreed. Subclasses start follow-up screens with
 * safeStartActivityForResult, which checks free space and may defer the start to a disk-full
 * dialog whose buttons onClick handles.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.top.EulaActivity;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;

public class IntentActivityBase extends ActivityBase implements AlertDialogFragment.OnClickListener{

    /**
     * Tags of the no-storage dialog; the tag decides whether the negative button closes the
     * activity.
     */
    private static final String EXTA_FINISH_ACTIVITY = "exta_finish_activity";
    private static final String EXTA_NOT_FINISH_ACTIVITY = "exta_not_finish_activity";
    private static final String DIALOG_NO_STORAGE_PERMISSION = "dialog_permission_no_storage";

    private TheApp app;
    /**
     * Intent and request code held back by the low-space branch of safeStartActivityForResult,
     * replayed when the disk-full dialog's negative button is pressed.
     */
    private OnClickStartActivityResult mListener;
    private FragmentManager mFm = Preconditions.checkNotNull(getSupportFragmentManager());

    IntentActivityBase() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Continues at once when no check is required or the check returns true; otherwise setup
        // resumes in onPermissionGranted or stops in onPermissionDenied.
        if (!PermissionUtil.isNeedCheckPermission || PermissionUtil.checkPermissionWithDialog(
                this, PermissionUtil.getStoragePermissions(),
                23, 2003)) {
            TheApp.getInstance().initDirsNeedStoragePermission();
            runIntentActivityBase();
        }
    }

    @Override
    public void onPermissionGranted(int id) {
        TheApp.getInstance().initDirsNeedStoragePermission();
        runIntentActivityBase();
    }

    @Override
    public void onPermissionDenied(int id) {
        // The tag makes this dialog's negative button close the activity in onClick.
        DialogFactory.createNoStoragePermissionDialog(getBaseContext()).show(getSupportFragmentManager(), DIALOG_NO_STORAGE_PERMISSION);
    }

    private void runIntentActivityBase() {

        app = getApplicationContext();
        // The task is kept so that onBackPressed can cancel it.
        task = new InitTheAppTask(app, mFm).execute();

    }

    @SuppressWarnings("MagicNumber")
    private class InitTheAppTask extends ProgressDialogTaskBase<Void, Boolean> {

        public InitTheAppTask(Context context, FragmentManager fm) {
            super(DialogFactory.createProcessingDialogNoCancel(context), fm);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled()) {
                return false;
            }
            try {
                // Blocks the background thread until the application is ready; an interrupt or any
                // other Throwable yields false.
                app.waitForReady();
                return true;
            } catch (InterruptedException e) {
                return false;
            } catch (Throwable t) {
                TheApp.failThrowable("IntentActivityBase", t);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A failed wait, or an activity already closing, ends here without continuing.
            if (!Boolean.TRUE.equals(result) || isFinishing()) {
                finish();
                return;
            }

            if (app.isEulaAgreed()) {
                onCreateContinue();
            } else {
                final Intent intent = new Intent(IntentActivityBase.this, EulaActivity.class);
                setChatteringDisableOneTime(true);
                startActivityForResult(intent, 2);
            }
        }
    }

    @Override
    public void onClick(AlertDialogFragment dialog, int which) {

        String tag = dialog.getTag();
        // Only the negative button acts; any other button just lets the dialog close.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (EXTA_FINISH_ACTIVITY.equals(tag)) {
                    finish();
                } else if (EXTA_NOT_FINISH_ACTIVITY.equals(tag)) {
                    return;
                } else if (EXTA_DISK_FULL_ERROR_DIALOG.equals(tag)) {
                    dialog.dismiss();
                    if (mListener == null) {
                        return;
                    }
                    // Replays the start deferred by the low-space branch, using its stored request
                    // code.
                    startActivityForResult(mListener.mNextIntent, mListener.mRequesuCode);
                }else if (DIALOG_NO_STORAGE_PERMISSION.equals(tag)) {
                    finish();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Dialog listener that dismisses the dialog and then starts the stored intent. It also serves
     * as the holder of the deferred intent in mListener.
     */
    public static class OnClickStartActivityResult implements DialogInterface.OnClickListener {
        private final Intent mNextIntent;
        private final int mRequesuCode;
        private final Activity mActivity;

        OnClickStartActivityResult(Activity activity, Intent intent, int requesuCode) {
            mNextIntent = intent;
            mActivity = activity;
            mRequesuCode = requesuCode;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
            mActivity.startActivityForResult(mNextIntent, mRequesuCode);
        }

    }

    private AsyncTaskWithTPE<?, ?, ?> task = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 2:
                // Continuation depends on the stored agreement flag, not on the EULA screen's
                // resultCode.
                if (Preconditions.checkNotNull(app).isEulaAgreed()) {
                    onCreateContinue();
                } else {
                    finish();
                }
                break;

            default:
                break;
        }

    }

    protected void onCreateContinue() {
        BfirstLogUtils.sendShareFunctionInfo();
    }

    /**
     * Three cases. A negative free space shows the no-storage dialog and returns false, with
     * finishActivity choosing whether its negative button closes the activity. A value below 51200
     * shows the disk-full dialog and returns true even though the start waits for onClick.
     * Anything else starts immediately.
     */
    protected boolean safeStartActivityForResult(Intent intent, int requestCode, boolean finishActivity) {
        long freeSpace = FileUtility.getBaseFolderSpace();
        if (freeSpace < 0) {
            AlertDialogFragment ad = DialogFactory.createFileNoStorage(this);
            if (finishActivity) {
                ad.show(getSupportFragmentManager(), EXTA_FINISH_ACTIVITY);
            } else {
                ad.show(getSupportFragmentManager(), EXTA_NOT_FINISH_ACTIVITY);
            }
            return false;
        } else if (freeSpace < 51200L) {
            mListener = new OnClickStartActivityResult(this, intent, requestCode);
            AlertDialogFragment ad = DialogFactory.createDiskFullAlertDialog(this,
                    getString(R.string.hme_msg_disk_full), getString(R.string.err_fso_msg_check_space));
            ad.show(getSupportFragmentManager(), EXTA_DISK_FULL_ERROR_DIALOG);
            return true;
        } else {
            startActivityForResult(intent, requestCode);
            return true;
        }
    }

    /**
     * Adding the class name keeps this tag apart from other dialog tags in the same fragment
     * manager.
     */
    private static final String EXTA_DISK_FULL_ERROR_DIALOG = "disk_full_error_dialog"+IntentActivityBase.class.getName();

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Pressing back during startup cancels the readiness wait.
        if(null != task) {
            task.cancel(true);
        }
    }

}
