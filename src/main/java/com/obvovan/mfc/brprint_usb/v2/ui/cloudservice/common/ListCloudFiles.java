package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

/**
 * ListCloudFiles<br>
 * cloud file list query <br>
 */

public class ListCloudFiles {

    private StorageServiceIfc mStorage;

    private StorageServiceCallbackIfc callback;

    /**
     * @param storage cloud service instance object
     * @param callback  cloud service callback
     */
    public ListCloudFiles(StorageServiceIfc storage,
                          StorageServiceCallbackIfc callback) {
        mStorage = storage;
        // Results and failures arrive through the callback installed here, not through this class.
        mStorage.setCallback(callback);
        this.callback = callback;
    }

    /**
     * @param folderPath the path which should be listed.
     */
    public void getList(String folderPath) {
        // Zero means results follow through the callback. Any other value is reported at once as a
        // bare Exception.
        int ret = mStorage.listDirectory(folderPath);
        if (ret != 0) {
            Exception exception = new Exception();
            callback.onListingFailed(exception);
        }
    }

    /**
     * Stop Listing
     */
    public void stopListing() {
        mStorage.stopListDirectory();

    }
}
