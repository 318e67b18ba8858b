package com.obvovan.mfc.brprint_usb.v2.conv;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintFlow;

import java.io.File;
import java.nio.file.Files;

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

    private static File twoPagePdf() throws Exception {
        File pdf = new File(DIR, "two.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A6));
            doc.addPage(new PDPage(PDRectangle.A5));
            doc.save(pdf);
        }
        return pdf;
    }

    @Test
    public void twoPagePdfPrintsTwoPages() throws Exception {
        assertEquals(2, PrintFlow.print(PrintFlow.openDocument(twoPagePdf()), device).pages);
    }

    @Test
    public void twoPagePdfPrintsWithLocalRendering() throws Exception {
        Activity preview = PrintFlow.openDocument(twoPagePdf());
        Activity settings = PrintFlow.openSettings(preview);
        // seven quick taps on the settings screen show its PDF conversion mode row
        for (int i = 0; i < 7; i++) {
            settings.findViewById(R.id.setting).performClick();
        }
        android.preference.ListPreference mode = (android.preference.ListPreference) PrintFlow.tapSetting(
                settings, R.id.prefpdf_mode, settings.getString(R.string.pdf_convert_mode_title));
        int local = mode.findIndexOfValue(settings.getString(R.string.pdf_convert_mode_local));
        ((android.app.AlertDialog) mode.getDialog()).getListView().performItemClick(null, local, local);
        // no conversion service is reachable
        System.setProperty("mfc.convert.pdf.url", "http://127.0.0.1:1/");
        PrintFlow.closeSettings(settings, preview);
        assertEquals(2, PrintFlow.print(preview, device).pages);
    }

    @Test
    public void corruptPdfEndsInTheCorruptedDocumentMessage() throws Exception {
        File bad = new File(DIR, "bad.pdf");
        Files.write(bad.toPath(), "%PDF-1.4 not really".getBytes());
        Activity preview = PrintFlow.openDocument(bad);
        String corrupted = preview.getString(R.string.print_now_convert_document_corrupted);
        PrintFlow.waitFor(() -> PrintFlow.dialogs(preview).stream()
                .anyMatch(d -> corrupted.equals(String.valueOf(shadowOf(d).getMessage()))));
        assertEquals(0, device.jobs().size());
    }
}
