package com.obvovan.mfc.brprint_usb.v2.conv.pdfmake;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrImgPDFCreateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String jpeg(int w, int h) throws Exception {
        File f = tmp.newFile(w + "x" + h + ".jpg");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getPath();
    }

    @Test
    public void twoJpegsBecomeTwoPagesAtTheirSizeForTheDpi() throws Exception {
        File pdf = new File(tmp.getRoot(), "out.pdf");
        BrImgPDFCreate c = new BrImgPDFCreate();
        c.brImgPdfOpen(pdf.getPath());
        c.brImgPdfFileWrite(jpeg(600, 300), 300);
        c.brImgPdfFileWrite(jpeg(200, 400), 100);
        c.brImgPdfClose();
        c.brImgPdfClose();

        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            PDRectangle p1 = doc.getPage(0).getMediaBox();
            PDRectangle p2 = doc.getPage(1).getMediaBox();
            assertEquals(144f, p1.getWidth(), 0.01f);
            assertEquals(72f, p1.getHeight(), 0.01f);
            assertEquals(144f, p2.getWidth(), 0.01f);
            assertEquals(288f, p2.getHeight(), 0.01f);
        }
    }
}
