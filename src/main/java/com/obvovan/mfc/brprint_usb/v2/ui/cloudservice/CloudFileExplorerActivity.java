/*
 * Browses the folders of one cloud storage service, chosen by the numeric service id passed in the
 * intent extras, and shows them in a list or grid that share a single adapter over mStorageObjs.
 * The activity searches the current folder and fetches missing thumbnails for visible entries one
 * request at a time. It downloads a picked file into a local cache folder and forwards it to a
 * preview or sheet-selection activity. Startup runs onCreate, then runOnCreate,
 * checkStartClassInCreate, checkLogInStatus and either listRootPath or the sign-in screen. The
 * service answers through the StorageServiceCallbackIfc methods, most of which post their view
 * work through mHandler. mCurrentFolderPath, mStorageObjBuf and the per-folder scroll maps carry
 * navigation state between listings, and the tag of each error dialog decides what its OK button
 * does.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.CloudStorageErrorGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.Entity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.SearchFiles;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageFileType;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageFolder;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageObj;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceCallbackIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.dropbox.DropBoxUtilityV2;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote.EvernotePrePreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote.EvernoteUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleDriveUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuthActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.onedrive.OneDriveUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.print.ExcelSheetSelectActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintPreviewActivity;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.evernote.edam.error.EDAMSystemException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Acts as its own scroll listener for thumbnail fetching and Evernote paging, as the storage
 * service callback, and as the listener for alert and progress dialogs; onClick and onCancel
 * choose their behaviour by comparing the dialog's fragment tag with the FMTAG constants below.
 */
