/*
 * Holds one explorer row as fixed values, built either from a File or, for storage roots, from a
 * shown name that differs from the path's last segment. No equality is defined, so rows are
 * compared by path where needed.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.filer;

import java.io.File;

/**
 * One row of the file explorer: a folder or a printable file, or a storage root with its shown
 * name.
 */
public class FileInfo {

    private final String fileName;
    private final String filePath;
    private final boolean isDir;
    private final long lastModified;
    private final long fileSize;

    public FileInfo(String fileName, String filePath, boolean isDir, long lastModified, long fileSize) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.isDir = isDir;
        this.lastModified = lastModified;
        this.fileSize = fileSize;
    }

    public FileInfo(File file) {
        // Reads the file's metadata once, here; a folder gets size 0 instead of File.length().
        this(file.getName(), file.getPath(), file.isDirectory(), file.lastModified(), file.isDirectory() ? 0 : file.length());
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isDir() {
        return isDir;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getFileSize() {
        return fileSize;
    }
}
