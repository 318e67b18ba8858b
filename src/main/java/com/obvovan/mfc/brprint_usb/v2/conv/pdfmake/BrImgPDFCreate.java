package com.obvovan.mfc.brprint_usb.v2.conv.pdfmake;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes JPEG files as the pages of one PDF: open, one write per page, close. Each page has the
 * JPEG's pixel size at the given dpi (72 points per inch) and holds the JPEG as it is (DCT). The
 * file is written on close; a second close does nothing.
 */
public class BrImgPDFCreate {

    private PDDocument document;
    private File pdfFile;

    public void brImgPdfOpen(final String path) throws IOException {
        brImgPdfClose();
        this.pdfFile = new File(path);
        this.document = new PDDocument();
    }

    public void brImgPdfFileWrite(final String jpegPath, final int dpi) throws IOException {
        if (document == null) {
            throw new IOException("pdf not opened");
        }
        final PDImageXObject image;
        final InputStream in = new FileInputStream(jpegPath);
        try {
            image = JPEGFactory.createFromStream(document, in);
        } finally {
            in.close();
        }
        final float width = image.getWidth() * 72f / dpi;
        final float height = image.getHeight() * 72f / dpi;
        final PDPage page = new PDPage(new PDRectangle(width, height));
        document.addPage(page);
        final PDPageContentStream content = new PDPageContentStream(document, page);
        try {
            content.drawImage(image, 0, 0, width, height);
        } finally {
            content.close();
        }
    }

    public void brImgPdfClose() throws IOException {
        final PDDocument doc = this.document;
        if (doc == null) {
            return;
        }
        this.document = null;
        try {
            doc.save(pdfFile);
        } finally {
            doc.close();
        }
    }
}
