package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintPreviewActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Web print: load a page served on 127.0.0.1, history, bookmarks, print; an empty address. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {

    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        StartApp.prepareHost();
        TheApp.getInstance().waitForReady();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><head><title>Local page</title></head><body>Hello</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
    }

    @After
    public void tearDown() {
        server.stop(0);
        WebLocalDBUtil.closeDB();
    }

    private static WebBrowserActivity open(String address) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBrowserActivity.class);
        Bundle passData = new Bundle();
        for (FuncBase func : TheApp.getInstance().getFuncList()) {
            if (func instanceof PrintFunc) {
                passData.putSerializable("extra.uuid", func.getUuid());
            }
        }
        intent.putExtra("passData", passData);
        intent.putExtra(Intent.EXTRA_TEXT, address);
        return Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
    }

    private static Intent nextStarted(Activity from) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return next;
    }

    @Test
    public void loadsPageRecordsHistoryAndPrintsTheCapture() throws Exception {
        WebBrowserActivity browser = open(url);
        WebView web = browser.findViewById(R.id.web_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();

        try (Cursor history = WebLocalDBUtil.queryFromDB(browser, false, null)) {
            assertTrue(history.moveToFirst());
            assertEquals(url, history.getString(history.getColumnIndex("url")));
        }

        assertTrue(browser.findViewById(R.id.web_print_button).isEnabled());
        browser.findViewById(R.id.web_print_button).performClick();
        Intent print = nextStarted(browser);
        assertEquals(PrintPreviewActivity.class.getName(), print.getComponent().getClassName());
        assertEquals(PrintPreviewActivity.ACTION_VIEW_WEBIMAGE, print.getAction());
        assertNotNull(print.getParcelableExtra(PrintPreviewActivity.EXTRA_O_LONGIMAGE));
    }

    @Test
    public void emptyAddressIsRefused() {
        WebBrowserActivity browser = open(null);
        ((EditText) browser.findViewById(R.id.web_url_edit)).setText("   ");
        browser.findViewById(R.id.web_go_button).performClick();

        assertNull(shadowOf((WebView) browser.findViewById(R.id.web_webview)).getLastLoadedUrl());
        assertFalse(browser.findViewById(R.id.web_print_button).isEnabled());
    }

    @Test
    public void bookmarkTabAddsTheOpenPageAndListsIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookmarkActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.putExtra(Intent.EXTRA_TITLE, "Local page");
        BookmarkActivity bookmarks = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (bookmarks.findViewById(R.id.txtNoHistoryData) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(shadowOf(bookmarks).clickMenuItem(R.id.web_menu_add_bookmark));

        assertTrue(WebLocalDBUtil.isBookmarkExists(bookmarks, url));
        ListView list = bookmarks.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Local page", ((Map<?, ?>) list.getAdapter().getItem(0)).get("print_web_title"));
    }
}
