/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.print.pdl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.obvovan.sdk.common.OutOfMemoryException;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.print.PrintParameters;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Decoding, turning and scaling of page images for the print languages. */
public class PrintImageUtil {
    private PrintImageUtil() {
    }

    /**
     * How a w x h image goes onto a maxWidth x maxHeight printable area: turned a quarter when
     * the paper orientation asks for it ("Landscape") or, for "Auto", when image and area differ
     * in orientation; then scaled to fit (to fill when borderless). mUseInputWidth/Height are the
     * image's sides after turning; mLongSideFittingFlag is set when the height fits exactly and
     * the width has room to spare.
     */
    public static class ConvertSetting {
        public boolean rotateFlag;
        public double scale;
        public boolean mLongSideFittingFlag;
        public int mUseInputWidth;
        public int mUseInputHeight;

        public ConvertSetting(int inputWidth, int inputHeight, int maxWidth, int maxHeight, String orientation,
                              PrintMargin margin) {
            if ("Landscape".equals(orientation)) {
                rotateFlag = true;
            } else if ("Portrait".equals(orientation)) {
                rotateFlag = false;
            } else {
                rotateFlag = (inputWidth > inputHeight) != (maxWidth > maxHeight);
            }
            mUseInputWidth = rotateFlag ? inputHeight : inputWidth;
            mUseInputHeight = rotateFlag ? inputWidth : inputHeight;
            double sx = (double) maxWidth / Math.max(1, mUseInputWidth);
            double sy = (double) maxHeight / Math.max(1, mUseInputHeight);
            scale = (margin == PrintMargin.Borderless) ? Math.max(sx, sy) : Math.min(sx, sy);
            mLongSideFittingFlag = sy <= sx;
        }
    }

    public static Bitmap decodeFileToBitmap(String path, PrintParameters params) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /** The image turned as ConvertSetting says and scaled to fit width x height. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, PrintParameters params) {
        ConvertSetting s = new ConvertSetting(bitmap.getWidth(), bitmap.getHeight(), width, height,
                params.orientation, params.margin);
        Bitmap turned = s.rotateFlag ? rotateBitmap(bitmap, 90) : bitmap;
        int w = Math.max(1, (int) Math.round(s.mUseInputWidth * s.scale));
        int h = Math.max(1, (int) Math.round(s.mUseInputHeight * s.scale));
        Bitmap scaled = Bitmap.createScaledBitmap(turned, w, h, true);
        if (scaled == bitmap) {
            // Always a new bitmap: PDLPcl recycles the one it passed in before using the result.
            scaled = bitmap.copy(bitmap.getConfig(), false);
        }
        if (turned != bitmap && turned != scaled) {
            turned.recycle();
        }
        return scaled;
    }

    /** resizeBitmap of the image file src, written to dst as JPEG. */
    public static void resizeImageFile(String src, String dst, int width, int height, PrintParameters params)
            throws IOException {
        Bitmap bmp = decodeFileToBitmap(src, params);
        if (bmp == null) {
            throw new IOException("cannot decode " + src);
        }
        Bitmap out = resizeBitmap(bmp, width, height, params);
        try (OutputStream os = new FileOutputStream(dst)) {
            out.compress(Bitmap.CompressFormat.JPEG, 100, os);
        }
        if (out != bmp) {
            out.recycle();
        }
        bmp.recycle();
    }

    public static Bitmap createBitmap(int width, int height) throws OutOfMemoryException {
        try {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            throw new OutOfMemoryException(e.getMessage());
        }
    }
}
