/*
 * Lists saved web pages from the local database, as history when sqlDBFlag is 0 and as bookmarks
 * when it is 1, and passes a picked URL back through the static historyUrl. onStart runs
 * FirstInitDataTask once, which opens a cursor, reads the first page of up to 300 rows into
 * listData, then builds the adapter and the list layout. Scrolling to the bottom starts a
 * QueryTask that reads the next page from the same cursor and appends it. Deletes, bookmark edits
 * and undo change listData in place and refresh through notifyList. listData, queryTotalCount and
 * queryDataCursor are shared by all these paths, and an empty list swaps in the no-data layout.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressFBWarnings(value = "MS_PKGPROTECT", justification = "I think this should to refactoring the HistoryActivity to use Fragment.")
public class HistoryActivity extends ActivityBase {
    private static final String TAG = "Tag." + HistoryActivity.class.getSimpleName();

    protected ImageSimpleAdapter adapter;
    /**
     * Row maps keyed print_web_title, print_web_url, print_img_icon, print_web_id and the two date
     * keys; the adapter is built on this same list object, so it must be changed in place and
     * never replaced.
     */
    protected List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    protected ListView listview;

    private View footerView;
    /**
     * Opened by the first page load and kept open so later pages continue from its position; it is
     * closed in onDestroy, or by a cancelled QueryTask if one is still reading.
     */
    private Cursor queryDataCursor;
    /**
     * Row count of the cursor when it opened, lowered by one per delete and raised by one per
     * undo; once listData.size() equals it, the footer is removed and scrolling starts no more
     * loads.
     */
    private int queryTotalCount;

    /**
     * Static so it outlives this activity: set to the clicked URL just before finish and reset to
     * null in onCreate.
     */
    protected static String historyUrl;
    /**
     * 0 for history, 1 for bookmarks; it picks the query, the row buttons, the empty-state text,
     * whether clear-all shows and whether a delete is kept for undo.
     */
    protected int sqlDBFlag;
    private QueryTask queryTask;

    /**
     * Fields of the row being deleted; deleteAndUpdateListData deletes the database row by
     * selectedURL, so onDeleteUrl must set these before calling delete.
     */
    protected String selectedTitle = null;
    protected String selectedURL = null;
    protected String selectedID = null;

    /**
     * Last deleted bookmark row, put back by the undo action; only one is kept, so a second delete
     * replaces the first.
     */
    private Map<String, Object> backupData = null;

    /**
     * Makes onStart start the first load only once per activity instance, not on every return to
     * the foreground.
     */
    private boolean hasLoadData = false;

    /**
     * False while a next page loads; it decides whether the second item of the row popup menu is
     * enabled.
     */
    private boolean isPopMenuCanShow = true;

    private PopupMenu popupMenu = null;
    private SnackBar messageToast;

    /**
     * Orders rows newest first by create date, then newest first by modify date on a tie, whatever
     * the local names say: each compare puts o2's value first. For create dates 5 (o1) and 9 (o2)
     * it returns Long.compare(9, 5) = 1, so the row dated 9 sorts ahead.
     */
    private Comparator<Map<String, Object>> comparator = new Comparator<Map<String, Object>>() {

        @Override
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            long firstCreateDate = (long) o1.get("print_web_create_date");
            long firstModifyDate = (long) o2.get("print_web_create_date");
            if (firstCreateDate == firstModifyDate) {
                long secondCreateDate = (long) o1.get("print_web_modify_date");
                long secondModifyDate = (long) o2.get("print_web_modify_date");
                return Long.compare(secondModifyDate, secondCreateDate);
            }
            return Long.compare(firstModifyDate, firstCreateDate);
        }

    };

    /**
     * Loads the next page in the background and appends it on the UI thread; isCanceled separates
     * a cancel from onDestroy, after which the page is dropped and the cursor closed.
     */
    private class QueryTask extends AsyncTaskWithTPE<Void, Void, List<Map<String, Object>>> {
        private boolean isCanceled = false;

        /**
         * Sets the flag first so onPostExecute drops the page and onCancelled closes the cursor;
         * the interrupting cancel is issued only while the task runs.
         */
        public void cancel() {
            isCanceled = true;
            if (this.getStatus() == AsyncTaskWithTPE.Status.RUNNING) {
                this.cancel(true);
            }
        }

        @Override
        protected List<Map<String, Object>> doInBackground(Void... params) {
            // Continues from the cursor's own position, the row the last page stopped on, reusing
            // the cursor opened by the first load.
            return requestHistoryData(queryDataCursor.getPosition());
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> result) {
            super.onPostExecute(result);
            if (!isCanceled) {
                // The page joins the shown list here, on the UI thread, before the adapter is told.
                listData.addAll(result);
                // Paging is over, so the popup's second item is allowed again; showPopupMenu with
                // show false only dismisses an open menu, so the throwaway View is never
                // displayed.
                setPopMenuStatus(true);
                View iv = new View(HistoryActivity.this);
                showPopupMenu(iv, 0, false);
                // Also turns the delete buttons back on and removes the footer when every counted
                // row is loaded.
                notifyList();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelled by onDestroy, which leaves the cursor for this task to close once it no
            // longer reads it.
            if (isCanceled)
                queryDataCursor.close();
        }
    }

    /**
     * First load behind a progress dialog that cannot be cancelled; on an empty result
     * getListAdapter has already shown the no-data layout and returned null, so initView does
     * nothing.
     */
    private class FirstInitDataTask extends ProgressDialogTaskBase<Void, Void> {

        public FirstInitDataTask(Context context, FragmentManager fragmentManager) {
            super(DialogFactory.createProcessingDialogNoCancel(context), fragmentManager);
        }

        @Override
        protected Void doInBackground(Void... params) {
            listData.addAll(requestHistoryData(0));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            adapter = getListAdapter(listData);
            initView();
        }
    }

    /**
     * Clears the database behind a progress dialog, then reloads from position 0; with nothing
     * left, getListAdapter shows the no-data layout and returns null, and that null is set as the
     * list's adapter.
     */
    private class DeleteAllHistoryTask extends ProgressDialogTaskBase<Void, Void> {

        public DeleteAllHistoryTask(Context context, FragmentManager fragmentManager) {
            super(DialogFactory.createProcessingDialogNoCancel(context), fragmentManager);
        }

        @Override
        protected Void doInBackground(Void... params) {
            deleteAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            adapter = getData();
            listview.setAdapter(adapter);
        }
    }

    public static void setHistoryUrl(String url) {
        historyUrl = url;
    }

    public static String getHistoryUrl() {
        return historyUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Clears a URL left from an earlier instance; only an item click sets it again.
        setHistoryUrl(null);
        sqlDBFlag = 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!hasLoadData) {
            new FirstInitDataTask(HistoryActivity.this, getSupportFragmentManager()).execute();
            hasLoadData = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running page load still reads the cursor, so it closes the cursor when it ends.
        if (queryTask != null && queryTask.getStatus() == AsyncTaskWithTPE.Status.RUNNING) {
            queryTask.cancel();
        } else if (queryDataCursor != null)
            queryDataCursor.close();
    }

    /**
     * Only OK starts DeleteAllHistoryTask; Cancel just closes the dialog, and the dialog cannot be
     * dismissed any other way.
     */
    protected void alertDeleteAllHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
        builder.setCancelable(false);
        builder.setTitle(R.string.sr_History_Clear);
        builder.setMessage(R.string.sr_delete_all_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DeleteAllHistoryTask(HistoryActivity.this, getSupportFragmentManager()).execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Always reports one removed row; the row at index leaves both the database and listData.
     */
    protected int delete(int index) {
        deleteAndUpdateListData(index);
        return 1;
    }

    protected void deleteAll() {
        WebLocalDBUtil.deleteAllFromDB(this, false);
    }

    /**
     * requestHistoryData(0) clears listData itself before returning, so the addAll does not double
     * the rows.
     */
    protected ImageSimpleAdapter getData() {
        listData.addAll(requestHistoryData(0));
        return getListAdapter(listData);
    }

    /**
     * The icon is a decoded Bitmap when favicon bytes exist and the default drawable's resource ID
     * otherwise; ImageSimpleAdapter.setData handles both types.
     */
    private Map<String, Object> createSaveData(String url, String title, String id, byte[] data) {
        Map<String, Object> property;
        property = new HashMap<String, Object>();
        property.put("print_web_title", title);
        property.put("print_web_url", url);
        if (data != null && data.length != 0) {
            property.put("print_img_icon", BitmapFactory.decodeByteArray(data, 0, data.length));
        } else {
            property.put("print_img_icon", R.drawable.wp_history_mark_icon);
        }
        property.put("print_web_id", id);
        return property;
    }

    private void updateDate(Map<String, Object> map, long createDate, long modifyDate) {
        map.put("print_web_create_date", createDate);
        map.put("print_web_modify_date", modifyDate);
    }

    /**
     * Returns null for an empty list after switching to the no-data layout, so each caller must
     * allow a null adapter. The more button opens the popup and the delete button deletes
     * directly.
     */
    private ImageSimpleAdapter getListAdapter(List<Map<String, Object>> data) {
        if (data.isEmpty()) {
            showNoHistory();
            return null;
        } else {
            ImageSimpleAdapter adapter = new ImageSimpleAdapter(this, data, R.layout.wp_history_list_item,
                    new String[] { "print_web_title", "print_web_url", "print_img_icon" },
                    new int[] { R.id.txtItemTitle, R.id.txtItemURL, R.id.imgItemThumbnail });
            adapter.setBookmark(sqlDBFlag != 0);
            adapter.setOnClickMoreListener(new ImageSimpleAdapter.ItemMenuClickListener() {
                @Override
                public void onClick(View v, int pos) {
                    showPopupMenu(v, pos, true);
                }
            });
            adapter.setOnClickDeleteListener(new ImageSimpleAdapter.ItemMenuClickListener() {
                @Override
                public void onClick(View v, int pos) {
                    onDeleteUrl(pos);
                }
            });
            return adapter;
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks; a null name or any read error gives
     * null, which leads to the default icon.
     */
    private byte[] getDataFromFile(String filename) {
        if (filename == null) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(filename);
                ByteArrayOutputStream fos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int size = 0;
            while ((size = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, size);
            }
            return fos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Replaces the whole content view with the empty-state layout; the text depends on sqlDBFlag.
     */
    private void showNoHistory() {
        setContentView(R.layout.wp_no_histodata_layout);
        TextView noHistoryText = (TextView) findViewById(R.id.txtNoHistoryData);
        if (sqlDBFlag == 0) {
            noHistoryText.setText(getResources().getString(R.string.sr_Para_No_History));
        } else {
            noHistoryText.setText(getResources().getString(R.string.sr_Para_No_Bookmark));
        }
        noHistoryText.setGravity(Gravity.CENTER);
    }

    /**
     * An empty list swaps to the empty layout and drops the adapter, so
     * resetDeletedBookmarkAndUpdate knows to rebuild it; otherwise the footer goes once every
     * counted row is loaded and the delete buttons disabled during paging are enabled again.
     */
    private synchronized void notifyList() {
        if (listData.size() == 0) {
            showNoHistory();
            adapter = null;
        } else {
            if (listData.size() == queryTotalCount) {
                listview.removeFooterView(footerView);
            }
            adapter.setDisableDelete(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the row's fields before removing it, since the delete uses selectedURL and the undo
     * toast uses selectedTitle; only bookmarks get the toast.
     */
    private void onDeleteUrl(int pos) {
        final int index = pos;
        Map<String, Object> map = listData.get(pos);
        if (map == null) {
            return;
        }
        selectedTitle = (String) map.get("print_web_title");
        selectedURL = (String) map.get("print_web_url");
        selectedID = (String) map.get("print_web_id");
        delete(index);
        if (sqlDBFlag == 1) {
            showItemDeleteToast(selectedTitle);
        }
    }

    /**
     * Builds the list screen only when an adapter exists. The footer, hidden until the scroll
     * listener shows it, is added only when rows remain beyond the first page, and before
     * setAdapter, as older ListView versions require.
     */
    protected void initView() {
        if (adapter != null) {
            setContentView(R.layout.wp_history_list_layout);
            listview = (ListView) findViewById(R.id.list);
            footerView = LayoutInflater.from(this).inflate(R.layout.wp_footerview, null);
            if (listData.size() < queryTotalCount) {
                listview.addFooterView(footerView);
                Preconditions.checkNotNull(footerView).setVisibility(View.GONE);
            }
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String url = (String) listData.get(position).get("print_web_url");
                    // Sends a back key press through onKeyDown before the URL is stored and the
                    // activity finishes, so any back handling there runs first.
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                    onKeyDown(KeyEvent.KEYCODE_BACK, event);
                    setHistoryUrl(url);
                    finish();
                }
            });
            // A zero hint is transparent, so the list background shows through while scrolling.
            listview.setCacheColorHint(0);
            listview.setOnScrollListener(mMessageScrollListener);
            initClearAllButton();
        }
    }

    /**
     * initialize "clear all" button.
     */
    private void initClearAllButton() {
        // Skipped when the layout has no such button; it shows only for history and asks for
        // confirmation before clearing.
        Button clearAllButton = (Button) findViewById(R.id.btnClearAll);
        if (clearAllButton == null)
            return;
        if (sqlDBFlag == 0) {
            clearAllButton.setVisibility(View.VISIBLE);
        } else {
            clearAllButton.setVisibility(View.GONE);
        }
        clearAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDeleteAllHistoryDialog();
            }
        });
    }

    /**
     * Starts paging when the last item, footer included, is visible and rows remain. Example: 300
     * rows, 450 counted, footer makes totalItemCount 301; when firstVisibleItem 290 plus 11
     * visible equals 301, the footer shows, deletes and the popup's second item are disabled, and
     * a QueryTask starts. Any other scroll hides the footer.
     */
    private AbsListView.OnScrollListener mMessageScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (totalItemCount == (firstVisibleItem + visibleItemCount) && listData.size() < queryTotalCount
                    && queryTotalCount > 0) {
                listview.setFooterDividersEnabled(true);
                Preconditions.checkNotNull(footerView).setVisibility(View.VISIBLE);
                // One page load at a time; further onScroll calls while it runs only keep the
                // footer visible.
                if (queryTask == null || queryTask.getStatus() != AsyncTaskWithTPE.Status.RUNNING) {
                    if (null != adapter) {
                        adapter.setDisableDelete(true);
                        setPopMenuStatus(false);
                        adapter.notifyDataSetChanged();
                    }
                    queryTask = new QueryTask();
                    queryTask.execute();
                }
            } else {
                Preconditions.checkNotNull(footerView).setVisibility(View.GONE);
                listview.setFooterDividersEnabled(false);
            }
        }
    };

    /**
     * Captures the row position when the menu is built; the delete and edit items act on that row,
     * and every click is reported as handled.
     */
    private synchronized PopupMenu.OnMenuItemClickListener bookmarkMoreMenuListener(final int pos) {
        return new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.menu_webprint_delete:
                    onDeleteUrl(pos);
                    break;
                case R.id.menu_webprint_edit:
                    onEditBookmark(pos);
                    break;
                }
                return true;
            }
        };
    }

    /**
     * The parameter actually receives the deleted title. When the formatted message starts with
     * that title, the title and the rest minus its last character go to SnackBar separately: title
     * "Abc" with message "Abc xyz." gives "Abc" and " xyz". One SnackBar is reused across deletes.
     */
    private void showItemDeleteToast(String deletedUrl) {
        final String deletedTitle = deletedUrl;
        final String itemTemplate = getString(R.string.sr_bm_shows_in_list);
        final String message = String.format(itemTemplate, deletedTitle);
        if (messageToast == null) {
            if (!message.startsWith(deletedUrl)) {
                messageToast = new SnackBar(this, message, null);
            } else {
                String hl = message.substring(deletedUrl.length(), message.length() - 1);
                messageToast = new SnackBar(this, deletedUrl, hl);
            }
        } else {
            if (!message.startsWith(deletedUrl)) {
                messageToast.updateMessage(message, null);
            } else {
                String hl = message.substring(deletedUrl.length(), message.length() - 1);
                messageToast.updateMessage(deletedUrl, hl);
            }
        }
        messageToast.setOnClickListener(getString(R.string.sr_bm_undo), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messageToast.dismiss();
                // Only a successful database restore puts backupData back into the list.
                if (WebLocalDBUtil.restoreBookmarkData(HistoryActivity.this)) {
                    resetDeletedBookmarkAndUpdate();
                }
            }
        });
        messageToast.show(listview, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Request code 123 ties the editor's result to onActivityResult, which uses the returned list
     * index to find the row to retitle.
     */
    private void onEditBookmark(int pos) {
        Map<String, Object> map = listData.get(pos);
        if (map == null) {
            return;
        }
        String url = (String) map.get("print_web_url");
        String title = (String) map.get("print_web_title");
        if (url == null || title == null) {
            return;
        }

        Intent intent = new Intent(this, BookmarkEditActivity.class);
        intent.putExtra("key.bookmark.title", title);
        intent.putExtra("key.bookmark.url", url);
        intent.putExtra("key.bookmark.index.in.list", pos);
        startActivityForResult(intent, 123);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only the title comes back; the index is checked against the current size of listData,
        // since rows may have changed during the edit.
        if (requestCode == 123) {
            if (resultCode == RESULT_OK && result != null) {
                String title = result.getStringExtra("key.bookmark.title");
                int reqId = result.getIntExtra("key.bookmark.index.in.list", -1);
                if (reqId != -1) {
                    if (reqId < listData.size()) {
                        listData.get(reqId).put("print_web_title", title);
                        notifyList();
                    }
                }
            }
        }
    }

    /**
     * With show true it builds a fresh menu on the tapped view, with the second item enabled only
     * when no page is loading; with show false it only dismisses the last menu, if there is one.
     */
    private synchronized void showPopupMenu(View attachedView, int pos, boolean show) {
        if (show) {
            popupMenu = new PopupMenu(this, attachedView);
            popupMenu.getMenuInflater().inflate(R.menu.menu_webprint_moreoptions, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(bookmarkMoreMenuListener(pos));
            popupMenu.getMenu().getItem(1).setEnabled(isPopMenuCanShow);
            popupMenu.show();
        } else {
            if (popupMenu != null)
                popupMenu.dismiss();
        }
    }

    private synchronized void setPopMenuStatus(boolean isCanShow) {
        isPopMenuCanShow = isCanShow;
    }

    /**
     * Reads one page of at most 300 cursor rows from startPosition. Position 0 clears listData,
     * requeries and records the total; other positions reuse the open cursor. Rows with an empty
     * URL are skipped but still count toward the 300.
     */
    private List<Map<String, Object>> requestHistoryData(int startPosition) {
        if (startPosition == 0)
            listData.clear();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        int count = 0;
        if (startPosition == 0) {
            queryDataCursor = WebLocalDBUtil.queryFromDB(HistoryActivity.this, sqlDBFlag == 1, null);
        }
        if (queryDataCursor != null) {
            // Counted when the cursor opens, so a next page keeps the decrements made by deletes.
            if (startPosition == 0)
                queryTotalCount = queryDataCursor.getCount();
            // Places the cursor just before the wanted row, so the loop's first moveToNext lands
            // on it; for 0 this is position -1, before the first row.
            queryDataCursor.moveToPosition(startPosition - 1);
        }
        while (queryDataCursor != null && queryDataCursor.moveToNext()) {
            String title, url, id, icon;
            byte[] iconByte;
            long createdate = 0;
            long modifydate = 0;
            count++;
            // The 301st moveToNext leaves the cursor on row 300 before breaking, so the next call,
            // made with position 300, reads that row first.
            if (count > 300) {
                break;
            }
            title = queryDataCursor.getString(queryDataCursor.getColumnIndex("name"));
            url = queryDataCursor.getString(queryDataCursor.getColumnIndex("url"));
            id = queryDataCursor.getString(queryDataCursor.getColumnIndex("id"));
            icon = queryDataCursor.getString(queryDataCursor.getColumnIndex("favicon"));
            createdate = queryDataCursor.getLong(queryDataCursor.getColumnIndex("createdate"));
            modifydate = queryDataCursor.getLong(queryDataCursor.getColumnIndex("modifydate"));
            if (url != null && !"".equals(url)) {
                iconByte = getDataFromFile(icon);
                Map<String, Object> property = createSaveData(url, title, id, iconByte);
                updateDate(property, createdate, modifydate);
                list.add(property);
            }
        }
        // Returned for the caller to add to listData, so a next page joins it on the UI thread.
        return list;
    }

    /**
     * Keeps the removed bookmark row for undo before it leaves the list; the count drops so the
     * footer and paging checks compare against rows that still exist.
     */
    private void deleteAndUpdateListData(int index) {
        WebLocalDBUtil.deleteFromDB(this, selectedURL, sqlDBFlag == 1);
        if (sqlDBFlag == 1) {
            backupData = listData.get(index);
        }
        listData.remove(index);
        queryTotalCount--;
        notifyList();
    }

    /**
     * Re-inserts the kept row and re-sorts so it returns to date order; if the list had emptied,
     * notifyList had dropped the adapter, so the adapter and list layout are rebuilt.
     */
    private void resetDeletedBookmarkAndUpdate() {
        if (backupData != null) {
            listData.add(backupData);
            Collections.sort(listData, comparator);
            queryTotalCount++;
        }
        if (adapter == null) {
            adapter = getListAdapter(listData);
            initView();
        } else {
            notifyList();
        }
    }

    @Override
    public synchronized void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
