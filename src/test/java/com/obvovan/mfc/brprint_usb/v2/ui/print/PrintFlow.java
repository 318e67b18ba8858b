package com.obvovan.mfc.brprint_usb.v2.ui.print;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AdapterView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopActivity;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.network.NetworkConnector;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.device.StandinDevice;

/**
 * The host's and the user's steps the print tests share: the stand-in device started and chosen
 * (the state TopActivity's DeviceChangedTask leaves), the home screen, list rows, the print button.
 */
public final class PrintFlow {
    private PrintFlow() {
    }

    /** Starts the stand-in device and makes it the current device, as the device finder does. */
    public static StandinDevice chooseStandinDevice() throws Exception {
        StartApp.prepareHost();
        StandinDevice device = StandinDevice.start(new File("stubs/standin/device/data"),
                StandinDevice.Ports.ephemeral()).applyClientSettings();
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
            android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            throw new AssertionError("print button not enabled; dialog: "
                    + (d == null ? null : shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage()), e);
        }
        int before = device.jobs().size();
        pause();
        preview.findViewById(R.id.vp_preview_print_button).performClick();
        StandinDevice.Job[] job = new StandinDevice.Job[1];
        waitFor(() -> (job[0] = device.awaitJobs(before + 1, 20)) != null);
        return job[0];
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
}
