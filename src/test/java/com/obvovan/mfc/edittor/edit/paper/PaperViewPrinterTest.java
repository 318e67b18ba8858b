package com.obvovan.mfc.edittor.edit.paper;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaperViewPrinterTest {

    @Test
    public void printsAResizedAndRotatedImageAtPaperSize() {
        // A 200x100 px paper at 100 dpi and a 40x20 image: left half red, right half blue.
        EdittorPaperSize paper = EdittorPaperSize.fromPixel(200, 100, new PointS(100, 100), "test");
        PaperViewParam param = new PaperViewParam(paper, new PointFF(100, 100));
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) image.setPixel(x, y, Color.RED);

        // Resized to 80x40 at (20,10), then turned right: the frame turns about its centre (60,30)
        // to (40,-10)-(80,70), partly off the paper, and the red half comes on top.
        param.setBitmapAutoLayout(new RectFF(20, 10, 100, 50));
        PaperViewInfo info = new PaperViewInfo(param, image);
        info.setRotateR90();
        assertEquals(new RectFF(40, -10, 80, 70), info.getBitmapRect());

        Bitmap printed = PaperViewPrinter.createBitmap(RuntimeEnvironment.getApplication(), info);

        assertEquals(200, printed.getWidth());
        assertEquals(100, printed.getHeight());
        assertEquals(Color.RED, printed.getPixel(60, 10));
        assertEquals(Color.BLUE, printed.getPixel(60, 50));
        assertEquals(Color.WHITE, printed.getPixel(30, 50));
        assertEquals(Color.WHITE, printed.getPixel(90, 50));
    }

    @Test
    public void turnInCropModeKeepsThePivotAtTheCropCentre() {
        // A paper twice as wide as high: the turn moves everything back to 0,0 afterwards.
        PaperViewParam param = new PaperViewParam(EdittorPaperSize.fromPixel(200, 100, new PointS(100, 100), "test"), new PointFF(100, 100));
        param.setBitmapAutoLayout(new RectFF(20, 10, 100, 50));
        param.setCropMode(true);
        param.setRotateR90();

        RectFF crop = param.getCropRect();
        RectFF bitmap = param.getBitmapRect();
        assertEquals(new PointFF(crop.centerX() - bitmap.left, crop.centerY() - bitmap.top), param.getBitmapRotateOffset());
    }
}
