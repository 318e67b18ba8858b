/*
 * Receives office documents shared or opened from other apps, turns each into a local file path
 * and hands it to the print preview. onCreateContinue leads to onCreateStep2. That method reads
 * the action and MIME type, taking the type from the file extension when the intent arrives as
 * message/rfc822. It copies content URIs into a temp file through getFileFromUri, then starts
 * PrintPreviewActivity, or ExcelSheetSelectActivity for types in CloudBase.EXCELMIMES. mFileTemp
 * holds that copy until the started activity returns with request code 1 or the launch is refused,
 * and is then deleted. The launch is gated on free space by safeStartActivityForResult, whose
 * low-space dialog leaves the start to onClick.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.edittor.edit.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OfficeIntentActivity extends IntentActivityBase
{
    /**
     * Temp copy of content-URI data made by getFileFromUri, or null when none exists. It is
     * deleted and reset to null in onActivityResult for request code 1, or in deleteTempFile when
     * the launch is refused.
     */
    private File mFileTemp;
    /**
     * Intent last passed to safeStartActivityForResult, kept so the low-space dialog's OK button
     * in onClick can start it.
     */
    private Intent intent;
    /**
     * Maps each office MIME type to the same extension its OfficeFileType constant carries; filled
     * in the static block below.
     */
    private static final Map<String, String> MIME2EXT;

    /**
     * Office formats recognised by file extension, each giving its MIME type; OTHER matches
     * nothing and has a null MIME type.
     */
    private enum OfficeFileType
    {
        DOC(".doc")
        {
            @Override
            String getMatchMime()
            {
                return "application/msword";
            }
        },
        DOCX(".docx")
        {
            @Override
            String getMatchMime()
            {
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            }
        },
        XLS(".xls")
        {
            @Override
            String getMatchMime()
            {
                return "application/vnd.ms-excel";
            }
        },
        XLSX(".xlsx")
        {
            @Override
            String getMatchMime()
            {
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            }
        },
        PPT(".ppt")
        {
            @Override
            String getMatchMime()
            {
                return "application/vnd.ms-powerpoint";
            }
        },
        PPTX(".pptx")
        {
            @Override
            String getMatchMime()
            {
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            }
        },
        OTHER("")
        {
            @Override
            String getMatchMime()
            {
                return null;
            }
        };
        private String mExt;

        abstract String getMatchMime();

        OfficeFileType(String ext)
        {
            mExt = ext;
        }

        public static OfficeFileType fromFileName(Uri fileName)
        {
            try {
                if (fileName == null)
                    return OTHER;

                String f  = fileName.toString();
                if (f == null || f.equals(""))
                    return OTHER;
                String ext = f.substring(f.lastIndexOf('.'), f.length()).toLowerCase(Locale.ENGLISH);
                for (OfficeFileType fileType : OfficeFileType.values()) {
                    if (fileType.mExt.equals(ext)) {
                        return fileType;
                    }
                }
            } catch (Exception e)  {e.printStackTrace();}
            return OTHER;
        }
    }

    static
    {
        MIME2EXT = new HashMap<>();

        MIME2EXT.put("application/msword", ".doc");
        MIME2EXT.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx");
        MIME2EXT.put("application/vnd.ms-excel", ".xls");
        MIME2EXT.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");
        MIME2EXT.put("application/vnd.ms-powerpoint", ".ppt");
        MIME2EXT.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", ".pptx");

    }

    public OfficeIntentActivity()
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

    /**
     * True only for message/rfc822, compared case-insensitively; null or empty types give false.
     */
    private static boolean isIntentSentAsRFC822(String mimeType)
    {
        if (TextUtils.isEmpty(mimeType))
            return false;

        if ("message/rfc822".equals(mimeType.toLowerCase(Locale.ENGLISH)))
            return true;

        return false;
    }

    private void onCreateStep2()
    {
        final String UNKNOWN = null;

        final Intent intent = getIntent();
        final String action = intent.getAction();
        String mime = intent.getType();
        // For a message/rfc822 type the real type is taken from the shared stream's extension.
        // Only ACTION_SEND can supply it, so other actions keep OTHER, show the unsupported-format
        // dialog and stop. A recognised type replaces mime with its office MIME type.
        if (isIntentSentAsRFC822(mime)) {
            OfficeFileType type = OfficeFileType.OTHER;
            if (Intent.ACTION_SEND.equals(action)) {
                Bundle bundle = intent.getExtras();
                final Uri uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
                type = OfficeFileType.fromFileName(uri);
            }
            if(type == OfficeFileType.OTHER) {
                DialogFactory.createUnsupportFormatError(this).show(getSupportFragmentManager(),
                       "unsupport_format_dialog");
                return;
            }
            mime = type.getMatchMime();
        }

        final Intent intentPrintPreviewActivity = new Intent(this, PrintPreviewActivity.class);
        // The incoming intent's extras are copied onto the preview intent before data and type are
        // set.
        intentPrintPreviewActivity.putExtras(getIntent());

        // A null mime leaves ext null, and getFileFromUri then names the temp file with .bin.
        final String ext = (mime != null) ? CloudBase.MIME2EXT.get(mime) : UNKNOWN;
        // 	ACTION_SEND (受け取り )
        if (Intent.ACTION_SEND.equals(action)) {
            Bundle bundle = intent.getExtras();
            final Uri uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
            // getFileFromUri returns the path itself for file URIs, the path of a temp copy for
            // other schemes, or an empty string on failure, which is still wrapped in a File here.
            final String strURI = getFileFromUri(uri, ext);
            File file = new File(strURI);
            intentPrintPreviewActivity.setDataAndType(Uri.fromFile(file), mime);
        } else
            //ACTION_SEND_MULTIPLE ( 未対応 )
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                // Several shared items are not handled: the activity finishes without starting
                // anything.
                finish();
                return;
            //ACTION_VIEW ( 受け取り )
        } else if (Intent.ACTION_VIEW.equals(action)) {
            final Uri uri = intent.getData();
            final String strURI = getFileFromUri(uri, ext);
            final File file = new File(strURI);
            intentPrintPreviewActivity.setDataAndType(Uri.fromFile(file), mime);
        }

        // Any action other than the three above reaches here with no data or type set on the
        // preview intent.
        intentPrintPreviewActivity.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, true);
        // Types listed in CloudBase.EXCELMIMES go to ExcelSheetSelectActivity instead, with the
        // same extras and data.
        if (CloudBase.EXCELMIMES.contains(mime)) {
            intentPrintPreviewActivity.setClass(this, ExcelSheetSelectActivity.class);
        }

        // False means the no-space dialog was shown, so the temp copy is removed and the activity
        // ends. True means the preview is running or waits on the low-space dialog.
        if (!safeStartActivityForResult(intentPrintPreviewActivity, 1, true)) {
            deleteTempFile();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is used for the preview launch both here and from onClick. Its return
        // deletes the temp copy, logging if deletion fails, and ends this activity.
        switch (requestCode) {
        case 1:
            if (mFileTemp != null) {
                final boolean f = mFileTemp.delete();
                if (!f) {
                    Log.w("OfficeIntentActivity", String.format("File ( %s ) delete failed", mFileTemp.getPath()));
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
     * File URIs return their own path, or an empty string when it lies in this app's data
     * directory. Other schemes are copied through the ContentResolver into a new temp file in
     * TheDir.PrintFunc's directory, prefixed shareAs, with suffix ext plus .cache. For example
     * ".docx" gives .docx.cache and a null ext gives .bin.cache. An IOException,
     * SecurityException, NullPointerException or null descriptor returns an empty string.
     */
    private String getFileFromUri(Uri uri, String ext)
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
	            // mFileTemp is set before the copy, so a file created here is still deleted later
	            // even if the copy fails.
	            mFileTemp = File.createTempFile("shareAs", (ext!=null?ext:".bin")+".cache", TheDir.PrintFunc.getDir());

	            final ContentResolver resolver = getContentResolver();
	            AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r");
	            if(afd==null) return "";

	        	InputStream in = new BufferedInputStream(new FileInputStream(afd.getFileDescriptor()));
	        	try {
	        	    FileUtility.copyFile(mFileTemp, in);
	        	} finally {
	        	    try {
	        	        in.close();
	        	    } finally {
	        	        afd.close();
	        	    }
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
     * Compares canonical paths, so .. segments and symlinks are resolved first. The separator is
     * appended before startsWith, so with dataDir /data/data/app the sibling /data/data/app2 does
     * not count as inside. If canonicalisation throws, the file is treated as inside and so
     * rejected.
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

    /**
     * Removes the temp copy if one exists and clears the field, logging when delete fails.
     */
    void deleteTempFile()
    {
    	if( mFileTemp != null ) {
    		if(!mFileTemp.delete()) {
    			Log.w("OfficeIntentActivity", String.format("File ( %s ) delete failed", mFileTemp.getPath()));
    		}
            mFileTemp = null;
    	}
    }


    /**
     * Stores the intent first so the low-space dialog can use it. A negative space value shows the
     * no-space dialog and returns false. A value of 51200 or more starts the activity at once. A
     * value from 0 to 51199 shows the low-space dialog and returns true, leaving the start to
     * onClick.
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
        // Every positive button finishes the activity, except the low-space dialog's, which starts
        // the stored intent and leaves finishing to onActivityResult.
        String tag = object.getTag();
        if(AlertDialog.BUTTON_POSITIVE == buttonId) {
            if("share.low.disk".equals(tag)) {
                if(this.intent != null) {
                    // Request code 1 lets onActivityResult delete the temp copy and finish.
                    this.startActivityForResult(this.intent, 1);
                    return;
                }
            }
            finish();
        } else if(AlertDialog.BUTTON_NEGATIVE == buttonId){
            // A negative button finishes the activity only on the unsupported-format dialog.
            if("unsupport_format_dialog".equals(tag)) {
                finish();
            }
        }
        // Reached for every button except the low-space restart, which returns before it.
        super.onClick(object, buttonId);
    }
}
