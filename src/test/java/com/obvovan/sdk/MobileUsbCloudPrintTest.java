package com.obvovan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.esprint.PJModel;
import com.obvovan.sdk.esprint.PJPrintParameters;
import com.obvovan.sdk.esprint.PJSeriesPrintJob;
import com.obvovan.sdk.gcpprint.GcpPrintParameters;
import com.obvovan.sdk.gcpprint.GcpPrinterJob;
import com.obvovan.sdk.gcpprint.connector.GcpPrintConnector;
import com.obvovan.sdk.network.PJSeriesNetConnector;
import com.obvovan.sdk.print.PrintJob;
import com.obvovan.sdk.print.PrintParameters;
import com.obvovan.sdk.usb.BrUsbDevice;
import com.obvovan.sdk.usb.UsbConnector;
import com.obvovan.sdk.usb.UsbControllerManager;
import com.obvovan.server.cloudprint.CloudPrintQueueServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import standin.device.StandinDevice;

/**
 * The print paths of the SDK's USB, mobile-printer and cloud-queue connectors, with the jobs the
 * app's USBPrinterAdapter, ESPrinterAdapter and GCPPrintAdapter submit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileUsbCloudPrintTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearSettings() {
        for (String p : new String[]{"mfc.snmp.port", "sdk.print.port", "sdk.scan.port", "sdk.discovery.addresses", "gcp.print.url"}) {
            System.clearProperty(p);
        }
    }

    @Test
    public void usbJobBytesReachTheUsbPrinter() throws Exception {
        BrotherAndroidLib.initialize(app);
        UsbInterface intf = new UsbInterface(0, 0, "print", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new Parcelable[]{intf});
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04f9, 0x0042, 0, 0, 0, "Brother",
                "Brother HL-1208 series", "1.0", new UsbConfiguration[]{config}, "E0001", false, false, false, false, false)
                .build(new IUsbSerialReader() {
                    @Override
                    public String getSerial(String packageName) {
                        return "E0001";
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
        Shadows.shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, true);
        UsbConnector connector = new UsbConnector(new BrUsbDevice(usb), CountrySpec.Others);
        assertTrue(connector.validate());

        PrintParameters params = new PrintParameters();
        params.isUSBPrint = true;
        PrintJob job = new PrintJob(params, app, pages(2), null);
        CompletableFuture<Job.JobState> state = CompletableFuture.supplyAsync(() -> connector.submit(job),
                r -> new Thread(r).start());
        InputStream sent = Shadows.shadowOf(openedConnection()).getOutgoingDataStream();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            // blocking reads: a read on the drained pipe wakes the writing job at once
            for (int n; !(state.isDone() && sent.available() == 0) && (n = sent.read(buf)) >= 0; ) {
                received.write(buf, 0, n);
            }
        } catch (IOException jobThreadEnded) {
            // the pipe reports the end of the job's thread
        }
        assertEquals(Job.JobState.SuccessJob, state.get());
        String head = new String(received.toByteArray(), 0, 20, StandardCharsets.US_ASCII);
        assertTrue(head, head.startsWith("\u001b%-12345X@PJL"));
        assertTrue(received.size() > 1000);
    }

    @Test
    public void mobilePrinterJobReachesTheRawPort() throws Exception {
        StandinDevice device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral())
                .applyClientSettings();
        try {
            PJSeriesNetConnector connector = new PJSeriesNetConnector("127.0.0.1", PJModel.PJ_773);
            assertTrue(connector.validate());
            PJPrintParameters params = new PJPrintParameters();
            params.color = ColorProcessing.BlackAndWhite;
            assertEquals(Job.JobState.SuccessJob, connector.submit(new PJSeriesPrintJob(params, app, pages(3), null)));
            for (int i = 0; i < 200 && device.jobs().isEmpty(); i++) {
                Thread.sleep(25);
            }
            assertEquals(1, device.jobs().size());
            assertEquals("PCL", device.jobs().get(0).language);
            assertEquals(3, device.jobs().get(0).pages);
        } finally {
            device.stop();
        }
    }

    @Test
    public void cloudQueueJobReachesTheQueueServer() throws Exception {
        CloudPrintQueueServer server = new CloudPrintQueueServer(0, new File("stubs/cloudprint-printers.txt"),
                Files.createTempDirectory("jobs").toFile());
        try {
            System.setProperty("gcp.print.url", server.url());
            GcpPrintConnector connector = new GcpPrintConnector("cloud-hl-1", "token-from-app");
            assertTrue(connector.validate());
            GcpPrinterJob job = new GcpPrinterJob(new GcpPrintParameters(), app, pages(2), connector, null);
            assertEquals(Job.JobState.SuccessJob, connector.submit(job));
            assertEquals(1, server.jobs().size());
            assertEquals("cloud-hl-1", server.jobs().get(0).printerId);
            assertEquals(2, server.jobs().get(0).pages.size());
            assertTrue(server.jobs().get(0).ticket.contains("\"paperSize\":\"A4\""));
        } finally {
            server.stop();
        }
    }

    private static List<File> pages(int pages) throws Exception {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < pages; i++) {
            Bitmap bmp = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.rgb(30 * i, 90, 150));
            File f = File.createTempFile("page", ".jpg");
            f.deleteOnExit();
            try (OutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            files.add(f);
        }
        return files;
    }

    /** The connection the USB print port opened (held by the SDK's USB controller). */
    private static UsbDeviceConnection openedConnection() throws Exception {
        Object controller = UsbControllerManager.getUsbController();
        Field open = controller.getClass().getDeclaredField("open");
        open.setAccessible(true);
        for (int i = 0; i < 400; i++) {
            synchronized (controller) {
                List<?> sockets = (List<?>) open.get(controller);
                if (!sockets.isEmpty()) {
                    Field c = sockets.get(0).getClass().getDeclaredField("connection");
                    c.setAccessible(true);
                    return (UsbDeviceConnection) c.get(sockets.get(0));
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no USB connection opened");
    }
}
