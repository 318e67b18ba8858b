/*
 * Mutable record describing one listed file or folder; listers fill its public fields directly.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

/**
 * CloudService storage class.<br>
 */

public class Entity {
    public String mPath;
    public String mModifiedTime;
    public String mFileName;
    public long mFileSize;
    public String mMimeType;
    public String mParentFolder;
    public boolean mIsDir;
}
