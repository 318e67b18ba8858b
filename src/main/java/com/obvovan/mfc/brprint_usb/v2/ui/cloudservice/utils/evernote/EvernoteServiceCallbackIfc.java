/*
 * Callback contract for an Evernote storage service. On top of the common storage callbacks, it
 * adds success and failure pairs for listing Evernote resources, for onDownloadNoteHasUrl (which
 * receives a local file and a name), and for downloading a resource as a file.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote;

import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceCallbackIfc;
import com.evernote.edam.type.Resource;

import java.io.File;
import java.util.List;

public interface EvernoteServiceCallbackIfc extends StorageServiceCallbackIfc {

    void onListingResources(List<Resource> resources);

    void onListingResourcesFailed(Exception e);

    void onDownloadNoteHasUrl(File localFile, String fileName);

    void onDownloadNoteHasUrlFailed(Exception e);

    void onDownloadResource(File file);

    void onDownloadResourceFailed(Exception e);

}
