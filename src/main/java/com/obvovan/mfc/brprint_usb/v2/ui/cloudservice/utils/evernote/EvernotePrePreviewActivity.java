/*
 * Shows a downloaded Evernote note as HTML in a WebView and lets the user print the page or open
 * its attachments for printing. onCreate reads the note file, guid and name from the intent, and
 * previewNote either reuses a cached .html copy or starts ParserXMLThread to convert the note's
 * ENML. On success, message 1 on mHandler loads the HTML and asks EvernoteUtility to list the
 * note's resources, which fills mResourcesList and mResourcesMap. getImageThumb then fetches one
 * thumbnail at a time, and each thumbnail callback injects the image through page JavaScript and
 * requests the next. Page script calls WebAppInterFace to download a tapped attachment, and the
 * print button captures the whole page as one long image on a worker thread before opening
 * PrintPreviewActivity.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrParcelable;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrXMLParserTool;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.CloudStorageErrorGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.Entity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageFileType;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.MimeType;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.WebExtendedException;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.WebImageUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.webprint.CustomWebView;
import com.obvovan.mfc.brprint_usb.v2.ui.webprint.WebBrowserActivity;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.type.Resource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * The storage-service callbacks from EvernoteUtility arrive here, and most of them post their UI
 * work through mHandler. The dialog listener interfaces route button presses and cancellations by
 * comparing fragment tags.
 */
