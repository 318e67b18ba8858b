/*
 * Runs PipedVirtualPrinter over two solid JPEGs: a wide red 400x200 and a tall blue 200x400. The
 * ticket is A4 at 150 dpi with 3 mm margins. Each run drives the printer as startPrinter, one
 * addImage per item, then endPrinter. An observer records every item the printer reports. The
 * tests then decode each item's printable bitmap and check its page size and colours at chosen
 * pixels. One test covers one image per page and one covers two images on one page. near() allows
 * for JPEG loss when comparing colours.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.ImagePrintPreviewItem;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.ImagePrintPreviewItemList;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PipedVirtualPrinterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A4, 150 dpi, 3 mm margins, fit to page, auto orientation. */
    private static CJT.CloudJobTicket a4Ticket() {
        CJT.CloudJobTicket.Builder b = CJT.CloudJobTicket.newBuilder();
        // The sizes are in microns. 210000 by 297000 at 150 dpi gives 210/25.4*150 ≈ 1240 by
        // 297/25.4*150 ≈ 1754 pixels.
        b.getPrintBuilder().getMediaSizeBuilder().setWidthMicrons(210000).setHeightMicrons(297000);
        b.getPrintBuilder().getDpiBuilder().setHorizontalDpi(150).setVerticalDpi(150);
        // 3000 microns is about 18 px at 150 dpi, so pixel (5,5) falls in the white margin.
        b.getPrintBuilder().getMarginsBuilder().setTopMicrons(3000).setLeftMicrons(3000).setRightMicrons(3000).setBottomMicrons(3000);
        b.getPrintBuilder().getFitToPageBuilder().setType(CDD.FitToPage.Type.FIT_TO_PAGE);
        b.getPrintBuilder().getPageOrientationBuilder().setType(CDD.PageOrientation.Type.AUTO);
        return b.build();
    }

    /**
     * Writes a solid-colour JPEG at quality 100 into the directory and returns its file Uri.
     */
    private Uri jpeg(File dir, String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return Uri.fromFile(f);
    }

    private PrintRun run(int nin1) throws Exception {
        // Each nin1 value gets its own output directory, so runs never read each other's pages.
        File dir = new File(context.getCacheDir(), "vp" + nin1);
        ImagePrintPreviewItemList items = ImagePrintPreviewItemList.asList(Arrays.asList(
                jpeg(context.getCacheDir(), "wide.jpg", 400, 200, Color.RED),
                jpeg(context.getCacheDir(), "tall.jpg", 200, 400, Color.BLUE)));
        PipedVirtualPrinter vp = new PipedVirtualPrinter(context,
                new PipedVirtualPrinter.Params(a4Ticket()).setOutDir(dir).setNin1(nin1));
        final PrintRun run = new PrintRun();
        run.items = items;
        // The observer's argument is cast to the item. The list keeps the order of the
        // notifications, which the tests compare with the input order.
        vp.addObserver((o, item) -> run.stored.add((ImagePrintPreviewItem) item));
        vp.startPrinter();
        for (ImagePrintPreviewItem item : items) {
            vp.addImage(item);
        }
        vp.endPrinter();
        return run;
    }

    private static class PrintRun {
        ImagePrintPreviewItemList items;
        List<ImagePrintPreviewItem> stored = new ArrayList<>();
    }

    private static Bitmap decode(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Each channel may differ by up to 39, which absorbs JPEG compression noise.
     */
    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40
                && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    @Test
    public void imagesBecomePagesOfTheTicketPaperSizeAtItsDpi() throws Exception {
        PrintRun run = run(1);

        // Every item was reported once, in the order it was added.
        assertEquals(run.items, run.stored);
        for (int i = 0; i < 2; i++) {
            ImagePrintPreviewItem item = run.items.get(i);
            assertTrue(item.hasPrintableBitmap());
            Bitmap page = decode(item.getPrintableBitmapUri().getPath());
            // 210 x 297 mm at 150 dpi
            assertEquals(1240, page.getWidth());
            assertEquals(1754, page.getHeight());
            assertTrue(near(page.getPixel(5, 5), Color.WHITE));
            // (620, 877) is about the page centre, where the fitted image lies.
            assertTrue(near(page.getPixel(620, 877), i == 0 ? Color.RED : Color.BLUE));
        }
        // the wide image is turned to the portrait page: it reaches down near the bottom margin
        Bitmap first = decode(run.items.get(0).getPrintableBitmapUri().getPath());
        // Turned to 200x400, the wide image fits the 1205x1719 printable area at a scale of
        // 1719/400. It spans roughly y 18 to 1736, so y 1700 is red. Unturned, it would span about
        // y 576 to 1178, and y 1700 would be white.
        assertTrue(near(first.getPixel(620, 1700), Color.RED));
    }

    @Test
    public void twoInOnePutsBothImagesOnOnePageOfTheFirstItem() throws Exception {
        PrintRun run = run(2);

        assertEquals(run.items, run.stored);
        assertTrue(run.items.get(0).hasPrintableBitmap());
        // The second image was drawn onto the first item's page, so the second item has no page of
        // its own.
        assertFalse(run.items.get(1).hasPrintableBitmap());
        Bitmap page = decode(run.items.get(0).getPrintableBitmapUri().getPath());
        assertEquals(1240, page.getWidth());
        // top half red, bottom half blue
        assertTrue(near(page.getPixel(620, 438), Color.RED));
        assertTrue(near(page.getPixel(620, 1315), Color.BLUE));
    }
}
