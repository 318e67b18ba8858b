package com.obvovan.mfc.edittor.edit.paper;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Rectangle helpers for the paper layout and the crop frame.
 */
public final class RectUtil {

    private RectUtil() {
    }

    /**
     * Returns a new rect with every edge scaled, e.g. (10,20,30,40) by (0.5,2) gives
     * (5,40,15,80). Used when the dpi changes.
     */
    public static RectFF scale(RectF rect, double scaleX, double scaleY) {
        return new RectFF(
                (float) (rect.left * scaleX),
                (float) (rect.top * scaleY),
                (float) (rect.right * scaleX),
                (float) (rect.bottom * scaleY));
    }

    /**
     * Each edge rounded to the nearest int, e.g. (0.4,0.5,10.6,-0.5) gives (0,1,11,0).
     */
    public static Rect valueOf(RectF rect) {
        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }

    /**
     * Returns a copy of rect moved, not resized, so that it lies inside bounds. A rect wider or
     * taller than bounds is aligned to the bounds' left or top edge.
     */
    public static RectFF moveInside(RectF rect, RectF bounds) {
        final RectFF r = new RectFF(rect);
        if (r.right > bounds.right) r.offset(bounds.right - r.right, 0);
        if (r.left < bounds.left) r.offset(bounds.left - r.left, 0);
        if (r.bottom > bounds.bottom) r.offset(0, bounds.bottom - r.bottom);
        if (r.top < bounds.top) r.offset(0, bounds.top - r.top);
        return r;
    }
}
