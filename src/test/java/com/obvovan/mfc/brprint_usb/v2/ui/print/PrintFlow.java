package com.obvovan.mfc.brprint_usb.v2.ui.print;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopActivity;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.network.NetworkConnector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.device.StandinDevice;

/**
 * The host's and the user's steps the print tests share: the stand-in device started and chosen
 * (the state TopActivity's DeviceChangedTask leaves), the home screen, list rows, the print button.
 */
public final class PrintFlow {
    private PrintFlow() {
    }

    /**
     * Starts the stand-in device, with the given key/value pairs set on it, and makes it the
     * current device, as the device finder does.
     */
    public static StandinDevice chooseStandinDevice(String... settings) throws Exception {
        StartApp.prepareHost();
        StandinDevice device = StandinDevice.start(new File("stubs/standin/device/data"),
                StandinDevice.Ports.ephemeral()).applyClientSettings();
        for (int i = 0; i + 1 < settings.length; i += 2) {
            device.set(settings[i], settings[i + 1]);
        }
        TheApp app = StartApp.ready();
        app.setEulaAgreed(true);
        NetworkConnector connector = new NetworkConnector("127.0.0.1", CountrySpec.Others);
        assertTrue(connector.validate());
        app.setCurrentDevice(connector, "WiFiDevice", null);
        return device;
    }

    /** From the launcher to the home screen, then the print function's screen (FilerMainActivity). */
    public static Activity openPrint() throws Exception {
        Activity top = StartApp.startNext(StartApp.launch());
        assertTrue(top instanceof TopActivity);
        pause();
        // the function button's inner button takes the tap
        top.findViewById(R.id.Print).findViewById(R.id.button).performClick();
        return StartApp.startNext(top);
    }

    /** Taps row pos of the list and starts the activity it opens. */
    public static Activity tapRow(Activity on, int listId, int pos) throws Exception {
        AdapterView<?> list = on.findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > pos);
        pause();
        list.performItemClick(null, pos, pos);
        return StartApp.startNext(on);
    }

    /**
     * Copies doc into the phone's storage, opens the print function's document row, the storage
     * root and the file, and starts the screen the file explorer opens for it.
     */
    public static Activity openDocument(File doc) throws Exception {
        File stored = new File(android.os.Environment.getExternalStorageDirectory(), doc.getName());
        java.nio.file.Files.copy(doc.toPath(), stored.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Activity explorer = tapRow(openPrint(), R.id.list, 1);
        AdapterView<?> list = explorer.findViewById(R.id.filesListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        int[] pos = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (stored.getPath().equals(((com.obvovan.mfc.brprint_usb.v2.ui.filer.FileInfo) list.getAdapter().getItem(i)).getFilePath())) {
                    pos[0] = i;
                }
            }
            return pos[0] >= 0;
        });
        pause();
        list.performItemClick(null, pos[0], pos[0]);
        return StartApp.startNext(explorer);
    }

    /** Waits for the preview to enable its print button, prints, and waits for the device's job. */
    public static StandinDevice.Job print(Activity preview, StandinDevice device) throws Exception {
        try {
            waitFor(() -> preview.findViewById(R.id.vp_preview_print_button).isEnabled());
        } catch (AssertionError e) {
            StringBuilder shown = new StringBuilder();
            for (android.app.AlertDialog d : dialogs(preview)) {
                shown.append(shadowOf(d).getTitle()).append(" / ").append(shadowOf(d).getMessage()).append("; ");
            }
            throw new AssertionError("print button not enabled; dialogs: " + shown, e);
        }
        int before = device.jobs().size();
        pause();
        preview.findViewById(R.id.vp_preview_print_button).performClick();
        StandinDevice.Job[] job = new StandinDevice.Job[1];
        waitFor(() -> (job[0] = device.awaitJobs(before + 1, 20)) != null);
        return job[0];
    }

    /**
     * The dialogs that the activity's dialog fragments show, each found through its own fragment
     * (the latest dialog may be a progress dialog that comes and goes).
     */
    public static List<android.app.AlertDialog> dialogs(Activity on) {
        List<android.app.AlertDialog> shown = new ArrayList<>();
        for (Fragment f : ((FragmentActivity) on).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() instanceof android.app.AlertDialog) {
                shown.add((android.app.AlertDialog) ((DialogFragment) f).getDialog());
            }
        }
        return shown;
    }

    /**
     * The user's pause between taps: ActivityBase drops an activity start that comes within
     * 200 ms of the one before (its chattering guard).
     */
    public static void pause() throws InterruptedException {
        Thread.sleep(250);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the preview's pages and opens its settings entry (menu item 1). */
    public static Activity openSettings(Activity preview) throws Exception {
        waitFor(() -> preview.findViewById(R.id.vp_preview_print_button).isEnabled());
        pause();
        assertTrue(shadowOf(preview).clickMenuItem(1));
        return StartApp.startNext(preview);
    }

    /** One of the settings screen's lists (R.id.prefattr, R.id.prefpdf_mode). */
    private static android.support.v4.preference.PreferenceFragment settingList(Activity settings, int listId) {
        return (android.support.v4.preference.PreferenceFragment) ((android.support.v4.app.FragmentActivity) settings)
                .getSupportFragmentManager().findFragmentById(R.id.fragmentlist).getChildFragmentManager()
                .findFragmentById(listId);
    }

    /** The rows of one of the settings screen's lists. */
    public static android.preference.PreferenceScreen settingRows(Activity settings, int listId) {
        return settingList(settings, listId).getPreferenceScreen();
    }

    /** Taps the row titled title and returns its preference, whose dialog is then open. */
    public static android.preference.DialogPreference tapSetting(Activity settings, int listId, String title) {
        android.preference.PreferenceScreen rows = settingRows(settings, listId);
        int pos = rows.getPreferenceCount() - 1;
        while (pos >= 0 && !title.equals(String.valueOf(rows.getPreference(pos).getTitle()))) {
            pos--;
        }
        assertTrue(title, pos >= 0);
        settingList(settings, listId).getListView().performItemClick(null, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        return (android.preference.DialogPreference) rows.getPreference(pos);
    }

    /** Back from the settings screen; its result is handed to the preview (Robolectric drops it). */
    public static void closeSettings(Activity settings, Activity preview) {
        shadowOf(Looper.getMainLooper()).idle();
        settings.onBackPressed();
        shadowOf(preview).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
