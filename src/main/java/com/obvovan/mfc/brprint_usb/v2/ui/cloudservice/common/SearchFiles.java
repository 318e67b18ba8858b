/*
 * Searches a local or cloud folder tree breadth-first for entries whose name contains a query,
 * listing one folder at a time on a single background thread. search seeds a folder queue and
 * submits a ListFileThread. The lister reports back through onListing, which queues subfolders,
 * adds matches to the caller's result list and submits the next folder. When the queue is empty,
 * the result listener is posted to the UI thread. abort clears results and shuts the executor
 * down; the null executor left behind makes late callbacks be ignored.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * SearchFiles<br>
 * file search tool <br>
 */

public class SearchFiles implements StorageServiceCallbackIfc {
    /**
     * Run on the UI thread once the folder queue is empty.
     */
    private final Runnable mListener;
    private Activity mActivity;
    private String mQuery;

    /**
     * Replaced in the constructor by the caller's list, so matches are added to, and cleared from,
     * the list the caller holds.
     */
    private List<Entity> mSearchResult = new ArrayList<Entity>();
    /**
     * Queue of folders still to list. Each entry is the chain of folders from the start, joined by
     * "|", and its last segment is the path to list.
     */
    private List<String> mFolderList = new ArrayList<String>();
    private ListSDFiles mSearchSdFile = null;
    private ListCloudFiles mSearchCloudFile = null;
    private StorageServiceIfc mStorageService = null;

    /**
     * Null both before the first search and after abort; onListing reads it, possibly from another
     * thread, to decide whether the search is still running.
     */
    private volatile ExecutorService mSingleThreadExecutor = null;

    /**
     * Chain of the folder being listed; stored as mParentFolder of every match it yields.
     */
    private String mCurrentFolder = null;
    private Exception mException;
    private Runnable mExceptionListener;

    /**
     * @param activity  activity real instance object
     * @param listener  result listener
     * @param result    search result list
     * @param storage   cloud service real instance
     * @param exListener  exception listener
     */
    public SearchFiles(Activity activity, Runnable listener, List<Entity> result, StorageServiceIfc
            storage, Runnable exListener) {
        mActivity = activity;
        mListener = listener;
        mSearchResult = result;
        mExceptionListener = exListener;
        // A null storage selects the local lister; otherwise cloud listing is set up in each call
        // to search.
        if (storage == null) {
            mSearchSdFile = new ListSDFiles(this);
        } else {
            mStorageService = storage;
        }
    }

    /**
     * abort search
     */
    public void abort() {
        mSearchResult.clear();
        // stop cloud service file search
        if (mSearchCloudFile != null) {
            mSearchCloudFile.stopListing();
        }
        stop();
    }

    private void stop() {
        // stop search thread
        if (mSingleThreadExecutor != null) {
            // shutdownNow interrupts the running listing; for a local one this surfaces as
            // FilerInterruptedException in onListingFailed. Nulling the field afterwards is what
            // makes onListing ignore late results.
            mSingleThreadExecutor.shutdownNow();
            mSingleThreadExecutor = null;
        }
    }

    /**
     * set query string
     *
     * @param query query string
     */
    public void setQuery(String query) {
        mQuery = query;
    }

