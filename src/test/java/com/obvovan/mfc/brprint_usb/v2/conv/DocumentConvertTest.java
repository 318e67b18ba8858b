package com.obvovan.mfc.brprint_usb.v2.conv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintFlow;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.convert.ConvertServer;
import standin.device.StandinDevice;

/** From the home screen, documents printed to the stand-in device through the conversion stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentConvertTest {
    private static ConvertServer server;
    static final File DIR = new File("target/convert-test");
    StandinDevice device;

    @Before
    public void start() throws Exception {
        DIR.mkdirs();
        synchronized (DocumentConvertTest.class) {
            if (server == null) server = ConvertServer.start(0, new File(DIR, "server"));
        }
        server.applyClientSettings();
        device = PrintFlow.chooseStandinDevice();
    }

    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void twoPagePdfPrintsTwoPages() throws Exception {
        File pdf = new File(DIR, "two.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A6));
            doc.addPage(new PDPage(PDRectangle.A5));
            doc.save(pdf);
        }
        Activity preview = PrintFlow.openDocument(pdf);
        assertEquals(2, PrintFlow.print(preview, device).pages);
    }
}
