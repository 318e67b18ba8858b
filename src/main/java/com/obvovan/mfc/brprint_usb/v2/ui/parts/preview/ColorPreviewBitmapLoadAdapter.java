/*
 * Recolors each page preview through a given ColorMatrix, or returns the page as loaded when the
 * matrix is null.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.obvovan.mfc.edittor.preview.PreviewBitmapLoadAdapter;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.io.IOException;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ColorPreviewBitmapLoadAdapter implements PreviewBitmapLoadAdapter {
    /**
     * Set through the Lombok-generated all-arguments constructor; a null matrix turns filtering
     * off.
     */
    private final ColorMatrix colorMatrix;

    @Override
    public Bitmap loadBitmap(Context context, PreviewItemInterface previewItem, int specificWidth, int specificHeight, BitmapFactory.Options decodeOption) throws IOException {
        Bitmap source = previewItem.getPrintableBitmap(context, specificWidth, specificHeight);
        if (colorMatrix == null) {
            return source;
        }

        Paint paint = new Paint();
        ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorFilter);
        // Draws the source into a new same-size ARGB_8888 bitmap through the filter, then recycles
        // the source. Callers get only the new bitmap.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, null, paint);
        if (source != result) {
            source.recycle();
        }
        return result;
    }
}
