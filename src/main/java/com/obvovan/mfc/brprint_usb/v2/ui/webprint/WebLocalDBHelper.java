/*
 * Stores browsing history and bookmarks in one SQLite file, in two tables with the same schema,
 * and looks rows up by URL. A single shared instance comes from getInstance and is released by
 * closeDBHelper. All database access locks on that instance; because Java monitors are reentrant,
 * public methods can call private helpers that lock again without deadlocking.
 * saveCacheBookmarkByUrl and restoreCacheBookmark form an undo pair: the first copies a bookmark
 * row into memory before it is deleted, and the second reinserts it.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class WebLocalDBHelper extends SQLiteOpenHelper {

    /**
     * History table
     */
    private static final String TABLE_HISTORY = "history_table";

    /**
     * Bookmark table
     */
    private static final String TABLE_BOOKMARK = "bookmark_table";

    /**
     * Sort rows by modified date
     */
    private static final String GROUPBY_MODIFYDATE_DESC = "modifydate desc, url desc";

    /**
     * Sort rows by created date
     */
    private static final String GROUPBY_CREATEDATE_DESC =
            "createdate desc, modifydate desc";

    /**
     * Template that onCreate fills with a table name. id autoincrements from 1, and both date
     * columns hold System.currentTimeMillis values in milliseconds.
     */
    private static final String CREAT_FORMAT =
            "create table if not exists %s("
                    + "id integer primary key autoincrement, "
                    + "url text, "
                    + "name text, "
                    + "favicon text, "
                    + "modifydate INTEGER, "
                    + "createdate INTEGER)";

    /**
     * Singleton instance
     */
    private static WebLocalDBHelper instance;

    /**
     * Private, so getInstance is the only way to get a helper; a new instance starts with no
     * cached bookmark.
     */
    private WebLocalDBHelper(Context context) {
        super(context, "web_history_bookmark.db", null, DBVERSION);

        cacheData = null;
    }

    /**
     * Only the first context passed is used. Later calls return the existing helper and ignore
     * their argument until closeDBHelper clears it.
     */
    public static synchronized WebLocalDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WebLocalDBHelper(context);
        }
        return instance;
    }

    public static synchronized void closeDBHelper() {
        if (instance != null) {
            // Closing and clearing lets the next getInstance open a fresh helper, which also drops
            // any bookmark kept for restoring.
            instance.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "if not exists" in the template makes each statement do nothing for a table that is
        // already present.
        db.execSQL(String.format(Locale.getDefault(), CREAT_FORMAT, TABLE_BOOKMARK));
        db.execSQL(String.format(Locale.getDefault(), CREAT_FORMAT, TABLE_HISTORY));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the columns id, url, name, favicon, createdate and modifydate for one table, or null
     * if SQLite throws. limit is the SQL LIMIT text: for example, "20" gives the first twenty rows
     * and null gives all rows. Bookmarks come newest-created first; history comes
     * most-recently-modified first, with ties broken by descending URL. The caller owns the cursor
     * and must close it.
     */
    public Cursor queryWebData(boolean isBookmark, String limit) {
        try {
            synchronized (this) {
                SQLiteDatabase db = getReadableDatabase();
                if (isBookmark) {
                    return db.query(TABLE_BOOKMARK,
                            new String[]{"id", "url", "name", "favicon", "createdate",
                                    "modifydate"}, null, null,
                            null, null, GROUPBY_CREATEDATE_DESC, limit);
                } else {
                    return db.query(TABLE_HISTORY,
                            new String[]{"id", "url", "name", "favicon", "createdate",
                                    "modifydate"}, null, null,
                            null, null, GROUPBY_MODIFYDATE_DESC, limit);
                }
            }
        } catch (SQLiteException ignored) {
            return null;
        }
    }

    /**
     * Check specified URL at bookmark table
     *
     * @param url specified URL
     * @return true: exist, false: not exist
     */
    public boolean isBookmarkExists(String url) {
        return isExistsInTable(TABLE_BOOKMARK, url);
    }

    /**
     * Removes every row of the chosen table; any SQLiteException is swallowed.
     */
    public void deleteAll(boolean isBookmark) {
        try {
            synchronized (this) {
                SQLiteDatabase db = getWritableDatabase();
                if (isBookmark) {
                    db.delete(TABLE_BOOKMARK, null, null);
                } else {
                    db.delete(TABLE_HISTORY, null, null);
                }
            }
        } catch (SQLiteException ignored) {
        }
    }

    public boolean delete(String url, boolean isBookmark) {
        if (isBookmark) {
            return deleteRecord(TABLE_BOOKMARK, url);
        } else {
            return deleteRecord(TABLE_HISTORY, url);
        }
    }

    /**
     * A URL not yet in the table is inserted with both dates set to now. An existing URL gets the
     * new title and a fresh modifydate while its createdate stays the same. So revisiting a page
     * moves it to the top of the history order, while the bookmark order, which sorts by creation,
     * does not change.
     */
    public boolean updateOrInsert(String url, String title, boolean isBookmark) {
        String tableName = isBookmark ? TABLE_BOOKMARK : TABLE_HISTORY;
        try {
            synchronized (this) {
                // The existence check and the write happen under the same lock, so no other call
                // on this helper can insert the same URL in between.
                SQLiteDatabase readableDatabase = getReadableDatabase();

                if (!isExistsInTable(tableName, url)) {
                    return insert(readableDatabase, tableName, url, title);
                } else {
                    return update(readableDatabase, tableName, url, title);
                }
            }
        } catch (SQLiteException ignored) {
            return false;
        }
    }

    /**
     * Analyze the ID of history or bookmark
     *
     * @param url the target URL
     * @return the id string
     */
    public String queryIDInTable(String url) {
        // History is checked first; the bookmark table is tried, with a prefix, only when history
        // yields "0". A URL with history id 12 gives "12", one found only among bookmarks with id
        // 7 gives "bookmark_7", and one in neither table gives "bookmark_0". WebLocalDBUtil puts
        // this string into the favicon cache file name.
        synchronized (this) {
            String idString = getIDFromTable(TABLE_HISTORY, url);
            if (idString.equals("0")) {
                idString = "bookmark_" + getIDFromTable(TABLE_BOOKMARK, url);
            }

            return idString;
        }
    }

    /**
     * Update the favicon data that will be shown in fact
     *
     * @param url      the target URL
     * @param iconPath the local file path
     */
    public void updateFavicon(String url, String iconPath) {
        synchronized (this) {
            // Each table is checked separately, so a URL that is in history and also bookmarked
            // gets the same icon path in both rows.
            if (isExistsInTable(TABLE_HISTORY, url)) {
                updateFaviconInTable(TABLE_HISTORY, url, iconPath);
            }

            if (isExistsInTable(TABLE_BOOKMARK, url)) {
                updateFaviconInTable(TABLE_BOOKMARK, url, iconPath);
            }
        }
    }

    /**
     * Save the deleted data to cache in bookmark table (for restoration)
     *
     * @param url the target URL
     */
    public void saveCacheBookmarkByUrl(String url) {
        String name;
        long createDate;
        long modifyDate;
        String faviconPath;
        synchronized (this) {
            SQLiteDatabase readableDatabase = getReadableDatabase();

            // This query is not inside a try, so an SQLiteException here reaches the caller.
            Cursor cursor = readableDatabase.query(TABLE_BOOKMARK,
                    new String[]{"name", "favicon", "modifydate", "createdate"}, "url=?",
                    new String[]{url}, null, null, null);

            // Only the first matching row is cached, and without its id; if no row matches, any
            // earlier cached row is kept.
            if (cursor != null && cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
                modifyDate = cursor.getLong(cursor.getColumnIndex("modifydate"));
                createDate = cursor.getLong(cursor.getColumnIndex("createdate"));
                faviconPath = cursor.getString(cursor.getColumnIndex("favicon"));

                cacheData = new ContentValues();
                cacheData.put("url", url);
                cacheData.put("name", name);
                cacheData.put("modifydate", modifyDate);
                cacheData.put("createdate", createDate);
                cacheData.put("favicon", faviconPath);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Restore the deleted data from cache in bookmark table
     */
    public boolean restoreCacheBookmark() {
        synchronized (this) {
            // The row is inserted only when its URL is absent, and it gets a new id. The cache is
            // cleared after an insert attempt, so a second restore returns false. When the URL is
            // already present, the cache stays and false is returned.
            if (cacheData != null) {
                SQLiteDatabase readableDatabase = getReadableDatabase();
                if (!isExistsInTable(TABLE_BOOKMARK, cacheData.getAsString("url"))) {
                    long result = readableDatabase.insert(TABLE_BOOKMARK, null, cacheData);
                    cacheData = null;
                    return (result != -1);
                }
            }
            return false;
        }
    }

    /**
     * Holds the single bookmark row most recently saved by saveCacheBookmarkByUrl; each save
     * replaces it.
     */
    private ContentValues cacheData;

    /**
     * Reads the integer id as text, so 12 becomes "12". "0" stands both for a missing row and for
     * a failed query, since autoincrement ids start at 1.
     */
    private String getIDFromTable(String tableName, String url) {
        String idString = "0";
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(tableName, new String[]{"id"}, "url=?", new String[]{url}, null, null, null, null);

            if (cursor.moveToNext()) {
                idString = cursor.getString(cursor.getColumnIndex("id"));
            }
            cursor.close();
        } catch (SQLiteException ignored) {
        }

        return idString;
    }

    private void updateFaviconInTable(String tableName, String url, String iconPath) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("favicon", iconPath);

        try {
            SQLiteDatabase db = getReadableDatabase();
            db.update(tableName, updateValues, "url=?", new String[]{url});
        } catch (SQLiteException ignored) {
        }
    }

    /**
     * Counts the rows with this URL; a query failure is reported as false, the same as an absent
     * row.
     */
    private boolean isExistsInTable(String tableName, String url) {
        try {
            synchronized (WebLocalDBHelper.this) {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.query(tableName, new String[]{"id"}, "url=?", new String[]{url}, null, null, null);
                boolean isExists = cursor.getCount() != 0;

                cursor.close();

                return isExists;
            }
        } catch (SQLiteException ignored) {
            return false;
        }
    }

    /**
     * Both date columns are set to the current time, so a new row sorts first in either table's
     * order.
     */
    private boolean insert(SQLiteDatabase db, String tableName, String url, String title) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("url", url);
        insertValues.put("name", title);
        insertValues.put("modifydate", System.currentTimeMillis());
        insertValues.put("createdate", System.currentTimeMillis());
        return db.insert(tableName, null, insertValues) != -1;
    }

    private boolean update(SQLiteDatabase db, String tableName, String url, String title) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("modifydate", System.currentTimeMillis());
        updateValues.put("name", title);
        return db.update(tableName, updateValues, "url=?", new String[]{url}) != -1;
    }

    /**
     * true only means the delete ran without an SQLiteException; the number of deleted rows,
     * including 0, is not reported.
     */
    private boolean deleteRecord(String tableName, String url) {
        try {
            synchronized (WebLocalDBHelper.this) {
                SQLiteDatabase db = getWritableDatabase();

                return db.delete(tableName, "url=?", new String[]{url}) != -1;
            }

        } catch (SQLiteException ignored) {
            return false;
        }
    }

    private static final int DBVERSION = 1;
}
