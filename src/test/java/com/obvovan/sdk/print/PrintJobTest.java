package com.obvovan.sdk.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrintJobTest {

    @After
    public void clearPort() {
        System.clearProperty("sdk.print.port");
    }

    @Test
    public void sendsOnePclPagePerFileToThePrintPort() throws Exception {
        ServerSocket sink = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("sdk.print.port", String.valueOf(sink.getLocalPort()));
        ExecutorService ex = Executors.newSingleThreadExecutor();
        Future<byte[]> received = ex.submit(() -> {
            try (Socket s = sink.accept(); InputStream in = s.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                return b.toByteArray();
            }
        });

        List<File> pages = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            pages.add(page(i));
        }
        Device device = new Device();
        device.printer = new Printer();
        NetworkDelayConnector connector = new NetworkDelayConnector(device, CountrySpec.Others);
        connector.setConnector(new NetworkConnector("127.0.0.1", CountrySpec.Others));
        PrintParameters params = new PrintParameters();
        List<Integer> progress = new ArrayList<>();
        PrintJob job = new PrintJob(params, RuntimeEnvironment.getApplication(), pages, new Callback() {
            @Override
            public void onUpdateProcessProgress(int percentage) {
                progress.add(percentage);
            }

            @Override
            public void onNotifyProcessAlive() {
            }
        });

        assertEquals(Job.JobState.SuccessJob, connector.submit(job));
        assertEquals(PrintState.Success, job.getStatus());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        byte[] stream = received.get(20, TimeUnit.SECONDS);
        sink.close();
        ex.shutdown();
        assertTrue(new String(stream, 0, 20, StandardCharsets.US_ASCII).startsWith("\u001b%-12345X@PJL"));
        assertEquals(3, countPages(stream));
    }

    private static File page(int i) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(40 + i, 60, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(10 * i, 80, 160));
        File f = File.createTempFile("page", ".jpg");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Form feeds outside the raster data blocks (ESC*b<n>W is followed by n bytes of data). */
    private static int countPages(byte[] s) {
        int pages = 0;
        for (int i = 0; i < s.length; i++) {
            if (s[i] == 0x1b && i + 3 < s.length && s[i + 1] == '*' && s[i + 2] == 'b') {
                int j = i + 3;
                int n = 0;
                while (j < s.length && Character.isDigit(s[j])) {
                    n = n * 10 + (s[j++] - '0');
                }
                if (j < s.length && s[j] == 'W') {
                    i = j + n;
                }
            } else if (s[i] == '\f') {
                pages++;
            }
        }
        return pages;
    }
}
