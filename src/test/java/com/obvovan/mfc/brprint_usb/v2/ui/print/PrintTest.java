/*
 * Drives the app under Robolectric from launch to a print job received by a local StandinDevice.
 * setUp starts the device and a DeviceServicesStandin, each with its client settings applied, then
 * launches the app to the TopActivity home screen. Each test feeds the app input through the
 * Gallery content provider, a file on external storage or an incoming Intent. It then walks the
 * screens with StartApp.startNext and view clicks, and reads the job the device stored.
 * Gallery.photos is static state shared between test bodies and the provider, so galleryOfTwo must
 * run before any screen queries the gallery.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.FileInfo;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.FilerMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.PhotoSelectActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopActivity;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.network.NetworkConnector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowEnvironment;

import standin.device.StandinDevice;
import standin.services.DeviceServicesStandin;

/** Printing from the home screen's Print button and from a share, to the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PrintTest {

    /**
     * Holds the device's storage folder and the gallery's DCIM folder for one test; galleryOfTwo
     * asks it for a fixed folder name, so that helper runs once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in setUp and stopped in tearDown; awaitJobs and jobs report what the app sent to it.
     */
    private StandinDevice device;
    /**
     * Started with argument 0 in setUp and stopped in tearDown; no test reads it in between.
     */
    private DeviceServicesStandin services;
    /**
     * The screen StartApp reaches after launch; tests click its Print button and hand it the
     * chosen device.
     */
    private TopActivity top;

    /** The phone's gallery: JPEG rows of the external volume, each file readable by its URI. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by query and openFile: index i is the row with _id i + 1. It is static because
         * Robolectric creates the provider instance itself, and galleryOfTwo replaces it before
         * registering the provider.
         */
        static File[] photos = new File[0];

        /**
         * Nothing to load; true reports the provider as ready.
         */
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Only the external images table answers; any other URI gets null rather than an empty
            // cursor.
            if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                return null;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "_size", "datetaken"});
            for (int i = 0; i < photos.length; i++) {
                // One row per photo: _id is 1-based so openFile can map it back, _data is the
                // path, _size the byte length and datetaken a rising value. For example, the
                // second photo gets _id 2 and datetaken 2000.
                c.addRow(new Object[]{i + 1, photos[i].getPath(), photos[i].length(), 1000L * (i + 1)});
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Takes the id from the URI's last segment and subtracts one, so .../media/2 opens
            // photos[1]. The mode argument is ignored and the file always opens read-only.
            return ParcelFileDescriptor.open(photos[(int) Long.parseLong(uri.getLastPathSegment()) - 1],
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        // Not used by the app's calls here.
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        StartApp.prepareHost();
        // Set before the launch below, so the app sees the agreement when it starts.
        TheApp.getInstance().setEulaAgreed(true);
        // The device reads its data from stubs/standin/device/data, listens on ephemeral ports and
        // keeps its files in a fresh temporary folder.
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral(),
                tmp.newFolder("device")).applyClientSettings();
        services = new DeviceServicesStandin(0).applyClientSettings();
        // launch returns the first activity and startNext follows it to the one it starts, which
        // must be TopActivity or the cast fails.
        top = (TopActivity) StartApp.startNext(StartApp.launch());
    }

    @After
    public void tearDown() {
        // Stops both servers so the next test can start its own.
        device.stop();
        services.stop();
    }

    /**
     * Polls the condition for at most about 60 seconds. Each round fails with "timed out" once the
     * deadline has passed, otherwise runs pending main-looper work and sleeps 20 ms. An exception
     * from the condition ends the wait at once.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the main-thread work the app has posted, so conditions that depend on it can
            // become true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The finder's result: the stand-in device at 127.0.0.1, handed to the home screen. */
    private void chooseStandinDevice() throws Exception {
        NetworkConnector connector = new NetworkConnector("127.0.0.1", CountrySpec.Others);
        assertTrue(connector.validate());
        // Handed to the home screen as a WiFiDevice; completion is taken as the dialog tagged
        // dialog_change_device appearing.
        top.onSelectedDevice(connector, null, "WiFiDevice");
        waitFor(() -> top.getSupportFragmentManager().findFragmentByTag("dialog_change_device") != null);
        // After the change the app's default device must be a WifiDevice.
        assertTrue(TheApp.getInstance().getDeviceList().getDefault() instanceof WifiDevice);
    }

    /**
     * Writes a w x h bitmap filled with one colour as a JPEG at quality 90 to dir/name, replacing
     * any file of that name. For example, photo(dir, "a.jpg", Color.RED, 400, 300) gives a red
     * landscape image.
     */
    private static File photo(File dir, String name, int color, int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File f = new File(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Whether a page image of the preview (grid or pager) shows. */
    private static boolean pageShown(View v) {
        // Depth-first search: a shown ImageView with a drawable counts as a page, and isShown also
        // requires every ancestor to be visible.
        if (v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() != null) {
            return true;
        }
        // The instanceof test in the loop condition makes a view that is not a ViewGroup end the
        // search with false.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (pageShown(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the preview's pages, screenshots it and taps Print. */
    static void printFromPreview(Activity preview, String screenshot) throws Exception {
        // All three must hold at once: the button exists, is enabled, and a page image shows. The
        // null check keeps the wait going while the layout is not yet inflated.
        waitFor(() -> preview.findViewById(R.id.vp_preview_print_button) != null
                && preview.findViewById(R.id.vp_preview_print_button).isEnabled()
                && pageShown(preview.findViewById(R.id.vp_preview_view)));
        // Taken before the click, so it records the preview as the user sees it before printing.
        StartApp.screenshot(preview, screenshot);
        preview.findViewById(R.id.vp_preview_print_button).performClick();
    }

    /** The pages (PCL JPEG raster blocks) of a stored job. */
    private static List<Bitmap> pages(StandinDevice.Job job) throws Exception {
        byte[] data = Files.readAllBytes(job.file.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so character offsets in text equal byte
        // offsets in data and m.end() can index the raw bytes.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        // The captured decimal digits give the byte length of the block that starts right after
        // the match.
        Matcher m = Pattern.compile("\u001b\\*b1030M\u001b\\*b(\\d+)W").matcher(text);
        List<Bitmap> pages = new ArrayList<>();
        while (m.find()) {
            // Decodes that many bytes from the end of the match as one image; a block that does
            // not decode adds null.
            pages.add(BitmapFactory.decodeByteArray(data, m.end(), Integer.parseInt(m.group(1))));
        }
        return pages;
    }

    private static float shortToLong(float a, float b) {
        // Shorter side over longer side, so orientation drops out: 400 x 300 and 300 x 400 both
        // give 0.75.
        return Math.min(a, b) / Math.max(a, b);
    }

    /**
     * Taps Print on the home screen, which must start FilerMainActivity. It then taps the given
     * list row (0 for photos and 1 for the file explorer in these tests) and returns the activity
     * that row starts.
     */
    private Activity openFiler(int row) throws Exception {
        top.findViewById(R.id.Print).findViewById(R.id.button).performClick();
        FilerMainActivity filer = (FilerMainActivity) StartApp.startNext(top);
        // Keeps the row tap from landing within 200 ms of the Print tap's start.
        userPause();
        ((ListView) filer.findViewById(R.id.list)).performItemClick(null, row, row);
        return StartApp.startNext(filer);
    }

    /** The gallery's two photos chosen in the picker: their preview. */
    private Activity previewOfTwoPhotos() throws Exception {
        // Order matters: the gallery must exist before the picker queries it, and a device must be
        // chosen before Print opens the filer rather than the select-device dialog.
        galleryOfTwo();
        chooseStandinDevice();
        PhotoSelectActivity picker = (PhotoSelectActivity) openFiler(0);
        GridView grid = picker.findViewById(R.id.photo_select_grid);
        // Waits for both gallery rows in the grid before tapping either.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            // Selects rows 0 and 1, the two photos.
            grid.performItemClick(null, i, i);
        }
        userPause();
        // The view argument is null; the activity returned is the preview that Done starts.
        picker.onDoneClicked(null);
        return StartApp.startNext(picker);
    }

    @Test
    public void twoPhotosFromThePickerPrintAsOneJobOfTwoPagesInTheTicketsPaperSize() throws Exception {
        printFromPreview(previewOfTwoPhotos(), "print_preview");

        // Waits up to 60 seconds for one job; the size check below makes sure no second job was
        // sent.
        StandinDevice.Job job = device.awaitJobs(1, 60000);
        assertEquals(2, job.pages);
        assertEquals(1, device.jobs().size());
        // The expected paper is whatever the app's print function holds in its JPEG ticket, not a
        // fixed size.
        CJT.MediaSizeTicketItem paper = ((PrintFunc) TheApp.getInstance().getFuncList().get(PrintFunc.UUID_SELF))
                .getCloudJobTicket("image/jpeg").getPrint().getMediaSize();
        List<Bitmap> pages = pages(job);
        assertEquals(2, pages.size());
        for (Bitmap page : pages) {
            // Each page's short-to-long ratio must be within 0.02 of the paper's; for example, a
            // page of 2480 x 3508 has 0.707.
            assertEquals(shortToLong(paper.getWidthMicrons(), paper.getHeightMicrons()),
                    shortToLong(page.getWidth(), page.getHeight()), 0.02f);
        }
    }

    /** A photo's settings show the photo rows; changing only the copies keeps the photos fitted. */
    @Test
    public void photoSettingsShowPhotoRowsAndChangingCopiesKeepsTheFit() throws Exception {
        Activity preview = previewOfTwoPhotos();
        Activity settings = PrintFlow.openSettings(preview);
        // The rows of the fragment with id prefattr, read in screen order.
        android.preference.PreferenceScreen rows = PrintFlow.settingRows(settings, R.id.prefattr);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getPreferenceCount(); i++) {
            titles.add(String.valueOf(rows.getPreference(i).getTitle()));
        }
        // The exact six rows in this order; any row added, removed or moved fails the check.
        assertEquals(java.util.Arrays.asList(settings.getString(R.string.print_main_last_select_type),
                settings.getString(R.string.print_main_item_paper_size), settings.getString(R.string.print_main_item_margin),
                settings.getString(R.string.print_main_item_copies), settings.getString(R.string.print_main_item_color),
                settings.getString(R.string.print_main_item_quality)), titles);
        // tapSetting opens the Copies row's edit dialog; typing 2 and pressing the positive button
        // is what stores the value.
        android.preference.EditTextPreference copies = (android.preference.EditTextPreference) PrintFlow.tapSetting(
                settings, R.id.prefattr, settings.getString(R.string.print_main_item_copies));
        copies.getEditText().setText("2");
        ((android.app.AlertDialog) copies.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns to the preview, and printFromPreview then waits for Print to be enabled again.
        PrintFlow.closeSettings(settings, preview);
        printFromPreview(preview, "print_preview_copies");

        StandinDevice.Job job = device.awaitJobs(1, 60000);
        // Two photos times two copies give four pages in one job.
        assertEquals(4, job.pages);
        // fitted within the margins, each page's corner stays white (a filled page is cropped to its edges)
        for (Bitmap page : pages(job)) {
            // The pixel at (2, 2) with red and blue both above 240 is near white, which neither
            // the red nor the blue photo gives. A photo scaled to fill the page would colour this
            // corner.
            assertTrue("cropped to the page's edges", Color.red(page.getPixel(2, 2)) > 240 && Color.blue(page.getPixel(2, 2)) > 240);
        }
    }

    /** A plug-in's request through the app's ipsplugin://print entry: its copies, size and colour reach the job. */
    @Test
    public void pluginRequestPrintsWithItsCopiesSizeAndColour() throws Exception {
        device.set("pdl", "PostScript"); // its job header names the colour and page size
        device.set("model", "MFC-J6945DW"); // an A3 model, for Ledger
        // Supplies the DCIM folder whose a.jpg and b.jpg the plug-in request names.
        galleryOfTwo();
        // a page with a large black area: its image data holds more all-zero groups than one read takes
        photo(Gallery.photos[0].getParentFile(), "a.jpg", Color.BLACK, 306, 396);
        chooseStandinDevice();
        // Marks shared storage as mounted, as the share tests below do.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The URI path is the photos' folder. The query gives the source, copies 2, ledger size,
        // mono colour, and two files named file1 and file2 in that folder.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("ipsplugin://print" + Gallery.photos[0].getParent()
                + "/?src=ipsplugin.app0&copies=2&size=ledger&color=mono&files=2&file1=a.jpg&file2=b.jpg"))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Asks the package manager which of the app's activities handles the URI; a null result
        // would end the test with a NullPointerException here.
        android.content.pm.ActivityInfo entry = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo;
        // Made explicit so StartApp.start opens exactly that entry activity.
        view.setClassName(entry.packageName, entry.name);
        // start gives the plug-in entry and startNext the preview it opens.
        printFromPreview(StartApp.startNext(StartApp.start(view)), "print_preview_plugin");

        StandinDevice.Job job = device.awaitJobs(1, 60000);
        // The whole job as ISO-8859-1 text, searched for the header lines below.
        String header = new String(Files.readAllBytes(job.file.toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(4, job.pages); // two files, two copies
        // The mono request must come out as the grayscale render mode.
        assertTrue(header.contains("@PJL SET RENDERMODE=GRAYSCALE\n"));
        // 792 x 1224 points is 11 x 17 inches at 72 points per inch, the ledger size.
        assertTrue(header.contains("/PageSize [792 1224]"));
    }

    @Test
    public void textFileFromTheFileExplorerPrints() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Passes if the directory exists or mkdirs creates it.
        assertTrue(root.isDirectory() || root.mkdirs());
        // A two-line UTF-8 text file in the storage root.
        Files.write(new File(root, "note.txt").toPath(), "First line\nSecond line\n".getBytes(StandardCharsets.UTF_8));
        chooseStandinDevice();

        // Row 1 of the filer opens the file explorer.
        Activity explorer = openFiler(1);
        // Taps the storage root's row first, then the file's row inside it; each call waits until
        // the list shows that path.
        open(explorer, root.getPath());
        open(explorer, new File(root, "note.txt").getPath());
        // Tapping the file makes the explorer start the preview.
        printFromPreview(StartApp.startNext(explorer), "print_preview_text");

        StandinDevice.Job job = device.awaitJobs(1, 60000);
        // Two short lines fit on one page.
        assertEquals(1, job.pages);
    }

    /** A user's pause between taps: screens ignore a start within 200 ms of the last one. */
    private static void userPause() throws InterruptedException {
        // 300 ms leaves 100 ms beyond that window.
        Thread.sleep(300);
    }

    /** Taps the explorer's row of the path once the list shows it. */
    private static void open(Activity explorer, String path) throws Exception {
        ListView list = explorer.findViewById(R.id.filesListView);
        // An array so the lambda can store the row index it finds.
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (path.equals(((FileInfo) list.getAdapter().getItem(i)).getFilePath())) {
                    row[0] = i;
                    // The row is found, but the wait ends only once the list is enabled, so the
                    // tap never hits a list that is still loading.
                    return list.isEnabled();
                }
            }
            return false;
        });
        userPause();
        // Clicks with a null view, at a position and id both equal to the row.
        list.performItemClick(null, row[0], row[0]);
    }

    @Test
    public void sharedImagePrintsThroughImageIntentActivity() throws Exception {
        galleryOfTwo();
        chooseStandinDevice();
        // The phone's shared storage is mounted (the share entry checks its free space).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Shares _id 2 of the gallery, which openFile maps to photos[1], the blue 300 x 400 b.jpg.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .setClassName(RuntimeEnvironment.getApplication(), "com.obvovan.mfc.brprint_usb.ImageIntentActivity")
                .putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2));
        // start opens ImageIntentActivity; this startNext and the next one follow it to the
        // preview passed to printFromPreview.
        Activity entry = StartApp.startNext(StartApp.start(share));
        printFromPreview(StartApp.startNext(entry), "print_preview_shared");

        // One photo gives one page.
        assertEquals(1, device.awaitJobs(1, 60000).pages);
    }

    /** A shared PDF: the entry waits for the preview it started, and its result removes the entry's copy. */
    @Test
    public void sharedPdfEntryStaysUntilThePreviewReturnsAndThenDeletesItsCopy() throws Exception {
        // No device is chosen here; only the entry and the start of its preview are checked.
        galleryOfTwo();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A PDF share whose stream is the gallery's _id 1 file.
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .setClassName(RuntimeEnvironment.getApplication(), PdfIntentActivity.class.getName())
                .putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
        // start alone, not startNext: the test reads the started intent itself instead of running
        // the next screen.
        Activity entry = StartApp.start(share);
        Intent[] preview = {null};
        // Assigns inside the condition and keeps the first intent the entry starts; its data path
        // is taken as the entry's copy.
        waitFor(() -> (preview[0] = shadowOf(entry).getNextStartedActivity()) != null);
        File copy = new File(preview[0].getData().getPath());
        assertTrue(copy.isFile());
        // While the preview is open, the entry must stay.
        assertFalse(entry.isFinishing());

        // Delivers a cancel result to the entry as if the preview had returned.
        shadowOf(entry).receiveResult(preview[0], Activity.RESULT_CANCELED, null);
        assertTrue(entry.isFinishing());
        assertFalse(copy.exists());
    }

    @Test
    public void printWithNoDeviceAsksToSelectOne() throws Exception {
        // With no device chosen, Print shows the select-device dialog instead of starting the
        // filer.
        top.findViewById(R.id.Print).findViewById(R.id.button).performClick();
        // One idle runs the work the click posted; the test does not poll.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment dialog = top.getSupportFragmentManager().findFragmentByTag("dialog_selectdevice_or_later");
        // The dialog's message argument must be the for-apps select-device string.
        assertEquals(top.getString(R.string.global_select_ip_address_message_fromapps),
                String.valueOf(dialog.getArguments().getCharSequence("args.message")));
        assertNull(shadowOf(top).getNextStartedActivity());
    }

    private void galleryOfTwo() throws Exception {
        // newFolder gets a fixed name, so this helper runs once per test.
        File dir = tmp.newFolder("DCIM");
        // Two photos of different colour and orientation: a.jpg is red 400 x 300, and b.jpg is
        // blue 300 x 400.
        Gallery.photos = new File[]{photo(dir, "a.jpg", Color.RED, 400, 300), photo(dir, "b.jpg", Color.BLUE, 300, 400)};
        // Registers Gallery under the media authority that MediaStore URIs use, so the app's
        // MediaStore queries reach it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Robolectric's native graphics look up their JNI classes on first use, which aborts the
        // JVM on a worker thread; the picker's first thumbnail is made here, on the main thread.
        MediaStore.Images.Thumbnails.getThumbnail(RuntimeEnvironment.getApplication().getContentResolver(),
                1, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }
}