@AndroidLayout(2131361887)
public class EvernotePrePreviewActivity extends ActivityBase
        implements EvernoteServiceCallbackIfc, AlertDialogFragment.OnClickListener, ProgressDialogFragment.OnCancelListener {

    private String mServiceName = "";
    /**
     * Fragment tag of the page-capture progress dialog. The print button looks this tag up through
     * dialogHasShowing so that it ignores presses while a capture is in progress.
     */
    private static final String EXTA_WEB_CAPTURE_PICTURE_DIALOG = "web_capture_picture"
        + EvernotePrePreviewActivity.class.getSimpleName();

    private ProgressDialogFragment mPreviewDialog;
    private ImageButton mCancelPreviewBtn;
    private ProgressBar mPrePreviewBar = null;
    private View mProgressBarLayout;
    /**
     * Working directory taken from the PrintFunc's folder. The note files, cached HTML, thumbnails
     * and downloaded attachments are stored here, named by hash or guid.
     */
    private String mEvernoteFileDirPath = "";
    private String mNoteGuid = "";
    private String mNoteFilePath = "";
    /**
     * HTML made from the note's ENML, or read from the cached .html file. It is reloaded into the
     * WebView when thumbnail loading ends, when listing fails, or after returning from the preview
     * screen.
     */
    private String mParseredContext = "";
    /**
     * Background converter for the note. It is set only when no usable cached HTML exists, and
     * stopParserThread interrupts it.
     */
    private ParserXMLThread mParserThread = null;
    @AndroidView(2131230934)
    private Button mPrintPreViewBtn;
    @AndroidView(2131230935)
    private CustomWebView mPreWebview;
    private EvernoteUtility mStorageService = null;

    /**
     * Resources whose thumbnails are still pending. getImageThumb consumes this list from its end,
     * so an empty list means thumbnail loading has ended or was cancelled.
     */
    private List<Resource> mResourcesList = new ArrayList<Resource>();
    /**
     * Maps the lowercase hex body hash to its Resource. These hash keys are the strings that page
     * script passes to downloadResource.
     */
    private Map<String, Resource> mResourcesMap = new HashMap<String, Resource>();
    private ProgressDialogFragment mDownloadDialog;
    private FragmentManager mFragmentManager;
    private TheApp mApp;
    private FuncBase mFunc;
    private File mStorageSelectedFile = null;
    private String[] mPrintDatas = null;
    private String[] mPreviewDatas = null;
    private Bundle mPassData;
    /**
     * Set to -99 by the capture worker on any failure. mListener reads it and resets it to 0.
     */
    private int mErrorCode = 0;
    private TextView mNoteTitleView;
    private String mNoteName = "";
    private BrParcelable mParcelable = null;
    private int mTotalRes = 0;
    /**
     * Timestamp of the last attachment tap, used by isFastDoubleClick.
     */
    private long mLastClickTime = 0;
    /**
     * Set when the user cancels the attachment download dialog. While it is true, the download
     * callbacks neither open the preview nor show errors.
     */
    private boolean mIsCancelDownloadResource = false;
    /**
     * Lowercase hash of the image whose thumbnail is currently requested. It doubles as the image
     * name passed to the page's changeImageSrcByName. It is empty for non-image resources, so no
     * placeholder is injected for them.
     */
    private String mThumbFileName = "";
    /**
     * Hash of the attachment being downloaded. After the preview screen returns, the page image
     * with this name is updated.
     */
    private String mCurrentHashCode = "";
    private BrXMLParserTool mParserClient = null;
    private String mCurrentFilePath = "";
    /**
     * Set when the user cancels a linked-note download. onDownload and onDownloadFailed check it
     * and stay silent.
     */
    private boolean mIsCancelDownload = false;
    /**
     * Keeps a second invalid-link dialog from stacking on the first. It is cleared when that
     * dialog is dismissed.
     */
    private boolean mIsShowUrlErrorDialog = false;
    /**
     * URL this screen was opened with, replaced by the last shared-note link followed.
     * listResources uses it to point the service client at that note, and failure paths hand it to
     * the browser activity.
     */
    private String mCurrentUrl = "";
    /**
     * Single timer used by shouldOverrideUrlLoading. onDestroy cancels it and sets it to null.
     */
    private Timer mTimer = new Timer();
    /**
     * Set to true as soon as page script requests an attachment, and reset by the error dialogs,
     * by cancellation and by onActivityResult. While it is true, navigation inside the WebView is
     * stopped.
     */
    private boolean mStartDownLoadImage = false;
    /**
     * Counter returned and then incremented by getLoadFlag.
     */
    private int mJsFirstLoad = 0;
    /**
     * Timestamp shared by processNoteUrl (500 ms window) and onDownloadResource (1000 ms window).
     * A call to either one affects the other.
     */
    private long mLastPreview = 0;
    /**
     * Set by the cancel button when thumbnails were pending. After that, getLoadFlag resets its
     * counter on every call.
     */
    private boolean mIsCancelBtnChicked = false;
    /**
     * Path of the attachment download in progress. On cancel, the partial file at this path is
     * deleted.
     */
    private String mCurrentDownloadFilePath = "";
    /**
     * Uri of the captured long image, written by the capture worker and read by mListener.
     */
    private Uri webImageUri;
    /**
     * Page size in pixels for the capture. It is set on the main thread before the worker starts.
     */
    private int picWidth = 0;
    private int picHeight = 0;
    private boolean mIsFromShare = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
    // Must run before any WebView in the process is created, so it comes before super.onCreate.
    // Without it, only the visible part of the page could be drawn into the long-image capture.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      WebView.enableSlowWholeDocumentDraw();
    }
        super.onCreate(savedInstanceState);
        // The rest of setup needs the application's function list, so the screen closes at once if
        // the app is not ready.
        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }
        // When this boolean resource is false, the screen is locked to portrait.
        if (!getResources().getBoolean(2130968584)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    mFragmentManager = getSupportFragmentManager();
        initActionBar(2131361888);
        mServiceName = getString(2131624405);
        mParserClient = new BrXMLParserTool(EvernotePrePreviewActivity.this);
        // checkNotNull fails fast if the autowired WebView is missing from the layout.
        WebSettings webSettings = Preconditions.checkNotNull(mPreWebview).getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        // 设置出现缩放工具 
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // The screen-size bits of screenLayout are compared with large and xlarge. Only smaller
        // screens get the zoomed-out default.
        if (((getApplicationContext().getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE)
                && ((getApplicationContext().getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);// 设置默认比例
        }
        // 设置WebView是否使用预览模式加载界面文本
        webSettings.setLoadWithOverviewMode(true);
        // 自适应屏幕
        webSettings.setUseWideViewPort(true);
        // 设置布局方式，NORMAL为所有的元素正常展现，不做适应屏幕变化
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.LOW);
        // Network images stay blocked until onPageFinished unblocks them, and cache-only mode
        // keeps the WebView off the network. The note's own images arrive as local files through
        // JavaScript.
        webSettings.setBlockNetworkImage(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // From Lollipop onward, mixed content and third-party cookies are off by default, so both
      // are turned on here for pages loaded in this WebView.
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptThirdPartyCookies(mPreWebview, true);
    }
        Preconditions.checkNotNull(mPreWebview).setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Exposes WebAppInterFace to page script as the object Android, which the page uses for
        // getLoadFlag and downloadResource.
        Preconditions.checkNotNull(mPreWebview).addJavascriptInterface(new WebAppInterFace(), "Android");
        // Printing stays disabled until setProgressBarInvisibily runs at the end of thumbnail
        // loading, or until a page error occurs.
        Preconditions.checkNotNull(mPrintPreViewBtn).setEnabled(false);
        setViewClient();
        Intent intent = getIntent();
        // Expects a passData bundle with the function UUID under extra.uuid. That function must be
        // a PrintFunc, because its directory is used below.
        mPassData = intent.getExtras().getBundle("passData");
        final UUID funcUuid = (UUID) mPassData.getSerializable("extra.uuid");
        mApp = super.getApplicationContext();
        mFunc = Preconditions.checkNotNull(mApp).getFuncList().get(funcUuid);
        mIsFromShare = intent.getBooleanExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, false);
        mEvernoteFileDirPath = ((PrintFunc) mFunc).getTheDir().getDir().getPath();
        mNoteGuid = intent.getExtras().getString("evernote_note_guid_key");
        mNoteFilePath = intent.getExtras().getString("evernote_note_content_key");
        mNoteName = intent.getExtras().getString("evernote_note_name");
        mParcelable = intent.getParcelableExtra("parcelable_key");
        String url = intent.getStringExtra(Intent.EXTRA_TEXT);
        mCurrentUrl = url;
        // The note name extra may be absent, in which case the title view keeps its layout text.
        if (null != mNoteName) {
          mNoteTitleView.setText(mNoteName);
        }
        final String serviceName = getResources().getString(2131624405);        
        // The dialog is shown under this same formatted string as its tag, and onCancel rebuilds
        // the string to recognise it.
        mDownloadDialog = DialogFactory.createCloudserviceDownloadProgress(EvernotePrePreviewActivity.this,
            String.format(getResources().getString(2131624028), serviceName));
        mStorageService = new EvernoteUtility(EvernotePrePreviewActivity.this);
        mStorageService.setCallback(this);
        mStorageService.setEvernoteCallBack(this);
        // 标记为关联笔记
        if (null != mParcelable && !"".equals(mParcelable.mLinkedNoteShareKey)) {
          mStorageService.mIsGetLinkedNotes = true;
        }
        String consumerKey = "YOUR_CONSUMER_KEY";
        String consumerSecret = "YOUR_CONSUMER_SECRET";
        // With an authorised session, the note is rendered here. Otherwise the URL from EXTRA_TEXT
        // goes to WebBrowserActivity and this screen closes.
        if (mStorageService.isHasAuthed(consumerKey, consumerSecret, EvernotePrePreviewActivity.this)) {
          previewNote(mNoteFilePath);
        } else {
          intentToWebview(url);
          if (!isFinishing()) {
            finish();
      }
        }
  }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Opens the link in WebBrowserActivity and forwards passData. A null URL does nothing.
     */
    private void intentToWebview(String url) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra("passData", mPassData);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(intent);
    }

    private void setViewClient() {
        Preconditions.checkNotNull(mPrintPreViewBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores the press while the capture dialog fragment is still attached.
                if (mPreviewDialog != null && dialogHasShowing(mPreviewDialog.getTag())) {
                    return;
                }
                // 固定当前方向
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }              
                setProgressDialog();           
                // Width is taken as reported, while height is multiplied by the zoom scale. For
                // example, content height 2000 at scale 1.5 gives picHeight 3000.
                float scale = Preconditions.checkNotNull(mPreWebview).getScale();
                picWidth = Preconditions.checkNotNull(mPreWebview).getContentWidth();
                picHeight = (int) (Preconditions.checkNotNull(mPreWebview).getContentHeight() * scale);
                // The capture runs off the main thread because it first polls until scrolling
                // stops. It then posts mListener back to the main thread.
                new Thread(runnable).start();

            }
        });
        WebViewClient webViewClient = new WebViewClient() {
            // Both fields live across calls of this client. res starts true and only the timer
            // task sets it to false; once false, this method returns false for every later URL.
            private String mUrl = "";
            private boolean res = true;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String urlStr) {
                final String url = urlStr;
                mUrl = urlStr;
                final int urlType = distinguishUrl(urlStr);
                // Runs one second after the click and looks at the latest mUrl. Mail and phone
                // links flip res, and if an attachment download has begun meanwhile, loading is
                // stopped on the main thread.
                TimerTask timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        if (mUrl != null && (mUrl.startsWith("mailto:") || mUrl.startsWith("tel:"))) {
                            res = false;
                        } else if (mStartDownLoadImage) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Preconditions.checkNotNull(mPreWebview).stopLoading();
                                }
                            });
                        }
                    }
                };           
                if (res == false) {
                    return false;
                }
                mTimer.schedule(timerTask, 1000);
                // While an attachment download is in progress, any navigation is cancelled and the
                // page reloads mCurrentUrl.
                if (mStartDownLoadImage) {
                    Preconditions.checkNotNull(mPreWebview).stopLoading();
                    Preconditions.checkNotNull(mPreWebview).loadUrl(mCurrentUrl);
                    return false;
                }
                // Note links (502, 503, 504) go to processNoteUrl, and all other links (501) open
                // in the browser activity. Returning true keeps the WebView itself from
                // navigating.
                if (urlType != 501) {
                    Preconditions.checkNotNull(mPreWebview).stopLoading();
                    processNoteUrl(url, urlType);
                    return true;
                }
                intentToWebview(url);
                return true;
            }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A page error still lets the user print whatever was rendered.
                Preconditions.checkNotNull(mPrintPreViewBtn).setEnabled(true);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
        // Pairs with setBlockNetworkImage(true) in onCreate. Images are fetched only after the
        // text has finished loading.
        view.getSettings().setBlockNetworkImage(false);
            }

        };
        Preconditions.checkNotNull(mPreWebview).setWebViewClient(webViewClient);
    }

    /**
     * Replaces the action bar with a custom view that holds the note title, a cancel button and a
     * progress bar. The progress bar's visibility is what getImageThumb checks to decide whether
     * to continue.
     */
    private void initActionBar(int cancelPreviewLayoutId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(cancelPreviewLayoutId, null);
            mNoteTitleView = (TextView) v.findViewById(2131230843);
            mCancelPreviewBtn = (ImageButton) v.findViewById(2131230841);
            mPrePreviewBar = (ProgressBar) v.findViewById(2131230842);
            mProgressBarLayout = v.findViewById(2131231153);            
            mCancelPreviewBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The parser is stopped first. If resources were already mapped, the whole
                    // screen closes; otherwise the pending thumbnails are dropped and the progress
                    // views are hidden on the main thread.
                    stopParserThread();
                    if (mResourcesMap != null && mResourcesMap.size() > 0) {
                        finish();
                    } else {
              if (mResourcesList.size() > 0) {
                mIsCancelBtnChicked = true;
              }
                        mResourcesList.clear();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setProgressBarInvisibily();
                            }
                        });
                    }
                }
            });
            actionBar.setCustomView(v);
        }
    }

    /**
     * Marks the end of thumbnail loading. Hiding mPrePreviewBar makes any later getImageThumb call
     * clear the list and stop, and the print button becomes usable.
     */
    private void setProgressBarInvisibily() {
        mPrePreviewBar.setVisibility(View.GONE);
        mCancelPreviewBtn.setVisibility(View.GONE);
        mProgressBarLayout.setVisibility(View.GONE);
        Preconditions.checkNotNull(mPrintPreViewBtn).setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void finish() {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Clears the linked-note fields of the received parcelable, stops the timer, and then
        // releases the WebView's cache, child views and native resources.
        super.onDestroy();
        if (mParcelable != null) {
          mParcelable.mLinkedNoteShareKey = "";
          mParcelable.mLinkedNotestoreUrl = "";
          mParcelable.mMap.clear();
        }
        mTimer.cancel();
        mTimer = null;
        Preconditions.checkNotNull(mPreWebview).setVisibility(View.GONE);
        Preconditions.checkNotNull(mPreWebview).clearCache(true);
        Preconditions.checkNotNull(mPreWebview).removeAllViews();
        Preconditions.checkNotNull(mPreWebview).destroy();
    }

    // 镜头显示dialog
    private void setProgressDialog() {
        // The capture dialog is created once and reused for later captures.
        if (mPreviewDialog == null) {
            mPreviewDialog = DialogFactory.createWebCupturePictureDialogNoCancel(this);
        }
    mPreviewDialog.show(getSupportFragmentManager(), EXTA_WEB_CAPTURE_PICTURE_DIALOG);
    }

    @Override
    public void onCancel(ProgressDialogFragment dialog) {
        final String serviceName = getResources().getString(2131624405);        
        if (String.format(getResources().getString(2131624028), serviceName).equals(dialog.getTag())) {
            mStorageService.stopDownloadResource();
            mIsCancelDownloadResource = true;
            mStartDownLoadImage = false;
            if (!"".equals(mCurrentDownloadFilePath)) {
                File file = new File(mCurrentDownloadFilePath);
                if (!file.delete()) {
                  Log.w("EvernotePrePreviewActivity", String.format("File(%s) delete failed", file.getPath()));
                }
                mCurrentDownloadFilePath = "";
            }
            dialog.dismiss();
        } else if ("EvernotePrePreviewActivityfile_download_tag".equals(dialog.getTag())) {
            mIsCancelDownload = true;
            dialog.dismiss();
            mStorageService.stopDownload();
        } else if ("EvernotePrePreviewActivityurl_download_tag".equals(dialog.getTag())) {
            mStorageService.stopDownloadNoteHasUrl();
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(AlertDialogFragment dialog, int which) {
        if ("EvernotePrePreviewActivitygeneric_error".equals(dialog.getTag())) {
            mStartDownLoadImage = false;
            dialog.dismiss();
        } else if ("EvernotePrePreviewActivitynote_download".equals(dialog.getTag())) {
            mStartDownLoadImage = false;
            dialog.dismiss();
        } else if ("EvernotePrePreviewActivitynote_downloadurl".equals(dialog.getTag())) {
            mIsShowUrlErrorDialog = false;
            dialog.dismiss();
        } else if ("EvernotePrePreviewActivityintent_error_dialog".equals(dialog.getTag())) {
            dialog.dismiss();
            finish();
        }
    }
    
    /**
     * Shows the download dialog, looks the hash up in mResourcesMap and builds a local path. A
     * cached file of the expected size is previewed without network access; otherwise the service
     * starts the download, and a non-zero start result goes straight to the failure handler.
     */
    private void downloadResourceByHashCode(final String resourceHash) {
      if (!isNetWorkConnected(EvernotePrePreviewActivity.this)) {
            showDownloadErrorDialog(getResources().getString(2131624365),
                    getResources().getString(2131624364));
        } else {
            final String serviceName = getResources().getString(2131624405);
            final String downloadSuccessMsg = String.format(getResources().getString(2131624028),
                    serviceName);
            if (mDownloadDialog == null) {
                mDownloadDialog = DialogFactory.createCloudserviceDownloadProgress(this, downloadSuccessMsg);
            }
            // The dialog can still be cancelled through onCancel, which matches this same
            // formatted tag.
            mDownloadDialog.setCancelable(false);
            mDownloadDialog.show(mFragmentManager, downloadSuccessMsg);            
            mIsCancelDownloadResource = false;
            final Resource resource = mResourcesMap.get(resourceHash);
            if (null != resource) {
                mCurrentHashCode = resourceHash;
                String fileName = resource.getAttributes().getFileName();
                int totalSize = resource.getData().getSize();
                String mMimeType = null;
                String ext = StorageFileType.getExtByFilename(fileName);
                if (ext != null) {
                    mMimeType = StorageFileType.EXT2MIME.get(ext);
                }
                String fileFullName = "";
                // The local name is either the resource guid followed by the attachment's base
                // file name, or the hash followed by .png, chosen by the MIME type found from the
                // extension and by whether a file name exists.
                if (fileName != null && !"image/jpeg".equals(mMimeType) || "image/bmp".equals(mMimeType)
                        || "image/gif".equals(mMimeType) || "image/png".equals(mMimeType)
                        || "image/tiff".equals(mMimeType)) {
                    fileFullName = mEvernoteFileDirPath + File.separator + resource.getGuid() + baseFileName(fileName);
                } else {
                    fileFullName = mEvernoteFileDirPath + File.separator + resourceHash + ".png";
                }
                // Remembered so that onCancel can delete a partially written file.
                mCurrentDownloadFilePath = fileFullName;
                if (fileIsExists(fileFullName, totalSize)) {
                    onDownloadResource(new File(fileFullName));
                } else {
          // The map key is hex text, so it is turned back into the raw hash bytes that the service
          // call expects.
          byte[] resourceHashData = EvernoteUtil.hexToBytes(resourceHash);
                    int result = mStorageService.downloadResourceByHash(resource.getGuid(),
                            resourceHashData, fileFullName);
                    if (result != 0) {
                        IOException e = new IOException();
                        onDownloadResourceFailed(e);
                    }
                }
            } else {
                // The hash is not in the map, which happens when page script sends a name that
                // listing did not produce. The dialog is dismissed and an error is shown.
                onExceptionFailed(2005);
            }
        }
    }

    /**
     * Keeps only the last path segment, so "a/b/c.jpg" gives "c.jpg". A null name stays null.
     */
    private static String baseFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        return new File(fileName).getName();
    }

    /**
     * A cache hit needs a regular file of exactly the expected byte count. For example, 40000
     * bytes on disk against an expected 50000 counts as missing, so an interrupted download is
     * fetched again.
     */
    private boolean fileIsExists(String strFile, int totalFileSize) {
        File file = new File(strFile);
        if (!file.exists() || file.isDirectory() || (file.length() != totalFileSize)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The cached HTML sits beside the note file under the same base name. It is reused only if it
     * is at least as long as the ENML source.
     */
    private void previewNote(String noteFile) {
      final String blNotePath = BrStorageServiceGeneric.getFileNameNoEx(noteFile)
        + ".html";
      File noteBlFile = new File(noteFile);
      final File blFile = new File(blNotePath);
      if (blFile.exists() && blFile.isFile() && (blFile.length() >= noteBlFile.length())) {
        Message message = new Message();
        message.what = 1;
        // sendMessage only queues the message. Because this runs on the main thread, the handler
        // loads mParseredContext after readFile below has filled it.
        mHandler.sendMessage(message);

        try {
          mParseredContext = mParserClient.readFile(blFile.getAbsolutePath(), false);
        } catch (IOException e){
          message.what = -1;
        }

      } else {
        // No usable cache exists, so the note is converted on a worker thread, which reports back
        // through mHandler.
        mParserThread = new ParserXMLThread(mHandler, noteFile);
            mParserThread.start();
        }
    }

    /**
     * Without a network, an error is shown and the progress views are hidden, and the note stays
     * blank until listing is tried again. A non-null URL first points the service client at that
     * shared note.
     */
    private void listResources(String url, String guid) {
        if (!setNetConntected(EvernotePrePreviewActivity.this)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setProgressBarInvisibily();
                }

            });
            return;
        }
        int result = 0;
        if (url != null) {
          mStorageService.initServiceClientHasUrl(url);
        }
        if (mStorageService.mIsGetLinkedNotes) {
          result = mStorageService.listLinkedNoteResources(guid, mParcelable);
        } else {
          result = mStorageService.listNoteResources(guid);
        }
        // A non-zero result means the request could not start, so the failure callback shows the
        // note text without thumbnails.
        if (result != 0) {
            onListingResourcesFailed(new Exception());
        }
    }

    /**
     * Loads the HTML with a null base URL, so relative links have no origin. A null string leaves
     * the current page as it is.
     */
    private void loadWebViewData(String data) {        
        if (data == null) {
            return;
        }
        Preconditions.checkNotNull(mPreWebview).loadDataWithBaseURL(null, data, "text/html", "utf-8",
                null);
    }

    /**
     * 停止解析xml线程
     */
    private void stopParserThread() {
        if ((mParserThread != null) && mParserThread.isAlive()) {
            mParserThread.interrupt();
            final String blNotePath = BrStorageServiceGeneric.getFileNameNoEx(mNoteFilePath)
              + ".html";
            File noteFile = new File(mNoteFilePath);
            File blNoteFile = new File(blNotePath);
            if (blNoteFile.exists() || noteFile.exists()) {
                if (!blNoteFile.delete()) {
                    Log.w("EvernotePrePreviewActivity", String.format("File(%s) delete failed", blNoteFile.getPath()));
                }
                if (!noteFile.delete()) {
                    Log.w("EvernotePrePreviewActivity", String.format("File(%s) delete failed", noteFile.getPath()));
                }
            }
        }
    }

    // 跳转预览界面
    private void intentToPreViewActivity(String fileName, String mimeType) {
        if (fileName == null || mimeType == null) {
            return;
        } else if ("image/jpeg".equals(mimeType) || "image/bmp".equals(mimeType) || "image/gif".equals(mimeType)
                || "image/png".equals(mimeType) || "image/tiff".equals(mimeType)) {
            Uri uri = Uri.fromFile(mStorageSelectedFile);
            ArrayList<String> uriList = new ArrayList<String>();
            uriList.add(uri.toString());
            Intent intent = new Intent(this, PrintPreviewActivity.class);
            intent.putExtra("passData", mPassData);
            intent.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, mIsFromShare);
            intent.putStringArrayListExtra("imageUri", uriList);
            intent.putExtra(PrintPreviewActivity.EXTRA_O_SERVICE_ID, 3);
            startActivityForResult(intent, 101);
        } else {
            Intent intent = new Intent(this, PrintPreviewActivity.class);
            String mMimeType = MimeType.getMimeByExt(MimeType.getExtByFilename(mStorageSelectedFile.getName()));
            intent.setDataAndType(Uri.fromFile(mStorageSelectedFile), mMimeType);
            intent.putExtra("passData", mPassData);
            intent.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, mIsFromShare);
            intent.putExtra(PrintPreviewActivity.EXTRA_O_SERVICE_ID, 3);
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void onListingResources(List<Resource> list) {
        if (list == null) {           
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setProgressBarInvisibily();
                }
            });
            return;
        }
        mTotalRes = list.size();
        if (list.size() != 0) {
            mResourcesList.clear();
            mResourcesList.addAll(list);
            setResourcesMap(list);
            getImageThumb();
        } else {            
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setProgressBarInvisibily();
                }
            });
        }
    }

    /**
     * Keys are the lowercase hex of each body hash. Resources with equal hashes share a key, so
     * the last one in the list wins.
     */
    private void setResourcesMap(List<Resource> list) {
        mResourcesMap.clear();
        String hash = "";
        String strFile = "";
        for (Resource resouce : list) {
            hash = EvernoteUtil.bytesToHex(resouce.getData().getBodyHash());
            strFile = hash.toLowerCase();
            mResourcesMap.put(strFile, resouce);
        }
    }

    @Override
    public void onListingResourcesFailed(Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadWebViewData(mParseredContext);
                setProgressBarInvisibily();
            }

        });

    }

    @Override
    public void onDownloadResource(final File file) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsCancelDownloadResource || isFastPreviewClick(1000)) {
                    if (mDownloadDialog != null && mDownloadDialog.getShowsDialog()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDownloadDialog.dismiss();
                            }
                        });
                    }
                    return;
                } else {
                    // A missing file skips the preview but still dismisses the dialog.
                    if (file != null && file.exists()) {
                        String mMimeType = null;
                        String ext = CloudBase.getExtByFilename(file.toString());
                        if (ext != null) {
                            mMimeType = StorageFileType.EXT2MIME.get(ext);
                        }
                        mStorageSelectedFile = file;
                        intentToPreViewActivity(file.getName(), mMimeType);                       
                    }
                    if (mDownloadDialog != null && mDownloadDialog.getShowsDialog()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDownloadDialog.dismiss();
                            }
                        });
                    }
                }

            }
        });

    }

    @Override
    public void onDownloadResourceFailed(final Exception e) {
      if (Thread.currentThread().isInterrupted()) {
        return;
      }
        final int msgId = CloudStorageErrorGeneric.getEvernoteErrorMessageId(e,
                CloudStorageErrorGeneric.API_TYPE.DOWNLOAD);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsCancelDownloadResource) {
                    return;
                }
                if (mDownloadDialog != null && mDownloadDialog.getShowsDialog()) {
                    mDownloadDialog.dismiss();
                }
                // Each known message id selects a title and body pair, and any other id falls back
                // to the generic pair at the end.
                if (msgId == 2131625009) {
                    String errorTitle = getResources().getString(2131625009);
                    String errorMsg = getResources().getString(2131624364);
                    showErrorDialog(errorTitle, errorMsg);
                } else if (msgId == 2131625003) {
                    String errorTitle = String.format(getResources().getString(
                            2131624359), mServiceName);
                    String errorMsg = String.format(getResources().getString(
                            2131624358), mServiceName);
                    showErrorDialog(errorTitle, errorMsg);
                } else if (msgId == 2131625011) {                    
                        // This branch reads the rate-limit duration from the exception and inserts
                        // it twice into the title format.
                        int rateLimit = ((EDAMSystemException) e).getRateLimitDuration();
                        String errorTitle = String.format(getResources()
                                .getString(2131625011),
                                rateLimit + "", rateLimit + "");
                        String errorMsg = getResources().getString(
                                2131624366);
                        showErrorDialog(errorTitle, errorMsg);                    
                } else if (msgId == 2131624901) {
                    String errorTitle = getResources().getString(2131624903);
                    String errorMsg = getResources().getString(2131624208);
                    showErrorDialog(errorTitle, errorMsg);
                } else if (msgId == 2131624825) {
                    String errorTitle = getResources()
                            .getString(2131624905);
                    String errorMsg = getResources().getString(2131624210);
                    showErrorDialog(errorTitle, errorMsg);
                } else if (msgId == 2131624899) {
                    String errorTitle = getResources().getString(2131624899);
                    String errorMsg = getResources().getString(2131624204);
                    showErrorDialog(errorTitle, errorMsg);
                } else {                   
                    String errorTitle = getResources().getString(2131624363);
                    String errorMsg = getResources().getString(2131624362);
                    showErrorDialog(errorTitle, errorMsg);
                }
            }
        });
    }

    /**
     * The generic_error tag makes onClick clear mStartDownLoadImage when the user dismisses it.
     */
    private void showErrorDialog(String title, String msg) {
        DialogFactory.createEvernoteDownloadFailedDialog(
                this, title, msg).show(
                mFragmentManager, "EvernotePrePreviewActivitygeneric_error");
    }

    /**
     * Dialog of failed
     * 
     * @param errorTitle
     *            generic error title
     * @param errorMsg
     *            generic error message
     * 
     */
    private void showDownloadErrorDialog(String errorTitle, String errorMsg) {
        // Dismissing this dialog clears mStartDownLoadImage in onClick.
        DialogFactory.createEvernoteDownloadErrorDialog(
                this, errorTitle, errorMsg).show(mFragmentManager,
                "EvernotePrePreviewActivitynote_download");
    }

    /**
     * Dismissing this dialog clears mIsShowUrlErrorDialog, so a later bad link can show it again.
     */
    private void showUrlDownloadErrorDialog(String errorTitle, String errorMsg) {
        DialogFactory.createEvernoteDownloadErrorDialog(
                this, errorTitle, errorMsg).show(mFragmentManager,
                "EvernotePrePreviewActivitynote_downloadurl");

    }

    /**
     * Dismissing this dialog closes the whole screen.
     */
    private void showInternalErrorDialog(String errorTitle, String errorMsg) {
        DialogFactory.createEvernoteDownloadErrorDialog(
                this, errorTitle, errorMsg).show(mFragmentManager,
                "EvernotePrePreviewActivityintent_error_dialog");
    }

    @Override
    public void onGetThumbnail(final File file) {
  if (isFinishing()) {
    return;
  }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (file != null) {
                    String jsstr = String.format("javascript:changeImageSrcByName('%s','%s')", mThumbFileName,
                            "file://" + file.getAbsolutePath() + "?" + mThumbFileName);
                    Preconditions.checkNotNull(mPreWebview).loadUrl(jsstr);

                }
                getImageThumb();
            }
        });
    }

    @Override
    public void onGetThumbnailFailed(Exception e) {
        if (isFinishing()) {
            return;
        }
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (!"".equals(mThumbFileName)) {
                    String strUrl = "file:///android_res/drawable/evernote_ic_damage.png";
                    String jsstr = String.format("javascript:changeImageSrcByName('%s','%s')", mThumbFileName, strUrl);
                    Preconditions.checkNotNull(mPreWebview).loadUrl(jsstr);

                }
                getImageThumb();
            }
        });
    }

    /**
     * Takes resources from the end of the list, one per call. With [A, B, C], C is handled first,
     * then B, then A, and the next call finds the list empty, hides the progress and reloads the
     * HTML. Cached hits post through onGetThumbnail, so the chain moves on through the main looper
     * rather than by direct recursion.
     */
    private void getImageThumb() {
        // The progress bar is hidden after cancellation or when loading has finished, so any
        // pending work is dropped.
        if (mPrePreviewBar.getVisibility() != View.VISIBLE) {
            mResourcesList.clear();
            return;
        }
        if (mResourcesList.size() <= 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setProgressBarInvisibily();
                    loadWebViewData(mParseredContext);
                }
            });
            return;
        }
        Resource resource = mResourcesList.get(mResourcesList.size() - 1);
        boolean isImage = BrStorageServiceGeneric.getIsImage(resource.getMime());
        if (isImage) {
            byte[] hash = resource.getData().getBodyHash();
            int totalSize = resource.getData().getSize();
            String strHash = EvernoteUtil.bytesToHex(hash);
            String strFileNoExt = mEvernoteFileDirPath + File.separator + strHash.toLowerCase();
            mThumbFileName = strHash.toLowerCase();
            String strFile = strFileNoExt + ".png";
            File file = new File(strFile);
            // The cached png is checked against the resource's data size. A mismatch triggers a
            // new thumbnail request.
            if (fileIsExists(file.getAbsolutePath(), totalSize)) {
                mResourcesList.remove(mResourcesList.size() - 1);
                onGetThumbnail(null);
                return;
            } else {
                String guid = resource.getGuid();
                // The service is given the path without its extension. Each entry is removed
                // before the result is checked, so a failed start still moves the chain forward
                // through onGetThumbnailFailed.
                int result = mStorageService.getImageThumbnail(guid, strFileNoExt);
                mResourcesList.remove(mResourcesList.size() - 1);
                if (result != 0) {
                    onGetThumbnailFailed(new Exception());
                }
            }
        } else {
            mResourcesList.remove(mResourcesList.size() - 1);
            mThumbFileName = "";
            onGetThumbnailFailed(new Exception());
        }
    }

    /**
     * The timestamp is updated on every call, so taps 400 ms apart are all rejected after the
     * first. A clock that goes backwards gives a negative gap, which is not treated as fast.
     */
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - mLastClickTime;
        mLastClickTime = time;
        if (timeD > 0 && timeD < 500) {
            return true;
        }
        return false;
    }

    // 快速单击事件
    private boolean isFastPreviewClick(int time) {
        long currentTime = System.currentTimeMillis();
        long lastoperTime = currentTime - mLastPreview;
        mLastPreview = currentTime;
        if (lastoperTime > 0 && lastoperTime < time) {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        mStartDownLoadImage = false;
        switch (requestCode) {
            case 101:
                try {
                    String mMimeType = null;
                    String ext = StorageFileType.getExtByFilename(mStorageSelectedFile.toString());
                    if (ext != null) {
                        mMimeType = StorageFileType.EXT2MIME.get(ext);
                    }
                    if ("image/jpeg".equals(mMimeType) || "image/bmp".equals(mMimeType)
                            || "image/gif".equals(mMimeType) || "image/png".equals(mMimeType)
                            || "image/tiff".equals(mMimeType)) {
                        String jsstr = String.format("javascript:changeImageSrcByName('%s','%s')", mCurrentHashCode,
                                "file://" + mStorageSelectedFile.toString() + "?" + mThumbFileName);
                        Preconditions.checkNotNull(mPreWebview).loadUrl(jsstr);
                    }
                } catch (NullPointerException e) {
                    String strUrl = "file:///android_res/drawable/evernote_ic_damage.png";
                    String jsstr = String.format("javascript:changeImageSrcByName('%s','%s')",
                            mCurrentHashCode + "img", strUrl);
                    Preconditions.checkNotNull(mPreWebview).loadUrl(jsstr);
                }
                break;
            case 102:
                mStorageService.resultUrl();
                break;
            default:
                String strUrl = "file:///android_res/drawable/evernote_ic_damage.png";
                String jsstr = String.format("javascript:changeImageSrcByName('%s','%s')", mCurrentHashCode + "img",
                        strUrl);
                Preconditions.checkNotNull(mPreWebview).loadUrl(jsstr);
                break;
        }
        if (mResourcesList.size() > 0) {
            getImageThumb();
        } else {
            loadWebViewData(mParseredContext);
        }
    }

    /**
     * Sorts a tapped link. 503 is for service home pages and unusable links, 504 for a shared-note
     * link whose share key is at most one character longer than its guid, 502 for the app's own
     * view scheme, and 501 for everything else. A shared-note link with a longer key gets 503.
     */
    public int distinguishUrl(String url) {
        if (url.startsWith("https://sandbox.evernote.com/Home.action")
                || url.startsWith("https://www.evernote.com/Home.action")
                || url.startsWith("https://app.yinxiang.com/Home.action")) {
            return 503;
        } else if (url.startsWith("https://sandbox.evernote.com/shard")
                || url.startsWith("https://www.evernote.com/shard")
                || url.startsWith("https://app.yinxiang.com/shard")) {
            String link = BrStorageServiceGeneric.getNoteGuid(url);
            int length = BrStorageServiceGeneric.getNoteSharedKey(url).length() - link.length();
            if (length < 2) {
                return 504;
            } else {
                return 503;
            }
        } else if (url.startsWith("evernote:///view/")) {
            String[] array = url.substring("evernote:///view/".length()).split("/");
            if (array.length > 0) {
                return 502;
            } else {
                return 503;
            }
        } else {
            return 501;
        }
    }

    /**
     * Taps within 500 ms of the previous preview call are dropped. A 503 link shows the
     * invalid-link dialog once, a 502 link downloads the note body to guid.txt with a progress
     * dialog, and a 504 link downloads the shared note.
     */
    private void processNoteUrl(String url, int type) {
        if (isFastPreviewClick(500)) {
            if (mDownloadDialog != null && mDownloadDialog.getShowsDialog()) {
                mDownloadDialog.dismiss();
            }
            return;
        }
        int result = 0;
        if (type == 503) {
            if (!mIsShowUrlErrorDialog) {
                String errorTitle = getResources().getString(2131624207);
                String errorMsg = getResources().getString(2131624206);
                mIsShowUrlErrorDialog = true;
                showUrlDownloadErrorDialog(errorTitle, errorMsg);
            }
        } else if (type == 502) {
            if (!setNetConntected(EvernotePrePreviewActivity.this)) {
                return;
            }
            String fileName = BrStorageServiceGeneric.getNoteGuid(url);
            mCurrentFilePath = mEvernoteFileDirPath + File.separator + fileName + ".txt";
            result = mStorageService.download(fileName, mCurrentFilePath);
            // The progress dialog is shown only after the download has started. Result 97 ends
            // without any dialog, and other non-zero results show the generic error.
            if (result == 0) {
                final String serviceName = getResources().getString(2131624405);                
                mDownloadDialog = DialogFactory.createCloudserviceDownloadProgress(this,
                    String.format(getResources().getString(2131624028), serviceName));
                mDownloadDialog.setCancelable(false);
                mDownloadDialog.show(mFragmentManager, "EvernotePrePreviewActivityfile_download_tag");
            } else if (result != 97) {
                String errorTitle = getResources().getString(2131624363);
                String errorMsg = getResources().getString(2131624362);
                showErrorDialog(errorTitle, errorMsg);
            }
        } else if (type == 504) {
            downloadNoteHasUrl(url);
        }
    }

    @Override
    public void onDownload() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadDialog != null && mDownloadDialog.getShowsDialog()) {
                    mDownloadDialog.dismiss();
                }
                if (File.separator.equals(mCurrentFilePath)) {
                    onDownloadFailed(new Exception());
                    return;
                }
                File file = new File(mCurrentFilePath);
                String url = mStorageService.getCurrentDownloadNote();
                mStorageSelectedFile = file;
                String mFileName = BrStorageServiceGeneric.getFileNameNoEx(mCurrentFilePath);
                if (mFileName == null) {
                    return;
                }
                mFileName = BrStorageServiceGeneric.getFileName(mFileName);
                if (!mIsCancelDownload) {
                    intentToEvernotePrePreViewActivity(mStorageSelectedFile, mFileName, url, null);
                }
            }
        });
    }

    /**
     * Does nothing if the file is missing. With a URL the new screen starts for result 102, so
     * onActivityResult can call resultUrl when it returns.
     */
    private void intentToEvernotePrePreViewActivity(File file, String guid, String notename, String url) {
        if (!file.exists()) {
            return;
        }
        String filePath = file.getAbsolutePath();
        Intent intent = new Intent();
        intent.setClass(this, EvernotePrePreviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("evernote_note_content_key", filePath);
        bundle.putString("evernote_note_guid_key", guid);
        bundle.putString("evernote_note_name", notename);
        BrParcelable parcelable = mStorageService.getParcelable();
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.putExtra("parcelable_key", parcelable);
        intent.putExtra("passData", mPassData);
        intent.putExtras(bundle);
        if (url == null) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, 102);
        }
  }

    @Override
    public void onDownloadFailed(final Exception e) {
        final int msgId = CloudStorageErrorGeneric.getEvernoteErrorMessageId(e,
                CloudStorageErrorGeneric.API_TYPE.DOWNLOAD);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadDialog != null && mDownloadDialog.getShowsDialog()) {
                    mDownloadDialog.dismiss();
                }
                if (mIsCancelDownload) {
                    return;                    
                }
                if (msgId == 2131625009) {
                    String errorTitle = getResources().getString(2131625009);
                    String errorMsg = getResources().getString(2131624364);
                    showErrorDialog(errorTitle, errorMsg);
                } else if (msgId == 2131624899) {
                    String errorTitle = getResources().getString(2131624899);
                    String errorMsg = getResources().getString(2131624204);
                    showErrorDialog(errorTitle, errorMsg);
                } else {
                    String errorTitle = getResources().getString(2131624207);
                    String errorMsg = getResources().getString(2131624206);
                    showErrorDialog(errorTitle, errorMsg);
                }
            }

        });
    }

    /**
     * mCurrentUrl is saved first, so that the success path and the browser fallback both use this
     * link. The progress dialog is shown after the request is issued.
     */
    private void downloadNoteHasUrl(String url) {
        mCurrentUrl = url;
        if (!setNetConntected(EvernotePrePreviewActivity.this)) {
            return;
        }
        mStorageService.downloadNoteHasUrl(url, mEvernoteFileDirPath);
        final String serviceName = getResources().getString(2131624405);
        String null_msg = Preconditions.checkNotNull(getResources().getString(2131624028));
         mDownloadDialog = DialogFactory.createCloudserviceDownloadProgress(this,
            String.format(null_msg, serviceName, serviceName));
         mDownloadDialog.show(mFragmentManager, "EvernotePrePreviewActivityurl_download_tag");
    }

    @Override
    public void onDownloadNoteHasUrl(final File file, final String noteName) {     
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadDialog != null && mDownloadDialog.getShowsDialog()) {
                    mDownloadDialog.dismiss();                    
                }
                String guid = BrStorageServiceGeneric.getEvernoteGuid(noteName);
                String notename = BrStorageServiceGeneric.getEvernoteNotename(noteName);
                intentToEvernotePrePreViewActivity(file, guid, notename, mCurrentUrl);
            }
        });
    }

    @Override
    public void onDownloadNoteHasUrlFailed(Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadDialog != null && mDownloadDialog.getShowsDialog()) {
                    mDownloadDialog.dismiss();
                    
                }
                intentToWebview(mCurrentUrl);
            }
        });
    }

    @Override
    public void onGetAccountInfo(String info) {
           
    }

    @Override
    public void onGetAccountInfoFailed(Exception e) {
        
    }

    @Override
    public void onListing(List<Entity> entities) {

    }

    @Override
    public void onListingFailed(Exception e) {

    }

    @Override
    public void onSearch(List<Entity> entities) {
        
    }

    @Override
    public void onSearchFailed(Exception e) {
        
    }

    /**
     * Combines the connectivity check with the no-network error dialog. Callers only need to
     * return when it yields false.
     */
    private boolean setNetConntected(Context context) {
        if (isNetWorkConnected(context)) {
            return true;
        } else {
            String errorTitle = getResources().getString(2131624365);
            String errorMsg = getResources().getString(2131624364);
            showErrorDialog(errorTitle, errorMsg);           
            return false;
        }
    }

    /**
     * Returns false for a null context, a missing connectivity service or no active network.
     * Otherwise the active network's availability is returned.
     */
    private boolean isNetWorkConnected(Context cxt) {
        if (cxt != null) {
            ConnectivityManager conn = (ConnectivityManager) cxt
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {
                NetworkInfo networkInfo = conn.getActiveNetworkInfo();
                if (networkInfo != null) {
                    return networkInfo.isAvailable();
                }
            }
        }
        return false;
    }

    @Override
    public void onExceptionFailed(final int errMsgId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadDialog != null && mDownloadDialog.getShowsDialog()) {
                    mDownloadDialog.dismiss();
                }
                if (2005 == errMsgId) {
                    String errorTitle = getResources().getString(2131624211);
                    String errorMsg = getResources().getString(2131624210);
                    showErrorDialog(errorTitle, errorMsg);
                } else if (2002 == errMsgId) {
                    String errorTitle = getResources().getString(2131624365);
                    String errorMsg = getResources().getString(2131624364);
                    showErrorDialog(errorTitle, errorMsg);
                }
            }
        });
    }

    @Override
    public void onLogout() {
        
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopParserThread();
    }
    
    /**
     * True whenever a fragment with this tag is attached, whether or not its dialog is visible.
     */
    public boolean dialogHasShowing(String dialogTag) {
    FragmentManager mng =getSupportFragmentManager();
        if (mng.findFragmentByTag(dialogTag) != null) {
            return true;
        }
        return false;
    }
    
    // 异步解析xml数据
  class ParserXMLThread extends Thread {
        public Handler handler = null;
        public String mFileName = null;
        
        public ParserXMLThread(Handler handler, String fileName) {
            this.handler = handler;
            mFileName = fileName;
        }
        
        @Override
        public void run() {
            Message message = new Message();
            try {
                String enml = mParserClient.readFile(mFileName, false);
                // An empty file counts as a read error, so the handler shows the internal-error
                // dialog instead of a blank page.
                if ("".equals(enml)) {
                    throw new IOException();
                }
                String mediaHtml = mParserClient.parsingEnmlToHtml("<en-media", "</en-media>",
                    enml, mEvernoteFileDirPath, mParcelable);
                String cryptHtml = mParserClient.parsingEnmlToHtml("<en-crypt", "</en-crypt>",
                        Preconditions.checkNotNull(mediaHtml),
                        mEvernoteFileDirPath, mParcelable);
                String todoHtml = mParserClient.parsingEnmlToHtml("<en-todo", "</en-todo>",
                        Preconditions.checkNotNull(cryptHtml),
                        mEvernoteFileDirPath, mParcelable);
                // mParseredContext is written on this thread and read on the main thread only
                // after the message arrives.
                mParseredContext = Preconditions.checkNotNull(todoHtml).replaceAll(
                        "<br clear=\"none\"/>", "");
                message.what = 1;
                BrStorageServiceGeneric.writeFileToSD(
                        mParseredContext.getBytes(Charset.defaultCharset()),
                        BrStorageServiceGeneric.getFileNameNoEx(mFileName) 
                        + ".html");
            } catch (ParserConfigurationException e) {
                message.what = -1;
            } catch (SAXException e) {
                message.what = -1;
            } catch (TransformerException e) {
                message.what = -1;
            } catch (IOException e) {
                message.what = -1;
            } finally {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Drops messages once the screen is finishing. Message 1 shows the HTML and starts resource
     * listing, and -1 deletes the cached HTML, so a bad copy is not reused, before showing the
     * error that closes the screen.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
            case 1:
                loadWebViewData(mParseredContext);
                listResources(mCurrentUrl, mNoteGuid);
                break;
            case -1:
        String blNotePath = BrStorageServiceGeneric.getFileNameNoEx(mNoteFilePath)
              + ".html";
        File blFile = new File(blNotePath);
        if (blFile.exists()) {
          blFile.delete();
        }
        String errorTitle = getResources().getString(2131624363);
        String errorMsg = getResources().getString(2131624362);
        showInternalErrorDialog(errorTitle, errorMsg);
      default:
                break;
            }           
        }
    };

    /**
     * Polls the scroll offset every 500 ms until two reads match. For example, readings 300, 450,
     * 450 stop after the third read. Scrollbars are then hidden so they are not captured, and any
     * failure, including running out of memory, sets -99.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // 等待滚动停止
                int y = -1;
                while (y != Preconditions.checkNotNull(mPreWebview).getScrollY()) {
                    y = Preconditions.checkNotNull(mPreWebview).getScrollY();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
                Preconditions.checkNotNull(mPreWebview).setVerticalScrollBarEnabled(false);
                Preconditions.checkNotNull(mPreWebview).setHorizontalScrollBarEnabled(false);
                File cacheDir = ((PrintFunc) mFunc).getTheDir().getDir();
                webImageUri = WebImageUtil.captureWebLongImage(picWidth, picHeight, mPreWebview,cacheDir);
                if (webImageUri == null) {
                    mErrorCode = -99;
                }
            } catch (IllegalArgumentException e) {
                mErrorCode = -99;
            } catch (OutOfMemoryError e) {
                mErrorCode = -99;
            } catch (Throwable e) {
                mErrorCode = -99;
            }
            mHandler.post(mListener);
        }
    };

    /**
     * Runs on the main thread. A capture error shows the web-capture error dialog; otherwise
     * PrintPreviewActivity opens with the long image, the page URL and the note name as subject,
     * and the image is kept after use.
     */
    private final Runnable mListener = new Runnable() {
        @Override
        public void run() {
            try {
                mPreviewDialog.dismiss();
                if (mErrorCode != 0) {
                    mErrorCode = 0;
                    throw new WebExtendedException();
                } else {
                    // Print Preview
                    Intent intent = new Intent(EvernotePrePreviewActivity.this, PrintPreviewActivity.class);
                    intent.setAction(PrintPreviewActivity.ACTION_VIEW_WEBIMAGE);
                    intent.setDataAndType(Uri.parse(Preconditions.checkNotNull(mPreWebview).getUrl()), "text/html");
                    intent.putExtra(PrintPreviewActivity.EXTRA_O_LONGIMAGE, webImageUri);
                    intent.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, mIsFromShare);
                    intent.putExtra(Intent.EXTRA_SUBJECT, mNoteName);
                    intent.putExtra(PrintPreviewActivity.EXTRA_O_ATTACH_AUTOREMOVE, false);
                    intent.putExtra("passData", mPassData);
                  intent.putExtra(PrintPreviewActivity.EXTRA_O_SERVICE_ID, 3);
                    startActivity(intent);
                    return;
                }
            } catch (WebExtendedException e) {
                final FragmentManager fm = mFragmentManager;
                DialogFactory.createWebExtendedErrorDialog(EvernotePrePreviewActivity.this).show(
                        fm, "EvernotePrePreviewActivity");
            }
        }
    };

    /**
     * Its methods are called from page JavaScript on the WebView's bridge thread, not on the main
     * thread.
     */
    public class WebAppInterFace {
        @JavascriptInterface
        public int getLoadFlag() {
            if (mIsCancelBtnChicked) {
                mJsFirstLoad = 0;
            }
            return mJsFirstLoad++;
        }

        @JavascriptInterface
        public void downloadResource(String hashcode) {
            // Repeated taps within 500 ms and null hashes are ignored. An encrypted-content
            // placeholder gets an error dialog, and so does an attachment whose size reaches the
            // card's free capacity.
            if (isFastDoubleClick() || hashcode == null) {
                return;
            }
            mStartDownLoadImage = true;
            if ("evernote_ic_encryption".equals(hashcode)) {
                String errorTitle = getResources().getString(2131624207);
                String errorMsg = getResources().getString(2131624206);
                showErrorDialog(errorTitle, errorMsg);
                return;
            } else if (mResourcesMap != null && mResourcesMap.get(hashcode) != null
                    && mResourcesMap.get(hashcode).getData().getSize() >= BrStorageServiceGeneric.getSDcardCapacity()) {
                String errorTitle = String.format(getResources().getString(2131624229),
                        mServiceName);
                String errorMsg = String.format(getResources().getString(2131624228),
                        mServiceName, mServiceName);
                showDownloadErrorDialog(errorTitle, errorMsg);
                return;
            }
            // Pending thumbnail requests are stopped so that the attachment download does not
            // compete with them.
            if (mResourcesList.size() > 0) {
                mStorageService.stopImageThumbnail();
            }
            downloadResourceByHashCode(hashcode);
        }
    }
}
