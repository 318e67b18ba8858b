package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.obvovan.mfc.brprint_usb.TheDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static facade; every call goes through the WebLocalDBHelper singleton.
 */
public class WebLocalDBUtil {

    /**
     * Get the history or bookmark list
     *
     * @param context the target context
     * @param isBookmark check if it is bookmark list
     * @param sizeLimit the limit of size
     * @return The cursor of the retrieval
     */
    public static Cursor queryFromDB(Context context, boolean isBookmark, String sizeLimit) {
        return WebLocalDBHelper.getInstance(context).queryWebData(isBookmark, sizeLimit);
    }

    /**
     * Delete the one record of history or bookmark list
     *
     * @param context the target context
     * @param url the target URL
     * @param isBookmark check if it is bookmark list
     */
    public static void deleteFromDB(Context context, String url, boolean isBookmark) {

        // The bookmark row must be cached before the delete, or restoreBookmarkData has nothing to
        // put back.
        if (isBookmark) {
            WebLocalDBHelper.getInstance(context).saveCacheBookmarkByUrl(url);
        }

        WebLocalDBHelper.getInstance(context).delete(url, isBookmark);
    }

    /**
     * Delete the all records of history or bookmark list
     *
     * @param context the target context
     * @param isBookmark check if it is bookmark list
     */
    public static void deleteAllFromDB(Context context, boolean isBookmark) {
        WebLocalDBHelper.getInstance(context).deleteAll(isBookmark);
    }

    /**
     * Check if the specified url exists in the bookmark list
     *
     * @param context the target context
     * @param url the specified url
     * @return true: exist, false: not exist
     */
    public static boolean isBookmarkExists(Context context, String url) {
        return WebLocalDBHelper.getInstance(context).isBookmarkExists(url);
    }

    /**
     * Update the history or bookmark list
     *
     * @param context the target context
     * @param url the specified url
     * @param title the specified title
     * @param isBookmark check if it is bookmark list
     */
    public static void updateDB(Context context, String url, String title, boolean isBookmark) {
        WebLocalDBHelper.getInstance(context).updateOrInsert(url, title, isBookmark);
    }

    /**
     * Update the data of history or bookmark list
     * for the key "favicon"
     *
     * @param context the target context
     * @param url the specified url
     * @param icon the favicon image icon
     */
    public static void updateHistoryFavicon(Context context, String url, Bitmap icon) {

        WebLocalDBHelper dbHelper = WebLocalDBHelper.getInstance(context);

        // The icon file is named after the row id from queryIDInTable, not the URL. A null icon or
        // a failed save stores null as the favicon path.
        dbHelper.updateFavicon(url,
                saveFaviconToFile(icon, dbHelper.queryIDInTable(url)));
    }

    /**
     * restore the delete data of bookmark list
     *
     * @param context the target context
     * @return true: success, false: fail
     */
    public static boolean restoreBookmarkData(Context context) {
        return WebLocalDBHelper.getInstance(context).restoreCacheBookmark();
    }

    public static void closeDB() {
        WebLocalDBHelper.closeDBHelper();
    }

    /**
     * Returns the written file path, or null when the icon is null, the file cannot be created, or
     * writing throws.
     */
    private static String saveFaviconToFile(Bitmap icon, String url) {
        FileOutputStream fos = null;
        String filePath = null;

        if (icon == null) {
            return filePath;
        }

        try {
            File file = createFileFromUrl(url);

            if (file != null) {
                fos = new FileOutputStream(file);
                // PNG is lossless, so the quality value 100 has no effect.
                icon.compress(Bitmap.CompressFormat.PNG, 100, fos);
                filePath = file.getPath();
            }
        } catch (IOException ignored) {
            filePath = null;
        } finally {
            // Errors from flush or close are ignored, and the path is still returned.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        return filePath;
    }

    private static File createFileFromUrl(String url) {
        File imgFile;
        // For example, id "12" gives "web_icon_12.png.cache", and a bookmark-only URL gives
        // "web_icon_bookmark_12.png.cache".
        String imgFileName = "web_icon_" + url + ".png.cache";
        imgFile = new File(TheDir.IconCache.getDir(), imgFileName);

        // An old file is deleted first so that createNewFile can succeed; if either step fails, no
        // file is returned.
        if (imgFile.exists()) {
            if (!imgFile.delete()) {
                return null;
            }
        }

        try {
            if (imgFile.createNewFile()) {
                return imgFile;
            }
        } catch (IOException ignored) {
        }

        return null;
    }
}
