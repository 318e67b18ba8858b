/*
 * Lets the user pick JPEG photos from the device's MediaStore in a grid and passes their URIs on.
 * onCreate reads the launch extras and cancels unless it was started for fax send or with a start
 * class. It then configures the global ImageLoader, registers a receiver for media broadcasts and
 * starts AddImageInfoTask, which fills mImageInfoList from three image collections in the
 * background. Grid taps first pass verifyImage, which rejects ids that the thumbnail decoder
 * recorded in mErrorImageList. Done turns the selected positions into URI strings, checks each one
 * can be read, and then returns them or starts the start class. Media broadcasts, the
 * file-not-found dialog's dismissal and a result code of 10 all reload the list through
 * refreshSelectActivityLayout.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.filer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The layout comes from the AndroidLayout annotation. Fields marked AndroidView are never assigned
 * in this class's code, so each use reads them through Preconditions.checkNotNull or a null check.
 */
@AndroidLayout(R.layout.activity_photo_select)
public class PhotoSelectActivity
        extends ActivityBase
        implements AlertDialogFragment.OnDismissListener {

    private static final String TAG = "tag" + PhotoSelectActivity.class.getSimpleName();

    /**
     * These fragment tags identify the dialogs. onDismiss compares a dismissed dialog's tag with
     * them, and only FMTAG_DIALOG_FILE_NOT_FOUND causes a reload.
     */
    private static final String FMTAG_IMAGE_WRONG_DIALOG =
            "fmtag.image.wrong" + PhotoSelectActivity.class.getSimpleName();
    private static final String FMTAG_ADD_IMAGE_PROGRESS =
            "fmtag.add.image.progress" + PhotoSelectActivity.class.getSimpleName();
    private static final String FMTAG_DIALOG_FILE_NOT_FOUND =
            "tag.dialog.file.not.found." + PhotoSelectActivity.class.getSimpleName();

    private Context mContext = null;
    private ActionBar mActionBar;
    @AndroidView(R.id.photo_select_no_image)
    private View mNoImageView = null;
    private View mDoneButtonView = null;
    private TextView mDoneButton = null;
    private ImageAdapter mAdapter;
    @AndroidView(R.id.photo_select_grid)
    private GridView mGridView = null;
    private ContentResolver mContentResolver;
    private AddImageInfoTask mTask;
    /**
     * True while mReceiver is registered. createAndRegisterReceiver sets it, onStop clears it, and
     * onStart and onStop read it so that registering and unregistering alternate.
     */
    private boolean mIsRegisteredOrNot = false;
    private BroadcastReceiver mReceiver = null;

    /**
     * Set from the "isFromFaxSendActivity" extra. When true, Done returns the URIs as this
     * activity's result instead of starting mStartClass.
     */
    private boolean mIsFromFaxSendActivity = false;
    /**
     * Taken from the "passData" extra and forwarded unchanged to mStartClass.
     */
    private Bundle mPassData;
    private Class<?> mStartClass;
    private Intent mFromIntent;
    private FragmentManager fm = Preconditions.checkNotNull(getSupportFragmentManager());


    /**
     * Written by the background task and handed to the adapter in onPostExecute. Grid positions
     * index into it.
     */
    private List<ImageInfo> mImageInfoList = new ArrayList<ImageInfo>();

    /**
     * Content URI strings built from the selection on Done. onResume and
     * refreshSelectActivityLayout both empty it.
     */
    private ArrayList<String> mSelectedUriList = new ArrayList<String>();
    /**
     * Grid positions of the selected images, copied from the adapter.
     */
    private List<Integer> mSelectedFlagList = new ArrayList<Integer>();
    /**
     * Synchronized because the decoder adds to it on ImageLoader worker threads while verifyImage
     * reads it on the UI thread. Entries are loader URIs whose MediaStore thumbnail came back
     * null.
     */
    private List<String> mErrorImageList = Collections.synchronizedList(new ArrayList<String>());

    private int mMaxMemroy = (int)(Runtime.getRuntime().maxMemory());
    /**
     * The thumbnail cache gets one eighth of the maximum heap. For example, 268435456 bytes of
     * heap gives a 33554432-byte cache.
     */
    private int mMacCacheMemory = mMaxMemroy / 8;
    private LruMemoryCache mLruMemoryCache = new LruMemoryCache(mMacCacheMemory);
    /**
     * onCreate sets inSampleSize to 2, so thumbnails are decoded at half their width and height,
     * which is a quarter of the pixels.
     */
    private BitmapFactory.Options mThumbnailOptions = new BitmapFactory.Options();
    private static PhotoSelectActivity myself = new PhotoSelectActivity();

    public PhotoSelectActivity(Context context) {
        this.mContext = context;
    }

    public PhotoSelectActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is locked to portrait unless the activity_orientation resource is true.
        if (!getResources().getBoolean(R.bool.activity_orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mThumbnailOptions.inSampleSize = 2;
        Context app = Preconditions.checkNotNull(super.getApplicationContext());
        mContentResolver = app.getContentResolver();

        // ImageLoader is a process-wide singleton. It is initialised here and destroyed in
        // onDestroy, so the next creation of this activity can initialise it again.
        initImageLoader();

        mFromIntent = getIntent();
        if (mFromIntent != null) {
            mIsFromFaxSendActivity = mFromIntent.getBooleanExtra("isFromFaxSendActivity", false);
            mPassData = mFromIntent.getBundleExtra("passData");
            mStartClass = (Class<?>) mFromIntent.getSerializableExtra("startClass");
        }

        // With neither a fax caller nor a start class, Done would have nowhere to send the URIs.
        // The method returns before the receiver is registered, so mIsRegisteredOrNot stays false
        // and mReceiver stays null.
        if ((!mIsFromFaxSendActivity) && (mStartClass == null)) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        mActionBar = Preconditions.checkNotNull(getSupportActionBar(),"can not get the actionBar");
        Preconditions.checkNotNull(mActionBar).show();
        Preconditions.checkNotNull(mActionBar).setDisplayShowHomeEnabled(false);

        // The order matters. initView must create mAdapter before the task runs, because
        // onPostExecute hands the list to mAdapter through checkNotNull.
        createAndRegisterReceiver();

        initView();
        mTask = new AddImageInfoTask();
        mTask.setDialogFragment(DialogFactory.createAddImageNoCancel(this));
        mTask.setDialogTag(FMTAG_ADD_IMAGE_PROGRESS);
        mTask.setFragmentManager(fm);
        mTask.execute();
    }

    private void initImageLoader() {
        // The loader itself caches nothing in memory or on disk. Real thumbnails are cached by the
        // decoder in mLruMemoryCache. RGB_565 uses 2 bytes per pixel instead of 4.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.device_icon_to_do_switch_thumb)
                .showImageOnFail(2131165716)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();

        // Whatever URI it is given, this downloader returns the same drawable resource. The
        // decoder decodes it only when MediaStore has no thumbnail.
        ImageDownloader downloader
                = new ImageDownloader() {
            @Override
            public InputStream getStream(String imageUri, Object extra) throws IOException {
                return getApplicationContext().getResources()
                        .openRawResource(R.drawable.device_icon_to_do_switch_thumb);
            }
        };

        ImageDecoder decoder
                = new ImageDecoder() {
            @Override
            public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
                InputStream imageStream;
                imageStream = decodingInfo.getDownloader().getStream(
                        decodingInfo.getOriginalImageUri(),
                        decodingInfo.getExtraForDownloader());
                Bitmap bitmap = null;
                try {
                String key = decodingInfo.getOriginalImageUri();
                Bitmap memoryCache = mLruMemoryCache.get(key);

                if (memoryCache != null) {
                    bitmap = memoryCache;
                } else {
                    ContentResolver cr = mContentResolver;
                    // Falls back to the application's resolver if mContentResolver has not been
                    // set yet.
                    if (cr == null) {
                        Context app = Preconditions.checkNotNull(getApplicationContext());
                        cr = app.getContentResolver();
                    }
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr,
                            Long.decode(decodingInfo.getOriginalImageUri()),
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            mThumbnailOptions);

                    // A null thumbnail marks the image as bad for verifyImage, and the placeholder
                    // stream is decoded in its place. Only real thumbnails are cached, so a failed
                    // id is asked for again on its next display.
                    if (bitmap == null) {
                        // The contains check keeps one entry per URI when the same image is
                        // decoded again.
                        if (!mErrorImageList.contains(decodingInfo.getOriginalImageUri())) {
                            mErrorImageList.add(decodingInfo.getOriginalImageUri());
                        }
                        bitmap = BitmapFactory.decodeStream(imageStream);
                    } else {
                        mLruMemoryCache.put(key, bitmap);
                    }
                }
                } finally {
                    if (imageStream != null) {
                        imageStream.close();
                    }
                }
                return bitmap;
            }
        };

        // Up to five threads decode in parallel, and these call the decoder above concurrently.
        // denyCacheImageMultipleSizesInMemory keeps one size per URI in the loader's memory cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .threadPoolSize(5)
                .imageDownloader(downloader)
                .imageDecoder(decoder)
                .denyCacheImageMultipleSizesInMemory()
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    private void createAndRegisterReceiver() {
        // Reloads the grid when storage is mounted, unmounted or ejected, or when a media scan
        // starts or finishes. Nothing happens until initView has created mAdapter. Exceptions are
        // printed so that a failed reload cannot crash the broadcast callback.
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (action == null) {
                    return;
                }
                if (isNeedReload(action)) {
                    if (mAdapter != null) {
                        Preconditions.checkNotNull(mNoImageView).setVisibility(View.GONE);
                        try {
                            mSelectedFlagList = mAdapter.getSelectedFlagList();
                            refreshSelectActivityLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            private boolean isNeedReload(String action) {
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    return true;
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    return true;
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    return true;
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                    return true;
                } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    return true;
                }
                return false;
            }
        };

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data URI, and an IntentFilter without a data scheme
        // matches only intents that have no data, so without this line none of these actions would
        // arrive.
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);
        mIsRegisteredOrNot = true;
    }

    private void initView() {
        mAdapter = new ImageAdapter(this);

        // Setup "No Image View"
        Preconditions.checkNotNull(mNoImageView).setVisibility(View.GONE);

        // Setup GridView
        Preconditions.checkNotNull(mGridView).setAdapter(mAdapter);
        Preconditions.checkNotNull(mGridView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
                        // The position indexes mImageInfoList, which is the same list
                        // onPostExecute gave the adapter.
                        ImageInfo imageInfo = mImageInfoList.get(position);

                        // An image whose thumbnail failed cannot be selected. The wrong-image
                        // dialog is shown and the selection stays as it was.
                        boolean isCorrectImage = verifyImage(imageInfo);
                        if (!isCorrectImage) {
                            AlertDialogFragment wrongFileDialog = DialogFactory.createImageIsWrongDialog(PhotoSelectActivity.this);
                            wrongFileDialog.show(fm, FMTAG_IMAGE_WRONG_DIALOG);
                            return;
                        }

                        mAdapter.onClickGridView(position);
                        // Done is enabled only while at least one position is selected, so an
                        // empty selection never reaches onDoneClicked.
                        if (mAdapter.getSelectedFlagList().size() > 0) {
                            Preconditions.checkNotNull(mDoneButtonView).setEnabled(true);
                            Preconditions.checkNotNull(mDoneButton).setEnabled(true);
                        } else {
                            Preconditions.checkNotNull(mDoneButtonView).setEnabled(false);
                            Preconditions.checkNotNull(mDoneButton).setEnabled(false);
                        }
                    }
                });
    }

    @SuppressLint({ "InlinedApi", "NewApi", "InflateParams" })
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // One item, always shown, whose action view is the inflated Done button. It starts
        // disabled because nothing is selected yet.
        MenuItem item = menu.add(0, 0, 0, "");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        LayoutInflater li = LayoutInflater.from(this);
        View v = li.inflate(R.layout.actionbar_done_button, null);
        mDoneButtonView = v.findViewById(R.id.done_button_layout);
        mDoneButton = (TextView) v.findViewById(R.id.done_txtview);
        Preconditions.checkNotNull(mDoneButtonView).setEnabled(false);
        Preconditions.checkNotNull(mDoneButton).setEnabled(false);
        // The click listener is set on the layout view, not on the text view inside it.
        Preconditions.checkNotNull(mDoneButtonView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDoneClicked(view);
            }
        });

        MenuItemCompat.setActionView(item, v);

        return super.onCreateOptionsMenu(menu);
    }

    private boolean verifyImage(ImageInfo imageInfo) {
        boolean isCheckCorrect = true;
        // The id is compared as a decimal string with the decoder's failed keys; for example, id
        // 42 is looked up as "42". An image that has not been decoded yet passes the check.
        if (mErrorImageList.contains(String.valueOf(imageInfo.getId()))) {
            isCheckCorrect = false;
        }

        return isCheckCorrect;
    }

    public void onDoneClicked(View v) {
        // Each selected position is mapped to its image's full URI in selection order. For
        // example, selection [3, 0] appends the URIs of items 3 and 0.
        mImageInfoList = Preconditions.checkNotNull(mAdapter).getImageInfoList();
        mSelectedFlagList = Preconditions.checkNotNull(mAdapter).getSelectedFlagList();
        int selectFileCount = mSelectedFlagList.size();
        for (int i = 0; i < selectFileCount; i++) {
            int position = mSelectedFlagList.get(i);
            ImageInfo imageInfo = mImageInfoList.get(position);
            String uri = imageInfo.getFullUri().toString();
            mSelectedUriList.add(uri);
        }

        //if src files are not exists
        if (!isSrcFilesExists(mSelectedUriList)) {
            AlertDialogFragment edideSrcFileNotFoundErrorDialog = DialogFactory.createEditSrcFileNotFoundErrorDialog(this);
            edideSrcFileNotFoundErrorDialog.show(fm, FMTAG_DIALOG_FILE_NOT_FOUND);
            return;
        }

        if (mIsFromFaxSendActivity) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("imageUri", mSelectedUriList);
            // The fax caller receives the URI list under "imageUri" with the PHOTO_RESULT code.
            setResult(FilerMainActivity.ResultCodeFrom.PHOTO_RESULT.getCode(), intent);
            finish();
        } else if (mStartClass != null) {
            // Forwards passData and the URIs to the start class with request code 10.
            // onActivityResult reloads the grid only when the result code is also 10. A failure to
            // launch cancels and finishes this activity.
            if (mSelectedUriList.size() != 0) {
                Intent intent = new Intent(PhotoSelectActivity.this, mStartClass);
                intent.putExtra("passData", mPassData);
                intent.putStringArrayListExtra("imageUri", mSelectedUriList);

                try {
                    startActivityForResult(intent, 10);
                } catch (ActivityNotFoundException e) {
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
            }
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

    }

    @Override
    protected void onResume() {
        // The list is cleared before super.onResume, so each visit builds the URI list fresh on
        // Done.
        mSelectedUriList.clear();
        super.onResume();
        super.returnTopActivity(this, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must be 10 for the grid to be rebuilt after
        // the started activity returns.
        if (10 == requestCode && 10 == resultCode) {
            refreshSelectActivityLayout();
        }
    }

    @Override
    public void onBackPressed() {
        // The caller always sees RESULT_CANCELED when the user backs out.
        setResult(RESULT_CANCELED, new Intent());
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers again only after onStop has unregistered. The mReceiver check stops this from
        // happening when onCreate returned early.
        if (!mIsRegisteredOrNot && mReceiver != null) {
            createAndRegisterReceiver();
        }
    }

    @Override
    protected void onStop() {
        // The flag prevents a second unregister. Registration happens in onCreate and onStart.
        if (mIsRegisteredOrNot) {
            safeUnregisterReceiver(mReceiver);
            mIsRegisteredOrNot = false;
        }
        // The cache is cleared on every stop, so thumbnails are decoded again when the activity
        // comes back.
        clearLruMemoryCache();
        super.onStop();
    }

    private void safeUnregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null) {
            // Exceptions from unregistering are swallowed, such as the IllegalArgumentException
            // Android throws for a receiver that is not registered.
            try {
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                //nop
            }
        }
    }

    private void clearLruMemoryCache() {
        mLruMemoryCache.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Destroying the singleton lets the next onCreate initialise it with a fresh decoder bound
        // to that instance.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /**
     * Does nothing without an adapter or view, or while finishing. Otherwise it shows the no-image
     * view exactly when the adapter reports no items.
     */
    private void showNoImageViewIfListEmpty() {
        if (mAdapter == null) {
            return;
        }
        if (mNoImageView == null) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        if (mAdapter.getCount() <= 0) {
            mNoImageView.setVisibility(View.VISIBLE);
        } else {
            mNoImageView.setVisibility(View.GONE);
        }
    }

    private void addImageUriCall() throws InterruptedException {
        // Rebuilds the list from the external collection and two further named volumes, then
        // orders it with ImageInfo.DateComparator. If the comparator makes sort throw
        // IllegalArgumentException, the error is logged and loading continues.
        mImageInfoList.clear();
        addImageUri(mImageInfoList, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        addImageUri(mImageInfoList, MediaStore.Images.Media.getContentUri("phoneStorage"));
        addImageUri(mImageInfoList, MediaStore.Images.Media.getContentUri("internaldata"));
        try {
            Collections.sort(mImageInfoList, new ImageInfo.DateComparator());
        } catch (IllegalArgumentException e) {
            Log.d(TAG,"collections sort failed!");
        }
    }

    private void addImageUri(List<ImageInfo> imageList, Uri uri) throws InterruptedException {
        ContentResolver cr = mContentResolver;
        Cursor cursor = null;

        try {
            if (cr == null) {
                Context app = Preconditions.checkNotNull(super.getApplicationContext());
                cr = app.getContentResolver();
            }

            // Only JPEG rows are read, in ascending date_modified order. A null cursor or an empty
            // result adds nothing.
            cursor = cr.query(uri, null, "mime_type = 'image/jpeg'", null, "date_modified ASC");
            if ((cursor == null) || !cursor.moveToFirst()) {
                return;
            }

            int count = cursor.getCount();
            int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int imageSizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int imageIdIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);

            for (int i = 0; i < count; i++) {
                Long imageId = cursor.getLong(imageIdIndex);
                int imageFileSize = cursor.getInt(imageSizeIndex);
                String imagePath = cursor.getString(pathIndex);
                Long imageDate = cursor.getLong(dateIndex);

                // Rows with no path, or whose file no longer exists on disk, are skipped. Each
                // remaining row stores its collection URI, id, date taken, size and path.
                if (imagePath != null) {
                    if (new File(imagePath).exists()) {
                        ImageInfo imageInfo = new ImageInfo(uri, imageId, imageDate, imageFileSize, imagePath, "thumb");
                        imageList.add(imageInfo);
                    }
                }
                cursor.moveToNext();

            }
        }  catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"addImageList is failed!");
        }  finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Check whether src files exists or not.
     * @param filePathList
     */
    private boolean isSrcFilesExists(List<String> filePathList) {
        // Each URI is opened and one byte is read. A missing file, an IOException or an empty file
        // (read returning -1) makes the result false and stops the loop. An empty list returns
        // true.
        boolean result = true;
        InputStream inputStream = null;
        for (String filePath : filePathList) {
            try {
                Uri filePathUri = Uri.parse(filePath);
                inputStream = getContentResolver().openInputStream(filePathUri);
                if (inputStream != null && inputStream.read() != -1) {
                    continue;
                } else {
                    result = false;
                    break;
                }
            } catch (final FileNotFoundException e) {
                result = false;
                break;
            } catch (final IOException inputStreamException) {
                result = false;
                break;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (final IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onDismiss(AlertDialogFragment dialog) {
        String dialogTag = dialog.getTag();
        // A dialog with a null tag is reported through TheApp.failThrowable. The equals check
        // below is false for a null tag, so no reload follows.
        if (dialogTag == null) {
            TheApp.failThrowable(
                    TAG,
                    new IllegalArgumentException(" getTag()=null by dialog=" +
                            dialog.getClass().getSimpleName()));
        }

        if (FMTAG_DIALOG_FILE_NOT_FOUND.equals(dialogTag)) {
            refreshSelectActivityLayout();
        }
    }

    private void refreshSelectActivityLayout() {
        // Empties the lists and notifies the adapter so the old grid clears before reloading. The
        // new task shows a non-cancelable progress dialog.
        mImageInfoList.clear();
        mSelectedFlagList.clear();
        mSelectedUriList.clear();
        Preconditions.checkNotNull(mAdapter).notifyDataSetChanged();

        mTask = new AddImageInfoTask();
        mTask.setDialogFragment(DialogFactory.createAddImageNoCancel(this));
        mTask.setDialogTag(FMTAG_ADD_IMAGE_PROGRESS);
        mTask.setFragmentManager(fm);
        mTask.execute();
        // The selection is now empty, so Done is disabled until the user picks again.
        if (Preconditions.checkNotNull(mDoneButtonView).isEnabled()) {
            Preconditions.checkNotNull(mDoneButtonView).setEnabled(false);
            Preconditions.checkNotNull(mDoneButton).setEnabled(false);
        }
    }

    /**
     * Loads images off the UI thread and publishes them on it. doInBackground fills
     * mImageInfoList. Any Throwable other than an interrupt goes to failIntentArgument.
     * onPostExecute shows the no-image view when the list is empty and then hands the list to the
     * adapter.
     */
    private class AddImageInfoTask extends ProgressDialogTaskBase<Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            try {
                addImageUriCall();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Throwable err) {
                PhotoSelectActivity.this.failIntentArgument("unknown error");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (mImageInfoList.size() <= 0) {
                showNoImageViewIfListEmpty();
            }

            ImageAdapter adapter = Preconditions.checkNotNull(mAdapter);
            adapter.setImageInfoList(mImageInfoList);
            adapter.notifyDataSetChanged();
        }
    }

}
