/*
 * Drives the print settings of a device picked with PrintFlow.chooseStandinDevice for model
 * MFC-L6900DWT, from the print preview of a one-line text file. After the preview's print button
 * is enabled, menu item 1 opens the settings activity; the test then picks input trays through the
 * same list dialogs a user taps and rereads the paper size entries after each pick. The helpers go
 * from the activity's R.id.fragmentlist fragment to a child PreferenceFragment and its
 * ListPreference by key, and choose checks that the picked option became the summary.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.preference.PreferenceFragment;
import android.widget.ListView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintFlow;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.device.StandinDevice;

/**
 * Print settings of a skip-tray laser model: the input tray the user picks narrows the paper
 * sizes to those of that tray (the multipurpose tray takes A6, tray 1 does not).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SkipTraySettingsTest {
    private StandinDevice device;

    @Before
    public void chooseSkipTrayDevice() throws Exception {
        device = PrintFlow.chooseStandinDevice("model", "MFC-L6900DWT");
    }

    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void inputTrayNarrowsPaperSizes() throws Exception {
        File doc = File.createTempFile("note", ".txt");
        Files.write(doc.toPath(), "A line\n".getBytes("UTF-8"));
        // The external storage root must be a directory before the document opens; mkdirs creates
        // it when absent, and the test fails if neither works.
        File root = android.os.Environment.getExternalStorageDirectory();
        assertTrue(root.isDirectory() || root.mkdirs());
        Activity preview = PrintFlow.openDocument(doc);
        // Settings are opened only once the print button exists and is enabled, the same wait
        // openSettings uses for the preview's pages.
        PrintFlow.waitFor(() -> preview.findViewById(R.id.vp_preview_print_button) != null
                && preview.findViewById(R.id.vp_preview_print_button).isEnabled());
        PrintFlow.pause();
        // clickMenuItem reports whether the click was handled, so a missing settings entry fails
        // here rather than in startNext.
        assertTrue(shadowOf(preview).clickMenuItem(1));
        Activity settings = StartApp.startNext(preview);
        // The label is read from resources, so the checks hold in whichever locale the strings
        // resolve to.
        String a6 = settings.getString(R.string.mc_a4_paper_a6);

        // Order matters: the multipurpose tray first, whose sizes must include A6, then tray 1,
        // whose sizes must not; each assertion message is the full entry list, so a failure shows
        // what was offered.
        choose(settings, R.id.preftray, settings.getString(R.string.print_input_tray_key), settings.getString(R.string.mc_input_tray_mp_tray));
        assertTrue(sizes(settings).toString(), sizes(settings).contains(a6));
        choose(settings, R.id.preftray, settings.getString(R.string.print_input_tray_key), settings.getString(R.string.mc_input_tray_tray1));
        assertFalse(sizes(settings).toString(), sizes(settings).contains(a6));
        // After the switch to tray 1 the paper size summary must read the A4 label.
        assertEquals(settings.getString(R.string.mc_a4_paper_a4), pref(settings, R.id.prefattr, settings.getString(R.string.print_paper_size_key)).getSummary().toString());
    }

    /**
     * Matches by identity (==), not equals, against the adapter's items, because clicks go through
     * the ListView by row position; an absent preference fails the test with its name.
     */
    private static int position(ListView rows, Preference pref) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == pref) {
                return i;
            }
        }
        throw new AssertionError(pref + " not listed");
    }

    /**
     * Two levels of fragments: the activity's support manager holds R.id.fragmentlist, whose child
     * manager holds the PreferenceFragment with the given id (prefattr or preftray here).
     */
    private static PreferenceFragment fragment(Activity settings, int id) {
        return (PreferenceFragment) ((FragmentActivity) settings).getSupportFragmentManager()
                .findFragmentById(R.id.fragmentlist).getChildFragmentManager().findFragmentById(id);
    }

    private static ListPreference pref(Activity settings, int fragmentId, String key) {
        return (ListPreference) fragment(settings, fragmentId).getPreferenceScreen().findPreference(key);
    }

    /**
     * Called afresh after each choice, since the entries are read from the preference at call
     * time.
     */
    private static List<CharSequence> sizes(Activity settings) {
        return Arrays.asList(pref(settings, R.id.prefattr, settings.getString(R.string.print_paper_size_key)).getEntries());
    }

    /** Taps the setting's row and the option in the dialog the row opens. */
    private static void choose(Activity settings, int fragmentId, String key, String option) throws Exception {
        // Steps: find the row, click it, let the main looper show the dialog, click the option at
        // its index, let the looper apply it, then check the summary.
        ListView rows = fragment(settings, fragmentId).getView().findViewById(android.R.id.list);
        ListPreference pref = pref(settings, fragmentId, key);
        int row = position(rows, pref);
        PrintFlow.pause();
        // A row view built for that position is passed to performItemClick, which makes the list
        // run the preference's click and open its dialog.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        // Runs the posted main-looper tasks, so the dialog is showing before getDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) pref.getDialog();
        assertTrue(key, dialog != null && dialog.isShowing());
        // findIndexOfValue searches the entry values while option is a label, so this relies on
        // each value equalling its label; the same index then picks the dialog row, since entries
        // and values share positions.
        int index = pref.findIndexOfValue(option);
        assertTrue(option + " in " + Arrays.toString(pref.getEntries()), index >= 0);
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(index, null, dialog.getListView()), index, index);
        shadowOf(Looper.getMainLooper()).idle();
        // The summary showing the option confirms the dialog applied the choice.
        assertEquals(option, pref.getSummary().toString());
    }
}
