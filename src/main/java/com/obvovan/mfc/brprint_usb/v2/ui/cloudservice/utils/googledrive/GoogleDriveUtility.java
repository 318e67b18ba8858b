/*
 * Implements the common storage-service interface on top of the Google Drive API. Authentication
 * is handed to an OAuth activity, while listing, search, download and thumbnail requests are each
 * posted to their own lazily started HandlerThread and report back through the callback given to
 * setCallback. Each background task builds a fresh Drive client from the stored credential, pulls
 * every page of matching files, drops trashed ones and converts them into common Entity objects
 * whose path is the Drive self link. Download and thumbnail find a file by that self link again
 * before fetching its bytes. setCallback must come first, since results and failures go through
 * mCallback.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.obvovan.mfc.brprint_usb.generic.ThreadPoolManager;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.Entity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceCallbackIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceIfc;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.TextUtils;

@SuppressWarnings("unused")
public class GoogleDriveUtility implements StorageServiceIfc {

    /**
     * Maps a Drive self link to a file title, and maps a root parent's link to an empty string. It
     * is static, so all instances share it, and getFileList clears and refills it on every call,
     * including the lookups made for download and thumbnail.
     */
    private static Map<String, String> mapParent = Collections.synchronizedMap(new HashMap<String, String>());
    private StorageServiceCallbackIfc mCallback;
    private boolean isSuccessfulLogin = false;
    private Activity mActivity;

    /**
     * One looper thread per kind of operation. Each is created on first use, runs its posted tasks
     * one at a time in order, and is set back to null by the matching stop method so that the next
     * call starts a new thread.
     */
    private HandlerThread mHandlerThreadDownload = null;
    private HandlerThread mHandlerThreadFileList = null;
    private HandlerThread mHandlerThreadSearch = null;
    private HandlerThread mHandlerThreadUpload = null;
    private HandlerThread mHandlerThreadThumbnail = null;

    /* Extract the download link of a google drive File; google documents are exported as PDF */
    private String extractFile2DownloadLink(final File drvieFile) {
        // Null input or any kind other than "drive#file" yields "", which getDownloadFile treats
        // as nothing to fetch. Docs, Sheets and Slides have no direct download URL, so they use
        // the PDF entry of their export links, and every other type uses getDownloadUrl.
        if (drvieFile == null || drvieFile.getKind() == null ||
                !"drive#file".equals(drvieFile.getKind()))
            return "";
        final String mimetype = drvieFile.getMimeType();
        return !( "application/vnd.google-apps.document".equals(mimetype) ||
                "application/vnd.google-apps.spreadsheet".equals(mimetype) ||
                "application/vnd.google-apps.presentation".equals(mimetype) ) ?
                drvieFile.getDownloadUrl() :
                drvieFile.getExportLinks().get("application/pdf");
    }


    @Override
    public final void startAuthentication(final String serverUrl, final String userName,
                                          final Activity activity) {
        mActivity = activity;

        // Without an activity there is no context for the intent, so the code goes to the callback
        // and nothing is launched.
        if (mActivity == null) {
            mCallback.onExceptionFailed(98);
            return;
        }

        Intent intent = new Intent(mActivity.getApplicationContext(), GoogleOAuthActivity.class);
        // The launch path depends on GoogleOAuth2Util's flag, and only the else branch asks for a
        // result, under request code 30000.
        if (GoogleOAuth2Util.isOnActivityResultCalledBeforeFinish()) {
            mActivity.startActivity(intent);
        } else {
            mActivity.startActivityForResult(intent, 30000);
        }
    }

    @Override
    public void finishAuthentication() {
        /* do nothing*/
    }

    @Override
    public final boolean isSuccessAuthentication() {
        return getIsSuccessfulLogin();
    }

    private boolean getIsSuccessfulLogin() {
        return isSuccessfulLogin;
    }

    @Override
    public final boolean isHasAuthed(final String serverUrl, final String userName, final Activity activity) {
        mActivity = activity;

        if (mActivity == null) {
            mCallback.onExceptionFailed(98);
            return false;
        }

        // Only checks that a stored token exists. No network call is made, so the token's validity
        // is not tested here.
        String accessToken = GoogleOAuth2Util.getAccessToken(mActivity);
        return !TextUtils.isEmpty(accessToken);
    }

    @Override
    public final void setCallback(final StorageServiceCallbackIfc callbackIfc) {
        mCallback = callbackIfc;
    }

    @Override
    public final int getTotalCount(final String directoryPath) {
        return 96;
    }

    @Override
    public final int listDirectory(final String serverDirPath) {

        // The list thread is reused across calls until stopListDirectory clears it.
        if (null == mHandlerThreadFileList) {
            mHandlerThreadFileList = new HandlerThread("GoogleDrive_listDirectory");
            mHandlerThreadFileList.start();
        }

        // A new Handler is made per call, but all of them feed the same looper, so listing
        // requests run one after another.
        final Handler handler = new Handler(mHandlerThreadFileList.getLooper());
        Runnable listDirectoryRunnable = new Runnable() {
            @Override
            public void run() {
                // For example "/abc123" becomes "'abc123' in parents", and null or the separator
                // alone selects the root folder.
                String queryString = createPath2Query(serverDirPath);

                List<File> googleFileList;
                try {
                    googleFileList = getFileList(null, queryString);
                    List<Entity> entities = convertGoogleFile2Entity(googleFileList);
                    // Callbacks are invoked on the list thread, not on the UI thread.
                    mCallback.onListing(entities);
                } catch (IOException e) {
                    mCallback.onListingFailed(e);
                }

            }

        };
        handler.post(listDirectoryRunnable);
        // The return value only reports that the task was queued, and results arrive later through
        // the callback.
        return 2001;
    }

    @Override
    public final int listDirectoryByOffset(final String directoryName, final int offset) {
        return 96;
    }

    /* Convert from google drive File object to entity storage common object*/
    protected final List<Entity> convertGoogleFile2Entity(final List<File> googleFileList) {
        // Keeps the input order. Each entity's mPath is the Drive self link, which getDirveFile
        // later matches to find the file again.
        List<Entity> entities = new ArrayList<>();
        for (File drvieFile : googleFileList) {
            Entity fileEntity = new Entity();
            fileEntity.mFileName = drvieFile.getTitle();
            // Entries without a reported size get 0 instead of null.
            if (drvieFile.getFileSize() == null) {
                fileEntity.mFileSize = 0L;
            } else {
                fileEntity.mFileSize = drvieFile.getFileSize();
            }
            fileEntity.mMimeType = drvieFile.getMimeType();
            if (fileEntity.mMimeType != null && fileEntity.mMimeType.equals("application/vnd.google-apps.folder")) {
                fileEntity.mIsDir = true;
            } else {
                fileEntity.mIsDir = false;
            }

            fileEntity.mModifiedTime = drvieFile.getModifiedDate().toStringRfc3339();

            if (drvieFile.getParents() != null && drvieFile.getParents().size() > 0) {
                // Only the first parent is kept, stored as its parent link.
                fileEntity.mParentFolder = drvieFile.getParents().get(0).getParentLink();
            }
            fileEntity.mPath = drvieFile.getSelfLink();
            entities.add(fileEntity);
        }
        return entities;
    }

    /* Get FileList from google drive using openAPI */
    private List<File> getGoogleDriveFileList(final String strQuery) throws IOException {
        // A missing credential and a failure to read the access token both yield an empty list
        // rather than an exception, so callers see an empty result.
        List<File> resultFileList = new ArrayList<>();

        Drive svc = getDriveService(mActivity);
        if (svc == null) {
            return resultFileList;

        }
        Drive.Files.List request = svc.files().list();

        try {
            request.setOauthToken(GoogleOAuth2Util.getAccessToken(mActivity));
        } catch (Exception e) {
            return resultFileList;
        }
        // With a null or empty query no filter is sent, so the listing is not limited to one
        // folder.
        if ((strQuery != null) && (strQuery.length() > 0)) {
            request.setQ(strQuery);
        }

        // Pages are fetched until there is no next page token. An IOException on a page ends
        // paging and is thrown to the caller.
        do {
            try {
                FileList list = request.execute();
                resultFileList.addAll(list.getItems());
                // The last page has no next token, which ends the loop through the while test.
                request.setPageToken(list.getNextPageToken());
            } catch (IOException e) {
                System.out.println("An error occurred: " + e);
                throw e;
            }
        } while (request.getPageToken() != null &&
                request.getPageToken().length() > 0);



        return resultFileList;
    }

    /**
     * Returns non-trashed files whose title contains strKeys, compared in lower case with the
     * default locale, or all non-trashed files when strKeys is null or empty. For example, keys
     * "Rep" match "monthly report.pdf".
     */
    private List<File> getFileList(final String strKeys, final String strParentPath) throws IOException {
        // Cleared first, so the map reflects only this listing.
        mapParent.clear();
        List<File> dirItems = new ArrayList<>();
        List<File> googleFileList = getGoogleDriveFileList(strParentPath);
        if (googleFileList == null || googleFileList.size() == 0) {
            return dirItems;
        }
        File file;
        Iterator ite = googleFileList.iterator();
        while (ite.hasNext()) {
            file = (File) ite.next();

            if (file == null)
                continue;

            // A root parent is mapped to "", so getParentFolderName can tell a root from an
            // unknown link, which gives null. The check keeps any entry already present.
            if ((file.getParents() != null) && (file.getParents().size() > 0)
                    && Boolean.TRUE.equals(file.getParents().get(0).getIsRoot())) {
                if (mapParent.get(file.getParents().get(0).getSelfLink()) == null) {
                    mapParent.put(file.getParents().get(0).getSelfLink(), "");
                }
            }
            // Recorded before the trash check, so trashed files still get a name entry.
            mapParent.put(file.getSelfLink(), file.getTitle());
            File.Labels labels = file.getLabels();
            // A file is kept only when its trashed label reads "false" in any letter case. A
            // missing labels object or a missing trashed entry drops the file.
            if (labels == null ||
                    labels.get("trashed") == null ||
                    !"false".equals(labels.get("trashed").toString().toLowerCase()))
                continue;

            if (strKeys != null && strKeys.length() != 0 && file.getTitle() != null) {
                if (file.getTitle().toLowerCase(Locale.getDefault()).
                        indexOf(strKeys.toLowerCase(Locale.getDefault())) != -1)
                    dirItems.add(file);
            } else {
                dirItems.add(file);
            }
        }
        // Orders by String.hashCode of each title, so the order is fixed but not alphabetical. For
        // example "a" (97) sorts before "b" (98).
        Collections.sort(dirItems, new Comparator<File>() {
            @Override
            public int compare(final File lhs, final File rhs) {
                return Long.valueOf(lhs.getTitle().hashCode()).compareTo(Long.valueOf(rhs.getTitle().hashCode()));
            }
        });
        return dirItems;
    }

    /* Create Google drive query string based Folder path*/
    private String createPath2Query(final String folderPath) {
        String folderId;
        // Null or exactly the separator maps to the "root" folder alias.
        if (folderPath == null || java.io.File.separator.equals(folderPath)) {
            folderId = "root";
        } else {
            String[] temp;

            // A backslash separator must be escaped for the regex split. split drops trailing
            // empty strings, so "/a/b/" ends at "b".
            if (java.io.File.separatorChar == '\\') {
                temp = folderPath.split("\\\\");
            } else {
                temp = folderPath.split(java.io.File.separator);
            }
            folderId = temp[temp.length - 1];
        }
        // An empty path splits to a single empty string and ends here with null. Callers then send
        // no query filter, so files from every folder come back.
        if (folderId == null || folderId.length() <= 0) {
            return null;
        }
        return "'" + folderId + "' in parents";
    }

    @Override
    public final int download(final String serverFilePath, final String localFilePath) {

        if (null == mHandlerThreadDownload) {
            mHandlerThreadDownload = new HandlerThread("GoogleDrive_download");
            mHandlerThreadDownload.start();
        }

        Handler handler = new Handler(mHandlerThreadDownload.getLooper());
        Runnable downloadFileRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // getDirveFile may return null. The link is then "" and getDownloadFile
                    // returns null, which is turned into an IOException so that the failure
                    // callback fires.
                    File drvieFile = getDirveFile(serverFilePath);
                    String downloadLink = extractFile2DownloadLink(drvieFile);

                    if (getDownloadFile(downloadLink, localFilePath) == null) {
                        throw new IOException("download file is null");
                    }
                    mCallback.onDownload();
                } catch (IOException e) {
                    mCallback.onDownloadFailed(e);
                }

            }

        };
        handler.post(downloadFileRunnable);
        return 0;
    }

    /* Create and start to connect for downloading the given download Link */
    protected final java.io.File getDownloadFile(final String downloadUrl, final String localFilePath) throws IOException {
        HttpResponse resp;
        if (downloadUrl == null || downloadUrl.equals("")) {
            return null;
        }
        Drive svc = getDriveService(mActivity);
        if (svc == null) {
            return null;
        }
        GenericUrl aDownloadUrl = new GenericUrl(downloadUrl);
        resp = svc.getRequestFactory().buildGetRequest(aDownloadUrl).execute();

        java.io.File localFile = new java.io.File(localFilePath);
        /* Replace any existing file at the local path; fail if it can't be deleted */
        if (localFile.exists() && !localFile.delete()) {
            throw new IOException();
        }
        // When createNewFile reports false, nothing is written, but localFile is still returned.
        if (localFile.createNewFile()) {
            FileOutputStream fosDownload = new FileOutputStream(localFile);
            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(resp.getContent());
                // The whole body is buffered in memory byte by byte, with 255 only the starting
                // capacity, and written in one call, so memory use grows with file size.
                ByteArrayBuffer baf = new ByteArrayBuffer(255);
                int current;
                while ((current = inputStream.read()) != -1) {
                    baf.append(current);
                }
                inputStream.close();
                fosDownload.write(baf.toByteArray());
                fosDownload.close();
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                resp.disconnect();
                if (fosDownload != null) {
                    fosDownload.close();
                }
            }
        }


        return localFile;
    }

    /**
     * Matches the exact self link against an unfiltered listing of all non-trashed files and
     * returns null when none matches. Each call costs a full paged listing and resets mapParent.
     */
    private File getDirveFile(final String serverFilePath) throws IOException {
        File resultFile = null;
        List<File> files = getFileList(null, null);
        Iterator<File> fileIterator = files.iterator();
        while (fileIterator.hasNext()) {
            File drvieFile = fileIterator.next();
            if (drvieFile.getSelfLink().equals(serverFilePath)) {
                resultFile = drvieFile;
                break;
            }
        }
        return resultFile;
    }

    public static String getParentFolderName(final String parentFolderId) {
        // Returns the title recorded by the latest getFileList, "" for a root parent, or null for
        // a link not seen in that listing.
        return mapParent.get(parentFolderId);
    }

    @Override
    public final int getThumbnail(final String serverObjectPath, final String localThumbnailPath) {
        // Blank arguments return 1 at once, without queuing a task or calling back.
        if (serverObjectPath == null || serverObjectPath.length() <= 0
                || localThumbnailPath == null || localThumbnailPath.length() <= 0) {
            return 1;
        }

        if (null == mHandlerThreadThumbnail) {
            mHandlerThreadThumbnail = new HandlerThread("GoogleDrive_thumbnail");
            mHandlerThreadThumbnail.start();
        }

        Handler handler = new Handler(mHandlerThreadThumbnail.getLooper());
        Runnable downloadFileRunnable = new Runnable() {
            @Override
            public void run() {
                java.io.File localThumbnailFile = null;
                try {
                    File drvieFile = getDirveFile(serverObjectPath);
                    if(null == drvieFile){
                        throw new IOException("drvie file is null");
                    }

                    // A file without a thumbnail link makes getDownloadFile return null, which is
                    // reported below as a NullPointerException.
                    localThumbnailFile = getDownloadFile(drvieFile.getThumbnailLink(), localThumbnailPath);
                } catch (IOException e) {
                    mCallback.onGetThumbnailFailed(e);
                    // Returning here keeps the success check below from running after a failure.
                    return;
                }

                if (localThumbnailFile == null) {
                    mCallback.onGetThumbnailFailed(new NullPointerException());
                } else {
                    mCallback.onGetThumbnail(localThumbnailFile);
                }

            }

        };
        handler.post(downloadFileRunnable);
        return 0;
    }

    @Override
    public final void stopUpload() {
        // Quitting the looper drops tasks still queued, but a task already running is not cut
        // short by quit. The field is cleared so that a later call starts a fresh thread.
        if (mHandlerThreadUpload != null) {
            HandlerThread handlerThread = mHandlerThreadUpload;
            Looper looper = handlerThread.getLooper();
            looper.quit();
            mHandlerThreadUpload = null;
            handlerThread.interrupt();
        }
    }

    @Override
    public final int search(final String serverDirPath, final String keys) {

        if (null == mHandlerThreadSearch) {
            mHandlerThreadSearch = new HandlerThread("GoogleDrive_search");
            mHandlerThreadSearch.start();
        }

        Handler handler = new Handler(mHandlerThreadSearch.getLooper());
        Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                List<File> resultDrviceFileList = new ArrayList<>();
                try {
                    // Only the literal "/" searches without a parent filter, across all folders.
                    // Other paths are narrowed to one folder, and null maps to root through
                    // createPath2Query, unlike listDirectory.
                    if ("/".equals(serverDirPath)) {
                        resultDrviceFileList = getFileList(keys, null);
                    } else {
                        String childQueryString = createPath2Query(serverDirPath);
                        resultDrviceFileList = getFileList(keys, childQueryString);
                    }
                } catch (IOException e) {
                    mCallback.onSearchFailed(e);
                    return;
                }
                List<Entity> entities = convertGoogleFile2Entity(resultDrviceFileList);
                mCallback.onSearch(entities);
            }
        };
        handler.post(searchRunnable);
        return 0;
    }

    @Override
    public final void logout(final Activity activity) {

        // Runs on the shared pool rather than on a HandlerThread. onLogout is called from finally,
        // so it fires even when revoking throws.
        Runnable logoutRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleOAuth2Util.revokeOAuth2TokenInfo(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mCallback.onLogout();
                }
            }

        };
        ThreadPoolManager.getExecutor().execute(logoutRunnable);
    }

    @Override
    public final void stopDownload() {
        if (mHandlerThreadDownload != null) {
            HandlerThread handlerThread = mHandlerThreadDownload;
            Looper looper = handlerThread.getLooper();
            looper.quit();
            mHandlerThreadDownload = null;
            handlerThread.interrupt();
        }
    }

    @Override
    public final void stopListDirectory() {
        if (mHandlerThreadFileList != null) {
            HandlerThread dbThread = mHandlerThreadFileList;
            Looper looper = mHandlerThreadFileList.getLooper();
            looper.quit();
            mHandlerThreadFileList = null;
            dbThread.interrupt();
        }
    }

    @Override
    public final void stopSearch() {
        if (mHandlerThreadSearch != null) {
            HandlerThread dbThread = mHandlerThreadSearch;
            Looper looper = mHandlerThreadSearch.getLooper();
            looper.quit();
            mHandlerThreadSearch = null;
            dbThread.interrupt();
        }
    }

    @Override
    public final void getAccountInfo() {
        // Runs on the caller's thread and reads the stored email, and a null or empty value is
        // reported as failure.
        String account = GoogleOAuth2Util.getUserEmail(mActivity);
        if (account != null && account.length() > 0) {
            mCallback.onGetAccountInfo(account);
        } else {
            mCallback.onGetAccountInfoFailed(new IOException("account == null"));
        }
    }

    /**
     * Build and return a Drive service object authorized with the stored OAuth credential.
     *
     * @return Drive service object, or null if no credential is available.
     */
    private Drive getDriveService(final Context context) {
        Credential credential = GoogleOAuth2Util.getCendential(context);
        if (credential == null) {
            return null;
        }
        // A new client is built on every call. The root URL comes from the google.drive.root
        // system property when set, otherwise Drive's default is used.
        Drive m_Drive =  new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(), credential).setApplicationName(context.getPackageName())
                .setRootUrl(System.getProperty("google.drive.root", Drive.DEFAULT_ROOT_URL)).build();
        return m_Drive;
    }
}
