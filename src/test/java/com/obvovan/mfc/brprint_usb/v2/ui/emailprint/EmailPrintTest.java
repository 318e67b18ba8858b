package com.obvovan.mfc.brprint_usb.v2.ui.emailprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuthActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintPreviewActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.mail.MailServer;

/** E-mail print: the list from the mail stand-in, then a plain-text and an HTML message printed. */
@RunWith(RobolectricTestRunner.class)
public class EmailPrintTest {

    private MailServer server;

    @Before
    public void setUp() throws Exception {
        StartApp.prepareHost();
        TheApp.getInstance().waitForReady();
        server = new MailServer(0, new File("stubs/standin/mail/data"));
        System.setProperty("mfc.gmail.url", server.getRootUrl());
        // Signed in already (sign-in itself is the cloud issue's).
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(GoogleOAuthActivity.GOOGLEDRIVE_SHRED_PREFS, Context.MODE_PRIVATE).edit()
                .putString(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME, "bob@example.test")
                .putString("authtoken", "token").putString("google_oauth2_refresh_token", "refresh").commit();
    }

    @After
    public void tearDown() {
        System.clearProperty("mfc.gmail.url");
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void listReadsTheServerAndBothMessagesReachPrintPreview() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailListActivity.class);
        Bundle passData = new Bundle();
        for (FuncBase func : TheApp.getInstance().getFuncList()) {
            if (func instanceof PrintFunc) {
                passData.putSerializable("extra.uuid", func.getUuid());
            }
        }
        intent.putExtra("passData", passData);
        EmailListActivity list = Robolectric.buildActivity(EmailListActivity.class, intent).setup().get();
        ListView messages = list.findViewById(R.id.message_list);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);

        for (int pos = 0; pos < 2; pos++) {
            boolean html = "HTML message".equals(((GmailListItem) messages.getAdapter().getItem(pos)).getSubject());
            messages.performItemClick(null, pos, pos);
            Intent open = shadowOf(list).getNextStartedActivity();
            Activity pre = Robolectric.buildActivity(EmailPrePreviewActivity.class, open).setup().get();
            WebView web = pre.findViewById(R.id.v2_WEBVIEW);
            waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            String body = shadowOf(web).getLastLoadDataWithBaseURL().data;
            assertTrue(body, body.contains(html ? "<b>HTML</b>" : "three lines <br> and a link"));
            shadowOf(web).getWebViewClient().onPageFinished(web, null);

            pre.findViewById(R.id.v2_BUTTON_PRINT_PREVIEW).performClick();
            Intent[] print = new Intent[1];
            waitFor(() -> (print[0] = shadowOf(pre).getNextStartedActivity()) != null);
            assertEquals(PrintPreviewActivity.ACTION_VIEW_EMAIL, print[0].getAction());
            assertEquals(html ? "text/html" : "text/plain", print[0].getType());
            if (html) {
                assertNotNull(print[0].getParcelableExtra(PrintPreviewActivity.EXTRA_O_LONGIMAGE));
            }
        }
    }
}
