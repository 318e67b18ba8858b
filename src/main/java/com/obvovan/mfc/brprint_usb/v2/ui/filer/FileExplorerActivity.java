/*
 * Lets the user browse storage folders, switch between list, grid and all-files views, search by
 * keyword, and pick a file that is either returned to a fax-send caller as an activity result or
 * forwarded to a caller-supplied activity class. Background tasks (GetFilesInPathTask,
 * GetAllFilesInStorageTask, GetSearchResultsTask) fill the shared lists, and setShowListAndNotify
 * chooses which list the single FileExplorerAdapter shows. updateViewAndSetAdapter binds that
 * adapter to one of the three views according to the mode flags. Only one task is tracked in
 * mTask; interruptTask cancels it and raises the FileExplorerUtil cancel flag, which each task's
 * onPreExecute lowers again. The view-mode flags are read from SharedPreferences in onCreate2 and
 * written back in onDestroy, and media mount and eject broadcasts reset the root listing.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.filer;

import static com.obvovan.mfc.brprint_usb.v2.ui.filer.FileExplorerUtil.DEFAULT_KEYWORD;
import static com.obvovan.mfc.brprint_usb.v2.ui.filer.FileExplorerUtil.DEFAULT_PATH;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.generic.CloudBase;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxExcelSheetSelectActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.print.ExcelSheetSelectActivity;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The three mode buttons each set exactly one of mIsListViewMode, mIsGridViewMode and
 * mIsFileOnlyMode to true; item clicks, back presses and task results all read these flags
 * together with mIsSearchMode to decide which list and view are live.
 */
public class FileExplorerActivity extends ActivityBase {

    private final Handler mHandler = new Handler();

    /**
     * Only one of these three views has the adapter attached at a time; updateViewAndSetAdapter
     * detaches the other two.
     */
    private ListView mListView;
    private GridView mGridView;
    private ListView mFileOnly;

    private TextView mTitleText;

    private LinearLayout mSearchHint;
    private TextView mSearchHintText;

    /**
     * Built around the same adapter as the views, and its cancel flag is set by interruptTask and
     * cleared by each task before it starts work.
     */
    private FileExplorerUtil mFileExplorerUtil;

    /**
     * Listing of mCurrentPath, or a copy of mRootPaths when mCurrentPath is DEFAULT_PATH; it is
     * replaced only by a GetFilesInPathTask that was not cancelled.
     */
    private ArrayList<FileInfo> mFilesInCurrentPath = new ArrayList<FileInfo>();
    /**
     * Replaced wholesale on the background thread by GetSearchResultsTask and cleared whenever a
     * search starts or the search bar is toggled.
     */
    private ArrayList<FileInfo> mSearchResults = new ArrayList<FileInfo>();
    /**
     * Every file in storage for the file-only view; it is rebuilt only while
     * mAlreadyCreateAllFilesList is false.
     */
    private ArrayList<FileInfo> mAllFilesInStorage = new ArrayList<FileInfo>();
    private ArrayList<FileInfo> mAllFilesAndFolder = new ArrayList<FileInfo>();

    /**
     * DEFAULT_PATH marks the top level, whose entries are the root paths rather than a real folder
     * listing.
     */
    private String mCurrentPath = DEFAULT_PATH;
    private String mParentPath = null;

    private ImageButton mListView_btn;
    private ImageButton mGridView_btn;
    private ImageButton mFileOnly_btn;
    private ImageButton mSearchButton;

    /**
     * The most recently started task; interruptTask cancels it only while it is RUNNING and then
     * drops the reference.
     */
    private AsyncTaskWithTPE<?, ?, ?> mTask;

    /**
     * Preferences file and the three keys used to persist the view-mode flags between launches.
     */
    private static final String SHAREDPREF_NAME = ("shared.prefs.name" + FileExplorerActivity.class.getSimpleName());
    private static final String SHAREDPREF_NAME_IFLISTVIEW = ("shared.prefs.name.if.listview" + FileExplorerActivity.class.getSimpleName());
    private static final String SHAREDPREF_NAME_IFGRIDVIEW = ("shared.prefs.name.if.gridview" + FileExplorerActivity.class.getSimpleName());
    private static final String SHAREDPREF_NAME_IFFILEONLY = ("shared.prefs.name.if.fileonly" + FileExplorerActivity.class.getSimpleName());

    private boolean mIsGridViewMode = false;
    private boolean mIsListViewMode = true;
    private boolean mIsFileOnlyMode = false;
    private boolean mIsSearchMode = false;
    /**
     * True when a search comes from the text watcher and false when it comes from the keyboard
     * search action; only the text-watcher case skips a keyword equal to mOldKeyword.
     */
    private boolean mIsAfterTextChanged = true;

    /**
     * Set once GetAllFilesInStorageTask finishes without being cancelled and cleared on media
     * mount or eject, so the cached storage list is reused and searches can scan it instead of the
     * file system.
     */
    private boolean mAlreadyCreateAllFilesList = false;

    private BroadcastReceiver mReceiver = null;
    private LinearLayout mSearchBackgroud;

    private FileExplorerAdapter mAdapter;
    private EditText mEditText;

    private View mNoFileView;
    private View mChangeBtnArea;
    private ImageView mNoFileImageView;
    private TextView mNoFileTextView;

    private Intent mFromIntent;
    /**
     * Set from the launching intent; when true a picked file is returned with setResult instead of
     * being forwarded to mStartClass.
     */
    private boolean mIsFromFaxSendActivity = false;

