/*
 * Implements the storage service on Dropbox. The access token lives in the activity's private
 * "drop_box_auth" preferences; the authentication methods read or write it, and every worker first
 * initialises the shared client from it. Each operation builds a Callable worker, submits it
 * through executeTask and returns 0 at once. The worker then reports to the callback it captured
 * when it was created. Only the latest future is kept, so the stop methods cancel just the most
 * recent operation. An activity must be set, via startAuthentication or isHasAuthed, before any
 * token is read or written.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obvovan.mfc.brprint_usb.generic.ThreadPoolManager;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.Entity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceCallbackIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.MimeType;
import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.users.FullAccount;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

@SuppressFBWarnings(value = "DMI_THREAD_PASSED_WHERE_RUNNABLE_EXPECTED", justification = "Thread is a Runnable class.")
public class DropBoxUtilityV2 implements StorageServiceIfc {

    private String mAppKey;
    private String mAppSecret;
    /**
     * Supplies the SharedPreferences for the token; if it is not set, getAccessToken and
     * saveAccessToken throw NullPointerException.
     */
    private Activity mActivity;
    /**
     * Each worker copies this when it is created, so a later setCallback does not redirect work
     * already submitted.
     */
    private StorageServiceCallbackIfc mCallback;
    /**
     * The Guava wrapper makes submissions return ListenableFutures that executeTask can attach a
     * cleanup hook to; the cast requires ThreadPoolManager's executor to be an ExecutorService.
     */
    private ListeningExecutorService mExecutor = MoreExecutors.listeningDecorator((ExecutorService) ThreadPoolManager.getExecutor());
    private MyThread mCurrentThread = null;
    /**
     * Holds only the most recently submitted task's future, and this is the one every stop method
     * cancels.
     */
    private ListenableFuture<Boolean> mCurrentFuture = null;

    @Override
    public void startAuthentication(String appKey, String appSecret, Activity activity) {

        this.mActivity = activity;
        this.mAppKey = appKey;
        this.mAppSecret = appSecret;
        // The sign-in flow starts only when no token is stored; if a token is saved, it is reused
        // and no flow opens.
        if (getAccessToken().equals("")) Auth.startOAuth2Authentication(this.mActivity, this.mAppKey);
    }

    @Override
    public boolean isSuccessAuthentication() {
        // A null or empty token from the sign-in flow overwrites the stored token with "", so
        // isHasAuthed then reports false.
        String accessToken = Auth.getOAuth2Token();
        if (accessToken == null || accessToken.equals("")) {
            saveAccessToken("");
            return false;
        } else {
            saveAccessToken(accessToken);
            return true;
        }
    }

    @Override
    public void finishAuthentication() {
        // Applies the same storing rule as isSuccessAuthentication but does not report the
        // outcome.
        String accessToken = Auth.getOAuth2Token();
        if (accessToken == null || accessToken.equals("")) {
            saveAccessToken("");
        } else {
            saveAccessToken(accessToken);
        }
        "".equals(mAppSecret);
    }

    @Override
    public boolean isHasAuthed(String appKey, String appSecret, Activity activity) {
        // Setting the activity here lets the preference lookup work even if startAuthentication
        // was never called; the key and secret are not used.
        mActivity = activity;
        String accessToken = getAccessToken();
        return !accessToken.equals("");
    }

    @Override
    public void setCallback(StorageServiceCallbackIfc callback) {
        this.mCallback = callback;
    }

    @Override
    public int listDirectory(String folderPath) {
        // Root path
        String path = "";
        // Dropbox names the root folder with an empty path rather than "/", so "/" becomes "" and
        // any other value is passed through unchanged.
        if (!"/".equals(folderPath)) {
            path = folderPath;
        } else {
            path = "";
        }

        // The method returns 0 straight away; the listing arrives later through the callback, on
        // an executor thread.
        mCurrentThread = new ListFolderThread(path, mCallback);
        executeTask(mCurrentThread);
        return 0;
    }

    @Override
    public int download(String remotePath, String localPath) {
        mCurrentThread = new DownloadThread(remotePath, localPath, mCallback);
        executeTask(mCurrentThread);

        return 0;
    }

    @Override
    public int getThumbnail(String remotePath, String thumbPath) {
        mCurrentThread = new GetThumbThread(remotePath, thumbPath, mCallback);
        executeTask(mCurrentThread);

        return 0;
    }

    @Override
    public int search(String path, String key) {
        String searchPath = "";
        // Uses the same root mapping as listDirectory.
        if (!"/".equals(path)) {
            searchPath = path;
        } else {
            searchPath = "";
        }

        // SearchThread takes the key first and the path second.
        mCurrentThread = new SearchThread(key, searchPath, mCallback);
        executeTask(mCurrentThread);
        return 0;
    }

    @Override
    public void logout(Activity activity) {
        // Runs on the executor, so the preference write and onLogout happen off the caller's
        // thread. The activity argument is ignored, and the shared client stays built until
        // clearSelfOnExit runs. mCallback must already be set.
        mExecutor.execute(new Runnable() {
            @Override
            public void run(){
                saveAccessToken("");
                mCallback.onLogout();
            }
        });
    }

    private void executeTask(final MyThread task) {
        // Overwrites mCurrentFuture, so a later stop call cancels this task rather than any
        // earlier one that is still running.
        mCurrentFuture = mExecutor.submit(task);
        Futures.addCallback(mCurrentFuture, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
            }
            @Override
            public void onFailure(Throwable t) {
                // Clean Resource.
                task.clear();
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Base worker whose call only initialises the shared client from the stored token, so every
     * subclass calls super.call() first. clear is a no-op hook that subclasses override for
     * cleanup after failure or cancellation.
     */
    private class MyThread implements Callable<Boolean> {
        @Override
        public Boolean call() throws Exception {
            // init builds the client only once, so a changed token takes effect only after
            // clearSelfOnExit.
            DbxClientV2Factory.init(getAccessToken());
            return true;
        }
        public void clear() {
        }
    };

    private class ListFolderThread extends MyThread {

        private String path;
        private StorageServiceCallbackIfc callback;

        public ListFolderThread(String path,
                StorageServiceCallbackIfc callback) {
            this.path = path;
            this.callback = callback;
        }

        @Override
        public Boolean call() throws Exception {
            super.call();

            DbxClientV2 client = DbxClientV2Factory.getDbxClientV2();
            Exception exception = new Exception("DbxClientV2 is null");
            if (client != null) {
                try {
                    // Listing is paged: the first call is followed by listFolderContinue with the
                    // cursor until getHasMore is false, so every entry is gathered before any is
                    // converted. For example, a folder returned in three pages costs three
                    // requests.
                    ListFolderResult result = client.files().listFolder(path);
                    List<Metadata> entries = new ArrayList<>(result.getEntries());
                    while (result.getHasMore()) {
                        result = client.files().listFolderContinue(result.getCursor());
                        entries.addAll(result.getEntries());
                    }
                    List<Entity> mEntities = new ArrayList<>();
                    for(Metadata metadata: entries) {
                        // stopListDirectory interrupts this thread, and the check then drops the
                        // result without calling back.
                        if(Thread.currentThread().isInterrupted()) {
                            return false;
                        }
                        mEntities.add(createEntiry(metadata));
                    }
                    callback.onListing(mEntities);
                    return true;
                } catch (DbxException e) {
                    exception = e;
                }
            }

            callback.onListingFailed(exception);
            return false;
        }
    }

    private class DownloadThread extends MyThread {
        private String path;
        private String savePath;
        private StorageServiceCallbackIfc callback;
        OutputStream outputStream = null;

        public DownloadThread(String path, String savePath,
                              StorageServiceCallbackIfc callback) {
            this.path = path;
            this.savePath = savePath;
            this.callback = callback;
        }

        @Override
        public void clear() {
            super.clear();
            if (outputStream != null) {
                closeStream(outputStream);
                File file = new File(savePath);
                if(file.exists()) {
                    file.delete();
                }
            }
        }

        @Override
        public Boolean call() throws Exception {
            super.call();

            DbxClientV2 client = DbxClientV2Factory.getDbxClientV2();
            if (client == null) {
                callback.onDownloadFailed(new Exception("DbxClientV2 is null"));
                return false;
            }
            try {
                File file = new File(savePath);
                // createNewFile returns false when the file already exists; that is accepted as
                // long as it is a regular file, and FileOutputStream then overwrites it.
                if (!file.createNewFile() && !file.isFile()) throw new IOException("Cannot create new file.");

                outputStream = new FileOutputStream(file);
                // Streams the remote file's content into the local file, blocking until the
                // transfer ends.
                client.files().download(path).download(outputStream);

                // An interrupt seen here returns false without any callback.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                outputStream.flush();
                callback.onDownload();
                return true;

            } catch (DbxException | IOException e) {
                // The stream is closed before the partial file is deleted, then closed again in
                // finally; closeStream accepts both null and a second close.
                closeStream(outputStream);
                File file = new File(savePath);
                if (file.exists()) file.delete();
                callback.onDownloadFailed(e);
            } finally {
                closeStream(outputStream);
            }
            return false;
        }
    }

    private class SearchThread extends MyThread {
        private String key;
        private String path;
        private StorageServiceCallbackIfc callback;

        public SearchThread(String key, String path,
                            StorageServiceCallbackIfc callback) {
            this.key = key;
            this.path = path;
            this.callback = callback;
        }

        @Override
        public Boolean call() throws Exception {
            super.call();

            DbxClientV2 client = DbxClientV2Factory.getDbxClientV2();
            Exception exception = new Exception("DbxClientV2 is null");
            if (client != null) {
                try {
                    // Searches under the folder path for the key and uses only the matches in this
                    // single response.
                    SearchResult result = client.files().search(path, key);
                    List<SearchMatch> matches = result.getMatches();
                    List<Entity> mEntities = new ArrayList<>();
                    for(SearchMatch match: matches) {
                        Metadata metadata = match.getMetadata();
                        Entity entity = createEntiry(metadata);
                        if(Thread.currentThread().isInterrupted()) {
                            return false;
                        }
                        mEntities.add(entity);
                    }
                    callback.onSearch(mEntities);
                    return true;
                } catch (DbxException e) {
                    exception = e;
                }
            }

            callback.onSearchFailed(exception);
            return false;
        }
    }

    private class GetThumbThread extends MyThread {
        private String path;
        private String thumbPath;
        private StorageServiceCallbackIfc callback;
        OutputStream outputStream = null;

        public GetThumbThread(String path, String thumbPath,
                              StorageServiceCallbackIfc callback) {
            this.path = path;
            this.thumbPath = thumbPath;
            this.callback = callback;
        }

        @Override
        public void clear() {
            super.clear();
            if (outputStream != null) {
                closeStream(outputStream);
                File file = new File(thumbPath);
                if(file.exists()){
                    file.delete();
                }
            }
        }


        @Override
        public Boolean call() throws Exception {
            super.call();

            DbxClientV2 client = DbxClientV2Factory.getDbxClientV2();
            Exception exception = new Exception("DbxClientV2 is null");
            if (client != null) {
                try {
                    File file = new File(thumbPath);
                    // Unlike DownloadThread, an existing file at thumbPath counts as an error
                    // here. The resulting IOException leads to the failure path below, which
                    // deletes that existing file.
                    if (!file.createNewFile()) throw new IOException("Cannot create new file.");

                    outputStream = new FileOutputStream(file);
                    // Writes the thumbnail bytes returned by the server into the new file.
                    client.files().getThumbnail(path).download(outputStream);

                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    outputStream.flush();
                    callback.onGetThumbnail(file);
                    return true;

                } catch (DbxException | IOException e) {
                    exception = e;
                } finally {
                    closeStream(outputStream);
                }
            }

            // Reached when an exception was caught; the file is removed whether it was partly
            // written or existed before.
            File file = new File(thumbPath);
            if (file.exists()) file.delete();
            callback.onGetThumbnailFailed(exception);
            return false;
        }
    }

    private class GetAccoutThread extends MyThread {
        private StorageServiceCallbackIfc callback;
        public GetAccoutThread(StorageServiceCallbackIfc callback) {
            this.callback = callback;
        }

        @Override
        public Boolean call() throws Exception {
            super.call();

            DbxClientV2 client = DbxClientV2Factory.getDbxClientV2();
            Exception exception = new Exception("DbxClientV2 is null");
            if (client != null) {
                try {
                    // Fetches the signed-in account and reports its display name; an interrupt
                    // between the fetch and the callback suppresses the report.
                    FullAccount account = client.users().getCurrentAccount();
                    String accountName = account.getName().getDisplayName();
                    if(Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    callback.onGetAccountInfo(accountName);
                    return true;
                } catch (DbxException e) {
                    exception = e;
                }
            }
            callback.onGetAccountInfoFailed(exception);
            return false;
        }
    }

    /**
     * A missing key yields "", and the extra check turns a null into "" as well, so callers can
     * compare with "" directly.
     */
    private String getAccessToken() {
        SharedPreferences prefs = mActivity.getSharedPreferences("drop_box_auth", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");
        return accessToken == null ? "" : accessToken;
    }

    private void saveAccessToken(String accessToken) {
        SharedPreferences prefs = mActivity.getSharedPreferences("drop_box_auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("access_token", accessToken);
        // apply writes to disk in the background, but the in-memory value changes at once, so the
        // next getAccessToken already sees the new token.
        edit.apply();
    }

    /**
     * The parent folder is the display path with the name cut from its end; for example, path
     * "/Photos/a.jpg" with name "a.jpg" gives "/Photos/". This relies on the display path ending
     * with the name.
     */
    private Entity createEntiry(Metadata metadata) {
        Entity mEntity = new Entity();
        mEntity.mFileName = metadata.getName();
        mEntity.mIsDir = metadata instanceof FolderMetadata;
        mEntity.mPath = metadata.getPathDisplay();

        mEntity.mParentFolder = mEntity.mPath.substring(0, mEntity.mPath.length() - mEntity.mFileName.length());
        // Only files get a size, server modified time and the value from
        // MimeType.getExtByFilename. Folders, and any metadata that is neither a folder nor a
        // file, get size 0 and a null MIME value, and their modified time is not set here.
        if (!mEntity.mIsDir && metadata instanceof FileMetadata) {
            FileMetadata fileMetadata = ((FileMetadata) metadata);
            mEntity.mFileSize = fileMetadata.getSize();
            // The date is rendered in Date.toString format, in the device's default time zone.
            mEntity.mModifiedTime = fileMetadata.getServerModified().toString();
            mEntity.mMimeType = (MimeType.getExtByFilename(mEntity.mFileName));
        } else {
            mEntity.mFileSize = 0;
            mEntity.mMimeType = null;
        }
        return mEntity;
    }

    /**
     * Cancels with interruption, which the workers poll through isInterrupted, and then forgets
     * the future, so a second stop call does nothing.
     */
    private void stopCurrentThread() {
        if(mCurrentFuture != null) {
            mCurrentFuture.cancel(true);
        }
        mCurrentFuture = null;
    }

    @Override
    public void stopUpload() {
        stopCurrentThread();
    }

    @Override
    public void stopDownload() {
        stopCurrentThread();
    }

    @Override
    public void stopListDirectory() {
        stopCurrentThread();
    }

    @Override
    public void stopSearch() {
        stopCurrentThread();
    }

    @Override
    public int getTotalCount(String folderPath) {
        return 0;
    }

    @Override
    public int listDirectoryByOffset(String folderPath, int offset) {
        return 0;
    }

    @Override
    public void getAccountInfo() {
        // Like the other operations, this replaces the current future, so a stop method will now
        // cancel this lookup.
        mCurrentThread = new GetAccoutThread(mCallback);
        executeTask(mCurrentThread);
    }

    private void closeStream(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Drops the shared client so that the next worker's init builds a fresh one from whatever
     * token is stored at that point; the stored token itself is left untouched.
     */
    public void clearSelfOnExit() {
        DbxClientV2Factory.clearDbxClientV2();
    }
}