@AndroidLayout(R.layout.activity_cloud_file_explorer)
public class CloudFileExplorerActivity extends ActivityBase
        implements AbsListView.OnScrollListener, StorageServiceCallbackIfc,
        AlertDialogFragment.OnClickListener, ProgressDialogFragment.OnCancelListener {

    public static final String TAG = "tag" + CloudFileExplorerActivity.class.getSimpleName();
    /**
     * Each FMTAG value must stay distinct, because onClick and onCancel tell the dialogs apart
     * only by these strings.
     */
    public static final String FMTAG_DOWNLOAD_PROGRESS = "download.progress.tag" + CloudFileExplorerActivity.class.getSimpleName();
    public static final String FMTAG_LIST_FILES_PROGRESS = "listfile.progress.tag" + CloudFileExplorerActivity.class.getSimpleName();
    public static final String FMTAG_ERROR_ALERTDIALOG = "error.dialog" + CloudFileExplorerActivity.class.getSimpleName();
    public static final String FMTAG_ERROR_INTERNAL_ALERTDIALOG = "error.internal.dialog.tag" + CloudFileExplorerActivity.class.getSimpleName();
    public static final String FMTAG_ERROR_AUTH_ALERTDIALOG = "error.auth.dialog" + CloudFileExplorerActivity.class.getSimpleName();
    public static final String FMTAG_ERROR_FOLDER_ALERTDELETE = "error.folder.delete.dialog.tag" + CloudFileExplorerActivity.class.getSimpleName();
    /**
     * Initial value of the path fields before any listing has set them; it is compared nowhere, so
     * only later assignments give those fields meaning.
     */
    public static final String DEFAULT_DIR_PATH = "default.path" + CloudFileExplorerActivity.class.getSimpleName();
    private static final String SHARED_PREFS_CLOUDFILEEXPLORER_NAME = "shared.prefs.cloudfileexplorer" + CloudFileExplorerActivity.class.getSimpleName();
    private static final String SHARED_PREFS_LAYOUT_MODE_KEY = "shared.prefs.layout.mode" + CloudFileExplorerActivity.class.getSimpleName();
    private static final String IS_NEED_TO_CHECK_DEVICE = "isNeedToCheckDevice" + CloudFileExplorerActivity.class.getSimpleName();
    public static final String SEARCH_DEFALUT_KEYWORD = "search.defalut.keyword" + CloudFileExplorerActivity.class.getSimpleName();
    /**
     * Static, so the last click time is shared by every instance of this activity;
     * isFastDoubleClick reads and rewrites it on each call.
     */
    private static long mLastClickTime = 0l;
    /**
     * Sentinel meaning that no folder has been recorded: callers compare mCurrentFolderPath
     * against it and fall back to "/", and relieveSearchMode and addPathBuffers reset
     * mOneDriveParentPath to it.
     */
    private String NOPATH = "";
    //account button
    @AndroidView(R.id.cloudservice_account_button)
    private TextView mAccountButton;
    //search button
    private ImageButton mSearchButton;
    //cloud service implement
    private StorageServiceIfc mCloudSerivceUtil;
    //Entity from dropbox, skydrive, googledrive
    private List<Entity> mEntityFiles = new ArrayList<>();
    /**
     * Snapshot of the last folder listing, copied in onListing; restFileList and the
     * cleared-keyword branch of SearchTextWatcher copy it back into mStorageObjs after a search,
     * and onCancel uses its size to tell whether the root ever loaded.
     */
    List<StorageObj> mStorageObjBuf = new ArrayList<>();
    /**
     * Entries in the visible range whose thumbnail file is missing, rebuilt in onScroll and
     * onScrollStateChanged; they are fetched one at a time, with mStorageThumbLocation as the
     * cursor.
     */
    private List<StorageObj> mStoragePhotoList = new ArrayList<>();
    /**
     * Entry being downloaded. downLoadFile sets it and onDownload and the download cancel clear
     * it; while it is non-null, the thumbnail callbacks stop requesting the next thumbnail.
     */
    private StorageObj mDownloadStorageObj;
    /**
     * Saved grid and list scroll states, keyed by folder; setViewParcelable stores one before
     * leaving a folder, and updateLayout or updataFromBackPress restores it for mServiceDirPath
     * and then removes it.
     */
    private Map<String, Parcelable> mGirdParcelable = new HashMap<>();
    private Map<String, Parcelable> mListParcelable = new HashMap<>();

    //gridview button
    @AndroidView(R.id.cloudservice_girdbtn_id)
    private ImageButton mDisplayGridButton;
    /**
     * Backing list handed to the adapter's constructor, so filling it and then calling
     * notifyDataSetChanged or setAdapter refreshes both views.
     */
    private List<StorageObj> mStorageObjs = new ArrayList<>();
    //file mSelectedFile
    private File mSelectedFile;
    //listview button
    @AndroidView(R.id.cloudservice_listbtn_id)
    private ImageButton mDisplayListButton;
    //to control is grid icon show or not.
    private boolean mIsGridViewShow = false;
    //to controll is list icon show or not
    private boolean mIsListViewShow = true;
    //controll is searched file or not
    private boolean mIsNotSearchedFile = true;
    //thumbnails are loaded while scrolling only when this is set
    private boolean mIsFirstThreadStart = false;
    /**
     * Set when the download progress dialog is cancelled, so that a late onDownload or
     * onDownloadFailed opens no preview and shows no dialog.
     */
    private boolean mIsCancelDownload = false;
    /**
     * Evernote results can come in several onSearch calls; while this is false onSearch appends,
     * and a batch that arrives while it is true clears the list first.
     */
    private boolean mIsSearchFinished = true;
    /**
     * True while an Evernote next-page listing is outstanding; onListing then appends to
     * mStorageObjs instead of replacing it, and the refresh button ignores clicks.
     */
    private boolean isEvernoteLoadMore = false;
    //choose display grid layout
    @AndroidView(R.id.cloudservice_gird_id)
    private GridView mGridView;
    //choose display list layout
    @AndroidView(R.id.cloudservice_list_id)
    private ListView mListView;
    //to set listItem and gridItem adapter
    private CloudFileExplorerAdapter mStorageListAdapter;
    /**
     * Holds the account, layout and refresh buttons. Its GONE state is what the rest of the class
     * reads as "search mode is active", because setModeButtonShow(false) hides it when the search
     * bar opens.
     */
    @AndroidView(R.id.cloudservice_button_area)
    private View mStorageSwitchBtnLayout;
    private boolean mIsListingFiles = false;
    private boolean mIsSearchMode = false;
    /**
     * Stays true until listRootPath runs; onDestroy stores the layout preference only after a
     * listing was started.
     */
    private boolean mIsLogout = true;
    //refresh button
    @AndroidView(R.id.cloudservice_refresh_button)
    private ImageButton mRefreshButton;
    private boolean mIsLogIn = false;
    //to discoverer no file message
    @AndroidView(R.id.cloudservice_nofile_id)
    private View mNoFileView;
    @AndroidView(R.id.cloudservice_nofile_tv_id)
    private TextView mNoFileTextView;
    /**
     * Created when the activity is constructed, so on the main thread; callbacks from the storage
     * service post view changes through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Marks a listing started by back navigation or a restore. It changes how addPathBuffers
     * updates the path, how the scroll position is restored, which error dialog a missing folder
     * shows, and what cancelling the listing rolls back.
     */
    private boolean mIsFromBackPress = false;
    private InputMethodManager mInPutManager;
    /**
     * True while the search bar is closed: the search button's click handler sets it false when
     * opening the bar, and relieveSearchMode sets it back to true. The text watcher and
     * onSearchFailed return early while it is true.
     */
    private boolean mIsSearchBtnClicked = true;
    /**
     * Window token used to hide the soft keyboard; it is captured from the focused view when the
     * search bar opens.
     */
    private IBinder mIBinder = null;

    private EditText mEditText;

    TextView mSearchHintText;
    LinearLayout mSearchHint;
    TextView mTitleText;
    LinearLayout mSearchBackgroud;
    /**
     * Index into mStoragePhotoList of the thumbnail request in flight; each thumbnail callback
     * advances it by one, and -1 halts the chain while the Evernote thumbnail downloader thread is
     * alive.
     */
    private int mStorageThumbLocation = 0;
    /**
     * Last trimmed keyword; SearchTextWatcher ignores edits that leave it unchanged, and it is
     * passed to the adapter through setQuerStr when results arrive.
     */
    private String mOldKeyword = "";
    private Paint mPaint = null;
    private ProgressBar mSearchProgress;

    /**
     * search result
     */
    private final List<Entity> mStorageSearchResult = new ArrayList<>();

    /**
     * Search helper used only for OneDrive (id 2); its results land in mStorageSearchResult and
     * are delivered through SearchCallBack or SearchExceptionCallBack.
     */
    private SearchFiles mSearchFileUtil;
    /**
     * Progress dialogs are kept while shown; createAndShowListingDialog creates a new listing
     * dialog only when mListFileDialog is null, so each dismiss must also set the field back to
     * null.
     */
    private ProgressDialogFragment mDownloadDialog;
    private ProgressDialogFragment mListFileDialog;
    /**
     * Folder currently shown. For OneDrive it is a chain of folder ids joined by '|', for example
     * "/" then "/|A" after opening folder A, then "/|A|B" after opening B; the other services use
     * the plain path.
     */
    private String mCurrentFolderPath = DEFAULT_DIR_PATH;
    /**
     * Parent path of an entry clicked in search results; addPathBuffers splices it into the
     * OneDrive chain and then resets it to NOPATH.
     */
    private String mOneDriveParentPath = "";
    /**
     * Folder being left on back navigation; getSelectedPosition looks for it in the parent's
     * listing so the parent scrolls back to it.
     */
    private String mChildFolderPath = "";
    int mSelectedPosition = 0;
    /**
     * search and close icons of the search button
     */
    private Drawable mSearchDrawable;
    private Drawable mCloseDrawable;
    private int mSearchDrawableId = R.drawable.ic_sys_fm_search_normal_btn_nml;
    private int mColseDrawableId = R.drawable.ic_prt_fm_clear_nml;
    /**
     * Bundle received as "passData" and forwarded unchanged to the preview activities.
     */
    private Bundle mPassData;
    private Class<?> mStartClass;

    /**
     * folder restored when a listing started by back press is cancelled
     */
    private String mRemoveOneDriveParentPath = "";
    private String mRemoveEvernoteParentPath = "";
    /**
     * Path, or OneDrive id, of the last clicked entry or requested listing; addPathBuffers copies
     * it into mCurrentFolderPath only after the listing succeeds.
     */
    private String mServiceDirPath = DEFAULT_DIR_PATH;
    /**
     * Local cache folders: the first is set from the print function and then replaced per service
     * in checkLogInStatus; thumbnails and downloads are stored under them.
     */
    private String mLocalThumbDirPath = DEFAULT_DIR_PATH;
    private String mLocalDirPath = DEFAULT_DIR_PATH;
    //1: Dropbox, 2: OneDrive, 3: Evernote, 4: Google Drive
    private int mCloudServiceId = 0;
    private String mCloudServiceName = "UNKNOWN_SERVICE";
    private String mAccount = "UNKNOWN_ACCOUNT";
    /**
     * Path passed to the last doListing call; onCancel checks whether it was the root.
     */
    private String mCurrentpath = DEFAULT_DIR_PATH;
    /**
     * Target file of the running download, kept so that cancelling an Evernote download can delete
     * the partial .txt and .html files.
     */
    private String mLocalFilePath = DEFAULT_DIR_PATH;

    private FuncBase mFunc;
    private UUID mUuid;

    /**
     * Setup continues in runOnCreate only when no permission check is needed or the check passes
     * at once; otherwise onPermissionGranted runs the same two steps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PermissionUtil.isNeedCheckPermission || PermissionUtil.checkPermissionWithDialog(this, PermissionUtil.getStoragePermissions(), 23, 2003)) {
            TheApp.getInstance().initDirsNeedStoragePermission();
            runOnCreate();
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        TheApp.getInstance().initDirsNeedStoragePermission();
        runOnCreate();
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // Only a dialog is shown here; runOnCreate has not run, so no service, adapter or listener
        // exists yet.
        DialogFactory.createNoStoragePermissionDialog(getBaseContext()).show(getSupportFragmentManager(), "dialog_permission_no_storage");
    }

    /**
     * The order matters: the footer view must exist before any listing adds it, the extras supply
     * the service id that checkLogInStatus needs, and initActionBar must come before listRootPath,
     * because setSearchButtonClickListener requires the search widgets to be non-null.
     */
    private void runOnCreate() {
        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }

        //not random change screen
        if (!getResources().getBoolean(R.bool.flag_read_only_mode)) {
            // Portrait is locked unless the read-only-mode resource flag is set.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Load-more footer shared by the list (as a footer view) and by the adapter's grid footer
        // flag.
        mLoadMoreView = getLayoutInflater().inflate(R.layout.cloudservice_gridview_footer, null);
        if (!checkStartClassInCreate()) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        initActionBar();
        // checkLogInStatus also creates mCloudSerivceUtil and sets the cache folders, which
        // listRootPath and the sign-in result both rely on.
        mIsLogIn = checkLogInStatus();
        if (mIsLogIn) {
            listRootPath();
        } else {
            showSignInActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.returnTopActivity(this, false);
    }

    /**
     * Reads the extras and returns false after finishing the activity when the extras or the start
     * class are missing. The function UUID falls back to PrintFunc.UUID_SELF when passData lacks
     * "extra.uuid" or is absent.
     */
    private boolean checkStartClassInCreate() {
        Intent intent = getIntent();
        if (intent == null || intent.getExtras() == null) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return false;
        }

        Bundle extras = intent.getExtras();
        mPassData = extras.getBundle("passData");
        mStartClass = (Class<?>) extras.getSerializable("startClass");
        mCloudServiceId = extras.getInt("service.type.id");
        mCloudServiceName = extras.getString("service.type.name");
        mAccount = extras.getString("account_name");
        setTitle(mCloudServiceName);

        if (mStartClass == null) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return false;
        }

        if (mPassData != null) {
            mUuid = (UUID) mPassData.getSerializable("extra.uuid");
            if (mUuid == null) {
                mUuid = PrintFunc.UUID_SELF;
            }
        } else {
            mUuid = PrintFunc.UUID_SELF;
        }

        mFunc = super.getApplicationContext().getFuncList().get(mUuid);

        if (mFunc instanceof PrintFunc) {
            // Defaults only; checkLogInStatus replaces both folders with per-service ones for ids
            // 1 to 4.
            mLocalDirPath = ((PrintFunc) mFunc).getTheDir().getDir().getPath();
            mLocalThumbDirPath = TheDir.ImageCache.getDir().getPath();
        } else {
            failIntentArgument("not print func");
        }

        return true;
    }

    /**
     * Creates the service helper for the id on the first call and reuses it afterwards;
     * onActivityResult and onGetAccountInfo call this again. It asks the helper whether an
     * authorised session exists, points the cache folders at that service, and registers this
     * activity as the callback. An unknown id finishes the activity and returns false without
     * registering.
     */
    private boolean checkLogInStatus() {
        boolean isCheck = false;

        switch (mCloudServiceId) {
            case 1:
                if (this.mCloudSerivceUtil == null)
                    this.mCloudSerivceUtil = new DropBoxUtilityV2();
                isCheck = this.mCloudSerivceUtil.isHasAuthed(
                        "YOUR_DROPBOX_APP_KEY",
                        "YOUR_DROPBOX_APP_SECRET", this);
                mLocalDirPath = TheDir.DropBoxSave.getDir().getPath();
                mLocalThumbDirPath = TheDir.DropBoxThumb.getDir().getPath();
                break;

            case 2:
                if (this.mCloudSerivceUtil == null)
                    this.mCloudSerivceUtil = new OneDriveUtility(this, "YOUR_ONEDRIVE_CLIENT_ID");
                isCheck = this.mCloudSerivceUtil.isHasAuthed("YOUR_ONEDRIVE_CLIENT_ID",
                        "unused param", this);
                mLocalDirPath = TheDir.OneDriveSave.getDir().getPath();
                mLocalThumbDirPath = TheDir.OneDriveThumb.getDir().getPath();
                break;

            case 3:
                if (this.mCloudSerivceUtil == null)
                    this.mCloudSerivceUtil = new EvernoteUtility(this);
                isCheck = this.mCloudSerivceUtil.isHasAuthed("YOUR_EVERNOTE_CONSUMER_KEY", "YOUR_EVERNOTE_CONSUMER_SECRET", this);
                mLocalDirPath = TheDir.EvernoteSave.getDir().getPath();
                mLocalThumbDirPath = TheDir.EvernoteThumb.getDir().getPath();
                break;

            case 4:
                if (this.mCloudSerivceUtil == null)
                    this.mCloudSerivceUtil = new GoogleDriveUtility();
                isCheck = this.mCloudSerivceUtil.isHasAuthed(
                        "unused param",
                        "unused param", this);
                mLocalDirPath = TheDir.GoogleDriveSave.getDir().getPath();
                mLocalThumbDirPath = TheDir.GoogleDriveThumb.getDir().getPath();
                break;

            default:
                setResult(RESULT_CANCELED, new Intent());
                finish();
                return isCheck;
        }

        // Registered on every path that reaches here, so a reused helper is bound to this activity
        // again after each check.
        this.mCloudSerivceUtil.setCallback(this);
        return isCheck;
    }

    /**
     * Puts a custom view in the action bar holding the title, the search box and its progress bar.
     * SOFT_INPUT_ADJUST_NOTHING keeps the layout still when the keyboard appears.
     */
    private void initActionBar() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View view = getLayoutInflater().inflate(R.layout.action_bar_search_cloudservice, null);
        actionBar.setCustomView(view);
        Toolbar parent = (Toolbar) view.getParent();
        if (parent != null) {
            //set the content inset to absolute zero
            parent.setContentInsetsAbsolute(0, 0);
        }

        mSearchButton = (ImageButton) view.findViewById(R.id.search_btn);
        mSearchButton.setVisibility(View.VISIBLE);

        mEditText = (EditText) view.findViewById(R.id.search_keyword_editbox_id);
        mEditText.setVisibility(View.INVISIBLE);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mEditText.addTextChangedListener(new SearchTextWatcher());
        // This second call replaces IME_ACTION_DONE, leaving IME_ACTION_SEARCH in effect, which is
        // the action the listener below checks.
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Trims leading and trailing whitespace with the two regexes, for example "
                    // invoice " becomes "invoice".
                    String keyword = mEditText.getText().toString().replaceAll("^[\\s]*", "").replaceAll("[\\s]*$", "");
                    // The search runs only for a keyword not yet searched and not blank. The box
                    // is disabled until onSearch, onSearchFailed or the OneDrive callbacks enable
                    // it again.
                    if (mIsNotSearchedFile && !keyword.equals("")) {
                        mSearchButton.setPressed(false);
                        mSearchButton.setBackgroundDrawable(mCloseDrawable);
                        mIsNotSearchedFile = false;
                        mEditText.setEnabled(false);
                        searchFiles(mCloudServiceId, keyword);
                    }
                }
                // Returning false lets the platform continue its default handling of the editor
                // action.
                return false;
            }
        });

        mEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching a box that holds a keyword switches the button back to the search icon
                // and marks the keyword as not yet searched, so the next button press or IME
                // action searches again.
                String keyword = mEditText.getText().toString().replaceAll("^[\\s]*", "").replaceAll(
                        "[\\s]*$", "");
                if (keyword.length() > 0) {
                    mSearchButton.setPressed(false);
                    mSearchButton.setBackgroundDrawable(mSearchDrawable);
                    mIsNotSearchedFile = true;
                }
                return false;
            }
        });

        mSearchBackgroud = (LinearLayout) view.findViewById(R.id.search_background);
        mSearchBackgroud.setVisibility(View.INVISIBLE);
        mSearchHint = (LinearLayout) view.findViewById(R.id.searchbox_hint);
        mSearchHintText = (TextView) view.findViewById(R.id.searchable_inner_hint_id);
        mTitleText = (TextView) view.findViewById(R.id.cloudservice_title_id);
        switch (mCloudServiceId) {
            case 1:
                mTitleText.setText(R.string.cloudservice_button_dropbox);
                break;

            case 2:
                mTitleText.setText(R.string.cloudservice_button_onedrive);
                break;

            case 3:
                mTitleText.setText(R.string.cloudservice_button_evernote);
                break;

            case 4:
                mTitleText.setText(R.string.cloudservice_button_googledrive);
                break;

            default:
                mTitleText.setText(R.string.cloudservice_titlename);
        }

        // These replace the drawable ids set in the field initialisers; the close drawable is
        // shown while a keyword has been searched.
        mSearchDrawable = getResources().getDrawable(R.drawable.ic_sys_fm_apps_search_nml);
        mSearchDrawableId = R.drawable.ic_sys_fm_apps_search_nml;
        mCloseDrawable = getResources().getDrawable(R.drawable.ic_sys_fm_apps_clear_nml);
        mColseDrawableId = R.drawable.ic_sys_fm_apps_clear_nml;
        mSearchButton.setBackgroundResource(mSearchDrawableId);
        mIsSearchMode = false;
        mSearchProgress = (ProgressBar) view.findViewById(R.id.search_progress);
    }

    /**
     * Requires listRootPath to have created the adapter and the service helper, since every widget
     * is null-checked up front. One button toggles: it opens the bar, runs a typed keyword, or,
     * when the current keyword has already been searched, closes the bar and restores the listing.
     */
    private void setSearchButtonClickListener() {
        final ImageButton fSearchButton = Preconditions.checkNotNull(mSearchButton);
        final EditText fEditText = Preconditions.checkNotNull(mEditText);
        final LinearLayout fSearchHint = Preconditions.checkNotNull(mSearchHint);
        final TextView fSearchHintText = Preconditions.checkNotNull(mSearchHintText);
        final LinearLayout fSearchBackground = Preconditions.checkNotNull(mSearchBackgroud);
        final StorageServiceIfc fCloudServiceUtil = Preconditions.checkNotNull(mCloudSerivceUtil);
        final CloudFileExplorerAdapter fAdapter = Preconditions.checkNotNull(mStorageListAdapter);
        final View fStorageSwitchBtnLayout = Preconditions.checkNotNull(mStorageSwitchBtnLayout);
        final TextView fSearchTitle = Preconditions.checkNotNull(mTitleText);
        fSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A hidden search background means the bar is closed, so this click opens it.
                if (fSearchBackground.getVisibility() == View.INVISIBLE) {
                    mIsSearchBtnClicked = false;
                }

                // When the bar is open with a finished search, this closes it and sets
                // mIsSearchBtnClicked back to true, so the else branch below runs. With a new
                // unsearched keyword nothing closes, and the open branch runs the search instead.
                hideTheSearcheBar();

                if (!mIsSearchBtnClicked) {
                    // Any Evernote page still loading is stopped and the footer removed, because
                    // search results reuse mStorageObjs.
                    if (isEvernoteLoadMore) {
                        fCloudServiceUtil.stopListDirectory();
                        isEvernoteLoadMore = false;
                    }
                    fAdapter.setGridFootView(false);
                    if (Preconditions.checkNotNull(mListView).getFooterViewsCount() != 0) {
                        Preconditions.checkNotNull(mListView).removeFooterView(mLoadMoreView);
                    }
                    fAdapter.notifyDataSetChanged();

                    // Scroll state is saved only when search mode is not already active, so the
                    // folder's position survives the search.
                    if (fStorageSwitchBtnLayout.getVisibility() != View.GONE) {
                        setViewParcelable();
                    }

                    setViewEnabled(false);
                    setModeButtonShow(false);
                    setDisplayButtonEnabled(false, false);
                    // show searchbox
                    fSearchBackground.setVisibility(View.VISIBLE);
                    // show input box
                    fEditText.setVisibility(View.VISIBLE);
                    fEditText.setEnabled(true);
                    // show searchbox hint
                    fSearchHint.setVisibility(View.VISIBLE);
                    String hint = getSearchHintString();
                    fSearchHintText.setText(hint);
                    // hide title name
                    fSearchTitle.setVisibility(View.GONE);
                    // resume input status
                    fEditText.requestFocus();

                    mInPutManager = (InputMethodManager) CloudFileExplorerActivity.this.getSystemService(
                            Context.INPUT_METHOD_SERVICE);

                    Preconditions.checkNotNull(mInPutManager).toggleSoftInput(
                            InputMethodManager.RESULT_UNCHANGED_SHOWN,
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    // The token comes from the box that just took focus; displayPupwindow and the
                    // search callbacks use it to hide the keyboard.
                    mIBinder = Preconditions.checkNotNull(getCurrentFocus()).getWindowToken();
                    String keyword = fEditText.getText().toString().replaceAll("^[\\s]*", "")
                            .replaceAll("[\\s]*$", "");
                    // A keyword typed earlier is searched at once; with an empty box the button
                    // just turns into a close button, and the search waits for the IME action.
                    if (mIsNotSearchedFile) {
                        fSearchButton.setPressed(false);
                        fSearchButton.setBackgroundDrawable(mCloseDrawable);
                        mIsNotSearchedFile = false;
                        if (!keyword.equals("")) {
                            fSearchHint.setVisibility(View.GONE);
                            fEditText.setEnabled(false);
                            searchFiles(mCloudServiceId, keyword);
                        }
                    }
                } else {
                    // The bar stays closed; clearing the latch lets the next Evernote
                    // bottom-of-list scroll request a page again.
                    mIsScrollToEnd = false;
                }
            }
        });
    }

    /**
     * Closes the bar and restores the folder listing only when a search has run, which is when
     * mIsNotSearchedFile is false.
     */
    private void hideTheSearcheBar() {
        mIsSearchFinished = true;
        if (!mIsNotSearchedFile) {
            relieveSearchMode();
            restFileList();
        }
    }

    /**
     * Resets every path to the root, builds a fresh SearchFiles helper and adapter, wires the
     * listeners and starts listing "/". It runs again after sign-in or account info, so each run
     * replaces the previous adapter and helper.
     */
    private void listRootPath() {
        GridView gridView = Preconditions.checkNotNull(mGridView);
        ListView listView = Preconditions.checkNotNull(mListView);
        this.mCurrentFolderPath = "/";
        this.mRemoveOneDriveParentPath = "/";
        this.mRemoveEvernoteParentPath = "/";
        Preconditions.checkNotNull(mCloudSerivceUtil).setCallback(this);
        SearchCallBack searchCallBack = new SearchCallBack();
        SearchExceptionCallBack searchExceptionCallBack = new SearchExceptionCallBack();
        this.mSearchFileUtil = new SearchFiles(this, searchCallBack, this.mStorageSearchResult,
                this.mCloudSerivceUtil, searchExceptionCallBack);

        setViewListener();

        mStorageListAdapter = new CloudFileExplorerAdapter(this, mStorageObjs,
                this.mCloudServiceId);
        // The Evernote flag is reset first, because the same adapter class serves every service.
        this.mStorageListAdapter.setIsEvernoteService(false);

        if (mCloudServiceId == 3) {
            this.mStorageListAdapter.setIsEvernoteService(true);
            this.mStorageListAdapter.setGridView(gridView);
        }
        listView.setAdapter(this.mStorageListAdapter);
        gridView.setAdapter(this.mStorageListAdapter);
        Preconditions.checkNotNull(mNoFileView).setVisibility(View.GONE);

        gridView.setOnScrollListener(this);
        listView.setOnScrollListener(this);
        // A transparent selector hides the grid's default press highlight.
        gridView.setSelector(new ColorDrawable(0));
        this.mServiceDirPath = "/";
        setSearchButtonClickListener();
        // Loads the saved grid-or-list preference before the first updateLayout uses
        // mIsGridViewShow.
        getLayoutMode();
        mIsFromBackPress = false;
        // From here on onDestroy persists the layout preference.
        mIsLogout = false;
        doListing(this.mServiceDirPath);
    }

    /**
     * Request code 101 is the one onActivityResult treats as a sign-in result; the account button
     * uses it too.
     */
    private void showSignInActivity() {
        Intent intentSignIn = new Intent(this, CloudServiceSignInActivity.class);
        Bundle temp = new Bundle();
        temp.putInt("service.type.id", mCloudServiceId);
        temp.putString("service.type.name", mCloudServiceName);
        temp.putBoolean(CloudServiceSignInActivity.EXTRA_M_FROM_ACCOUNT_BUTTON, false);
        temp.putString(CloudServiceSignInActivity.EXTRA_M_ACTIVITY_FROM,
                CloudFileExplorerActivity.class.getSimpleName());

        intentSignIn.putExtras(temp);
        setChatteringDisableOneTime(true);
        startActivityForResult(intentSignIn, 101);
    }

    private void setViewListener() {
        Preconditions.checkNotNull(mAccountButton).setOnClickListener(this.mAccountClickListrner);
        Preconditions.checkNotNull(mDisplayGridButton).setOnClickListener(
                this.mIsGridButtonClickListener);
        Preconditions.checkNotNull(mDisplayListButton).setOnClickListener(
                this.mIsListButtonClickListener);
        Preconditions.checkNotNull(mRefreshButton).setOnClickListener(
                this.mIsUpdateButtonClickListener);
        Preconditions.checkNotNull(mListView).setOnItemClickListener(this.storageListItemListener);
        Preconditions.checkNotNull(mGridView).setOnItemClickListener(this.storageListItemListener);
    }

    /**
     * Disables both layout buttons and posts the view changes, so it can be called off the main
     * thread. The message depends on the case: search results, an Evernote notebook list, or a
     * plain folder.
     */
    private void displayIfFolderIsEmpty(final boolean isSearchedFile) {
        setDisplayButtonEnabled(false, false);
        mHandler.post(new Runnable() {
            public void run() {
                Preconditions.checkNotNull(mNoFileView).setVisibility(View.VISIBLE);
                Preconditions.checkNotNull(mListView).setVisibility(View.GONE);
                Preconditions.checkNotNull(mGridView).setVisibility(View.GONE);
                Preconditions.checkNotNull(mDisplayGridButton).setImageResource(
                        R.drawable.ic_list_lightly_nml);
                Preconditions.checkNotNull(mDisplayListButton).setImageResource(
                        R.drawable.ic_file_list_detailed_nml);
                if (isSearchedFile) {
                    Preconditions.checkNotNull(mNoFileTextView).setText(R.string.cloudservice_nofile_search);
                } else if (mCloudServiceId == 3) {
                    Preconditions.checkNotNull(mNoFileTextView).setText(R.string.cloudservice_nonotebook);
                } else {
                    Preconditions.checkNotNull(mNoFileTextView).setText(R.string.cloudservice_nofile);
                }
            }
        });
    }

    /**
     * On return to the activity, re-requests the thumbnail at the cursor, since a request sent
     * before the activity stopped may not have produced one. A cursor of -1 or one past the list
     * skips this.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.mStoragePhotoList.size() > 0) {
            String thumbDirPath = mLocalThumbDirPath + "/";
            if ((mStorageThumbLocation != -1)
                    && (mStorageThumbLocation < mStoragePhotoList.size())) {
                StorageObj obj = mStoragePhotoList.get(mStorageThumbLocation);
                String localFilePath = "/";
                if (mCloudServiceId == 3) {
                    // Evernote thumbnails are named by the sanitised modified time plus the note
                    // guid; other services sanitise the modified time joined with the remote path.
                    // The same formulas appear in getIsImageThumbExists and the scroll handlers
                    // and must stay identical.
                    localFilePath = BrStorageServiceGeneric.pathStringReplace(obj.getModifiedTime())
                            + BrStorageServiceGeneric.getEvernoteGuid(obj.getPath());
                } else {
                    localFilePath = BrStorageServiceGeneric.pathStringReplace(obj.getModifiedTime()
                            + obj.getPath());
                }
                String localPath = thumbDirPath + localFilePath;
                Preconditions.checkNotNull(mCloudSerivceUtil).getThumbnail(
                        obj.getPath(), localPath);
            }
        }
    }

    /**
     * Leaves search mode: hides the search widgets, reloads the layout preference that search
     * results overrode, stops the running search and brings the mode buttons back.
     */
    private void relieveSearchMode() {
        ImageButton searchBtn = Preconditions.checkNotNull(mSearchButton);
        EditText fEditText = Preconditions.checkNotNull(mEditText);
        LinearLayout fSearchHint = Preconditions.checkNotNull(mSearchHint);
        LinearLayout fSearchBackground = Preconditions.checkNotNull(mSearchBackgroud);
        CloudFileExplorerAdapter fAdapter = Preconditions.checkNotNull(mStorageListAdapter);
        TextView fSearchTitle = Preconditions.checkNotNull(mTitleText);
        ProgressBar fSearchProgress = Preconditions.checkNotNull(mSearchProgress);

        //hide searchbox
        fSearchBackground.setVisibility(View.INVISIBLE);
        //hide input box
        fEditText.setVisibility(View.INVISIBLE);
        //hide progress
        fSearchProgress.setVisibility(View.GONE);

        // onSearch and SearchCallBack force list mode, so the saved preference is reread here.
        getLayoutMode();
        //hide search hint
        fSearchHint.setVisibility(View.GONE);
        //show title name
        fSearchTitle.setVisibility(View.VISIBLE);
        mOneDriveParentPath = NOPATH;

        // Must be set before the text is cleared below, so that SearchTextWatcher's
        // afterTextChanged returns at its guard instead of treating the clear as an edit.
        mIsSearchBtnClicked = true;
        mIsNotSearchedFile = true;
        mIsFromBackPress = false;
        stopSearch(mCloudServiceId);
        mOldKeyword = "";
        searchBtn.setPressed(false);
        searchBtn.setBackgroundDrawable(mSearchDrawable);
        if (fEditText.getText().length() != 0) {
            fEditText.setText("");
        }

        fAdapter.setSearchedFiles(false);
        displayPupwindow();
        setModeButtonShow(true);
        setViewEnabled(true);
    }

    /**
     * Hides the soft keyboard. checkNotNull throws while mInPutManager is still null, and it is
     * assigned only when the search bar opens.
     */
    private void displayPupwindow() {
        if (mIBinder == null) {
            mIBinder = Preconditions.checkNotNull(getCurrentFocus()).getWindowToken();
        }

        Preconditions.checkNotNull(mInPutManager).hideSoftInputFromWindow(mIBinder,
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Saves the scroll state of whichever view is visible before leaving the current folder.
     * Dropbox and Google Drive key it by mCurrentFolderPath; OneDrive uses the last id of the
     * chain, so "/|A|B" is stored under "B", the value mServiceDirPath has when the view returns
     * to B.
     */
    private void setViewParcelable() {
        switch (mCloudServiceId) {
            case 1:
            case 4:
                mListParcelable.remove(mCurrentFolderPath);
                mGirdParcelable.remove(mCurrentFolderPath);
                if (mIsGridViewShow) {
                    Parcelable girdParcelable = Preconditions.checkNotNull(mGridView).onSaveInstanceState();
                    if (girdParcelable != null) {
                        mGirdParcelable.put(mCurrentFolderPath, girdParcelable);
                    }
                } else {
                    Parcelable listParcelable = Preconditions.checkNotNull(mListView).onSaveInstanceState();
                    if (listParcelable != null) {
                        mListParcelable.put(mCurrentFolderPath, listParcelable);
                    }
                }
                break;
            case 2:
                mListParcelable.remove(getFileNameFromIDPath(mCurrentFolderPath));
                mGirdParcelable.remove(getFileNameFromIDPath(mCurrentFolderPath));
                if (mIsGridViewShow) {
                    Parcelable girdParcelable = Preconditions.checkNotNull(mGridView).onSaveInstanceState();
                    if (girdParcelable != null) {
                        mGirdParcelable.put(getFileNameFromIDPath(mCurrentFolderPath), girdParcelable);
                    }
                } else {
                    Parcelable listParcelable = Preconditions.checkNotNull(mListView).onSaveInstanceState();
                    if (listParcelable != null) {
                        mListParcelable.put(getFileNameFromIDPath(mCurrentFolderPath), listParcelable);
                    }
                }
                break;
            case 3:
                mListParcelable.remove(getFileNameFromIDPath(mCurrentFolderPath));
                mGirdParcelable.remove(getFileNameFromIDPath(mCurrentFolderPath));
                if (mIsGridViewShow) {
                    Parcelable girdParcelable = Preconditions.checkNotNull(mGridView).onSaveInstanceState();
                    if (girdParcelable != null) {
                        mGirdParcelable.put(mCurrentFolderPath, girdParcelable);
                    }
                } else {
                    Parcelable listParcelable = Preconditions.checkNotNull(mListView).onSaveInstanceState();
                    if (listParcelable != null) {
                        mListParcelable.put(mCurrentFolderPath, listParcelable);
                    }
                }
                break;
            default:
        }
    }

    /**
     * commit writes synchronously, so the value is stored before the activity goes away.
     */
    private void storeLayoutMode(boolean isGridViewShow) {
        SharedPreferences activityShared = getSharedPreferences(SHARED_PREFS_CLOUDFILEEXPLORER_NAME, MODE_PRIVATE);
        if (activityShared != null) {
            SharedPreferences.Editor editor = activityShared.edit();
            editor.putBoolean(SHARED_PREFS_LAYOUT_MODE_KEY, isGridViewShow);
            editor.commit();
        }
    }

    /**
     * Defaults to list mode (false); a stored value of another type leaves mIsGridViewShow
     * unchanged.
     */
    private void getLayoutMode() {
        SharedPreferences activityShared = getSharedPreferences(SHARED_PREFS_CLOUDFILEEXPLORER_NAME, MODE_PRIVATE);
        if (activityShared != null) {
            try {
                mIsGridViewShow = activityShared.getBoolean(SHARED_PREFS_LAYOUT_MODE_KEY, false);
            } catch (ClassCastException e) {
            }
        } else {
            mIsGridViewShow = false;
        }
    }

    /**
     * Decides whether a cached local copy can be reused instead of downloading again; notes use a
     * looser size test than files.
     */
    private boolean downloadFileIsExists(String mLocalFilePath, StorageObj storageObj, int serviceId) {
        if (serviceId == 3) {
            return downloadNoteContentIsExists(mLocalFilePath, storageObj);
        }
        return downloadFileIsExists(mLocalFilePath, storageObj);
    }

    /**
     * A file must match the remote size exactly: a 2048-byte entry with a 2048-byte cache is
     * reused, while a 1000-byte partial copy is downloaded again. A null path means no cache.
     */
    private boolean downloadFileIsExists(String mLocalFilePath, StorageObj storageObj) {
        if (mLocalFilePath != null) {
            File file = new File(mLocalFilePath);
            return ((file.exists()) && (file.length() == storageObj.getFileSize()));
        }
        return false;
    }

    /**
     * A note's cached content is accepted when it is at least the stored size.
     */
    private boolean downloadNoteContentIsExists(String mLocalFilePath, StorageObj storageObj) {
        if (mLocalFilePath != null) {
            File file = new File(mLocalFilePath);
            return ((file.exists()) && (file.length() >= storageObj.getFileSize()));
        }
        return false;
    }

    /**
     * The local name built here must match the one onDownload rebuilds from mDownloadStorageObj,
     * or the finished file would not be found. A missing network shows the internal error dialog,
     * whose OK closes the activity.
     */
    private void downLoadFile(String mServiceDirPath, StorageObj storageObj) {
        String localDir = null;
        if (!setNetConntected(CloudFileExplorerActivity.this)) {
            return;
        }
        setViewEnabled(false);
        mIsCancelDownload = false;
        // For Evernote the linked-notebook cache is primed with the parent notebook's guid before
        // the note content is fetched.
        if (3 == mCloudServiceId) {
            localDir = BrStorageServiceGeneric.pathStringReplace((storageObj.getModifiedTime()))
                    + BrStorageServiceGeneric.getEvernoteGuid(storageObj.getPath()) + ".txt";
            Preconditions.checkNotNull((EvernoteUtility) mCloudSerivceUtil).initLinkedNoteParcelable();
            String guidStr = BrStorageServiceGeneric.getEvernoteGuid(storageObj.getParentPath());
            Preconditions.checkNotNull((EvernoteUtility) mCloudSerivceUtil).setLinkedNotebookCache(guidStr);
        } else if (StorageFileType.getExtByFilename(BrStorageServiceGeneric.getFileName(storageObj.getPath())) == null) {
            String tmpTitle = storageObj.getTitle();
            if (StorageFileType.getExtByFilename(tmpTitle) == null) {
                tmpTitle += StorageFileType.MIME2EXT.get(storageObj.getObjectType());
            }
            localDir = BrStorageServiceGeneric.pathStringReplace(storageObj.getModifiedTime() + File.pathSeparator + tmpTitle);
        } else {
            localDir = BrStorageServiceGeneric.pathStringReplace(storageObj.getModifiedTime() + storageObj.getPath());
        }
        String mLocalFilePath = mLocalDirPath + File.separator + localDir;

        // Stored before the cache check, because the synchronous onDownload below reads it.
        this.mDownloadStorageObj = storageObj;
        int errorCode;
        if (downloadFileIsExists(mLocalFilePath, mDownloadStorageObj, mCloudServiceId)) {
            onDownload();
            return;
        }

        // A file at least as large as the reported free capacity is refused with a warning dialog,
        // and the views are enabled again.
        if ((storageObj.getFileSize() >= BrStorageServiceGeneric.getSDcardCapacity())) {
            String formatTitle = String.format(this.getResources().getString(R.string.cloudservice_download_dialog_title), mCloudServiceName);
            String message = this.getResources().getString(R.string.cloudservice_download_dialog_warning);
            setViewEnabled(true);
            showErrorDialog(formatTitle, message);
            return;
        }
        errorCode = Preconditions.checkNotNull(mCloudSerivceUtil).download(mServiceDirPath, mLocalFilePath);

        // Code 0 means the download started, so the progress dialog is shown and the target path
        // kept for cancelling. Code 97 shows nothing; any other code shows the internal error
        // dialog, whose OK closes the activity.
        if (errorCode == 0) {
            String title = getServiceName();
            mDownloadDialog = DialogFactory.createCloudserviceDownloadProgress(CloudFileExplorerActivity.this,
                    String.format(getResources().getString(R.string.cloudservice_getting_info_message), title));
            this.mLocalFilePath = mLocalFilePath;
            mDownloadDialog.show(Preconditions.checkNotNull(getSupportFragmentManager()),
                    FMTAG_DOWNLOAD_PROGRESS);
        } else if (errorCode != 97) {
            String formatTitle = getResources().getString(R.string.cloudservice_listing_dialog_title);
            String message = getResources().getString(R.string.cloudservice_listing_dialog_message);
            showInternalErrorDialog(formatTitle, message);
        }
    }

    /**
     * A position at or past the end of mStorageObjs, such as the list footer at position 250 of
     * 250 entries, is ignored.
     */
    private AdapterView.OnItemClickListener storageListItemListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mStorageObjs.size() <= position) return;
            // For Evernote, a running search and a running page load are stopped first, so their
            // late results cannot mix into the new listing.
            if (mCloudServiceId == 3) {
                if (!mIsSearchFinished) {
                    Preconditions.checkNotNull(mCloudSerivceUtil).stopSearch();
                    mIsSearchFinished = true;
                }
                if (isEvernoteLoadMore) {
                    Preconditions.checkNotNull(mCloudSerivceUtil).stopListDirectory();
                    isEvernoteLoadMore = false;
                    Preconditions.checkNotNull(mStorageListAdapter).setGridFootView(false);
                    if (Preconditions.checkNotNull(mListView).getFooterViewsCount() != 0) {
                        Preconditions.checkNotNull(mListView).removeFooterView(mLoadMoreView);
                    }
                    Preconditions.checkNotNull(mStorageListAdapter).notifyDataSetChanged();
                }
            }

            StorageObj obj = mStorageObjs.get(position);
            mServiceDirPath = mStorageObjs.get(position).getPath();
            boolean isDir = mStorageObjs.get(position).isDir();
            // In search mode the clicked entry's parent is recorded, so addPathBuffers can rebuild
            // the OneDrive id chain from the result's real location.
            if (Preconditions.checkNotNull(mStorageSwitchBtnLayout).getVisibility() == View.GONE) {
                mOneDriveParentPath = obj.getParentPath();
            }

            // A file is downloaded and a folder is listed; the current scroll state is saved first
            // unless the click came from search results.
            if (!isDir) {
                downLoadFile(mServiceDirPath, obj);
                return;
            }

            mIsFromBackPress = false;
            if (Preconditions.checkNotNull(mStorageSwitchBtnLayout).getVisibility() != View.GONE) {
                setViewParcelable();
            }

            doListing(mServiceDirPath);
        }
    };

    /**
     * Opens the sign-in screen with the from-account-button flag set; its result comes back under
     * request code 101.
     */
    private View.OnClickListener mAccountClickListrner = new View.OnClickListener() {

        public void onClick(View v) {
            if (isFastDoubleClick()) {
                return;
            }
            Intent intent = new Intent(CloudFileExplorerActivity.this, CloudServiceSignInActivity.class);
            Bundle temp = new Bundle();
            temp.putInt("service.type.id", mCloudServiceId);
            temp.putString("service.type.name", mCloudServiceName);
            temp.putBoolean(CloudServiceSignInActivity.EXTRA_M_FROM_ACCOUNT_BUTTON, true);
            temp.putString(CloudServiceSignInActivity.EXTRA_M_ACTIVITY_FROM,
                    CloudFileExplorerActivity.class.getSimpleName());
            intent.putExtras(temp);
            startActivityForResult(intent, 101);
        }
    };

    /**
     * Persists the choice at once; the layout is redrawn only when entries exist, so an empty
     * folder keeps its empty view.
     */
    private View.OnClickListener mIsGridButtonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            mIsListViewShow = false;
            mIsGridViewShow = true;
            storeLayoutMode(true);
            if (mStorageObjs.size() > 0) {
                updateLayout(true);
            }
        }
    };

    private View.OnClickListener mIsListButtonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            mIsListViewShow = true;
            mIsGridViewShow = false;
            storeLayoutMode(false);
            if (mStorageObjs.size() > 0) {
                updateLayout(true);
            }
        }
    };

    /**
     * Disabled during an Evernote page load. The refresh button stays disabled until onListing,
     * onListingFailed or the dialog cancel re-enables it. OneDrive relists the last id of the
     * chain, and the other services relist the whole path.
     */
    private View.OnClickListener mIsUpdateButtonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (isEvernoteLoadMore) {
                return;
            }
            Preconditions.checkNotNull(mRefreshButton).setEnabled(false);
            if (!NOPATH.equals(mCurrentFolderPath)) {
                switch (mCloudServiceId) {
                    case 1:
                    case 3:
                    case 4:
                        mServiceDirPath = mCurrentFolderPath;
                        break;
                    case 2:
                        mServiceDirPath = getFileNameFromIDPath(mCurrentFolderPath);
                        break;
                    default:
                        break;
                }
            } else {
                mServiceDirPath = "/";
            }
            mIsFromBackPress = false;
            doListing(mServiceDirPath);
        }
    };

    /**
     * Marks the listing as back navigation before starting it, so addPathBuffers and
     * updataFromBackPress treat the result as a return to a parent folder.
     */
    private void getListForBack(String chlidPath) {
        mIsFromBackPress = true;
        doListing(chlidPath);
    }

    /**
     * Only one listing runs at a time. mIsListingFiles is cleared in onListing, in onListingFailed,
     * when the progress dialog is cancelled and when the service rejects the request at once.
     * Without a network, the internal error dialog is shown instead, and its OK closes the
     * activity.
     */
    private void doListing(String mServiceDirPath) {
        if (!setNetConntected(CloudFileExplorerActivity.this)) {
            return;
        }

        int errorCode;
        // A second request while one is running returns at once, without a dialog.
        if (!mIsListingFiles) {
            mIsListingFiles = true;
            this.mCurrentpath = mServiceDirPath;
            // Evernote is listed in pages starting at offset 0; onScroll asks for later pages.
            if (mCloudServiceId == 3) {
                errorCode = Preconditions.checkNotNull(mCloudSerivceUtil).listDirectoryByOffset(
                        mServiceDirPath, 0);
            } else {
                errorCode = Preconditions.checkNotNull(mCloudSerivceUtil).listDirectory(mServiceDirPath);
            }
        } else {
            return;
        }
        // The dialog is shown even when the request already failed, and it is dismissed again
        // below.
        createAndShowListingDialog();

        // Codes 0 and 2001 leave the flag set and the dialog up, and return here to wait for
        // onListing, onListingFailed or a cancel.
        if (errorCode == 0 || errorCode == 2001) {
            return;
        }
        mIsListingFiles = false;

        // Any other code is an immediate failure: the dialog is dismissed and nulled, an error is
        // shown and the empty-folder view appears.
        if (mListFileDialog != null && mListFileDialog.getShowsDialog()) {
            mListFileDialog.dismiss();
            mListFileDialog = null;
            String formatTitle = getResources().getString(R.string.cloudservice_listing_dialog_title);
            String message = getResources().getString(R.string.cloudservice_listing_dialog_message);
            showErrorDialog(formatTitle, message);
            displayIfFolderIsEmpty(false);
        }
    }

    /**
     * Creates the listing progress dialog only if none is showing; onActivityResult also uses it
     * to cover authentication.
     */
    private void createAndShowListingDialog() {
        if (mListFileDialog == null) {
            mListFileDialog = DialogFactory.createCloudserviceGetListProgress(this);
            mListFileDialog.show(Preconditions.checkNotNull(getSupportFragmentManager()), FMTAG_LIST_FILES_PROGRESS);
        }
    }

    /**
     * Latch that lets one bottom-of-list scroll start a single Evernote page request; onScroll
     * resets it when the list is not at the bottom.
     */
    private boolean mIsScrollToEnd = false;
    private View mLoadMoreView;

    /**
     * Shows the list or the grid with the current entries. With displayLayoutModeUIOnly true it
     * only switches modes, restoring any scroll state saved for mServiceDirPath; with false it
     * goes through updataFromBackPress, which reattaches the adapters or restores the back
     * position.
     */
    private void updateLayout(boolean displayLayoutModeUIOnly) {
        int datalistSize = Preconditions.checkNotNull(this.mCloudSerivceUtil).getTotalCount(
                this.mCurrentFolderPath);
        CloudFileExplorerAdapter fAdapter = Preconditions.checkNotNull(mStorageListAdapter);
        ListView fListView = Preconditions.checkNotNull(mListView);
        GridView fGirdView = Preconditions.checkNotNull(mGridView);
        ImageButton fGridBtn = Preconditions.checkNotNull(mDisplayGridButton);
        ImageButton fListBtn = Preconditions.checkNotNull(mDisplayListButton);
        View fNofileView = Preconditions.checkNotNull(mNoFileView);

        // show the load-more footer only outside search while more items remain
        if ((Preconditions.checkNotNull(mSearchBackgroud).getVisibility() == View.INVISIBLE) && (!mIsSearchMode)) {
            // The load-more footer appears only outside search, when the folder holds more than
            // 250 entries and some are not yet loaded: 600 total with 250 loaded shows it, 600 of
            // 600 removes it, and 200 total never shows it.
            if (datalistSize > 250) {
                if (datalistSize > mStorageObjs.size()) {
                    if (mIsGridViewShow) {
                        fAdapter.setGridFootView(true);
                    } else {
                        fAdapter.setGridFootView(false);
                    }
                    if (fListView.getFooterViewsCount() == 0){
                        fListView.addFooterView(mLoadMoreView);
                    }
                } else {
                    fAdapter.setGridFootView(false);
                    if (fListView.getFooterViewsCount() != 0) {
                        fListView.removeFooterView(mLoadMoreView);
                    }
                }
            } else {
                fAdapter.setGridFootView(false);
                if (fListView.getFooterViewsCount() != 0) {
                    fListView.removeFooterView(mLoadMoreView);
                }
            }
        }

        fAdapter.setGridViewShow(mIsGridViewShow);
        // Lets the next onScroll call collect visible entries and start fetching thumbnails.
        mIsFirstThreadStart = true;
        if (mIsGridViewShow) {
            fGridBtn.setImageResource(R.drawable.ic_list_lightly_nml);
            fListBtn.setImageResource(R.drawable.ic_file_list_detailed_disabled);
            // The button for the active mode is disabled and the other enabled; list mode below
            // does the reverse.
            setDisplayButtonEnabled(false, true);
            fGirdView.setVisibility(View.VISIBLE);

            if (displayLayoutModeUIOnly) {
                Parcelable gridParcelable = mGirdParcelable.get(mServiceDirPath);
                if (gridParcelable != null) {
                    fGirdView.setAdapter(fAdapter);
                    fGirdView.onRestoreInstanceState(gridParcelable);
                    mGirdParcelable.remove(mServiceDirPath);
                } else {
                    fAdapter.notifyDataSetChanged();
                }
            } else {
                updataFromBackPress();
            }
            fListView.setVisibility(View.GONE);
            fNofileView.setVisibility(View.GONE);
            fGirdView.invalidate();
        } else {
            fGridBtn.setImageResource(R.drawable.ic_list_lightly_disabled);
            fListBtn.setImageResource(R.drawable.ic_file_list_detailed_nml);
            setDisplayButtonEnabled(true, false);
            fGirdView.setVisibility(View.GONE);
            fListView.setVisibility(View.VISIBLE);

            if (displayLayoutModeUIOnly) {
                Parcelable listParcelable = mListParcelable.get(mServiceDirPath);
                if (listParcelable != null) {
                    listViewSetAdapter();
                    fListView.onRestoreInstanceState(listParcelable);
                    mListParcelable.remove(mServiceDirPath);
                } else {
                    fAdapter.notifyDataSetChanged();
                }
            } else {
                updataFromBackPress();
            }

            fNofileView.setVisibility(View.GONE);
            fListView.invalidate();
        }
    }

    /**
     * Before API level 19 a ListView accepts footers only if one was added before setAdapter, so
     * Evernote adds and removes the load-more footer around setAdapter to keep later footer
     * additions working.
     */
    private void listViewSetAdapter() {
        ListView fListView = Preconditions.checkNotNull(mListView);
        // for Evernote the adapter is set while a footer is attached, then the footer is removed again
        if (mCloudServiceId == 3) {
            if (fListView.getFooterViewsCount() == 0) {
                fListView.addFooterView(mLoadMoreView);
                fListView.setAdapter(mStorageListAdapter);
                fListView.removeFooterView(mLoadMoreView);
            } else {
                fListView.setAdapter(mStorageListAdapter);
            }
        } else {
            fListView.setAdapter(mStorageListAdapter);
        }
    }

    /**
     * For back navigation, restores the saved scroll state of mServiceDirPath, or else selects
     * mSelectedPosition. For a forward listing, an Evernote page only notifies the adapter so the
     * position stays, and any other listing resets both views' adapters, which scrolls to the top.
     */
    private void updataFromBackPress() {
        Parcelable girdParcelable = mGirdParcelable.get(mServiceDirPath);
        Parcelable listParcelable = mListParcelable.get(mServiceDirPath);
        GridView fGridView = Preconditions.checkNotNull(mGridView);
        CloudFileExplorerAdapter fAdapter = Preconditions.checkNotNull(mStorageListAdapter);
        ListView fListView = Preconditions.checkNotNull(mListView);

        if (mIsGridViewShow) {
            if (mIsFromBackPress) {
                if (girdParcelable != null) {
                    fAdapter.notifyDataSetChanged();
                    fGridView.onRestoreInstanceState(girdParcelable);
                    mGirdParcelable.remove(mServiceDirPath);
                } else {
                    setViewSelection(mSelectedPosition);
                }
            } else {
                if (isEvernoteLoadMore) {
                    fAdapter.notifyDataSetChanged();
                    isEvernoteLoadMore = false;
                } else {
                    fGridView.setAdapter(mStorageListAdapter);
                    listViewSetAdapter();
                }
            }
        } else {
            if (mIsFromBackPress) {
                if (listParcelable != null) {
                    listViewSetAdapter();
                    fListView.onRestoreInstanceState(listParcelable);
                    mListParcelable.remove(mServiceDirPath);
                } else {
                    setViewSelection(mSelectedPosition);
                }
            } else {
                if (isEvernoteLoadMore) {
                    fAdapter.notifyDataSetChanged();
                    isEvernoteLoadMore = false;
                } else {
                    listViewSetAdapter();
                    fGridView.setAdapter(mStorageListAdapter);
                }
            }
        }
    }

    /**
     * Resets the adapter of the visible view and jumps to the given position, for example to the
     * folder the user came back from.
     */
    private void setViewSelection(int selectedPosition) {
        ListView fListView = Preconditions.checkNotNull(mListView);
        GridView fGirdView = Preconditions.checkNotNull(mGridView);
        if (mIsGridViewShow) {
            fGirdView.setAdapter(mStorageListAdapter);
            fGirdView.setSelection(selectedPosition);
            fGirdView.invalidate();
        } else {
            listViewSetAdapter();
            fListView.setSelection(selectedPosition);
            fListView.invalidate();
        }
    }

    private void setDisplayButtonEnabled(boolean isGridEnabled, boolean isListEnabled) {
        Preconditions.checkNotNull(mDisplayGridButton).setEnabled(isGridEnabled);
        Preconditions.checkNotNull(mDisplayListButton).setEnabled(isListEnabled);
    }

    /**
     * Posted, so worker-thread callbacks can call it; it enables or disables item clicks in both
     * views.
     */
    private void setViewEnabled(final boolean isEnabled) {
        final ListView fListView = Preconditions.checkNotNull(mListView);
        final GridView fGirdView = Preconditions.checkNotNull(mGridView);
        mHandler.post(new Runnable() {
            public void run() {
                if (isEnabled) {
                    fGirdView.setEnabled(true);
                    fListView.setEnabled(true);
                } else {
                    fGirdView.setEnabled(false);
                    fListView.setEnabled(false);
                }
            }
        });
    }

    /**
     * Hiding affects only the container, and its GONE state marks search mode elsewhere; showing
     * also makes each button inside it visible again.
     */
    private void setModeButtonShow(boolean isVisiable) {
        if (isVisiable) {
            Preconditions.checkNotNull(mStorageSwitchBtnLayout).setVisibility(View.VISIBLE);
            Preconditions.checkNotNull(mAccountButton).setVisibility(View.VISIBLE);
            Preconditions.checkNotNull(mDisplayGridButton).setVisibility(View.VISIBLE);
            Preconditions.checkNotNull(mDisplayListButton).setVisibility(View.VISIBLE);
            Preconditions.checkNotNull(mRefreshButton).setVisibility(View.VISIBLE);
        } else {
            Preconditions.checkNotNull(mStorageSwitchBtnLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Handles the sign-in screen's result under request code 101. Result 2 finishes authentication
     * and fetches account info on a new thread, off the main thread, with the listing dialog shown
     * meanwhile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            if (resultCode == 2) {
                createAndShowListingDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read once into a final local on the worker thread and
                        // null-checked there.
                        final StorageServiceIfc fCloudService = mCloudSerivceUtil;
                        if (fCloudService != null) {
                            fCloudService.finishAuthentication();
                            fCloudService.getAccountInfo();
                        }
                    }
                }).start();
            } else  {
                // For any other result the login is checked again: without one the activity closes
                // cancelled, RESULT_OK relists from the root, and other results keep the current
                // listing.
                mIsLogIn = checkLogInStatus();
                if (!mIsLogIn) {
                    setResult(Activity.RESULT_CANCELED, new Intent());
                    finish();
                    return;
                }

                if (resultCode == Activity.RESULT_OK) {
                    listRootPath();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only an activity that started listing saves its layout mode; the scroll maps are
        // cleared, and the Dropbox helper is told to clean up.
        if (!mIsLogout) {
            storeLayoutMode(mIsGridViewShow);
        }
        mGirdParcelable.clear();
        mListParcelable.clear();

        if (mCloudSerivceUtil instanceof DropBoxUtilityV2) {
            ((DropBoxUtilityV2) mCloudSerivceUtil).clearSelfOnExit();
        }
    }

    /**
     * Returns true when a thumbnail still has to be fetched: a non-folder that is a JPEG, or any
     * Evernote note, whose local thumbnail is missing or empty. As a side effect it stores the
     * computed thumbnail path on the entry.
     */
    private boolean getIsImageThumbExists(StorageObj obj, String thumbDirPath) {
        boolean isEvernote = mCloudServiceId == 3;
        if ((!obj.isDir()) &&
                ("image/jpeg".equals(obj.getObjectType()) || isEvernote)) {
            String localFilePath = "";
            if (isEvernote) {
                localFilePath = BrStorageServiceGeneric.pathStringReplace(obj.getModifiedTime())
                        + BrStorageServiceGeneric.getEvernoteGuid(obj.getPath());
            } else if ("image/jpeg".equals(obj.getObjectType())) {
                if (StorageFileType.getExtByFilename(BrStorageServiceGeneric.getFileName(obj.getPath())) == null) {
                    String tmpTitle = obj.getTitle();
                    String objectType = obj.getObjectType();
                    if (("application/vnd.google-apps.document".equals(objectType)) ||
                            ("application/vnd.google-apps.spreadsheet".equals(objectType)) ||
                            ("application/vnd.google-apps.presentation".equals(objectType))) {
                        tmpTitle += StorageFileType.MIME2EXT.get(obj.getObjectType());
                    }
                    localFilePath = BrStorageServiceGeneric.pathStringReplace(obj.getModifiedTime() + File.pathSeparator + tmpTitle);
                } else {
                    localFilePath = BrStorageServiceGeneric.pathStringReplace(obj.getModifiedTime() + obj.getPath());
                }
            }
            String localPath = thumbDirPath + localFilePath;
            obj.setLocalFilePath(localPath);
            File file = new File(localPath);
            if (!file.exists() || file.length() == 0l) return true;
        }
        return false;
    }

    /**
     * Runs after a download finishes or when downLoadFile finds a valid cache. It rebuilds the
     * local path with the same formula as downLoadFile and clears mDownloadStorageObj, which lets
     * thumbnail requests resume. It then opens the preview unless the download was cancelled, and
     * dismisses the progress dialog on the main thread.
     */
    @Override
    public void onDownload() {
        setViewEnabled(true);
        String localDir = null;
        String mimeType = null;
        String objectType = null;
        if (mDownloadStorageObj != null) {
            if (mCloudServiceId == 3) {
                localDir = BrStorageServiceGeneric.pathStringReplace(mDownloadStorageObj.getModifiedTime())
                        + BrStorageServiceGeneric.getEvernoteGuid(mDownloadStorageObj.getPath()) + ".txt";
            } else if (StorageFileType.getExtByFilename(BrStorageServiceGeneric.getFileName(mDownloadStorageObj.getPath())) == null) {
                String tmpTitle = mDownloadStorageObj.getTitle();
                if (StorageFileType.getExtByFilename(tmpTitle) == null) {
                    // objectType is passed on only when the title needed an extension from its
                    // MIME type; otherwise it stays null.
                    objectType = mDownloadStorageObj.getObjectType();
                    tmpTitle += StorageFileType.MIME2EXT.get(mDownloadStorageObj.getObjectType());
                }
                localDir = BrStorageServiceGeneric.pathStringReplace(mDownloadStorageObj.getModifiedTime() + File.pathSeparator + tmpTitle);
            } else {
                localDir = BrStorageServiceGeneric.pathStringReplace(mDownloadStorageObj.getModifiedTime() + mDownloadStorageObj.getPath());
            }
        }
        mDownloadStorageObj = null;
        String mLocalFilePath = mLocalDirPath + File.separator + localDir;

        File file = new File(mLocalFilePath);
        // A missing file leaves the path null, which makes intentToPreViewActivity log and return.
        if (file.exists()) {
            mLocalFilePath = file.toString();
        } else {
            mLocalFilePath = null;
        }
        mSelectedFile = file;

        // The MIME type comes from the file's extension; an unknown extension leaves it null and
        // no preview opens.
        String ext = StorageFileType.getExtByFilename(mSelectedFile.toString());
        if (ext != null) mimeType = StorageFileType.EXT2MIME.get(ext);

        if (mCloudServiceId == 3) {
            // Uses mServiceDirPath, which the item click set to the note's path, to get the guid
            // and the note name.
            String guidStr = BrStorageServiceGeneric.getEvernoteGuid(mServiceDirPath);
            if (!mIsCancelDownload) {
                String noteName = BrStorageServiceGeneric.getEvernoteNotename(
                        BrStorageServiceGeneric.getFileNameNoEx(mServiceDirPath));

                intentToEvernotePrePreViewActivity(mSelectedFile, guidStr, noteName);
            }
        } else {
            if (!mIsCancelDownload) {
                intentToPreViewActivity(mLocalFilePath, mimeType, objectType);
            }
        }

        if (mDownloadDialog != null) {
            if (mDownloadDialog.getShowsDialog()) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mDownloadDialog.dismiss();
                        mDownloadDialog = null;
                    }
                });
            }
        }
    }

    /**
     * Passes the note's local content path, guid and name, plus the service's parcelable and
     * passData, to the Evernote pre-preview screen. A negative request code makes
     * startActivityForResult return no result, as startActivity would.
     */
    private void intentToEvernotePrePreViewActivity(File selectFile, String guidStr, String noteName) {
        if (!selectFile.exists()) {
            Log.w(TAG, "intentToEvernotePrePreViewActivity selectfile = null");
            return;
        }
        String selectFilePath = null;
        final StorageServiceIfc fCloudSerivceUtil = Preconditions.checkNotNull(mCloudSerivceUtil);
        selectFilePath = selectFile.getAbsolutePath();
        Intent noteToWebviewIntent = new Intent(CloudFileExplorerActivity.this,
                EvernotePrePreviewActivity.class);
        Bundle passbundle = new Bundle();
        passbundle.putString("evernote_note_content_key", selectFilePath);
        passbundle.putString("evernote_note_guid_key", guidStr);
        passbundle.putString("evernote_note_name", noteName);
        noteToWebviewIntent.putExtra("parcelable_key",
                ((EvernoteUtility) fCloudSerivceUtil).getParcelable());
        noteToWebviewIntent.putExtra("passData", this.mPassData);
        noteToWebviewIntent.putExtras(passbundle);
        startActivityForResult(noteToWebviewIntent, -1);
    }

    /**
     * Excel MIME types go to the sheet selection screen and everything else to the start class
     * from the extras. If no activity can handle the intent, this activity closes as cancelled.
     */
    private void intentToPreViewActivity(String mLocalFilePath, String mimeType,String objectType) {
        if ((mLocalFilePath == null) ||
                (mimeType == null)) {
            Log.w(TAG, "intentToPreViewActivity selectfile=null");
            return;
        }
        if (mStartClass != null) {
            Intent intent = new Intent();
            intent.putExtra("passData", this.mPassData);
            intent.setDataAndType(Uri.fromFile(mSelectedFile), mimeType);
            intent.putExtra(
                    PrintPreviewActivity.EXTRA_O_SERVICE_ID, mCloudServiceId);
            if (CloudBase.EXCELMIMES.contains(mimeType)) {
                intent.setClass(CloudFileExplorerActivity.this, ExcelSheetSelectActivity.class);
            } else {
                intent.setClass(CloudFileExplorerActivity.this, mStartClass);
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
                return;
            }
        }
    }

    /**
     * Maps the exception to a message id with the current service's mapper, then shows the
     * matching dialog on the main thread unless the user cancelled the download. The auth and
     * internal dialogs close the activity on OK.
     */
    @Override
    public void onDownloadFailed(final Exception e) {
        if (isFinishing()) {
            return;
        }
        final int msgId = getMessageErrorMessageId(e, CloudStorageErrorGeneric.API_TYPE.DOWNLOAD);
        setViewEnabled(true);
        mHandler.post(new Runnable() {
            public void run() {
                if (mIsCancelDownload) {
                    return;
                }
                if (mDownloadDialog != null && mDownloadDialog.getShowsDialog()) {
                    mDownloadDialog.dismiss();
                    mDownloadDialog = null;
                }
                if (msgId == R.string.cloudservice_connection_failed) {
                    String formatTitle = CloudFileExplorerActivity.this.getResources().getString(
                            R.string.cloudservice_connection_failed);
                    String message = CloudFileExplorerActivity.this.getResources().getString(
                            R.string.cloudservice_connection_failed_message);
                    showInternalErrorDialog(formatTitle, message);
                } else if (msgId == R.string.cloudservice_auth_failed_title) {
                    String formatTitle = String.format(
                            CloudFileExplorerActivity.this.getResources().getString(R.string.cloudservice_auth_failed_title),
                            CloudFileExplorerActivity.this.mCloudServiceName);
                    String message = String.format(
                            CloudFileExplorerActivity.this.getResources().getString(R.string.cloudservice_auth_failed_message),
                            CloudFileExplorerActivity.this.mCloudServiceName);
                    showAuthFailedErrorDialog(formatTitle, message);
                } else if (msgId == R.string.cloudservice_service_unavailable_title) {
                    String formatTitle = getResources().getString(R.string.cloudservice_service_unavailable_title);
                    String message = getResources().getString(R.string.cloudservice_service_unavailable_message);
                    CloudFileExplorerActivity.this.showErrorDialog(formatTitle, message);
                } else if (msgId == R.string.cloudservice_path_not_found_title) {
                    String formatTitle = String.format(CloudFileExplorerActivity.this.getResources().getString(R.string.cloudservice_path_not_found_title),
                            CloudFileExplorerActivity.this.mCloudServiceName);
                    String message = String.format(CloudFileExplorerActivity.this.getResources().getString(R.string.cloudservice_path_not_found_message),
                            CloudFileExplorerActivity.this.mCloudServiceName);
                    showErrorDialog(formatTitle, message);
                } else if (msgId == R.string.cloudservice_over_quota_title) {
                    String formatTitle = String.format(CloudFileExplorerActivity.this.getResources().getString(R.string.cloudservice_over_quota_title),
                            CloudFileExplorerActivity.this.mCloudServiceName);
                    String message = CloudFileExplorerActivity.this.getResources().getString(R.string.cloudservice_over_quota_message);
                    showErrorDialog(formatTitle, message);
                } else {
                    showErrorMsgContinue(msgId, e, true);
                }
            }
        });
    }

    /**
     * Updates mCurrentFolderPath only after a listing succeeds, so a failed or cancelled request
     * leaves the view on the old folder. Back navigation first drops the saved scroll state of the
     * folder being left.
     */
    private void addPathBuffers() {
        switch (mCloudServiceId) {
            case 1:
            case 4:
            case 3:
                if (mIsFromBackPress) {
                    String fileName = mCurrentFolderPath;
                    mListParcelable.remove(fileName);
                    mGirdParcelable.remove(fileName);
                }
                if (!mCurrentFolderPath.equals(mServiceDirPath)) {
                    mCurrentFolderPath = mServiceDirPath;
                }
                break;

            case 2:
                if (mIsFromBackPress) {
                    String fileName = getFileNameFromIDPath(mRemoveOneDriveParentPath);
                    mListParcelable.remove(fileName);
                    mGirdParcelable.remove(fileName);
                    // OneDrive back navigation drops the last id: "/|A|B" becomes "/|A".
                    mCurrentFolderPath = getOneDriveParentPath(mCurrentFolderPath);
                } else {
                    // In search mode the chain is rebuilt from the clicked entry's parent. With
                    // mCurrentFolderPath "/|A" and parent "X" it becomes "/|X", and opening folder
                    // "Y" then gives "/|X|Y". From "/" it becomes "X", and then "X|Y".
                    if (Preconditions.checkNotNull(mStorageSwitchBtnLayout).getVisibility() == View.GONE) {
                        if ("/".equals(mCurrentFolderPath)) {
                            mCurrentFolderPath = mOneDriveParentPath;
                        } else {
                            mCurrentFolderPath = getOneDriveParentPath(mCurrentFolderPath) + '|'
                                    + mOneDriveParentPath;
                        }
                        mOneDriveParentPath = NOPATH;
                    }
                    // A refresh of the same folder leaves the chain as it is, because the last id
                    // already equals mServiceDirPath.
                    if (!mServiceDirPath.equals(getFileNameFromIDPath(mCurrentFolderPath))) {
                        mCurrentFolderPath = mCurrentFolderPath + '|' + mServiceDirPath;
                    }
                }
                break;
        }
    }

    /**
     * Runs on the main thread through mHandler. It commits the path, leaves search mode if it was
     * active, replaces or appends the entries, snapshots them into mStorageObjBuf, redraws, and
     * finally dismisses the listing dialog and tells the service to stop listing.
     */
    @Override
    public void onListing(final List<Entity> entityFiles) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsListingFiles = false;
                mIsFirstThreadStart = true;
                Preconditions.checkNotNull(mRefreshButton).setEnabled(true);

                setViewEnabled(true);

                addPathBuffers();

                if (Preconditions.checkNotNull(mStorageSwitchBtnLayout).getVisibility() == View.GONE) {
                    relieveSearchMode();
                }

                mEntityFiles.clear();
                mEntityFiles.addAll(entityFiles);

                // Entries, or any non-root folder even when empty, are shown. An empty root
                // reached by back navigation is listed again through getListForBack; otherwise the
                // empty view appears.
                if ((mEntityFiles.size() > 0) || (!mServiceDirPath.equals("/"))) {
                    Preconditions.checkNotNull(mStorageListAdapter).setSearchedFiles(false);
                    List<StorageObj> list = BrStorageServiceGeneric.getStorageObject(mEntityFiles);
                    // Evernote pages append; every other listing replaces the entries.
                    if (!isEvernoteLoadMore) {
                        mStorageObjs.clear();
                    }
                    // sort here
                    if (mCloudServiceId == 3) {
                        mStorageObjs.addAll(BrStorageServiceGeneric.sortAndSetLocalThumbPathofNote(list,
                                mLocalThumbDirPath, mLocalDirPath, true));
                    } else {
                        mStorageObjs.addAll(BrStorageServiceGeneric.sortAndSetLocalThumbPathofFile(list,
                                mLocalThumbDirPath, mLocalDirPath));
                    }

                    // Computed before the snapshot, so a return from a child folder scrolls back
                    // to that folder.
                    getSelectedPosition(mStorageObjs);
                    mStorageObjBuf.clear();
                    try {
                        mStorageObjBuf.addAll(mStorageObjs);
                    } catch (OutOfMemoryError error) {
                        onListingFailed(new Exception());
                    }
                    if (mStorageObjs.size() == 0 && !mServiceDirPath.equals("/")) {
                        displayIfFolderIsEmpty(false);
                    } else {
                        updateLayout(false);
                    }
                } else if (mIsFromBackPress) {
                    mIsFromBackPress = false;
                    getListForBack(mServiceDirPath);
                } else {
                    displayIfFolderIsEmpty(false);
                }

                if (mListFileDialog != null && mListFileDialog.getShowsDialog()) {
                    mListFileDialog.dismiss();
                    mListFileDialog = null;
                    Preconditions.checkNotNull(mCloudSerivceUtil).stopListDirectory();
                }
            }
        });
    }

    /**
     * Scans the leading folders for mChildFolderPath and stops at the first non-folder, choosing
     * 0. For [F1, F2, file] with F2 as the child the result is 1; for [F1, file] with no match it
     * is 0. If every entry is a folder and none matches, the previous value stays.
     */
    private void getSelectedPosition(List<StorageObj> mStorageObjs) {
        for (int index = 0; index < mStorageObjs.size(); index++) {
            StorageObj obj = mStorageObjs.get(index);
            if (obj.getPath().equals(mChildFolderPath)) {
                mSelectedPosition = index;
                break;
            }
            if (!(obj instanceof StorageFolder)) {
                mSelectedPosition = 0;
                break;
            }
        }
    }

    /**
     * The busy flag is cleared at once, off the posted runnable, so a new listing can start. A
     * missing path after back navigation shows the non-cancelable folder-deleted dialog, whose OK
     * moves further up.
     */
    @Override
    public void onListingFailed(final Exception exp) {
        if (isFinishing()) {
            return;
        }
        mIsListingFiles = false;
        final int msgId = getMessageErrorMessageId(exp, CloudStorageErrorGeneric.API_TYPE.LIST_FOLDER);
        mHandler.post(new Runnable() {
            public void run() {
                Preconditions.checkNotNull(mRefreshButton).setEnabled(true);
                if (mListFileDialog != null) {
                    if (mListFileDialog.getShowsDialog()) {
                        mListFileDialog.dismiss();
                        mListFileDialog = null;
                    }
                }

                if (isEvernoteLoadMore) {
                    Preconditions.checkNotNull(mStorageListAdapter).setGridFootView(false);
                    if ((mListView != null) && (mListView.getFooterViewsCount() != 0)) {
                        mListView.removeFooterView(mLoadMoreView);
                    }
                    Preconditions.checkNotNull(mStorageListAdapter).notifyDataSetChanged();
                    isEvernoteLoadMore = false;
                }

                if (msgId == R.string.cloudservice_path_not_found_title) {
                    String formatTitle = String.format(CloudFileExplorerActivity.this.getResources().getString(R.string.cloudservice_path_not_found_title),
                            CloudFileExplorerActivity.this.mCloudServiceName);
                    String message = String.format(CloudFileExplorerActivity.this.getResources().getString(R.string.cloudservice_path_not_found_message),
                            CloudFileExplorerActivity.this.mCloudServiceName);
                    if (mIsFromBackPress) {
                        showFolderDeletedErrorDialog(formatTitle, message);
                    } else {
                        showErrorDialog(formatTitle, message);
                    }
                } else if (msgId == R.string.cloudservice_auth_failed_title) {
                    String formatTitle = String.format(CloudFileExplorerActivity.this.getResources().getString(R.string.cloudservice_auth_failed_title),
                            CloudFileExplorerActivity.this.mCloudServiceName);
                    String message = String.format(CloudFileExplorerActivity.this.getResources().getString(R.string.cloudservice_auth_failed_message),
                            CloudFileExplorerActivity.this.mCloudServiceName);
                    showAuthFailedErrorDialog(formatTitle, message);
                } else if (msgId == R.string.cloudservice_service_unavailable_title) {
                    String formatTitle = getResources().getString(R.string.cloudservice_service_unavailable_title);
                    String message = getResources().getString(R.string.cloudservice_service_unavailable_message);
                    showErrorDialog(formatTitle, message);
                } else if (msgId == R.string.cloudservice_connection_failed) {
                    String formatTitle = getResources().getString(R.string.cloudservice_connection_failed);
                    String message = getResources().getString(R.string.cloudservice_connection_failed_message);
                    showInternalErrorDialog(formatTitle, message);
                } else {
                    showErrorMsgContinue(msgId, exp, false);
                }
            }
        });
    }

    /**
     * Fallback mapping for ids the callers did not handle. markFlag true shows an ordinary dialog
     * for the no-notebook case, and false shows the folder-deleted dialog that navigates up.
     * Unknown ids get the internal error dialog, whose OK closes the activity.
     */
    private void showErrorMsgContinue(int msgId, Exception exp, boolean markFlag) {
        if (msgId == R.string.cloudservice_auth_failed_title) {
            String formatTitle = String.format(getResources().getString(R.string.cloudservice_auth_failed_title), mCloudServiceName);
            String message = String.format(getResources().getString(R.string.cloudservice_auth_failed_message), mCloudServiceName);
            showInternalErrorDialog(formatTitle, message);
        } else if (msgId == R.string.cloudservice_evernote_download_error_title) {
            // The cast holds only for exceptions that the Evernote mapper turned into this id; the
            // rate-limit duration fills both placeholders of the title.
            EDAMSystemException e = (EDAMSystemException) exp;
            int rateLimitRemain = e.getRateLimitDuration();
            String formatTitle = String.format(getResources().getString(R.string.cloudservice_evernote_download_error_title), "" + rateLimitRemain, "" + rateLimitRemain);
            String message = getResources().getString(R.string.cloudservice_evernote_download_error_message);
            showErrorDialog(formatTitle, message);
        } else if (msgId == R.string.cloudservice_nofile) {
            String formatTitle = getResources().getString(R.string.cloudservice_nonotebook);
            String message = getResources().getString(R.string.cloudservice_nonotebook);
            if (markFlag) {
                showErrorDialog(formatTitle, message);
            } else {
                showFolderDeletedErrorDialog(formatTitle, message);
            }
        } else if (msgId == 2131624901) {
            String formatTitle = getResources().getString(R.string.cloudservice_evernote_connection_failed);
            String message = getResources().getString(R.string.cloudservice_evernote_connection_message);
            showErrorDialog(formatTitle, message);
        } else if (msgId == R.string.cloudservice_evernote_connection_failed) {
            String formatTitle = getResources().getString(R.string.cloudservice_evernote_connection_failed);
            String message = getResources().getString(R.string.cloudservice_evernote_connection_message);
            showErrorDialog(formatTitle, message);
        } else {
            String formatTitle = getResources().getString(R.string.cloudservice_listing_dialog_title);
            String message = getResources().getString(R.string.cloudservice_listing_dialog_message);
            showInternalErrorDialog(formatTitle, message);
        }
    }

    public void getThumbnail(String remotePath, String localPath) {
        Preconditions.checkNotNull(mCloudSerivceUtil).getThumbnail(remotePath, localPath);
    }

    /**
     * Puts a fetched thumbnail into the row or cell found by tag, the file name for the thumbnail
     * view and the file URI for the type icon, and then requests the next thumbnail. This chains
     * one request at a time: with three photos, onScroll asks for index 0, each callback advances
     * to 1 and then 2, and at 3 the chain stops.
     */
    @Override
    public void onGetThumbnail(final File file) {
        if (file == null) {
            return;
        }
        final ListView fListView = Preconditions.checkNotNull(mListView);
        final GridView fGirdView = Preconditions.checkNotNull(mGridView);
        mHandler.post(new Runnable() {
            public void run() {
                ImageView mImageThumb;
                ImageView typeImageView;
                if (!mIsGridViewShow) {
                    mImageThumb = (ImageView) fListView.findViewWithTag(file.getName());
                    typeImageView = (ImageView) fListView.findViewWithTag(file.toURI());
                } else {
                    mImageThumb = (ImageView) fGirdView.findViewWithTag(file.getName());
                    typeImageView = (ImageView) fGirdView.findViewWithTag(file.toURI());
                }
                Bitmap bm = null;
                if ((mImageThumb != null) && (typeImageView != null)) {
                    try {
                        // An out-of-memory decode leaves bm null, so the type icon stays visible.
                        bm = BitmapFactory.decodeFile(file.toString());
                    } catch (OutOfMemoryError e) {
                    }
                    if ((bm != null) && (mStoragePhotoList.size() > 0)) {
                        typeImageView.setVisibility(View.INVISIBLE);
                        mImageThumb.setVisibility(View.VISIBLE);
                        mImageThumb.setImageBitmap(bm);
                    }
                }
            }
        });

        // The cursor is advanced on the calling thread, outside the posted runnable. The chain
        // stops at -1, at the end of the list, or while a download is pending.
        if (mStorageThumbLocation == -1) return;
        mStorageThumbLocation++;
        String thumbDirPath = mLocalThumbDirPath + "/";
        if (mStoragePhotoList.size() <= mStorageThumbLocation ||
                mStorageThumbLocation == -1 || mDownloadStorageObj != null)
            return;
        String localPath = "";
        try {
            StorageObj tempObj = mStoragePhotoList.get(mStorageThumbLocation);
            String localFilePath = "";
            if (mCloudServiceId == 3) {
                localFilePath = BrStorageServiceGeneric.pathStringReplace(tempObj.getModifiedTime())
                        + BrStorageServiceGeneric.getEvernoteGuid(tempObj.getPath());
            } else if (StorageFileType.getExtByFilename(BrStorageServiceGeneric.getFileName(tempObj.getPath())) == null) {
                String tmpTitle = tempObj.getTitle();
                String objectType = tempObj.getObjectType();
                if (("application/vnd.google-apps.document".equals(objectType)) ||
                        ("application/vnd.google-apps.spreadsheet".equals(objectType)) ||
                        ("application/vnd.google-apps.presentation".equals(objectType))) {
                    tmpTitle += StorageFileType.MIME2EXT.get(tempObj.getObjectType());
                }
                localFilePath = BrStorageServiceGeneric.pathStringReplace(tempObj.getModifiedTime() + File.pathSeparator + tmpTitle);
            } else {
                localFilePath = BrStorageServiceGeneric.pathStringReplace(tempObj.getModifiedTime() + tempObj.getPath());
            }
            localPath = thumbDirPath + localFilePath;

            getThumbnail(tempObj.getPath(), localPath);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "IndexOutOfBoundsException");
        }
    }

    /**
     * Advances the cursor just like a success, so one failed thumbnail does not stop the rest. The
     * download cancel also calls it to restart the chain.
     */
    @Override
    public void onGetThumbnailFailed(Exception e) {
        mHandler.post(new Runnable() {
            public void run() {
                Log.w(TAG, "onGetThumbnailFailed");
            }
        });

        if (mStorageThumbLocation == -1) return;
        mStorageThumbLocation++;
        String thumbDirPath = mLocalThumbDirPath + "/";

        if (mStorageThumbLocation >= mStoragePhotoList.size() || mDownloadStorageObj != null)
            return;

        String localPath = "";
        StorageObj tempObj = mStoragePhotoList.get(mStorageThumbLocation);
        String localFilePath = "";
        if (mCloudServiceId == 3) {
            localFilePath = BrStorageServiceGeneric.pathStringReplace(tempObj.getModifiedTime())
                    + BrStorageServiceGeneric.getEvernoteGuid(tempObj.getPath());
        } else if (StorageFileType.getExtByFilename(BrStorageServiceGeneric.getFileName(tempObj.getPath())) == null) {
            String tmpTitle = tempObj.getTitle();
            String objectType = tempObj.getObjectType();
            if (("application/vnd.google-apps.document".equals(objectType)) ||
                    ("application/vnd.google-apps.spreadsheet".equals(objectType)) ||
                    ("application/vnd.google-apps.presentation".equals(objectType))) {
                tmpTitle += StorageFileType.MIME2EXT.get(tempObj.getObjectType());
            }
            localFilePath = BrStorageServiceGeneric.pathStringReplace(tempObj.getModifiedTime() + File.pathSeparator + tmpTitle);
        } else {
            localFilePath = BrStorageServiceGeneric.pathStringReplace(tempObj.getModifiedTime() + tempObj.getPath());
        }
        localPath = thumbDirPath + localFilePath;

        getThumbnail(tempObj.getPath(), localPath);
    }

    /**
     * Disables the views during the search. Dropbox, Google Drive and Evernote search through the
     * service helper, scoped to the current folder; OneDrive goes through SearchFiles. Other ids
     * start nothing.
     */
    private void searchFiles(int cloudServiceId, String keyword) {
        setViewEnabled(false);
        mIsFromBackPress = false;
        switch (cloudServiceId) {
            case 1:
            case 4:
                String serviceDirPath;
                if (!NOPATH.equals(this.mCurrentFolderPath)) {
                    serviceDirPath = this.mCurrentFolderPath;
                } else {
                    serviceDirPath = "/";
                }
                if (Preconditions.checkNotNull(mSearchProgress).getVisibility() != View.VISIBLE) {
                    Preconditions.checkNotNull(mSearchProgress).setVisibility(View.VISIBLE);
                }
                Preconditions.checkNotNull(mCloudSerivceUtil).search(serviceDirPath, keyword);
                break;

            case 2:
                oneDriveSearchFiles(keyword);
                break;

            case 3:
                String serviceDirPathE;
                if ("/".equals(this.mCurrentFolderPath)) {
                    serviceDirPathE = "/";
                } else {
                    serviceDirPathE = this.mCurrentFolderPath;
                }
                if (Preconditions.checkNotNull(mSearchProgress).getVisibility() != View.VISIBLE) {
                    Preconditions.checkNotNull(mSearchProgress).setVisibility(View.VISIBLE);
                }
                Preconditions.checkNotNull(mCloudSerivceUtil).search(serviceDirPathE, keyword);
                break;
        }
    }

    /**
     * Aborts any earlier OneDrive search and clears its results before starting from the last id
     * of the current chain, or from "/" when no folder is recorded.
     */
    private void oneDriveSearchFiles(String keyword) {
        List<String> serviceDirID = new ArrayList<>();
        String currentFolder;
        if (!NOPATH.equals(mCurrentFolderPath)) {
            currentFolder = getFileNameFromIDPath(mCurrentFolderPath);
        } else {
            currentFolder = "/";
        }
        if (Preconditions.checkNotNull(mSearchProgress).getVisibility() != View.VISIBLE) {
            Preconditions.checkNotNull(mSearchProgress).setVisibility(View.VISIBLE);
        }
        Preconditions.checkNotNull(mSearchFileUtil).abort();
        this.mStorageSearchResult.clear();
        Preconditions.checkNotNull(mSearchFileUtil).setQuery(keyword);
        serviceDirID.add(currentFolder);
        Preconditions.checkNotNull(mSearchFileUtil).search(serviceDirID);
    }

    /**
     * Shows search results on the main thread. Whether to clear is decided before Evernote's
     * finished flag is refreshed: a batch arriving after a finished search clears the list, and
     * later batches append until the helper reports the search finished, which hides the progress
     * bar and enables the box again.
     */
    @Override
    public void onSearch(final List<Entity> entityFiles) {
        this.mHandler.post(new Runnable() {
            public void run() {
                Preconditions.checkNotNull(mStorageListAdapter).setQuerStr(mOldKeyword);
                if (mInPutManager != null) {
                    mInPutManager.hideSoftInputFromWindow(mIBinder,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                if (mIsSearchFinished) {
                    mStorageObjs.clear();
                }

                if (mCloudServiceId == 3) {
                    mIsSearchFinished = Preconditions.checkNotNull((EvernoteUtility) mCloudSerivceUtil).getIsSearchFinished();
                }

                List<StorageObj> list = BrStorageServiceGeneric.getStorageObject(entityFiles);
                if (list.size() > 0) {

                    // Results are always shown as a list, and relieveSearchMode restores the saved
                    // mode afterwards.
                    mIsGridViewShow = false;
                    Preconditions.checkNotNull(mStorageListAdapter).setSearchedFiles(true);
                    if (mCloudServiceId == 3) {
                        mStorageObjs.addAll(BrStorageServiceGeneric.sortAndSetLocalThumbPathofNote(
                                list, mLocalThumbDirPath, mLocalDirPath, true));
                        updateLayout(true);
                    } else {
                        mStorageObjs.addAll(BrStorageServiceGeneric.sortAndSetLocalThumbPathofFile(
                                list, mLocalThumbDirPath, mLocalDirPath));
                        updateLayout(false);
                    }
                    setViewEnabled(true);
                } else if ((mStorageObjs.size() == 0) && (mIsSearchFinished)) {
                    mStorageObjs.clear();
                    displayIfFolderIsEmpty(true);
                }

                if (mIsSearchFinished) {
                    Preconditions.checkNotNull(mSearchProgress).setVisibility(View.INVISIBLE);
                    Preconditions.checkNotNull(mEditText).setEnabled(true);
                }
            }
        });
    }

    /**
     * Ignored once the search bar is closed. It hides the progress bar, enables the box and, if
     * results are on screen, the views, then shows a dialog for the error; Evernote errors go
     * through showErrorMsgContinue.
     */
    @Override
    public void onSearchFailed(final Exception exp) {
        if (isFinishing()) {
            return;
        }
        mIsSearchFinished = true;
        final int msgId = getMessageErrorMessageId(exp, CloudStorageErrorGeneric.API_TYPE.SEARCH);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsSearchBtnClicked) return;
                Preconditions.checkNotNull(mEditText).setEnabled(true);
                if (Preconditions.checkNotNull(mSearchProgress).getVisibility() != View.GONE) {
                    Preconditions.checkNotNull(mSearchProgress).setVisibility(View.GONE);
                }

                // Views are enabled only when search results are on screen; otherwise the folder
                // list behind the open bar stays disabled.
                if (Preconditions.checkNotNull(mStorageListAdapter).mIsSearchedFiles) {
                    setViewEnabled(true);
                }

                if (mInPutManager != null) {
                    mInPutManager.hideSoftInputFromWindow(mIBinder,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                String formatTitle;
                String message;
                if (msgId == R.string.cloudservice_connection_failed){
                    formatTitle = getResources().getString(R.string.cloudservice_connection_failed);
                    message = getResources().getString(R.string.cloudservice_connection_failed_message);
                    showErrorDialog(formatTitle, message);
                } else if (msgId == R.string.cloudservice_auth_failed_title) {
                    formatTitle = String.format(getResources().getString(R.string.cloudservice_auth_failed_title),
                            mCloudServiceName);
                    message = String.format(getResources().getString(R.string.cloudservice_auth_failed_message),
                            mCloudServiceName);
                    showAuthFailedErrorDialog(formatTitle, message);
                } else if (msgId == R.string.cloudservice_service_unavailable_title) {
                    formatTitle = getResources().getString(R.string.cloudservice_service_unavailable_title);
                    message = getResources().getString(R.string.cloudservice_service_unavailable_message);
                    showErrorDialog(formatTitle, message);
                } else if (mCloudServiceId == 3) {
                    showErrorMsgContinue(msgId, exp, true);
                } else {
                    formatTitle = getResources().getString(R.string.cloudservice_listing_dialog_title);
                    message = getResources().getString(R.string.cloudservice_listing_dialog_message);
                    showErrorDialog(formatTitle, message);
                }
            }
        });
    }

    @Override
    public void onGetAccountInfoFailed(Exception e) {
    }

    /**
     * Completion runnable given to the OneDrive SearchFiles helper. It re-registers this activity
     * as the service callback, then shows mStorageSearchResult in list mode, or the no-results
     * view when it is empty.
     */
    class SearchCallBack implements Runnable {
        public void run() {
            Preconditions.checkNotNull(mEditText).setEnabled(true);
            Preconditions.checkNotNull(mCloudSerivceUtil).setCallback(CloudFileExplorerActivity.this);
            setViewEnabled(true);
            if (mInPutManager != null) {
                mInPutManager.hideSoftInputFromWindow(mIBinder,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            Preconditions.checkNotNull(mStorageListAdapter).setQuerStr(mOldKeyword);
            List<StorageObj> list = BrStorageServiceGeneric.getStorageObject(mStorageSearchResult);
            if (list.size() > 0) {
                Preconditions.checkNotNull(mStorageListAdapter).setSearchedFiles(true);
                mIsGridViewShow = false;
                mStorageObjs.clear();
                mStorageObjs.addAll(BrStorageServiceGeneric.sortAndSetLocalThumbPathofFile(list,
                        mLocalThumbDirPath, mLocalDirPath));
                updateLayout(false);
            } else {
                mStorageObjs.clear();
                displayIfFolderIsEmpty(true);
            }
            Preconditions.checkNotNull(mSearchProgress).setVisibility(View.GONE);
        }
    }

    /**
     * Failure runnable for the OneDrive SearchFiles helper. It maps the helper's stored exception
     * with the OneDrive mapper and shows a dialog; an auth failure closes the activity on OK.
     */
    class SearchExceptionCallBack implements Runnable {
        public void run() {
            if (isFinishing()) {
                return;
            }

            Preconditions.checkNotNull(mEditText).setEnabled(true);
            Preconditions.checkNotNull(mCloudSerivceUtil).setCallback(CloudFileExplorerActivity.this);
            if (Preconditions.checkNotNull(mSearchProgress).getVisibility() != View.GONE) {
                Preconditions.checkNotNull(mSearchProgress).setVisibility(View.GONE);
            }
            if (Preconditions.checkNotNull(mStorageListAdapter).mIsSearchedFiles) {
                setViewEnabled(true);
            }
            String formatTitle;
            String message;
            int msgId = CloudStorageErrorGeneric.getOneDriveErrorMessageId(Preconditions.checkNotNull(
                    CloudFileExplorerActivity.this.mSearchFileUtil).getException(),
                    CloudStorageErrorGeneric.API_TYPE.SEARCH);
            if (msgId == R.string.cloudservice_auth_failed_title) {
                formatTitle = String.format(getResources().getString(R.string.cloudservice_auth_failed_title),
                        mCloudServiceName);
                message = String.format(getResources().getString(R.string.cloudservice_auth_failed_message),
                        mCloudServiceName);
                showAuthFailedErrorDialog(formatTitle, message);
            } else if (msgId == R.string.cloudservice_connection_failed) {
                formatTitle = getResources().getString(R.string.cloudservice_connection_failed);
                message = getResources().getString(R.string.cloudservice_connection_failed_message);
                showErrorDialog(formatTitle, message);
            } else {
                formatTitle = getResources().getString(R.string.cloudservice_listing_dialog_title);
                message = getResources().getString(R.string.cloudservice_listing_dialog_message);
                showErrorDialog(formatTitle, message);
            }
        }
    }

    /**
     * Once a layout has set mIsFirstThreadStart, collects the visible entries that need thumbnails
     * and requests the first one. The loop runs to visibleItemCount inclusive, so with first item
     * 10 and 5 visible it checks 10 to 15. For Evernote it also loads the next page when the list
     * hits the bottom.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (visibleItemCount != 0 && mIsFirstThreadStart) {
            String thumbDirPath = mLocalThumbDirPath + "/";
            mStoragePhotoList.clear();
            for (int index = 0; index <= visibleItemCount; index++) {
                int location = firstVisibleItem + index;
                if ((location < mStorageObjs.size()) &&
                        (getIsImageThumbExists(mStorageObjs.get(location), thumbDirPath))) {
                    mStoragePhotoList.add(mStorageObjs.get(location));
                }
            }

            if (mStoragePhotoList.size() > 0) {
                mStorageThumbLocation = 0;

                // skip while the Evernote thumbnail downloader is still running
                if (mCloudServiceId == 3 &&
                        Preconditions.checkNotNull((EvernoteUtility) mCloudSerivceUtil).
                        mNoteThumbDownloaderThread != null &&
                        Preconditions.checkNotNull((EvernoteUtility) mCloudSerivceUtil).
                        mNoteThumbDownloaderThread.isAlive()) {
                    mStorageThumbLocation = -1;
                } else {
                    StorageObj tempObj = mStoragePhotoList.get(0);
                    String localFilePath = "";
                    if (mCloudServiceId == 3) {
                        localFilePath = BrStorageServiceGeneric.pathStringReplace(tempObj.getModifiedTime()) +
                                BrStorageServiceGeneric.getEvernoteGuid(tempObj.getPath());
                    } else if (StorageFileType.getExtByFilename(BrStorageServiceGeneric.getFileName(tempObj.getPath())) == null) {
                        String tmpTitle = tempObj.getTitle();
                        String objectType = tempObj.getObjectType();
                        if (("application/vnd.google-apps.document".equals(objectType)) ||
                                ("application/vnd.google-apps.spreadsheet".equals(objectType)) ||
                                ("application/vnd.google-apps.presentation".equals(objectType))) {
                            tmpTitle += StorageFileType.MIME2EXT.get(tempObj.getObjectType());
                        }
                        localFilePath = BrStorageServiceGeneric.pathStringReplace(tempObj.getModifiedTime() + File.pathSeparator + tmpTitle);
                    } else {
                        localFilePath = BrStorageServiceGeneric.pathStringReplace(tempObj.getModifiedTime() + tempObj.getPath());
                    }
                    String localPath = thumbDirPath + localFilePath;

                    getThumbnail(tempObj.getPath(), localPath);
                }
            }
        }

        // scroll to bottom
        if ((firstVisibleItem + visibleItemCount == totalItemCount)
                && (mCloudServiceId == 3)) {
            if (Preconditions.checkNotNull(mSearchBackgroud).getVisibility() == View.VISIBLE)
                return;
            StorageServiceIfc fCloudSerivceUtil = Preconditions.checkNotNull(mCloudSerivceUtil);
            int datalistSize = fCloudSerivceUtil.getTotalCount(mCurrentFolderPath);
            if ((datalistSize > 250) && (datalistSize != mStorageObjs.size())) {
                if (!mIsScrollToEnd) {
                    mIsScrollToEnd = true;
                } else {
                    return;
                }
                if (!isEvernoteLoadMore) {
                    isEvernoteLoadMore = true;
                } else {
                    return;
                }
                if (Preconditions.checkNotNull(mListView).getFooterViewsCount() == 0) {
                    Preconditions.checkNotNull(mListView).addFooterView(mLoadMoreView);
                    if (mIsGridViewShow) {
                        Preconditions.checkNotNull(mStorageListAdapter).setGridFootView(true);
                    } else {
                        Preconditions.checkNotNull(mStorageListAdapter).setGridFootView(false);
                    }
                    Preconditions.checkNotNull(mStorageListAdapter).notifyDataSetChanged();
                }
                if (!NOPATH.equals(mCurrentFolderPath)) {
                    mServiceDirPath = mCurrentFolderPath;
                } else {
                    mServiceDirPath = "/";
                }
                mIsFromBackPress = false;
                fCloudSerivceUtil.listDirectoryByOffset(mServiceDirPath, mStorageObjs.size());
            }
        } else {
            // Leaving the bottom, or any service other than Evernote, resets the latch.
            mIsScrollToEnd = false;
        }
    }

    /**
     * Outside search, records the first visible position for back navigation. An idle list
     * re-enables the buttons and fetches thumbnails for exactly the visible range; a touch scroll
     * stops onScroll from fetching; a fling also disables the buttons until the list is idle
     * again.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int startPos = view.getFirstVisiblePosition();
        int endPos = view.getLastVisiblePosition();
        if (Preconditions.checkNotNull(mEditText).getVisibility() != View.VISIBLE) {
            mSelectedPosition = startPos;
        }

        TextView fServiceButton = Preconditions.checkNotNull(mAccountButton);
        ImageButton fAccountButton = Preconditions.checkNotNull(mRefreshButton);
        StorageServiceIfc fCloudSerivceUtil = Preconditions.checkNotNull(mCloudSerivceUtil);
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                // The button for the inactive mode is enabled, matching updateLayout.
                setDisplayButtonEnabled(!mIsGridViewShow, mIsGridViewShow);
                fServiceButton.setClickable(true);
                fAccountButton.setEnabled(true);

                String thumbDirPath = mLocalThumbDirPath + "/";
                mStoragePhotoList.clear();
                for (int index = startPos; index <= endPos; index++) {
                    if ((index < mStorageObjs.size()) &&
                            (getIsImageThumbExists(mStorageObjs.get(index), thumbDirPath))) {
                        mStoragePhotoList.add(mStorageObjs.get(index));
                    }
                }

                if (mStoragePhotoList.size() > 0) {
                    mStorageThumbLocation = 0;
                    if ((mCloudServiceId == 3)
                            && Preconditions.checkNotNull((EvernoteUtility) fCloudSerivceUtil).
                            mNoteThumbDownloaderThread != null &&
                            Preconditions.checkNotNull((EvernoteUtility) fCloudSerivceUtil).
                                    mNoteThumbDownloaderThread.isAlive()) {
                        mStorageThumbLocation = -1;
                        return;
                    }

                    StorageObj tempObj = mStoragePhotoList.get(0);
                    String localFilePath;
                    if (mCloudServiceId == 3) {
                        localFilePath = BrStorageServiceGeneric.pathStringReplace(tempObj.getModifiedTime())
                                + BrStorageServiceGeneric.getEvernoteGuid(tempObj.getPath());
                    } else if (StorageFileType.getExtByFilename(BrStorageServiceGeneric.getFileName(tempObj.getPath())) == null) {
                        String tmpTitle = tempObj.getTitle();
                        String objectType = tempObj.getObjectType();
                        if (("application/vnd.google-apps.document".equals(objectType)) ||
                                ("application/vnd.google-apps.spreadsheet".equals(objectType)) ||
                                ("application/vnd.google-apps.presentation".equals(objectType))) {
                            tmpTitle += StorageFileType.MIME2EXT.get(tempObj.getObjectType());
                        }
                        localFilePath = BrStorageServiceGeneric.pathStringReplace(tempObj.getModifiedTime() + File.pathSeparator + tmpTitle);
                    } else {
                        localFilePath = BrStorageServiceGeneric.pathStringReplace(tempObj.getModifiedTime() + tempObj.getPath());
                    }
                    String localPath = thumbDirPath + localFilePath;
                    getThumbnail(tempObj.getPath(), localPath);
                }
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                mIsFirstThreadStart = false;
                break;
            case SCROLL_STATE_FLING:
                setDisplayButtonEnabled(false, false);
                fServiceButton.setClickable(false);
                fAccountButton.setEnabled(false);
                mIsFirstThreadStart = false;
                break;
        }
    }

    /**
     * OneDrive searches run in SearchFiles, so stopping one aborts it, clears its results and
     * re-registers the callback; the other services stop through the service helper.
     */
    private void stopSearch(int cloudServiceId) {
        switch (cloudServiceId) {
            case 1:
            case 4:
            case 3:
                Preconditions.checkNotNull(mCloudSerivceUtil).stopSearch();
                break;
            case 2:
                Preconditions.checkNotNull(mSearchFileUtil).abort();
                this.mStorageSearchResult.clear();
                Preconditions.checkNotNull(mCloudSerivceUtil).setCallback(this);
                break;
        }
    }

    /**
     * Puts the pre-search listing back. mIsFromBackPress is set so updataFromBackPress restores
     * the saved scroll state or mSelectedPosition instead of jumping to the top.
     */
    private void restFileList() {
        if (mStorageObjBuf.size() != 0) {
            mStorageObjs.clear();
            mStorageObjs.addAll(mStorageObjBuf);
            mIsFromBackPress = true;
            updateLayout(false);
        } else {
            displayIfFolderIsEmpty(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first stops an Evernote page load, then closes an open search bar. Otherwise it
        // lists the parent folder, or finishes cancelled at the root.
        StorageServiceIfc fCloudSerivceUtil = Preconditions.checkNotNull(mCloudSerivceUtil);
        if ((isEvernoteLoadMore) && (mCloudServiceId == 3)) {
            fCloudSerivceUtil.stopListDirectory();
            isEvernoteLoadMore = false;
            Preconditions.checkNotNull(mStorageListAdapter).setGridFootView(false);
            if ((mListView != null) && (mListView.getFooterViewsCount() != 0)) {
                mListView.removeFooterView(mLoadMoreView);
            }
            Preconditions.checkNotNull(mStorageListAdapter).notifyDataSetChanged();
        }

        // recover from serach box
        if (!mIsSearchBtnClicked) {
            relieveSearchMode();
            restFileList();
            mIsScrollToEnd = false;
            return;
        } else {
            Preconditions.checkNotNull(mSearchProgress).setVisibility(View.GONE);
        }

        //record what is the parent path,if is evernote,one drive,get the current path,what is the parent path
        if (!"/".equals(this.mCurrentFolderPath)) {
            switch (mCloudServiceId) {
                // Dropbox goes to the path's parent. Google Drive and Evernote always return to
                // the root "/", and Google Drive also stops every running operation first.
                // OneDrive keeps the chain in mRemoveOneDriveParentPath for a cancel and lists the
                // parent's id, so "/|A|B" lists "A".
                case 1:
                    mServiceDirPath = BrStorageServiceGeneric.getParentPath(this.mCurrentFolderPath);
                    mChildFolderPath = mCurrentFolderPath;
                    break;
                case 4:
                    fCloudSerivceUtil.stopDownload();
                    fCloudSerivceUtil.stopListDirectory();
                    fCloudSerivceUtil.stopSearch();
                    fCloudSerivceUtil.stopUpload();
                    mChildFolderPath = mCurrentFolderPath;
                    mServiceDirPath = "/";
                    break;
                case 2:
                    this.mRemoveOneDriveParentPath = this.mCurrentFolderPath;
                    String parentPath = getOneDriveParentPath(this.mCurrentFolderPath);
                    mChildFolderPath = getFileNameFromIDPath(mCurrentFolderPath);
                    mServiceDirPath = getFileNameFromIDPath(parentPath);
                    break;
                case 3:
                    this.mRemoveEvernoteParentPath = this.mCurrentFolderPath;
                    mChildFolderPath = mCurrentFolderPath;
                    mServiceDirPath = "/";
                    break;
                default:
                    break;
            }

            getListForBack(mServiceDirPath);
        } else {
            mStoragePhotoList.clear();
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * OK on this dialog only dismisses it.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialogFragment erroDialog = DialogFactory.createCloudServiceErrorDialog(this, title, message);
        erroDialog.show(Preconditions.checkNotNull(getSupportFragmentManager()),
                FMTAG_ERROR_ALERTDIALOG);
    }

    /**
     * OK on this dialog closes the activity as cancelled.
     */
    private void showInternalErrorDialog(String title, String message) {
        AlertDialogFragment erroDialog = DialogFactory.createCloudServiceErrorDialog(this, title, message);
        erroDialog.show(Preconditions.checkNotNull(getSupportFragmentManager()),
                FMTAG_ERROR_INTERNAL_ALERTDIALOG);
    }

    /**
     * OK on this dialog closes the activity as cancelled.
     */
    private void showAuthFailedErrorDialog(String title, String message) {
        AlertDialogFragment erroDialog = DialogFactory.createCloudServiceErrorDialog(this, title, message);
        erroDialog.show(Preconditions.checkNotNull(getSupportFragmentManager()),
                FMTAG_ERROR_AUTH_ALERTDIALOG);
    }

    /**
     * Not cancelable, so the user must press OK, which runs folderDeletedBackPressed.
     */
    private void showFolderDeletedErrorDialog(String title, String message) {
        AlertDialogFragment erroDialog = DialogFactory.createCloudServiceErrorDialog(this, title, message);
        erroDialog.setCancelable(false);
        erroDialog.show(Preconditions.checkNotNull(getSupportFragmentManager()),
                FMTAG_ERROR_FOLDER_ALERTDELETE);
    }

    /**
     * Runs when a folder turned out to be missing. At the root of any service but Evernote it
     * returns to the service main screen with CLEAR_TOP; otherwise it resets the path per service
     * and lists the parent as a back navigation.
     */
    private void folderDeletedBackPressed() {
        if ("/".equals(mCurrentFolderPath) && 3 != mCloudServiceId) {
            Intent mStorageMainIntent = new Intent(CloudFileExplorerActivity.this,
                    CloudServiceMainActivity.class);
            mStorageMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStorageMainIntent);
            mStoragePhotoList.clear();
            finish();
        } else {
            switch (mCloudServiceId) {
                case 1:
                    this.mCurrentFolderPath = this.mServiceDirPath;
                    this.mServiceDirPath = BrStorageServiceGeneric.getParentPath(this.mCurrentFolderPath);
                    break;
                case 4:
                    this.mCurrentFolderPath = this.mServiceDirPath;
                    break;
                case 2:
                    this.mCurrentFolderPath = getOneDriveParentPath(this.mCurrentFolderPath);
                    this.mServiceDirPath = getFileNameFromIDPath(this.mCurrentFolderPath);
                    break;
                case 3:
                    this.mServiceDirPath = "/";
                    break;
                default:
                    Intent mStorageMainIntent = new Intent(CloudFileExplorerActivity.this,
                            CloudServiceMainActivity.class);
                    mStorageMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mStorageMainIntent);
                    mStoragePhotoList.clear();
                    finish();
                    break;
            }
            getListForBack(mServiceDirPath);
        }
    }

    /**
     * Unknown service ids get the generic listing error title id.
     */
    private int getMessageErrorMessageId(Exception exp, CloudStorageErrorGeneric.API_TYPE api_type) {
        int msgId;
        switch (mCloudServiceId) {
            case 1:
                msgId = CloudStorageErrorGeneric.getDropboxErrorMessageId(exp, api_type);
                break;
            case 2:
                msgId = CloudStorageErrorGeneric.getOneDriveErrorMessageId(exp, api_type);
                break;
            case 3:
                msgId = CloudStorageErrorGeneric.getEvernoteErrorMessageId(exp, api_type);
                break;
            case 4:
                msgId = CloudStorageErrorGeneric.getGoogleDriveErrorMessageId(exp, api_type);
                break;
            default:
                return R.string.cloudservice_listing_dialog_title;
        }

        return msgId;
    }

    /**
     * Clears the stored account name and stops every running service operation.
     */
    @Override
    public void onLogout() {
        storeAccount(null);
        StorageServiceIfc fCloudSerivceUtil = Preconditions.checkNotNull(mCloudSerivceUtil);
        fCloudSerivceUtil.stopDownload();
        fCloudSerivceUtil.stopListDirectory();
        fCloudSerivceUtil.stopSearch();
        fCloudSerivceUtil.stopUpload();
    }

    /**
     * Stores the account and rechecks the login, closing as cancelled without one. listRootPath
     * touches views, so it runs through runOnUiThread.
     */
    @Override
    public void onGetAccountInfo(final String account) {
        storeAccount(account);
        mIsLogIn = checkLogInStatus();
        if (!mIsLogIn) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listRootPath();
            }
        });

    }

    /**
     * Type 98 and 95 dismiss the listing dialog; 98 then shows the internal error and 95 the
     * folder-deleted dialog. Type 1000 only dismisses. Any other type shows the internal error and
     * leaves the listing dialog up.
     */
    @Override
    public void onExceptionFailed(int type) {
        boolean isDialogShowed = false;
        if (mListFileDialog != null && mListFileDialog.getShowsDialog()) {
            isDialogShowed = true;
        }
        if (98 == type) {
            if (isDialogShowed) {
                mListFileDialog.dismiss();
                mListFileDialog = null;
            }
            String formatTitle = getResources().getString(R.string.cloudservice_listing_dialog_title);
            String message = getResources().getString(R.string.cloudservice_listing_dialog_message);
            showInternalErrorDialog(formatTitle, message);
        } else if (1000 == type) {
            if (isDialogShowed) {
                mListFileDialog.dismiss();
                mListFileDialog = null;
            }
        } else if (95 == type) {
            if (isDialogShowed) {
                mListFileDialog.dismiss();
                mListFileDialog = null;
            }
            String formatTitle = String.format(
                    getResources().getString(R.string.cloudservice_path_not_found_title),
                    mCloudServiceName);
            String message = String.format(
                    getResources().getString(R.string.cloudservice_path_not_found_message),
                    mCloudServiceName);
            showFolderDeletedErrorDialog(formatTitle, message);
        } else {
            String formatTitle = getResources().getString(R.string.cloudservice_listing_dialog_title);
            String message = getResources().getString(R.string.cloudservice_listing_dialog_message);
            showInternalErrorDialog(formatTitle, message);
        }
    }

    /**
     * Clicks under 500 ms apart count as a double click: clicks at 1000 and 1300 ms give 300 and
     * return true, and a click at 1900 gives 600 and returns false. The time is updated on every
     * call, and a negative difference returns false.
     */
    private boolean isFastDoubleClick() {
        long currentTime = System.currentTimeMillis();
        long timeD = currentTime - mLastClickTime;
        mLastClickTime = currentTime;
        if (timeD > 0 && timeD < 500) {
            return true;
        } else {
            return false;
        }
    }

    private String getServiceName() {
        if (1 == mCloudServiceId) {
            return getResources().getString(R.string.cloudservice_button_dropbox);
        } else if (2 == mCloudServiceId) {
            return getResources().getString(R.string.cloudservice_button_onedrive);
        } else if (3 == mCloudServiceId) {
            return getResources().getString(R.string.cloudservice_button_evernote);
        } else if (4 == mCloudServiceId) {
            return getResources().getString(R.string.cloudservice_button_googledrive);
        } else {
            // An unknown id finishes the activity and returns null.
            finish();
            return null;
        }
    }

    /**
     * At the root the hint names the service; inside a folder it is the generic hint, or the
     * Evernote hint for Evernote. OneDrive compares the last id of the chain with "/".
     */
    private String getSearchHintString() {
        String textSet;
        if (!NOPATH.equals(this.mCurrentFolderPath)) {
            switch (mCloudServiceId) {
                case 3:
                case 1:
                case 4:
                    textSet = mCurrentFolderPath;
                    break;
                case 2:
                    textSet = getFileNameFromIDPath(mCurrentFolderPath);
                    break;
                default:
                    textSet = null;
            }
        } else {
            textSet = "/";
        }
        if ("/".equals(textSet)) {
            if (1 == mCloudServiceId) {
                return String.format(getResources().getString(R.string.cloudservice_search_hint),
                        getResources().getString(R.string.cloudservice_button_dropbox));
            } else if (2 == mCloudServiceId) {
                return String.format(getResources().getString(R.string.cloudservice_search_hint),
                        getResources().getString(R.string.cloudservice_button_onedrive));
            } else if (3 == mCloudServiceId) {
                return String.format(getResources().getString(R.string.cloudservice_search_hint),
                        getResources().getString(R.string.cloudservice_button_evernote));
            } else if (4 == mCloudServiceId) {
                return String.format(getResources().getString(R.string.cloudservice_search_hint),
                        getResources().getString(R.string.cloudservice_button_googledrive));
            } else {
                return getResources().getString(R.string.cloudservice_google_search_hint);
            }
        } else {
            if (mCloudServiceId == 3) {
                return getResources().getString(R.string.cloudservice_evernote_search_hint);
            }
            return getResources().getString(R.string.cloudservice_google_search_hint);
        }
    }

    /**
     * Drops the last '|' segment: "/|A|B" gives "/|A", and "/|A" gives "/". A path with at most
     * one token, such as "A", gives "/".
     */
    public static String getOneDriveParentPath(String mWithIdPath) {
        StringTokenizer tmp = new StringTokenizer(mWithIdPath, "|");
        if (tmp.countTokens() <= 1) {
            return "/";
        }
        mWithIdPath = mWithIdPath.substring(0, mWithIdPath.lastIndexOf("|"));
        return mWithIdPath;
    }

    /**
     * Returns the last '|' segment: "/|A|B" gives "B" and "/" gives "/". A string with no tokens,
     * such as "|", gives File.separator.
     */
    public static String getFileNameFromIDPath(String fileIdPath) {
        StringTokenizer tmp = new StringTokenizer(fileIdPath, "|");
        String fileId = null;
        while (tmp.hasMoreTokens()) {
            fileId = tmp.nextToken();
        }
        if (fileId == null) {
            return File.separator;
        }
        return fileId;
    }

    /**
     * Each service keeps its account name in its own preferences file; null removes the key.
     * Unknown ids change nothing.
     */
    private void storeAccount(String accountName) {
        int serviceId = mCloudServiceId;
        SharedPreferences activityShared = null;
        switch (serviceId) {
            case 1:
                activityShared = getSharedPreferences(
                        "dropbox_shared_pref", MODE_PRIVATE);
                break;

            case 2:
                activityShared = getSharedPreferences(
                        "SKYDRIVE_ACCOUNT_INFO", MODE_PRIVATE);
                break;

            case 3:
                activityShared = getSharedPreferences(
                        "evernote_shared_pref", MODE_PRIVATE);
                break;

            case 4:
                activityShared = getSharedPreferences(
                        GoogleOAuthActivity.GOOGLEDRIVE_SHRED_PREFS, MODE_PRIVATE);
                break;

            default:
                break;
        }
        if (activityShared != null) {
            SharedPreferences.Editor editor = activityShared.edit();
            if (accountName != null) {
                editor.putString(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME, accountName);
                editor.commit();
            } else {
                editor.remove(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME);
                editor.commit();
            }
        }
    }

    /**
     * When offline, shows the internal error dialog, whose OK closes the activity, and returns
     * false.
     */
    private boolean setNetConntected(Context context) {
        if (!isNetWorkConnected(context)) {
            String formatTitle = getResources().getString(R.string.cloudservice_connection_failed);
            String message = getResources().getString(R.string.cloudservice_connection_failed_message);
            showInternalErrorDialog(formatTitle, message);
            return false;
        }
        return true;
    }

    /**
     * Uses the active network's availability; no context, no ConnectivityManager or no active
     * network counts as offline.
     */
    private boolean isNetWorkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager == null) return false;
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * switches the search button between search and close while the keyword is edited
     */
    private class SearchTextWatcher implements TextWatcher {
        /**
         * Does nothing while the search bar is closed, which also covers relieveSearchMode
         * clearing the text.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (isFinishing()) {
                return;
            }
            ImageButton searchBtn = Preconditions.checkNotNull(mSearchButton);
            EditText fEditText = Preconditions.checkNotNull(mEditText);
            LinearLayout fSearchHint = Preconditions.checkNotNull(mSearchHint);
            TextView fSearchHintText = Preconditions.checkNotNull(mSearchHintText);
            CloudFileExplorerAdapter fAdapter = Preconditions.checkNotNull(mStorageListAdapter);
            ProgressBar fSearchProgress = Preconditions.checkNotNull(mSearchProgress);
            if (mIsSearchBtnClicked) return;
            String keyword = fEditText.getText().toString();
            //empty editText switch mode
            if (keyword.length() == 0) {
                fSearchHint.setVisibility(View.VISIBLE);
                String hint = getSearchHintString();
                fSearchHintText.setText(hint);
                fSearchProgress.setVisibility(View.GONE);
                searchBtn.setPressed(false);
                searchBtn.setBackgroundDrawable(mCloseDrawable);
                fAdapter.setSearchedFiles(false);
                getLayoutMode();
                mOldKeyword = "";

                mStoragePhotoList.clear();
                stopSearch(mCloudServiceId);
                setViewEnabled(false);
                mIsNotSearchedFile = false;
                if (mStorageObjBuf.size() != 0) {
                    mStorageObjs.clear();
                    mStorageObjs.addAll(mStorageObjBuf);
                    updateLayout(false);
                } else {
                    displayIfFolderIsEmpty(false);
                }
                setModeButtonShow(false);
                setDisplayButtonEnabled(false, false);
                return;
            }

            fSearchHint.setVisibility(View.GONE);
            keyword = s.toString().replaceAll("^[\\s]*", "").replaceAll("[\\s]*$", "");
            // Edits that trim to the same keyword are ignored: "cat" changed to "cat " does
            // nothing.
            if (keyword.equals(mOldKeyword)) {
                return;
            }
            mOldKeyword = keyword;
            // A new keyword stops the running search and arms the search button. Whitespace-only
            // text trims to nothing, so the button shows close instead.
            if (keyword.length() > 0) {
                stopSearch(mCloudServiceId);
                searchBtn.setPressed(false);
                searchBtn.setBackgroundDrawable(mSearchDrawable);
                mIsNotSearchedFile = true;
            } else {
                searchBtn.setPressed(false);
                searchBtn.setBackgroundDrawable(mCloseDrawable);
                mIsNotSearchedFile = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Keeps the grid at its first visible item after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //get gridview current position
        int position = Preconditions.checkNotNull(mGridView).getFirstVisiblePosition();
        //gridview set current position when configuration
        Preconditions.checkNotNull(mGridView).setSelection(position);
    }

    /**
     * The dialog's tag decides the outcome: auth and internal errors close the activity as
     * cancelled, an ordinary error only dismisses, and a deleted folder navigates up.
     */
    @Override
    public void onClick(AlertDialogFragment dialog, int which) {
        if (FMTAG_ERROR_AUTH_ALERTDIALOG.equals(dialog.getTag())) {
            dialog.dismiss();
            mStoragePhotoList.clear();
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        } else if (FMTAG_ERROR_ALERTDIALOG.equals(dialog.getTag())) {
            dialog.dismiss();
        } else if (FMTAG_ERROR_FOLDER_ALERTDELETE.equals(dialog.getTag())) {
            this.folderDeletedBackPressed();
            dialog.dismiss();
        } else if (FMTAG_ERROR_INTERNAL_ALERTDIALOG.equals(dialog.getTag())) {
            dialog.dismiss();
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Cancelling the listing dialog stops the listing. A forward listing closes the activity only
     * when the root was cancelled before anything loaded. A cancelled back listing restores the
     * OneDrive or Evernote folder it was leaving.
     */
    @Override
    public void onCancel(ProgressDialogFragment dialog) {
        if (FMTAG_LIST_FILES_PROGRESS.equals(dialog.getTag())) {
            mIsListingFiles = false;
            Preconditions.checkNotNull(mCloudSerivceUtil).stopListDirectory();
            Preconditions.checkNotNull(mRefreshButton).setEnabled(true);
            if (mListFileDialog != null) {
                dialog.dismiss();
            }
            if (!this.mIsFromBackPress) {
                if (this.mCurrentpath.equals("/") && this.mStorageObjBuf.size() == 0) {
                    setResult(Activity.RESULT_CANCELED, new Intent());
                    finish();
                    return;
                }
                return;
            }
            if (2 == this.mCloudServiceId) {
                this.mCurrentFolderPath = this.mRemoveOneDriveParentPath;
            } else if (3 == this.mCloudServiceId) {
                this.mCurrentFolderPath = this.mRemoveEvernoteParentPath;
            }
            this.mIsFromBackPress = false;
        } else if (FMTAG_DOWNLOAD_PROGRESS.equals(dialog.getTag())) {
            setViewEnabled(true);
            this.mIsCancelDownload = true;
            this.mDownloadStorageObj = null;
            if (this.mDownloadDialog != null && this.mDownloadDialog.getShowsDialog()) {
                this.mDownloadDialog.dismiss();
            }
            if (mStorageThumbLocation > 0) {
                mStorageThumbLocation--;
            } else {
                mStorageThumbLocation = 0;
            }
            if (mCloudServiceId == 3) {
                String htmlPath = BrStorageServiceGeneric.getFileNameNoEx(mLocalFilePath) + ".html";
                File evernoteTHtmlFile = new File(mLocalFilePath);
                File evernoteHtmlFile = new File(htmlPath);
                if (evernoteTHtmlFile.delete()) {
                    Log.w(TAG, "delete file successfully");
                } else {
                    Log.w(TAG, "delete file failed");
                }
                if (evernoteHtmlFile.delete()) {
                    Log.w(TAG, "delete file successfully");
                } else {
                    Log.w(TAG, "delete file failed");
                }
            }

            Preconditions.checkNotNull(mCloudSerivceUtil).stopDownload();
            onGetThumbnailFailed(new Exception("get thumbnail failed"));
        }
    }
}
