/*
 * Builds PCL and PostScript streams from JPEG pages and reads them back through read() and
 * length(). The tests check that progress only rises and ends at 100, and how cancel cuts the
 * stream short or makes creation fail. They also check that a PostScript job is plain ASCII of
 * exactly length() bytes under an Arabic locale, and that no page or cache file stays open after a
 * full read or a cancel. File handles are counted through /proc/self/fd, so that test depends on a
 * Linux-style procfs.
 */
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
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
        // Both languages are run through the same checks, and each failure message names the
        // language and the progress list.
        for (PrinterPDL language : Arrays.asList(PrinterPDL.PCL_BrotherMonochrome, PrinterPDL.PostScript)) {
            Printer printer = new Printer();
            printer.printerPDL = language;
            List<Integer> progress = new ArrayList<>();
            PageDescriptionLanguage pdl = PageDescriptionLanguage.create(printer, progress::add);
            pdl.createPageDescriptionLanguage(new PrintParameters(), Arrays.asList(page(), page()), tmpDir());
            // Each progress value must be at least the one before it; equal steps are allowed.
            for (int i = 1; i < progress.size(); i++) {
                assertTrue(language + " " + progress, progress.get(i) >= progress.get(i - 1));
            }
            assertEquals(language + " " + progress, Integer.valueOf(100), progress.get(progress.size() - 1));
        }
    }

    @Test
    public void cancelStopsCreationAndCutsTheStreamShort() throws Exception {
        // printerPDL is left at the default of a new Printer.
        Printer printer = new Printer();
        PageDescriptionLanguage pdl = PageDescriptionLanguage.create(printer, p -> { });
        pdl.createPageDescriptionLanguage(new PrintParameters(), Arrays.asList(page(), page()), tmpDir());
        byte[] buf = new byte[64 * 1024];
        // One read takes at most 64 KiB of the stream before cancel. Whatever can still be read
        // after the cancel must bring the total below length(), which shows the cancel cut the
        // stream short.
        int total = pdl.read(buf, 0, buf.length);
        pdl.cancel();
        int n;
        while ((n = pdl.read(buf, 0, buf.length)) > 0) {
            total += n;
        }
        assertTrue(total < pdl.length());

        PageDescriptionLanguage canceled = PageDescriptionLanguage.create(printer, p -> { });
        // If cancel comes before creation, createPageDescriptionLanguage must throw an IOException
        // instead of building the stream.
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
            // After a cancel with nothing yet read, the first read must return 0 rather than -1 or
            // any bytes.
            assertEquals(language.toString(), 0, pdl.read(new byte[64 * 1024], 0, 64 * 1024));
        }
    }

    @Test
    public void aPostScriptJobIsPlainAsciiAsLongAsItsLengthUnderALocaleWithOtherDigits() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            // Numbers formatted under the default locale can use non-ASCII digits for ar-EG. Any
            // such digit written into the PostScript text would show up as a byte with the high
            // bit set.
            Locale.setDefault(new Locale("ar", "EG"));
            Printer printer = new Printer();
            printer.printerPDL = PrinterPDL.PostScript;
            PageDescriptionLanguage pdl = PageDescriptionLanguage.create(printer, p -> { });
            pdl.createPageDescriptionLanguage(new PrintParameters(), Arrays.asList(page()), tmpDir());
            ByteArrayOutputStream out = readAll(pdl);
            for (byte b : out.toByteArray()) {
                // A Java byte is signed, so b >= 0 means the value is below 0x80, that is 7-bit
                // ASCII. The message dumps the whole stream as Latin-1.
                assertTrue(out.toString("ISO-8859-1"), b >= 0);
            }
            // length() must count exactly the bytes that read() delivers; a number written with
            // wider digits would throw the two apart.
            assertEquals(pdl.length(), out.size());
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void readingToTheEndOrCancelingMidPageClosesThePageFiles() throws Exception {
        for (PrinterPDL language : Arrays.asList(PrinterPDL.PCL_BrotherMonochrome, PrinterPDL.PostScript)) {
            Printer printer = new Printer();
            printer.printerPDL = language;
            // A fresh cache folder for each language, so openFiles only sees files made by this
            // run.
            File cacheDir = Files.createTempDirectory("pdl").toFile();
            List<File> pages = Arrays.asList(page(), page());
            PageDescriptionLanguage pdl = PageDescriptionLanguage.create(printer, p -> { });
            pdl.createPageDescriptionLanguage(new PrintParameters(), pages, cacheDir);
            int sent = readAll(pdl).size();
            assertEquals(language.toString(), Collections.emptyList(), openFiles(cacheDir, pages));
            // A full read must deliver exactly length() bytes.
            assertEquals(language.toString(), pdl.length(), sent);

            PageDescriptionLanguage canceled = PageDescriptionLanguage.create(printer, p -> { });
            canceled.createPageDescriptionLanguage(new PrintParameters(), pages, cacheDir);
            byte[] buf = new byte[64 * 1024];
            canceled.read(buf, 0, buf.length); // the job's leading code
            canceled.read(buf, 0, buf.length); // the first page's leading code; its data comes next
            canceled.cancel();
            while (canceled.read(buf, 0, buf.length) > 0) {
                // the closing code
            }
            assertEquals(language.toString(), Collections.emptyList(), openFiles(cacheDir, pages));
            // Even after a cancel mid-page, length() must stay positive.
            assertTrue(canceled.length() > 0);
        }
    }

    /** Reads the stream as the print job does: until length() bytes have come. */
    private static ByteArrayOutputStream readAll(PageDescriptionLanguage pdl) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        // Reads until length() bytes have arrived, but gives up after 100 reads in a row that
        // bring nothing, so a stream shorter than length() cannot loop forever. A negative n
        // writes nothing, because of Math.max.
        for (int empty = 0; out.size() < pdl.length() && empty < 100; ) {
            int n = pdl.read(buf, 0, buf.length);
            empty = n > 0 ? 0 : empty + 1;
            out.write(buf, 0, Math.max(n, 0));
        }
        return out;
    }

    /** The files of dir, and of the given ones, that this process holds open. */
    private static List<Path> openFiles(File dir, List<File> files) throws IOException {
        List<Path> watched = new ArrayList<>();
        for (File f : files) {
            // Canonical paths are used because readSymbolicLink on a descriptor gives the resolved
            // target. A path through a symlinked temp folder would not match it otherwise.
            watched.add(f.getCanonicalFile().toPath());
        }
        Path folder = dir.getCanonicalFile().toPath();
        List<Path> open = new ArrayList<>();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                Path target;
                try {
                    // A descriptor can close between listing and reading, for example the one the
                    // directory stream itself uses; such entries are skipped.
                    target = Files.readSymbolicLink(fd);
                } catch (IOException closedMeanwhile) {
                    continue;
                }
                // Counts anything inside the cache folder, plus the page files themselves, which
                // may live elsewhere.
                if (target.startsWith(folder) || watched.contains(target)) {
                    open.add(target);
                }
            }
        }
        return open;
    }

    private static File tmpDir() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    private static File page() throws Exception {
        // An all-default 50 by 70 bitmap, compressed at quality 90. The pixel content does not
        // matter to these tests.
        Bitmap bmp = Bitmap.createBitmap(50, 70, Bitmap.Config.ARGB_8888);
        File f = File.createTempFile("pdl", ".jpg");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
