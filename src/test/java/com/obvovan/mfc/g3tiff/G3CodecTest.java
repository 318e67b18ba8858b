/*
 * Tests fax image coding in both directions. FaxModJNI turns ARGB pixels into a gray BMP, then a
 * black-and-white BMP, then MH data; a hand-built TIFF wraps that data so G3BitmapFactory can list
 * its pages and decode them back to a BMP. The JDK's TIFF reader and writer give reference pages,
 * a little-endian asset page and a big-endian two-page file with 1-D and 2-D coding.
 * assertSamePixels compares every decoded pixel with the expected page, and a file that is not a
 * TIFF must raise G3BitmapException with code -2.
 */
package com.obvovan.mfc.g3tiff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** FaxModJNI's MH coding and the native G3 TIFF decoder behind G3BitmapFactory. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class G3CodecTest {

    /**
     * JUnit creates a new temporary folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Black where the expected page is black (dark, opaque), as the sender's conversion makes it. */
    private static boolean black(int argb) {
        // Opaque with a dark blue channel counts as black: opaque DARK_GRAY (64) is black,
        // LIGHT_GRAY (192) is white, and a transparent pixel (alpha 0) is white.
        return (argb >>> 24) > 128 && (argb & 0xff) < 128;
    }

    private static void assertSamePixels(BufferedImage expected, File bmp) throws Exception {
        // A decoded pixel counts as black only when its RGB is exactly 0.
        BufferedImage decoded = ImageIO.read(bmp);
        assertEquals(expected.getWidth(), decoded.getWidth());
        assertEquals(expected.getHeight(), decoded.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                // Fails at the first mismatch and reports its coordinates.
                if (black(expected.getRGB(x, y)) != ((decoded.getRGB(x, y) & 0xffffff) == 0)) {
                    fail("pixel " + x + "," + y);
                }
            }
        }
    }

    @Test
    public void mhCodingDecodesBackToTheBlackAndWhitePage() throws Exception {
        // long runs (make-up codes), single dots, gray and transparent pixels
        int w = 1728, h = 40;
        // ARGB, so rows 30 to 39, which are never filled, stay transparent and count as white.
        BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, 30);
        g.setColor(Color.BLACK);
        // Full-width black rows 2 to 4, and a run of 1700 below them, are long enough to need
        // make-up codes.
        g.fillRect(0, 2, w, 3);
        g.fillRect(5, 8, 1700, 4);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(100, 15, 70, 10);
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(300, 15, 70, 10);
        g.dispose();
        // Every third pixel of row 20 turns black, giving single dots with runs of two between
        // them, even across the gray boxes.
        for (int x = 0; x < w; x += 3) {
            page.setRGB(x, 20, 0xff000000);
        }
        // as FaxBmpMng passes them: the picture upside down, so that the BMP's bottom-up rows stand upright
        int[] data = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Data row y holds page row h-1-y: data row 0 is page row 39.
            page.getRGB(0, h - 1 - y, w, 1, data, y * w, w);
        }
        FaxModJNI jni = new FaxModJNI();
        String gray = tmp.newFile("gray.bmp").getPath(), bw = tmp.newFile("bw.bmp").getPath();
        File mh = tmp.newFile("page.mh");
        // Each conversion step returns 0 on success.
        assertEquals(0, jni.MakeGrayScaleBMP(data, w, h, gray));
        assertEquals(0, jni.MakeBWBMP(gray, bw));
        // MakeMHBIN returns the number of bytes it wrote, which must equal the file's length.
        int size = jni.MakeMHBIN(bw, mh.getPath());
        assertEquals(mh.length(), size);

        File tiff = g3Tiff(w, h, Files.readAllBytes(mh.toPath()));
        List<FaxPageInfo> pages = G3BitmapFactory.getFileInfo(tiff);
        File out = new File(tmp.getRoot(), "out.bmp");
        // Decodes the only page, the first one listed.
        G3BitmapFactory.decodeFile(out, tiff, pages.get(0));
        assertSamePixels(page, out);
    }

    @Test
    public void decodesTheLittleEndianAssetPage() throws Exception {
        // A path relative to the module directory that the tests run in.
        File tiff = new File("src/main/assets/stub.phoenix/faximage.tiff");
        List<FaxPageInfo> pages = G3BitmapFactory.getFileInfo(tiff);
        assertEquals(1, pages.size());
        FaxPageInfo info = pages.get(0);
        assertEquals(1728, info.ImageWidth);
        assertEquals(1143, info.ImageLength);
        // 204 by 98 dpi.
        assertEquals(204, info.XResolution);
        assertEquals(98, info.YResolution);
        File out = new File(tmp.getRoot(), "asset.bmp");
        G3BitmapFactory.decodeFile(out, tiff, info);
        // the JDK's own T.4 reader as reference
        BufferedImage reference = ImageIO.read(tiff);
        // Counts rows that hold any black pixel; the break counts each row only once.
        int blackRows = 0;
        for (int y = 0; y < reference.getHeight(); y++) {
            for (int x = 0; x < reference.getWidth(); x++) {
                if ((reference.getRGB(x, y) & 0xffffff) == 0) {
                    blackRows++;
                    break;
                }
            }
        }
        // More than 100 black rows show that the page is not nearly blank, so the pixel comparison
        // below tests real content.
        assertTrue(blackRows > 100);
        assertSamePixels(reference, out);
    }

    @Test
    public void readsEveryPageOfABigEndianTiffIn1dAnd2dCoding() throws Exception {
        // One-bit pages of different widths, 1728 and 1720, and different heights.
        BufferedImage[] pages = {new BufferedImage(1728, 300, BufferedImage.TYPE_BYTE_BINARY),
                new BufferedImage(1720, 200, BufferedImage.TYPE_BYTE_BINARY)};
        for (int p = 0; p < pages.length; p++) {
            Graphics2D g = pages[p].createGraphics();
            g.setColor(Color.WHITE);
            // Both pages are filled with the larger size, which is clipped on the smaller page.
            g.fillRect(0, 0, 1728, 300);
            g.setColor(Color.BLACK);
            g.drawRect(60, 60, 1500, 100);
            // The oval moves 50 px per page, so the two pages differ.
            g.fillOval(200 + p * 50, 30, 400, 150);
            // A 3 px black column at x 0 makes every row start with black.
            g.fillRect(0, 0, 3, 300);
            g.dispose();
        }
        // T4Options: page 1 one-dimensional, page 2 two-dimensional with fill bits before each EOL
        File tiff = jdkTiff(pages, new long[]{0, 5});

        // getFileInfo lists one info per page, in file order.
        List<FaxPageInfo> infos = G3BitmapFactory.getFileInfo(tiff);
        assertEquals(2, infos.size());
        for (int p = 0; p < pages.length; p++) {
            FaxPageInfo info = infos.get(p);
            // Page numbers start at 0.
            assertEquals(p, info.getPageNumber());
            assertEquals(pages[p].getWidth(), info.ImageWidth);
            assertEquals(pages[p].getHeight(), info.ImageLength);
            // jdkTiff writes 196 as the Y resolution of every page.
            assertEquals(196, info.YResolution);
            File out = new File(tmp.getRoot(), "page" + p + ".bmp");
            G3BitmapFactory.decodeFile(out, tiff, info);
            assertSamePixels(pages[p], out);
        }
    }

    @Test
    public void aFileThatIsNoTiffIsAnAnalyzeError() throws Exception {
        // Named .tiff but holding HTML text.
        File notTiff = tmp.newFile("fax.tiff");
        Files.write(notTiff.toPath(), "<html>busy</html>".getBytes("UTF-8"));
        try {
            G3BitmapFactory.getFileInfo(notTiff);
            fail();
        } catch (G3BitmapException e) {
            assertEquals("analyze error(-2)", e.getMessage());
        }
    }

    /** A little-endian one-page TIFF, Compression 3 (T.4, one-dimensional), holding the MH data. */
    private File g3Tiff(int width, int height, byte[] mh) throws Exception {
        // Each entry is {tag, type, value}, with type 3 for SHORT and type 4 for LONG. Tag 273
        // puts the strip at offset 8, right after the header; 278 makes a single strip of all
        // rows; 279 is its byte count; 259 = 3 is T.4 and 292 = 0 is one-dimensional.
        int[][] tags = {{256, 4, width}, {257, 4, height}, {258, 3, 1}, {259, 3, 3}, {262, 3, 0},
                {273, 4, 8}, {277, 3, 1}, {278, 4, height}, {279, 4, mh.length}, {292, 4, 0}};
        // 8 header bytes, the data, a 2-byte entry count, 12 bytes per entry and a 4-byte next
        // offset: 8 + n + 6 + 12·entries.
        ByteBuffer b = ByteBuffer.allocate(8 + mh.length + 6 + 12 * tags.length).order(ByteOrder.LITTLE_ENDIAN);
        // "II" and 42 mark a little-endian TIFF; the directory follows the data, at 8 + mh.length.
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8 + mh.length).put(mh);
        b.putShort((short) tags.length);
        for (int[] t : tags) {
            // Each entry holds one value.
            b.putShort((short) t[0]).putShort((short) t[1]).putInt(1);
            // A SHORT value fills the first two bytes of the 4-byte value field, and zero pads the
            // rest.
            if (t[1] == 3) {
                b.putShort((short) t[2]).putShort((short) 0);
            } else {
                b.putInt(t[2]);
            }
        }
        // A next-directory offset of 0 ends the chain, so the file has one page.
        b.putInt(0);
        File f = tmp.newFile("mh.tiff");
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(b.array());
        }
        return f;
    }

    /** Pages written by the JDK's TIFF writer (big-endian) as CCITT T.4 at 204 x 196 dpi. */
    private File jdkTiff(BufferedImage[] pages, long[] t4Options) throws Exception {
        File f = tmp.newFile("pages.tiff");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
            writer.setOutput(out);
            // Opens a sequence, so each writeToSequence below adds its page as a new directory.
            writer.prepareWriteSequence(null);
            for (int p = 0; p < pages.length; p++) {
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType("CCITT T.4");
                // Starts from the writer's default metadata for this page and parameter, then adds
                // or replaces the fields below.
                TIFFDirectory dir = TIFFDirectory.createFromMetadata(
                        writer.getDefaultImageMetadata(new ImageTypeSpecifier(pages[p]), param));
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_T4_OPTIONS),
                        TIFFTag.TIFF_LONG, 1, new long[]{t4Options[p]}));
                // 64 rows per strip gives 5 strips for 300 rows and 4 for 200, so the decoder has
                // to follow several strip offsets per page.
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP),
                        TIFFTag.TIFF_LONG, 1, new long[]{64}));
                // A rational of 196/1.
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION),
                        TIFFTag.TIFF_RATIONAL, 1, new long[][]{{196, 1}}));
                writer.writeToSequence(new IIOImage(pages[p], null, dir.getAsMetadata()), param);
            }
            writer.endWriteSequence();
        } finally {
            // Releases the writer even when writing fails.
            writer.dispose();
        }
        return f;
    }
}
