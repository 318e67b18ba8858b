/*
 * Drives e-mail printing end to end: setUp starts a StandinDevice and a MailServer over the stubs
 * data, passes the server's root URL in the "mfc.gmail.url" system property and stores a signed-in
 * Google account in shared preferences. The main test goes from the home screen's print list to
 * the message list, then through each message's WebView page and its print preview to a printed
 * job. The other two tests check GmailListItem's date parsing and Mainactivity's button on their
 * own. tearDown clears the property and stops both servers, so later tests start fresh.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.emailprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuthActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintFlow;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.webprint.ShadowLaidOutWebView;

import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.device.StandinDevice;
import standin.mail.MailServer;

/** E-mail print: the list from the mail stand-in, then a plain-text and an HTML message printed to the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLaidOutWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailPrintTest {

    private MailServer server;
    private StandinDevice device;

    @Before
    public void setUp() throws Exception {
        device = PrintFlow.chooseStandinDevice();
        server = new MailServer(0, new File("stubs/standin/mail/data"));
        // Set before any activity starts and cleared in tearDown, so no other test class sees this
        // server's URL.
        System.setProperty("mfc.gmail.url", server.getRootUrl());
        // Signed in already, in an earlier run of this version (CloudPrintTest covers sign-in
        // itself; the splash screen clears a sign-in kept from an older version).
        TheApp.getInstance().setGoogleOAuthInfoUpdated();
        // commit() writes synchronously, so the account name, token and refresh token are stored
        // before the first activity reads this preferences file.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(GoogleOAuthActivity.GOOGLEDRIVE_SHRED_PREFS, Context.MODE_PRIVATE).edit()
                .putString(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME, "bob@example.test")
                .putString("authtoken", "token").putString("google_oauth2_refresh_token", "refresh").commit();
    }

    @After
    public void tearDown() {
        System.clearProperty("mfc.gmail.url");
        server.stop();
        device.stop();
    }

    @Test
    public void listReadsTheServerAndBothMessagesPrint() throws Exception {
        // The home screen's Print, then the print list's E-mail row (Photo, Document, E-mail, ...).
        Activity list = PrintFlow.tapRow(PrintFlow.openPrint(), R.id.list, 2);
        assertTrue(list instanceof EmailListActivity);
        ListView messages = list.findViewById(R.id.message_list);
        // The list loads from the server in the background; the loop waits until the adapter holds
        // exactly the two messages.
        PrintFlow.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 2);

        for (int pos = 0; pos < 2; pos++) {
            // The subject picks the expected body and MIME type, so the test does not depend on
            // the order the server lists the messages in.
            boolean html = "HTML message".equals(((GmailListItem) messages.getAdapter().getItem(pos)).getSubject());
            // Waits longer than the 200 ms within which ActivityBase drops activity starts, so the
            // click's start is kept.
            PrintFlow.pause();
            messages.performItemClick(null, pos, pos);
            Activity pre = StartApp.startNext(list);
            WebView web = pre.findViewById(R.id.v2_WEBVIEW);
            // The page arrives through loadDataWithBaseURL; the wait ends once the shadow WebView
            // records that call.
            PrintFlow.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            String body = shadowOf(web).getLastLoadDataWithBaseURL().data;
            // A plain-text message is shown with <br> at its line breaks, and an HTML one keeps
            // its markup.
            assertTrue(body, body.contains(html ? "<b>HTML</b>" : "three lines <br> and a link"));
            // Runs the client's page-finished callback by hand, since the shadow WebView reports
            // no page loads of its own.
            shadowOf(web).getWebViewClient().onPageFinished(web, null);

            PrintFlow.pause();
            pre.findViewById(R.id.v2_BUTTON_PRINT_PREVIEW).performClick();
            Activity preview = StartApp.startNext(pre);
            // The preview is told what it shows by its intent: the e-mail view action plus
            // text/plain or text/html.
            assertEquals(PrintPreviewActivity.ACTION_VIEW_EMAIL, preview.getIntent().getAction());
            assertEquals(html ? "text/html" : "text/plain", preview.getIntent().getType());
            assertTrue(PrintFlow.print(preview, device).pages > 0);
        }
        // One job per message: the device holds exactly two after the loop.
        assertEquals(2, device.jobs().size());
    }

    /** Mainactivity's one button (its layout's onClick) opens the e-mail list. */
    /** A Date header after another header still dates the mail. */
    @Test
    public void dateAfterAnotherHeaderIsRead() {
        // Seven headers with the Date last (index 6), so parsing must not stop at an earlier
        // header.
        List<MessagePartHeader> headers = new ArrayList<>();
        for (String name : new String[]{"From", "To", "Cc", "Bcc", "Subject", "Message-ID", "Date"}) {
            headers.add(new MessagePartHeader().setName(name).setValue("x"));
        }
        headers.get(6).setValue("Tue, 2 Jan 2024 10:00:00 +0000");
        Message message = new Message().setId("1").setPayload(new MessagePart().setHeaders(headers));
        // GmailListItem.getDate returns epoch milliseconds; the expected value is the instant
        // given by the Date header's value.
        assertEquals(1704189600000L, (long) new GmailListItem(message, true).getDate());
    }

    @Test
    public void mainactivityButtonOpensTheList() throws Exception {
        Activity main = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), Mainactivity.class));
        // The activity's content view holds its layout root; the first child of that root is the
        // button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(0).performClick();
        // The click only asks for an activity start, so the test checks the recorded intent's
        // class name.
        assertEquals(EmailListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
