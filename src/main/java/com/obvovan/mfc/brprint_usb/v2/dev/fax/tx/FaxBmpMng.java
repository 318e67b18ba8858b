/*
 * Prepares fax page bitmaps through native FaxModJNI calls. One path flips an in-memory bitmap
 * vertically and passes its ARGB pixels to the native side, which writes a grayscale BMP file. The
 * other turns a BMP file into a black-and-white one. Both decode the written file back with
 * bmfOpt_both, so the result has a quarter of the width and height: 1728 by 2200 pixels becomes
 * 432 by 550. Before each native call, checkPath creates the parent folders and an empty output
 * file.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.g3tiff.FaxModJNI;

import java.io.File;
import java.io.IOException;

public class FaxBmpMng {

    private Matrix matrix;

    public BitmapFactory.Options bmfOpt_recycle;
    public BitmapFactory.Options bmfOpt_ajust;
    public BitmapFactory.Options bmfOpt_both;

    public Context _context = null;

    public FaxModJNI fm_jni = new FaxModJNI();

    public int fcfaxbin_size = 0;

    public enum FaxResolution{Fine, Standard};

    public FaxBmpMng(Context context) {
        bmfOpt_recycle = new BitmapFactory.Options();
        bmfOpt_ajust = new BitmapFactory.Options();
        bmfOpt_both = new BitmapFactory.Options();
        matrix = new Matrix();

        _context = context;

        // inSampleSize 4 keeps every fourth pixel in each direction when decoding.
        bmfOpt_both.inSampleSize = 4;
        bmfOpt_ajust.inSampleSize = 4;
        bmfOpt_recycle.inPurgeable = true;
        bmfOpt_both.inPurgeable = true;
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        // Decoded bitmaps take the screen density of the given context.
        bmfOpt_ajust.inDensity = metrics.densityDpi;
        bmfOpt_both.inDensity = metrics.densityDpi;
    }

    /**
     * Recycles input_bmp, so the caller must not use it afterwards. Returns null when the native
     * call reports a negative code.
     */
    public Bitmap create_GrayScale_BMP(Bitmap input_bmp, String output_bmp) {
        // A y scale of -1 mirrors the rows, so the first row passed to the native side is the
        // bitmap's bottom row.
        matrix.setScale(1, -1);
        Bitmap input = Bitmap.createBitmap(input_bmp, 0, 0, input_bmp.getWidth(),
                input_bmp.getHeight(), matrix, false);
        input_bmp.recycle();
        int width = input.getWidth();
        int height = input.getHeight();

        // Holds one int per pixel in row order, so width times height must fit in an int array.
        int data[] = new int[width * height];
        input.getPixels(data, 0, width, 0, 0, width, height);

        Bitmap bmp = null;
        checkPath(output_bmp);
        int ret = fm_jni.MakeGrayScaleBMP(data, width, height, output_bmp);
        if (ret < 0){
            Log.e("FaxBmpMsg", "create_GrayScale_BMP ret = " + String.valueOf(ret));
            return null;
        }else{
            bmp = BitmapFactory.decodeFile(output_bmp, bmfOpt_both);
            return bmp;
        }
    }

    public Bitmap createBwBmp(String input_bmp, String output_bmp) {
        if(input_bmp == null || output_bmp == null) {
            return null;
        }
        checkPath(input_bmp);
        checkPath(output_bmp);
        int ret = fm_jni.MakeBWBMP(input_bmp, output_bmp);
        if (ret < 0){
            Log.e("FaxBmpMsg", "createBwBmp ret = " + String.valueOf(ret));
            return null;
        }
        Bitmap bw_bmp = BitmapFactory.decodeFile(output_bmp, bmfOpt_both);
        if(bw_bmp == null){
            Log.e("FaxBmpMsg", "createBwBmp bw_bmp < 0");
            return null;
        }else{
            return bw_bmp;
        }
    }

    /**
     * Returns false if the parent cannot be created or an IOException occurs; the callers here
     * ignore the result. path needs a parent part, or getParentFile returns null.
     */
    private boolean checkPath(String path) {
        final File file = new File(path);
        try {
            file.getParentFile().mkdirs();
            if (!file.getParentFile().exists()) {
                return false;
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (final IOException e) {
            Log.e("FaxBmpMsg", "Failed to make " + path);
            Log.e("FaxBmpMsg", e.getMessage());
            return false;
        }
        return true;
    }
}
