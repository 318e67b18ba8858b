/*
 * Drives the web print screen under Robolectric, starting from the print function's list. setUp
 * serves one fixed HTML page from a JDK HttpServer on a loopback port and picks a device to print
 * to; tearDown stops both and closes the web database. The helpers open the browser, follow its
 * bookmark or history menu to the tabs intent, start a tab activity by hand and wait for its
 * query, write database rows directly, and read each list row's "print_web_url". The tests load,
 * bookmark and print a page, refuse a blank address, undo a bookmark delete, and page through
 * history after a delete.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintFlow;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.device.StandinDevice;

/** From the home screen, web print: a page served on 127.0.0.1 loaded, bookmarked, found in history, printed; an empty address; a bookmark delete undone; a long history paged after a delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLaidOutWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebBrowserTest {

    private HttpServer server;
    private StandinDevice device;
    private String url;

    @Before
    public void setUp() throws Exception {
        device = PrintFlow.chooseStandinDevice();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path under "/" gets the same page, so the "/page.html" path in url only needs to
        // fall inside this context.
        server.createContext("/", exchange -> {
            byte[] page = "<html><head><title>Local page</title></head><body>Hello</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            // The fixed length is the byte count of the UTF-8 page; closing the exchange after the
            // write ends the response.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        device.stop();
        // Closes the web database that the tests read and write, after the server and device are
        // stopped.
        WebLocalDBUtil.closeDB();
    }

    /** From the home screen: the print function's web row. */
    private static WebBrowserActivity open() throws Exception {
        // Row 4 of the print list is the web row; tapRow returns the activity that the tap
        // started.
        return (WebBrowserActivity) PrintFlow.tapRow(PrintFlow.openPrint(), R.id.list, 4);
    }

    private static Activity tab(Intent tabs, Class<? extends Activity> tab) throws Exception {
        // Copies the tabs intent with its extras and retargets it to the given tab class.
        Activity activity = StartApp.start(new Intent(tabs).setClass(RuntimeEnvironment.getApplication(), tab));
        // the tab shows its list, or the no-data text, once its query has run
        PrintFlow.waitFor(() -> activity.findViewById(R.id.txtNoHistoryData) != null
                || activity.findViewById(R.id.list) != null && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null);
        return activity;
    }

    /** The tabs that the browser's bookmark or history menu item opens. */
    private static Intent tabs(int item) throws Exception {
        // Each call opens a new browser from the home screen.
        WebBrowserActivity browser = open();
        PrintFlow.pause();
        assertTrue(shadowOf(browser).clickMenuItem(item));
        // Returns the intent that Robolectric recorded for the menu click; that activity is not
        // started here.
        return shadowOf(browser).getNextStartedActivity();
    }

    /** A row of the web database's history_table or bookmark_table, made and changed at date. */
    private static void store(String table, String url, long date) {
        // The name is the url itself, and both dates are equal, so the row sorts the same by
        // creation or by change.
        ContentValues row = new ContentValues();
        row.put("url", url);
        row.put("name", url);
        row.put("createdate", date);
        row.put("modifydate", date);
        WebLocalDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert(table, null, row);
    }

    private static Object url(ListView list, int position) {
        // Each adapter item is a map, and the row's url is stored under "print_web_url".
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get("print_web_url");
    }

    /** The one row the tab lists. */
    private static Map<?, ?> row(Activity tab) {
        ListView list = tab.findViewById(R.id.list);
        // Fails unless the tab lists exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        return (Map<?, ?>) list.getAdapter().getItem(0);
    }

    @Test
    public void loadsBookmarksFindsInHistoryAndPrintsThePage() throws Exception {
        WebBrowserActivity browser = open();
        WebView web = browser.findViewById(R.id.web_webview);
        // Runs the WebViewClient's page callbacks as for a successful load, because Robolectric's
        // WebView renders nothing itself.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        ((EditText) browser.findViewById(R.id.web_url_edit)).setText(url);
        browser.findViewById(R.id.web_go_button).performClick();
        // Runs the main-thread work posted by the click before the last loaded url is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // the bookmark menu opens the tabs with the page on screen. Robolectric's TabHost starts
        // no tab activities, so each tab starts here with the extras TabhostActivity gives it.
        PrintFlow.pause();
        assertTrue(shadowOf(browser).clickMenuItem(R.id.web_menu_bookmark));
        Intent tabs = shadowOf(browser).getNextStartedActivity();
        assertEquals(TabhostActivity.class.getName(), tabs.getComponent().getClassName());
        Activity bookmarks = tab(tabs, BookmarkActivity.class);
        assertTrue(shadowOf(bookmarks).clickMenuItem(R.id.web_menu_add_bookmark));
        // The menu item wrote the page on screen to the bookmark table.
        assertTrue(WebLocalDBUtil.isBookmarkExists(bookmarks, url));
        assertEquals(url, row(bookmarks).get("print_web_url"));
        // Loading the page put it in history as the only row.
        assertEquals(url, row(tab(tabs, HistoryActivity.class)).get("print_web_url"));

        PrintFlow.pause();
        browser.findViewById(R.id.web_print_button).performClick();
        // Starts the activity that the print button launched, which is the print preview.
        Activity preview = StartApp.startNext(browser);
        assertEquals(PrintPreviewActivity.ACTION_VIEW_WEBIMAGE, preview.getIntent().getAction());
        // The print result reports how many pages were sent; the page must give at least one.
        assertTrue(PrintFlow.print(preview, device).pages > 0);
    }

    @Test
    public void emptyAddressIsRefused() throws Exception {
        WebBrowserActivity browser = open();
        ((EditText) browser.findViewById(R.id.web_url_edit)).setText("   ");
        browser.findViewById(R.id.web_go_button).performClick();

        // A blank address loads nothing and leaves printing disabled.
        assertNull(shadowOf((WebView) browser.findViewById(R.id.web_webview)).getLastLoadedUrl());
        assertFalse(browser.findViewById(R.id.web_print_button).isEnabled());
    }

    @Test
    public void undoneBookmarkDeleteReturnsToItsPlace() throws Exception {
        // bookmarks made a month apart, listed newest first
        long month = 30L * 24 * 60 * 60 * 1000;
        for (int i = 0; i < 3; i++) {
            // A month is 2,592,000,000 ms, which is too large for an int, so the product is built
            // from the long 30L. Row i is i months old, which makes row 0 the newest and row 2 the
            // oldest.
            store("bookmark_table", "http://127.0.0.1/" + i, System.currentTimeMillis() - i * month);
        }
        ListView list = tab(tabs(R.id.web_menu_bookmark), BookmarkActivity.class).findViewById(R.id.list);
        // Waits until the list has laid out all three rows, so that getChildAt(1) is the middle
        // row.
        PrintFlow.waitFor(() -> list.getChildCount() == 3);

        // Deletes the middle row, ".../1", through its more button's popup menu.
        list.getChildAt(1).findViewById(R.id.btnMore).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_webprint_delete, 0);
        assertEquals(2, list.getAdapter().getCount());
        // The undo button sits in the snackbar's popup window, not in the activity's layout.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.web_snackbar_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the undo, ".../1" is back at position 1, between rows 0 and 2 by date.
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("http://127.0.0.1/" + i, url(list, i));
        }
    }

    @Test
    public void historyPagesOnAfterADeleteWithEachRowOnce() throws Exception {
        // one row more than a page of 300
        for (int i = 0; i < 301; i++) {
            // Row i is i ms old, so row 0 is the newest and is listed first.
            store("history_table", "http://127.0.0.1/" + i, System.currentTimeMillis() - i);
        }
        ListView list = tab(tabs(R.id.web_menu_history), HistoryActivity.class).findViewById(R.id.list);
        PrintFlow.waitFor(() -> list.getChildCount() > 0);
        // Deletes the newest row, leaving 300 of the 301.
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();

        // the user scrolls to the end of the list, where the next page loads
        list.setSelection(list.getCount() - 1);
        // The footer is removed once the next page has loaded.
        PrintFlow.waitFor(() -> list.getFooterViewsCount() == 0);

        // If the delete had shifted the next page's start, a row would be listed twice, and the
        // set would then hold fewer urls than the adapter has rows.
        Set<Object> urls = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            urls.add(url(list, i));
        }
        // 301 stored minus 1 deleted gives 300 rows, each listed once.
        assertEquals(300, list.getAdapter().getCount());
        assertEquals(300, urls.size());
    }
}
