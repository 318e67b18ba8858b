/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.libnative.print.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Image work for the print path (in Java here; the original is native). */
public class NativePrintImageUtil {
    private NativePrintImageUtil() {
    }

    /**
     * Scales an image file to fit width x height (keeping its aspect) and writes it as JPEG.
     */
    public static void scaleImageFile(String src, int width, int height, String dst) throws IOException {
        Bitmap bmp = BitmapFactory.decodeFile(src);
        if (bmp == null) {
            throw new IOException("cannot decode " + src);
        }
        double s = Math.min((double) width / bmp.getWidth(), (double) height / bmp.getHeight());
        int w = Math.max(1, (int) Math.round(bmp.getWidth() * s));
        int h = Math.max(1, (int) Math.round(bmp.getHeight() * s));
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
        try (OutputStream out = new FileOutputStream(dst)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        if (scaled != bmp) {
            scaled.recycle();
        }
        bmp.recycle();
    }

    /**
     * Wraps a JPEG page image as one PCL raster block compressed with mode 1030 (JPEG):
     * ESC*r1A ESC*b1030M ESC*b&lt;n&gt;W &lt;n bytes of JPEG&gt; ESC*rB. The byte count lets a
     * reader skip the image, so form feeds between pages can be counted.
     */
    public static void compressImageFileWithMode1030(String src, String dst) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(src)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                jpeg.write(buf, 0, n);
            }
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            out.write("\u001b*r1A\u001b*b1030M".getBytes(StandardCharsets.US_ASCII));
            out.write(("\u001b*b" + jpeg.size() + "W").getBytes(StandardCharsets.US_ASCII));
            jpeg.writeTo(out);
            out.write("\u001b*rB".getBytes(StandardCharsets.US_ASCII));
        }
    }
}
