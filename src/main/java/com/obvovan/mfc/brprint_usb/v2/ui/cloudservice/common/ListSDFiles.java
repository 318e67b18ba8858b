/*
 * Lists one local folder, without recursion, for a search. Files whose names end in one of a fixed
 * set of document extensions come first, then all subfolders. Each is wrapped in an Entity with
 * only mPath and mIsDir set, and the result goes to the callback's onListing in one call. An
 * interrupted thread is noticed inside the file filter, which throws FilerInterruptedException so
 * that onListingFailed is called instead.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ListSDFiles<br>
 * list SD card file list <br>
 */

public class ListSDFiles {

    StorageServiceCallbackIfc callbackIfc;

    /**
     * @param callback SD card service callback 
     */
    public ListSDFiles(StorageServiceCallbackIfc callback) {
        this.callbackIfc = callback;
    }

    public void getList(String folderPath) {

        File root = new File(folderPath);
        List<Entity> resultsList = new ArrayList<Entity>();

        // File.listFiles returns null when the path is not a readable directory, so such a folder
        // yields an empty list through onListing rather than a failure.
        try {
            // files to search with file extension, please hold "."
            File[] files = root.listFiles(new FileFilter(new String[]{".doc", ".docx",
                    ".pdf", ".ppt", ".pptx", ".txt", ".xls", ".xlsx"}));

            // get files by specified file extension
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    Entity entity = new Entity();
                    entity.mIsDir = false;
                    entity.mPath = files[i].getPath();

                    resultsList.add(entity);
                }
            }

            // get folders
            File[] folders = root.listFiles(new DirectoryFilter());
            // Only the file pass checks for interruption; the folder pass runs to the end.
            if (folders != null) {
                for (int i = 0; i < folders.length; i++) {
                    Entity entity = new Entity();
                    entity.mIsDir = true;
                    entity.mPath = folders[i].getPath();

                    resultsList.add(entity);
                }
            }

            // return the result
            callbackIfc.onListing(resultsList);

        } catch (FilerInterruptedException e) {
            callbackIfc.onListingFailed(e);
        }
    }

    /**
     * dir Filter 
     *
     */
    protected static class DirectoryFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            // Rebuilds the full path with "/" to test whether the entry is a directory.
            File sel = new File(dir + "/" + filename);
            return sel.isDirectory();
        }

    }

    /**
     * File filter 
     *
     */
    protected static class FileFilter implements FilenameFilter {
        private final String[] FILTER_KEYWORD;

        /**
         * Lowercases the extensions once so accept can compare them with a lowercased name; for
         * example "Report.PDF" becomes "report.pdf" and ends with ".pdf".
         */
        FileFilter(String[] keyword) {
            FILTER_KEYWORD = new String[keyword.length];
            for (int i = 0; i < keyword.length; i++) {
                FILTER_KEYWORD[i] = keyword[i].toLowerCase(Locale.US);
            }
        }

        @Override
        public boolean accept(File dir, String filename) {
            // Thread.interrupted also clears the interrupt flag. An unchecked exception is the
            // only way out of accept, which cannot throw checked exceptions.
            if (Thread.interrupted()) throw new FilerInterruptedException();
            String name = filename.toLowerCase(Locale.US);
            return isMatchExt(name, FILTER_KEYWORD);
        }

        private boolean isMatchExt(String name, String[] extensions) {
            try {
                boolean bMatch = false;
                for (String extension : extensions) {
                    if (name.endsWith(extension)) {
                        bMatch = true;
                        break;
                    }
                }
                return bMatch;
            } catch (NullPointerException e) {
                return false;
            }
        }
    }

    /**
     * SD file search exception class  <br>
     */
    public static class FilerInterruptedException extends RuntimeException {
    }

}
