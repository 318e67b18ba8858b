/*
 * An ImageSpan that centers its drawable vertically. getSize stretches the line's font metrics to
 * fit the image, and draw places the image halfway between the line's top and bottom.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CustomVerticalImageSpan extends ImageSpan {
    public CustomVerticalImageSpan(Drawable d) {
        super(d);
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt pfm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (pfm != null) {
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            int fontHeight= fm.bottom - fm.top;
            int caseHeight = rect.bottom - rect.top;

            // The ascent reaches half the image height plus a quarter of the font height above the
            // baseline, and the descent takes the rest. For example, a 40 px image with 20 px font
            // height gives ascent -25 and descent 15.
            int d_y_u = caseHeight / 2;
            int c_y_u = fontHeight / 4;
            int d_y = d_y_u - c_y_u;

            pfm.ascent = -( d_y_u + c_y_u );
            pfm.top = pfm.ascent;
            pfm.bottom = d_y;
            pfm.descent = d_y;
        }
        // The advance width is the right edge of the bounds, so the drawable's bounds must already
        // be set when the span is measured.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end,
                     float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // For example, a line with top 0 and bottom 50 and an image whose bounds bottom is 40
        // gives transY = (50 - 40) / 2 + 0 = 5.
        int transY = ((bottom - top) - b.getBounds().bottom) / 2 + top;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
