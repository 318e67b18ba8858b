package com.obvovan.sdk.print.pdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.device.printer.PrinterPDL;
import com.obvovan.sdk.print.PrintParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageDescriptionLanguageTest {

    @Test
    public void bothLanguagesReportRisingProgressToTheEnd() throws Exception {
        for (PrinterPDL language : Arrays.asList(PrinterPDL.PCL_BrotherMonochrome, PrinterPDL.PostScript)) {
            Printer printer = new Printer();
            printer.printerPDL = language;
            List<Integer> progress = new ArrayList<>();
            PageDescriptionLanguage pdl = PageDescriptionLanguage.create(printer, progress::add);
            pdl.createPageDescriptionLanguage(new PrintParameters(), Arrays.asList(page(), page()), tmpDir());
            for (int i = 1; i < progress.size(); i++) {
                assertTrue(language + " " + progress, progress.get(i) >= progress.get(i - 1));
            }
            assertEquals(language + " " + progress, Integer.valueOf(100), progress.get(progress.size() - 1));
        }
    }

    @Test
    public void cancelStopsCreationAndCutsTheStreamShort() throws Exception {
        Printer printer = new Printer();
        PageDescriptionLanguage pdl = PageDescriptionLanguage.create(printer, p -> { });
        pdl.createPageDescriptionLanguage(new PrintParameters(), Arrays.asList(page(), page()), tmpDir());
        byte[] buf = new byte[64 * 1024];
        int total = pdl.read(buf, 0, buf.length);
        pdl.cancel();
        int n;
        while ((n = pdl.read(buf, 0, buf.length)) > 0) {
            total += n;
        }
        assertTrue(total < pdl.length());

        PageDescriptionLanguage canceled = PageDescriptionLanguage.create(printer, p -> { });
        canceled.cancel();
        try {
            canceled.createPageDescriptionLanguage(new PrintParameters(), Arrays.asList(page()), tmpDir());
            fail("a canceled creation must stop");
        } catch (IOException expected) {
            // stopped
        }
    }

    @Test
    public void aJobCanceledBeforeItsFirstReadEndsWithNoBytes() throws Exception {
        for (PrinterPDL language : Arrays.asList(PrinterPDL.PCL_BrotherMonochrome, PrinterPDL.PostScript)) {
            Printer printer = new Printer();
            printer.printerPDL = language;
            PageDescriptionLanguage pdl = PageDescriptionLanguage.create(printer, p -> { });
            pdl.createPageDescriptionLanguage(new PrintParameters(), Arrays.asList(page()), tmpDir());
            pdl.cancel();
            assertEquals(language.toString(), 0, pdl.read(new byte[64 * 1024], 0, 64 * 1024));
        }
    }

    @Test
    public void aPostScriptJobIsPlainAsciiAsLongAsItsLengthUnderALocaleWithOtherDigits() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ar", "EG"));
            Printer printer = new Printer();
            printer.printerPDL = PrinterPDL.PostScript;
            PageDescriptionLanguage pdl = PageDescriptionLanguage.create(printer, p -> { });
            pdl.createPageDescriptionLanguage(new PrintParameters(), Arrays.asList(page()), tmpDir());
            ByteArrayOutputStream out = readAll(pdl);
            for (byte b : out.toByteArray()) {
                assertTrue(out.toString("ISO-8859-1"), b >= 0);
            }
            assertEquals(pdl.length(), out.size());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Reads the stream as the print job does: until length() bytes have come. */
    private static ByteArrayOutputStream readAll(PageDescriptionLanguage pdl) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        for (int empty = 0; out.size() < pdl.length() && empty < 100; ) {
            int n = pdl.read(buf, 0, buf.length);
            empty = n > 0 ? 0 : empty + 1;
            out.write(buf, 0, Math.max(n, 0));
        }
        return out;
    }

    private static File tmpDir() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    private static File page() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(50, 70, Bitmap.Config.ARGB_8888);
        File f = File.createTempFile("pdl", ".jpg");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
