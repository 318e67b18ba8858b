package com.obvovan.mfc.brprint_usb.v2.conv;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.FaxTest;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.FilerMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintFlow;
import com.obvovan.mfc.edittor.preview.TouchPreviewView;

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
import org.robolectric.annotation.GraphicsMode;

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
        Activity preview = PrintFlow.openDocument(twoPagePdf());
        // the control panel's deselect all and check all
        PrintFlow.waitFor(() -> preview.findViewById(R.id.vp_preview_print_button).isEnabled());
        TouchPreviewView pages = preview.findViewById(R.id.vp_preview_view);
        preview.findViewById(R.id.toggle_panel_deselect_button).performClick();
        assertEquals(0, TouchPreviewView.getCheckedItemCount(pages));
        preview.findViewById(R.id.toggle_panel_all_check_button).performClick();
        assertEquals(2, TouchPreviewView.getCheckedItemCount(pages));
        assertEquals(2, PrintFlow.print(preview, device).pages);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the fax's page images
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

        // the choice holds for a PDF added to a fax as well
        FaxTxActivity tx = (FaxTxActivity) FaxTest.openFax(0);
        PrintFlow.pause();
        tx.findViewById(R.id.fax_add_from_gallery_button).performClick();
        Intent pick = shadowOf(tx).getNextStartedActivityForResult().intent;
        shadowOf(tx).receiveResult(pick, FilerMainActivity.ResultCodeFrom.DOCUMENT_PDF_RESULT.getCode(),
                new Intent().setDataAndType(Uri.fromFile(twoPagePdf()), "application/pdf"));
        PrintFlow.waitFor(() -> tx.getFunc().getPreviewImageList().size() == 2);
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
