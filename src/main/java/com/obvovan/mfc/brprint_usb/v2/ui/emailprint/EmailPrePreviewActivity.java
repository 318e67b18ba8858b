/*
 * Displays one Gmail message, with its header block and body, in a WebView and then hands it to
 * PrintPreviewActivity for printing. onStart reads the header fields from the launching intent and
 * starts GetMailInfoTask. That task's worker fetches the message and decodes the body into mObject
 * and mHtmlFlag, and onPostExecute renders it through onResponseGetTextBody and setBodyStringText,
 * which also save the body and plain text to cache files. The print preview button stays disabled
 * until the page finishes or fails loading. Plain-text mail is passed on as cache file paths,
 * while HTML mail is first captured as a long image on a worker thread, whose result comes back to
 * the UI thread through mHandler and run().
 */
package com.obvovan.mfc.brprint_usb.v2.ui.emailprint;

import static com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.emailprint.EmailHandler;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.generic.OutOfMemoryException;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.WebExtendedException;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.WebImageUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.webprint.CustomWebView;
import com.obvovan.mfc.brprint_usb.v2.ui.webprint.WebBrowserActivity;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.model.Message;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.UUID;

/**
 * Implements View.OnClickListener for the print preview button,
 * AlertDialogFragment.OnClickListener for the out-of-memory dialog, and Runnable so the capture
 * thread can post the activity itself back to the UI thread as mListener.
 */
