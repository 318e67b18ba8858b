/*
 * Runs the home screen's scan, edit and copy flows under Robolectric against a StandinDevice
 * started in setUp. It checks the files saved under TheDir.ScanSave or the job the device
 * receives. home stores the chosen device in the app settings before launch, so each flow starts
 * on a home screen that already has it. tap waits 250 ms before every click and idles the main
 * looper after it, while await polls a condition for about a minute, so screens that drop quick
 * repeated starts and background work both settle. One test calls SettingUtility directly and
 * opens no screen.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.v2.dev.func.CopyFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.FileScanTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.copy.CopyPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.copy.EdittorItem;
import com.obvovan.mfc.brprint_usb.v2.ui.edit.EditPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButton;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingUtility;
import com.obvovan.mfc.edittor.edit.cropwindow.CropOverlayView;
import com.obvovan.mfc.edittor.edit.paper.RectFF;
import com.obvovan.mfc.edittor.preview.TouchPagerView;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.network.NetworkConnector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import standin.device.StandinDevice;

/** Scan, edit and copy from the home screen with the stand-in device chosen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScanFromTopTest {

    /**
     * Tag of ScanPreviewActivity's save-format dialog; save finds the dialog by it.
     */
    private static final String SAVE_AS = "jpegorpdf.fialog." + ScanPreviewActivity.class.getName();

    /**
     * Started with ephemeral ports in setUp and stopped in tearDown.
     */
    private StandinDevice device;

    @Before
    public void setUp() throws Exception {
        StartApp.prepareHost();
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral()).applyClientSettings();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** The home screen with the state TopActivity's DeviceChangedTask leaves for the chosen device. */
    private static Activity home() throws Exception {
        // The EULA flag, current device and saveSettings all happen before launch, so the launched
        // home screen reads the device from the saved settings.
        final TheApp app = StartApp.ready();
        app.setEulaAgreed(true);
        final NetworkConnector connector = new NetworkConnector("127.0.0.1", CountrySpec.Others);
        assertTrue(connector.validate());
        app.setCurrentDevice(connector, "WiFiDevice", null);
        app.saveSettings();
        // The result is typed Activity and is not cast, so any screen reached after launch passes.
        return StartApp.startNext(StartApp.launch());
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 3000 rounds of checking, idling and a 20 ms sleep, at least 60 seconds in all.
        for (int i = 0; i < 3000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Calls the condition once more, so one that became true in the last round still passes; a
        // timeout fails with no message.
        assertTrue(done.call());
    }

    /** A user's tap; ActivityBase drops a start within 200 ms of the last one. */
    private static void tap(View view) throws InterruptedException {
        // 250 ms keeps each start past the 200 ms window. performClick must report a handled
        // click, and the idle afterwards runs the work the click posted.
        Thread.sleep(250);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog tagged so, other than the one given, to show. */
    private static AlertDialogFragment awaitDialog(FragmentActivity a, String tag, Fragment other) throws Exception {
        // The other argument lets scan wait for the next dialog under the same tag. The fragment
        // found must be a new one, not the one already answered, and its dialog must be created. A
        // fragment of another type under the tag fails with ClassCastException.
        await(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f != other && ((AlertDialogFragment) f).getDialog() != null;
        });
        return (AlertDialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void press(AlertDialogFragment dialog, int button) throws InterruptedException {
        // Goes through tap, so the button press also waits 250 ms.
        tap(((AlertDialog) dialog.getDialog()).getButton(button));
    }

    /** Scan on the home screen, then the scan button. */
    private static FragmentActivity startScan(Activity top) throws Exception {
        // The home screen's Scan button must start the scan screen; execscan then scans the first
        // page.
        tap(top.findViewById(R.id.Scan).findViewById(R.id.button));
        final FragmentActivity scan = (FragmentActivity) StartApp.startNext(top);
        tap(scan.findViewById(R.id.execscan));
        return scan;
    }

    /** Scans the pages: after each one the next-page dialog asks; its positive button scans again. */
    private static FragmentActivity scan(Activity top, int pages) throws Exception {
        // With pages = 2, the loop presses positive on the first next-page dialog once. The last
        // line then waits for the second dialog, a different fragment, and presses negative to
        // end. With pages = 1, the loop does not run and the first dialog gets negative.
        final FragmentActivity scan = startScan(top);
        AlertDialogFragment next = null;
        for (int i = 1; i < pages; i++) {
            next = awaitDialog(scan, FileScanTaskBase.FMTAG_DIALOG_SCAN_NEXT, next);
            press(next, DialogInterface.BUTTON_POSITIVE);
        }
        press(awaitDialog(scan, FileScanTaskBase.FMTAG_DIALOG_SCAN_NEXT, next), DialogInterface.BUTTON_NEGATIVE);
        return scan;
    }

    /**
     * choice is the row in the save-as list (0 saves JPEGs and 1 a PDF here). toasts is the
     * running total expected, since ShadowToast counts across the whole test: the first save waits
     * for 1 and the second for 2.
     */
    private static void save(Activity preview, int choice, int toasts) throws Exception {
        tap(preview.findViewById(R.id.execButton));
        shadowOf((AlertDialog) awaitDialog((FragmentActivity) preview, SAVE_AS, null).getDialog()).clickOnItem(choice);
        await(() -> ShadowToast.shownToastCount() == toasts);
    }

    private static File[] saved(String suffix) {
        // Files in the scan save folder ending with the suffix, sorted by path so index 0 is the
        // first page.
        final File[] files = TheDir.ScanSave.getDir().listFiles((d, n) -> n.endsWith(suffix));
        Arrays.sort(files);
        return files;
    }

    private static int[] size(File jpeg) {
        final BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the image header, so the size comes back without decoding the pixels; an
        // unreadable file leaves -1 in the sizes.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), o);
        return new int[]{o.outWidth, o.outHeight};
    }

    /** Done in the action bar, as EditActivity and EditPreviewActivity put it there. */
    private static void done(Activity a) throws InterruptedException {
        // Uses the menu the activity has built; if there is none, it builds one with RoboMenu by
        // calling onCreateOptionsMenu directly.
        Menu menu = shadowOf(a).getOptionsMenu();
        if (menu == null) {
            a.onCreateOptionsMenu(menu = new RoboMenu(a));
        }
        // Done sits inside the action view of the first menu item.
        tap(menu.getItem(0).getActionView().findViewById(R.id.action_done));
    }

    @SuppressWarnings("unchecked")
    private static Object page(Activity list, int i) {
        // The item list comes from the intent that started the list screen; comparing a page's
        // printable bitmap URI before and after an edit shows whether the page was redrawn.
        return ((List<EdittorItem>) list.getIntent()
                .getSerializableExtra(EditPreviewActivity.EXTRA_M_EDITTOR_ITEM_LIST)).get(i).getPrintableBitmapUri();
    }

    /** Opens EditActivity with an edit button, lets the user act, presses Done; the page shown is redrawn. */
    private static void edit(Activity list, int shown, int button, EditStep step) throws Exception {
        // Read before the edit so the wait below can see the URI change.
        final Object before = page(list, shown);
        tap(list.findViewById(button));
        final Activity edit = StartApp.startNext(list);
        // Kept so the edit's result can be delivered against the intent that started it.
        final Intent intent = edit.getIntent();
        step.run(edit);
        done(edit);
        // Done must leave RESULT_OK on the edit screen.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Robolectric does not pass results between activities by itself, so the edit's result is
        // handed to the list here.
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        await(() -> !before.equals(page(list, shown)));
    }

    /**
     * The user's actions on the edit screen, run before Done; the step may throw, so it can use
     * tap and assertions.
     */
    private interface EditStep {
        void run(Activity edit) throws Exception;
    }

    /** The views of a type under v, in drawing order. */
    private static <T> List<T> views(View v, Class<T> type, List<T> out) {
        // A matching view is added and its children are not searched; other groups are walked in
        // child index order.
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
        return out;
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        // A swipe from (x0, y0) to (x1, y1) in v's own coordinates: down, a move to the midpoint,
        // a move to the end, then up, 10 ms apart under one down time. Afterwards the main looper
        // runs what the gesture posted.
        final long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scansTwoPagesAndSavesThemAsJpegsAndAsOnePdf() throws Exception {
        // Two pages are scanned, and the scan screen then starts the preview.
        final Activity preview = StartApp.startNext(scan(home(), 2));
        assertTrue(preview instanceof ScanPreviewActivity);
        // 100 rounds of idling and 20 ms sleeps, at least 2 seconds, with no condition checked
        // before the screenshot.
        for (int i = 0; i < 100; i++) {
            // The page thumbnails load in the background.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        StartApp.screenshot(preview, "scan_preview");

        // The JPEG save gives the first toast and one file per page.
        save(preview, 0, 1);
        assertEquals(2, saved(".jpg").length);
        for (File jpeg : saved(".jpg")) {
            // A positive width shows that each file decodes as an image.
            assertTrue(size(jpeg)[0] > 0);
        }
        // The PDF save gives the second toast, and both pages go into one document.
        save(preview, 1, 2);
        try (PDDocument pdf = Loader.loadPDF(saved(".pdf")[0])) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    @Test
    public void rotatesTheFirstPageAndCropsTheSecondAndSavesTheChanges() throws Exception {
        final Activity preview = StartApp.startNext(scan(home(), 2));
        // Back in the preview's custom action bar opens the edit list screen.
        tap(((AppCompatActivity) preview).getSupportActionBar().getCustomView().findViewById(R.id.action_bar_back));
        final Activity list = StartApp.startNext(preview);
        // Kept to return the list's result to the preview at the end.
        final Intent toList = list.getIntent();
        assertTrue(list instanceof EditPreviewActivity);

        // Page 0 is turned 90 degrees to the right.
        edit(list, 0, R.id.edit_preview_rotate_button, e -> tap(e.findViewById(R.id.edit_rotate_r90_button)));
        // The user swipes to the second page.
        final TouchPagerView pager = views(list.getWindow().getDecorView(), TouchPagerView.class, new ArrayList<>()).get(0);
        // A swipe from 90% to 10% of the width, along the middle, moves the pager one page
        // forward.
        drag(pager, pager.getWidth() * 0.9f, pager.getHeight() / 2f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
        await(() -> pager.getCurrentItem() == 1);
        edit(list, 1, R.id.edit_preview_crop_button, e -> {
            // The crop screen must hide the rotation controls.
            assertFalse(e.findViewById(R.id.edit_rotate_r90_button).isShown());
            assertFalse(e.findViewById(R.id.range_bar_rotation).isShown());
            final CropOverlayView crop = views(e.getWindow().getDecorView(), CropOverlayView.class, new ArrayList<>()).get(0);
            final RectFF r = crop.getCropRect();
            // Drags the crop rectangle's top-left corner right by half its width, so the left half
            // is cut off.
            drag(crop, r.left, r.top, r.left + r.width() / 2, r.top);
        });
        Thread.sleep(250);
        done(list);
        // Hands the list's result back to the preview, as edit does for the edit screen.
        shadowOf(preview).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        // One toast again, because this test has not saved before.
        save(preview, 0, 1);
        // Scanned upright (2550 x 3300): the first turned on its side, the second's left half cropped off.
        final int[] first = size(saved(".jpg")[0]);
        final int[] second = size(saved(".jpg")[1]);
        // Width over height shows the first page turned on its side.
        assertTrue(first[0] + "x" + first[1], first[0] > first[1]);
        // For example, a height of 3300 and half of a 2550 width, about 1275, pass both bounds.
        assertTrue(second[0] + "x" + second[1], second[1] > 3000 && second[0] < 2000);
    }

    @Test
    public void copyWithTwoCopiesArrivesAtTheDeviceAsTwoPages() throws Exception {
        final Activity top = home();
        TopFuncButton copy = null;
        // Picks the home button whose function is a CopyFunc; if several match, the last one wins.
        for (TopFuncButton b : views(top.getWindow().getDecorView(), TopFuncButton.class, new ArrayList<>())) {
            if (b.getFunc() instanceof CopyFunc) {
                copy = b;
            }
        }
        assertNotNull(copy);
        tap(copy.findViewById(R.id.button));
        final FragmentActivity main = (FragmentActivity) StartApp.startNext(top);
        // copy_btn starts the scan, and negative on the next-page dialog ends it after one page.
        tap(main.findViewById(R.id.copy_btn));
        press(awaitDialog(main, FileScanTaskBase.FMTAG_DIALOG_SCAN_NEXT, null), DialogInterface.BUTTON_NEGATIVE);
        final Activity preview = StartApp.startNext(main);
        assertTrue(preview instanceof CopyPreviewActivity);
        // Print must be enabled before settings are opened.
        await(() -> preview.findViewById(R.id.copy_preview_print_button).isEnabled());

        // Copies 2 on the settings screen of the menu's settings entry.
        Thread.sleep(250);
        // Menu item 1 is the settings entry; the sleep above keeps this start out of the 200 ms
        // window.
        assertTrue(shadowOf(preview).clickMenuItem(1));
        final Activity settings = StartApp.startNext(preview);
        // The attribute fragment is nested: the child fragment manager of fragmentlist holds
        // prefattr.
        final PreferenceFragment attr = (PreferenceFragment) ((FragmentActivity) settings).getSupportFragmentManager()
                .findFragmentById(R.id.fragmentlist).getChildFragmentManager().findFragmentById(R.id.prefattr);
        // The Copies preference's key is the Copies title string.
        final EditTextPreference copies = (EditTextPreference) attr.getPreferenceScreen()
                .findPreference(settings.getString(R.string.print_main_item_copies));
        final ListView rows = attr.getListView();
        int row = 0;
        // Finds the list row whose adapter item is that preference.
        while (rows.getAdapter().getItem(row) != copies) {
            row++;
        }
        // Clicks with a real row view, which opens the preference's edit dialog.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        copies.getEditText().setText("2");
        tap(((AlertDialog) copies.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Back ends settings, and its result is handed to the preview by receiveResult; the
        // preview must then enable Print again.
        settings.onBackPressed();
        shadowOf(preview).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        await(() -> preview.findViewById(R.id.copy_preview_print_button).isEnabled());
        tap(preview.findViewById(R.id.copy_preview_print_button));

        final StandinDevice.Job job = device.awaitJobs(1, 60000);
        assertNotNull(job);
        // One scanned page printed as two copies gives two pages.
        assertEquals(2, job.pages);
    }

    @Test
    public void fullColorWithDuplexChosenGetsTheDuplexDpi() throws Exception {
        // No screen is used. The scanner offers one colour option, Color, and duplex off or long
        // edge.
        final TheApp app = StartApp.ready();
        final CDD.ScannerDescriptionSection scanner = CDD.ScannerDescriptionSection.newBuilder()
                .setColor(CDD.Color.newBuilder().addOption(CDD.Color.Option.newBuilder().setVendorId("Color")))
                .setDuplex(CDD.Duplex.newBuilder()
                        .addOption(CDD.Duplex.Option.newBuilder().setType(CDD.Duplex.Type.NO_DUPLEX))
                        .addOption(CDD.Duplex.Option.newBuilder().setType(CDD.Duplex.Type.LONG_EDGE)))
                .build();
        final CJT.CloudJobTicket.Builder chosen = CJT.CloudJobTicket.newBuilder();
        chosen.getScanBuilder().getColorBuilder().setVendorId("Color");
        chosen.getScanBuilder().getDuplexBuilder().setType(CDD.Duplex.Type.LONG_EDGE);

        // toScanCapabilities turns the chosen ticket into capabilities, and fromScanCapabilities
        // turns them back into a ticket.
        final CJT.CloudJobTicket ticket = SettingUtility.fromScanCapabilities(app, scanner,
                SettingUtility.toScanCapabilities(app, scanner, chosen.build()));
        assertEquals(CDD.Duplex.Type.LONG_EDGE, ticket.getScan().getDuplex().getType());
        // The long-edge choice must survive, and full colour with duplex must come out at 200
        // horizontal dpi.
        assertEquals(200, ticket.getScan().getDpi().getHorizontalDpi());
    }

    @Test
    public void coverOpenEndsInTheScanCoverOpenMessage() throws Exception {
        // With the device reporting cover_open, the scan must end in the retry-scan dialog.
        device.setStatus("cover_open");
        final FragmentActivity scan = startScan(home());
        final AlertDialogFragment error = awaitDialog(scan, FileScanTaskBase.FMTAG_DIALOG_RETRYSCAN, null);
        // The dialog's title argument must be the scan cover open message.
        assertEquals(scan.getString(R.string.err_str_Scan_SCANNING_Cover_Open),
                String.valueOf(error.getArguments().getCharSequence("args.title")));
    }
}
