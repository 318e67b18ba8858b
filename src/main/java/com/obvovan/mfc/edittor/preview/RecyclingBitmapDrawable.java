package com.obvovan.mfc.edittor.preview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable for grid images whose bitmaps may be recycled by the loader while still set on
 * an ImageView. A recycled bitmap is skipped instead of drawn, which would throw.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        final Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        super.draw(canvas);
    }
}
