package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obvovan.mfc.brprint_usb.R;

/**
 * The bookmark tab of TabhostActivity: the history list over the bookmark table, with an option
 * that bookmarks the page open in the browser (EXTRA_TEXT, titled EXTRA_TITLE) unless it is
 * bookmarked already.
 */
public class BookmarkActivity extends HistoryActivity {

    private String mUrl;
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1 lists bookmarks, as passed to WebLocalDBUtil.
        sqlDBFlag = 1;
        mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        mTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_bookmark, menu);
        menu.findItem(R.id.web_menu_add_bookmark).setEnabled(
                mUrl != null && mUrl.length() > 0 && !WebLocalDBUtil.isBookmarkExists(this, mUrl));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.web_menu_add_bookmark) {
            addBookmark();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addBookmark() {
        if (mUrl == null || mUrl.length() == 0 || WebLocalDBUtil.isBookmarkExists(this, mUrl)) {
            return;
        }
        WebLocalDBUtil.updateDB(this, mUrl, mTitle == null || mTitle.length() == 0 ? mUrl : mTitle, true);
        // Reloads the list from the table, the new bookmark first.
        adapter = getData();
        initView();
        // The tab host shows this tab's menu; the add option is now disabled.
        Activity host = getParent();
        (host != null ? host : this).invalidateOptionsMenu();
    }
}
