/*
 * Receives the outcomes of storage operations: listing, download, account info, thumbnail and
 * search each have a success method carrying the result and a failure method carrying the
 * exception, alongside an error-code failure and a logout notice.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

import java.io.File;
import java.util.List;

public interface StorageServiceCallbackIfc {
    void onListing(List<Entity> entities);
    void onListingFailed(Exception e);
    void onDownload();
    void onDownloadFailed(Exception e);
    void onExceptionFailed(int errorCode);
    void onGetAccountInfo(String accountName);
    void onGetAccountInfoFailed(Exception e);
    void onGetThumbnail(File file);
    void onGetThumbnailFailed(Exception e);
    void onSearch(List<Entity> entities);
    void onSearchFailed(Exception e);
    void onLogout();
}
