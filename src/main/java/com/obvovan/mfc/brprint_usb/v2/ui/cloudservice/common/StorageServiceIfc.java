/*
 * Declares what a cloud storage backend offers: authentication and logout, directory listing,
 * download, thumbnails, search and account info. Outcomes reach the StorageServiceCallbackIfc
 * given to setCallback, and separate stop methods end work already started.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

import android.app.Activity;

public interface StorageServiceIfc {
    void startAuthentication(String appKey, String appSecret, Activity activity);

    boolean isSuccessAuthentication();

    void finishAuthentication();

    boolean isHasAuthed(String appKey, String appSecret, Activity activity);

    void setCallback(StorageServiceCallbackIfc callback);

    int listDirectory(String folderPath);

    void stopListDirectory();

    int getTotalCount(String folderPath);

    int listDirectoryByOffset(String folderPath, int offset);

    int download(String remotePath, String localPath);

    void stopDownload();

    int getThumbnail(String remotePath, String thumbPath);

    void stopSearch();

    int search(String path, String key);

    void stopUpload();

    void logout(Activity activity);

    void getAccountInfo();
}
