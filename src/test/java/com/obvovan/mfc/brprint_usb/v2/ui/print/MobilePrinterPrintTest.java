/*
 * Checks the error shown when printing to a paired Bluetooth mobile printer after Bluetooth has
 * been turned off. A printer is paired on the shadow adapter, and a PJSeriesConnector for it
 * becomes the current device and is saved. A text file is opened through PrintFlow down to the
 * preview. The adapter is then disabled and print is pressed. The test waits until the fragment
 * under the progress dialog's tag is an AlertDialogFragment, then compares its title and message
 * arguments with the connection-error strings.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.sdk.bluetooth.PJSeriesConnector;
import com.obvovan.sdk.esprint.PJModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Printing to a Bluetooth mobile printer from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MobilePrinterPrintTest {

    @Test
    public void unreachableBluetoothPrinterShowsTheMobilePrinterMessage() throws Exception {
        StartApp.prepareHost();
        // Only BLUETOOTH_CONNECT is granted, and the pairing is in place before StartApp.ready()
        // prepares the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice("00:80:77:31:01:07");
        shadowOf(paired).setName("Brother PJ-763");
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        TheApp app = StartApp.ready();
        app.setEulaAgreed(true);
        // the finder's choice of the paired printer
        PJSeriesConnector connector = new PJSeriesConnector("00:80:77:31:01:07", PJModel.PJ_763);
        // The connector is validated while the adapter is still enabled.
        assertTrue(connector.validate());
        app.setCurrentDevice(connector, "BluetoothDevice", null);
        // Saved so the app's later reads of its settings find this device as current.
        app.saveSettings();
        File doc = File.createTempFile("note", ".txt");
        Files.write(doc.toPath(), "A line\n".getBytes(StandardCharsets.UTF_8));
        File root = android.os.Environment.getExternalStorageDirectory();
        // openDocument copies the file into external storage, so that root must exist first.
        assertTrue(root.isDirectory() || root.mkdirs());
        Activity preview = PrintFlow.openDocument(doc);
        // An enabled print button shows the preview has finished preparing its pages.
        PrintFlow.waitFor(() -> preview.findViewById(R.id.vp_preview_print_button).isEnabled());

        // then the user turns Bluetooth off and prints
        shadowOf(adapter).setEnabled(false);
        // PrintFlow.pause keeps this tap outside ActivityBase's 200 ms guard against activity
        // starts.
        PrintFlow.pause();
        preview.findViewById(R.id.vp_preview_print_button).performClick();
        // the error dialog takes the progress dialog's tag once the job ends
        Bundle[] error = new Bundle[1];
        PrintFlow.waitFor(() -> {
            // The lambda both tests and captures: the fragment's arguments are stored for the
            // assertions once it has become an AlertDialogFragment.
            Fragment f = ((FragmentActivity) preview).getSupportFragmentManager().findFragmentByTag("tag.dialog.print.ImagePreviewFragment");
            return f instanceof AlertDialogFragment && (error[0] = f.getArguments()) != null;
        });
        assertEquals(preview.getString(R.string.err_str_esl_connection_error), String.valueOf(error[0].getCharSequence("args.title")));
        assertEquals(preview.getString(R.string.err_str_esl_connection_detail), String.valueOf(error[0].getCharSequence("args.message")));
    }
}