@AndroidLayout(R.layout.v2_pa_emailprint_pre_preview)
public class EmailPrePreviewActivity extends ActivityBase implements View.OnClickListener,
        AlertDialogFragment.OnClickListener, Runnable {

    /**
     * Fragment tag of the out-of-memory dialog; onClick(AlertDialogFragment, int) compares against
     * it to decide whether to render the body again.
     */
    private static final String FMTAG_OOM_DIALOG =
            "dialog_oom." + EmailPrePreviewActivity.class.getSimpleName();

    /**
     * In the shown code this serves as the fragment tag of the web capture error dialog shown by
     * run(), not as a log tag.
     */
    private static final String TAG =
            "EmailPrePreviewActivity." + EmailPrePreviewActivity.class.getSimpleName();

    /**
     * Fragment tag under which setProgressDialog shows the capture progress dialog.
     */
    private static final String EXTA_PROGRESS_DIALOG =
            "progress_dialog" + EmailPrePreviewActivity.class.getSimpleName();

    /**
     * In plain-text bodies, setBodyStringText turns each occurrence into an HTML line break; on
     * Android this is "\n".
     */
    private static String line = System.getProperty("line.separator");// 換行字元 .

    private FuncBase mFunc;
    /**
     * Body format flag, where 5 means plain text and 6 means HTML. setMailInfo sets 6, the
     * out-of-memory branch resets it to 5, and setBodyStringText and onClick branch on it.
     */
    public int mHtmlFlag;

    private String mDateRx = null;
    private String mDateTx = null;
    private String mFrom = null;
    private String[] mMailBcc = null;
    private String[] mMailCc = null;
    private String mMailText = null;
    private String textFromEmail = null;
    private String textFromEmailPath = null;
    private String[] mMailTo = null;
    private String mTitle = null;
    private View mShowHeadView;

    private TheApp mApp;

    private Bundle mPassData;

    @AndroidView(R.id.v2_ID_LAYOUT_OUTER)
    private LinearLayout mOutLayout;

    @AndroidView(R.id.v2_BUTTON_PRINT_PREVIEW)
    private Button mButtonPrintPreview;

    @AndroidView(R.id.v2_WEBVIEW)
    private CustomWebView webView;

    private Handler mHandler;
    private Runnable mListener;
    /**
     * Holds 0 after a successful capture and -99 after any capture failure; run() resets it to 0
     * before showing the error dialog.
     */
    private int mErrorCode;
    private String emailBody;
    private Uri emailImageUri;
    private ProgressDialogFragment mProgressDialog;
    /**
     * Header values stored under the keys from, mail_to, mail_cc, mail_bcc, date_tx or date_rx,
     * and mail_text. They are kept so showMailHeader can redraw the header after a configuration
     * change or the OOM dialog.
     */
    private final Bundle mHeadDatas = new Bundle();
    /**
     * Scratch buffer for the rendered page; setBodyStringText empties it after each use so
     * repeated renders do not stack bodies.
     */
    private final StringBuffer mHeadMail = new StringBuffer();
    private boolean mIsOutOfMemory = Boolean.FALSE;
    private HtmlMailTools mHtmlMailTools;
    /**
     * These three flags are set once onCreate has run, once setMailInfo has decoded the mail, and
     * once onResume has run; onConfigurationChanged rebuilds the views only when all three are
     * true.
     */
    private boolean mHasOnCreate = Boolean.FALSE;
    private boolean mHasonStart = Boolean.FALSE;
    private boolean mHasonResume = Boolean.FALSE;
    /**
     * Decoded message body from setMailInfo; null or empty means it has not been fetched yet,
     * which makes onStart start GetMailInfoTask.
     */
    private String mObject = null;
    private boolean mTrueIfStarted = Boolean.FALSE;
    /**
     * Capture size in pixels, computed by onClick and read by the capture runnable.
     */
    private int mPicWidth = 0;
    private int mPicHeight = 0;
    /**
     * Path of the cached rendered body, or "" when nothing was saved.
     */
    private String emailBodyPath = "";

    /**
     * Fetches the message off the UI thread and renders it when done. doInBackground fills mObject
     * through setMailInfo. An IOException is dropped and leaves mObject null, so
     * onResponseGetTextBody then sets result 1 and finishes.
     */
    private class GetMailInfoTask extends ProgressDialogTaskBase {
        private Context context;
        private String account, messageId;

        public GetMailInfoTask(Context context, String account, String messageId) {
            this.context = context;
            this.account = account;
            this.messageId = messageId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {

            try {
                Message message = GmailUtil.getMessage(context, account, messageId);
                GmailListItem item = new GmailListItem(message, false);
                setMailInfo(item);
            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Hides the title bar spinner that onStart turned on.
            setProgressBarIndeterminateVisibility(Boolean.FALSE);
            onResponseGetTextBody(mObject);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the WebView draw content outside the visible area, which the long image capture
            // of HTML mail draws from.
            WebView.enableSlowWholeDocumentDraw();
        }
        super.onCreate(savedInstanceState);

        final boolean multiOrientationMode = getResources().getBoolean(R.bool.is_multi_orientation);

        if (!multiOrientationMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The passData bundle must be present and must hold extra.uuid; it is forwarded as it is
        // to WebBrowserActivity and PrintPreviewActivity.
        mPassData = getIntent().getBundleExtra("passData");
        final UUID uuid = (UUID) mPassData.getSerializable("extra.uuid");
        mApp = getApplicationContext();
        // If the application is not ready, the activity finishes before it reads the function
        // list.
        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }
        // The capture runnable later casts this function to PrintFunc to get the folder where the
        // captured image is written.
        mFunc = checkNotNull(mApp).getFuncList().get(uuid);
        mShowHeadView = checkNotNull(mOutLayout).findViewById(R.id.v2_LAYOUT_MAIL_HEADER);

        WebSettings webSettings = checkNotNull(webView).getSettings();
        webSettings.setJavaScriptEnabled(Boolean.FALSE);
        webSettings.setSaveFormData(Boolean.TRUE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // ＩＭＡＧＥ表示設定
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            // cookieによる表示設定
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The WebViewClient enables the button again when the page finishes or fails loading.
        checkNotNull(mButtonPrintPreview).setEnabled(Boolean.FALSE);

        mHasOnCreate = Boolean.TRUE;
    }

    @Override
    public final void onStart() {
        super.onStart();

        /*
         * If true (the intent is started before onStart was also run) then the
         * parameters are already set.
         */
        if (mTrueIfStarted) {
            return;
        }
        mTrueIfStarted = Boolean.TRUE;

        final Intent intent = getIntent();
        if (intent == null) {
            Log.w(getClass().getSimpleName(), "onStart() intent=null");
            finish();
            return;
        }

        final Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.w(getClass().getSimpleName(), "onStart() extras=null");
            finish();
            return;
        }

        mHtmlFlag = 5;// plain text until an HTML body is found
        mTitle = extras.getString("Subject");
        mFrom = extras.getString("From");
        // To must be present. Cc and Bcc are split only when present and non-empty, otherwise
        // mMailCc and mMailBcc stay null. Splitting is on comma plus space, so "a, b" gives two
        // entries.
        mMailTo = extras.getString("To").split(", ");
        String CcTmp = extras.getString("Cc");
        if (CcTmp != null && CcTmp.length() > 0) {
            mMailCc = CcTmp.split(", ");
        }
        String BccTmp = extras.getString("Bcc");
        if (BccTmp != null && BccTmp.length() > 0) {
            mMailBcc = BccTmp.split(", ");
        }
        // The Date extra is epoch milliseconds; a missing value reads as 0.
        Date date = new Date(extras.getLong("Date"));
        String SenderDate = date.toLocaleString();
        String sendorLabel = extras.getString("Type");
        if (sendorLabel != null && sendorLabel.length() > 0) {
            // A Type of Transmit records the date as sent, and any other non-empty Type records it
            // as received; an empty or missing Type stores neither.
            if ("Transmit".equals(sendorLabel)) {
                mDateTx = SenderDate;
                mDateRx = null;
                mHeadDatas.putString("date_tx", mDateTx);
            } else {
                mDateTx = null;
                mDateRx = SenderDate;
                mHeadDatas.putString("date_rx", mDateRx);
            }
        }
        setTitle(mTitle);


        setProgressBarIndeterminateVisibility(Boolean.TRUE);

        mHeadDatas.putString("from", mFrom);
        mHeadDatas.putStringArray("mail_to", mMailTo);
        if (mMailCc != null && (mMailCc.length != 0)) {
            mHeadDatas.putStringArray("mail_cc", mMailCc);
        }
        if (mMailBcc != null && (mMailBcc.length != 0)) {
            mHeadDatas.putStringArray("mail_bcc", mMailBcc);
        }
        mHtmlMailTools = new HtmlMailTools(this);
        mHtmlMailTools.showMailHeader(mShowHeadView, mHeadDatas);

        // The body is fetched only while none is held.
        if (mObject == null || "".equals(mObject)) {
            String account = extras.getString("Account");
            String messageId = extras.getString("Id");

            GetMailInfoTask task = new GetMailInfoTask(EmailPrePreviewActivity.this, account, messageId);
            // The processing dialog cannot be cancelled, so the screen waits for the fetch to end.
            task.setDialogFragment(DialogFactory.createProcessingDialogNoCancel(this));
            task.setFragmentManager(getSupportFragmentManager());
            task.execute();
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        mHasonResume = Boolean.TRUE;
        super.returnTopActivity(this, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Routes the fetched body. A String is rendered; an out-of-memory result switches to plain
     * text and shows a dialog; anything else, including null after a failed fetch, ends the
     * activity with result 1.
     */
    private void onResponseGetTextBody(final Object object) {
        // Rendering is skipped when the activity is already closing, since the task can finish
        // after that.
        if (isFinishing()) {
            return;
        }

        if (object != null && object instanceof String) {
            mMailText = (String) object;
            setBodyStringText(mMailText);
        } else if ((object != null && object instanceof OutOfMemoryException) ||
                (object instanceof OutOfMemoryError)) {
            mHtmlFlag = 5;
            mIsOutOfMemory = Boolean.TRUE;

            final AlertDialogFragment dialog = DialogFactory.createEmailOomErrorDialogFragment(this);
            dialog.show(getSupportFragmentManager(), FMTAG_OOM_DIALOG);
        } else {
            setResult(1);
            finish();
        }
    }

    private void setBodyStringText(String mMailText) {
        String mailbody;
        // Plain text goes through EmailHandler.reloadUiFromBody, and then each line separator in
        // its output becomes " <br> ", so "Hi\nBob" shows as "Hi <br> Bob". HTML bodies are used
        // unchanged.
        if (mHtmlFlag == 5) {
            mailbody = EmailHandler.reloadUiFromBody(mMailText, null);
            mailbody = mailbody.replaceAll(line, " <br> ");
        } else {
            mailbody = mMailText;
        }

        // The page is "<BR>" followed by the body, for example "<BR>Hi <br> Bob".
        mHeadMail.append("<BR>");
        mHeadMail.append(mailbody);

        emailBody = mHeadMail.toString();

        emailBodyPath = saveTextToCacheDir("emailBody", emailBody);

        // With a null MIME type the string is loaded as HTML, decoded as UTF-8, with no base URL.
        checkNotNull(webView).loadDataWithBaseURL(null, emailBody, null, "UTF-8", null);

        mHeadMail.delete(0, mHeadMail.length());

        // The handler is created here on the UI thread, so the capture thread's later post runs
        // run() on the UI thread. onClick needs it to be set, and it is, because the click
        // listener is only registered just below.
        mHandler = new Handler();

        mListener = this;

        checkNotNull(mButtonPrintPreview).setOnClickListener(this);

        final WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto and tel links return false, so the WebView handles them itself. Every
                // other link opens in WebBrowserActivity, with passData and with the URL as
                // EXTRA_TEXT.
                if (url != null && (url.startsWith("mailto:") || url.startsWith("tel:"))) {
                    return Boolean.FALSE;
                }
                final Intent intent = new Intent(EmailPrePreviewActivity.this,
                        WebBrowserActivity.class);
                intent.putExtra("passData", mPassData);
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                return Boolean.TRUE;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // A loading error still enables printing and stops the spinner, as a finished page
                // does.
                checkNotNull(mButtonPrintPreview).setEnabled(Boolean.TRUE);
                setProgressBarIndeterminateVisibility(Boolean.FALSE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                checkNotNull(mButtonPrintPreview).setEnabled(Boolean.TRUE);
                setProgressBarIndeterminateVisibility(Boolean.FALSE);
                super.onPageFinished(view, url);
            }
        };
        checkNotNull(webView).setWebViewClient(client);
    }

    @Override
    public final void onClick(View v) {
        // Width is taken as it is, while height is the content height times the zoom scale, so a
        // content height of 2000 at scale 1.5 gives 3000 pixels.
        float scale = checkNotNull(webView).getScale();
        mPicWidth = checkNotNull(webView).getContentWidth();
        mPicHeight = (int) (checkNotNull(webView).getContentHeight() * scale);


        // Plain-text mail goes to the preview as cache file paths plus header extras, with no
        // image.
        if (mHtmlFlag != 6) {//not html

            final Intent intent = new Intent(EmailPrePreviewActivity.this, PrintPreviewActivity.class);
            intent.setAction(PrintPreviewActivity.ACTION_VIEW_EMAIL);
            intent.setDataAndType(null, "text/plain");
            intent.putExtra("intent_email_body_path", emailBodyPath);
            intent.putExtra("intent_email_text_from_mail_path", textFromEmailPath);
            intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
            intent.putExtra("com.obvovan.mfc.brprint.intent.extra.FROM", mFrom);
            intent.putExtra("com.obvovan.mfc.brprint.intent.extra.DATE_RX", mDateRx);
            intent.putExtra("com.obvovan.mfc.brprint.intent.extra.DATE_TX", mDateTx);
            intent.putExtra(Intent.EXTRA_EMAIL, mMailTo);
            intent.putExtra(Intent.EXTRA_CC, mMailCc);
            intent.putExtra(Intent.EXTRA_BCC, mMailBcc);
            intent.putExtra(PrintPreviewActivity.EXTRA_O_ATTACH_AUTOREMOVE, false);
            intent.putExtra("passData", mPassData);
            startActivity(intent);
        } else {
            setProgressDialog();
            // A leftover error code is reported at once through run(), which clears it. Otherwise
            // the capture runs on a new thread, so the scroll polling and the image work stay off
            // the UI thread.
            if (mErrorCode != 0) {
                mHandler.post(mListener);
            } else {
                Thread thread = new Thread(runnable);
                thread.start();
            }
        }
    }

    private void setProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = DialogFactory.createWebCupturePictureDialogNoCancel(this);
        }
        mProgressDialog.show(getSupportFragmentManager(), EXTA_PROGRESS_DIALOG);
    }

    /**
     * UI-thread end of the HTML capture, posted by the capture runnable or called through onClick.
     * It dismisses the progress dialog, then either shows the error dialog or opens the preview
     * with the captured image.
     */
    @Override
    public final void run() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        try {
            if (mErrorCode != 0) {
                // The code is cleared before the dialog so that the next click tries a fresh
                // capture.
                mErrorCode = 0;
                throw new WebExtendedException();
            } else {
                final Intent intent = new Intent(EmailPrePreviewActivity.this, PrintPreviewActivity.class);
                intent.setAction(PrintPreviewActivity.ACTION_VIEW_EMAIL);
                intent.setDataAndType(null, "text/html");
                intent.putExtra(PrintPreviewActivity.EXTRA_O_LONGIMAGE, emailImageUri);
                intent.putExtra("intent_email_body_path", emailBodyPath);
                intent.putExtra("intent_email_text_from_mail_path", textFromEmailPath);
                intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
                intent.putExtra("com.obvovan.mfc.brprint.intent.extra.FROM", mFrom);
                intent.putExtra("com.obvovan.mfc.brprint.intent.extra.DATE_RX", mDateRx);
                intent.putExtra("com.obvovan.mfc.brprint.intent.extra.DATE_TX", mDateTx);
                intent.putExtra(Intent.EXTRA_EMAIL, mMailTo);
                intent.putExtra(Intent.EXTRA_CC, mMailCc);
                intent.putExtra(Intent.EXTRA_BCC, mMailBcc);
                intent.putExtra(PrintPreviewActivity.EXTRA_O_ATTACH_AUTOREMOVE, false);
                intent.putExtra("passData", mPassData);
                intent.putExtra(PrintPreviewActivity.EXTRA_O_IS_HTML_EMAIL, true);
                startActivity(intent);
            }
        } catch (WebExtendedException e) {
            final AlertDialogFragment dialog = DialogFactory.createWebExtendedErrorDialog(this);
            dialog.show(getSupportFragmentManager(), TAG);
        }
    }


    /**
     * Background capture of the HTML page as one long image, with every outcome reported back
     * through mHandler.
     */
    private final Runnable runnable = new Runnable() {
        public void run() {
            int orign = -1;
            int current = 0;
            try {
                // wait until the web view has stopped scrolling
                while (orign != current) {
                    orign = checkNotNull(webView).getScrollY();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    current = checkNotNull(webView).getScrollY();
                }
                // Scroll bars are turned off before the page is captured.
                checkNotNull(webView).setVerticalScrollBarEnabled(Boolean.FALSE);
                checkNotNull(webView).setHorizontalScrollBarEnabled(Boolean.FALSE);
                // mFunc must be a PrintFunc; a failed cast falls into the generic Exception catch
                // and counts as a capture failure.
                File theDir = ((PrintFunc) mFunc).getTheDir().getDir();
                emailImageUri = WebImageUtil.captureWebLongImage(mPicWidth, mPicHeight,
                        checkNotNull(webView), theDir);
                if (emailImageUri == null) {
                    mErrorCode = -99;// 保存図像失败
                }
            } catch (IllegalArgumentException e) {
                mErrorCode = -99;
            } catch (OutOfMemoryError e) {
                mErrorCode = -99;// （图像创建，压缩）占内存过大
            } catch (Exception e) {// 其他原因异常
                mErrorCode = -99;
            }
            // The post happens on success and on failure, so the progress dialog is dismissed
            // either way.
            mHandler.post(mListener);
        }
    };


    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The views are rebuilt only once the activity has been created, the mail decoded and the
        // activity resumed; earlier changes keep the current views.
        if (mHasOnCreate && mHasonStart && mHasonResume) {
            // The layout is inflated again, so each view field is looked up afresh and the header
            // and WebView settings are applied again before the body is rendered from mObject.
            setContentView(R.layout.v2_pa_emailprint_pre_preview);
            mOutLayout = (LinearLayout) findViewById(R.id.v2_ID_LAYOUT_OUTER);
            mShowHeadView = mOutLayout.findViewById(R.id.v2_LAYOUT_MAIL_HEADER);
            mHtmlMailTools.showMailHeader(mShowHeadView, mHeadDatas);
            webView = (CustomWebView) findViewById(R.id.v2_WEBVIEW);
            mButtonPrintPreview = (Button) findViewById(R.id.v2_BUTTON_PRINT_PREVIEW);
            WebSettings webSettings = checkNotNull(webView).getSettings();
            webSettings.setJavaScriptEnabled(Boolean.FALSE);
            webSettings.setSaveFormData(Boolean.TRUE);
            runOnUiThread(new Runnable() {// 线上绪（UI操作）
                public void run() {
                    setProgressBarIndeterminateVisibility(Boolean.FALSE);
                    onResponseGetTextBody(mObject);
                }
            });
        }
    }

    @Override
    public void onClick(final AlertDialogFragment dialog, final int which) {
        final String tag = dialog.getTag();

        if (FMTAG_OOM_DIALOG.equals(tag)) {
            dialog.dismiss();
            mHtmlMailTools.showMailHeader(mShowHeadView, mHeadDatas);
            setBodyStringText(mMailText);
        }
    }

    /**
     * Runs on GetMailInfoTask's worker thread. The HTML part, when non-empty, is chosen and sets
     * mHtmlFlag to 6; otherwise the plain part is used. The chosen part is Base64 decoded as UTF-8
     * into mObject. The plain part is also decoded on its own, cached for the preview and added to
     * the header data as mail_text.
     */
    private void setMailInfo(GmailListItem item) {
        String bodyPlain = "";
        String bodyHtml = "";

        if (item.getText() != null) {
            bodyPlain = item.getText();
        }

        if (item.getHtml() != null) {
            bodyHtml = item.getHtml();
        }

        byte[] bytes;
        if (bodyHtml != null && bodyHtml.length() > 0) {
            bytes = Base64.decodeBase64(bodyHtml);
            mHtmlFlag = 6;
        } else {
            bytes = Base64.decodeBase64(bodyPlain);
        }

        try {
            mObject = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(getClass().getSimpleName(), "decode body/failure", e);
            mObject = "";
        }

        String text = "";
        try {
            text = new String(Base64.decodeBase64(bodyPlain), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        textFromEmail = text;
        textFromEmailPath = saveTextToCacheDir("textFromEmail", textFromEmail);
        mHeadDatas.putString("mail_text", text);

        // Marks the mail as decoded for onConfigurationChanged.
        mHasonStart = Boolean.TRUE;
    }

    /**
     * Writes value to a new file in the cache folder and returns its path. It returns "" when
     * value is empty or writing fails, so in that case no path reaches the preview. An empty
     * prefix becomes "temp", and createTempFile adds generated characters between the prefix and
     * ".txt", so each call gets a new file name.
     */
    private String saveTextToCacheDir(String prefix, String value) {
        try {

            if (TextUtils.isEmpty(prefix)) {
                prefix = "temp";
            }

            if (TextUtils.isEmpty(value)) {
                return "";
            }

            final File cacheFile = File.createTempFile(prefix, ".txt", getCacheDir());
            // createTempFile has already made an empty file; it is deleted here before
            // FileUtility.saveTextString writes the text.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            FileUtility.saveTextString(cacheFile, value);
            return cacheFile.getPath();
        } catch (final IOException e) {
            return "";
        }
    }
}
