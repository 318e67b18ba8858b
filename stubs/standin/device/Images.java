/*
 * Stand-in for a real printer/scanner/fax device (not rebuilt): the images it makes with the JDK
 * (javax.imageio): icons (PNG), received-fax pages (G3 TIFF, CCITT T.4) and scanned pages (JPEG).
 * Text on them is drawn as seven-segment figures, so no font is needed.
 */
package standin.device;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

final class Images {
    /** Fax page: 1728 dots across (215 mm at 8 dots/mm), fine resolution 204 x 196 dpi. */
    static final int FAX_WIDTH = 1728;
    static final int FAX_HEIGHT = 2200;

    private Images() {
    }

    /** The device's icon, size x size, as PNG. */
    static byte[] iconPng(int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x55, 0x66, 0x77));
        g.fillRoundRect(size / 8, size * 3 / 8, size * 3 / 4, size * 3 / 8, size / 10, size / 10);
        g.setColor(Color.WHITE);
        g.fillRect(size / 4, size / 8, size / 2, size / 3);
        g.fillRect(size / 4, size * 5 / 8, size / 2, size / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * A received fax as a G3 TIFF: one bilevel page per fax page, CCITT T.4 one-dimensional
     * coding, showing the caller's number and the page number.
     */
    static byte[] faxTiff(String caller, int pages) throws IOException {
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("tiff");
        if (!it.hasNext()) {
            throw new IOException("no TIFF writer");
        }
        ImageWriter writer = it.next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int p = 1; p <= pages; p++) {
                BufferedImage page = new BufferedImage(FAX_WIDTH, FAX_HEIGHT, BufferedImage.TYPE_BYTE_BINARY);
                Graphics2D g = page.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, FAX_WIDTH, FAX_HEIGHT);
                g.setColor(Color.BLACK);
                g.setStroke(new BasicStroke(6));
                g.drawRect(60, 60, FAX_WIDTH - 120, FAX_HEIGHT - 120);
                drawText(g, caller, 120, 140, 120);
                drawText(g, p + "-" + pages, 120, 400, 200);
                for (int y = 800; y < FAX_HEIGHT - 200; y += 90) {
                    g.fillRect(120, y, 200 + (y * 7 + p * 131) % (FAX_WIDTH - 400), 24);
                }
                g.dispose();
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType("CCITT T.4");
                IIOMetadata md = writer.getDefaultImageMetadata(new ImageTypeSpecifier(page), param);
                TIFFDirectory dir = TIFFDirectory.createFromMetadata(md);
                BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION),
                        TIFFTag.TIFF_RATIONAL, 1, new long[][]{{204, 1}}));
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION),
                        TIFFTag.TIFF_RATIONAL, 1, new long[][]{{196, 1}}));
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT),
                        BaselineTIFFTagSet.RESOLUTION_UNIT_INCH));
                // one-dimensional coding (Modified Huffman with EOL codes), as fax machines send
                dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_T4_OPTIONS),
                        TIFFTag.TIFF_LONG, 1, new long[]{0}));
                writer.writeToSequence(new IIOImage(page, null, dir.getAsMetadata()), param);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /**
     * A scanned page as JPEG, width x height pixels: FullColor gives an RGB page with colour
     * bars, Grayscale a grey one, BlackAndWhite pure black and white. The page number is drawn on
     * it.
     */
    static byte[] scanJpeg(int width, int height, String color, int pageNumber) throws IOException {
        boolean rgb = "FullColor".equalsIgnoreCase(color);
        BufferedImage img = new BufferedImage(width, height,
                rgb ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        int u = Math.max(1, Math.min(width, height) / 40);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(Math.max(1, u / 4f)));
        g.drawRect(u, u, width - 2 * u, height - 2 * u);
        drawText(g, String.valueOf(pageNumber), 3 * u, 3 * u, 8 * u);
        Color[] bars = "BlackAndWhite".equalsIgnoreCase(color)
                ? new Color[]{Color.BLACK}
                : new Color[]{Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.RED, Color.GREEN, Color.BLUE, Color.GRAY};
        int barTop = 14 * u;
        int barWidth = (width - 6 * u) / bars.length;
        for (int i = 0; i < bars.length; i++) {
            g.setColor(bars[i]);
            g.fillRect(3 * u + i * barWidth, barTop, barWidth, 4 * u);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", out);
        return out.toByteArray();
    }

    /** Segments a..g of the digits 0-9 (bit 0 = a, top; clockwise; bit 6 = g, middle). */
    private static final int[] DIGITS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    /** Draws digits and '-' as seven-segment figures h high; other characters leave a gap. */
    static void drawText(Graphics2D g, String text, int x, int y, int h) {
        int w = h / 2;
        int t = Math.max(1, h / 10);
        for (char c : text.toCharArray()) {
            int seg = c >= '0' && c <= '9' ? DIGITS[c - '0'] : c == '-' ? 0x40 : 0;
            int half = h / 2;
            if ((seg & 0x01) != 0) g.fillRect(x, y, w, t);
            if ((seg & 0x02) != 0) g.fillRect(x + w - t, y, t, half);
            if ((seg & 0x04) != 0) g.fillRect(x + w - t, y + half, t, half);
            if ((seg & 0x08) != 0) g.fillRect(x, y + h - t, w, t);
            if ((seg & 0x10) != 0) g.fillRect(x, y + half, t, half);
            if ((seg & 0x20) != 0) g.fillRect(x, y, t, half);
            if ((seg & 0x40) != 0) g.fillRect(x, y + half - t / 2, w, t);
            x += w + h / 4;
        }
    }
}
