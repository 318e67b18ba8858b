package com.obvovan.mfc.edittor.edit.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.obvovan.mfc.edittor.edit.paper.RectFF;

/**
 * Where an image of a given size lands when fitted, centred, into a view.
 */
public final class ImageViewUtil {

    private ImageViewUtil() {
    }

    /**
     * The rect, in the view's own coordinates, where the bitmap is drawn when fitted centred into
     * the view, rounded to whole pixels.
     */
    public static Rect getBitmapRectCenterInside(Bitmap bitmap, View view) {
        final RectFF r = getBitmapRectCenterInside(bitmap.getWidth(), bitmap.getHeight(), view.getWidth(), view.getHeight());
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /**
     * Scales the image up or down to the largest size that fits the view with its aspect ratio
     * kept, centred on the free axis. For example, 100x200 in 400x400 gives (100,0,300,400). A
     * view side of Integer.MAX_VALUE leaves that side unlimited.
     */
    public static RectFF getBitmapRectCenterInside(float imageWidth, float imageHeight, int viewWidth, int viewHeight) {
        final double scale = Math.min(viewWidth / (double) imageWidth, viewHeight / (double) imageHeight);
        final float width = (float) (imageWidth * scale);
        final float height = (float) (imageHeight * scale);
        final float left = (float) ((viewWidth - (double) width) / 2);
        final float top = (float) ((viewHeight - (double) height) / 2);
        return new RectFF(left, top, left + width, top + height);
    }
}
