package com.obvovan.mfc.brprint_usb.v2.conv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfClientException;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfJobTicket;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.convert.ConvertServer;

/** Documents converted to page images through the app's adapters and the conversion stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentConvertTest {
    private static ConvertServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final File dir = new File("target/convert-test");

    @Before
    public void startServer() throws Exception {
        dir.mkdirs();
        synchronized (DocumentConvertTest.class) {
            if (server == null) server = ConvertServer.start(0, new File(dir, "server")).applyClientSettings();
        }
    }

    private List<Uri> convert(ClientAdapter<?> adapter, File src, String mime, CloudConvertJobTicket ticket) throws Exception {
        List<Uri> out = new ArrayList<>();
        new CloudConverter<>(context, adapter, new FileOutputAdapter(context, out, dir, src.getName() + ".%d.jpg"))
                .convert(Uri.fromFile(src), mime, ticket);
        return out;
    }

    private CloudHttpClient http() {
        return new CloudHttpClient(new DefaultHttpClient());
    }

    @Test
    public void twoPagePdfGivesTwoPageImages() throws Exception {
        File pdf = new File(dir, "two.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A6));
            doc.addPage(new PDPage(PDRectangle.A5));
            doc.save(pdf);
        }
        List<Uri> pages = convert(new PdfClientAdapter(context, http()), pdf, "application/pdf",
                new PdfJobTicket().setXdpi(72).setYdpi(72));
        assertEquals(2, pages.size());
        // in page order, at the ticket's resolution: A6 then A5 at 72 dpi
        assertEquals(297, ImageIO.read(new File(pages.get(0).getPath())).getWidth());
        assertEquals(419, ImageIO.read(new File(pages.get(1).getPath())).getWidth());
    }

    @Test
    public void corruptPdfEndsInPdfClientError() throws Exception {
        File bad = new File(dir, "bad.pdf");
        Files.write(bad.toPath(), "%PDF-1.4 not really".getBytes());
        try {
            convert(new PdfClientAdapter(context, http()), bad, "application/pdf", new PdfJobTicket());
            fail();
        } catch (PdfClientException e) {
            assertEquals(99, e.getErrorCode());
        }
    }
}
