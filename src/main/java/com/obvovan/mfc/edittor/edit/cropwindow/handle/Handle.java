package com.obvovan.mfc.edittor.edit.cropwindow.handle;

import android.graphics.RectF;

import com.obvovan.mfc.edittor.edit.paper.RectFF;
import com.obvovan.mfc.edittor.edit.paper.RectUtil;

/**
 * The parts of the crop frame a finger can drag: four corners, four edges and the inside
 * (CENTER, which moves the whole frame). Each handle knows which edges it moves.
 */
public enum Handle {
    TOP_LEFT(true, true, false, false),
    TOP_RIGHT(false, true, true, false),
    BOTTOM_LEFT(true, false, false, true),
    BOTTOM_RIGHT(false, false, true, true),
    LEFT(true, false, false, false),
    TOP(false, true, false, false),
    RIGHT(false, false, true, false),
    BOTTOM(false, false, false, true),
    CENTER(true, true, true, true);

    private final boolean movesLeft;
    private final boolean movesTop;
    private final boolean movesRight;
    private final boolean movesBottom;

    Handle(boolean movesLeft, boolean movesTop, boolean movesRight, boolean movesBottom) {
        this.movesLeft = movesLeft;
        this.movesTop = movesTop;
        this.movesRight = movesRight;
        this.movesBottom = movesBottom;
    }

    /**
     * The handle under (x,y), or null when the point is neither near the frame nor inside it.
     * Corners win over edges and edges over the inside, so a small frame can still be resized.
     */
    public static Handle getPressedHandle(float x, float y, RectF rect, float touchRadius) {
        final boolean nearLeft = Math.abs(x - rect.left) <= touchRadius;
        final boolean nearRight = Math.abs(x - rect.right) <= touchRadius;
        final boolean nearTop = Math.abs(y - rect.top) <= touchRadius;
        final boolean nearBottom = Math.abs(y - rect.bottom) <= touchRadius;
        final boolean withinX = x >= rect.left - touchRadius && x <= rect.right + touchRadius;
        final boolean withinY = y >= rect.top - touchRadius && y <= rect.bottom + touchRadius;

        if (nearLeft && nearTop) return TOP_LEFT;
        if (nearRight && nearTop) return TOP_RIGHT;
        if (nearLeft && nearBottom) return BOTTOM_LEFT;
        if (nearRight && nearBottom) return BOTTOM_RIGHT;
        if (nearLeft && withinY) return LEFT;
        if (nearRight && withinY) return RIGHT;
        if (nearTop && withinX) return TOP;
        if (nearBottom && withinX) return BOTTOM;
        if (rect.contains(x, y)) return CENTER;
        return null;
    }

    /**
     * The frame after dragging this handle by (dx,dy) from where it was at touch down.
     * <p>
     * CENTER moves the frame without resizing it and keeps it inside bounds. The other handles
     * move their edges, each kept inside bounds and at least minSize away from the opposite edge.
     * With aspectRatio above 0 (width / height) the frame keeps that ratio: the opposite edge or
     * corner stays put, an edge handle grows the frame symmetrically on the other axis, and the
     * frame shrinks as needed to stay inside bounds.
     *
     * @param start frame at touch down; not changed
     */
    public RectFF drag(RectF start, float dx, float dy, RectF bounds, float minSize, float aspectRatio) {
        if (this == CENTER) {
            final RectFF moved = new RectFF(start);
            moved.offset(dx, dy);
            return RectUtil.moveInside(moved, bounds);
        }
        final RectFF r = new RectFF(start);
        if (movesLeft) r.left = clamp(start.left + dx, bounds.left, start.right - minSize);
        if (movesRight) r.right = clamp(start.right + dx, start.left + minSize, bounds.right);
        if (movesTop) r.top = clamp(start.top + dy, bounds.top, start.bottom - minSize);
        if (movesBottom) r.bottom = clamp(start.bottom + dy, start.top + minSize, bounds.bottom);
        if (aspectRatio > 0) {
            keepAspectRatio(r, start, bounds, aspectRatio);
        }
        return r;
    }

    private void keepAspectRatio(RectFF r, RectF start, RectF bounds, float ratio) {
        final boolean horizontal = movesLeft || movesRight;
        final boolean vertical = movesTop || movesBottom;
        float w = r.width();
        float h = r.height();
        if (horizontal && vertical) {
            // A corner follows whichever side was dragged further.
            if (w / ratio >= h) h = w / ratio; else w = h * ratio;
        } else if (horizontal) {
            h = w / ratio;
        } else {
            w = h * ratio;
        }

        final float cx = start.centerX();
        final float cy = start.centerY();
        final float maxW = movesLeft ? start.right - bounds.left
                : movesRight ? bounds.right - start.left
                : 2 * Math.min(cx - bounds.left, bounds.right - cx);
        final float maxH = movesTop ? start.bottom - bounds.top
                : movesBottom ? bounds.bottom - start.top
                : 2 * Math.min(cy - bounds.top, bounds.bottom - cy);
        if (w > maxW) {
            w = maxW;
            h = w / ratio;
        }
        if (h > maxH) {
            h = maxH;
            w = h * ratio;
        }

        if (movesLeft) {
            r.left = start.right - w;
            r.right = start.right;
        } else if (movesRight) {
            r.left = start.left;
            r.right = start.left + w;
        } else {
            r.left = cx - w / 2;
            r.right = cx + w / 2;
        }
        if (movesTop) {
            r.top = start.bottom - h;
            r.bottom = start.bottom;
        } else if (movesBottom) {
            r.top = start.top;
            r.bottom = start.top + h;
        } else {
            r.top = cy - h / 2;
            r.bottom = cy + h / 2;
        }
    }

    /**
     * v limited to [lo, hi]; lo wins when the range is empty.
     */
    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(v, hi));
    }
}
