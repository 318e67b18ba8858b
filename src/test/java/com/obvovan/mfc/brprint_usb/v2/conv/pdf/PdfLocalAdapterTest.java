package com.obvovan.mfc.brprint_usb.v2.conv.pdf;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.v2.conv.DocumentInfo;
import com.obvovan.mfc.brprint_usb.v2.conv.OutputAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PdfLocalAdapterTest {

    @Test
    public void twoPagePdfGivesTwoBitmapsOfThePageSizes() throws Exception {
        File pdf = File.createTempFile("two", ".pdf");
        pdf.deleteOnExit();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.LETTER));
            doc.addPage(new PDPage(new PDRectangle(300, 200)));
            doc.save(pdf);
        }
        PdfLocalAdapter adapter = new PdfLocalAdapter();
        adapter.cmdUpload(null, Uri.fromFile(pdf), null, pdf.getName());
        assertEquals(2, adapter.cmdGetPageCount(adapter.cmdGetFileId(), null).getPages());

        Map<Integer, ByteArrayOutputStream> pages = new HashMap<>();
        OutputAdapter out = new OutputAdapter() {
            public void onStart() {
            }

            public void onAnalyze(DocumentInfo documentInfo) {
            }

            public OutputStream createConvertedDataStream(int page) {
                pages.put(page, new ByteArrayOutputStream());
                return pages.get(page);
            }

            public void onGetConvertedData(boolean success, int page) {
            }

            public void onDone() {
            }
        };
        adapter.cmdGetConvertedData(out, adapter.cmdGetFileId(), 0);
        adapter.cmdGetConvertedData(out, adapter.cmdGetFileId(), 1);

        Bitmap first = BitmapFactory.decodeByteArray(pages.get(0).toByteArray(), 0, pages.get(0).size());
        Bitmap second = BitmapFactory.decodeByteArray(pages.get(1).toByteArray(), 0, pages.get(1).size());
        assertEquals(612, first.getWidth());
        assertEquals(792, first.getHeight());
        assertEquals(300, second.getWidth());
        assertEquals(200, second.getHeight());
    }
}
