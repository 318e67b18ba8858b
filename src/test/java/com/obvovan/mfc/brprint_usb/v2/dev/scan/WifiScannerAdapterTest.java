package com.obvovan.mfc.brprint_usb.v2.dev.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.network.NetworkConnector;
import com.obvovan.sdk.network.NetworkDelayConnector;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.device.StandinDevice;

/** Scanning through the app's scanner adapter and the SDK's ScanJob from the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiScannerAdapterTest {

    /**
     * A fresh folder for each test, so page files from one test never clash with another's.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandinDevice device;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Starting the device in setUp and stopping it in tearDown gives every test its own device
        // state.
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral()).applyClientSettings();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private List<Uri> scan() throws BrScanException {
        NetworkDelayConnector connector = new NetworkDelayConnector(new Device(), CountrySpec.Others);
        connector.setConnector(new NetworkConnector("127.0.0.1", CountrySpec.Others));
        // The format with start number 0 names the pages scan.000.jpg and scan.001.jpg, which are
        // the names the failure test blocks and expects.
        SubmitParams params = new SubmitParams()
                .setCloudJobTicket(TicketHelper.createDefaultScanTicket())
                .setFileOutputFormat(new SubmitParams.FileOutputFormat()
                        .setOutputDir(tmp.getRoot()).setFileNameFormat("scan.%03d.jpg").setStartNumber(0));
        return new WifiScannerAdapter(context, connector).scan(params, null);
    }

    @Test
    public void writesTheTwoFeederPages() throws Exception {
        List<Uri> pages = scan();
        assertEquals(2, pages.size());
        for (Uri page : pages) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only the image bounds are read. A file that does not decode as an image leaves the
            // width and height non-positive, so the assertion below fails.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(page.getPath(), o);
            assertTrue(o.outWidth > 0 && o.outHeight > 0);
        }
    }

    @Test
    public void aPageThatCannotBeWrittenFailsTheScanWithThePagesKept() throws Exception {
        // The first page's file can't be written: a folder of that name is in the way.
        assertTrue(tmp.newFolder("scan.000.jpg").isDirectory());
        try {
            scan();
            fail("a scan that lost a page must fail");
        } catch (BrScanException e) {
            // The exception carries the pages that were saved, and only the second one was. Its
            // file must be scan.001.jpg.
            assertEquals(1, e.getList().size());
            assertTrue(e.getList().get(0).getPath().endsWith("scan.001.jpg"));
        }
    }

    @Test
    public void defaultScanSizeIsLetterInCanada() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CANADA);
            // Letter is 215900 microns wide, A4 210000
            assertEquals(215900, TicketHelper.createDefaultScanTicket().getScan().getMediaSize().getWidthMicrons());
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even when the
            // assertion fails.
            Locale.setDefault(locale);
        }
    }
}
