/*
 * Serves as a base activity for screens started by an intent: it makes sure storage permission is
 * granted, prepares the storage folders and waits in the background for the application to be
 * ready, behind a processing dialog that cannot be cancelled. Once ready it either continues
 * through onCreateContinue or first shows EulaActivity, finishing if the EULA is still not agreed.
 * Subclasses launch their target with safeStartActivity, which checks free space first; its disk
 * dialogs are resolved in onClick. Pressing back cancels the startup task.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.top.EulaActivity;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.google.common.base.Preconditions;

public class IntentActivityBase extends ActivityBase implements AlertDialogFragment.OnClickListener{
    
    private FragmentManager mFm = Preconditions.checkNotNull(getSupportFragmentManager());
    private AsyncTaskWithTPE<?, ?, ?> task = null;
    private TheApp app ;
    private Intent intent;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no check is needed or the check passes, setup runs at once; otherwise it waits for
        // onPermissionGranted, which repeats the same two steps.
        if(!PermissionUtil.isNeedCheckPermission ||
                PermissionUtil.checkPermissionWithDialog(this, PermissionUtil.getStoragePermissions(), 23, 2003)){
            TheApp.getInstance().initDirsNeedStoragePermission();
            runIntentActivityBase();
        }
    }
    
    @Override
    public void onPermissionGranted(int key) {
        TheApp.getInstance().initDirsNeedStoragePermission();
        runIntentActivityBase();
    }

    @Override
    public void onPermissionDenied(int key) {
        // Either button of this dialog leads to the activity finishing in onClick.
        DialogFactory.createNoStoragePermissionDialog(getBaseContext()).
            show(getSupportFragmentManager(), "dialog_permission_no_storage");
    }

    private void runIntentActivityBase(){
        app = getApplicationContext();
        task = new InitTheAppTask(app, mFm).execute();  
    }  
    
    /**
     * Overridable hook run after the startup and EULA checks pass; here it only sends share
     * function info.
     */
    protected void onCreateContinue() {
        BfirstLogUtils.sendShareFunctionInfo();
    }
    
    private class InitTheAppTask extends ProgressDialogTaskBase<Void, Boolean>{
        public InitTheAppTask(Context context, FragmentManager fm) {
            super(DialogFactory.createProcessingDialogNoCancel(context), fm);
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            // Cancellation, interruption and any other throwable all return FALSE, which makes
            // onPostExecute finish the activity; other throwables are first passed to
            // TheApp.failThrowable.
            if (isCancelled()) {
                return Boolean.FALSE;
            }
            
            try {
                TheApp app = IntentActivityBase.this.app != null? IntentActivityBase.this.app: getApplicationContext();
                app.waitForReady();
            } catch(InterruptedException e) {
                return Boolean.FALSE;
            } catch (Throwable e) {
                TheApp.failThrowable("IntentActivityBase", e);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A TRUE result also leads to finish when the activity is already finishing.
            if (Boolean.TRUE.equals(result) && !isFinishing()) {
                final TheApp app = IntentActivityBase.this.app != null? IntentActivityBase.this.app: getApplicationContext();
                
                if (app.isEulaAgreed()) {
                    IntentActivityBase.this.onCreateContinue();
                } else {
                    final Intent intent = new Intent(IntentActivityBase.this, EulaActivity.class);
                    setChatteringDisableOneTime(true);
                    // Request code 2 is handled in onActivityResult, which reads the agreement
                    // state again.
                    startActivityForResult(intent, 2);
                }
            } else {
                finish();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // e. どのリクエストコードで呼び出されたかによって処理を分ける.
            case 2: {
                // The result code is not examined; agreement is read from the app state alone.
                final TheApp app = this.app != null? this.app: getApplicationContext();
                if (app.isEulaAgreed()) {
                    // f. EULAに同意されていたら処理を続行.
                    onCreateContinue();
                } else {
                    // g. EULAに同意されていなかったら本アクティビティーを終了.
                    finish();
                }
                break;
            }
            default:
                break;
        }
    }

    protected void safeStartActivity(Intent executeIntent) {
        // The intent is kept so onClick can start it after the low-disk warning is accepted.
        intent = executeIntent;
        long freebytes = FileUtility.getBaseFolderSpace();
        // Example: a result of -1 shows the no-disk dialog and never starts the intent; 40,000
        // bytes is under the 51,200-byte limit and shows the low-disk dialog; 60,000 starts the
        // intent and finishes.
        if(freebytes < 0){
            new AlertDialogFragment.Builder(IntentActivityBase.this)
            .setTitle(2131624298)
            .setMessage(2131624297)
            .setPositiveButton(2131624548)
            .show(getSupportFragmentManager(), "share.no.disk");
            return;
        } else if(freebytes < (50 * 1024)){
            new AlertDialogFragment.Builder(IntentActivityBase.this)
            .setTitle(2131624176)
            .setMessage(2131624175)
            .setPositiveButton(2131624548)
            .show(getSupportFragmentManager(), "share.low.disk");
            return;
        }
        startActivity(executeIntent);
        finish();
    }
    
    @Override
    public void onClick(final AlertDialogFragment fragment, final int which) {
        final String tag = fragment.getTag();
        
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // Positive button (primary).
            if("share.low.disk".equals(tag) && intent != null){
                startActivity(intent);
            }
            finish();
        } else if (DialogInterface.BUTTON_NEGATIVE == which) {
            // Negative button (secondary).
            if ("dialog_permission_no_storage".equals(tag)){
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels the startup task if it was started; super.onBackPressed runs first.
        if (this.task != null) {
            this.task.cancel(true);
        }
    }
}
