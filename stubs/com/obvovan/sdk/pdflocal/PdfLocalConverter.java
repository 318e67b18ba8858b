/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.pdflocal;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import com.obvovan.sdk.BrotherAndroidLib;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Renders the pages of a PDF (a file or content Uri) to bitmaps on this device, with Apache
 * PDFBox: at scale 1 a page is one pixel per point (72 dpi), at scale s, s pixels per point.
 */
public class PdfLocalConverter {
    private final Uri uri;
    private PDDocument document;
    private PDFRenderer renderer;

    public PdfLocalConverter(Uri uri) {
        this.uri = uri;
    }

    /** Reads the PDF; it must be a PDF that may be printed. */
    public synchronized void openRenderer() throws PdfLocalConverterException {
        byte[] data;
        try (InputStream in = open()) {
            data = in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            throw new PdfLocalConverterException(PdfLocalConverterException.PdfLocalExceptionError.UNOPEN_ERROR, e);
        }
        if (data.length < 5 || !new String(data, 0, Math.min(data.length, 1024), java.nio.charset.StandardCharsets.ISO_8859_1)
                .contains("%PDF-")) {
            throw new PdfLocalConverterException(PdfLocalConverterException.PdfLocalExceptionError.NOTPDFFILE_ERROR, null);
        }
        PDDocument doc;
        try {
            doc = Loader.loadPDF(data);
        } catch (InvalidPasswordException e) {
            throw new PdfLocalConverterException(PdfLocalConverterException.PdfLocalExceptionError.UNPRINTPDF_ERROR, e);
        } catch (IOException e) {
            throw new PdfLocalConverterException(PdfLocalConverterException.PdfLocalExceptionError.UNOPEN_ERROR, e);
        }
        if (!doc.getCurrentAccessPermission().canPrint()) {
            try {
                doc.close();
            } catch (IOException ignored) {
                // nothing more to free
            }
            throw new PdfLocalConverterException(PdfLocalConverterException.PdfLocalExceptionError.UNPRINTPDF_ERROR, null);
        }
        document = doc;
        renderer = new PDFRenderer(doc);
    }

    public synchronized int getPdfPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /** The page (from 0) rendered on white at the scale, as an ARGB_8888 bitmap. */
    public synchronized Bitmap getConvertedData(int page, float scale) throws PdfLocalConverterException {
        if (renderer == null || page < 0 || page >= document.getNumberOfPages()) {
            throw new PdfLocalConverterException(PdfLocalConverterException.PdfLocalExceptionError.UNOPEN_ERROR, null);
        }
        BufferedImage image;
        try {
            image = renderer.renderImageWithDPI(page, 72f * scale, ImageType.RGB);
        } catch (IOException e) {
            throw new PdfLocalConverterException(PdfLocalConverterException.PdfLocalExceptionError.UNOPEN_ERROR, e);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private InputStream open() throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = BrotherAndroidLib.getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no content for " + uri);
        }
        return in;
    }
}
