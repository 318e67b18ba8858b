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
    static final File DIR = new File("target/convert-test");
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        DIR.mkdirs();
        synchronized (DocumentConvertTest.class) {
            if (server == null) server = ConvertServer.start(0, new File(DIR, "server")).applyClientSettings();
        }
    }

    /** Runs the app's CloudConverter over adapter; the output adapter holds the page images. */
    static FileOutputAdapter convert(Context context, ClientAdapter<?> adapter, File src, String mime,
                                     CloudConvertJobTicket ticket) throws Exception {
        FileOutputAdapter out = new FileOutputAdapter(context, new ArrayList<Uri>(), DIR, src.getName() + ".%d.jpg");
        new CloudConverter<>(context, adapter, out).convert(Uri.fromFile(src), mime, ticket);
        return out;
    }

    static CloudHttpClient http() {
        return new CloudHttpClient(new DefaultHttpClient());
    }

    @Test
    public void twoPagePdfGivesTwoPageImages() throws Exception {
        File pdf = new File(DIR, "two.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A6));
            doc.addPage(new PDPage(PDRectangle.A5));
            doc.save(pdf);
        }
        List<Uri> pages = convert(context, new PdfClientAdapter(context, http()), pdf, "application/pdf",
                new PdfJobTicket().setXdpi(72).setYdpi(72)).getOutList();
        assertEquals(2, pages.size());
        // in page order, at the ticket's resolution: A6 then A5 at 72 dpi
        assertEquals(297, ImageIO.read(new File(pages.get(0).getPath())).getWidth());
        assertEquals(419, ImageIO.read(new File(pages.get(1).getPath())).getWidth());
    }

    @Test
    public void corruptPdfEndsInPdfClientError() throws Exception {
        File bad = new File(DIR, "bad.pdf");
        Files.write(bad.toPath(), "%PDF-1.4 not really".getBytes());
        try {
            convert(context, new PdfClientAdapter(context, http()), bad, "application/pdf", new PdfJobTicket());
            fail();
        } catch (PdfClientException e) {
            assertEquals(99, e.getErrorCode());
        }
    }
}
