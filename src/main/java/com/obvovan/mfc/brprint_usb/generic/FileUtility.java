package com.obvovan.mfc.brprint_usb.generic;

import android.net.Uri;
import android.os.Environment;

import com.obvovan.mfc.brprint_usb.TheApp;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers for the function and cache folders.
 */
public final class FileUtility {

    private static final String TAG = FileUtility.class.getSimpleName();

    private FileUtility() {
    }

    /**
     * Writes the stream to dest, replacing its content, and closes the stream.
     */
    public static void copyFile(final File dest, final InputStream in) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static void copyFile(final File dest, final File src) throws IOException {
        copyFile(dest, new FileInputStream(src));
    }

    public static void saveTextString(final File file, final String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Usable bytes of the external storage, or -1 when it is not mounted.
     */
    public static long getBaseFolderSpace() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1;
        }
        final File base = Environment.getExternalStorageDirectory();
        return base != null ? base.getUsableSpace() : -1;
    }

    /**
     * Deletes everything under dir, sub-folders included, and keeps dir itself.
     */
    public static void deleteAllFilesInDirectory(final File dir) {
        final File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                deleteAllFilesInDirectory(file);
            }
            deleteFileOrFailThrowable(file);
        }
    }

    /**
     * Deletes the plain files directly in dir; sub-folders stay.
     */
    public static void deleteFileInDirectory(final File dir) {
        final File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) {
                deleteFileOrFailThrowable(file);
            }
        }
    }

    /**
     * Deletes the file a file: uri names; other uris and failures are ignored.
     */
    public static void deleteFileErrorIgnored(final Uri uri) {
        if (uri != null && "file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null) {
            if (!new File(uri.getPath()).delete()) {
                Log.w(TAG, "deleteFileErrorIgnored() not deleted " + uri);
            }
        }
    }

    /**
     * A file that exists and cannot be deleted is reported through TheApp.failThrowable.
     */
    public static void deleteFileOrFailThrowable(final File file) {
        if (file.exists() && !file.delete()) {
            TheApp.failThrowable(TAG, new IOException("delete failed " + file));
        }
    }

    public static void safeClose(final Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "safeClose()", e);
        }
    }
}
