package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.CloudStorageErrorGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.Entity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.dropbox.DbxClientV2Factory;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.dropbox.DropBoxUtilityV2;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote.EvernoteUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleDriveUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuth2Util;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.onedrive.OneDriveUtility;
import com.dropbox.core.android.AuthActivity;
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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each service through its StorageServiceIfc implementation against the cloud stand-in: sign in,
 * list a folder, search, download a file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudStorageServicesTest {

    private static final File DATA = new File("stubs/standin/cloud/data");

    private Activity activity;
    private final CloudCallbackRecorder recorder = new CloudCallbackRecorder();
    private File out;

    @Before
    public void setUp() throws Exception {
        CloudCallbackRecorder.standin();
        Context context = RuntimeEnvironment.getApplication();
        Method init = TheDir.class.getDeclaredMethod("init", Context.class);
        init.setAccessible(true);
        init.invoke(null, context);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        out = new File(context.getCacheDir(), "cloud-test");
        out.mkdirs();
    }

    @Test
    public void dropbox_signInListSearchDownload() throws Exception {
        DropBoxUtilityV2 util = new DropBoxUtilityV2();
        util.setCallback(recorder);
        util.startAuthentication("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET", activity);
        // What Dropbox's AuthActivity holds after the sign-in page redirected back with a token.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "dropbox-token")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "oauth2:").putExtra(AuthActivity.EXTRA_UID, "1");
        assertTrue(util.isSuccessAuthentication());
        assertTrue(util.isHasAuthed("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET", activity));
        DbxClientV2Factory.clearDbxClientV2();

        util.getAccountInfo();
        assertEquals("Stand-in User", recorder.next("onGetAccountInfo"));
        util.listDirectory("/");
        CloudCallbackRecorder.find(recorder.<List<Entity>>next("onListing"), "Documents");
        util.listDirectory("/Documents");
        Entity sheet = CloudCallbackRecorder.find(recorder.<List<Entity>>next("onListing"), "sheet.xlsx");
        assertEquals(new File(DATA, "Documents/sheet.xlsx").length(), sheet.mFileSize);

        util.search("/", "photo");
        Entity photo = CloudCallbackRecorder.find(recorder.<List<Entity>>next("onSearch"), "photo.jpg");
        assertEquals("/Photos/photo.jpg", photo.mPath);

        assertDownloads(util, photo.mPath, "Photos/photo.jpg");
        AuthActivity.result = null;
    }

    @Test
    public void evernote_signInListSearchDownloadNoteWithResource() throws Exception {
        EvernoteUtility util = new EvernoteUtility(activity);
        util.setCallback(recorder);
        util.setEvernoteCallBack(recorder);
        util.startAuthentication("YOUR_EVERNOTE_CONSUMER_KEY", "YOUR_EVERNOTE_CONSUMER_SECRET", activity);
        waitUntilAuthed(util);

        util.getAccountInfo();
        assertEquals("standin", recorder.next("onGetAccountInfo"));
        util.listDirectoryByOffset("/", 0);
        Entity notebook = CloudCallbackRecorder.find(recorder.<List<Entity>>next("onListing"), "Photos");
        util.listDirectoryByOffset(notebook.mPath, 0);
        Entity note = CloudCallbackRecorder.find(recorder.<List<Entity>>next("onListing"), "photo.jpg");
        assertEquals("evernote/note", note.mMimeType);
        assertEquals(1, util.getTotalCount(notebook.mPath));

        util.search("/", "document");
        assertEquals("document.pdf", recorder.<List<Entity>>next("onSearch").get(0).mFileName);

        File content = new File(out, "note.txt");
        util.download(note.mPath, content.getPath());
        recorder.next("onDownload");
        String guid = note.mPath.substring(0, note.mPath.indexOf('/'));
        util.listNoteResources(guid);
        Resource resource = recorder.<List<Resource>>next("onListingResources").get(0);
        String hash = EvernoteUtil.bytesToHex(resource.getData().getBodyHash());
        assertTrue(new String(Files.readAllBytes(content.toPath()), "UTF-8").contains("hash=\"" + hash + "\""));
        File image = new File(out, "resource.jpg");
        util.downloadResourceByHash(guid, EvernoteUtil.hexToBytes(hash), image.getPath());
        recorder.next("onDownloadResource");
        assertArrayEquals(Files.readAllBytes(new File(DATA, "Photos/photo.jpg").toPath()), Files.readAllBytes(image.toPath()));
    }

    @Test
    public void googleDrive_signInListSearchDownload() throws Exception {
        GoogleOAuth2Util.requestOAuth2TokenInfo(activity, "com.obvovan.mfc.brprint:/oauth2redirect?code=granted&scope=email");
        GoogleDriveUtility util = new GoogleDriveUtility();
        util.setCallback(recorder);
        assertTrue(util.isHasAuthed("unused", "unused", activity));
        util.getAccountInfo();
        assertEquals("user@example.com", recorder.next("onGetAccountInfo"));

        util.listDirectory("/");
        Entity documents = CloudCallbackRecorder.find(recorder.<List<Entity>>next("onListing"), "Documents");
        util.listDirectory(documents.mPath);
        Entity pdf = CloudCallbackRecorder.find(recorder.<List<Entity>>next("onListing"), "document.pdf");

        util.search("/", "PHOTO");
        CloudCallbackRecorder.find(recorder.<List<Entity>>next("onSearch"), "photo.jpg");

        assertDownloads(util, pdf.mPath, "Documents/document.pdf");
    }

    /** An expired Drive access token: the stored credential gets a new one with its refresh token. */
    @Test
    public void googleDrive_expiredAccessTokenIsRefreshed() throws Exception {
        GoogleOAuth2Util.requestOAuth2TokenInfo(activity, "com.obvovan.mfc.brprint:/oauth2redirect?code=expired&scope=email");
        assertTrue(GoogleOAuth2Util.getAccessToken(activity).startsWith("expired"));
        GoogleDriveUtility util = new GoogleDriveUtility();
        util.setCallback(recorder);
        util.isHasAuthed("unused", "unused", activity);
        util.listDirectory("/");
        CloudCallbackRecorder.find(recorder.<List<Entity>>next("onListing"), "Photos");
    }

    /** An expired OneDrive token ends as the account error, which sends the user to sign in again. */
    @Test
    public void oneDrive_expiredTokenIsAnAccountError() throws Exception {
        activity.getSharedPreferences("onedrive_auth", Context.MODE_PRIVATE).edit()
                .putString("access_token", "expired-token").commit();
        OneDriveUtility util = new OneDriveUtility(activity, "YOUR_ONEDRIVE_CLIENT_ID");
        util.setCallback(recorder);
        util.listDirectory("/");
        Exception e = recorder.next("onListingFailed");
        assertEquals(2131625003, CloudStorageErrorGeneric.getOneDriveErrorMessageId(e,
                CloudStorageErrorGeneric.API_TYPE.LIST_FOLDER));
    }

    private void assertDownloads(StorageServiceIfc util, String remotePath, String dataFile) throws Exception {
        File local = new File(out, new File(dataFile).getName());
        local.delete();
        util.download(remotePath, local.getPath());
        recorder.next("onDownload");
        assertArrayEquals(Files.readAllBytes(new File(DATA, dataFile).toPath()), Files.readAllBytes(local.toPath()));
    }

    private void waitUntilAuthed(StorageServiceIfc util) throws InterruptedException {
        for (int i = 0; i < 100 && !util.isHasAuthed("", "", activity); i++) {
            Thread.sleep(50);
        }
        assertTrue(util.isHasAuthed("", "", activity));
    }

}