    /**
     * search file
     *
     * @param folderList
     */
    public void search(List<String> folderList) {
        // Copies folderList so the caller's list is not consumed; every folder after the first is
        // listed later through onListing.
        if (mFolderList != null) {
            mFolderList.clear();
            mFolderList.addAll(folderList);
        } else {
            mFolderList = new ArrayList<String>();
        }
        if (mFolderList.size() > 0) {
            // The current folder to be searched
            String currentFolder = mFolderList.get(0);

            mFolderList.remove(0);
            mCurrentFolder = currentFolder;

            if(mStorageService != null){
                // A new ListCloudFiles for each search registers this object as the storage
                // callback again.
                mSearchCloudFile = new ListCloudFiles(mStorageService, this);
            }

            // Create searched thread
            try {
                ListFileThread thread = new ListFileThread(currentFolder);

                if (mSingleThreadExecutor == null) {
                    mSingleThreadExecutor = Executors.newSingleThreadExecutor();
                }

                // If abort runs on another thread between these lines, execute can meet a
                // shut-down executor or a null field; both cases are only printed, and the search
                // does nothing more.
                mSingleThreadExecutor.execute(thread);

            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get file name
     */
    private String getEntityFileName(Entity entity) {

        String filename = null;
        if (entity.mPath != null) {
            // Takes the segment after the last "/"; for example "/sdcard/Docs/a.pdf" gives
            // "a.pdf".
            String[] arr = entity.mPath.split("/");
            filename = arr[arr.length - 1];
        }
        return filename;
    }

    /**
     * Duplicates are detected by path only; entity.mPath is non-null here because matchFile
     * returns early otherwise.
     */
    private boolean isInResults(Entity entity) {
        boolean result = false;
        if (mSearchResult.size() > 0) {
            for (Entity file : mSearchResult) {
                if (entity.mPath.equals(file.mPath)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private void matchFile(Entity entity) {
        String filename = getEntityFileName(entity);
        if (filename == null) return;

        String query = mQuery;
        if (query == null) return;

        boolean bFound = false;
        // Case-insensitive substring test: regionMatches tries the query at each offset of the
        // name. For example the query "rep" matches "Report.pdf" at offset 0. An empty query
        // matches any non-empty name at offset 0.
        for (int i = 0; i < filename.length(); i++) {
            bFound = filename.regionMatches(true, i, query, 0, query.length());
            if (bFound) {
                if (!isInResults(entity)) {
                    entity.mParentFolder = mCurrentFolder;
                    mSearchResult.add(entity);
                }

                break;
            }
        }
    }

    @Override
    public void onListing(List<Entity> results) {
        // The search was aborted, so late listings are ignored.
        if (mSingleThreadExecutor == null) {
            return;
        }
        if (results != null && results.size() > 0) {
            // add folder found to the delivered folder list which will be searched
            for (Entity entity : results) {
                if (entity.mIsDir) {
                    // For example, listing "/sdcard" with subfolder "/sdcard/Docs" queues
                    // "/sdcard|/sdcard/Docs", and matches found inside it get that chain as their
                    // parent folder.
                    mFolderList.add(mCurrentFolder + "|" + entity.mPath);
                }

                // Folders are matched against the query too, not only files.
                matchFile(entity);
            }
        }

        if (mFolderList.size() > 0) {
            // The current folder to be searched
            String currentFolder = mFolderList.get(0);

            mFolderList.remove(0);
            mCurrentFolder = currentFolder;

            // Only the last "|" segment is a real path; the segments before it record the
            // ancestry.
            String[] arr = mCurrentFolder.split("\\|");
            String path = arr[arr.length - 1];

            // Create thread to continue searching
            ListFileThread thread = new ListFileThread(path);

            // abort may have run while this listing was processed; in that case the next folder is
            // dropped.
            if (mSingleThreadExecutor == null) {
                return;
            }

            try {
                // For a local search this callback runs on the executor thread itself, so the next
                // listing is queued behind the current task rather than nested inside it.
                mSingleThreadExecutor.submit(thread);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            // return result
            mActivity.runOnUiThread(mListener);
        }
    }

    /**
     * Tells interruption apart by the exception's string form, which contains the
     * FilerInterruptedException class name; that case only clears results and calls no listener.
     * Any other failure, including a null path in ListFileThread, stores the exception for
     * getException. It then empties results and queue, and posts the exception listener when one
     * was given.
     */
    @Override
    public void onListingFailed(Exception exception) {
        // if it is terminated by the user
        if (exception.toString().contains("FilerInterruptedException")) {
            // do nothing
            mSearchResult.clear();
        } else {
            // When search fails, clear search results and return the results to the front-end app
            mException = exception;
            mSearchResult.clear();
            mFolderList.clear();
            if (mExceptionListener != null) {
                mActivity.runOnUiThread(mExceptionListener);
            }
        }
    }

    /**
     * Holds the last failure other than interruption; a later successful search does not reset it.
     */
    public Exception getException() {
        return mException;
    }

    // Do nothing
    @Override
    public void onGetAccountInfo(String display_name) {
    }

    @Override
    public void onGetAccountInfoFailed(Exception exception) {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onGetThumbnail(File file) {
    }

    @Override
    public void onGetThumbnailFailed(Exception exception) {
    }

    @Override
    public void onExceptionFailed(int unlinkAccountReason) {
    }

    @Override
    public void onSearch(List<Entity> list) {
    }

    @Override
    public void onSearchFailed(Exception exception) {
    }

    @Override
    public void onDownload() {
    }

    @Override
    public void onDownloadFailed(Exception exception) {
    }

    /**
     * Lists one folder with the lister the constructor chose; during a search exactly one of
     * mSearchSdFile and mSearchCloudFile is set.
     */
    class ListFileThread implements Runnable {

        private String mPath;

        public ListFileThread(String path) {
            mPath = path;
        }

        @Override
        public void run() {
            if (mPath != null) {
                if (mSearchSdFile != null) {
                    mSearchSdFile.getList(mPath);
                } else if (mSearchCloudFile != null) {
                    mSearchCloudFile.getList(mPath);
                }
                if (mSearchCloudFile != null) {
                    mPath = null;
                }
            } else {
                Exception exception = new Exception();
                // A null path is reported as an ordinary failure, so the exception listener fires.
                onListingFailed(exception);
            }

        }
    }
}
