/*
 * Web view whose corners are cut to quarter-circle curves. Each draw renders the page into a
 * bitmap the size of the view. Corner pieces are then erased from the bitmap with a
 * destination-out paint. The result is drawn at the scroll offset. By default the top corners have
 * radius 4 and the bottom ones 0, so the bottom stays square until setRadius is called.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CornerWebView extends CustomWebView {

    private float leftTopRadius = 4f;
    private float leftBottomRadius = 0f;
    private float rightTopRadius = 4f;
    private float rightBottomRadius = 0f;

    private int width;
    private int height;

    private Paint paint1;
    private Paint paint2;

    public CornerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        // paint1 erases the corner areas from what has already been drawn
        paint1 = new Paint();
        // With DST_OUT, only this paint's alpha counts: fully opaque drawing clears the
        // destination pixels to transparent.
        paint1.setColor(0xFFFFFFFF);
        paint1.setAntiAlias(true);
        paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        paint2 = new Paint();
        // Plain source-over copy of the finished bitmap onto the real canvas.
        paint2.setXfermode(null);
    }

    /**
     * Sets all four corners to one radius. The change shows on the next draw, since nothing here
     * invalidates the view.
     */
    public void setRadius(float radius) {
        leftTopRadius = radius;
        leftBottomRadius = radius;
        rightTopRadius = radius;
        rightBottomRadius = radius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for draw, which sizes its bitmap from these values and therefore depends on a
        // measure pass having run.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    public void draw(Canvas canvas) {

        int sx = getScrollX();
        int sy = getScrollY();

        // The content is drawn at the scroll offset. The bitmap covers only the visible area,
        // so its canvas is shifted back by (sx, sy).
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(bitmap);
        // Content is drawn at scroll coordinates. Shifting by (-sx, -sy) maps the visible area
        // onto the bitmap's origin. For example, with sy = 100, page row 100 lands on bitmap row
        // 0.
        c.translate(-sx, -sy);

        super.draw(c);

        // Corner shapes use the same scrolled coordinates, so they land on the visible corners.
        drawLeftUp(c, sx, sy);
        drawRightUp(c, sx, sy);
        drawLeftDown(c, sx, sy);
        drawRightDown(c, sx, sy);

        // The real canvas is already in scrolled coordinates, so drawing at (sx, sy) covers
        // exactly the visible area. A new bitmap is allocated and recycled on every frame.
        canvas.drawBitmap(bitmap, sx, sy, paint2);
        bitmap.recycle();
    }

    private void drawLeftUp(Canvas canvas, int sx, int sy) {
        // The path runs from the edge to the corner point, along the other edge, then back along
        // the quarter arc. It encloses only the sliver outside the rounded corner. With radius 0,
        // the path is degenerate and erases nothing.
        final Path path = new Path();
        float left = sx;
        float top = sy;
        path.moveTo(left, top + leftTopRadius);
        path.lineTo(left, top);
        path.lineTo(left + leftTopRadius, top);
        RectF oval = new RectF(left, top, left + 2 * leftTopRadius, top + 2 * leftTopRadius);
        // For radius 4 at sx = 0, sy = 100, the oval is (0, 100, 8, 108). The sweep goes from the
        // top point (4, 100) back to the left point (0, 104).
        path.arcTo(oval, -90, -90);
        path.close();
        canvas.drawPath(path, paint1);
    }

    private void drawLeftDown(Canvas canvas, int sx, int sy) {
        final Path path = new Path();
        float left = sx;
        float bottom = sy + height;
        path.moveTo(left, bottom - leftBottomRadius);
        path.lineTo(left, bottom);
        path.lineTo(left + leftBottomRadius, bottom);
        RectF oval = new RectF(left, bottom - 2 * leftBottomRadius, left + 2 * leftBottomRadius, bottom);
        // The arc sweeps from the oval's bottom point, at the corner's bottom edge, to its left
        // point.
        path.arcTo(oval, 90, 90);
        path.close();
        canvas.drawPath(path, paint1);
    }

    private void drawRightDown(Canvas canvas, int sx, int sy) {
        final Path path = new Path();
        float right = sx + width;
        float bottom = sy + height;
        path.moveTo(right - rightBottomRadius, bottom);
        path.lineTo(right, bottom);
        path.lineTo(right, bottom - rightBottomRadius);
        RectF oval = new RectF(right - 2 * rightBottomRadius, bottom - 2 * rightBottomRadius, right, bottom);
        // The arc sweeps from the oval's right point, where the path already stands, to its bottom
        // point.
        path.arcTo(oval, 0, 90);
        path.close();
        canvas.drawPath(path, paint1);
    }

    private void drawRightUp(Canvas canvas, int sx, int sy) {
        final Path path = new Path();
        float right = sx + width;
        float top = sy;
        path.moveTo(right, top + rightTopRadius);
        path.lineTo(right, top);
        path.lineTo(right - rightTopRadius, top);
        RectF oval = new RectF(right - 2 * rightTopRadius, top, right, top + 2 * rightTopRadius);
        // The arc sweeps from the oval's top point to its right point, closing back onto the
        // starting edge.
        path.arcTo(oval, -90, 90);
        path.close();
        canvas.drawPath(path, paint1);
    }
}