    /**
     * Entries shown at DEFAULT_PATH; isRootDir compares paths against these to decide when back
     * navigation returns to the top level.
     */
    private ArrayList<FileInfo> mRootPaths = new ArrayList<FileInfo>();

    private boolean isRemoveCard = false;
    /**
     * Last segment of the data string of the latest media broadcast; an eject matching it as a
     * substring of mCurrentPath sends the view back to the top level.
     */
    private String mRemovedCard = "";

    private ProgressBar mSearchProgress;
    /**
     * Last keyword searched, used to skip repeated text-watcher searches for the same text.
     */
    private String mOldKeyword = DEFAULT_KEYWORD;

    /**
     * Activity class that receives a picked non-Excel file when the caller is not the fax-send
     * screen.
     */
    private Class<?> mStartClass;
    private Drawable mSearchDrawable;
    private Drawable mCloseDrawable;
    /**
     * Resource ids actually applied to the search button; the toggle swaps between the search and
     * close selectors.
     */
    private int mSearchDrawableId;
    private int mColseDrawableId;
    private ProgressDialogFragment mProgress;
    private FragmentManager mFm;

    private static final String FMTAG_PROGRESS_TAG = ("fmtag.progress.tag" + FileExplorerActivity.class.getSimpleName());
    private static final String FMTAG_LIST_ALL_FILES_PROGRESS = ("fmtag.list.all.files.progress" + FileExplorerActivity.class.getSimpleName());
    private InputMethodManager mInputManager;
    /**
     * Bundle from the launching intent, forwarded unchanged as the "passData" extra to the
     * activity started for a picked file.
     */
    private Bundle mPassData;
    /**
     * Starts with DEFAULT_PATH and has each opened folder appended; back navigation computes the
     * parent from mCurrentPath instead.
     */
    private ArrayList<String> mPathHistory = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets keep free rotation.
        if (!(getResources().getBoolean(R.bool.use_tablet_ui))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout must be set before onCreate2 looks up its views.
        setContentView(R.layout.popup_layout);
        onCreate2();
        initTitleBar();
        // Must be assigned before any task starts, because GetAllFilesInStorageTask shows its
        // progress dialog through this fragment manager in onPreExecute.
        mFm = super.getSupportFragmentManager();

        // Without a fax-send flag or a start class there is nowhere to deliver a pick, so the
        // activity closes as cancelled before registering the receiver or starting any task.
        if (!checkIntent()) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        monitorMediaChange();

        // The first load follows the persisted mode: a full storage scan for file-only mode,
        // otherwise the top-level listing.
        if (mIsFileOnlyMode) {
            mTask = new GetAllFilesInStorageTask().execute();
        } else {
            mTask = new GetFilesInPathTask(mCurrentPath, false).execute();
        }

        setClickListenter();
    }

    /**
     * reads the launching intent
     *
     * @return true if called by the fax tx activity or a start class is given
     */
    private boolean checkIntent() {
        // Reads the three extras; a start class that is not a Class would fail the cast with a
        // ClassCastException.
        mFromIntent = getIntent();
        if (mFromIntent != null) {
            mIsFromFaxSendActivity = mFromIntent.getBooleanExtra("isFromFaxSendActivity", false);
            mPassData = mFromIntent.getBundleExtra("passData");
            mStartClass = (Class<?>) mFromIntent.getSerializableExtra("startClass");
            return mIsFromFaxSendActivity || (mStartClass != null);
        }
        return false;
    }

    private void onCreate2() {
        mNoFileView = findViewById(R.id.sm_no_file);
        mChangeBtnArea = findViewById(R.id.changeBtnArea);
        mNoFileImageView = (ImageView)findViewById(R.id.sm_no_file_iv);
        mNoFileTextView = (TextView)findViewById(R.id.sm_no_file_tv);

        mListView = (ListView)findViewById(R.id.filesListView);
        mGridView = (GridView)findViewById(R.id.gridViewId);
        mFileOnly = (ListView)findViewById(R.id.filesOnlyId);
        mListView_btn = (ImageButton)findViewById(R.id.listViewBtn);
        mGridView_btn = (ImageButton)findViewById(R.id.gridViewBtn);
        mFileOnly_btn = (ImageButton)findViewById(R.id.filesOnlyIdBtn);

        // The adapter is created first because FileExplorerUtil is constructed around it.
        mAdapter = new FileExplorerAdapter(FileExplorerActivity.this);
        mFileExplorerUtil = new FileExplorerUtil(FileExplorerActivity.this, mAdapter);
        mRootPaths = mFileExplorerUtil.getRootPaths();

        // The activity opens at the top level, so the root entries are shown before any task runs.
        mFilesInCurrentPath.addAll(mRootPaths);
        mCurrentPath = DEFAULT_PATH;
        mPathHistory.add(mCurrentPath);

        // Missing keys fall back to list mode, the same defaults as when no preferences object is
        // returned.
        SharedPreferences sp = this.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            mIsListViewMode = (sp.getBoolean(SHAREDPREF_NAME_IFLISTVIEW, true));
            mIsGridViewMode = (sp.getBoolean(SHAREDPREF_NAME_IFGRIDVIEW, false));
            mIsFileOnlyMode = (sp.getBoolean(SHAREDPREF_NAME_IFFILEONLY, false));
        } else {
            mIsListViewMode = (true);
            mIsGridViewMode = (false);
            mIsFileOnlyMode = (false);
        }

