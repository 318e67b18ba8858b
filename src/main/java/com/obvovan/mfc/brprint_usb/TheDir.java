/*
 * Maps each enum constant to a directory and creates those directories ahead of use. init picks a
 * root from the external and internal app files dirs via Uty.or, gives each function, settings,
 * cache and cloud constant a subpath, points Cache at the app cache dir, and creates every
 * directory except FaxSave, ScanSave and WebSave. Those three are set and created only by
 * initDirsOnExternalStorage, under shared storage. getDir reads the stored path, so a constant's
 * initializer must run before its getDir is called.
 */
package com.obvovan.mfc.brprint_usb;

import android.content.Context;
import android.os.Environment;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.annotations.Uty;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public enum TheDir {
    PrintFunc,
    ScanFunc,
    CopyFunc,
    FaxTxFunc,
    FaxRxFunc,
    Settings,

    // Function to Sharing
    FaxSave,
    ScanSave,
    WebSave,

    //Cache
    Cache,
    IconCache,
    ImageCache,
    TextCache,
    PluginScanCache,
    PluginCache,

    //Cloud
    DropBoxSave,
    DropBoxThumb,
    EvernoteSave,
    EvernoteThumb,
    GoogleDriveSave,
    GoogleDriveThumb,
    OneDriveSave,
    OneDriveThumb,
    ;

    /**
     * Shared static state per constant: null until init or initDirsOnExternalStorage assigns it,
     * and getDir treats null as "not initialized".
     */
    private File dir;

    static void init(final Context context) throws IOException {
        // mandatory to store private data such folder must be deleted when uninstall
        final File internalDir = Uty.or(context.getExternalFilesDir(null), context.getFilesDir());
        // Without this check, new File(null, child) would quietly build relative paths such as
        // "func/print" instead of failing.
        if (internalDir == null) throw new IOException("TheDir#init() getXXXFilesDir()=null");
        PrintFunc.dir = new File(internalDir, "func/print");
        ScanFunc.dir = new File(internalDir, "func/scan");
        CopyFunc.dir = new File(internalDir, "func/copy");
        FaxTxFunc.dir = new File(internalDir, "func/fax.tx");
        FaxRxFunc.dir = new File(internalDir, "func/fax.rx");
        Settings.dir = new File(internalDir, "settings");

        // These cache subfolders sit under the files root, not under Cache.dir, so clearing the
        // cache dir does not touch them.
        IconCache.dir = new File(internalDir, "cache/iconCache");
        ImageCache.dir = new File(internalDir, "cache/imageCache");
        TextCache.dir = new File(internalDir, "cache/textCache");
        PluginScanCache.dir = new File(internalDir, "cache/pluginScanCache");
        PluginCache.dir = new File(internalDir, "cache/pluginCache");

        //Cloud
        DropBoxSave.dir = new File(internalDir, "cache/cloudservice/dropbox/download");
        EvernoteSave.dir = new File(internalDir, "cache/cloudservice/evernote/download");
        GoogleDriveSave.dir = new File(internalDir, "cache/cloudservice/googledrive/download");
        OneDriveSave.dir = new File(internalDir, "cache/cloudservice/onedrive/download");
        DropBoxThumb.dir = new File(internalDir, "cache/cloudservice/dropbox/thumbnail");
        EvernoteThumb.dir = new File(internalDir, "cache/cloudservice/evernote/thumbnail");
        GoogleDriveThumb.dir = new File(internalDir, "cache/cloudservice/googledrive/thumbnail");
        OneDriveThumb.dir = new File(internalDir, "cache/cloudservice/onedrive/thumbnail");

        // can be deleted when device low storage
        Cache.dir = Uty.or(context.getExternalCacheDir(), context.getCacheDir());

        // Walks the constants in declaration order and throws at the first null or uncreatable
        // folder, leaving later folders uncreated; the save folders are skipped because init never
        // assigns them.
        for(TheDir t : values()) {
            if (t == FaxSave || t == ScanSave || t == WebSave) {
                continue;
            }
            if (t.dir == null) throw new IOException("can't decrared folder type="+t);
            // exists() is tested first because mkdirs() returns false for a directory that is
            // already there, which would otherwise count as a failure.
            if (!t.dir.exists() && !t.dir.mkdirs()) throw new IOException("can't create folder type="+t);
        }
    }

    public static void initDirsOnExternalStorage() throws IOException {
        // Root for the save folders; Uty.nonNull chooses between the shared storage dir and the
        // download cache dir.
        final File externalDir = Uty.nonNull(Environment.getExternalStorageDirectory(), Environment.getDownloadCacheDirectory());
        FaxSave.dir = new File(externalDir, "BROTHER/Fax");
        ScanSave.dir = new File(externalDir, "BROTHER/Scan");
        WebSave.dir = new File(externalDir, "BROTHER/Web");

        // Only the three constants assigned just above are checked, with the same null-then-create
        // failure rules as init.
        for(TheDir t : Arrays.asList(FaxSave, ScanSave, WebSave)) {
            if (t.dir == null) throw new IOException("can't decrared folder type="+t);
            if (!t.dir.exists() && !t.dir.mkdirs()) throw new IOException("can't create folder type="+t);
        }
    }


    public File getDir() {
        // Throws before init. mkdirs recreates missing parents too; if it still fails,
        // failThrowable is called and the missing dir is still returned.
        final File dirs = Preconditions.checkNotNull(dir, "initialize not yet. please call TheDir#init()");
        if (!dirs.exists() && !dirs.mkdirs()) {
            TheApp.failThrowable(TheDir.class.getSimpleName(), new IOException("TheDir#getDir error(impossible because pre-created) dirs="+ dirs));
        }
        return dirs;
    }
}
