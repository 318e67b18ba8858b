/*
 * Drives the storage utilities directly against CloudStandin, without the screens, and receives
 * their results through a CloudCallbackRecorder. setUp starts or reuses the shared server, calls
 * TheDir's private init through reflection with the application context, builds a plain Activity
 * as context, and creates a cache folder for downloads. Most tests first sign in, whether through
 * Evernote authentication, a Google redirect URI or a stored OneDrive token. They then call one
 * operation and wait for its callback with next. The last test checks only date parsing.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.CloudStorageErrorGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.Entity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote.EvernoteUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleDriveUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuth2Util;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.onedrive.OneDriveUtility;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.edam.type.Resource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Services through their StorageServiceIfc implementations against the cloud stand-in: an Evernote
 * note's resources, and expired tokens (the screens' paths are CloudPrintTest's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudStorageServicesTest {

    /**
     * The folder the server's data comes from; the downloaded resource is compared byte for byte
     * with its file here.
     */
    private static final File DATA = new File("stubs/standin/cloud/data");

    private Activity activity;
    /**
     * JUnit builds a new test instance for each test, so each test gets an empty event queue.
     */
    private final CloudCallbackRecorder recorder = new CloudCallbackRecorder();
    private File out;

    @Before
    public void setUp() throws Exception {
        CloudCallbackRecorder.standin();
        Context context = RuntimeEnvironment.getApplication();
        // init is private, so it is looked up and made accessible through reflection, then invoked
        // statically with a null receiver.
        Method init = TheDir.class.getDeclaredMethod("init", Context.class);
        init.setAccessible(true);
        init.invoke(null, context);
        // setup() takes the activity through create, start and resume before it is used as a
        // context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        out = new File(context.getCacheDir(), "cloud-test");
        // Downloads from the tests are written into this folder.
        out.mkdirs();
    }

    @Test
    public void evernote_signInListSearchDownloadNoteWithResource() throws Exception {
        EvernoteUtility util = new EvernoteUtility(activity);
        // The same recorder receives both the general storage callbacks and the Evernote-specific
        // ones.
        util.setCallback(recorder);
        util.setEvernoteCallBack(recorder);
        util.startAuthentication("YOUR_EVERNOTE_CONSUMER_KEY", "YOUR_EVERNOTE_CONSUMER_SECRET", activity);
        // Authentication completes asynchronously, so the test polls until the utility reports
        // that it is signed in.
        waitUntilAuthed(util);

        util.getAccountInfo();
        assertEquals("standin", recorder.next("onGetAccountInfo"));
        util.listDirectoryByOffset("/", 0);
        Entity notebook = CloudCallbackRecorder.find(recorder.<List<Entity>>next("onListing"), "Photos");
        util.listDirectoryByOffset(notebook.mPath, 0);
        Entity note = CloudCallbackRecorder.find(recorder.<List<Entity>>next("onListing"), "photo.jpg");
        // A note is listed as an entity with this MIME type.
        assertEquals("evernote/note", note.mMimeType);
        // The notebook's total count is 1, the single note.
        assertEquals(1, util.getTotalCount(notebook.mPath));

        util.search("/", "document");
        // The search starts at the root, and its first hit must be document.pdf.
        assertEquals("document.pdf", recorder.<List<Entity>>next("onSearch").get(0).mFileName);

        File content = new File(out, "note.txt");
        util.download(note.mPath, content.getPath());
        recorder.next("onDownload");
        // The note path begins with the note's GUID, up to the first slash; for example,
        // "g1/photo.jpg" gives "g1".
        String guid = note.mPath.substring(0, note.mPath.indexOf('/'));
        util.listNoteResources(guid);
        Resource resource = recorder.<List<Resource>>next("onListingResources").get(0);
        // The note's content refers to its resource by the hex form of the body hash, in a hash
        // attribute, as the next assertion checks.
        String hash = EvernoteUtil.bytesToHex(resource.getData().getBodyHash());
        assertTrue(new String(Files.readAllBytes(content.toPath()), "UTF-8").contains("hash=\"" + hash + "\""));
        File image = new File(out, "resource.jpg");
        // The hex string is turned back into bytes to request the resource, and the saved file
        // must equal the server's Photos/photo.jpg.
        util.downloadResourceByHash(guid, EvernoteUtil.hexToBytes(hash), image.getPath());
        recorder.next("onDownloadResource");
        assertArrayEquals(Files.readAllBytes(new File(DATA, "Photos/photo.jpg").toPath()), Files.readAllBytes(image.toPath()));
    }

    /** An expired Drive access token: the stored credential gets a new one with its refresh token. */
    @Test
    public void googleDrive_expiredAccessTokenIsRefreshed() throws Exception {
        // The code "expired" yields an access token beginning with "expired", as asserted next, so
        // the first Drive call meets an expired token.
        GoogleOAuth2Util.requestOAuth2TokenInfo(activity, "com.obvovan.mfc.brprint:/oauth2redirect?code=expired&scope=email");
        assertTrue(GoogleOAuth2Util.getAccessToken(activity).startsWith("expired"));
        GoogleDriveUtility util = new GoogleDriveUtility();
        util.setCallback(recorder);
        util.isHasAuthed("unused", "unused", activity);
        util.listDirectory("/");
        // Reaching onListing with a Photos entry shows the call succeeded after the refresh; an
        // onListingFailed would make next throw.
        CloudCallbackRecorder.find(recorder.<List<Entity>>next("onListing"), "Photos");
    }

    /** The authorization code as the redirect's last parameter signs in. */
    @Test
    public void googleDrive_codeAsLastParameterSignsIn() throws Exception {
        // Here the code comes after scope, so the parser must not depend on the order of the
        // parameters.
        GoogleOAuth2Util.requestOAuth2TokenInfo(activity, "com.obvovan.mfc.brprint:/oauth2redirect?scope=email&code=signin");
        assertTrue(GoogleOAuth2Util.getAccessToken(activity).length() > 0);
    }

    /** A file gone from Drive since the listing: the download reports a failure, not success. */
    @Test
    public void googleDrive_downloadOfAMissingFileFails() throws Exception {
        GoogleOAuth2Util.requestOAuth2TokenInfo(activity, "com.obvovan.mfc.brprint:/oauth2redirect?code=signin&scope=email");
        GoogleDriveUtility util = new GoogleDriveUtility();
        util.setCallback(recorder);
        util.isHasAuthed("unused", "unused", activity);
        // This URL is not among the server's files, so the download has nothing to fetch.
        util.download("https://drive.example.test/files/gone", new File(out, "gone.jpg").getPath());
        // next throws if onDownload arrives instead of the failure.
        recorder.next("onDownloadFailed");
    }

    /** An expired OneDrive token ends as the account error, which sends the user to sign in again. */
    @Test
    public void oneDrive_expiredTokenIsAnAccountError() throws Exception {
        // The expired token is stored in the onedrive_auth preferences before the utility is
        // built.
        activity.getSharedPreferences("onedrive_auth", Context.MODE_PRIVATE).edit()
                .putString("access_token", "expired-token").commit();
        OneDriveUtility util = new OneDriveUtility(activity, "YOUR_ONEDRIVE_CLIENT_ID");
        util.setCallback(recorder);
        util.listDirectory("/");
        Exception e = recorder.next("onListingFailed");
        // For a LIST_FOLDER call, the failure must map to this message id.
        assertEquals(2131625003, CloudStorageErrorGeneric.getOneDriveErrorMessageId(e,
                CloudStorageErrorGeneric.API_TYPE.LIST_FOLDER));
    }

    /** A service's modified time in UTC ("Z") is read as UTC whatever the phone's time zone. */
    @Test
    public void utcModifiedTimeIsReadAsUtc() {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is nine hours ahead of UTC, so a parser that used the default zone would be off by
        // nine hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            assertEquals(1577934245000L, BrStorageServiceGeneric.stringtoDate("2020-01-02T03:04:05Z").getTime());
        } finally {
            // Restores the original default zone even if the assertion fails, so later tests in
            // the JVM are unaffected.
            TimeZone.setDefault(zone);
        }
    }

    private void waitUntilAuthed(StorageServiceIfc util) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about 5 seconds. The final assertion then
        // fails the test on a timeout.
        for (int i = 0; i < 100 && !util.isHasAuthed("", "", activity); i++) {
            Thread.sleep(50);
        }
        assertTrue(util.isHasAuthed("", "", activity));
    }

}
