/*
 * Drives one print job through each of three connectors, each paired with its app adapter, and
 * checks what arrives at the far end. The USB test registers a printer-class UsbDevice with
 * Robolectric's UsbManager, runs the job on its own thread and drains the shadow connection's
 * outgoing pipe until the job ends. The network test sends to a StandinDevice's raw port and polls
 * its job list. The cloud test posts to a CloudPrintQueueServer reached through the gcp.print.url
 * property. All three build their pages with pages() and submit them with submit().
 */
package com.obvovan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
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

import com.obvovan.mfc.brprint_usb.v2.dev.GenericPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ESPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.print.GCPPrintAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ImagePdfContent;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ResponseFeed;
import com.obvovan.mfc.brprint_usb.v2.dev.print.SubmitParams;
import com.obvovan.mfc.brprint_usb.v2.dev.print.USBPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuthActivity;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.esprint.PJModel;
import com.obvovan.sdk.gcpprint.connector.GcpPrintConnector;
import com.obvovan.sdk.network.PJSeriesNetConnector;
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
import java.util.Locale;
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
 * The print paths of the SDK's USB, mobile-printer and cloud-queue connectors, through the app's
 * USBPrinterAdapter, ESPrinterAdapter and GCPPrintAdapter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileUsbCloudPrintTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test and clears these system properties, so a value set in one test (such
     * as gcp.print.url) cannot reach the next one.
     */
    @After
    public void clearSettings() {
        for (String p : new String[]{"mfc.snmp.port", "sdk.print.port", "sdk.scan.port", "sdk.discovery.addresses", "gcp.print.url"}) {
            System.clearProperty(p);
        }
    }

    @Test
    public void usbJobBytesReachTheUsbPrinter() throws Exception {
        // The library has to be initialized with the application before the USB connector can find
        // the device through the system UsbManager.
        BrotherAndroidLib.initialize(app);
        // A printer-class interface with two bulk endpoints of 512-byte packets. Under the USB
        // rule that bit 7 of the address gives the direction, 0x01 is the OUT endpoint the job
        // writes to and 0x82 is the IN endpoint.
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
        // The true argument grants the app permission for the device in Robolectric's
        // ShadowUsbManager, so validate() can open it without a permission request.
        Shadows.shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, true);
        UsbConnector connector = new UsbConnector(new BrUsbDevice(usb), CountrySpec.Others);
        assertTrue(connector.validate());

        USBPrinterAdapter adapter = new USBPrinterAdapter(app, connector);
        List<File> files = pages(2);
        // The executor starts a new Thread for the task instead of using the common pool. submit
        // blocks while it writes to the shadow connection, so the test thread must be free to
        // drain that pipe at the same time.
        CompletableFuture<ResponseFeed> state = CompletableFuture.supplyAsync(() -> submit(adapter,
                TicketHelper.createDefaultInkPrintTicket(CJT.CloudJobTicket.getDefaultInstance(), Locale.UK,
                        TicketHelper.SourceType.PdfOffice), files), r -> new Thread(r).start());
        // openedConnection waits until the job has opened its USB socket; only then does the
        // shadow connection whose outgoing stream carries the job's bytes exist.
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
        // get() rethrows any failure from submit, wrapped in an ExecutionException, so a failed
        // job fails the test here rather than passing silently.
        assertTrue(state.get().success);
        // new String with a length of 20 throws if fewer than 20 bytes arrived, so an empty or
        // very short transfer also fails the test.
        String head = new String(received.toByteArray(), 0, 20, StandardCharsets.US_ASCII);
        // The stream must open with the PJL Universal Exit Language sequence followed by a PJL
        // command.
        assertTrue(head, head.startsWith("\u001b%-12345X@PJL"));
        // More than 1000 bytes shows that page data followed the PJL header, not just the header
        // alone.
        assertTrue(received.size() > 1000);
    }

    @Test
    public void mobilePrinterJobReachesTheRawPort() throws Exception {
        // applyClientSettings is called on the started device before the connector is built, so
        // the connector can reach it at 127.0.0.1.
        StandinDevice device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral())
                .applyClientSettings();
        try {
            PJSeriesNetConnector connector = new PJSeriesNetConnector("127.0.0.1", PJModel.PJ_773);
            assertTrue(connector.validate());
            assertTrue(submit(new ESPrinterAdapter(app, connector), TicketHelper.createDefaultESPrintTicket(
                    CJT.CloudJobTicket.getDefaultInstance(), Locale.UK, TicketHelper.SourceType.PdfOffice), pages(3)).success);
            // The device records the job only after it has received it, which can come after
            // submit returns. The loop polls up to 200 times at 25 ms, about 5 seconds, and stops
            // as soon as a job shows up.
            for (int i = 0; i < 200 && device.jobs().isEmpty(); i++) {
                Thread.sleep(25);
            }
            assertEquals(1, device.jobs().size());
            assertEquals("PCL", device.jobs().get(0).language);
            // The job must hold three pages, one for each JPEG from pages(3), sent as PCL.
            assertEquals(3, device.jobs().get(0).pages);
        } finally {
            device.stop();
        }
    }

    @Test
    public void cloudQueueJobReachesTheQueueServer() throws Exception {
        // Port 0 asks for a free port. Printers are read from the listed file and received jobs go
        // to a fresh temp folder.
        CloudPrintQueueServer server = new CloudPrintQueueServer(0, new File("stubs/cloudprint-printers.txt"),
                Files.createTempDirectory("jobs").toFile());
        try {
            // The property is set before the connector is built, and clearSettings removes it
            // after the test.
            System.setProperty("gcp.print.url", server.url());
            GcpPrintConnector connector = new GcpPrintConnector("cloud-hl-1", "token-from-app");
            // Signed in to Google a moment ago: the access token is not yet due for refresh.
            app.getSharedPreferences(GoogleOAuthActivity.GOOGLEDRIVE_SHRED_PREFS, Context.MODE_PRIVATE).edit()
                    .putInt("google_oauth2_expires_in", 3600)
                    .putLong("google_oauth2_save_access_token_time", System.currentTimeMillis()).commit();
            assertTrue(connector.validate());
            assertTrue(submit(new GCPPrintAdapter(app, connector), TicketHelper.createDefaultInkPrintTicket(
                    CJT.CloudJobTicket.getDefaultInstance(), Locale.UK, TicketHelper.SourceType.PdfOffice), pages(2)).success);
            // The server must have exactly one job, for the printer id the connector was given,
            // with one entry per page file and a ticket that asks for A4 paper under Locale.UK.
            assertEquals(1, server.jobs().size());
            assertEquals("cloud-hl-1", server.jobs().get(0).printerId);
            assertEquals(2, server.jobs().get(0).pages.size());
            assertTrue(server.jobs().get(0).ticket.contains("\"paperSize\":\"A4\""));
        } finally {
            server.stop();
        }
    }

    /** Submits the pages with the ticket as the print tasks do. */
    private static ResponseFeed submit(GenericPrinterAdapter adapter, CJT.CloudJobTicket ticket, List<File> pages) {
        // Any exception from the adapter is rethrown as an AssertionError. This fails the test and
        // also lets the supplyAsync lambda call submit with no checked exceptions.
        try {
            return adapter.submit(new SubmitParams().setCloudJobTicket(ticket)
                    .setContent(new ImagePdfContent().setJpegFileList(pages)), null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes the given number of 60 by 80 JPEG files at quality 90. Each page's red channel is 30
     * times its index (0, 30, 60 for three pages), so the pages differ, and each file is deleted
     * when the JVM exits.
     */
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
        // Reads the controller's private "open" list by reflection, holding the controller's
        // monitor while it reads. It polls up to 400 times at 25 ms, about 10 seconds, and takes
        // the "connection" field of the first socket. If no socket appears it fails with an
        // AssertionError.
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
