package com.obvovan.mfc.edittor.edit.paper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Renders the edited image onto the paper: white paper of the info's size at its dpi, the image
 * scaled to bitmapRect, turned by its skew about the rotate offset, and cut to cropRect. The
 * paper view draws the same way on screen.
 */
public final class PaperViewPrinter {

    private PaperViewPrinter() {
    }

    /**
     * A new ARGB_8888 bitmap of the paper size in pixels at the info's dpi, rounded, e.g. A4 at
     * 300 dpi gives 2480x3508. The info's bitmap is left as it is.
     */
    public static Bitmap createBitmap(Context context, PaperViewInfo info) {
        final int width = Math.max(1, Math.round(info.getPaperWidth()));
        final int height = Math.max(1, Math.round(info.getPaperHeight()));
        final Bitmap paper = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(paper), info);
        return paper;
    }

    /**
     * Draws the paper with its top-left at the canvas origin.
     */
    public static void draw(Canvas canvas, PaperViewInfo info) {
        canvas.drawColor(Color.WHITE);
        final Bitmap bitmap = info.getBitmap();
        if (bitmap == null || bitmap.isRecycled() || info.getBitmapRect().isEmpty()) {
            return;
        }
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.save();
        canvas.clipRect(info.getCropRect());
        canvas.drawBitmap(bitmap, getImageMatrix(info, bitmap), paint);
        canvas.restore();
    }

    /**
     * Scale to bitmapRect, then the skew about the rotate offset (the orientation is already in
     * the bitmap's pixels), then the move to bitmapRect's top-left, as GuideImageView does.
     */
    static Matrix getImageMatrix(PaperViewParam param, Bitmap bitmap) {
        final RectFF bmRect = param.getBitmapRect();
        final Matrix matrix = new Matrix();
        matrix.postScale(bmRect.width() / bitmap.getWidth(), bmRect.height() / bitmap.getHeight());
        final float rotate = param.getBitmapRotate() - param.getBitmapOrientation();
        matrix.postRotate(rotate, param.getBitmapRotateOffset().x, param.getBitmapRotateOffset().y);
        matrix.postTranslate(bmRect.left, bmRect.top);
        return matrix;
    }
}
