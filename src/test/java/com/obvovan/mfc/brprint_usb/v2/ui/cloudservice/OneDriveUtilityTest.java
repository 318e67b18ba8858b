package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice;

import android.app.Activity;
import android.app.Application;

import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.Entity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.onedrive.OneDriveUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** OneDrive through OneDriveUtility against the cloud stand-in: sign in, list, search, download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OneDriveUtilityTest {

    private static final File DATA = new File("stubs/standin/cloud/data");

    private Activity activity;
    private final CloudCallbackRecorder recorder = new CloudCallbackRecorder();

    @Before
    public void setUp() throws Exception {
        CloudCallbackRecorder.standin();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void oneDrive_signInListSearchDownload() throws Exception {
        OneDriveUtility util = new OneDriveUtility(activity, "YOUR_ONEDRIVE_CLIENT_ID");
        util.setCallback(recorder);
        util.startAuthentication("YOUR_ONEDRIVE_CLIENT_ID", "unused param", activity);
        for (int i = 0; i < 100 && !util.isHasAuthed("", "", activity); i++) {
            Thread.sleep(50);
        }
        assertTrue(util.isHasAuthed("", "", activity));

        util.listDirectory("/");
        Entity photos = CloudCallbackRecorder.find(recorder.<List<Entity>>next("onListing"), "Photos");
        assertTrue(photos.mIsDir);
        util.listDirectory(photos.mPath);
        Entity photo = CloudCallbackRecorder.find(recorder.<List<Entity>>next("onListing"), "photo.jpg");
        assertEquals("image/jpeg", photo.mMimeType);
        assertTrue(photos.mPath.startsWith(photo.mParentFolder + "/"));

        util.search("/", "sheet");
        assertEquals("sheet.xlsx", recorder.<List<Entity>>next("onSearch").get(0).mFileName);

        File local = new File(activity.getCacheDir(), "photo.jpg");
        util.download(photo.mPath, local.getPath());
        recorder.next("onDownload");
        assertArrayEquals(Files.readAllBytes(new File(DATA, "Photos/photo.jpg").toPath()), Files.readAllBytes(local.toPath()));
    }
}
