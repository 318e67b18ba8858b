package com.obvovan.mfc.edittor.edit.paper;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable RectF with the rotations the paper layout needs.
 */
public class RectFF extends RectF implements Serializable {

    private static final long serialVersionUID = 1L;

    public RectFF() {
        super();
    }

    public RectFF(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    public RectFF(RectF src) {
        super(src);
    }

    public double getAreaPx() {
        return (double) width() * (double) height();
    }

    /**
     * Rotates about its own centre, e.g. a 90 degree turn of (0,0,40,20) gives (10,-10,30,30).
     */
    public RectFF rotate(double degrees) {
        return rotate(degrees, centerX(), centerY());
    }

    /**
     * Rotates clockwise (y pointing down) about (px,py) and keeps the bounding box of the turned
     * corners. For example, (0,0,40,20) turned 90 degrees about (0,0) gives (-20,0,0,40).
     */
    public RectFF rotate(double degrees, float px, float py) {
        final double cos;
        final double sin;
        final double quarter = degrees / 90d;
        if (quarter == Math.rint(quarter)) {
            // Exact values for right angles, so no rounding error creeps into the layout.
            final int q = (int) (((long) quarter % 4 + 4) % 4);
            cos = q == 0 ? 1 : q == 2 ? -1 : 0;
            sin = q == 1 ? 1 : q == 3 ? -1 : 0;
        } else {
            cos = Math.cos(Math.toRadians(degrees));
            sin = Math.sin(Math.toRadians(degrees));
        }
        final float[] xs = {left, right, right, left};
        final float[] ys = {top, top, bottom, bottom};
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            final double dx = xs[i] - px;
            final double dy = ys[i] - py;
            final float x = (float) (px + dx * cos - dy * sin);
            final float y = (float) (py + dx * sin + dy * cos);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        set(minX, minY, maxX, maxY);
        return this;
    }

    /**
     * RectF is not Serializable, so its fields are written here.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(left);
        out.writeFloat(top);
        out.writeFloat(right);
        out.writeFloat(bottom);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        left = in.readFloat();
        top = in.readFloat();
        right = in.readFloat();
        bottom = in.readFloat();
    }
}
