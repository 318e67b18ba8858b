/*
 * Receives a shared or viewed PDF, resolves it to a local file path and opens it in
 * PrintPreviewActivity, tied to the app's print function. onCreateStep2 finds the first PrintFunc
 * in the application's function list and builds the preview intent with that function's uuid. It
 * resolves the incoming URI through getFileFromUri and launches through
 * safeStartActivityForResult. A content URI is copied into mFileTemp, which is deleted when
 * request code 1 returns or the launch is refused. The low-space dialog keeps the intent in the
 * intent field so onClick can start it after confirmation.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.edittor.edit.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfIntentActivity extends IntentActivityBase
{
    /**
     * Temp copy of a content URI's data; non-null only between getFileFromUri and its deletion.
     */
    private File mFileTemp;
    /**
     * Intent waiting on the low-space dialog, started from onClick.
     */
    private Intent intent;
    /**
     * First PrintFunc in the application's function list; its uuid goes to the preview as
     * extra.uuid.
     */
    private FuncBase mFunc;
    private TheApp mApp;
    
    public PdfIntentActivity()
    {
        mFileTemp = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The screen is locked to portrait unless the activity_scan_orientation resource is true.
        if (!this.getResources().getBoolean(R.bool.activity_scan_orientation))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    @Override
    public void onCreateContinue()
    {
        super.onCreateContinue();
        
        onCreateStep2();
    }

    private void onCreateStep2()
    {
        mApp = super.getApplicationContext();
        // The loop stops at the first PrintFunc; with none, mFunc stays null when
        // Preconditions.checkNotNull receives it below.
        for (FuncBase iter : mApp.getFuncList()) {
            if (iter instanceof PrintFunc) {
                mFunc = iter;
                break;
            }
        }
        
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final Intent intentPrintPreviewActivity = new Intent(this, PrintPreviewActivity.class);
        
        intentPrintPreviewActivity.putExtra("extra.uuid", Preconditions.checkNotNull(mFunc).getUuid());
        intentPrintPreviewActivity.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, true);
        if (Intent.ACTION_SEND.equals(action)) {
        	Bundle bundle = intent.getExtras();

            final Uri uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
            String strURI = getFileFromUri(uri);
            File file = new File(strURI);
            // The incoming intent's own type is kept, while the data becomes a file URI for the
            // resolved path, which is empty when resolution failed.
            intentPrintPreviewActivity.setDataAndType(Uri.fromFile(file), intent.getType());
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
        	// Several shared items are not handled; the activity just ends.
        	finish();
        	return;
        } else if (Intent.ACTION_VIEW.equals(action)) {
            final Uri uri = intent.getData();
            final String strURI = getFileFromUri(uri);
            final File file = new File(strURI);
            intentPrintPreviewActivity.setDataAndType(Uri.fromFile(file), intent.getType());
        }

        // False means the no-space dialog was shown, so the temp copy is removed and the activity
        // ends. Other actions reach here too, with no data set.
        if (!safeStartActivityForResult(intentPrintPreviewActivity, 1, true)) {
            deleteTempFile();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 marks the preview launch. On its return the temp copy is deleted and this
        // activity finishes.
        switch (requestCode) {
        case 1:
            if (mFileTemp != null) {
                final boolean f = mFileTemp.delete();
                if (!f) {
                    Log.w("IntentActivityBase", String.format("File ( %s ) delete failed", mFileTemp.getPath()));
                }
                mFileTemp = null;
            }
            finish();
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * File URIs give their own path unless it lies in the app's data directory. Other schemes are
     * copied into a shareAs temp file ending .pdf.cache under TheDir.PrintFunc's directory. Each
     * failure path, including a null descriptor, returns an empty string.
     */
    private String getFileFromUri(Uri uri)
    {
    	if(uri==null)return "";
    	if( uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("file") ) {
            final String path = uri.getPath();
            if (path != null && isInAppDataDir(new File(path))) {
                return "";
            }
            return path;
        } else {
        	try {
	            mFileTemp = File.createTempFile("shareAs", ".pdf.cache", TheDir.PrintFunc.getDir());

	            final ContentResolver resolver = getContentResolver();
	            AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r");
	            if(afd==null)return "";
	        	
	            // The stream and then the descriptor are closed even when the copy throws.
	            try {
	        	InputStream in = new BufferedInputStream(new FileInputStream(afd.getFileDescriptor()));
	        	try {
	        	FileUtility.copyFile(mFileTemp, in);
	        	} finally {
	        		in.close();
	        	}
	            } finally {
	            	afd.close();
	            }
        	}catch(IOException e){
        		return "";
        	}catch(SecurityException e){
        		return "";
        	}catch(NullPointerException e){
        		return "";
        	}
        }
        return mFileTemp.getPath();
    }

    /**
     * Canonical paths are compared with a trailing separator, so only the data directory and paths
     * below it match; an IOException counts as inside.
     */
    private boolean isInAppDataDir(File file)
    {
        try {
            final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            final String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    void deleteTempFile()
    {
    	if( mFileTemp != null ) {
    		if(!mFileTemp.delete()) {
    			Log.w("IntentActivityBase", String.format("File ( %s ) delete failed", mFileTemp.getPath()));
    		}
            mFileTemp = null;
    	}
    }


    /**
     * A negative space value shows the no-space dialog and returns false. A value of 51200 or more
     * starts at once. A value from 0 to 51199 shows the low-space dialog and returns true, leaving
     * the start to onClick.
     */
    protected boolean safeStartActivityForResult(Intent intent, int requestCode, boolean toExternal)
    {
        this.intent = intent;
        long totalSpace = FileUtility.getBaseFolderSpace();
        if(totalSpace < 0) {
            new AlertDialogFragment.Builder(this)
                    .setTitle(R.string.common_no_space_left_title)
                    .setMessage(R.string.common_no_space_left_message)
                    .setPositiveButton(R.string.common_ok)
                    .show(getSupportFragmentManager(), "share.no.disk");
            return false;
        }

        long limitedSpaceSize = 51200;
        if(totalSpace >= limitedSpaceSize) {
            startActivityForResult(intent, requestCode);
            return true;
        }

        new AlertDialogFragment.Builder(this)
                .setTitle(R.string.common_low_space_left_title)
                .setMessage(R.string.common_low_space_left_message)
                .setPositiveButton(R.string.common_ok)
                .show(getSupportFragmentManager(), "share.low.disk");
        return true;
    }

    @Override
    public void onClick(AlertDialogFragment object, int buttonId) {
        String tag = object.getTag();
        // A positive button finishes the activity, except on the low-space dialog, which starts
        // the stored intent and finishes when its result returns.
        if(AlertDialog.BUTTON_POSITIVE == buttonId) {
            if("share.low.disk".equals(tag)) {
                if(this.intent != null) {
                    // Request code 1 lets onActivityResult delete the temp copy and finish.
                    this.startActivityForResult(this.intent, 1);
                    return;
                }
            }
            finish();
        }
        // Reached for every button except the low-space restart; negative buttons are left
        // entirely to it.
        super.onClick(object, buttonId);
    }
}
