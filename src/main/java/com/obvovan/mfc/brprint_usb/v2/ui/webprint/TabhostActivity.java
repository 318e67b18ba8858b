/*
 * Hosts a two-tab screen whose tabs run BookmarkActivity and HistoryActivity as embedded child
 * activities. onCreate stops at once if the application is not ready. Otherwise it copies the
 * text, title and nested-intent extras from its own launching intent into each child's intent,
 * builds the tabs, picks the starting tab and sizes the tab indicators. The options menu is not
 * built here: creating it and handling item selection are passed to whichever child activity is
 * current. Tab changes and resumes invalidate the menu so that it is rebuilt for that child.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.app.ActionBar;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TabhostActivity extends TabActivity {

    private TabHost myTabhost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!TheApp.getInstance().isReady()) {
            // Finishing before any setup means no tabs or child activities are created when the
            // app is not ready.
            finish();
            return;
        }

        // Set this activity orientation fixed for cell phone
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar actionBar = Preconditions.checkNotNull(getActionBar());
        actionBar.setDisplayShowHomeEnabled(false);
        setTitle(R.string.bookmark);

        myTabhost = getTabHost();
        Intent gi = getIntent();

        // Both children receive the same three extras, so either tab sees what the caller passed
        // in.
        Intent bookmark = new Intent(this, BookmarkActivity.class);
        bookmark.putExtra(Intent.EXTRA_TEXT, gi.getStringExtra(Intent.EXTRA_TEXT));
        bookmark.putExtra(Intent.EXTRA_TITLE, gi.getStringExtra(Intent.EXTRA_TITLE));
        // The cast selects the Parcelable overload of putExtra; a missing extra is passed on as
        // null.
        bookmark.putExtra(Intent.EXTRA_INTENT, (Parcelable) gi.getParcelableExtra(Intent.EXTRA_INTENT));

        Intent history = new Intent(this, HistoryActivity.class);
        history.putExtra(Intent.EXTRA_TEXT, gi.getStringExtra(Intent.EXTRA_TEXT));
        history.putExtra(Intent.EXTRA_TITLE, gi.getStringExtra(Intent.EXTRA_TITLE));
        history.putExtra(Intent.EXTRA_INTENT, (Parcelable) gi.getParcelableExtra(Intent.EXTRA_INTENT));

        // The tags "Bookmark" and "History" are what setCurrentTabByTag and the change listener
        // use to identify the tabs.
        TabSpec bk_tab = myTabhost.newTabSpec("Bookmark");
        bk_tab.setIndicator(getResources().getString(R.string.str_bookmark_tab),
                getResources().getDrawable(R.drawable.web_ic_menu_favorite));
        bk_tab.setContent(bookmark);

        TabSpec tab2 = myTabhost.newTabSpec("History");
        tab2.setIndicator(getResources().getString(R.string.str_histroy_tab),
                getResources().getDrawable(R.drawable.web_ic_menu_history));
        tab2.setContent(history);

        // The order of adding sets the default: the Bookmark tab, added first, is current unless
        // the check below switches to History.
        myTabhost.addTab(bk_tab);
        myTabhost.addTab(tab2);

        // Compares the whole flag set with 4 for equality, not a single bit, so any additional
        // flag on the launching intent leaves the Bookmark tab selected.
        if (gi.getFlags() == 4) {
            myTabhost.setCurrentTabByTag("History");
        }

        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        TabWidget tabWidget = myTabhost.getTabWidget();
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View currentView = tabWidget.getChildAt(i);
            // Gives each indicator a fixed height of 61 density-independent pixels: at density 2.0
            // that is 122 pixels, and at 1.5 it is 91.
            currentView.getLayoutParams().height = (int) (61 * density);
        }

        myTabhost.setOnTabChangedListener(new TabHost
                .OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                myTabhost.setCurrentTabByTag(tabId);

                // Forces onCreateOptionsMenu to run again so the menu matches the child activity
                // of the newly selected tab.
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the device has changed, TopActivity is started with CLEAR_TOP, which closes the
        // activities above an existing TopActivity in the task; this method itself calls no
        // finish.
        if (TheApp.getInstance().isDeviceChangedFromShare()) {
            Intent intent = new Intent();
            intent.setClass(this, TopActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Runs on every resume, so the menu is rebuilt from the current child even after returning
        // from another screen.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delegates to the current tab's child activity, so each tab supplies its own menu items,
        // and the same child also handles item selection.
        return this.getCurrentActivity().onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return this.getCurrentActivity().onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        setOverflowIconVisible(featureId, menu);
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Makes icons appear beside overflow menu entries by calling the non-public
     * setOptionalIconsVisible method through reflection. This happens only for action-bar menus
     * whose class is named MenuBuilder. If the method is missing or the call fails, the exception
     * is swallowed and the menu simply opens without icons.
     */
    private static void setOverflowIconVisible(int featureId, Menu menu) {
        if(featureId == Window.FEATURE_ACTION_BAR && menu != null){
            if(menu.getClass().getSimpleName().equals("MenuBuilder")){
                try{
                    Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch(NoSuchMethodException | IllegalAccessException |
                    IllegalArgumentException | InvocationTargetException ignored){
                }
            }
        }
    }
}
