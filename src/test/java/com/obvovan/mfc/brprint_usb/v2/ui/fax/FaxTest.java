/*
 * Runs fax sending and receiving through the app's screens against a StandinDevice that stores
 * each job it gets. Sending tests pick two generated photos, choose a number (typed, or a speed
 * dial from the address book), optionally switch quality to Normal, send, then decode the stored
 * PJL job's MH pages through a hand-built TIFF and compare them pixel by pixel with the app's B/W
 * page images. The receive test opens a received fax, prints it and saves it as PDF. Helpers share
 * the main looper: every wait loop calls idle() and sleeps 20 ms until its condition holds or a
 * deadline passes.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.rx.FaxEntryPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.FilerMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButton;
import com.obvovan.mfc.brprint_usb.v2.ui.top.SubFuncActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopActivity;
import com.obvovan.mfc.phoenix.fax.FaxEntry;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.network.NetworkConnector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import standin.device.StandinDevice;

/** Fax jobs from the home screen with the stand-in device chosen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {FaxTest.AndroidTabHost.class, FaxTest.AndroidTabSpec.class})
public class FaxTest {

    /** Robolectric's own TabHost shadow puts tab views into the host, not its TabWidget; this runs Android's. */
    @Implements(TabHost.class)
    public static class AndroidTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    /** The phone's contacts: none. */
    public static class Contacts extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An empty cursor with the contacts columns, so contact lookups find no rows.
            return new android.database.MatrixCursor(new String[]{"_id", "display_name", "has_phone_number", "data1", "data4"});
        }

        @Override
        public boolean onCreate() {
            // Returning true tells Android the provider started.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Implements(TabHost.TabSpec.class)
    public static class AndroidTabSpec {
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandinDevice device;

    @Before
    public void setUp() throws Exception {
        // The device serves its data folder on ephemeral ports and writes each received job into
        // the temporary "jobs" folder; applyClientSettings returns the device, so it is kept for
        // tearDown.
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral(),
                tmp.newFolder("jobs")).applyClientSettings();
        StartApp.prepareHost();
        // Registered at the contacts authority, so the app's contact queries reach the empty
        // Contacts provider above.
        org.robolectric.Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
        // Agreed before any activity starts, so launching the app goes past the EULA.
        StartApp.ready().setEulaAgreed(true);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** A user's pause between taps (ActivityBase drops activity starts within 200 ms of the last). */
    static void pause() throws InterruptedException {
        // 250 ms is above the 200 ms window, so the next start is not dropped.
        Thread.sleep(250);
    }

    static void idle() {
        // Runs the tasks already queued on the main looper; background results posted back run
        // only when this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the fragment with this tag shows. */
    static Fragment await(FragmentActivity a, String tag) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        Fragment f;
        // Polls every 20 ms, running posted work each time; after 30 s it fails, naming the
        // missing tag.
        while ((f = a.getSupportFragmentManager().findFragmentByTag(tag)) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + tag);
            idle();
            Thread.sleep(20);
        }
        return f;
    }

    static TopFuncButton funcButton(View v, Class<? extends FuncBase> cls) {
        // Depth-first search of the view tree: returns the first TopFuncButton whose function is
        // an instance of cls, or null if there is none.
        if (v instanceof TopFuncButton && cls.isInstance(((TopFuncButton) v).getFunc())) return (TopFuncButton) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TopFuncButton b = funcButton(((ViewGroup) v).getChildAt(i), cls);
            if (b != null) return b;
        }
        return null;
    }

    /** Home screen with the stand-in device chosen; taps Fax, then the row (0 send, 1 receive). */
    public static Activity openFax(int row) throws Exception {
        // the state TopActivity's DeviceChangedTask leaves (its supply and service checks ask hosts off this machine)
        NetworkConnector connector = new NetworkConnector("127.0.0.1", CountrySpec.Others);
        // The connector to the local host must validate before it is made the current device, or
        // the later screens have no device to work with.
        assertTrue(connector.validate());
        TheApp.getInstance().setCurrentDevice(connector, "WiFiDevice", null);
        // Saved so the launched home screen reads this device from settings.
        TheApp.getInstance().saveSettings();
        TopActivity top = (TopActivity) StartApp.startNext(StartApp.launch());
        // funcButton returns null if the home screen has no Fax button, which fails here with a
        // NullPointerException.
        funcButton(top.getWindow().getDecorView(), FaxFunc.class).findViewById(R.id.button).performClick();
        SubFuncActivity sub = (SubFuncActivity) StartApp.startNext(top);
        ListView list = sub.findViewById(R.id.list);
        pause();
        // The row's view comes from the adapter because performItemClick needs a view; row and id
        // are passed as the same index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return StartApp.startNext(sub);
    }

    /** A picked photo: white with a black box in the middle or a black left half. */
    private Uri photo(String name, boolean box) throws Exception {
        // 800x1100 pixels; the box covers x 200..600 and y 275..825, the middle half of each side,
        // and the other picture is black for x 0..400.
        Bitmap b = Bitmap.createBitmap(800, 1100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(Color.BLACK);
        if (box) c.drawRect(200, 275, 600, 825, p); else c.drawRect(0, 0, 400, 1100, p);
        File f = new File(tmp.getRoot(), name);
        try (OutputStream os = new FileOutputStream(f)) {
            // PNG at quality 100 is lossless, so the B/W conversion sees pure black and white.
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return Uri.fromFile(f);
    }

    private FaxTxActivity withTwoPages() throws Exception {
        FaxTxActivity tx = (FaxTxActivity) openFax(0);
        pause();
        tx.findViewById(R.id.fax_add_from_gallery_button).performClick();
        // The gallery button starts FilerMainActivity for a result; nothing runs it, and the test
        // answers for it below.
        Intent pick = shadowOf(tx).getNextStartedActivityForResult().intent;
        assertEquals(FilerMainActivity.class.getName(), pick.getComponent().getClassName());
        // The result names both pictures as URI strings in the "imageUri" list extra, in page
        // order.
        Intent picked = new Intent().putStringArrayListExtra("imageUri", new ArrayList<>(Arrays.asList(
                photo("p1.png", true).toString(), photo("p2.png", false).toString())));
        shadowOf(tx).receiveResult(pick, FilerMainActivity.ResultCodeFrom.PHOTO_RESULT.getCode(), picked);
        long end = System.currentTimeMillis() + 60000;
        // Pages are added in the background; the loop waits up to 60 s for two preview images.
        while (tx.getFunc().getPreviewImageList().size() < 2 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // Both pages must be checked, i.e. both will be sent.
        assertEquals(2, tx.getFunc().getPreviewImageList().countCheckedItem());
        return tx;
    }

    private void send(FaxTxActivity tx) throws Exception {
        tx.findViewById(R.id.faxsend_faxsend_button).performClick();
        // Sending first shows the number-check dialog under this tag; await fails if it does not
        // appear within 30 s.
        DialogFragment numbers = (DialogFragment) await(tx, "fmtag.check.fax.list.dialog FaxTxActivity");
        ((AlertDialog) numbers.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 60000;
        // Waits up to 60 s for the device to store a job; it does not fail on timeout, and the
        // caller's awaitJobs checks the result.
        while (device.jobs().isEmpty() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    /** The PUTDATA pages of the stored PJL job, decoded from MH at the width of the pages' B/W images. */
    private List<BufferedImage> pages(StandinDevice.Job job, int width) throws Exception {
        byte[] d = Files.readAllBytes(job.file.toPath());
        // ISO-8859-1 maps each byte to one char, so positions in s are byte offsets into d, which
        // copyOfRange needs.
        String s = new String(d, StandardCharsets.ISO_8859_1);
        List<BufferedImage> out = new ArrayList<>();
        // ESC plus "PUTDATA[" is nine chars, so i + 9 is the first digit of the length; the next
        // search starts at i + 1.
        for (int i = s.indexOf("\u001bPUTDATA["); i >= 0; i = s.indexOf("\u001bPUTDATA[", i + 1)) {
            int comma = s.indexOf(',', i);
            int len = Integer.parseInt(s.substring(i + 9, comma));
            // The length counts raw MH bytes starting right after the comma.
            byte[] mh = Arrays.copyOfRange(d, comma + 1, comma + 1 + len);
            // the JDK's own T.4 reader
            out.add(ImageIO.read(tiff(mh, width, out.size())));
        }
        return out;
    }

    /** One MH page in a TIFF (Compression 3), as many lines as EOLs before the RTC. */
    private File tiff(byte[] mh, int width, int n) throws Exception {
        // Counts EOL codes, eleven or more zero bits then a one. Example: bytes 0x00 0x10 give 8
        // zeros, then 3 more before the one, so 11 zeros and one EOL.
        int eols = 0, zeros = 0;
        for (byte b : mh) {
            for (int bit = 7; bit >= 0; bit--) {
                // Bits are read most significant first, the order the TIFF reader assumes by
                // default.
                if ((b >> bit & 1) == 0) zeros++; else { if (zeros >= 11) eols++; zeros = 0; }
            }
        }
        // Entries are {tag, type, value} with type 3 SHORT and 4 LONG: width, height and rows per
        // strip (both EOLs minus the six of the RTC, so one strip), one bit per sample,
        // compression 3, white is zero, strip at offset 8, one sample per pixel, strip byte count,
        // T4 options 0 for one-dimensional coding.
        int[][] tags = {{256, 4, width}, {257, 4, eols - 6}, {258, 3, 1}, {259, 3, 3}, {262, 3, 0},
                {273, 4, 8}, {277, 3, 1}, {278, 4, eols - 6}, {279, 4, mh.length}, {292, 4, 0}};
        // Header 8 bytes, the data, a 2-byte entry count, 12 bytes per entry and a 4-byte next-IFD
        // offset; 10 entries and 1000 data bytes give 1134 bytes.
        ByteBuffer b = ByteBuffer.allocate(8 + mh.length + 6 + 12 * tags.length).order(ByteOrder.LITTLE_ENDIAN);
        // "II" marks little-endian, 42 is the TIFF magic, and the directory's offset points just
        // past the data, which starts at byte 8.
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8 + mh.length).put(mh).putShort((short) tags.length);
        for (int[] t : tags) {
            // Every entry holds one value.
            b.putShort((short) t[0]).putShort((short) t[1]).putInt(1);
            // A SHORT value fills the first two bytes of the 4-byte value field; the rest is zero.
            if (t[1] == 3) b.putShort((short) t[2]).putShort((short) 0); else b.putInt(t[2]);
        }
        File f = new File(tmp.getRoot(), "mh" + n + ".tiff");
        // The final 0 says no further directory; the buffer is then exactly full, so array() is
        // the whole file.
        Files.write(f.toPath(), b.putInt(0).array());
        return f;
    }

    /**
     * Black as the B/W conversion takes it: darker than mid-gray. A redone page's preview is a gray
     * image, whose stored level is read (getRGB would convert it from linear gray).
     */
    private static boolean black(BufferedImage page, int x, int y) {
        // A gray image's raster sample is its stored level; for other types the low byte of
        // getRGB, the blue channel, is used. Either way below 128 counts as black.
        return (page.getType() == BufferedImage.TYPE_BYTE_GRAY ? page.getRaster().getSample(x, y, 0)
                : page.getRGB(x, y) & 0xff) < 128;
    }

    /**
     * Sends; the device stores one PJL job to the number whose MH pages are the pages' B/W images,
     * lines high (Letter at 200 dpi: 2200 lines Fine, 1100 Normal).
     */
    private void sendAndCheck(FaxTxActivity tx, String number, int lines) throws Exception {
        List<BufferedImage> bw = new ArrayList<>();
        for (int i = 0; i < tx.getFunc().getPreviewImageList().size(); i++) {
            // The app's own B/W images are read before sending, as the reference for each page.
            bw.add(ImageIO.read(new File(tx.getFunc().getPreviewImageList().get(i).getPrintableBitmapUri().getPath())));
        }
        send(tx);
        // Fails unless exactly one job arrives; the job must be a FAX job to the one expected
        // number.
        StandinDevice.Job job = device.awaitJobs(1, 1000);
        assertEquals("FAX", job.language);
        assertEquals(Arrays.asList(number), job.faxNumbers);
        // MH carries no width, so the first B/W image's width is given to the TIFF.
        List<BufferedImage> pages = pages(job, bw.get(0).getWidth());
        assertEquals(2, pages.size());
        for (int p = 0; p < 2; p++) {
            // The height is the line count (2200 Fine, 1100 Normal) and must also match the
            // reference image.
            assertEquals(lines, pages.get(p).getHeight());
            assertEquals(bw.get(p).getHeight(), pages.get(p).getHeight());
            for (int y = 0; y < pages.get(p).getHeight(); y++) {
                for (int x = 0; x < pages.get(p).getWidth(); x++) {
                    // Every pixel must agree in black or white between the sent page and the app's
                    // B/W image.
                    assertEquals(black(bw.get(p), x, y), black(pages.get(p), x, y));
                }
            }
        }
        // the pictures: a box in the middle, a black left half
        int mid = lines / 2;
        // Page 0: its middle is black inside the box, while near the top-left it is white.
        assertTrue(black(pages.get(0), 850, mid) && !black(pages.get(0), 100, mid / 10));
        // Page 1: black in the left half, white far to the right.
        assertTrue(black(pages.get(1), 300, mid) && !black(pages.get(1), 1400, mid));
    }

    @Test
    public void sendsTwoPagesToATypedNumber() throws Exception {
        FaxTxActivity tx = withTwoPages();
        EditText number = tx.findViewById(R.id.editEnterNumber);
        number.setText("0355501234");
        // Enter commits the typed number.
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StartApp.screenshot(tx, "fax-send");
        // Letter at Fine: 2200 lines per page.
        sendAndCheck(tx, "0355501234", 2200);
    }

    @Test
    public void sendsTwoPagesToASpeedDial() throws Exception {
        FaxTxActivity tx = withTwoPages();
        pause();
        tx.findViewById(R.id.fax_addressbook_list_icon).performClick();
        Intent open = shadowOf(tx).getNextStartedActivityForResult().intent;
        Activity book = StartApp.start(open);
        TabHost tabs = book.findViewById(android.R.id.tabhost);
        ListView list = book.findViewById(R.id.fax_tx_phone_book_list);
        long end = System.currentTimeMillis() + 30000;
        // The tab widget shows only after the address book has loaded; wait up to 30 s.
        while (tabs.getTabWidget().getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // Tab 0 lists the device's speed dials; the list's rows need the same deadline.
        tabs.getTabWidget().getChildTabViewAt(0).performClick();
        // the device's speed dials by name (Branch, Head Office), and the list's footer
        while (list.getAdapter().getCount() < 3 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // Row 1 must be "Head Office"; checking its box selects that entry.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Head Office", ((android.widget.TextView) row.findViewById(R.id.phone_list_name)).getText().toString());
        row.findViewById(R.id.sub_fax_tx_phone_list_checkbox).performClick();
        // The done button is found through the decor view, and the book must then finish.
        book.getWindow().getDecorView().findViewById(R.id.a4_a3_fragment_done).performClick();
        assertTrue(book.isFinishing());
        // The book's result is handed back to the fax screen by hand, as the book ran on its own.
        shadowOf(tx).receiveResult(open, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        StartApp.screenshot(tx, "fax-speed-dial");
        // Head Office's number reaches the device.
        sendAndCheck(tx, "0312345678", 2200);
    }

    /** Print quality Normal in the fax settings: the pages are redone at standard resolution, half the lines. */
    @Test
    public void sendsTwoPagesAtNormalQuality() throws Exception {
        FaxTxActivity tx = withTwoPages();
        // Kept to notice when the pages have been redone: each gets a new URI.
        List<Uri> before = new ArrayList<>();
        for (int i = 0; i < 2; i++) before.add(tx.getFunc().getPreviewImageList().get(i).getPrintableBitmapUri());
        pause();
        tx.findViewById(R.id.faxsend_settings_button).performClick();
        Intent open = shadowOf(tx).getNextStartedActivityForResult().intent;
        Activity settings = StartApp.start(open);
        android.support.v4.preference.PreferenceFragment attr = (android.support.v4.preference.PreferenceFragment)
                ((FragmentActivity) settings).getSupportFragmentManager().findFragmentById(R.id.fragmentlist)
                        .getChildFragmentManager().findFragmentById(R.id.prefattr);
        android.preference.ListPreference quality = (android.preference.ListPreference) attr.getPreferenceScreen()
                .findPreference(settings.getString(R.string.print_main_item_quality));
        String normal = settings.getString(R.string.mc_a4_quality_normal);
        // Calls the change listener as a user's choice would, and stores the value only if the
        // listener accepts it.
        if (quality.getOnPreferenceChangeListener().onPreferenceChange(quality, normal)) quality.setValue(normal);
        // Back closes settings and sets its result, which goes to the fax screen next.
        settings.onBackPressed();
        shadowOf(tx).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // The ticket now asks for standard resolution.
        assertEquals("STD", tx.mTicket.getPrint().getDpi().getVendorId());
        // the pages are redone: each gets a new B/W image
        long end = System.currentTimeMillis() + 60000;
        // Waits up to 60 s until neither page still has its old URI.
        while ((before.contains(tx.getFunc().getPreviewImageList().get(0).getPrintableBitmapUri())
                || before.contains(tx.getFunc().getPreviewImageList().get(1).getPrintableBitmapUri()))
                && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        EditText number = tx.findViewById(R.id.editEnterNumber);
        number.setText("0355501234");
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Normal halves the lines: 1100 per page.
        sendAndCheck(tx, "0355501234", 1100);
        // The stored job carries the standard resolution in its PJL.
        assertTrue(new String(Files.readAllBytes(device.jobs().get(0).file.toPath()), StandardCharsets.ISO_8859_1)
                .contains("RESOLUTION[STD]"));
    }

    @Test
    public void withoutANumberSendIsOffAndTheFieldAsksForOne() throws Exception {
        FaxTxActivity tx = withTwoPages();
        View send = tx.findViewById(R.id.faxsend_faxsend_button);
        // Without a number the send button is disabled.
        assertTrue(!send.isEnabled());
        assertEquals(tx.getString(R.string.fax_tx_phone_hint), ((EditText) tx.findViewById(R.id.editEnterNumber)).getHint().toString());
        // A click on a disabled button must do nothing; about 1 s of looper runs gives any
        // reaction time to show.
        send.performClick();
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        // Neither the number-check dialog nor a job may appear.
        assertTrue(tx.getSupportFragmentManager().findFragmentByTag("fmtag.check.fax.list.dialog FaxTxActivity") == null);
        assertTrue(device.jobs().isEmpty());
    }

    @Test
    public void opensAReceivedFaxMarksItReadPrintsAndSavesPdf() throws Exception {
        // Contacts permission lets the list name callers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.getContactsPermissions());
        Activity rx = openFax(1);
        ListView list = rx.findViewById(R.id.fax_rx_list);
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 s for at least two received faxes.
        while ((list.getAdapter() == null || list.getAdapter().getCount() < 2) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        FaxEntry entry = (FaxEntry) list.getAdapter().getItem(0);
        // the caller, named from the device's address book
        assertEquals("Head Office", entry.getCallerId());
        pause();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        FaxEntryPreviewActivity preview = (FaxEntryPreviewActivity) StartApp.startNext(rx);
        View print = preview.findViewById(R.id.fax_entry_preview_print_button);
        // Print is enabled once the fax's pages are loaded; this wait runs up to 30 s past the
        // earlier deadline.
        while (!print.isEnabled() && System.currentTimeMillis() < end + 30000) {
            idle();
            Thread.sleep(20);
        }
        StartApp.screenshot(preview, "fax-entry");
        assertTrue(print.isEnabled());
        // Opening the fax marks it read on the device.
        assertEquals(Boolean.TRUE, device.isFaxRead(1));

        print.performClick();
        StandinDevice.Job job = null;
        // awaitJobs waits 20 ms per round, with the looper run between rounds, for up to 60 s.
        for (end = System.currentTimeMillis() + 60000; job == null && System.currentTimeMillis() < end; ) {
            idle();
            job = device.awaitJobs(1, 20);
        }
        // The printed job has the fax's two pages.
        assertEquals(2, job.pages);

        preview.findViewById(R.id.fax_entry_preview_pdf_button).performClick();
        // Saving reports through a toast; the loop fails after 60 s without one.
        for (end = System.currentTimeMillis() + 60000; ShadowToast.getTextOfLatestToast() == null; ) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        // The saved PDF goes into the FaxSave folder; the toast must name its path.
        File[] pdfs = TheDir.FaxSave.getDir().listFiles();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(pdfs[0].getPath()));
        try (PDDocument pdf = Loader.loadPDF(pdfs[0])) {
            // The PDF has both pages.
            assertEquals(2, pdf.getNumberOfPages());
        }
    }
}

