package com.obvovan.mfc.brprint_usb.v2.ui.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.FilerMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.PhotoSelectActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopActivity;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.network.NetworkConnector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.device.StandinDevice;

/** Print from the home screen's Print button to the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PrintPhotoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandinDevice device;
    private TopActivity top;

    /** The phone's gallery: JPEG rows of the external volume, each file readable by its URI. */
    public static class Gallery extends ContentProvider {
        static File[] photos = new File[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                return null;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "_size", "datetaken"});
            for (int i = 0; i < photos.length; i++) {
                c.addRow(new Object[]{i + 1, photos[i].getPath(), photos[i].length(), 1000L * (i + 1)});
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(photos[(int) Long.parseLong(uri.getLastPathSegment()) - 1],
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        StartApp.prepareHost();
        TheApp.getInstance().setEulaAgreed(true);
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral(),
                tmp.newFolder("device")).applyClientSettings();
        top = (TopActivity) StartApp.startNext(StartApp.launch());
    }

    @After
    public void tearDown() {
        device.stop();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The finder's result: the stand-in device at 127.0.0.1, handed to the home screen. */
    private void chooseStandinDevice() throws Exception {
        NetworkConnector connector = new NetworkConnector("127.0.0.1", CountrySpec.Others);
        assertTrue(connector.validate());
        top.onSelectedDevice(connector, null, "WiFiDevice");
        waitFor(() -> top.getSupportFragmentManager().findFragmentByTag("dialog_change_device") != null);
        assertTrue(TheApp.getInstance().getDeviceList().getDefault() instanceof WifiDevice);
    }

    private static File photo(File dir, String name, int color, int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File f = new File(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Waits for the preview's pages, screenshots it and taps Print. */
    static void printFromPreview(Activity preview, String screenshot) throws Exception {
        waitFor(() -> preview.findViewById(R.id.vp_preview_print_button) != null
                && preview.findViewById(R.id.vp_preview_print_button).isEnabled());
        StartApp.screenshot(preview, screenshot);
        preview.findViewById(R.id.vp_preview_print_button).performClick();
    }

    @Test
    public void twoPhotosFromThePickerPrintAsOneJobOfTwoPages() throws Exception {
        File dir = tmp.newFolder("DCIM");
        Gallery.photos = new File[]{photo(dir, "a.jpg", Color.RED, 400, 300), photo(dir, "b.jpg", Color.BLUE, 300, 400)};
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Robolectric's native graphics look up their JNI classes on first use, which aborts the
        // JVM on a worker thread; the picker's first thumbnail is made here, on the main thread.
        MediaStore.Images.Thumbnails.getThumbnail(RuntimeEnvironment.getApplication().getContentResolver(),
                1, MediaStore.Images.Thumbnails.MINI_KIND, null);
        chooseStandinDevice();

        top.findViewById(R.id.Print).findViewById(R.id.button).performClick();
        FilerMainActivity filer = (FilerMainActivity) StartApp.startNext(top);
        ListView rows = filer.findViewById(R.id.list);
        rows.performItemClick(null, 0, 0);
        PhotoSelectActivity picker = (PhotoSelectActivity) StartApp.startNext(filer);
        GridView grid = picker.findViewById(R.id.photo_select_grid);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            grid.performItemClick(null, i, i);
        }
        picker.onDoneClicked(null);
        Activity preview = StartApp.startNext(picker);
        printFromPreview(preview, "print_preview");

        StandinDevice.Job job = device.awaitJobs(1, 60000);
        assertEquals(2, job.pages);
        assertEquals(1, device.jobs().size());
    }
}
