/*
 * Base of the typed wrappers around an Entity, and the factory that picks the wrapper. create
 * derives a MIME type from the path's extension through StorageFileType and falls back to the
 * entity's own mMimeType. It returns a folder, photo, document or note wrapper, or null when the
 * type is not one it knows. The Visitor interface gives callers one method per wrapper type,
 * reached through each subclass's accept. Getters read the wrapped entity and return an empty
 * string, zero or false when there is none.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

import java.io.File;

/**
 * CloudService object<br>
 */

public abstract class StorageObj {

    /**
     * Each subclass's accept calls visit(this), so the overload chosen matches that subclass.
     */
    public interface Visitor {
        void visit(StoragePhoto photo);

        void visit(StorageFile file);

        void visit(StorageFolder folder);

        void visit(StorageNote note);
    }

    private Entity mEntity = null;
    /**
     * Set from outside through setLocalFilePath; unlike the other getters, its getter does not
     * depend on the entity.
     */
    private String mLocalFilePath = null;
    private boolean mIsSharedFolder = false;

    public StorageObj(Entity entity) {
        mEntity = entity;
    }

    /**
     * A null entity or null path gives null. Directories become StorageFolder whatever their type,
     * while files need a known type. For example, an entity whose name has no extension the map
     * knows and whose mMimeType is "evernote/note" becomes a StorageNote.
     */
    public static StorageObj create(Entity entity) {

        if (entity == null) {
            return null;
        }

        boolean bIsDir = entity.mIsDir;
        if (entity.mPath == null) {
            return null;
        }

        String type = getFileType(getFileName(entity.mPath));
        if (type == null) {
            type = entity.mMimeType;
        }

        // If it is a folder type
        if (bIsDir) {
            return new StorageFolder(entity);
        }

        if(type != null){
            return createFile(type, entity);
        }

        return null;
    }

    /**
     * "image/jpeg" is tested first and gives StoragePhoto. The other listed image, office, PDF,
     * text and Google Docs types give StorageFile, "evernote/note" gives StorageNote, and anything
     * else gives null.
     */
    private static StorageObj createFile(String fileType, Entity entity) {

        if ("image/jpeg".equals(fileType)) {
            return new StoragePhoto(entity);
        } else if ("application/pdf".equals(fileType)
                || "text/plain".equals(fileType)
                || "image/bmp".equals(fileType)
                || "image/gif".equals(fileType)
                || "image/png".equals(fileType)
                || "image/jpeg".equals(fileType)
                || "application/msword".equals(fileType)
                || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(fileType)
                || "application/vnd.ms-excel".equals(fileType)
                || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(fileType)
                || "application/vnd.ms-powerpoint".equals(fileType)
                || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(fileType)
                // Google Docs
                || "application/vnd.google-apps.document".equals(fileType)
                || "application/vnd.google-apps.spreadsheet".equals(fileType)
                || "application/vnd.google-apps.presentation".equals(fileType)) {
            return new StorageFile(entity);
        } else if ("evernote/note".equals(fileType)) {
            return new StorageNote(entity);
        }


        return null;
    }

    /**
     * @param path  the path of file
     * Get filename
     */
    private static String getFileName(String path) {
        // A null path returns the separator; a path with no '/' returns the input. For
        // example, "a/b.pdf" gives "b.pdf", and "b.pdf" gives "b.pdf".
        if (path == null) {
            return File.separator;
        }

        int pos = path.lastIndexOf('/');

        if (pos < 0) {
            return path;
        }

        pos++;  // skip '/'

        return path.substring(pos);
    }

    /**
     * Get file type by filename's extension
     */
    private static String getFileType(String fileName) {
        // A missing extension, or one EXT2MIME does not map, gives null; lowercasing lets "PDF"
        // and "pdf" hit the same key.
        String ext = StorageFileType.getExtByFilename(fileName);
        if(ext == null) {
            return null;
        }

        ext = ext.toLowerCase();
        return StorageFileType.EXT2MIME.get(ext);
    }

    public abstract void accept(Visitor visitor);

    /**
     * Any type other than 3 uses getTitle(); for 3 the extension is stripped from the path before
     * BrStorageServiceGeneric.getEvernoteNotename turns it into a name.
     */
    public String getTitle(int type) {
        if (mEntity == null) {
            return "";
        }

        // type 3: Evernote, titled by the note name
        if (type == 3) {
            return BrStorageServiceGeneric.getEvernoteNotename(BrStorageServiceGeneric.getFileNameNoEx(mEntity.mPath));
        } else {
            return getTitle();
        }
    }

    /**
     * A non-empty mFileName wins over the path; for example path "a/b.pdf" with an empty mFileName
     * gives "b.pdf".
     */
    public String getTitle() {
        if (mEntity == null) {
            return "";
        }

        String title = getFileName(mEntity.mPath);
        if (mEntity.mFileName != null && mEntity.mFileName.length() > 0) {
            title = mEntity.mFileName;
        }
        return title;
    }

    public boolean isDir() {

        if (mEntity == null) {
            return false;
        }

        return mEntity.mIsDir;
    }

    public void setIsSharedFolder(boolean isShared) {
        mIsSharedFolder = isShared;
    }

    /**
     * The flag counts only when an entity is wrapped; without one this returns false even after
     * setIsSharedFolder(true).
     */
    public boolean isSharedFolder() {
        if (mEntity == null) {
            return false;
        }

        return mIsSharedFolder;
    }

    /**
     * @param localFilePath local file path
     */
    public void setLocalFilePath(String localFilePath) {
        mLocalFilePath = localFilePath;
    }

    /**
     * Get local file path
     */
    public String getLocalFilePath() {
        return mLocalFilePath;
    }

    /**
     * Returns "folder" for directories. Otherwise it returns the extension-derived type, then
     * mMimeType, and null when neither is available.
     */
    public String getObjectType() {
        if (mEntity == null) {
            return "";
        }

        if (mEntity.mIsDir) {
            return "folder";
        }

        String objectType = getFileType(mEntity.mPath);
        if (objectType == null || objectType.length() <= 0) {
            if (mEntity.mMimeType != null) {
                objectType = mEntity.mMimeType;
            }
        }


        return objectType;
    }

    public String getPath() {
        if (mEntity == null) {
            return "";
        }

        return mEntity.mPath;
    }

    public String getModifiedTime(){
        if (mEntity == null) {
            return "";
        }
        return mEntity.mModifiedTime;
    }

    public long getFileSize(){
        if (mEntity == null) {
            return 0L;
        }
        return mEntity.mFileSize;
    }

    /**
     * Search results carry an mParentFolder set by SearchFiles to the "|"-joined folder chain,
     * which is returned as is. Other entities fall back to BrStorageServiceGeneric.getParentPath
     * on the path.
     */
    public String getParentPath(){
        if (mEntity == null) {
            return "";
        }

        if (mEntity.mParentFolder == null) {
            return BrStorageServiceGeneric.getParentPath(mEntity.mPath);
        }

        return mEntity.mParentFolder;
    }
}