        mIsSearchMode = false;
        // Binds the adapter to the view for the restored mode before any listing has loaded.
        updateViewAndSetAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.returnTopActivity(this, false);
    }

    private void monitorMediaChange() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive while the activity is finishing are ignored.
                if (isFinishing()) {
                    return;
                }

                String action = intent.getAction();
                String target = File.separatorChar == '\\' ? "\\\\" : File.separator;
                String[] tempStrArr = intent.getDataString().split(target);
                mRemovedCard = tempStrArr[tempStrArr.length - 1];

                // Unmount needs no action here; mount and eject both cancel the running task and
                // invalidate the cached storage list.
                if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    interruptTask();

                    isRemoveCard = false;
                    mAlreadyCreateAllFilesList = false;
                    // Only the top-level listing is refreshed in place; inside a folder the old
                    // listing stays until the user navigates.
                    if (mCurrentPath.equals(DEFAULT_PATH)) {
                        mRootPaths = mFileExplorerUtil.getRootPaths();
                        mFilesInCurrentPath.clear();
                        mFilesInCurrentPath.addAll(mRootPaths);
                        setShowListAndNotify(true);
                    }
                } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    interruptTask();

                    // On eject the view is refreshed at the top level, or moved there when the
                    // current path contains the ejected segment, so the user is not left inside
                    // removed media.
                    isRemoveCard = true;
                    mAlreadyCreateAllFilesList = false;
                    if (mCurrentPath.equals(DEFAULT_PATH)) {
                        mRootPaths = mFileExplorerUtil.getRootPaths();
                        mFilesInCurrentPath.clear();
                        mFilesInCurrentPath.addAll(mRootPaths);
                        setShowListAndNotify(true);
                    } else if (mCurrentPath.contains(mRemovedCard)) {
                        // Restores the mode's view if the empty-folder page is showing, then loads
                        // the top level and points mCurrentPath at it right away.
                        backFromNoFilFolder();
                        mTask = new GetFilesInPathTask(DEFAULT_PATH, false).execute();
                        mCurrentPath = DEFAULT_PATH;
                    }
                }
            };
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry file: URIs, and an IntentFilter with no data scheme does not
        // match intents that have data, so the receiver would never fire without this.
        filter.addDataScheme("file");
        registerReceiver(mReceiver, (filter));
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that exception is swallowed so onDestroy can call this unconditionally.
     */
    public void unregisterReceiverSafe(final BroadcastReceiver br) {
        try {
            unregisterReceiver(br);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Builds a file: URI for the picked path; it is the data URI handed to the caller or the next
     * activity.
     */
    public Uri getUriByPath(String path) {
        File file = new File(path);
        return Uri.fromFile(file);
    }

    /**
     * get the match result code within the give type.
     *
     * @param type The type of the local file, normalize it through
     *            {@link MimeType#getMimeByExt}
     * @return The corresponding result code
     */
    public int getResultCodeByType(String type) {
        if (type == null) {
            return -1;
        }
        if (type.equals(MimeType.MIME_PDF)) {
            return FilerMainActivity.ResultCodeFrom.DOCUMENT_PDF_RESULT.getCode();
        }
        if (type.equals(MimeType.MIME_TXT)) {
            return FilerMainActivity.ResultCodeFrom.DOCUMENT_TXT_RESULT.getCode();
        }
        if (type.equals(MimeType.MIME_DOC) || type.equals(MimeType.MIME_DOCX)) {
            return FilerMainActivity.ResultCodeFrom.DOCUMENT_OFF_RESULT.getCode();
        }
        if (type.equals(MimeType.MIME_PPT) || type.equals(MimeType.MIME_PPTX)) {
            return FilerMainActivity.ResultCodeFrom.DOCUMENT_OFF_RESULT.getCode();
        }
        if (type.equals(MimeType.MIME_XLS) || type.equals(MimeType.MIME_XLSX)) {
            return FilerMainActivity.ResultCodeFrom.DOCUMENT_OFF_RESULT.getCode();
        }
        return -1;
    }

    public void setClickListenter() {
        // an item click in any of the views opens the clicked entry
        Preconditions.checkNotNull(mListView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onViewItemClick(position);
            }
        });
        Preconditions.checkNotNull(mGridView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onViewItemClick(position);
            }
        });
        Preconditions.checkNotNull(mFileOnly).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onViewItemClick(position);
            }
        });

        // Each mode button does nothing when its mode is already active; otherwise it sets only
        // its own flag, rebinds the adapter and shows the current data.
        Preconditions.checkNotNull(mListView_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsListViewMode != true) {
                    mIsListViewMode = true;
                    mIsGridViewMode = false;
                    mIsFileOnlyMode = false;
                    updateViewAndSetAdapter();
                    setShowListAndNotify(true);
                }
            }
        });
        Preconditions.checkNotNull(mGridView_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsGridViewMode != true) {
                    mIsListViewMode = false;
                    mIsGridViewMode = true;
                    mIsFileOnlyMode = false;
                    updateViewAndSetAdapter();
                    setShowListAndNotify(true);
                }
            }
        });
        Preconditions.checkNotNull(mFileOnly_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsFileOnlyMode != true) {
                    mIsListViewMode = false;
                    mIsGridViewMode = false;
                    mIsFileOnlyMode = true;
                    updateViewAndSetAdapter();
                    // The adapter is emptied first so the old folder listing is not shown while a
                    // storage scan runs.
                    mAdapter.setResults(null);
                    mAdapter.notifyDataSetChanged();
                    // After the first complete scan the cached storage list is reused until a
                    // storage card is mounted or ejected.
                    if (mAlreadyCreateAllFilesList) {
                        setShowListAndNotify(true);
                    } else {
                        mTask = new GetAllFilesInStorageTask().execute();
                    }
                }
            }
        });
    }

    private void onViewItemClick(int position) {
        // Any running listing or search is cancelled before the click is handled so a late result
        // cannot overwrite the new view.
        interruptTask();

        FileInfo item;
        // The clicked position must index the same list setShowListAndNotify gave the adapter;
        // search results are used only when there are some, otherwise the mode decides between the
        // storage list and the folder listing.
        if (mIsSearchMode && mSearchResults.size() > 0) {
            item = mSearchResults.get(position);
        } else if (mIsFileOnlyMode) {
            item = mAllFilesInStorage.get(position);
        } else {
            item = mFilesInCurrentPath.get(position);
        }

        boolean isDir = item.isDir();
        String filePath = item.getFilePath();
        String fileName = item.getFileName();

        // Item clicks stay disabled until the next setShowListAndNotify re-enables them, which
        // blocks double taps while a folder loads.
        setViewUnClickable();
        if (isDir) {
            if (mIsSearchMode) {
                onClickSearchResultsFolder(filePath);
            } else {
                mTask = new GetFilesInPathTask(filePath, false).execute();
            }
            // mCurrentPath changes immediately, before the listing task finishes, so back presses
            // and media events during loading already treat the folder as current.
            mCurrentPath = filePath;
            mPathHistory.add(filePath);
        } else {
            // For the fax-send caller the result intent carries the file URI and the MIME type
            // derived from the file name extension.
            if (mIsFromFaxSendActivity) {
                Intent data = new Intent();
                String type = MimeType.getMimeByExt(MimeType.getExtByFilename(fileName));
                data.setDataAndType(getUriByPath(filePath), type);

                // Excel files first go through sheet selection with request code 400, carrying
                // over the caller's extra.uuid; onActivityResult finishes with the sheet
                // selection's data.
                if (MimeType.MIME_XLSX.equals(type) || MimeType.MIME_XLS.equals(type)) {
                    data.setClass(this, FaxTxExcelSheetSelectActivity.class);
                    data.putExtra("extra.uuid", getIntent().getSerializableExtra("extra.uuid"));
                    startActivityForResult(data, 400);
                } else {
                    // Other types finish at once with the code from getResultCodeByType, which is
                    // -1 for unlisted types.
                    setResult(getResultCodeByType(type), data);
                    finish();
                }
                setViewClickable();
            } else {
                // For a start-class caller, Excel MIME types (per CloudBase.EXCELMIMES) go to
                // ExcelSheetSelectActivity and everything else to mStartClass, with passData
                // forwarded either way.
                if (mStartClass != null) {
                    Intent data = new Intent();
                    String type = MimeType.getMimeByExt(MimeType.getExtByFilename(fileName));
                    data.putExtra("passData", mPassData);
                    data.setDataAndType(getUriByPath(filePath), type);
                    if (CloudBase.EXCELMIMES.contains(type)) {
                        data.setClass(this, ExcelSheetSelectActivity.class);
                    } else {
                        data.setClass(this, mStartClass);
                    }
                    // This activity stays open after a successful start; if no activity matches,
                    // it closes as cancelled.
                    try {
                        startActivity(data);
                        setViewClickable();
                    } catch (ActivityNotFoundException e) {
                        setResult(Activity.RESULT_CANCELED, new Intent());
                        finish();
                    }
                } else {
                    setResult(Activity.RESULT_CANCELED, new Intent());
                    finish();
                }
            }
        }
    }

    /**
     * Handle the clicks of the key 'back' on the 'File Explorer' page
     */
    @Override
    public void onBackPressed() {
        interruptTask();
        // In search mode a back press acts like tapping the close button, whose listener turns
        // search mode off and restores the folder listing.
        if (mIsSearchMode) {
            mSearchButton.performClick();
            mIsSearchMode = false;
        } else {
            // File-only mode has no folder hierarchy, so back leaves the activity, as it does at
            // the top level.
            if (mIsFileOnlyMode) {
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            } else if (mCurrentPath.equals(DEFAULT_PATH)) {
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            } else {
                String parentPath;
                // A root entry's parent is the top level, not its file-system parent; for example
                // backing out of a folder directly under a root entry goes to that root entry, and
                // backing out of the root entry goes to DEFAULT_PATH.
                if (isRootDir(mCurrentPath)) {
                    parentPath = DEFAULT_PATH;
                } else {
                    parentPath = new File(mCurrentPath).getParent();
                }

                // Brings back the mode's view if the empty-folder page was showing, before the
                // parent listing loads.
                backFromNoFilFolder();
                mTask = new GetFilesInPathTask(parentPath, false).execute();
                mCurrentPath = parentPath;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A sub-activity that returns no data leaves this activity open on the current listing.
        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 400:
                // The Excel sheet selection started for the fax-send caller ends here with the
                // Excel result code and the data it returned.
                setResult(FilerMainActivity.ResultCodeFrom.DOCUMENT_XLS_RESULT.getCode(), data);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // mReceiver is still null when checkIntent failed, because monitorMediaChange never ran.
        if (mReceiver != null) {
            unregisterReceiverSafe(mReceiver);
        }

        // Persists the current mode flags so onCreate2 restores the same view next time; commit
        // writes synchronously.
        SharedPreferences sp = this.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putBoolean(SHAREDPREF_NAME_IFLISTVIEW, mIsListViewMode);
                editor.putBoolean(SHAREDPREF_NAME_IFGRIDVIEW, mIsGridViewMode);
                editor.putBoolean(SHAREDPREF_NAME_IFFILEONLY, mIsFileOnlyMode);
                editor.commit();
            }
        }

        super.onDestroy();
    }

    /**
     * init the title bar of the 'File Explorer' page
     */
    private void initTitleBar() {
        // The soft keyboard is not allowed to resize or pan the layout when the search field takes
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        ActionBar actionBar = getSupportActionBar();
        // The action bar shows only the custom view inflated below; the toolbar insets are zeroed
        // so it spans the full width.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View mActionBarView = getLayoutInflater().inflate(R.layout.actionbar_fileexplorer, null);
        actionBar.setCustomView(mActionBarView);
        Toolbar parent = (Toolbar)mActionBarView.getParent();
        if (parent != null) {
            parent.setContentInsetsAbsolute(0, 0);
        }

        mSearchButton = (ImageButton)mActionBarView.findViewById(R.id.searchButton);
        mEditText = (EditText)mActionBarView.findViewById(R.id.editText);
        mSearchBackgroud = (LinearLayout)mActionBarView.findViewById(R.id.searchBackgroudId);
        // The search field stays hidden until the search button opens the search bar.
        mEditText.setVisibility(View.INVISIBLE);
        mEditText.addTextChangedListener(new SearchTextWatcher());
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        mSearchHint = (LinearLayout)mActionBarView.findViewById(R.id.searchHint);
        mSearchHintText = (TextView)mActionBarView.findViewById(R.id.sm_default_text_hint);
        mTitleText = (TextView)mActionBarView.findViewById(R.id.textView);

        // init controller status
        mSearchButton.setVisibility(View.VISIBLE);
        mSearchBackgroud.setVisibility(View.INVISIBLE);

        // Only the resource ids are applied to the button; the drawables are also loaded here.
        mSearchDrawable = getResources().getDrawable(R.drawable.search_selector);
        mSearchDrawableId = R.drawable.search_selector;
        mCloseDrawable = getResources().getDrawable(R.drawable.search_close_selector);
        mColseDrawableId = R.drawable.search_close_selector;

        mSearchButton.setBackgroundResource(mSearchDrawableId);
        mIsSearchMode = false;

        mSearchProgress = (ProgressBar)mActionBarView.findViewById(R.id.search_progress);

        setSearchButtonClickListener();

        // The keyboard's search action clears mIsAfterTextChanged so the same keyword is searched
        // again, then hides the keyboard; returning false leaves default handling in place.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mIsAfterTextChanged = false;
                    searchByKeyword();
                    mInputManager = (InputMethodManager)mEditText.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                }

                return false;
            }
        });

    }

    /**
     * set the click listener to the search button
     */
    private void setSearchButtonClickListener() {
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips search mode, and the bar, task, results and button area are
                // updated from the new value.
                mIsSearchMode = !mIsSearchMode;
                toggleSearchBarVisibility(mIsSearchMode);
                mInputManager = (InputMethodManager)mEditText.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                interruptTask();
                mSearchResults.clear();
                toggleChangeBtnArea();
                // Opening focuses the field and shows the keyboard; closing hides it and shows the
                // current folder listing, because setShowListAndNotify ignores the search list
                // once mIsSearchMode is false.
                if (mIsSearchMode) {
                    mEditText.requestFocus();
                    mInputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    restoreViewBeforeSearch(false);
                }
            }
        });
    }

    private void toggleSearchBarVisibility(boolean isVisible) {
        if (isVisible) {
            // Called after mIsSearchMode has been set, so this hides the view-mode buttons while
            // searching.
            toggleChangeBtnArea();
            // after click the search button
            mSearchHint.setVisibility(View.VISIBLE);
            mSearchHintText.setText(getSearchHintText());
            mTitleText.setVisibility(View.GONE);
            mEditText.setVisibility(View.VISIBLE);
            mSearchBackgroud.setVisibility(View.VISIBLE);

            mSearchButton.setPressed(false);
            mSearchButton.setBackgroundResource(mColseDrawableId);
            // List items stay disabled while the search bar is open until a search result or an
            // emptied keyword is shown.
            setViewUnClickable();
        } else {
            mSearchHint.setVisibility(View.GONE);
            mTitleText.setVisibility(View.VISIBLE);
            mEditText.setVisibility(View.INVISIBLE);
            mSearchBackgroud.setVisibility(View.INVISIBLE);
            mSearchProgress.setVisibility(View.GONE);

            mSearchButton.setPressed(false);
            mSearchButton.setBackgroundResource(mSearchDrawableId);

            // Clearing the text fires the text watcher, but searchByKeyword returns at once
            // because mIsSearchMode is already false in both callers.
            mEditText.setText("");
            mOldKeyword = DEFAULT_KEYWORD;
            setViewClickable();
        }
    }

    /**
     * get the hint text that will be shown in the search bar. It depends on
     * whether the file-only mode is active.
     *
     * @return the hint text
     */
    private String getSearchHintText() {
        // The hint names all files in file-only mode and files and folders otherwise, matching
        // what the search covers.
        String searchHintText = mIsFileOnlyMode
                ? getResources().getString(R.string.sm_all_file) : getResources().getString(R.string.sm_all_file_folder);
        return searchHintText;
    }

    /**
     * search files or directories according to query, which is the key the
     * search button clicked, inquires match files throw a thread and set result
     * to FileListArr, notify UI do Change
     */
    private void searchByKeyword() {
        // Text changes outside search mode, such as clearing the field on close, start no search.
        if (!mIsSearchMode) {
            return;
        }
        String keyword = Preconditions.checkNotNull(mEditText).getText().toString();
        // convert the keyword to lower case and strip leading and trailing whitespace
        keyword = keyword.toLowerCase(Locale.getDefault());
        keyword = keyword.replaceAll("^[\\s]*", "");
        keyword = keyword.replaceAll("[\\s]*$", "");

        // An empty keyword cancels the search, shows the hint and the full listing, then disables
        // item clicks again because the search bar is still open.
        if (keyword.length() == 0) {
            interruptTask();
            // when the key word is empty then back to the before serach activity
            mSearchHint.setVisibility(View.VISIBLE);
            mSearchHintText.setText(getSearchHintText());
            mSearchProgress.setVisibility(View.GONE);
            mSearchResults.clear();
            restoreViewBeforeSearch(true);
            mOldKeyword = "";
            setViewUnClickable();
        } else { // keyword.trim().length() > 0
            mSearchHint.setVisibility(View.GONE);
            // Only text-watcher searches skip a repeat; for example typing "rep" and then pressing
            // the keyboard search key with "rep" still runs the search again.
            if (mIsAfterTextChanged) {
                if (keyword.equals(mOldKeyword) && !keyword.equals("")) {
                    return;
                }
            }
            mOldKeyword = keyword;

            // search the match files and folders
            if (keyword.length() > 0) {
                if (mSearchProgress.getVisibility() != View.VISIBLE) {
                    mSearchProgress.setVisibility(View.VISIBLE);
                }

                interruptTask();
                mSearchResults.clear();

                // File-only mode searches from the top level; otherwise the search covers the
                // current folder.
                String searchPath = mIsFileOnlyMode ? DEFAULT_PATH : mCurrentPath;
                mTask = new GetSearchResultsTask(searchPath, keyword).execute();
            } else {
                interruptTask();
                restoreViewBeforeSearch(true);
            }
        }
    }

    /**
     * Exact string comparison against the root entries; a path with a trailing separator would not
     * match.
     */
    private boolean isRootDir(String path) {
        for (FileInfo fileInfo : mRootPaths) {
            if (path.equals(fileInfo.getFilePath())) {
                return true;
            }
        }
        return false;
    }

    private void toggleChangeBtnArea() {
        if (mIsSearchMode) {
            Preconditions.checkNotNull(mChangeBtnArea).setVisibility(View.GONE);
        } else {
            Preconditions.checkNotNull(mChangeBtnArea).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the views whose mode flag is set are disabled, which in practice is the one currently
     * shown.
     */
    private void setViewUnClickable() {
        if (mIsListViewMode) {
            Preconditions.checkNotNull(mListView).setEnabled(false);
        }
        if (mIsGridViewMode) {
            Preconditions.checkNotNull(mGridView).setEnabled(false);
        }
        if (mIsFileOnlyMode) {
            Preconditions.checkNotNull(mFileOnly).setEnabled(false);
        }
    }

    private void setViewClickable() {
        if (mIsListViewMode) {
            Preconditions.checkNotNull(mListView).setEnabled(true);
        }
        if (mIsGridViewMode) {
            Preconditions.checkNotNull(mGridView).setEnabled(true);
        }
        if (mIsFileOnlyMode) {
            Preconditions.checkNotNull(mFileOnly).setEnabled(true);
        }
    }

    /**
     * The FileExplorerUtil flag is raised even when no task is running; a cancelled task's
     * onPostExecute effects are skipped through isCancelled.
     */
    private void interruptTask() {
        mFileExplorerUtil.setIsCancelled(true);
        if (mTask == null || mTask.getStatus() != AsyncTaskWithTPE.Status.RUNNING) {
            return;
        }

        mTask.cancel(true);
        mTask = null;
    }

    /**
     * Every edit to the search field calls searchByKeyword, which cancels the previous search task
     * before starting a new one.
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            mIsAfterTextChanged = true;
            searchByKeyword();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * back to the activity before search action
     *
     * @param isShowAll show all the files and folders if true, else return the
     *            search result before the action
     */
    private void restoreViewBeforeSearch(boolean isShowAll) {
        // isShowAll is passed on to setShowListAndNotify, where true shows the folder or storage
        // listing and false shows the search results if search mode is still on.
        updateViewAndSetAdapter();
        setShowListAndNotify(isShowAll);
    }

    /**
     * deal with the folders in search results
     *
     * @param path folder on click
     */
    private void onClickSearchResultsFolder(String path) {
        // Search mode is turned off before toggleSearchBarVisibility so the text-clearing there
        // does not start a search.
        mIsSearchMode = false;

        // A folder picked from file-only search results switches to list mode, since the file-only
        // view has no folders to browse.
        if (mIsFileOnlyMode) {
            mIsListViewMode = true;
            mIsGridViewMode = false;
            mIsFileOnlyMode = false;
        }
        updateViewAndSetAdapter();
        toggleSearchBarVisibility(mIsSearchMode);
        mInputManager = (InputMethodManager)mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        interruptTask();
        mSearchResults.clear();
        toggleChangeBtnArea();
        mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        mTask = new GetFilesInPathTask(path, false).execute();
    }

    /**
     * decide which result to show: the search result or the result in the
     * current path.
     *
     * @param isShowAll true to show the the result in the current path
     */
    private void setShowListAndNotify(boolean isShowAll) {
        ArrayList<FileInfo> showResultArr;

        // Search results are shown only in search mode when the caller asks for them; the progress
        // spinner is hidden because the results have arrived.
        if (mIsSearchMode && !isShowAll) {
            showResultArr = mSearchResults;
            mAdapter.setShowSearchResult(true);
            mSearchProgress.setVisibility(View.INVISIBLE);
        } else {
            mAdapter.setShowSearchResult(false);
            // Non-search views clear the adapter's keyword.
            mAdapter.setKeyWord("");
            if (mIsFileOnlyMode) {
                // In file-only mode the storage list is shown unless the file-only view is GONE,
                // in which case the folder listing is used.
                showResultArr = Preconditions.checkNotNull(mFileOnly).getVisibility() == View.GONE ? mFilesInCurrentPath
                        : mAllFilesInStorage;
            } else {
                showResultArr = mFilesInCurrentPath;
            }
        }
        // The views are re-enabled here, ending the disabled period that started with an item
        // click or search.
        setViewClickable();
        mAdapter.setResults(showResultArr);
        mAdapter.notifyDataSetChanged();
        // An empty list swaps the views for the no-file page.
        if (isShowNoFileView(showResultArr)) {
            return;
        }
    }

    /**
     * use to get the mAllFilesInStorage
     */
    private class GetAllFilesInStorageTask extends AsyncTaskWithTPE<Void, Void, ArrayList<FileInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is cleared and the cancel flag lowered before the scan; the progress dialog
            // cannot be cancelled by the user.
            mAllFilesInStorage.clear();
            mFileExplorerUtil.setIsCancelled(false);
            mProgress = DialogFactory.createAddImageNoCancel(FileExplorerActivity.this);
            mProgress.show(Preconditions.checkNotNull(mFm), FMTAG_PROGRESS_TAG);
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(Void... params) {

            // The scan result replaces the field from the background thread and is also returned
            // to onPostExecute.
            mAllFilesInStorage = mFileExplorerUtil.getAllFilesInStorage();
            return mAllFilesInStorage;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // A cancelled scan only dismisses its dialog, leaving mAlreadyCreateAllFilesList false
            // so the next file-only switch scans again.
            if (mProgress != null) {
                if (mProgress.getShowsDialog()) {
                    mProgress.dismiss();
                    mProgress = null;
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<FileInfo> results) {
            super.onPostExecute(results);
            // Only a completed scan marks the storage list as built, which lets later searches use
            // getSearchResultsInList.
            if (!isCancelled()) {
                if (mProgress != null) {
                    if (mProgress.getShowsDialog()) {
                        mProgress.dismiss();
                        mProgress = null;
                    }
                }
                setShowListAndNotify(true);
                mAlreadyCreateAllFilesList = true;
            }
        }
    }

    /**
     * use to update the nessary view elemnt.
     */
    public void updateViewAndSetAdapter() {
        // All six views are required; Preconditions.checkNotNull fails early if a view id is
        // missing from the layout.
        ListView listView = Preconditions.checkNotNull(mListView);
        GridView gridView = Preconditions.checkNotNull(mGridView);
        ListView fileOnly = Preconditions.checkNotNull(mFileOnly);
        ImageButton listBtn = Preconditions.checkNotNull(mListView_btn);
        ImageButton gridBtn = Preconditions.checkNotNull(mGridView_btn);
        ImageButton fileBtn = Preconditions.checkNotNull(mFileOnly_btn);

        // Each mode block detaches the adapter from the other two views and sets the button icons;
        // if several flags were true the later block wins.
        if (mIsListViewMode) {
            mAdapter.setShowListView(true);
            mAdapter.setShowGridView(false);
            mAdapter.setShowFileOnly(false);
            mAdapter.setShowSearchResult(false);
            gridView.setAdapter(null);
            fileOnly.setAdapter(null);
            listView.setAdapter(mAdapter);
            gridView.setVisibility(View.GONE);
            fileOnly.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            listBtn.setImageResource(R.drawable.sm_listview_pressed_selector);
            gridBtn.setImageResource(R.drawable.sm_icon_show_selector);
            fileBtn.setImageResource(R.drawable.sm_icon_file_list_selector);
        }

        if (mIsGridViewMode) {
            mAdapter.setShowListView(false);
            mAdapter.setShowGridView(true);
            mAdapter.setShowFileOnly(false);
            mAdapter.setShowSearchResult(false);
            listView.setAdapter(null);
            fileOnly.setAdapter(null);
            gridView.setAdapter(mAdapter);
            listView.setVisibility(View.GONE);
            fileOnly.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            listBtn.setImageResource(R.drawable.sm_listview_selector);
            gridBtn.setImageResource(R.drawable.sm_icon_show_pressed_selector);
            fileBtn.setImageResource(R.drawable.sm_icon_file_list_selector);
        }

        if (mIsFileOnlyMode) {
            mAdapter.setShowListView(false);
            mAdapter.setShowGridView(false);
            mAdapter.setShowFileOnly(true);
            mAdapter.setShowSearchResult(false);
            listView.setAdapter(null);
            gridView.setAdapter(null);
            fileOnly.setAdapter(mAdapter);
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            fileOnly.setVisibility(View.VISIBLE);

            listBtn.setImageResource(R.drawable.sm_listview_selector);
            gridBtn.setImageResource(R.drawable.sm_icon_show_selector);
            fileBtn.setImageResource(R.drawable.sm_icon_file_list_pressed_selector);
        }
    }

    /**
     * use to update the nessary view element after the search action excute.
     */
    private void updateViewAndSetAdapterWhenSearch() {
        // Search results always appear in the list view, whatever the chosen mode, and the adapter
        // is emptied before rebinding.
        ListView listView = Preconditions.checkNotNull(mListView);
        GridView gridView = Preconditions.checkNotNull(mGridView);
        ListView fileOnly = Preconditions.checkNotNull(mFileOnly);

        mAdapter.setResults(null);
        if (mIsSearchMode) {
            mAdapter.setShowListView(true);
            mAdapter.setShowGridView(false);
            mAdapter.setShowFileOnly(false);
            mAdapter.setShowSearchResult(true);
            gridView.setAdapter(null);
            fileOnly.setAdapter(null);
            listView.setAdapter(mAdapter);
            gridView.setVisibility(View.GONE);
            fileOnly.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * use to get the mFilesInCurrentPath
     */
    private class GetFilesInPathTask extends AsyncTaskWithTPE<String, Void, ArrayList<FileInfo>> {
        private String pathThis;

        /**
         * Passed to getFilesOrFoldersInPath; every caller here passes false.
         */
        private boolean isFileOnlyThis = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Lowers the cancel flag that interruptTask may have raised for the previous task.
            mFileExplorerUtil.setIsCancelled(false);
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(String... params) {
            // at the root path, get all the Dirs includes the external card and
            // SD card
            if (pathThis.equals(DEFAULT_PATH)) {
                // At the top level the root entries are copied rather than read from disk, so
                // later changes to mRootPaths do not alter the shown list.
                return new ArrayList<FileInfo>(mRootPaths);
            } else {
                // The listing is built apart from mFilesInCurrentPath, which the shown adapter
                // still uses; onPostExecute stores it in the field.
                return mFileExplorerUtil.getFilesOrFoldersInPath(pathThis, isFileOnlyThis);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<FileInfo> results) {
            super.onPostExecute(results);
            if (!isCancelled()) {
                // Only a listing that was not cancelled replaces mFilesInCurrentPath, which
                // setShowListAndNotify then shows. A cancelled listing leaves the old view in place.
                mFilesInCurrentPath = results;
                setShowListAndNotify(true);
            }
        }

        public GetFilesInPathTask(String path, boolean isFileOnly) {
            pathThis = path;
            isFileOnlyThis = isFileOnly;
        }
    }

    /**
     * use to get the mSearchResults
     */
    private class GetSearchResultsTask extends AsyncTaskWithTPE<String, Void, ArrayList<FileInfo>> {
        /**
         * Captured when the task is built, so the search runs with the keyword and path current at
         * that moment.
         */
        private String keywordThis;
        private String searchPathThis;

        public GetSearchResultsTask(String searchPath, String keyword) {
            searchPathThis = searchPath;
            keywordThis = keyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Search mode is forced on when the task starts, and old results are dropped.
            mIsSearchMode = true;
            mSearchResults.clear();
            mFileExplorerUtil.setIsCancelled(false);
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(String... params) {
            // searching the prepared list of all files in storage is faster
            // than walking the file system
            if (mAlreadyCreateAllFilesList) {
                // Both variants take the same path and keyword; the result replaces mSearchResults
                // on the background thread.
                mSearchResults = mFileExplorerUtil.getSearchResultsInList(searchPathThis, keywordThis);
            } else {
                mSearchResults = mFileExplorerUtil.getSearchResults(searchPathThis, keywordThis);
            }
            return mSearchResults;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList<FileInfo> results) {
            super.onPostExecute(results);
            // The keyword is handed to the adapter even when the task was cancelled.
            mAdapter.setKeyWord(keywordThis);

            if (!isCancelled()) {
                // The adapter is moved to the list view in search mode, then the search results
                // are shown.
                updateViewAndSetAdapterWhenSearch();
                setShowListAndNotify(false);
            }
        }
    }

    /**
     * back to the before activity if there is not files or folders
     */
    private void backFromNoFilFolder() {
        // When the empty-folder page is showing, all three views are GONE, so the mode's view is
        // restored before the next listing arrives.
        if (Preconditions.checkNotNull(mNoFileView).getVisibility() == View.VISIBLE) {
            updateViewAndSetAdapter();
        }
    }

    /**
     * show the no file or folder page
     */
    private boolean isShowNoFileView(ArrayList<FileInfo> srcArr) {
        // when no files or folders, don't show the filer view, give a hint
        // with no folder in this path
        if (srcArr.size() == 0) {
            Preconditions.checkNotNull(mListView).setVisibility(View.GONE);
            Preconditions.checkNotNull(mGridView).setVisibility(View.GONE);
            Preconditions.checkNotNull(mFileOnly).setVisibility(View.GONE);
            Preconditions.checkNotNull(mNoFileView).setVisibility(View.VISIBLE);
            return true;
        } else {
            // A non-empty list only hides the no-file page; it does not make any view visible
            // again, which is left to updateViewAndSetAdapter.
            Preconditions.checkNotNull(mNoFileView).setVisibility(View.GONE);
            return false;
        }
    }
}
