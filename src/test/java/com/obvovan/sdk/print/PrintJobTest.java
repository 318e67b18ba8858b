/*
 * Sends three JPEG pages through a NetworkDelayConnector that wraps a NetworkConnector for a
 * StandinDevice. It checks that the job ends as SuccessJob with PrintState.Success and a last
 * progress value of 100. It also checks that the device receives one PCL job of three pages.
 */
package com.obvovan.sdk.print;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obvovan.sdk.common.Callback;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.socket.print.PrintState;
import com.obvovan.sdk.network.NetworkConnector;
import com.obvovan.sdk.network.NetworkDelayConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.device.StandinDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrintJobTest {

    @Test
    public void sendsOnePclPagePerFileToThePrintPort() throws Exception {
        StandinDevice sink = StandinDevice.start(new File("stubs/standin/device/data"),
                StandinDevice.Ports.ephemeral()).applyClientSettings();
        try {
            List<File> pages = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                pages.add(page(i));
            }
            // The Device carries only an empty Printer. The connector's details come from the
            // NetworkConnector set on the next line, which has to be set before submit.
            Device device = new Device();
            device.printer = new Printer();
            NetworkDelayConnector connector = new NetworkDelayConnector(device, CountrySpec.Others);
            connector.setConnector(new NetworkConnector("127.0.0.1", CountrySpec.Others));
            List<Integer> progress = new ArrayList<>();
            // Each progress value is recorded in the order it was reported, so the last entry is
            // the final report. onNotifyProcessAlive does nothing here.
            PrintJob job = new PrintJob(new PrintParameters(), RuntimeEnvironment.getApplication(), pages, new Callback() {
                @Override
                public void onUpdateProcessProgress(int percentage) {
                    progress.add(percentage);
                }

                @Override
                public void onNotifyProcessAlive() {
                }
            });

            // submit returns only when the job has finished, so the job's status and its progress
            // can be checked right after.
            assertEquals(Job.JobState.SuccessJob, connector.submit(job));
            assertEquals(PrintState.Success, job.getStatus());
            assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
            // The job can reach the device after submit returns, so this waits for one job, with a
            // limit of 20000.
            StandinDevice.Job received = sink.awaitJobs(1, 20000);
            assertEquals("PCL", received.language);
            assertEquals(3, received.pages);
        } finally {
            sink.stop();
        }
    }

    private static File page(int i) throws Exception {
        // Widths of 40, 41 and 42 make each page's bitmap and file different.
        Bitmap bmp = Bitmap.createBitmap(40 + i, 60, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(10 * i, 80, 160));
        File f = File.createTempFile("page", ".jpg");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
