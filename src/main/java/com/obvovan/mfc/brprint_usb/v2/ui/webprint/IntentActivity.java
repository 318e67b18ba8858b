/*
 * Takes text that was shared to or opened in the app and routes it once the base class has
 * finished setup and calls onCreateContinue. The text is read into a string and scanned for
 * http(s) URLs. A lone URL opens WebBrowserActivity. If that URL is an Evernote link and the
 * account is authorised, the note is downloaded first, and the callbacks open
 * EvernotePrePreviewActivity or fall back to the browser. Text that mixes URLs with other words is
 * shown with clickable links and a print-preview button, and text without a URL goes straight to
 * PrintPreviewActivity. Each forward carries the print function's UUID in mPassData and then
 * finishes this activity.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrParcelable;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.Entity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote.EvernotePrePreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote.EvernoteServiceCallbackIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote.EvernoteUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintPreviewActivity;
import com.evernote.edam.type.Resource;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ACTION_SEND, ACTION_VIEW, ACTION_SEND_MULTIPLE
 */
public class IntentActivity extends IntentActivityBase
        implements EvernoteServiceCallbackIfc, ProgressDialogFragment.OnCancelListener {

    /**
     * Tag of the note download progress dialog, so that onCancel reacts only to that dialog.
     */
    private static final String TAG_DOWNLOAD_DIALOG = "IntentActivitydownload_tag";

    private Activity mActivity;
    private Intent mIntent;
    private TextView textView;
    private Button printpreview;

    /**
     * Built in runIntentActivity with the print function UUID under "extra.uuid" and passed as the
     * "passData" extra to every screen started from here.
     */
    private Bundle mPassData;


    private EvernoteUtility mEvernoteStorageService = null;
    /**
     * Directory that downloaded notes are written to; filled by initEvernoteClient.
     */
    private String mEvernoteFileDirPath = "";
    /**
     * Created when the activity is constructed, so work posted through it runs on the main thread
     * whatever thread reports the download result.
     */
    private Handler mHandler = new Handler();
    private ProgressDialogFragment mDownloadDialog;
    /**
     * URL of the note being downloaded; the download callbacks use it for the pre-preview and for
     * the browser fallback.
     */
    private String mCurrentUrl = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Called by the base class only after the application is ready and the EULA has been agreed.
     */
    @Override
    public void onCreateContinue() {
        super.onCreateContinue();
        Log.d("IntentActivity", "onCreateContinue");
        runIntentActivity();
    }

    private void runIntentActivity() {
        mActivity = this;

        mIntent = getIntent();
        String action = mIntent.getAction();

        // SEND and VIEW share one path; SEND_MULTIPLE is not handled and just closes the activity.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {

            StringBuffer buffer = new StringBuffer();
            boolean isErrorShown = false;
            try {
                // On failure the buffer stays empty, so res is "" and no URL matches, and the flow
                // drops into the direct print-preview branch.
                buffer = getFiletoString();
            } catch (IOException e) {
                DialogFactory.createInternalErrorDialog(this).show(getSupportFragmentManager(), IntentActivity.class.getSimpleName());
                isErrorShown = true;
            }

            mPassData = new Bundle();
            mPassData.putSerializable("extra.uuid", getUuid());

            String res = buffer.toString();

            TextView tvContent = new TextView(this);
            tvContent.setTextSize(22);
            // 用Spannable接收textview setText的信息
            SpannableString spannable = new SpannableString(res);

            String regx = "(((http)|(https))://\\S*)";
            boolean matchResult = false;
            String url = "";

            Pattern p = Pattern.compile(regx);
            Matcher m = p.matcher(res);

            // Each match gets its own clickable span, while url keeps only the last match for the
            // lone-URL test below.
            while (m.find()) {
                if (!matchResult) {
                    matchResult = true;
                }
                url = m.group(1);
                TextClickableSpan span = new TextClickableSpan(m.group(1), tvContent);
                spannable.setSpan(span, m.start(1), m.end(1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (matchResult) {
                if (url.equals(res.trim())) {
                    if (isEvernoteUrl(url)) {
                        initEvernoteClient();
                        // The note is downloaded only for an authorised account; otherwise control
                        // falls through and the URL opens in the browser like any other link.
                        if (mEvernoteStorageService.isHasAuthed("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", this)) {
                            downloadNoteHasUrl(url);
                            return;
                        }
                    }

                    Intent it = new Intent(this, WebBrowserActivity.class);
                    it.putExtra(Intent.EXTRA_TEXT, url);
                    it.putExtra(IntentActivityBase.class.getSimpleName(), true);
                    it.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, true);
                    it.putExtra("passData", mPassData);
                    // Passing true makes a cancelled no-storage dialog close this activity through
                    // the base class's onClick.
                    safeStartActivityForResult(it, 1, true);
                    finish();
                } else {
                    init(spannable);
                }
            } else {
                // No URL at all: the text is sent straight to print preview as plain text.
                Intent it = new Intent(this, PrintPreviewActivity.class);
                try {
                    it.setDataAndType(getFileFromIntent(mIntent), "text/plain");
                    it.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, true);
                    it.putExtra("passData", mPassData);
                    safeStartActivityForResult(it, 1, true);
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The same write failing in getFiletoString has already shown the dialog.
                    if (!isErrorShown) {
                        DialogFactory.createInternalErrorDialog(this).show(getSupportFragmentManager(), IntentActivity.class.getSimpleName());
                    }
                }

            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            finish();
        }

    }


    /**
     * Copies the shared text into a temp file in the TextCache directory and reads it back. The
     * sources are checked in order EXTRA_TEXT, EXTRA_STREAM, then the intent data, and a later
     * source replaces an earlier one. It throws IOException when none of them gives a file.
     */
    private StringBuffer getFiletoString() throws IOException {

        File textFile = null;
        StringBuffer buffer = new StringBuffer();
        Bundle bundle = mIntent.getExtras();
        if (bundle != null) {
            String textString = null;
            if (bundle.get(Intent.EXTRA_TEXT) != null) {
                // toString lets non-String CharSequence extras be used as well.
                textString = bundle.get(Intent.EXTRA_TEXT).toString();
            }
            if (textString != null) {
                textFile = saveTextString(textString);
            }

            Uri textUri = (Uri) bundle.get(Intent.EXTRA_STREAM);
            if (textUri != null) {
                textFile = getFileFromUri(textUri);
            }
        }

        Uri textUri = mIntent.getData();
        if (textUri != null) {
            textFile = getFileFromUri(textUri);
        }
        if (textFile == null) {
            throw new IOException("text src file not found.");
        }

        // The file is read as UTF-8 and lines are rejoined with "\r\n", including after the last
        // one; e.g. "a\nb" becomes "a\r\nb\r\n".
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(textFile), "UTF-8"));
        String line;
        do {
            line = bufferedReader.readLine();
            if (line != null) {
                buffer.append(line);
                buffer.append("\r\n");
            }
        } while (line != null);
        bufferedReader.close();
        return buffer;
    }

    /**
     * Copies the content behind the URI into a new temp file through the content resolver. It
     * returns null when the resolver gives no descriptor, and it logs IOException and
     * SecurityException before rethrowing them.
     */
    private File getFileFromUri(@NonNull Uri uri) throws IOException {
        final String TAG_METHOD = "getFileFromUri";

        File textFile;
        try {
            textFile = File.createTempFile("shareAs", ".txt.cache", TheDir.TextCache.getDir());
            AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(uri, "r");
            if (afd == null) {
                return null;
            }
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(afd.getFileDescriptor()));
            try {
                FileUtility.copyFile(textFile, in);
            } finally {
                // Closing in finally releases the stream and descriptor even when the copy fails.
                in.close();
                afd.close();
            }

        } catch (IOException e) {
            Log.w("IntentActivity", String.format("%s(%s)", TAG_METHOD, uri.toString()), e);
            throw e;
        } catch (SecurityException e) {
            Log.w("IntentActivity", String.format("%s@2(%s)", TAG_METHOD, uri.toString()), e);
            throw e;
        }
        return textFile;
    }

    /**
     * Writes an EXTRA_TEXT string to a temp file so it can be read the same way as a streamed
     * file.
     */
    private File saveTextString(@NonNull String string) throws IOException {
        File result = File.createTempFile("shareAs", ".txt.cache", TheDir.TextCache.getDir());
        FileUtility.saveTextString(result, string);
        return result;
    }

    /**
     * Shows the mixed text with its URL spans. The LinkMovementMethod is what lets the
     * ClickableSpans receive taps.
     */
    private void init(SpannableString res) {
        setContentView(R.layout.view_share_ex);

        textView = (TextView) findViewById(R.id.tvContext);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView.setText(res);

        printpreview = (Button) findViewById(R.id.printpreview);

        printpreview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The Uri is resolved again at click time, so an EXTRA_TEXT share is written
                    // to another temp file here.
                    Uri uri = getFileFromIntent(mIntent);
                    Intent it = new Intent(mActivity, PrintPreviewActivity.class);
                    it.setDataAndType(uri, "text/plain");
                    it.putExtra("passData", mPassData);
                    it.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, true);

                    // Started with plain startActivity, which skips the free-space check in
                    // safeStartActivityForResult.
                    startActivity(it);
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    DialogFactory.createInternalErrorDialog(IntentActivity.this).show(getSupportFragmentManager(), IntentActivity.class.getSimpleName());
                }

            }
        });
    }

    /**
     * Keeps the last PrintFunc in the application's function list; checkNotNull fails if the list
     * has none.
     */
    private UUID getUuid() {
        FuncBase printFunc = null;
        for (FuncBase func : super.getApplicationContext().getFuncList()) {
            if (func instanceof PrintFunc) {
                printFunc = func;
            }
        }
        return Preconditions.checkNotNull(printFunc).getUuid();
    }

    /**
     * Link span that opens its URL in WebBrowserActivity with the same share extras as the
     * lone-URL path, then closes this activity.
     */
    class TextClickableSpan extends ClickableSpan {

        String sText;

        TextClickableSpan(String text, TextView tvCon) {
            this.sText = text;
        }

        @Override
        public void onClick(View widget) {

            Log.d("IntentActivity", "ClickableSpan");

            Intent intent = new Intent(IntentActivity.this, WebBrowserActivity.class);
            intent.putExtra(IntentActivityBase.class.getSimpleName(), true);
            intent.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, true);
            intent.putExtra("GA_SHARE_INTENT", true);
            intent.putExtra("passData", mPassData);
            intent.putExtra(Intent.EXTRA_TEXT, sText);
            startActivity(intent);
            finish();
        }
    }


    /**
     * Cancelling the download dialog stops the note download and closes the activity; dialogs with
     * other tags are ignored.
     */
    @Override
    public void onCancel(ProgressDialogFragment dialog) {

        String tag = dialog.getTag();
        if (TAG_DOWNLOAD_DIALOG.equals(tag)) {
            mEvernoteStorageService.stopDownloadNoteHasUrl();
            dialog.dismiss();
            finish();
        }
    }

    /**
     * Request code 1 marks screens started from here, so their result closes this activity; code 2
     * (EULA) and any others go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 1:
                finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private boolean isEvernoteUrl(String url) {
        if (url == null) {
            return false;
        }
        URL reqURL = null;
        try {

            reqURL = new URL(url);
            String host = reqURL.getHost();
            if ("sandbox.evernote.com".equals(host)) {
                return true;
            } else if ("www.evernote.com".equals(host)) {
                return true;
            } else if ("app.yinxiang.com".equals(host)) {
                return true;
            }
        } catch (MalformedURLException e) {
            return false;
        }
        return false;
    }

    /**
     * Must run before isHasAuthed and downloadNoteHasUrl are called, because both use the service
     * created here. It also registers this activity for both of its callback interfaces.
     */
    private void initEvernoteClient() {
        mEvernoteStorageService = new EvernoteUtility(this);
        mEvernoteStorageService.setCallback(this);
        mEvernoteStorageService.setEvernoteCallBack(this);
        mEvernoteFileDirPath = TheDir.EvernoteSave.getDir().getPath();
    }

    /**
     * Fallback used when the note download fails; it opens the URL in the browser with the share
     * extras.
     */
    private void intentToWebview(String url) {
        if (url == null) {
            return;
        }
        Intent it = new Intent(this, WebBrowserActivity.class);
        it.putExtra(Intent.EXTRA_TEXT, url);
        it.putExtra(IntentActivityBase.class.getSimpleName(), true);
        it.putExtra("GA_SHARE_INTENT", true);
        it.putExtra("passData", mPassData);
        it.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, true);
        safeStartActivityForResult(it, 1, true);
        finish();
    }

    /**
     * Starts the download and then shows the progress dialog. The result arrives through
     * onDownloadNoteHasUrl or onDownloadNoteHasUrlFailed.
     */
    private void downloadNoteHasUrl(String url) {
        mCurrentUrl = url;
        mEvernoteStorageService.downloadNoteHasUrl(url, mEvernoteFileDirPath);
        String notename = getResources().getString(R.string.cmn_evernote);
        mDownloadDialog = DialogFactory.createCloudserviceDownloadProgress(
                this, String.format(getResources().getString(R.string.str_cloudservice_fetching), notename));
        mDownloadDialog.show(getSupportFragmentManager(), TAG_DOWNLOAD_DIALOG);
    }

    private void intentToEvernotePrePreViewActivity(File tempFile, String guId, String noteName, String url) {
        // If the downloaded file is missing, nothing is started and the activity stays open.
        if (tempFile.exists() == false) {
            return;
        }

        String currentPreViewFileName = tempFile.getAbsolutePath();
        Intent launch = new Intent();
        // Note file path, guid and name for the pre-preview screen
        Bundle bundle = new Bundle();
        bundle.putString("evernote_note_content_key", currentPreViewFileName);
        bundle.putString("evernote_note_guid_key", guId);
        bundle.putString("evernote_note_name", noteName);

        // The storage service's parcelable is passed along as the pre-preview's "parcelable_key"
        // extra.
        BrParcelable mParcelable = mEvernoteStorageService.getParcelable();
        launch.putExtra(Intent.EXTRA_TEXT, url);
        launch.putExtra("parcelable_key", mParcelable);
        launch.putExtras(bundle);
        launch.putExtra("passData", mPassData);
        launch.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, true);
        launch.setClass(IntentActivity.this, EvernotePrePreviewActivity.class);
        // Uses startActivityForResult directly, so the free-space check is skipped on this path.
        startActivityForResult(launch, 1);
        finish();
    }

    /**
     * This callback and those below it up to onExceptionFailed are empty, because only the
     * download-by-URL callbacks matter on this screen.
     */
    @Override
    public void onGetAccountInfo(String accountName) {

    }

    @Override
    public void onGetAccountInfoFailed(final Exception ex) {

    }

    @Override
    public void onListing(List<Entity> contents) {

    }

    @Override
    public void onListingFailed(Exception ex) {

    }

    @Override
    public void onDownload() {

    }

    @Override
    public void onDownloadFailed(Exception ex) {

    }

    @Override
    public void onListingResources(List<Resource> resouces) {

    }

    @Override
    public void onListingResourcesFailed(Exception e) {

    }

    @Override
    public void onDownloadResource(File resources) {

    }

    @Override
    public void onDownloadResourceFailed(Exception e) {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onSearch(List<Entity> entityList) {

    }

    @Override
    public void onSearchFailed(Exception e) {

    }

    @Override
    public void onGetThumbnail(File tempFile) {

    }

    @Override
    public void onGetThumbnailFailed(Exception e) {

    }

    @Override
    public void onExceptionFailed(int level) {

    }

    /**
     * fileName carries the note's guid and name, which the BrStorageServiceGeneric helpers extract
     * before the pre-preview is opened on the main thread.
     */
    @Override
    public void onDownloadNoteHasUrl(final File tempFile, final String fileName) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mDownloadDialog != null && mDownloadDialog.isVisible()) {
                    mDownloadDialog.dismiss();
                }
                String guid = BrStorageServiceGeneric.getEvernoteGuid(fileName);
                String notename = BrStorageServiceGeneric.getEvernoteNotename(fileName);
                intentToEvernotePrePreViewActivity(tempFile, guid, notename, mCurrentUrl);
            }
        });
    }

    /**
     * When the download fails, the progress dialog is closed and the same URL opens in the browser
     * instead.
     */
    @Override
    public void onDownloadNoteHasUrlFailed(Exception e) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mDownloadDialog != null && mDownloadDialog.isVisible()) {
                    mDownloadDialog.dismiss();
                }
                intentToWebview(mCurrentUrl);
            }
        });
    }

    /**
     * Returns the Uri to preview, checking a String EXTRA_TEXT first, then a Uri EXTRA_STREAM,
     * then the intent data. The first hit wins, and any RuntimeException while reading extras
     * gives null, as does an intent with no source.
     */
    @Nullable
    private Uri getFileFromIntent(@NonNull Intent intent) throws IOException {
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Object textObj = bundle.get(Intent.EXTRA_TEXT);
                if (textObj != null && textObj instanceof String) {
                    return saveTextUri((String) textObj);
                }
                Object textUri = bundle.get(Intent.EXTRA_STREAM);
                if (textUri != null && textUri instanceof Uri) {
                    return (Uri) textUri;
                }
            }
            Uri textUri = intent.getData();
            if (textUri != null) {
                return textUri;
            }
        } catch (RuntimeException ignore) {
        }
        return null;
    }

    private Uri saveTextUri(@NonNull String text) throws IOException {
        File textFile = File.createTempFile("shareAs", ".txt.cache", TheDir.TextCache.getDir());
        FileUtility.saveTextString(textFile, text);
        return Uri.parse("file://" + textFile.getPath());
    }

    /**
     * Dialog buttons are handled by the base class, which owns the storage and permission dialog
     * tags.
     */
    @Override
    public void onClick(AlertDialogFragment dialog, int which) {
        super.onClick(dialog, which);
    }
}
