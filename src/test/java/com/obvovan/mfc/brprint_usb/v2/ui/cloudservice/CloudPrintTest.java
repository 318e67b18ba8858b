package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageObj;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote.EvernoteUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.onedrive.OneDriveUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote.EvernotePrePreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuth2Util;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleRedirectUriReceiverActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.print.ExcelSheetSelectActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.top.AccountManagementActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.webprint.ShadowLaidOutWebView;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.network.NetworkConnector;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.dropbox.DbxClientV2Factory;
import com.dropbox.core.android.AuthActivity;

import java.io.File;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.convert.ConvertServer;
import standin.device.StandinDevice;

/**
 * Cloud print from the home screen, one test per service: Print, Cloud, the service, sign in
 * (the cloud stand-in answers), browse a folder, search, and print a photo and a PDF to the
 * stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudPrintTest {

    private StandinDevice device;
    private ConvertServer convert;

    @Before
    public void setUp() throws Exception {
        StartApp.prepareHost();
        // The phone's storage is mounted and has room for the downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        CloudCallbackRecorder.standin();
        // A fresh process: no Dropbox client or sign-in result kept from an earlier test.
        DbxClientV2Factory.clearDbxClientV2();
        AuthActivity.result = null;
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral())
                .applyClientSettings();
        convert = ConvertServer.start(0, new File("target/standin-convert")).applyClientSettings();
    }

    @After
    public void tearDown() {
        device.stop();
        convert.stop();
    }

    @Test
    public void dropbox() throws Exception {
        Activity explorer = openService(1);
        Activity signIn = StartApp.startNext(explorer);
        tap(signIn.findViewById(R.id.login));
        Activity auth = StartApp.startNext(signIn);
        // Dropbox's AuthActivity opens the sign-in page, which redirects back with a token.
        assertEquals(Intent.ACTION_VIEW, shadowOf(auth).getNextStartedActivity().getAction());
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "dropbox-token")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "oauth2:").putExtra(AuthActivity.EXTRA_UID, "1");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(signIn);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(signIn);
        returnResult(signIn, explorer);
        searchAndBrowseAndPrint(explorer, "photo", "photo.jpg", "Documents", "document.pdf");

        // A spreadsheet goes through the sheet picker first.
        click(explorer, position(explorer, "sheet.xlsx"));
        Activity sheets = StartApp.startNext(explorer);
        assertTrue(sheets instanceof ExcelSheetSelectActivity);
        AbsListView index = sheets.findViewById(R.id.index);
        waitFor(() -> index.getAdapter() != null && index.getAdapter().getCount() > 0);
        Intent[] preview = new Intent[1];
        waitFor(() -> {
            index.performItemClick(null, 0, 0);
            return (preview[0] = shadowOf(sheets).getNextStartedActivity()) != null;
        });
        Activity sheetPreview = StartApp.start(preview[0]);
        View print = sheetPreview.findViewById(R.id.vp_preview_print_button);
        waitFor(print::isEnabled);
        tap(print);
        assertTrue(device.awaitJobs(3, 60000).pages > 0);
    }

    @Test
    public void oneDrive() throws Exception {
        Activity explorer = openService(2);
        Activity signIn = StartApp.startNext(explorer);
        // The stand-in's token endpoint answers the sign-in.
        tap(signIn.findViewById(R.id.login));
        deliverPendingResult(signIn, 100, new OneDriveUtility(signIn, "YOUR_ONEDRIVE_CLIENT_ID"));
        returnResult(signIn, explorer);
        searchAndBrowseAndPrint(explorer, "photo", "photo.jpg", "Documents", "document.pdf");
    }

    @Test
    public void googleDrive() throws Exception {
        Activity explorer = openService(4);
        Activity signIn = StartApp.startNext(explorer);
        // A redirect without the state of the sign-in it answers is refused: still signed out.
        tap(signIn.findViewById(R.id.login));
        assertEquals(Activity.RESULT_CANCELED, googleRedirect(signIn, false));
        assertEquals("", GoogleOAuth2Util.getAccessToken(signIn));
        tap(signIn.findViewById(R.id.login));
        assertEquals(Activity.RESULT_OK, googleRedirect(signIn, true));
        returnResult(signIn, explorer);
        searchAndBrowseAndPrint(explorer, "photo", "photo.jpg", "Documents", "document.pdf");
    }

    /** On an Amazon device the Dropbox row refuses with its message and opens nothing. */
    @Test
    public void dropboxRowOnAmazonDevice() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        FragmentActivity main = (FragmentActivity) openCloud();
        pause();
        ((AbsListView) main.findViewById(R.id.lv_cloud_service)).performItemClick(null, 0, 0);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("kindle_not_support") != null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    @Config(shadows = ShadowLaidOutWebView.class)
    public void evernote() throws Exception {
        Activity explorer = openService(3);
        Activity signIn = StartApp.startNext(explorer);
        // The stand-in's OAuth endpoint answers the sign-in.
        tap(signIn.findViewById(R.id.login));
        deliverPendingResult(signIn, 14390, new EvernoteUtility(signIn));
        returnResult(signIn, explorer);
        position(explorer, "Photos");
        EditText box = explorer.findViewById(R.id.search_keyword_editbox_id);
        shadowOf(explorer).setCurrentFocus(box);
        tap(explorer.findViewById(R.id.search_btn));
        box.setText("photo");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        click(explorer, position(explorer, "photo.jpg"));
        Activity note = StartApp.startNext(explorer);
        assertTrue(note instanceof EvernotePrePreviewActivity);
        View preview = note.findViewById(2131230934);
        waitFor(preview::isEnabled);
        tap(preview);
        // The note, drawn into an image, goes to the print preview.
        Intent print = null;
        for (long end = System.currentTimeMillis() + 30000; print == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            print = shadowOf(note).getNextStartedActivity();
        }
        assertEquals(PrintPreviewActivity.class.getName(), print.getComponent().getClassName());
        assertEquals(PrintPreviewActivity.ACTION_VIEW_WEBIMAGE, print.getAction());
        assertTrue(new File(((Uri) print.getParcelableExtra(PrintPreviewActivity.EXTRA_O_LONGIMAGE)).getPath()).length() > 0);
        View button = StartApp.start(print).findViewById(R.id.vp_preview_print_button);
        waitFor(button::isEnabled);
        tap(button);
        assertTrue(device.awaitJobs(1, 60000).pages > 0);
    }

    /**
     * Tokens the services refuse as expired (Dropbox, then OneDrive): the explorer shows the
     * sign-in-failed dialog, whose OK closes it; after signing out and in again, OneDrive lists.
     */
    @Test
    public void expiredToken() throws Exception {
        String[] prefs = {"drop_box_auth", "onedrive_auth"};
        int[] names = {R.string.dropbox, R.string.onedrive};
        String tag = CloudFileExplorerActivity.FMTAG_ERROR_AUTH_ALERTDIALOG;
        for (int service = 1; service <= 2; service++) {
            RuntimeEnvironment.getApplication().getSharedPreferences(prefs[service - 1], 0).edit()
                    .putString("access_token", "expired-token").commit();
            FragmentActivity explorer = (FragmentActivity) openService(service);
            waitFor(() -> explorer.getSupportFragmentManager().findFragmentByTag(tag) != null);
            AlertDialog error = (AlertDialog) ((DialogFragment) explorer.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
            assertEquals(explorer.getString(R.string.cloudservice_auth_failed_title, explorer.getString(names[service - 1])),
                    shadowOf(error).getTitle().toString());
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(explorer::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(explorer).getResultCode());
        }

        // Signing in again: account management's OneDrive row opens the sign-in screen, signed in.
        Activity accounts = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), AccountManagementActivity.class));
        pause();
        ((AbsListView) accounts.findViewById(R.id.account_management_listview)).performItemClick(null, 1, 1);
        Activity signIn = StartApp.startNext(accounts);
        View signOut = signIn.findViewById(R.id.logout);
        waitFor(() -> signOut.getVisibility() == View.VISIBLE);
        tap(signOut);
        Fragment warning = ((FragmentActivity) signIn).getSupportFragmentManager()
                .findFragmentByTag("signout.dialog." + CloudServiceSignInActivity.class.getSimpleName());
        ((AlertDialog) ((DialogFragment) warning).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> signOut.getVisibility() == View.GONE);
        tap(signIn.findViewById(R.id.login));
        deliverPendingResult(signIn, 100, new OneDriveUtility(signIn, "YOUR_ONEDRIVE_CLIENT_ID"));
        position(openService(2), "Documents");
    }

    /**
     * Account management lists Dropbox, OneDrive, Evernote and Google Drive; signed in to each from
     * its row, signing out there clears its account.
     */
    @Test
    public void signOutInAccountManagement() throws Exception {
        home();
        Activity accounts = StartApp.start(new Intent(RuntimeEnvironment.getApplication(), AccountManagementActivity.class));
        AbsListView services = accounts.findViewById(R.id.account_management_listview);
        String[] names = {"Stand-in User", "Stand-in User", "standin", "user@example.com"};
        assertEquals(names.length, services.getAdapter().getCount());
        for (int row = 0; row < names.length; row++) {
            pause();
            services.performItemClick(null, row, row);
            Activity signIn = StartApp.startNext(accounts);
            tap(signIn.findViewById(R.id.login));
            switch (row + 1) {
                case 1: // Dropbox: its AuthActivity comes back with a token
                    StartApp.startNext(signIn);
                    AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "dropbox-token")
                            .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "oauth2:").putExtra(AuthActivity.EXTRA_UID, "1");
                    InstrumentationRegistry.getInstrumentation().callActivityOnPause(signIn);
                    InstrumentationRegistry.getInstrumentation().callActivityOnResume(signIn);
                    break;
                case 2:
                    deliverPendingResult(signIn, 100, new OneDriveUtility(signIn, "YOUR_ONEDRIVE_CLIENT_ID"));
                    break;
                case 3:
                    deliverPendingResult(signIn, 14390, new EvernoteUtility(signIn));
                    break;
                case 4: // Google Drive: the browser's redirect with a code
                    googleRedirect(signIn, true);
            }
            View signOut = signIn.findViewById(R.id.logout);
            waitFor(() -> signOut.getVisibility() == View.VISIBLE);
            assertEquals(names[row], accountShown(accounts, row));

            tap(signOut);
            Fragment warning = ((FragmentActivity) signIn).getSupportFragmentManager()
                    .findFragmentByTag("signout.dialog." + CloudServiceSignInActivity.class.getSimpleName());
            ((AlertDialog) ((DialogFragment) warning).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> signOut.getVisibility() == View.GONE);
            assertEquals(accounts.getString(R.string.ma_default_account), accountShown(accounts, row));
        }
    }

    /** The user comes back to account management: the account of the row at this position. */
    private static String accountShown(Activity accounts, int position) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(accounts);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(accounts);
        AbsListView services = accounts.findViewById(R.id.account_management_listview);
        View row = services.getAdapter().getView(position, null, services);
        return ((TextView) row.findViewById(R.id.account_name_textview)).getText().toString();
    }

    /** The home screen, with the stand-in device chosen. */
    private static Activity home() throws Exception {
        TheApp app = StartApp.ready();
        app.setEulaAgreed(true);
        // What TopActivity's DeviceChangedTask leaves after the user chose the device.
        NetworkConnector connector = new NetworkConnector("127.0.0.1", CountrySpec.Others);
        assertTrue(connector.validate());
        app.setCurrentDevice(connector, "WiFiDevice", null);
        app.saveSettings();
        return StartApp.startNext(StartApp.launch());
    }

    /** The home screen's Print, then the print list's Cloud row (Photo, Document, E-mail, Cloud, Web). */
    private static Activity openCloud() throws Exception {
        Activity top = home();
        tap(top.findViewById(R.id.Print).findViewById(R.id.button));
        Activity filer = StartApp.startNext(top);
        AbsListView types = filer.findViewById(R.id.list);
        pause();
        types.performItemClick(null, 3, 3);
        return StartApp.startNext(filer);
    }

    /**
     * Opens the explorer of the service the way the home screen's Print, Cloud and service rows do;
     * the service rows go in id order (1 Dropbox, 2 OneDrive, 3 Evernote, 4 Google Drive).
     */
    private Activity openService(int serviceId) throws Exception {
        Activity main = openCloud();
        pause();
        ((AbsListView) main.findViewById(R.id.lv_cloud_service)).performItemClick(null, serviceId - 1, serviceId - 1);
        return StartApp.startNext(main);
    }

    /**
     * The utility signed in and sent its result through the activity's pending result, which
     * Robolectric does not deliver: the host's part.
     */
    private static void deliverPendingResult(Activity signIn, int requestCode, StorageServiceIfc util) throws Exception {
        waitFor(() -> util.isHasAuthed("", "", signIn));
        shadowOf(signIn).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
    }

    /**
     * Google's sign-in page in the browser, which redirects back with a code, and with the state
     * that the page was opened with where withState; the sign-in screen gets the outcome, returned.
     */
    private static int googleRedirect(Activity signIn, boolean withState) throws Exception {
        Activity oauth = StartApp.startNext(signIn);
        Intent page = shadowOf(oauth).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Intent redirect = new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.obvovan.mfc.brprint:/oauth2redirect?code=granted&scope=email"
                        + (withState ? "&state=" + page.getData().getQueryParameter("state") : "")));
        redirect.setClass(oauth, GoogleRedirectUriReceiverActivity.class);
        Activity receiver = StartApp.start(redirect);
        Intent back = shadowOf(receiver).getNextStartedActivity();
        Intent started = oauth.getIntent();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(oauth);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(oauth, back);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(oauth);
        waitFor(oauth::isFinishing);
        shadowOf(signIn).receiveResult(started, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        return shadowOf(oauth).getResultCode();
    }

    /** The sign-in screen has finished: its result goes back to the explorer. */
    private static void returnResult(Activity from, Activity to) throws Exception {
        waitFor(from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * Searches the root for the photo and prints it, then closes the search, opens the folder and
     * prints the document; the stand-in device receives both jobs.
     */
    private void searchAndBrowseAndPrint(Activity explorer, String keyword, String photo, String folder,
                                         String document) throws Exception {
        position(explorer, folder);
        EditText box = explorer.findViewById(R.id.search_keyword_editbox_id);
        // Robolectric keeps no window focus of its own: the box the search button focuses.
        shadowOf(explorer).setCurrentFocus(box);
        View search = explorer.findViewById(R.id.search_btn);
        tap(search);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        click(explorer, position(explorer, photo));
        print(explorer, 1);

        tap(search);
        click(explorer, position(explorer, folder));
        StartApp.screenshot(explorer, "cloud_explorer");
        click(explorer, position(explorer, document));
        print(explorer, 2);
    }

    /** The explorer opened the print preview; Print sends the job to the stand-in device. */
    private void print(Activity from, int jobs) throws Exception {
        Activity preview = StartApp.startNext(from);
        assertTrue(preview instanceof PrintPreviewActivity);
        View print = preview.findViewById(R.id.vp_preview_print_button);
        waitFor(print::isEnabled);
        tap(print);
        assertTrue(device.awaitJobs(jobs, 60000).pages > 0);
    }

    private static void click(Activity explorer, int position) throws InterruptedException {
        AbsListView list = explorer.findViewById(R.id.cloudservice_list_id);
        AbsListView grid = explorer.findViewById(R.id.cloudservice_gird_id);
        AbsListView shown = list.getVisibility() == View.VISIBLE ? list : grid;
        pause();
        shown.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the explorer lists an item with this title; its position. */
    private static int position(Activity explorer, String title) throws Exception {
        AbsListView list = explorer.findViewById(R.id.cloudservice_list_id);
        int[] found = {-1};
        waitFor(() -> {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof StorageObj && title.equals(((StorageObj) item).getTitle())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A user's pace: the app ignores taps and starts that come within a few hundred ms. */
    private static void pause() throws InterruptedException {
        Thread.sleep(600);
    }

    private static void tap(View view) throws InterruptedException {
        pause();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
