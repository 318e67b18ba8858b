/*
 * Four public int edges compared by value, so two RectS with the same left, top, right and bottom
 * are equal and share a hash code, and a deserialized copy matches the one that was written.
 */
package com.obvovan.mfc.edittor.edit.paper;

import java.io.Serializable;

/**
 * Serializable integer rectangle, e.g. margins in pixels. android.graphics.Rect is final, so this
 * holds the same public fields itself.
 */
public class RectS implements Serializable {

    private static final long serialVersionUID = 1L;

    public int left;
    public int top;
    public int right;
    public int bottom;

    public RectS() {
    }

    public RectS(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RectS)) return false;
        final RectS r = (RectS) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    @Override
    public int hashCode() {
        // Folds the edges in order with the usual 31 multiplier, e.g. (1,2,3,4) gives
        // ((1*31+2)*31+3)*31+4 = 31810.
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return result;
    }

    @Override
    public String toString() {
        return "RectS(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
